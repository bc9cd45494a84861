/*
 * Stand-in for the extension SDK type IncompatibleHiveMQVersionException (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.exception;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/** A cluster node runs a version that does not support the requested action. One shared instance. */
public class IncompatibleHiveMQVersionException extends RuntimeException {

    public static final @NotNull IncompatibleHiveMQVersionException INSTANCE = new IncompatibleHiveMQVersionException();

    private IncompatibleHiveMQVersionException() {
        super("A cluster node runs an incompatible version", null, false, false);
    }
}
