/*
 * Stand-in for the vaadin-chartjs add-on type LineChartOptions (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options;

import com.byteowls.vaadin.chartjs.config.LineChartConfig;
import com.byteowls.vaadin.chartjs.options.elements.Elements;
import com.byteowls.vaadin.chartjs.options.scale.Scales;

/** Options of a line chart. */
public class LineChartOptions extends AbstractOptions<LineChartOptions> {

    private final LineChartConfig chartConfig;
    private Boolean spanGaps;
    private Elements<LineChartOptions> elements;
    private Scales<LineChartOptions> scales;

    public LineChartOptions(final LineChartConfig chartConfig) {
        this.chartConfig = chartConfig;
    }

    @Override
    protected LineChartOptions getThis() {
        return this;
    }

    /** Whether the line is drawn across points without a value. */
    public LineChartOptions spanGaps(final boolean spanGaps) {
        this.spanGaps = spanGaps;
        return this;
    }

    public Elements<LineChartOptions> elements() {
        if (elements == null) {
            elements = new Elements<>(this);
        }
        return elements;
    }

    public Scales<LineChartOptions> scales() {
        if (scales == null) {
            scales = new Scales<>(this);
        }
        return scales;
    }
}
