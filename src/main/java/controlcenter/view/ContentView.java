package controlcenter.view;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.navigator.View;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.VerticalLayout;

/**
 * A navigator view whose content is built asynchronously and shown inside a root layout together
 * with a loading layout.
 */
public interface ContentView extends View {

    // build view asynchronously
    ListenableFuture<Component> buildView();


    /**
     * @return title of the view
     */
    String getTitle();

    /**
     * @return title of the view to display. defaults to the plain title
     */
    default String getDisplayTitle() {
        return getTitle();
    }

    /**
     * @return title-style of the view
     */
    String getTitleStyle();

    String getViewId();

    String getViewName();

    ListeningExecutorService getExecutor();

    VerticalLayout getViewLayout();

    VerticalLayout createLoadingLayout();

    /**
     * Returns the loading layout, creating it when none exists yet.
     */
    VerticalLayout getOrCreateLoadingLayout();

    CssLayout createRootLayout();
}
