/*
 * Stand-in for the vaadin-chartjs add-on type PointStyle (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.data;

/** How the points of a line are drawn. */
public enum PointStyle {
    circle,
    dash
}
