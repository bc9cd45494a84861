/*
 * Stand-in for the vaadin-chartjs add-on type PieChartConfig (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.config;

import com.byteowls.vaadin.chartjs.data.Data;
import com.byteowls.vaadin.chartjs.options.PieChartOptions;

/** Configuration of a pie chart: its data and its options. */
public class PieChartConfig implements ChartConfig {

    private Data<PieChartConfig> data;
    private PieChartOptions options;

    public Data<PieChartConfig> data() {
        if (data == null) {
            data = new Data<>(this);
        }
        return data;
    }

    public PieChartOptions options() {
        if (options == null) {
            options = new PieChartOptions(this);
        }
        return options;
    }
}
