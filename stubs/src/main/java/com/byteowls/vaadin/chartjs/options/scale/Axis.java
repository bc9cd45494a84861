/*
 * Stand-in for the vaadin-chartjs add-on type Axis (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options.scale;

/** The axis a scale belongs to. */
public enum Axis {
    X,
    Y
}
