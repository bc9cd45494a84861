package requesthandler;

import handler.RequestHandler;

import request.ClusterMessage;

/**
 * A request handler that answers through the response callback it is handed.
 */
public interface CallbackRequestHandler<Q extends ClusterMessage> extends RequestHandler<Q> {
}
