/*
 * Keeps the control center's navigation structure and resolves a URL fragment to the view class to
 * show. That structure covers top-level menu items, items that own a submenu, hidden routes
 * reachable only by URL, and views contributed by extensions. The constructor creates empty
 * collections and then registers the built-in items. Feature-gated items take their first
 * visibility from ChartSettingsProvider, and a change listener keeps them in sync and posts
 * feature-state events on the CountingEventBus. getViewClass searches the collections in a fixed
 * order and the first URL match wins; a match that is not visible gives EnterpriseOnlyView, and no
 * match gives ErrorView.
 */
package app.core;

import com.google.common.collect.Lists;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.vaadin.navigator.View;

import admin.AdminPage;
import admin.BackupView;
import analytics.AnalyticsPage;
import analytics.DroppedMessagesView;
import app.clientdetail.ClientDetailView;
import app.clientdetail.ClientsView;
import app.controlcenter.ExtensionViewImpl;
import app.dashboard2.AttentionLogView;
import app.dashboard2.DashboardView;
import app.license.LicenseTab;
import app.navigation.model.NavigationItem;
import app.trace.help.TraceDetailView;
import app.trace.help.TraceRecordingsView;
import app.ui.retained.TelmeLinDetailView;
import app.ui.retained.RetainedMessagesView;
import app.ui.subscription.SharedSubscriptionDetailView;
import app.ui.subscription.SharedSubscriptionsView;
import app.ui.subscription.SubscriptionsView;

import controlcenter.model.CountingEventBus;
import controlcenter.model.SessionAuthenticationState;
import controlcenter.view.EnterpriseOnlyView;
import controlcenter.view.ErrorView;
import model.ChartSettingsProvider;
import model.LicenseFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * Default implementation of the view registry
 */
@LazySingleton
public class DefaultViewRegistry implements ViewRegistry {

    /**
     * Passed as the last constructor argument of every hidden entry, in place of the 0 to 9 given
     * to menu items.
     */
    public static final int NO_POSITION = -1;

    /**
     * Top-level items, searched first by getViewClass in insertion order; plain ArrayList, filled
     * by addMenuEntry.
     */
    @NotNull
    private final List<NavigationItem> menuEntries;
    /**
     * Entries that only URL lookup reaches, searched after all menu and submenu items.
     */
    @NotNull
    private final List<NavigationItem> hiddenEntries;
    /**
     * Submenu owner mapped to its children; keys need not also be in menuEntries, as the
     * subscription and analytics items show.
     */
    @NotNull
    private final Map<NavigationItem, List<NavigationItem>> subMenuEntries;
    @NotNull
    private final ChartSettingsProvider chartSettingsProvider;
    @NotNull
    private final CountingEventBus eventBus;
    /**
     * Extension views searched by URL after the hidden entries, with no visibility check.
     */
    @NotNull
    private final List<ExtensionViewImpl> extensionViews;
    /**
     * Root extension view mapped to its sub-views; searched last, root URL before its children.
     */
    @NotNull
    private final Map<ExtensionViewImpl, List<ExtensionViewImpl>> extensionViewMap;

    /**
     * Both dependencies must be assigned before registerDefaultViews runs, because it reads
     * settings and registers a listener that posts on the event bus.
     */
    @Inject
    public DefaultViewRegistry(@NotNull final ChartSettingsProvider chartSettingsProvider,
                               @NotNull final CountingEventBus eventBus) {
        this.chartSettingsProvider = chartSettingsProvider;
        this.eventBus = eventBus;
        this.menuEntries = new ArrayList<>();
        // A TreeMap with no comparator orders keys by NavigationItem's natural ordering, so that
        // ordering sets the submenu search order and two keys that compare equal share one slot.
        this.subMenuEntries = new TreeMap<>();
        this.hiddenEntries = new ArrayList<>();
        this.extensionViews = new CopyOnWriteArrayList<>();
        // ConcurrentSkipListMap also sorts by the keys' natural ordering; the copy-on-write list
        // and this map let lookups iterate while extensions are added or removed.
        this.extensionViewMap = new ConcurrentSkipListMap<>();

        // Runs last so that every collection exists before the default items are added.
        registerDefaultViews();
    }

    @Override
    public void addMenuEntry(@NotNull final NavigationItem newEntry) {
        menuEntries.add(newEntry);
    }

    @Override
    public void addHiddenEntry(@NotNull final NavigationItem hiddenEntry) {
        hiddenEntries.add(hiddenEntry);
    }

    private void registerDefaultViews() {
        addMenuEntry(new NavigationItem(DashboardView.ICON, "Dashboard", "Dashboard", "Dashboard", AttentionLogView.class, "dashboard-menu-entry", 0));
        addMenuEntry(new NavigationItem(ClientsView.MENU_ICON, "Clients", "Clients", "Clients", ClientsView.class, "clients-menu-entry", 1));
        // The subscription item is only a submenu key, never added to menuEntries, and it and its
        // child both point at SharedSubscriptionsView.
        NavigationItem subscriptionItem = new NavigationItem(SubscriptionsView.ICON, "Subscriptions", "SharedSubscriptions", "SharedSubscriptions", SharedSubscriptionsView.class, "subscriptions-menu-entry", 2);
        NavigationItem sharedSubscriptionsItem = new NavigationItem(SharedSubscriptionsView.ICON, "Shared Subscriptions", "SharedSubscriptions", "SharedSubscriptions", SharedSubscriptionsView.class, "shared-subscriptions-menu-entry", 2);
        // List.of is immutable, so this submenu cannot be extended through getSubMenuEntries,
        // unlike the ArrayLists used for analytics and admin.
        subMenuEntries.put(subscriptionItem, List.of(sharedSubscriptionsItem));
        addMenuEntry(new NavigationItem(RetainedMessagesView.ICON, "Retained Messages", "RetainedMessages", "RetainedMessages", RetainedMessagesView.class, "retained-messages-menu-entry", 3));
        addMenuEntry(new NavigationItem(LicenseTab.ICON, "License", "License", "License", LicenseTab.class, "license-menu-entry", 4));

        final NavigationItem traceRecordingsItem = new NavigationItem(TraceRecordingsView.ICON, "Trace Recordings", "TraceRecordings", "TraceRecordings", TraceRecordingsView.class, "trace-menu-entry", 5);
        // Tags the item with the trace-recordings feature and seeds its visibility from the
        // current setting; the listener below keeps it updated.
        traceRecordingsItem.setHeader(LicenseFeature.TRACE_RECORDINGS);
        traceRecordingsItem.setVisible(chartSettingsProvider.isTraceRecordingsEnabled());
        addMenuEntry(traceRecordingsItem);

        // Parent and child both route to DroppedMessagesView, and both are gated on the same
        // analysis setting so neither stays reachable when it is off.
        final NavigationItem analyticsItem = new NavigationItem(AnalyticsPage.ICON, "Analytics", "DroppedMessages", "DroppedMessages", DroppedMessagesView.class, "analytics-menu-entry", 6);
        final NavigationItem droppedMessagesItem = new NavigationItem(DroppedMessagesView.ICON, "Dropped Messages", "DroppedMessages", "DroppedMessages", DroppedMessagesView.class, null, 7);
        analyticsItem.setHeader(LicenseFeature.CONTROL_CENTER_ANALYSIS);
        analyticsItem.setVisible(chartSettingsProvider.isControlCenterAnalysisEnabled());
        droppedMessagesItem.setHeader(LicenseFeature.CONTROL_CENTER_ANALYSIS);
        droppedMessagesItem.setVisible(chartSettingsProvider.isControlCenterAnalysisEnabled());

        // A mutable list, so more analytics sub-entries can be added later through
        // getSubMenuEntries.
        final List<NavigationItem> analyticsSubEntries = new ArrayList<>();
        analyticsSubEntries.add(droppedMessagesItem);
        subMenuEntries.put(analyticsItem, analyticsSubEntries);

        // Admin and its Backup child both resolve to BackupView; neither is feature-gated here.
        final NavigationItem adminItem = new NavigationItem(AdminPage.ICON, "Admin", "Backup", "Backup", BackupView.class, "admin-menu-entry", 8);
        final NavigationItem backupItem = new NavigationItem(BackupView.ICON, "Backup", "Backup", "Backup", BackupView.class, null, 9);
        final List<NavigationItem> adminSubEntries = Lists.newArrayList(backupItem);
        subMenuEntries.put(adminItem, adminSubEntries);


        // These entries stay out of every menu; getViewClass is the only way they are reached.
        addHiddenEntry(new NavigationItem(null, "ClientDetail", "ClientDetail", "Clients", ClientDetailView.class, null, NO_POSITION));
        addHiddenEntry(new NavigationItem(null, "TelmeLinDetail", "TelmeLinDetail", "RetainedMessages", TelmeLinDetailView.class, null, NO_POSITION));
        addHiddenEntry(new NavigationItem(null, "SharedSubscriptionDetail", "SharedSubscriptionDetail", "SharedSubscriptions", SharedSubscriptionDetailView.class, null, NO_POSITION));
        addHiddenEntry(new NavigationItem(null, "EnterpriseOnly", "EnterpriseOnly", "EnterpriseOnly", EnterpriseOnlyView.class, null, NO_POSITION));
        // Shares the trace-recordings gate with the menu item, so a direct detail URL resolves to
        // EnterpriseOnlyView while the feature is off.
        final NavigationItem traceDetailsItem = new NavigationItem(null, "TraceDetails", "TraceDetails", "TraceRecordings", TraceDetailView.class, null, NO_POSITION);
        traceDetailsItem.setHeader(LicenseFeature.TRACE_RECORDINGS);
        traceDetailsItem.setVisible(chartSettingsProvider.isTraceRecordingsEnabled());
        addHiddenEntry(traceDetailsItem);

        // Only these four captured items follow settings changes. Each call re-reads both settings
        // and posts both events, whichever one changed.
        chartSettingsProvider.addChangeListener(() -> {
            droppedMessagesItem.setVisible(chartSettingsProvider.isControlCenterAnalysisEnabled());
            analyticsItem.setVisible(chartSettingsProvider.isControlCenterAnalysisEnabled());

            traceRecordingsItem.setVisible(chartSettingsProvider.isTraceRecordingsEnabled());
            traceDetailsItem.setVisible(chartSettingsProvider.isTraceRecordingsEnabled());

            eventBus.postEvent(new SessionAuthenticationState(LicenseFeature.CONTROL_CENTER_ANALYSIS, chartSettingsProvider.isControlCenterAnalysisEnabled()));
            eventBus.postEvent(new SessionAuthenticationState(LicenseFeature.TRACE_RECORDINGS, chartSettingsProvider.isTraceRecordingsEnabled()));
        });
    }

    /**
     * The searched URL is matched only against getUrlParameter of navigation items and getUrl of
     * extension views.
     */
    @Override
    @NotNull
    public Class<? extends View> getViewClass(@NotNull final String viewUrl) {
        // An empty fragment goes straight to AttentionLogView, the same class as the Dashboard
        // item.
        if ("".equals(viewUrl)) {
            return AttentionLogView.class;
        }

        // The first matching item decides: if disabled, for example Trace Recordings with the
        // setting off, it returns EnterpriseOnlyView rather than searching further.
        for (NavigationItem menuItem : menuEntries) {
            if (menuItem.getUrlParameter().equals(viewUrl)) {
                if (menuItem.isVisible()) {
                    return menuItem.getViewClass();
                } else {
                    return EnterpriseOnlyView.class;
                }
            }
        }

        // Searched in key order, not insertion order; each parent's own URL is tested before its
        // children's.
        for (NavigationItem menuItem : subMenuEntries.keySet()) {
            if (menuItem.getUrlParameter().equals(viewUrl)) {
                if (menuItem.isVisible()) {
                    return menuItem.getViewClass();
                } else {
                    return EnterpriseOnlyView.class;
                }
            }

            // Every key was stored with a non-null list, so this iteration needs no null check.
            for (NavigationItem view : subMenuEntries.get(menuItem)) {
                if (view.getUrlParameter().equals(viewUrl)) {
                    if (view.isVisible()) {
                        return view.getViewClass();
                    } else {
                        return EnterpriseOnlyView.class;
                    }
                }
            }
        }

        // Hidden entries come after menus, so a menu item with the same URL would win.
        for (NavigationItem hiddenItem : hiddenEntries) {
            if (hiddenItem.getUrlParameter().equals(viewUrl)) {
                if (hiddenItem.isVisible()) {
                    return hiddenItem.getViewClass();
                } else {
                    return EnterpriseOnlyView.class;
                }
            }
        }

        // Returns the runtime class of the registered view instance; extension views are never
        // replaced by EnterpriseOnlyView.
        for (ExtensionView extensionView : extensionViews) {
            if (extensionView.getUrl().equals(viewUrl)) {
                return extensionView.getView().getClass();
            }
        }

        // The root URL is checked before its sub-views, in the map's sorted key order.
        for (Map.Entry<ExtensionViewImpl, List<ExtensionViewImpl>> extensionViewListEntry : extensionViewMap.entrySet()) {
            if (extensionViewListEntry.getKey().getUrl().equals(viewUrl)) {
                return extensionViewListEntry.getKey().getView().getClass();
            }

            for (ExtensionViewImpl extensionSubView : extensionViewListEntry.getValue()) {
                if (extensionSubView.getUrl().equals(viewUrl)) {
                    return extensionSubView.getView().getClass();
                }
            }
        }

        // The ErrorView fallback keeps the result non-null, as the interface requires.
        return ErrorView.class;
    }

    @Override
    public void addExtensionView(@NotNull final ExtensionViewImpl extensionView) {
        // Adds to the flat list only; extensionViewMap is not touched.
        extensionViews.add(extensionView);
    }

    /**
     * Also drops any sub-view list stored under this view as a map key; copies of it inside other
     * keys' lists stay.
     */
    @Override
    public void removeExtensionView(@NotNull final ExtensionViewImpl extensionView) {
        extensionViews.remove(extensionView);
        extensionViewMap.remove(extensionView);
    }

    /**
     * Returns the live list, not a copy, so callers that add to it change what getViewClass finds.
     */
    @Override
    @NotNull
    public List<NavigationItem> getMenuEntries() {
        return menuEntries;
    }

    @Override
    @NotNull
    public List<NavigationItem> getHiddenEntries() {
        return hiddenEntries;
    }

    @Override
    @NotNull
    public Map<NavigationItem, List<NavigationItem>> getSubMenuEntries() {
        return subMenuEntries;
    }


    @NotNull
    @Override
    public List<ExtensionViewImpl> getExtensionViews() {
        // Live copy-on-write list; iterating it sees a snapshot taken when the iteration starts.
        return extensionViews;
    }

    @NotNull
    @Override
    public Map<ExtensionViewImpl, List<ExtensionViewImpl>> getExtensionViewMap() {
        return extensionViewMap;
    }
}
