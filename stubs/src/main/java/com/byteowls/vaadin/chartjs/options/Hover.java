/*
 * Stand-in for the vaadin-chartjs add-on type Hover (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options;

import java.io.Serializable;

/**
 * Hover options.
 *
 * @param <T> the object that {@link #and()} returns to
 */
public class Hover<T> implements Serializable {

    private final T parent;
    private InteractionMode mode;
    private Boolean intersect;
    private Integer animationDuration;

    public Hover(final T parent) {
        this.parent = parent;
    }

    public Hover<T> mode(final InteractionMode mode) {
        this.mode = mode;
        return this;
    }

    public Hover<T> intersect(final boolean intersect) {
        this.intersect = intersect;
        return this;
    }

    public Hover<T> animationDuration(final int animationDuration) {
        this.animationDuration = animationDuration;
        return this;
    }

    public T and() {
        return parent;
    }
}
