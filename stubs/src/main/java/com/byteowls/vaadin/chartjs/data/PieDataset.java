/*
 * Stand-in for the vaadin-chartjs add-on type PieDataset (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.data;

import java.util.ArrayList;
import java.util.List;

/** A pie dataset: one labelled value per slice. */
public class PieDataset extends Dataset<PieDataset, Double> {

    private final List<String> dataLabels = new ArrayList<>();
    private Integer[] borderWidth;
    private String[] borderColor;
    private String[] backgroundColor;
    private Integer[] hiddenSlices;

    /** Adds a slice with its label. */
    public PieDataset addLabeledData(final String label, final Double value) {
        dataLabels.add(label);
        addDataPoint(value);
        return this;
    }

    /** The slice labels, in the order of the data. */
    public List<String> getDataLabels() {
        return dataLabels;
    }

    public PieDataset borderWidth(final Integer... borderWidth) {
        this.borderWidth = borderWidth;
        return this;
    }

    public PieDataset borderColor(final String... borderColor) {
        this.borderColor = borderColor;
        return this;
    }

    public PieDataset backgroundColor(final String... backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    /** The positions of the slices that are hidden. */
    public PieDataset hiddenSlices(final Integer... hiddenSlices) {
        this.hiddenSlices = hiddenSlices;
        return this;
    }
}
