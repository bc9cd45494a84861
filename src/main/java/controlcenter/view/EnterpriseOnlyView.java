/*
 * Shows a static page telling the user a feature is not available in their edition, with a sales
 * contact, a link back to the dashboard and a logo. buildView builds the whole page synchronously
 * and wraps it in an already completed future, or turns any exception into a failed future, so
 * callers get the same future type as from asynchronous views. buildContent replaces the content
 * layout on each buildView call, and getViewLayout reads it back. Both loading-layout methods
 * return new, empty layouts on every call.
 */
package controlcenter.view;

import app.widget.HeaderBar;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import layouts.StyledVerticalLayout;

import app.ui.resources.ImageResources;

import controlcenter.ControlCenterFrontendExecutor;

import app.core.ViewContentLoader;

import javax.inject.Inject;

public class EnterpriseOnlyView extends BaseView {


    /**
     * Serves as both view id and view name, and as the id of the finished root layout.
     */
    public static final String VIEW_NAME = "EnterpriseOnly";
    public static final String TITLE = "Feature unavailable";
    public static final String TITLE_STYLE = "hmq-title";
    /**
     * Null until buildView runs; replaced with a new instance on each call.
     */
    @Nullable
    private VerticalLayout contentLayout;


    @Inject
    EnterpriseOnlyView(@NotNull final HeaderBar sessionData, @NotNull final ViewContentLoader contentLoader, @ControlCenterFrontendExecutor @NotNull final ListeningExecutorService executor) {
        super(sessionData, contentLoader, executor);
    }

    @NotNull
    @Override
    public ListenableFuture<Component> buildView() {
        try {
            // create root layout
            final CssLayout rootLayout = createRootLayout();
            // create content layout
            buildContent();

            // The root already holds the loading layout from createRootLayout; the content is
            // appended after it.
            rootLayout.addComponent(contentLayout);

            // Overrides the root id that createRootLayout set, so the finished page is identified
            // by VIEW_NAME.
            rootLayout.setId(VIEW_NAME);

            return Futures.immediateFuture(rootLayout);
        } catch (final Exception e) {
            // Any failure while building is reported through the future instead of being thrown to
            // the caller.
            return Futures.immediateFailedFuture(e);
        }
    }

    private void buildContent() {
        /*
         * content main layout
         */
        contentLayout = new StyledVerticalLayout();
        contentLayout.setId("hmq-content");
        contentLayout.setSizeFull();
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);
        contentLayout.setStyleName("hmq-content");
        // addStyleName keeps the base content style and adds the error style on top of it.
        contentLayout.addStyleName("hmq-content-error");

        // HTML content mode is needed so the bold tags and the mail link render; the markup is
        // fixed text.
        final Label enterpriseOnlyErrorText = new Label("<b>This feature is only available at Acme Enterprise edition.</b>", ContentMode.HTML);
        final Label reachOutToSalesText = new Label("<b>Please contact <a target='_blank' href='mailTo:sales@vendor.example'>sales@vendor.example</a> for a license upgrade.</b>", ContentMode.HTML);
        // Undefined size lets each label shrink to its text, so the middle-center alignment below
        // centers it in the full-size layout.
        enterpriseOnlyErrorText.setSizeUndefined();
        reachOutToSalesText.setSizeUndefined();
        // The fragment after '#!' is a navigator URL, so the link switches to the Dashboard view.
        final Label updateUrlText = new Label("Click <b><a href='#!Dashboard'>here</a></b> to return to Dashboard.", ContentMode.HTML);
        updateUrlText.setSizeUndefined();
        final Image image = new Image();
        image.setSource(ImageResources.logoBlack);

        contentLayout.addComponents(enterpriseOnlyErrorText, reachOutToSalesText, updateUrlText, image);
        contentLayout.setComponentAlignment(enterpriseOnlyErrorText, Alignment.MIDDLE_CENTER);
        contentLayout.setComponentAlignment(reachOutToSalesText, Alignment.MIDDLE_CENTER);
        contentLayout.setComponentAlignment(updateUrlText, Alignment.MIDDLE_CENTER);
        contentLayout.setComponentAlignment(image, Alignment.MIDDLE_CENTER);
    }

    @NotNull
    @Override
    public String getTitle() {
        return TITLE;
    }

    @NotNull
    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    @Override
    public String getViewId() {
        return VIEW_NAME;
    }

    @Override
    public String getViewName() {
        return VIEW_NAME;
    }

    @NotNull
    @Override
    public VerticalLayout createLoadingLayout() {
        // This view has no loading indicator of its own, so an empty layout is returned.
        return new StyledVerticalLayout();
    }

    @Nullable
    @Override
    public VerticalLayout getViewLayout() {
        return contentLayout;
    }

    @NotNull
    @Override
    public VerticalLayout getOrCreateLoadingLayout() {
        // Not cached: each call returns a new empty layout, so enter shows a blank placeholder
        // until content arrives.
        return new StyledVerticalLayout();
    }
}
