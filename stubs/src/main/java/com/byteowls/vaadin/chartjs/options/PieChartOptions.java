/*
 * Stand-in for the vaadin-chartjs add-on type PieChartOptions (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options;

import com.byteowls.vaadin.chartjs.config.PieChartConfig;

/** Options of a pie chart. */
public class PieChartOptions extends AbstractOptions<PieChartOptions> {

    private final PieChartConfig chartConfig;

    public PieChartOptions(final PieChartConfig chartConfig) {
        this.chartConfig = chartConfig;
    }

    @Override
    protected PieChartOptions getThis() {
        return this;
    }
}
