/*
 * Stand-in for the vaadin-chartjs add-on type TimeScale (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options.scale;

/** A time scale. */
public class TimeScale extends BaseScale<TimeScale> {

    private TimeScaleOptions time;

    @Override
    protected TimeScale getThis() {
        return this;
    }

    public TimeScaleOptions time() {
        if (time == null) {
            time = new TimeScaleOptions(this);
        }
        return time;
    }
}
