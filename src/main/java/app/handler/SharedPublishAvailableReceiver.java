/*
 * Handles a notice about a shared name by either clearing subscription state or disconnecting a
 * client, depending on the name's prefix. handle first checks that all three arguments are
 * non-null. It then chooses the action from the shared name and answers the callback with a plain
 * reply on success or a FAILED status on any exception.
 */
package app.handler;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;
import consumer.SharedSubscriptionService;
import publish2.ClientRegistry;
import replication.queue.SharedPublishAvailableRequest;
import responses.ResponseCallback;
import responses.ResponseStatus;

public class SharedPublishAvailableReceiver extends AbstractRequestHandler implements RequestHandler<SharedPublishAvailableRequest> {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(SharedPublishAvailableReceiver.class);

    @NotNull
    private final ClientRegistry publisher;
    private final SharedSubscriptionService sharedPublisher;

    @Inject
    public SharedPublishAvailableReceiver(
            @NotNull final ClientRegistry publisher,
            @NotNull final SharedSubscriptionService sharedPublisher) {
        this.publisher = publisher;

        this.sharedPublisher = sharedPublisher;
    }

    @Override
    public void handle(
            @NotNull final SharedPublishAvailableRequest request,
            @NotNull final ResponseCallback callback,
            @NotNull final String nodeId) {
        // These checks sit outside the try block, so a null argument throws NullPointerException
        // to the caller instead of being turned into a FAILED reply.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(nodeId, "Sender must not be null");
        if (logger.isTraceEnabled()) {
            logger.trace("Received SharedPublishAvailableReceiver");
        }

        try {
            // The prefix picks the target: "consumer#orders" goes to the shared subscription
            // service, while a name without that prefix, such as "client-7", is disconnected
            // through the client registry.
            if (request.getSharedName().startsWith("consumer#")) {
                sharedPublisher.removeSubscriptionState(request.getSharedName());
            } else {
                publisher.disconnectClient(request.getSharedName());
            }
            // The success reply is sent only after the chosen action returns without throwing.
            callback.reply();
        } catch (final Exception e) {
            // Every Exception lands here, so the sender always gets an answer; the FAILED reply
            // goes out before the error is logged.
            callback.reply(ResponseStatus.FAILED);
            logger.error("Exception while procession publish available request", e);
        }
    }
}
