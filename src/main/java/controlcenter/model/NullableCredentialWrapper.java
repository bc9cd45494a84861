package controlcenter.model;

import controlcenter.view.ContentView;

/**
 * Component-bus event whose content view may be null; it is stored and returned unchecked.
 */
public class NullableCredentialWrapper implements ControlCenterTarget {

    private final ContentView credential;

    public NullableCredentialWrapper(ContentView content) {
        this.credential = content;
    }

    public ContentView getCredential() {
        return credential;
    }
}
