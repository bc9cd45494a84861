/*
 * Renders one navigation menu entry from a NavigationItem and keeps its visibility and highlight
 * in step with events. While attached, the button is registered with the component bus and with
 * the counting event bus for its @Subscribe handlers. A click stores this button's connector id
 * and navigates the MainUi to the item's URL parameter; a later view-change event then sets or
 * clears the selected style using isActiveItem.
 */
package ui.buttons;

import controlcenter.model.ComponentEventBus;

import controlcenter.model.NullableCredentialWrapper;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import controlcenter.model.CountingEventBus;

import controlcenter.model.SessionAuthenticationState;

import controlcenter.view.ContentView;

import app.navigation.model.NavigationItem;

import app.ui.MainUi;

public class MenuItemButton extends Button {

    @NotNull
    private final ComponentEventBus menuManager;
    @NotNull
    private final CountingEventBus eventBus;
    /**
     * Set only for submenu items; a matching view change also marks this parent as selected.
     */
    @Nullable
    private final MenuItemButton parentItem;
    private final boolean isSubMenu;
    @NotNull
    private final NavigationItem itemData;
    /**
     * Null until the first click; while null, the connector check in isActiveItem accepts any
     * connector id.
     */
    @Nullable
    private String selectedConnectorId;

    private static final Logger LOG = LoggerFactory.getLogger(MenuItemButton.class);



    public MenuItemButton(final @NotNull NavigationItem itemData,
                          final @NotNull ComponentEventBus menuManager,
                          final @NotNull CountingEventBus eventBus) {
        this(itemData, menuManager, eventBus, false, null);
    }
    public MenuItemButton(final @NotNull NavigationItem navigationItem,
                          final @NotNull ComponentEventBus menuManager,
                          final @NotNull CountingEventBus eventBus,
                          final boolean isSubMenu,
                          final @Nullable MenuItemButton parentItem) {

        Preconditions.checkNotNull(navigationItem);
        Preconditions.checkNotNull(menuManager);
        Preconditions.checkNotNull(eventBus);
        this.itemData = navigationItem;
        this.menuManager = menuManager;
        this.eventBus = eventBus;
        this.isSubMenu = isSubMenu;
        this.parentItem = parentItem;
        setPrimaryStyleName("valo-menu-item");
        addStyleName("hmq-menu-item");
        // Every item starts highlighted; its first view-change event removes the style when the
        // view does not match.
        addStyleName("selected");
        if (isSubMenu) {
            addStyleName("hmq-sub-menu-item");
        }
        // A non-null subtitle is used as an extra CSS style name.
        if (navigationItem.getSubtitle() != null) {
            addStyleName(navigationItem.getSubtitle());
        }

        setIcon(navigationItem.getIcon());
        setCaption(navigationItem.getTitle());
        setDescription(navigationItem.getTitle());
        addClickListener(new MenuClickListener());
        setVisible(navigationItem.isVisible());
    }

    @Subscribe
    public void onItemVisibilityEvent(final @NotNull SessionAuthenticationState event) {
        // Items without a header ignore authentication events; otherwise the session is compared
        // by reference identity, and on a match the item's visibility is read again.
        if (itemData.getHeader() == null) {
            return;
        }
        if (event.getSession() == itemData.getHeader()) {
            setVisible(itemData.isVisible());
        }
    }

    @Subscribe
    public void onViewChangeEvent(final @NotNull NullableCredentialWrapper event) {
        Preconditions.checkNotNull(event, "Event must not be null");
        final ContentView contentView = event.getCredential();
        // Detached buttons and events from another UI are skipped, so each UI only updates its own
        // menu.
        if (isAttached()) {
            if (!event.getCredential().getViewComponent().getUI().equals(getUI())) {
                return;
            }
            if (isActiveItem(contentView, getConnectorId())) {
                // The parent only gains the style here; clearing it is left to the parent's own
                // handler.
                if (isSubMenu && parentItem != null) {
                    parentItem.addStyleName("selected");
                }
                addStyleName("selected");
            } else {
                removeStyleName("selected");
            }
        }
    }

    private boolean isActiveItem(final @NotNull ContentView contentView, final @NotNull String connectorId) {

        // Example: with selectedConnectorId "5", only connector id "5" matches; with it null, any
        // id matches.
        boolean connectorMatches = selectedConnectorId != null && selectedConnectorId.equals(connectorId) || selectedConnectorId == null;
        // Both the item's description and its URL parameter must equal the view name.
        boolean viewMatches = itemData.getDescription().equals(contentView.getViewName())  && itemData.getUrlParameter().equals(contentView.getViewName());
        
        return connectorMatches && viewMatches;
    }

    @VisibleForTesting
    void setSelectedConnectorId(final @Nullable String connectorId) {
        selectedConnectorId = connectorId;
    }

    @Override
    public void attach() {
        menuManager.registerComponent(this);
        eventBus.register(this);
        super.attach();
    }

    @Override
    public void detach() {
        menuManager.unregisterComponent(this);
        eventBus.unregister(this);
        super.detach();
    }

    @NotNull
    public NavigationItem getMenuItem() {
        return itemData;
    }


    private class MenuClickListener implements ClickListener {
        @Override
        public void buttonClick(final @NotNull ClickEvent event) {
            Preconditions.checkNotNull(event, "Clickevent must not be null");
            final Component eventSource = event.getComponent();
            if (eventSource != null && eventSource.getUI() != null) {
                final UI ui = eventSource.getUI();

                // Clicks from any UI other than MainUi are logged and ignored, since navigation
                // goes through its navigator.
                if (!(ui instanceof MainUi)) {
                    LOG.warn("MenuButton has wrong UIClass:" + ui.getClass() + "; Expected: ControlCenterUI.class");
                    return;
                }
                final MainUi controlCenterUI = (MainUi) ui;
                // The clicked component's connector id is stored before navigating so the
                // resulting view-change event can match it.
                selectedConnectorId = eventSource.getConnectorId();

                controlCenterUI.getNavigator().navigateTo(itemData.getUrlParameter());
            }
        }
    }
}
