/*
 * Stand-in for the vaadin-chartjs add-on type LinearTicks (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options.scale;

/**
 * Tick options of a linear scale.
 *
 * @param <T> the object that {@link #and()} returns to
 */
public class LinearTicks<T> extends Ticks<T> {

    private Boolean beginAtZero;
    private Double min;
    private Double suggestedMax;
    private Integer padding;

    public LinearTicks(final T parent) {
        super(parent);
    }

    public LinearTicks<T> beginAtZero(final boolean beginAtZero) {
        this.beginAtZero = beginAtZero;
        return this;
    }

    public LinearTicks<T> min(final double min) {
        this.min = min;
        return this;
    }

    public LinearTicks<T> suggestedMax(final double suggestedMax) {
        this.suggestedMax = suggestedMax;
        return this;
    }

    public LinearTicks<T> padding(final int padding) {
        this.padding = padding;
        return this;
    }
}
