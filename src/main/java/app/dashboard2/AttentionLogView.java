/*
 * Marker view type for the attention log, adding nothing to ContentView.
 */
package app.dashboard2;

import controlcenter.view.ContentView;

public interface AttentionLogView extends ContentView {

}
