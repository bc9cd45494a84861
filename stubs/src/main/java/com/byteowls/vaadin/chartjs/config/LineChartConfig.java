/*
 * Stand-in for the vaadin-chartjs add-on type LineChartConfig (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.config;

import com.byteowls.vaadin.chartjs.data.Data;
import com.byteowls.vaadin.chartjs.options.LineChartOptions;

/** Configuration of a line chart: its data and its options. */
public class LineChartConfig implements ChartConfig {

    private Data<LineChartConfig> data;
    private LineChartOptions options;

    public Data<LineChartConfig> data() {
        if (data == null) {
            data = new Data<>(this);
        }
        return data;
    }

    public LineChartOptions options() {
        if (options == null) {
            options = new LineChartOptions(this);
        }
        return options;
    }
}
