/*
 * Stand-in for the vaadin-chartjs add-on type Animation (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options;

import java.io.Serializable;

/**
 * Animation options.
 *
 * @param <T> the object that {@link #and()} returns to
 */
public class Animation<T> implements Serializable {

    private final T parent;
    private Integer duration;

    public Animation(final T parent) {
        this.parent = parent;
    }

    public Animation<T> duration(final int duration) {
        this.duration = duration;
        return this;
    }

    public T and() {
        return parent;
    }
}
