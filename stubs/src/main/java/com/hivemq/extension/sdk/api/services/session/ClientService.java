/*
 * Stand-in for the extension SDK type ClientService (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 * The program only binds it to its implementation, so it declares no members here.
 */
package com.hivemq.extension.sdk.api.services.session;

public interface ClientService {
}
