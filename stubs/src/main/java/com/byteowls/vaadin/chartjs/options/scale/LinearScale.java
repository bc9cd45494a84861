/*
 * Stand-in for the vaadin-chartjs add-on type LinearScale (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options.scale;

/** A linear value scale. */
public class LinearScale extends BaseScale<LinearScale> {

    private Boolean stacked;
    private LinearTicks<LinearScale> linearTicks;

    @Override
    protected LinearScale getThis() {
        return this;
    }

    /** Whether the datasets are drawn on top of each other. */
    public LinearScale stacked(final boolean stacked) {
        this.stacked = stacked;
        return this;
    }

    @Override
    public LinearTicks<LinearScale> ticks() {
        if (linearTicks == null) {
            linearTicks = new LinearTicks<>(this);
        }
        return linearTicks;
    }
}
