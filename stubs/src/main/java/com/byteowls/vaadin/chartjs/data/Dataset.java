/*
 * Stand-in for the vaadin-chartjs add-on type Dataset (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the datasets: holds the data points, null until the first point is added.
 *
 * @param <T> the dataset type itself
 * @param <O> the type of one data point
 */
public abstract class Dataset<T extends Dataset<T, O>, O> implements Serializable {

    protected List<O> data;

    /** The data points; the list itself, so changes to it change the dataset. Null if none were added. */
    public List<O> getData() {
        return data;
    }

    protected void addDataPoint(final O point) {
        if (data == null) {
            data = new ArrayList<>();
        }
        data.add(point);
    }
}
