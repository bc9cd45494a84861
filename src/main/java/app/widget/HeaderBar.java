/*
 * Header bar showing a page title on the left and, beside it, the logged-in username with a logout
 * button. Construction only stores the injected SessionRegistry, and nothing is shown until
 * initialize is called. Initialize stores the username and title and builds the composition root.
 * The logout button hands the same registry to a LogoutClickListener.
 */
package app.widget;

import layouts.StyledHorizontalLayout;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import javax.inject.Inject;

import uiscope.SessionRegistry;

public class HeaderBar extends CustomComponent {

    @Nullable private TitleLabel title;
    @Nullable private String username;
    @NotNull private final SessionRegistry authService;

    @Inject
    public HeaderBar(final @NotNull SessionRegistry authService) {
        this.authService = authService;
    }

    /**
     * Both arguments are checked first, so a null throws NullPointerException before any state
     * changes. Each call builds a fresh layout and replaces the previous composition root.
     */
    public void initialize(final @NotNull String username, final @NotNull TitleLabel title) {
        Preconditions.checkNotNull(username, "username must never be null");
        Preconditions.checkNotNull(title, "title must never be null");
        this.username = username;
        this.title = title;
        this.setPrimaryStyleName("hmq-header");
        this.setId("hmq-header");
        this.setSizeFull();
        this.setCompositionRoot(buildLayout());
    }

    @NotNull
    private Component buildLayout() {
        HorizontalLayout layout = new StyledHorizontalLayout();
        layout.addStyleName("hmq-header-content");
        layout.setSpacing(true);
        layout.setSizeFull();

        HorizontalLayout adminIconLayout = new StyledHorizontalLayout();
        adminIconLayout.setHeight(100, Sizeable.Unit.PERCENTAGE);

        HorizontalLayout logoutLayout = new StyledHorizontalLayout();
        logoutLayout.setSizeFull();
        logoutLayout.setSpacing(true);
        // The username is read from the field set by initialize, so buildLayout must run after it.
        Label usernameLabel = new Label(username);
        usernameLabel.setStyleName("hmq-logout-username");

        Button logoutButton = new Button("Logout");
        logoutButton.setStyleName("hmq-logout-button");
        logoutButton.addClickListener(new LogoutClickListener(this.authService));
        logoutButton.setIcon(FontAwesome.SIGN_OUT);
        logoutLayout.addComponents(usernameLabel, logoutButton);

        adminIconLayout.addComponents(logoutLayout);

        if (title == null) {
            title = new TitleLabel("Default", "Default");
        }
        // The title is added first, so it sits left of the logout area.
        layout.addComponent(title);
        layout.addComponent(adminIconLayout);
        return layout;
    }

    /**
     * Returns the header title label.
     *
     * @return title label
     */
    @Nullable
    public TitleLabel getTitle() {
        return title;
    }

    /**
     * Sets the header title label.
     *
     * @param title label to set
     */
    public void setTitle(final @Nullable TitleLabel title) {
        // Only the field changes; the layout already built keeps showing the label it was given.
        this.title = title;
    }


}
