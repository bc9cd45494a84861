/*
 * Stand-in for the vaadin-chartjs add-on type Data (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The data of a chart: its datasets and the labels of the x-axis.
 *
 * @param <T> the chart configuration this data belongs to
 */
public class Data<T> implements Serializable {

    private final T parent;
    private final List<Dataset<?, ?>> datasets = new ArrayList<>();
    private List<String> labels;

    public Data(final T parent) {
        this.parent = parent;
    }

    public Data<T> addDataset(final Dataset<?, ?> dataset) {
        datasets.add(dataset);
        return this;
    }

    /** The dataset at the given position, in the order they were added. */
    public Dataset<?, ?> getDatasetAtIndex(final int index) {
        return datasets.get(index);
    }

    /** Sets the labels; the given list itself is kept. */
    public Data<T> labelsAsList(final List<String> labels) {
        this.labels = labels;
        return this;
    }

    /** The labels last set, or null. */
    public List<String> getLabels() {
        return labels;
    }

    public T and() {
        return parent;
    }
}
