/*
 * Image of the top-menu logo with the hmq-logo style.
 */
package app.widget;

import app.ui.resources.ImageResources;

import com.vaadin.ui.Image;

public class LogoImage extends Image {

    public LogoImage() {
        configure();
    }

    public LogoImage(final String styleName) {
        // Runs configure first, since its setStyleName would drop a style added earlier.
        this();
        addStyleName(styleName);
    }

    private void configure() {
        this.setSource(ImageResources.topMenuLogo);
        setStyleName("hmq-logo");
    }
}
