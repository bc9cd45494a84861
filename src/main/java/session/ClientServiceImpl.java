package session;

import com.hivemq.extension.sdk.api.services.session.ClientService;

/**
 * The client service handed to extensions. It has no members, as no caller uses any.
 */
public class ClientServiceImpl implements ClientService {
}
