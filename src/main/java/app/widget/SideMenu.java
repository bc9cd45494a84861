/*
 * Builds the navigation sidebar: logo, built-in view buttons, an optional section for extension
 * views, a help link and the version label. The layout is built in init only when
 * InstanceKeyCounter reports issued keys; otherwise the component stays empty. The constructor
 * registers the menu on the ComponentEventBus and detach unregisters it. While registered,
 * onPermissionsChanged receives UsernameRecord events and shows or hides each button for that
 * user. Every created button is kept in menuItems, which both the builders and the permission
 * handler read.
 */
package app.widget;

import admin.BackupView;
import analytics.DroppedMessagesView;
import app.clientdetail.ClientsView;
import app.controlcenter.ControlCenterService;
import app.controlcenter.ExtensionViewImpl;
import app.core.ViewRegistry;
import storage.DataDirectory;
import app.license.LicenseTab;
import app.navigation.model.NavigationItem;
import layouts.StyledHorizontalLayout;
import app.trace.help.TraceRecordingsView;
import app.ui.retained.RetainedMessagesView;
import app.ui.subscription.SharedSubscriptionsView;
import auth.PermissionChecks;
import controlcenter.model.ComponentEventBus;
import controlcenter.model.CountingEventBus;
import controlcenter.model.UsernameRecord;
import ui.buttons.MenuItemButton;
import uiscope.InstanceKeyCounter;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the menu side bar.
 */
public class SideMenu extends CustomComponent {

    private static final Logger log= LoggerFactory.getLogger(SideMenu.class);

    private static final String MENU_WIDTH = "190px";

    @NotNull private final ComponentEventBus eventBus;
    @NotNull private final CountingEventBus navigation;
    /**
     * Answers hasPermission queries for user and permission id pairs, and is also passed to the
     * PermissionChecks helpers.
     */
    @NotNull private final ControlCenterService permissionChecker;
    /**
     * Supplies the built-in menu entries and submenus plus the extension views, both flat and
     * grouped by parent.
     */
    @NotNull private final ViewRegistry menuModel;
    @NotNull private final DataDirectory versionProvider;
    @NotNull private final InstanceKeyCounter authState;
    /**
     * Root container, created in the constructor so getLayout never returns null, and filled only
     * by buildLayout.
     */
    @NotNull private final CssLayout sidebar;

    /**
     * Holds all menu buttons, built-in and extension alike. Built-in ones are added and sorted
     * first, and extension ones are appended afterwards by createViewItems.
     */
    @VisibleForTesting @NotNull final List<MenuItemButton> menuItems;

    /**
     * These are the extension section and the divider above it. Both stay null when no extension
     * has a menu entry, so the handler checks them before use.
     */
    @VisibleForTesting @Nullable CssLayout viewItemsLayout;
    @VisibleForTesting @Nullable Component marginedLine;

    @Inject
    SideMenu(final @NotNull ComponentEventBus eventBus, final @NotNull CountingEventBus navigation, final @NotNull ControlCenterService permissionChecker,
             final @NotNull ViewRegistry menuModel, final @NotNull DataDirectory versionProvider, final @NotNull InstanceKeyCounter authState) {
        this.eventBus = eventBus;
        this.navigation = navigation;
        this.permissionChecker = permissionChecker;
        this.menuModel = menuModel;
        this.versionProvider = versionProvider;
        this.authState = authState;
        this.sidebar = new CssLayout();
        this.menuItems = new ArrayList<>();
        // Registering here, before init, means events can reach the menu even if the layout was
        // never built. In that case menuItems is empty and the handler changes nothing.
        eventBus.registerComponent(this);
    }

    @PostConstruct
    public void init() {
        // Without issued keys, the component gets no style, width or content.
        if (this.authState.hasIssuedKeys()) {
            this.setPrimaryStyleName("valo-menu");
            this.addStyleName("hmq-menu");
            this.setId("hmq-menu");
            this.setWidth(MENU_WIDTH);
            this.setCompositionRoot(buildLayout());
        }
    }


    @Override
    public void detach() {
        // Unregistering before the parent detach stops further permission events from reaching
        // this menu.
        eventBus.unregisterComponent(this);
        super.detach();
    }

    @Subscribe
    public void onPermissionsChanged(final @NotNull UsernameRecord updateEvent) {

        // Built-in buttons are matched by view class, each with its own permission check for the
        // event's user. Buttons for other view classes keep their current visibility.
        for (final MenuItemButton menuItem : menuItems) {
            if (menuItem.getMenuItem().getViewClass().equals(ClientsView.class)) {
                menuItem.setVisible(PermissionChecks.canViewClients(permissionChecker, updateEvent.getUsername()));
            } else if (menuItem.getMenuItem().getViewClass().equals(LicenseTab.class)) {
                menuItem.setVisible(PermissionChecks.canViewLicense(permissionChecker, updateEvent.getUsername()));
            } else if (menuItem.getMenuItem().getViewClass().equals(TraceRecordingsView.class)) {
                menuItem.setVisible(PermissionChecks.canViewTraceRecordings(permissionChecker, updateEvent.getUsername()));
            } else if (menuItem.getMenuItem().getViewClass().equals(DroppedMessagesView.class)) {
                menuItem.setVisible(PermissionChecks.canViewDroppedMessages(permissionChecker, updateEvent.getUsername()));
            } else if (menuItem.getMenuItem().getViewClass().equals(BackupView.class)) {
                menuItem.setVisible(PermissionChecks.canViewBackup(permissionChecker, updateEvent.getUsername()));
            } else if (menuItem.getMenuItem().getViewClass().equals(RetainedMessagesView.class)) {
                menuItem.setVisible(PermissionChecks.canViewRetainedMessages(permissionChecker, updateEvent.getUsername()));
            } else if (menuItem.getMenuItem().getViewClass().equals(SharedSubscriptionsView.class)) {
                menuItem.setVisible(PermissionChecks.canViewSharedSubscriptions(permissionChecker, updateEvent.getUsername()));
            }
        }

        // Counts visible extension buttons across the helper and the loop below. AtomicInteger
        // serves as a mutable counter that updateVisibility can increment.
        AtomicInteger visibleItems = new AtomicInteger(0);
        for (final ExtensionViewImpl view : menuModel.getExtensionViews()) {
            updateVisibility(updateEvent.getUsername(), visibleItems, view);
        }

        // Extension submenus are matched by URL parameter. A parent without a permission id, or
        // one the user may see, marks the group visible. Otherwise every child button is hidden
        // regardless of its own permission, while in visible groups each child is checked like a
        // flat view.
        for (final Map.Entry<ExtensionViewImpl, List<ExtensionViewImpl>> entry : menuModel.getExtensionViewMap().entrySet()) {
            boolean visible = false;
            for (final MenuItemButton item : menuItems) {
                if (item.getMenuItem().getUrlParameter().equals(entry.getKey().getUrl())) {
                    final String permissionId = entry.getKey().getPermissionId();
                    if (permissionId != null) {
                        final boolean hasPermission = permissionChecker.hasPermission(updateEvent.getUsername(), permissionId);
                        item.setVisible(hasPermission);
                        if (hasPermission) {
                            visibleItems.incrementAndGet();
                            visible = true;
                        }
                    } else {
                        visibleItems.incrementAndGet();
                        visible = true;
                    }
                }
            }
            if (!visible) {
                for (final ExtensionViewImpl view : entry.getValue()) {
                    for (final MenuItemButton item : menuItems) {
                        if (item.getMenuItem().getUrlParameter().equals(view.getUrl())) {
                            item.setVisible(false);
                        }
                    }
                }
            } else {
                for (final ExtensionViewImpl view : entry.getValue()) {
                    updateVisibility(updateEvent.getUsername(), visibleItems, view);
                }
            }
        }
        // With no visible extension item, the divider above the section and the section itself are
        // hidden; otherwise they are shown.
        if (marginedLine != null) {
            // Example: one flat extension view whose permission the user lacks and no submenus
            // leaves the count at 0, so both are hidden. A single view without a permission id
            // gives 1, so both show.
            marginedLine.setVisible(visibleItems.get() != 0);
        }
        if (viewItemsLayout != null) {
            viewItemsLayout.setVisible(visibleItems.get() != 0);
        }

    }

    /**
     * Updates every button whose URL parameter equals the view's URL. With a permission id, the
     * button's visibility follows hasPermission and counts only if granted. Without one, it counts
     * as visible but its visibility is left unchanged. Several buttons with the same URL each
     * count.
     */
    private void updateVisibility(final @NotNull String username, final @NotNull AtomicInteger visibleItems, final @NotNull ExtensionViewImpl view) {
        for (final MenuItemButton item : menuItems) {
            if (item.getMenuItem().getUrlParameter().equals(view.getUrl())) {
                final String permissionId = view.getPermissionId();
                if (permissionId != null) {
                    final boolean hasPermission = permissionChecker.hasPermission(username, permissionId);
                    item.setVisible(hasPermission);
                    if (hasPermission) {
                        visibleItems.incrementAndGet();
                    }
                } else {
                    visibleItems.incrementAndGet();
                }
            }
        }
    }

    @NotNull
    private Component buildLayout() {

        this.sidebar.addStyleName("hmq-sidebar");
        this.sidebar.addStyleName("valo-menu-part");
        this.sidebar.addStyleName("no-vertical-drag-hints");
        this.sidebar.addStyleName("no-horizontal-drag-hints");
        this.sidebar.setWidth(null);
        this.sidebar.setSizeFull();

        // The order of addition is the top-to-bottom order of the sidebar.
        this.sidebar.addComponent(createLogo());
        this.sidebar.addComponent(createHorizontalLine());
        this.sidebar.addComponent(createMenuItems());

        // The extension section and its divider are created only when some extension has a menu
        // entry. The divider is kept in marginedLine so permission changes can hide it.
        if (hasMenuEntries()) {
            this.marginedLine = createMarginedLine();
            this.sidebar.addComponent(marginedLine);
            this.sidebar.addComponent(createViewItems());
        }

        // This second divider, above the help link, is not stored and always stays visible.
        this.sidebar.addComponent(createMarginedLine());
        this.sidebar.addComponent(createHelpLink());
        this.sidebar.addComponent(createVersionLabel());

        return this.sidebar;
    }

    /**
     * True when any top-level extension view or any submenu parent reports a menu entry; children
     * are not consulted. Both collections being empty returns false at once.
     */
    private boolean hasMenuEntries() {

        final Map<ExtensionViewImpl, List<ExtensionViewImpl>> submenuExtensionViews = menuModel.getExtensionViewMap();
        if (submenuExtensionViews.isEmpty() && menuModel.getExtensionViews().isEmpty()) {
            return false;
        }

        boolean hasEntries = false;

        for (final ExtensionViewImpl view : submenuExtensionViews.keySet()) {
            hasEntries = hasEntries || view.hasMenuEntry();
        }

        for (final ExtensionViewImpl view : menuModel.getExtensionViews()) {
            hasEntries = hasEntries || view.hasMenuEntry();
        }

        return hasEntries;
    }

    @NotNull
    private Component createHelpLink() {
        final HorizontalLayout horizontalLayout = new StyledHorizontalLayout();
        horizontalLayout.setStyleName("hmq-menu-help");
        horizontalLayout.setSizeFull();
        // Opens in a new browser window or tab because of the _blank target.
        final Link link = new Link("Help", new ExternalResource("https://www.hivemq.com/docs/control-center/latest/"));
        link.setStyleName("hmq-menu-help");
        link.setIcon(FontAwesome.QUESTION_CIRCLE);
        link.setTargetName("_blank");
        link.setSizeFull();
        horizontalLayout.addComponents(link);
        return horizontalLayout;
    }

    @NotNull
    private Component createVersionLabel() {
        final String version = versionProvider.getVersion();
        Label label = new Label("HiveMQ " + version);
        label.addStyleName("hmq-version");
        return label;
    }

    @NotNull
    private Component createLogo() {
        // Falls back to a plain text label when the logo image ends up with no source.
        final LogoImage logoImage = new LogoImage();
        if(logoImage.getSource() == null) {
            return new Label("Logo");
        }
        return logoImage;
    }

    @NotNull
    private Component createHorizontalLine() {
        final Divider horizontalLine = new Divider();
        horizontalLine.setStyleName("hmq-horizontal-line");
        return horizontalLine;
    }

    @NotNull
    private Component createMarginedLine() {
        // setStyleName replaces the Divider's own line style with the margined variant.
        final Divider horizontalLine = new Divider();
        horizontalLine.setStyleName("hmq-margined-horizontal-line");
        return horizontalLine;
    }

    @NotNull
    private Component createMenuItems() {

        CssLayout menuItemsLayout = new CssLayout();
        menuItemsLayout.addStyleName("hmq-menu-items");

        // Create menu items
        for (final NavigationItem navigationItem : menuModel.getMenuEntries()) {
            final MenuItemButton button = new MenuItemButton(navigationItem, eventBus, navigation);
            menuItems.add(button);
        }

        final Map<NavigationItem, List<NavigationItem>> subMenus = menuModel.getSubMenuEntries();
        for (final NavigationItem navigationItem : subMenus.keySet()) {
            final MenuItemButton mainMenuButton = new MenuItemButton(navigationItem, eventBus, navigation);
            menuItems.add(mainMenuButton);
            final List<NavigationItem> subItems = subMenus.get(navigationItem);
            for (final NavigationItem subItem : subItems) {
                final MenuItemButton subMenuButton = new MenuItemButton(subItem, eventBus, navigation, true, mainMenuButton);
                menuItems.add(subMenuButton);
            }
        }

        //sort the list of menu items
        menuItems.sort(Comparator.comparing(MenuItemButton::getMenuItem));

        // The sort above uses NavigationItem's natural order, so display order comes from the
        // items rather than insertion order. Extension buttons are added to menuItems only later
        // and are not sorted.
        for (final MenuItemButton item : menuItems) {
            menuItemsLayout.addComponent(item);
        }

        return menuItemsLayout;
    }

    @NotNull
    private Component createViewItems() {

        // Assigned to the field so onPermissionsChanged can hide the whole section.
        this.viewItemsLayout = new CssLayout();
        viewItemsLayout.addStyleName("hmq-menu-items");

        // Positions start at 1000 and rise by one per created button, in creation order. For
        // example, two flat views with menu entries followed by one parent with one child get
        // 1000, 1001, 1002 and 1003.
        int position = 1000;
        final List<ExtensionViewImpl> extensions = menuModel.getExtensionViews();
        for (final ExtensionViewImpl view : extensions) {
            // Flat views without a menu entry get no button, but submenu parents and children
            // below are added regardless of hasMenuEntry.
            if (view.hasMenuEntry()) {
                final NavigationItem navigationItem = new NavigationItem(view.getIcon(), view.getMenuTitle(), view.getUrl(), view.getSelectedUrl(),
                        view.getView().getClass(), null, position++);
                final MenuItemButton button = new MenuItemButton(navigationItem, eventBus, navigation);
                viewItemsLayout.addComponent(button);
                menuItems.add(button);
            }
        }

        final Map<ExtensionViewImpl, List<ExtensionViewImpl>> subMenus = menuModel.getExtensionViewMap();
        for (final ExtensionViewImpl view : subMenus.keySet()) {
            final NavigationItem navigationItem = new NavigationItem(view.getIcon(), view.getMenuTitle(), view.getUrl(), view.getSelectedUrl(), view.getView().getClass(),
                    null, position++);
            final MenuItemButton mainMenuButton = new MenuItemButton(navigationItem, eventBus, navigation);
            viewItemsLayout.addComponent(mainMenuButton);
            menuItems.add(mainMenuButton);
            final List<ExtensionViewImpl> subItems = subMenus.get(view);
            for (final ExtensionViewImpl subView : subItems) {
                final NavigationItem subNavigationItem =  new NavigationItem(subView.getIcon(), subView.getMenuTitle(), subView.getUrl(), subView.getSelectedUrl(),
                        subView.getView().getClass(), null, position++);
                // Child buttons get the sub-item flag and a reference to their parent button.
                final MenuItemButton subMenuButton = new MenuItemButton(subNavigationItem, eventBus, navigation, true, mainMenuButton);
                viewItemsLayout.addComponent(subMenuButton);
                menuItems.add(subMenuButton);
            }
        }

        return this.viewItemsLayout;
    }

    /**
     * Returns the side menu layout.
     *
     * @return the css layout
     */
    @NotNull
    public CssLayout getLayout() {
        // This is the same container that init made the composition root; it is empty when init
        // skipped building.
        return this.sidebar;
    }

}
