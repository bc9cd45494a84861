/*
 * Wraps an ExtensionView supplied by an extension, reads its settings once and keeps them, so
 * later getters never call extension code. The reads run under the extension's class loader, and
 * the CSS path is turned into a stream resource served from that same loader. getView creates a
 * fresh ExtensionViewComponent each time, passing this wrapper as its settings. Wrappers sort by
 * title.
 */
package app.controlcenter;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.vaadin.navigator.View;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;

import app.core.ViewContentLoader;
import uiscope.SessionRegistry;

@SuppressWarnings("serial")
public class ExtensionViewImpl implements ExtensionView, Comparable {

    @NotNull
    private final ExtensionView wrappedView;
    /**
     * Passed to each ExtensionViewComponent as its view content loader.
     */
    @NotNull
    private final ViewContentLoader authorizer;
    @NotNull
    private final ListeningExecutorService executor;

    @Nullable
    private final Resource icon;
    @NotNull
    private final String title;
    @NotNull
    private final String menuTitle;
    @NotNull
    private final String url;
    @NotNull
    private final String selectedUrl;
    @Nullable
    private final String permissionId;
    private final boolean menuEntry;
    @Nullable
    private final Resource cssResource;

    @NotNull
    private final ControlCenterService controlCenter;

    @NotNull
    private final SessionRegistry registry;


    /**
     * caretIcon only matters when the wrapped view has a menu entry but no icon of its own.
     */
    public ExtensionViewImpl(final @NotNull ExtensionView wrappedView,
                             final @NotNull ViewContentLoader authorizer,
                             final @NotNull ListeningExecutorService executor,
                             final boolean caretIcon,
                             final @NotNull ControlCenterService controlCenter,
                             final @NotNull SessionRegistry registry) {
        this.controlCenter = controlCenter;
        this.registry = registry;
        // Checked before the wrapped view's class loader is read below, so a null view fails here
        // with this message.
        Preconditions.checkNotNull(wrappedView, "A view must never be null");
        this.wrappedView = wrappedView;
        this.authorizer = authorizer;
        this.executor = executor;

        final ClassLoader prev = Thread.currentThread().getContextClassLoader();
        final ClassLoader classLoader = wrappedView.getClass().getClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            final String css = wrappedView.getCss();
            if (css != null) {
                // The stream is opened only when the resource is fetched, from the extension's
                // class loader; the CSS path also serves as the file name.
                cssResource = new StreamResource(() -> classLoader.getResourceAsStream(css), css);
            } else {
                cssResource = null;
            }

            title = wrappedView.getTitle();
            menuTitle = wrappedView.getMenuTitle();
            url = wrappedView.getUrl();
            selectedUrl = wrappedView.getSelectedUrl();
            permissionId = wrappedView.getPermissionId();

            // Title, url and selected url must be non-null; menuTitle and permissionId are not
            // checked.
            Preconditions.checkNotNull(title, "A view title must never be null");
            Preconditions.checkNotNull(url, "A view url must never be null");
            Preconditions.checkNotNull(selectedUrl, "A views selected url must never be null");
            menuEntry = wrappedView.hasMenuEntry();

            // Icon choice: with no icon and a menu entry, caretIcon true gives CARET_RIGHT and
            // false gives PLUG; otherwise the view's own icon is used, which is null if it has
            // none and no menu entry.
            if (wrappedView.getIcon() == null && menuEntry && caretIcon) {
                icon = FontAwesome.CARET_RIGHT;
            } else if (wrappedView.getIcon() == null && menuEntry && !caretIcon) {
                icon = FontAwesome.PLUG;
            } else {
                icon = wrappedView.getIcon();
            }
        } finally {
            // Restores the caller's context class loader even when a precondition throws.
            Thread.currentThread().setContextClassLoader(prev);
        }
    }

    @Nullable
    @Override
    public Resource getIcon() {
        return icon;
    }

    @NotNull
    @Override
    public String getTitle() {
        return title;
    }

    @NotNull
    @Override
    public String getMenuTitle() {
        return menuTitle;
    }

    @NotNull
    @Override
    public String getUrl() {
        return url;
    }

    @NotNull
    @Override
    public String getSelectedUrl() {
        return selectedUrl;
    }

    @Nullable
    @Override
    public String getPermissionId() {
        return permissionId;
    }

    @Override
    public boolean hasMenuEntry() {
        return menuEntry;
    }

    @NotNull
    @Override
    public View getView() {
        // Each call builds a new component, and the wrapped view's getView runs under the
        // extension's class loader.
        final ClassLoader prev = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(wrappedView.getClass().getClassLoader());
            return new ExtensionViewComponent(authorizer, this, wrappedView.getView(), executor, cssResource, controlCenter, registry);
        } finally {
            Thread.currentThread().setContextClassLoader(prev);
        }

    }

    /**
     * Plain String order, which is case-sensitive: "Zeta" sorts before "alpha".
     */
    public int compareByTitle(final @NotNull ExtensionViewImpl other) {
        return this.getTitle().compareTo(other.getTitle());
    }

    @Override
    public int compareTo(@NotNull final Object other) {
        // The cast throws ClassCastException if the other object is not an ExtensionViewImpl.
        return compareByTitle((ExtensionViewImpl) other);
    }
}
