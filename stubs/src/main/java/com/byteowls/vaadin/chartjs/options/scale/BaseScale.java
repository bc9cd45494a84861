/*
 * Stand-in for the vaadin-chartjs add-on type BaseScale (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options.scale;

import java.io.Serializable;

/**
 * Options that all scales share.
 *
 * @param <T> the scale type itself
 */
public abstract class BaseScale<T extends BaseScale<T>> implements Serializable {

    private Boolean display;
    private Ticks<T> ticks;
    private GridLines<T> gridLines;
    private ScaleLabel<T> scaleLabel;

    protected abstract T getThis();

    public T display(final boolean display) {
        this.display = display;
        return getThis();
    }

    public Ticks<T> ticks() {
        if (ticks == null) {
            ticks = new Ticks<>(getThis());
        }
        return ticks;
    }

    public GridLines<T> gridLines() {
        if (gridLines == null) {
            gridLines = new GridLines<>(getThis());
        }
        return gridLines;
    }

    public ScaleLabel<T> scaleLabel() {
        if (scaleLabel == null) {
            scaleLabel = new ScaleLabel<>(getThis());
        }
        return scaleLabel;
    }
}
