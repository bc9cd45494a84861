/*
 * Records, in ConnectRateRegistry, the supervision id that another cluster node broadcasts,
 * together with that node's id, then acknowledges with a plain reply. Any exception, including one
 * raised by a null argument check, is logged and answered with ResponseStatus.FAILED.
 */
package recording;

import handler.RequestHandler;

import app.supervision.SupervisionBroadcastRequest;
import app.connect.registry.ConnectRateRegistry;
import responses.ResponseCallback;
import responses.ResponseStatus;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingRequestHandler implements RequestHandler<SupervisionBroadcastRequest> {

    private static final Logger logger = LoggerFactory.getLogger(RecordingRequestHandler.class);
    private final ConnectRateRegistry recordingService;

    @Inject
    public RecordingRequestHandler(ConnectRateRegistry recordingService) {
        this.recordingService = recordingService;
    }

    @Override
    public void handle(@NotNull SupervisionBroadcastRequest request, @NotNull ResponseCallback callback, @NotNull String senderClusterNodeId) {
        try {
            Preconditions.checkNotNull(request, "Request must not be null");
            Preconditions.checkNotNull(callback, "Response must not be null");
            Preconditions.checkNotNull(senderClusterNodeId, "Sender must not be null");

            int id = request.getSupervisionId();
            // The node id comes from the sender argument, not from the request body, so each
            // record is keyed by the node the message arrived from.
            recordingService.record(senderClusterNodeId, id);

            // Reached only when record returns normally.
            callback.reply();
        } catch (Exception e) {
            logger.error("Exception in recording request handling", e);
            callback.reply(ResponseStatus.FAILED);
        }
    }
}
