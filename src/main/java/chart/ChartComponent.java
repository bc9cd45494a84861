package chart;

import com.byteowls.vaadin.chartjs.ChartJs;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Base of the control center's charts: a chart component with the palette its series take their
 * colours from (seven line colours, each with a translucent fill of the same hue, by index).
 */
public abstract class ChartComponent extends ChartJs {

    protected static final List<String> borderColors = ImmutableList.of(
            "rgb(54, 162, 235)",
            "rgb(255, 159, 64)",
            "rgb(75, 192, 192)",
            "rgb(255, 99, 132)",
            "rgb(153, 102, 255)",
            "rgb(255, 205, 86)",
            "rgb(201, 203, 207)");

    protected static final List<String> backgroundColors = ImmutableList.of(
            "rgba(54, 162, 235, 0.2)",
            "rgba(255, 159, 64, 0.2)",
            "rgba(75, 192, 192, 0.2)",
            "rgba(255, 99, 132, 0.2)",
            "rgba(153, 102, 255, 0.2)",
            "rgba(255, 205, 86, 0.2)",
            "rgba(201, 203, 207, 0.2)");

    /**
     * The solid colours of pie slices, by index.
     */
    protected static final List<String> sliceColors = borderColors;

    /**
     * Sets up the chart (size, legend listener, first configuration).
     */
    public abstract void initChart();
}
