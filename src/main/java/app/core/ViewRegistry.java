package app.core;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.navigator.View;

import app.controlcenter.ExtensionViewImpl;
import app.navigation.model.NavigationItem;

import java.util.List;
import java.util.Map;

/**
 * Defines a registry for all navigable views configured in the ControlCenter.
 */
public interface ViewRegistry {

    /**
     * Adds a top level menu entry to the UI menu bar and makes it navigatable.
     *
     * @param menuEntry the view to be added to the menu
     */
    void addMenuEntry(@NotNull NavigationItem menuEntry);

    /**
     * Adds a view to the ui which can only be accessed by code and cannot be toggled in the UI menu bar.
     *
     * @param hiddenEntry the view to be added but hidden from the menu bar
     */
    void addHiddenEntry(@NotNull NavigationItem hiddenEntry);

    /**
     * @return list of all views in the ui which are shown in the menu bar.
     */
    @NotNull
    List<NavigationItem> getMenuEntries();

    /**
     * @return list of all views in the ui which are not shown in the menu bar.
     */
    @NotNull
    List<NavigationItem> getHiddenEntries();

    /**
     * @return map of all menu bar items with sub entries. The keys are the top level menu entries and
     *         the values are the corresponding sub menu entries.
     */
    @NotNull
    Map<NavigationItem, List<NavigationItem>> getSubMenuEntries();

    /**
     * Get the corresponding view for the url.
     *
     * @param viewUrl the url where we want to sit (e.g. dashboard from http://localhost/#!dashboard)
     * @return the view class, never null
     */
    @NotNull
    Class<? extends View> getViewClass(@NotNull String viewUrl);

    /**
     * @return all extension views that are registered and can be opened via menu bar
     */
    @NotNull
    List<ExtensionViewImpl> getExtensionViews();

    /**
     * @return all sub extension views that are registered with their corresponding root extension view
     */
    @NotNull
    Map<ExtensionViewImpl, List<ExtensionViewImpl>> getExtensionViewMap();

    /**
     * Adds an extension view such that we can dynamically link to it.
     *
     * @param extensionView the extension view to be added
     */
    void addExtensionView(@NotNull ExtensionViewImpl extensionView);

    /**
     * Removes an extension view.
     *
     * @param extensionView the extension view to be removed
     */
    void removeExtensionView(@NotNull ExtensionViewImpl extensionView);
}
