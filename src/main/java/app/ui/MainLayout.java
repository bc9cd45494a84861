/*
 * Arranges the main screen: the injected side menu sits on the left, and a CSS content area fills
 * the remaining width. initLayout runs after injection; getContentContainer returns null before
 * then.
 */
package app.ui;

import layouts.StyledHorizontalLayout;
import app.widget.SideMenu;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CssLayout;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class MainLayout extends StyledHorizontalLayout {

    private final SideMenu navigationBar;
    private ComponentContainer contentContainer;

    @Inject
    MainLayout(final SideMenu navigationBar) {
        this.navigationBar = navigationBar;
    }

    @PostConstruct
    protected void initLayout() {
        setStyleName("hmq-main");
        setSizeFull();

        addComponent(navigationBar);

        contentContainer = new CssLayout();
        contentContainer.addStyleName("hmq-view-content");
        contentContainer.setWidth(100.0F, Sizeable.Unit.PERCENTAGE);
        addComponent(contentContainer);
        // Expand ratio 1 gives the content area all width the menu leaves free.
        setExpandRatio(contentContainer, 1.0F);
    }

    public ComponentContainer getContentContainer() {
        return contentContainer;
    }
}
