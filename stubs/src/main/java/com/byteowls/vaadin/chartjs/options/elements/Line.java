/*
 * Stand-in for the vaadin-chartjs add-on type Line (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options.elements;

import java.io.Serializable;

/**
 * Options of the line elements.
 *
 * @param <T> the object that {@link #and()} returns to
 */
public class Line<T> implements Serializable {

    private final T parent;
    private Double tension;
    private Integer borderWidth;

    public Line(final T parent) {
        this.parent = parent;
    }

    public Line<T> tension(final double tension) {
        this.tension = tension;
        return this;
    }

    public Line<T> borderWidth(final int borderWidth) {
        this.borderWidth = borderWidth;
        return this;
    }

    public T and() {
        return parent;
    }
}
