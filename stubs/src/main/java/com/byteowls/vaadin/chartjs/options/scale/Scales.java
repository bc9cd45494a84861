/*
 * Stand-in for the vaadin-chartjs add-on type Scales (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options.scale;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The scales of a chart, each on its axis.
 *
 * @param <T> the object that {@link #and()} returns to
 */
public class Scales<T> implements Serializable {

    private final T parent;
    private final Map<Axis, List<BaseScale<?>>> scales = new EnumMap<>(Axis.class);

    public Scales(final T parent) {
        this.parent = parent;
    }

    public Scales<T> add(final Axis axis, final BaseScale<?> scale) {
        scales.computeIfAbsent(axis, a -> new ArrayList<>()).add(scale);
        return this;
    }

    public T and() {
        return parent;
    }
}
