package layouts;

import com.vaadin.ui.HorizontalLayout;

/**
 * A horizontal layout that starts without margin and spacing; the views switch them on where they
 * want them (setMargin/setSpacing) and style the rest through their style names.
 */
public class StyledHorizontalLayout extends HorizontalLayout {

    public StyledHorizontalLayout() {
        setMargin(false);
        setSpacing(false);
    }
}
