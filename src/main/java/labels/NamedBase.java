/*
 * Shared base that stores one immutable name; it is package-private, so only classes in this
 * package extend it.
 */
package labels;

import controlcenter.model.ControlCenterSubject;

abstract class NamedBase implements ControlCenterSubject, Named {

    private final String name;

    NamedBase(final String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
