/*
 * Switches dashboard tabs when a tab label's layout is clicked. Every label in the list loses the
 * selected style and only this listener's label gains it. The view then returns the tab content
 * for that label's text, and this content replaces the first component of the graph layout.
 */
package dashboard.ui;

import app.dashboard2.DashboardView;

import com.vaadin.event.LayoutEvents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

public class TabSelectListener implements LayoutEvents.LayoutClickListener {

    private final Label selectedTab;
    private final DashboardView contentFactory;
    private final List<Label> tabLabels;

    public TabSelectListener(final Label selectedTab, final DashboardView contentFactory, final List<Label> tabLabels) {
        this.selectedTab = selectedTab;
        this.contentFactory = contentFactory;
        this.tabLabels = tabLabels;
    }

    @Override
    public void layoutClick(final LayoutEvents.LayoutClickEvent event) {
        for (final Label label : tabLabels) {
            label.removeStyleName("hmq-dashboard-selected-tab");
        }
        selectedTab.addStyleName("hmq-dashboard-selected-tab");
        final VerticalLayout tabContent = contentFactory.getTab(selectedTab.getValue());
        final HorizontalLayout graphLayout = contentFactory.getGraphLayout();
        final VerticalLayout gridPanel = contentFactory.getGraphPanel();
        // Assumes the graph layout already holds the previous tab content at index 0. The new
        // content goes into the same slot and gets 55% of the spare space, while the graph panel
        // gets 45%.
        graphLayout.removeComponent(graphLayout.getComponent(0));
        graphLayout.addComponent(tabContent, 0);
        graphLayout.setExpandRatio(tabContent, .55f);
        graphLayout.setExpandRatio(gridPanel, .45f);
    }
}
