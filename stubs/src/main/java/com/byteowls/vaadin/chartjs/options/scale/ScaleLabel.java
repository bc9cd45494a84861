/*
 * Stand-in for the vaadin-chartjs add-on type ScaleLabel (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options.scale;

import java.io.Serializable;

/**
 * Label options of a scale.
 *
 * @param <T> the object that {@link #and()} returns to
 */
public class ScaleLabel<T> implements Serializable {

    private final T parent;
    private Boolean display;

    public ScaleLabel(final T parent) {
        this.parent = parent;
    }

    public ScaleLabel<T> display(final boolean display) {
        this.display = display;
        return this;
    }

    public T and() {
        return parent;
    }
}
