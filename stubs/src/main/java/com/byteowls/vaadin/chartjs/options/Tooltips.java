/*
 * Stand-in for the vaadin-chartjs add-on type Tooltips (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options;

import java.io.Serializable;

/**
 * Tooltip options.
 *
 * @param <T> the object that {@link #and()} returns to
 */
public class Tooltips<T> implements Serializable {

    private final T parent;
    private Boolean enabled;
    private String backgroundColor;
    private PositionMode position;
    private InteractionMode mode;
    private Boolean intersect;

    public Tooltips(final T parent) {
        this.parent = parent;
    }

    public Tooltips<T> enabled(final boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Tooltips<T> backgroundColor(final String backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public Tooltips<T> position(final PositionMode position) {
        this.position = position;
        return this;
    }

    public Tooltips<T> mode(final InteractionMode mode) {
        this.mode = mode;
        return this;
    }

    public Tooltips<T> intersect(final boolean intersect) {
        this.intersect = intersect;
        return this;
    }

    public T and() {
        return parent;
    }

    /** Where a tooltip is placed. */
    public enum PositionMode {
        AVERAGE,
        NEAREST
    }
}
