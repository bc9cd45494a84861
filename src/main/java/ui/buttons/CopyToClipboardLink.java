/*
 * Renders a link whose target is a javascript: URL that selects the text of the first element with
 * class hmq-popup-textarea, copies it and disables that textarea again.
 */
package ui.buttons;

import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Link;

public class CopyToClipboardLink extends Link {

    private static final String SELECT_TEXT_SCRIPT = "var copyTextarea = document.querySelector('.hmq-popup-textarea'); copyTextarea.removeAttribute('disabled'); copyTextarea.select();";
    private static final String COPY_SCRIPT = "try{document.execCommand('copy');} catch(e) {console.log('Unable to copy');}";
    private static final String DISABLE_TEXTAREA_SCRIPT = "copyTextarea.setAttribute('disabled', 'disabled');";

    public CopyToClipboardLink() {
        // The scripts run in this order; the last reuses the copyTextarea variable the first
        // declares, and the textarea is enabled first so it can be selected.
        super("Copy to clipboard", new ExternalResource("javascript:" + SELECT_TEXT_SCRIPT + COPY_SCRIPT + DISABLE_TEXTAREA_SCRIPT));
        setStyleName("hmq-content-button");
        addStyleName("hmq-confirm-no");
        setIcon(FontAwesome.CLIPBOARD);
    }
}
