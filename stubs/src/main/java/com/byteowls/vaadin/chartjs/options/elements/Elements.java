/*
 * Stand-in for the vaadin-chartjs add-on type Elements (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options.elements;

import java.io.Serializable;

/**
 * Options of the chart elements.
 *
 * @param <T> the object that {@link #and()} returns to
 */
public class Elements<T> implements Serializable {

    private final T parent;
    private Line<Elements<T>> line;

    public Elements(final T parent) {
        this.parent = parent;
    }

    public Line<Elements<T>> line() {
        if (line == null) {
            line = new Line<>(this);
        }
        return line;
    }

    public T and() {
        return parent;
    }
}
