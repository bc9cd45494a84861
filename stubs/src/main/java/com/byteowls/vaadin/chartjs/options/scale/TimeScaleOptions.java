/*
 * Stand-in for the vaadin-chartjs add-on type TimeScaleOptions (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options.scale;

import java.io.Serializable;

/** The time options of a {@link TimeScale}. */
public class TimeScaleOptions implements Serializable {

    private final TimeScale parent;
    private Integer stepSize;
    private Unit unit;
    private String tooltipFormat;
    private DisplayFormats displayFormats;

    public TimeScaleOptions(final TimeScale parent) {
        this.parent = parent;
    }

    public TimeScaleOptions stepSize(final int stepSize) {
        this.stepSize = stepSize;
        return this;
    }

    public TimeScaleOptions unit(final Unit unit) {
        this.unit = unit;
        return this;
    }

    public TimeScaleOptions tooltipFormat(final String tooltipFormat) {
        this.tooltipFormat = tooltipFormat;
        return this;
    }

    public DisplayFormats displayFormats() {
        if (displayFormats == null) {
            displayFormats = new DisplayFormats(this);
        }
        return displayFormats;
    }

    public TimeScale and() {
        return parent;
    }

    /** The unit of the time ticks. */
    public enum Unit {
        SECOND,
        MINUTE
    }

    /** The formats in which times are shown, per unit. */
    public static class DisplayFormats implements Serializable {

        private final TimeScaleOptions parent;
        private String second;
        private String minute;

        public DisplayFormats(final TimeScaleOptions parent) {
            this.parent = parent;
        }

        public DisplayFormats second(final String second) {
            this.second = second;
            return this;
        }

        public DisplayFormats minute(final String minute) {
            this.minute = minute;
            return this;
        }

        public TimeScaleOptions and() {
            return parent;
        }
    }
}
