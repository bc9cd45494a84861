/*
 * Tracks what extensions contribute to the control center: views, notifications and permissions,
 * each keyed by the owning extension, plus role sessions keyed by username. Views are checked for
 * a unique URL and a known permission id, wrapped in ExtensionViewImpl, added to the ViewRegistry,
 * and remembered per extension. A removal listener registered in the constructor can then
 * unregister them all and drop that extension's notifications and permissions when the
 * ExtensionManager removes it. View registration and removal run under a write lock and post a
 * LoginSubject event once they succeed; notification, permission and session methods synchronize
 * on the instance instead. The owning extension is looked up from the class loader of the object
 * the extension hands in, or from the class loader passed to grantPermission.
 */
package app.controlcenter;

import app.core.ViewContentLoader;

import app.core.ViewRegistry;

import extensions.Extension;

import extensions.ExtensionManager;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterAuthenticator;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterEnhancedAuthenticator;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.Notification;
import com.hivemq.extension.sdk.api.services.exception.DoNotImplementException;

import app.navigation.model.NavigationItem;

import app.permission.ExtensionPermission;

import classloader.ExtensionClassLoader;

import config2.ConfigReader;

import controlcenter.ControlCenterFrontendExecutor;

import controlcenter.model.CountingEventBus;

import controlcenter.model.LoginSubject;

import dashboard.metrics.DashboardEvent;

import dashboard.metrics.EventLevel;

import dashboard.metrics.EventType;

import uiscope.SessionRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
@ThreadSafe
public class ControlCenterImpl implements ControlCenterService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ControlCenterImpl.class);

    private final @NotNull ViewRegistry viewRegistry;
    /**
     * Handed unchanged to every ExtensionViewImpl this class creates, together with executor, this
     * instance and viewRenderer.
     */
    private final @NotNull ViewContentLoader viewConfig;
    private final @NotNull CountingEventBus eventDispatcher;
    private final @NotNull AuthenticatorRegistry authenticatorRegistry;
    private final @NotNull SessionRegistry viewRenderer;
    private final @NotNull ListeningExecutorService executor;
    private final @NotNull ExtensionManager extensionManager;

    /**
     * The views each extension added through setViewTree or registerView; removeExtension
     * unregisters exactly this set from viewRegistry.
     */
    private final @NotNull Map<Extension, Set<ExtensionViewImpl>> viewsByExtension;
    /**
     * Notifications per extension; getViews flattens all of them into one list.
     */
    private final @NotNull Map<Extension, Set<DashboardEvent>> notificationsByExtension;
    /**
     * Permissions granted per extension; getPermissions merges them with DefaultPermissions.ALL,
     * and view permission ids are checked against that merged set.
     */
    private final @NotNull Map<Extension, Set<ControlCenterPermission>> permissionsByExtension;
    /**
     * One session per username, holding the current role set and a reference count maintained by
     * setRoles and disconnectUser.
     */
    private final @NotNull Map<String, UserSession> userSessions;

    /**
     * Read once in the constructor, so a later change to the setting is not seen by isEnabled.
     */
    private final boolean hidePasswords;

    /**
     * setViewTree, registerView and removeExtension each take the write side, so view registration
     * and extension removal never overlap.
     */
    private final @NotNull ReadWriteLock lock = new ReentrantReadWriteLock();

    @Inject
    public ControlCenterImpl(
            final @NotNull ViewRegistry viewRegistry,
            final @NotNull ViewContentLoader viewConfig,
            final @NotNull CountingEventBus loginEventDispatcher,
            final @NotNull AuthenticatorRegistry authenticatorRegistry,
            final @NotNull SessionRegistry viewRenderer,
            @ControlCenterFrontendExecutor final @NotNull ListeningExecutorService executor,
            final @NotNull ExtensionManager extensionManager,
            final @NotNull ConfigReader configService) {
        this.viewRegistry = viewRegistry;
        this.viewConfig = viewConfig;
        this.eventDispatcher = loginEventDispatcher;
        this.authenticatorRegistry = authenticatorRegistry;
        this.viewRenderer = viewRenderer;
        this.executor = executor;
        this.extensionManager = extensionManager;

        // Concurrent maps make each compute call atomic for its key.
        this.viewsByExtension = new ConcurrentHashMap<>();
        this.notificationsByExtension = new ConcurrentHashMap<>();
        this.permissionsByExtension = new ConcurrentHashMap<>();
        this.userSessions = new ConcurrentHashMap<>();

        this.hidePasswords = configService.getBoolean("hide-client-passwords");

        // Ties this object's per-extension state to the extension's lifetime: removal of an
        // extension triggers removeExtension.
        extensionManager.addRemovalListener(this::removeExtension);
    }


    @Override
    public void setViewTree(final @NotNull Map<ExtensionView, @NotNull List<ExtensionView>> viewTree) {
        // Each key is a main view and its list holds that view's sub views; an empty map is
        // rejected before the lock is taken.
        Preconditions.checkNotNull(viewTree, "A view map must never be null");
        Preconditions.checkArgument(!viewTree.isEmpty(), "A view map must never be empty");

        final Lock writeLock = lock.writeLock();
        writeLock.lock();

        try {
            registerViews(viewTree);
            // Reached only if registerViews returned normally, so a failed registration posts no
            // event, though the finally block still releases the lock.
            eventDispatcher.postEvent(LoginSubject.getInstance());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The owning extension comes from the class loader of the first key that maps to one, and
     * every view in the map is filed under it. Views are added to viewRegistry as they pass their
     * checks, so on an exception the earlier ones stay registered and the finally block still
     * records them for later removal.
     */
    private void registerViews(final @NotNull Map<ExtensionView, @NotNull List<ExtensionView>> views) {

        final ImmutableSet.Builder<ExtensionViewImpl> builder = new ImmutableSet.Builder<>();
        Extension extension = null;

        try {
            for (final Map.Entry<ExtensionView, @NotNull List<ExtensionView>> entry : views.entrySet()) {
                Preconditions.checkNotNull(entry.getKey(), "A view must never be null");

                if (extension == null) {
                    extension = extensionManager.getByClassLoader(entry.getKey().getClass().getClassLoader());
                }

                // Main views are wrapped with false in this flag position and sub views with true,
                // in the sub view loop below.
                final ExtensionViewImpl mainView = new ExtensionViewImpl(entry.getKey(), viewConfig, executor, false, this, viewRenderer);
                checkViewUrlUnique(mainView);
                if (mainView.getPermissionId() != null) {
                    Preconditions.checkArgument(
                            isKnownPermission(mainView.getPermissionId()),
                            "Unknown permission id: " + mainView.getPermissionId());
                }

                final List<ExtensionViewImpl> subViews = new ArrayList<>();

                Preconditions.checkNotNull(entry.getValue(), "A sub view list must never be null");

                // Thrown before any view of this entry is registered; extension is still null, so
                // the finally block records nothing either.
                if (extension == null) {
                    throw new IllegalStateException("No extension found for class loader");
                }

                for (final ExtensionView subView : entry.getValue()) {
                    // The raw sub view is checked before it is wrapped; main views from earlier
                    // entries are already in the registry when this runs.
                    checkViewUrlUnique(subView);
                    if (subView.getPermissionId() != null) {
                        Preconditions.checkArgument(isKnownPermission(subView.getPermissionId()), "Unknown permission id: " + subView.getPermissionId());
                    }
                    final ExtensionViewImpl subViewImpl = new ExtensionViewImpl(subView, viewConfig, executor, true, this, viewRenderer);
                    LOGGER.trace("Control center view with url '{}' added by extension with id '{}'", subViewImpl.getUrl(), extension.getId());
                    // A sub view is nested under its main view only if both have a menu entry.
                    // Example: the main view has one and the sub view has none, so the sub view is
                    // registered on its own and the main view's list stays empty.
                    if (subView.hasMenuEntry() && mainView.hasMenuEntry()) {
                        subViews.add(subViewImpl);
                    } else {
                        viewRegistry.addExtensionView(subViewImpl);
                        builder.add(subViewImpl);
                    }
                }
                LOGGER.trace("Control center view with url '{}' added by extension with id '{}'", mainView.getUrl(), extension.getId());
                if (mainView.hasMenuEntry()) {
                    // A main view with a menu entry goes into the registry's view map, keyed to
                    // the sub views nested above; one without a menu entry is added as a
                    // standalone view.
                    viewRegistry.getExtensionViewMap().put(mainView, subViews);
                } else {
                    viewRegistry.addExtensionView(mainView);
                }
                // Every main and sub view ends up in builder, here or in the else branch above, so
                // the tracked set covers everything registered for this extension.
                builder.add(mainView);
                builder.addAll(subViews);
            }
        } finally {
            // The existing set is copied and the views registered so far are merged in, so repeated
            // setViewTree calls from one extension accumulate, even when a later entry throws.
            // removeExtension later unregisters all of them together.
            if (extension != null) {
                viewsByExtension.compute(extension, (extension1, extensionViews) -> {
                    if (extensionViews != null) {
                        final Set<ExtensionViewImpl> viewSet = Sets.newHashSet(extensionViews);
                        viewSet.addAll(builder.build());
                        return viewSet;
                    }
                    return Sets.newHashSet(builder.build());
                });
            }
        }

        if (extension == null) {
            throw new IllegalStateException("No extension found for class loader");
        }
    }

    private boolean isKnownPermission(final @NotNull String permissionId) {
        // Scans the merged set from getPermissions, so both DefaultPermissions.ALL and any id
        // granted by any extension count as known.
        for (final ControlCenterPermission knownPermission : getPermissions()) {
            if (knownPermission.getId().equals(permissionId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void registerView(final @NotNull ExtensionView extensionView) {
        Preconditions.checkNotNull(extensionView, "A view must never be null");

        final Lock writeLock = lock.writeLock();
        writeLock.lock();

        try {
            // Runs before the view is wrapped or its extension looked up, so a duplicate URL fails
            // without touching any state.
            checkViewUrlUnique(extensionView);

            final ExtensionViewImpl extensionViewImpl = new ExtensionViewImpl(extensionView, viewConfig, executor, false, this, viewRenderer);

            final Extension extension = extensionManager.getByClassLoader(extensionView.getClass().getClassLoader());
            if (extension == null) {
                throw new IllegalStateException("No extension found for class loader");
            }
            if (extensionViewImpl.getPermissionId() != null) {
                Preconditions.checkArgument(isKnownPermission(extensionViewImpl.getPermissionId()), "Unknown permission id: " + extensionViewImpl.getPermissionId());
            }
            // Unlike registerViews, an existing set is added to in place rather than copied.
            viewsByExtension.compute(extension, (extension1, extensionViews) -> {

                if (extensionViews != null) {
                    final Set<ExtensionViewImpl> views = extensionViews;
                    views.add(extensionViewImpl);
                    return views;
                }

                return Sets.newHashSet(extensionViewImpl);
            });

            // Registered in viewRegistry only after the owning extension was found and the
            // permission id accepted.
            viewRegistry.addExtensionView(extensionViewImpl);

            LOGGER.trace("Control center view with url '{}' added by extension with id '{}'", extensionViewImpl.getUrl(), extension.getId());

            eventDispatcher.postEvent(LoginSubject.getInstance());

        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public synchronized void addNotification(@NotNull final Notification notification) {
        // A notification whose class loader maps to no extension is silently ignored, and
        // toNotification is not reached.
        final Extension extension = extensionManager.getByClassLoader(notification.getClass().getClassLoader());
        if (extension == null) {
            return;
        }
        final DashboardEvent dashboardEvent = toNotification(notification);
        final Set<DashboardEvent> dashboardEvents = notificationsByExtension.get(extension);

        if (dashboardEvents == null) {
            notificationsByExtension.put(extension, Sets.newHashSet(dashboardEvent));
        } else {
            //remove to replace the existing one
            dashboardEvents.remove(dashboardEvent);
            // Set.add keeps an equal element that is already present, so without the remove the
            // older instance would stay in the set.
            dashboardEvents.add(dashboardEvent);
        }
    }

    @Override
    public synchronized void dismissNotification(@NotNull final Notification notification) {
        final Extension extension = extensionManager.getByClassLoader(notification.getClass().getClassLoader());
        if (extension == null) {
            return;
        }
        // Converted through the same checks as addNotification, and removed by the set's equality
        // with the stored event.
        final DashboardEvent dismissedNotification = toNotification(notification);
        final Set<DashboardEvent> dashboardEvents = notificationsByExtension.get(extension);

        if (dashboardEvents != null) {
            dashboardEvents.remove(dismissedNotification);
        }
    }

    @Override
    public synchronized void grantPermission(
            @NotNull final ControlCenterPermission permission,
            @NotNull final ExtensionClassLoader classLoader) {
        Preconditions.checkNotNull(permission, "Control center permission must never be null");

        // Only ExtensionPermission instances can be stored; any other implementation of the
        // interface is rejected.
        if (!(permission instanceof ExtensionPermission)) {
            throw new DoNotImplementException(ControlCenterPermission.class.getSimpleName());
        }

        // The extension is looked up from the given class loader, not from the permission's own
        // class; an unknown loader makes this a no-op.
        final Extension extension = extensionManager.getByExtensionClassLoader(classLoader);
        if (extension == null) {
            return;
        }
        final Set<ControlCenterPermission> permissions = permissionsByExtension.get(extension);

        if (permissions == null) {
            permissionsByExtension.put(extension, Sets.newHashSet(permission));
        } else {
            //remove to replace the existing one
            permissions.remove(permission);
            permissions.add(permission);
        }
    }

    @Override
    public synchronized @NotNull Set<ControlCenterPermission> getPermissions() {
        // The builder drops duplicates and keeps the first one added, so an extension permission
        // equal to a default one is the instance returned.
        final ImmutableSet.Builder<ControlCenterPermission> permissions = new ImmutableSet.Builder<>();
        for (final Set<ControlCenterPermission> extensionPermission : permissionsByExtension.values()) {
            permissions.addAll(extensionPermission);
        }
        permissions.addAll(DefaultPermissions.ALL);
        return permissions.build();
    }

    @Override
    public synchronized boolean hasPermission(final @NotNull String username, final @NotNull String permissionId) {
        Preconditions.checkNotNull(username, "username must never be null");
        Preconditions.checkNotNull(permissionId, "permissionId must never be null");
        // An unknown username has no permissions at all.
        final UserSession userSession = userSessions.get(username);
        if (userSession == null) {
            return false;
        }
        // A session whose roles contain the full access id passes every check. Example: roles
        // {FULL_ACCESS id} and permissionId "x" return true; roles {"x"} return true only for "x".
        if (userSession.getPermissions().contains(DefaultPermissions.FULL_ACCESS.getId())) {
            return true;
        }
        return userSession.getPermissions().contains(permissionId);
    }

    @Override
    public void setAuthenticator(final @NotNull ControlCenterAuthenticator authenticator) {
        Preconditions.checkNotNull(authenticator, "Control center authenticator must never be null");
        authenticatorRegistry.setAuthenticator(authenticator);
    }

    @Override
    public void setEnhancedAuthenticator(final @NotNull ControlCenterEnhancedAuthenticator authenticator) {
        Preconditions.checkNotNull(authenticator, "Control center enhanced authenticator must never be null");
        authenticatorRegistry.setEnhancedAuthenticator(authenticator);
    }

    /**
     * Converts a notification event to an extension notification for the control center.
     *
     * @param alert The event to convert
     * @return the extension notification
     */
    private @NotNull DashboardEvent toNotification(@NotNull final Notification alert) {
        Preconditions.checkNotNull(alert, "Notification must never be null");
        Preconditions.checkNotNull(alert.getMessage(), "Message must never be null");
        // The bound is exclusive, so 100 characters pass and 101 fail; an empty message is
        // rejected on the next line.
        Preconditions.checkArgument(alert.getMessage().length() < 101,
                "A message must never be longer than '100' characters");
        Preconditions.checkArgument(!alert.getMessage().isEmpty(), "A message must not be empty");

        // Stamped with the conversion time, the level mapped from the severity number, and
        // EventType.CONNECTION_LIMIT for every notification.
        return new DashboardEvent(
                System.currentTimeMillis(),
                alert.getMessage(),
                EventLevel.fromSeverity(alert.getLevel().getNumber()),
                EventType.CONNECTION_LIMIT);
    }

    @Override
    public synchronized @NotNull List<DashboardEvent> getViews() {
        // An immutable snapshot of every extension's stored notifications, so later changes don't
        // alter it; the order follows map and set iteration and is not fixed.
        final ImmutableList.Builder<DashboardEvent> builder = new ImmutableList.Builder<>();

        for (final Set<DashboardEvent> events : notificationsByExtension.values()) {
            builder.addAll(events);
        }

        return builder.build();
    }


    /**
     * You can't have a view for the same url, so we check to throw a exception if needed.
     *
     * @param extensionView    The extension view to check the url from
     * @throws IllegalArgumentException if a view with the same url already exists
     */
    private void checkViewUrlUnique(final @NotNull ExtensionView extensionView){
        Preconditions.checkNotNull(extensionView, "A view must never be null");

        // Compares the URL by exact string equality against the registry's main views and their
        // nested sub views, flat extension views, menu entries, hidden entries, and submenu
        // parents and children; the first match throws.
        final Map<ExtensionViewImpl, List<ExtensionViewImpl>> extensionViewMap = viewRegistry.getExtensionViewMap();
        for (final Map.Entry<ExtensionViewImpl, List<ExtensionViewImpl>> extensionViews : extensionViewMap.entrySet()) {
            if (extensionViews.getKey().getUrl().equals(extensionView.getUrl())){
                throw new IllegalArgumentException("View with url '" + extensionView.getUrl() + "' already exists");
            }
            for (final ExtensionViewImpl view : extensionViews.getValue()) {
                if (view.getUrl().equals(extensionView.getUrl())){
                    throw new IllegalArgumentException("View with url '" + extensionView.getUrl() + "' already exists");
                }
            }
        }

        for (final ExtensionViewImpl extensionViewsFlatList : viewRegistry.getExtensionViews()) {
            if (extensionViewsFlatList.getUrl().equals(extensionView.getUrl())){
                throw new IllegalArgumentException("View with url '" + extensionView.getUrl() + "' already exists");
            }
        }

        final List<NavigationItem> menuEntries = viewRegistry.getMenuEntries();
        for (final NavigationItem entry : menuEntries){
            if (entry.getUrlParameter().equals(extensionView.getUrl())){
                throw new IllegalArgumentException("View with url '" + extensionView.getUrl() + "' already exists");
            }
        }

        final List<NavigationItem> hiddenViewsMap = viewRegistry.getHiddenEntries();
        for (final NavigationItem entry : hiddenViewsMap){
            if (entry.getUrlParameter().equals(extensionView.getUrl())){
                throw new IllegalArgumentException("View with url '" + extensionView.getUrl() + "' already exists");
            }
        }

        final Map<NavigationItem, List<NavigationItem>> subViewMap = viewRegistry.getSubMenuEntries();
        for (final Map.Entry<NavigationItem, List<NavigationItem>> entry : subViewMap.entrySet()){
            if (entry.getKey().getUrlParameter().equals(extensionView.getUrl())){
                throw new IllegalArgumentException("View with url '" + extensionView.getUrl() + "' already exists");
            }
            for (final NavigationItem subView : entry.getValue()) {
                if (subView.getUrlParameter().equals(extensionView.getUrl())){
                    throw new IllegalArgumentException("View with url '" + extensionView.getUrl() + "' already exists");
                }
            }
        }
    }

    /**
     * @return the value of the "hide-client-passwords" setting.
     */
    @Override
    public boolean isEnabled() {
        return hidePasswords;
    }

    @VisibleForTesting
    void removeExtension(final @NotNull Extension extension) {
        // Called through the removal listener registered in the constructor; package visible so
        // tests can call it directly.
        Preconditions.checkNotNull(extension, "An extension must never be null");

        final Lock writeLock = lock.writeLock();
        writeLock.lock();

        try {
            // Removing the entry first means a second removal of the same extension finds nothing
            // and posts no event.
            final Set<ExtensionViewImpl> views = viewsByExtension.remove(extension);

            if (views != null) {
                views.forEach(viewRegistry::removeExtensionView);
                // The event is posted only when the extension had registered views.
                eventDispatcher.postEvent(LoginSubject.getInstance());
            }

            // Notifications and permissions are dropped whether or not views existed; sessions in
            // userSessions are left alone.
            notificationsByExtension.remove(extension);
            permissionsByExtension.remove(extension);

        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public synchronized void setRoles(final @NotNull String username, final @NotNull Set<String> roles) {
        // The first call for a username creates a session with count 1; each later call replaces
        // the role set and raises the count. Example: two calls give count 2, so two
        // disconnectUser calls are needed before the session is removed. The given set is stored
        // as is.
        userSessions.compute(username, (s, userSession) -> {
            if (userSession == null) {
                return new UserSession(roles);
            } else {
                userSession.setPermissions(roles);
                userSession.getReferenceCount().incrementAndGet();
                return userSession;
            }
        });
    }

    @Override
    public synchronized void disconnectUser(final @NotNull String username) {
        // Removes the session once the count reaches 0, which needs one disconnect for each
        // setRoles call.
        if (userSessions.get(username).getReferenceCount().decrementAndGet() == 0) {
            userSessions.remove(username);
        }
    }

    @Override
    public synchronized @Nullable Set<String> getRoles(final @NotNull String username) {
        // Returns null for an unknown username, otherwise the stored role set object itself.
        final UserSession userSession = userSessions.get(username);
        if (userSession == null) {
            return null;
        }
        return userSession.getPermissions();
    }

    /**
     * Holds one username's role set, replaced by each setRoles call, and a reference count that
     * starts at 1.
     */
    private class UserSession {

        private final @NotNull AtomicInteger referenceCount;
        private @NotNull Set<String> permissions;

        private UserSession(final @NotNull Set<String> initialPermissions) {
            this.permissions = initialPermissions;
            this.referenceCount = new AtomicInteger(1);
        }

        public @NotNull Set<String> getPermissions() {
            return permissions;
        }

        public void setPermissions(final @NotNull Set<String> newPermissions) {
            this.permissions = newPermissions;
        }

        public @NotNull AtomicInteger getReferenceCount() {
            return referenceCount;
        }
    }
}
