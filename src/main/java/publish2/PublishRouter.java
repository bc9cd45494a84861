/*
 * Contract for sending one publish to plain subscribers, to shared subscription keys, or to a
 * single client. The two list methods yield one ack per recipient, and sendPublish yields the full
 * response.
 */
package publish2;

import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import publish.PublishMessage;
import app.mqtt.response.PublishAck;
import app.mqtt.response.PublishResponse;
import session.ClientSession;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PublishRouter {
    @NotNull ListenableFuture<List<PublishAck>> distribute(Map<String, ClientSession> clients, PublishMessage publish, boolean shared);
    @NotNull ListenableFuture<List<PublishAck>> distributeToShared(Set<String> keys, PublishMessage publish);
    /**
     * Sends to one client and returns its full PublishResponse, which BatchedPublishCallback uses
     * to resend a failed delivery.
     */
    @NotNull ListenableFuture<PublishResponse> sendPublish(PublishMessage publish, String clientId, int qos, boolean isShared, boolean isRetainAsPublished, ImmutableIntArray ids);
}
