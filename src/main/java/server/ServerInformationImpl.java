package server;

import com.hivemq.extension.sdk.api.client.parameter.ServerInformation;

/**
 * The server information handed to extensions. It has no members, as no caller uses any.
 */
public class ServerInformationImpl implements ServerInformation {
}
