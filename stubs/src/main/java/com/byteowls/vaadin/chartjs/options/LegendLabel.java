/*
 * Stand-in for the vaadin-chartjs add-on type LegendLabel (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options;

import java.io.Serializable;

/**
 * Options of the legend labels.
 *
 * @param <T> the object that {@link #and()} returns to
 */
public class LegendLabel<T> implements Serializable {

    private final T parent;
    private Integer boxWidth;
    private Integer fontSize;
    private Integer padding;

    public LegendLabel(final T parent) {
        this.parent = parent;
    }

    public LegendLabel<T> boxWidth(final int boxWidth) {
        this.boxWidth = boxWidth;
        return this;
    }

    public LegendLabel<T> fontSize(final int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public LegendLabel<T> padding(final int padding) {
        this.padding = padding;
        return this;
    }

    public T and() {
        return parent;
    }
}
