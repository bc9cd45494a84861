package layouts;

import com.vaadin.ui.VerticalLayout;

/**
 * A vertical layout that starts without margin and spacing; the views switch them on where they
 * want them (setMargin/setSpacing) and style the rest through their style names.
 */
public class StyledVerticalLayout extends VerticalLayout {

    public StyledVerticalLayout() {
        setMargin(false);
        setSpacing(false);
    }
}
