/*
 * Stand-in for the vaadin-chartjs add-on type TimeLineDataset (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.data;

import com.byteowls.vaadin.chartjs.utils.Pair;
import java.time.LocalDateTime;
import java.util.List;

/** A line dataset whose points are (time, value) pairs; a null value is a gap. */
public class TimeLineDataset extends Dataset<TimeLineDataset, Pair<LocalDateTime, Double>> {

    private String label;
    private boolean hidden;
    private String borderColor;
    private String backgroundColor;
    private Integer borderWidth;
    private PointStyle pointStyle;
    private Integer pointRadius;
    private Integer pointHoverRadius;
    private Integer pointHoverBorderWidth;
    private String pointHoverBorderColor;
    private String pointHoverBackgroundColor;

    public TimeLineDataset addData(final LocalDateTime time, final Double value) {
        addDataPoint(Pair.of(time, value));
        return this;
    }

    /** Replaces the data points with the given list (kept itself). */
    public TimeLineDataset dataAsList(final List<Pair<LocalDateTime, Double>> data) {
        this.data = data;
        return this;
    }

    public TimeLineDataset label(final String label) {
        this.label = label;
        return this;
    }

    public TimeLineDataset hidden(final boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public TimeLineDataset borderColor(final String borderColor) {
        this.borderColor = borderColor;
        return this;
    }

    public TimeLineDataset backgroundColor(final String backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public TimeLineDataset borderWidth(final int borderWidth) {
        this.borderWidth = borderWidth;
        return this;
    }

    public TimeLineDataset pointStyle(final PointStyle pointStyle) {
        this.pointStyle = pointStyle;
        return this;
    }

    public TimeLineDataset pointRadius(final int pointRadius) {
        this.pointRadius = pointRadius;
        return this;
    }

    public TimeLineDataset pointHoverRadius(final int pointHoverRadius) {
        this.pointHoverRadius = pointHoverRadius;
        return this;
    }

    public TimeLineDataset pointHoverBorderWidth(final int pointHoverBorderWidth) {
        this.pointHoverBorderWidth = pointHoverBorderWidth;
        return this;
    }

    public TimeLineDataset pointHoverBorderColor(final String pointHoverBorderColor) {
        this.pointHoverBorderColor = pointHoverBorderColor;
        return this;
    }

    public TimeLineDataset pointHoverBackgroundColor(final String pointHoverBackgroundColor) {
        this.pointHoverBackgroundColor = pointHoverBackgroundColor;
        return this;
    }
}
