/*
 * Stand-in for the vaadin-chartjs add-on type Position (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options;

/** Where the legend is placed. */
public enum Position {
    RIGHT
}
