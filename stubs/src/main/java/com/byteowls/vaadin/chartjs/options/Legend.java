/*
 * Stand-in for the vaadin-chartjs add-on type Legend (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options;

import java.io.Serializable;

/**
 * Legend options.
 *
 * @param <T> the object that {@link #and()} returns to
 */
public class Legend<T> implements Serializable {

    private final T parent;
    private Boolean display;
    private Position position;
    private LegendLabel<Legend<T>> labels;

    public Legend(final T parent) {
        this.parent = parent;
    }

    public Legend<T> display(final boolean display) {
        this.display = display;
        return this;
    }

    public Legend<T> position(final Position position) {
        this.position = position;
        return this;
    }

    public LegendLabel<Legend<T>> labels() {
        if (labels == null) {
            labels = new LegendLabel<>(this);
        }
        return labels;
    }

    public T and() {
        return parent;
    }
}
