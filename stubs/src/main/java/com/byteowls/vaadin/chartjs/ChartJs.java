/*
 * Stand-in for the vaadin-chartjs add-on type ChartJs (not served), written from its callers in this
 * program: a Vaadin 8 component that keeps its configuration, with only the members they call. It is an
 * empty CssLayout, which Vaadin's default widgetset draws as a plain empty area: no chart.js script, no chart.
 */
package com.byteowls.vaadin.chartjs;

import com.byteowls.vaadin.chartjs.config.ChartConfig;
import com.vaadin.ui.CssLayout;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A chart component. It keeps the configuration it is given and the legend click listeners that are
 * added to it; with no chart drawn no legend is ever clicked.
 */
public class ChartJs extends CssLayout {

    private ChartConfig config;
    private final List<LegendClickListener> legendClickListeners = new ArrayList<>();

    public ChartJs() {
    }

    public ChartJs(final ChartConfig config) {
        configure(config);
    }

    /** Sets the configuration that the chart shows. */
    public void configure(final ChartConfig config) {
        this.config = config;
    }

    /** The configuration last given to {@link #configure}, or null. */
    public ChartConfig getConfig() {
        return config;
    }

    /** Asks for the chart to be sent to the browser again. */
    public void update() {
        markAsDirty();
    }

    public void addLegendClickListener(final LegendClickListener listener) {
        legendClickListeners.add(listener);
    }

    /** Called when the user clicks an entry of the chart legend. */
    public interface LegendClickListener extends Serializable {

        void onClick(int who, boolean isVisible, int[] visibleDatasets);
    }
}
