/*
 * ResponseCallback that answers a JGroups request over the cluster channel. Each reply form checks
 * its arguments and does nothing while the channel is disconnected. Otherwise it serializes the
 * reply and sends it through sendReply as a reply to the stored request message. Replies with a
 * body are wrapped in a ResponseMessage, serialized with type information and put in a
 * ResponseEnvelope, while status-only replies send just the serialized status. An
 * IllegalStateException during sending is dropped if the channel has closed or disconnected by
 * then, and rethrown otherwise.
 */
package responses;

import cluster5.ClusterMessenger;
import codec.ByteSerializer;
import codec.ResponseEnvelope;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.jgroups.Message;
import org.jgroups.blocks.Response;

public class JGroupsResponseCallback implements ResponseCallback {

    private final ByteSerializer serializer;
    private final ClusterMessenger channel;
    /**
     * This is the JGroups handle through which the reply reaches the requester.
     */
    private final Response response;
    /**
     * This is the incoming message. Its makeReply addresses the answer, and its flags are copied
     * onto it.
     */
    private final Message request;

    public JGroupsResponseCallback(final ByteSerializer serializer, final ClusterMessenger channel, final Response response, final Message request) {
        this.serializer = serializer;
        this.channel = channel;
        this.response = response;
        this.request = request;
    }

    @Override
    public <R> void reply(@NotNull ResponseStatus responseCode, R response, int errorCode) {
        // A null status throws NullPointerException before anything is serialized.
        Preconditions.checkNotNull(responseCode, "response code must not be null.");
        // checkState throws IllegalStateException here, outside the try, so this case is never
        // dropped.
        Preconditions.checkState(channel.getChannel() != null, "jChannel must not be null");
        // While disconnected the reply is silently dropped, and the requester gets nothing from
        // this call.
        if (channel.isConnected()) {
            try {
                sendReply(this.response, ResponseEnvelope.wrap(serializer.serializeTyped(new ResponseMessage<>(responseCode, response, errorCode))));
            } catch (IllegalStateException e) {
                // The channel may close between the isConnected check and the send. That case
                // counts as a lost reply, while any other IllegalStateException propagates.
                if (channel.getChannel().isClosed() || !channel.isConnected()) {
                    return;
                }
                throw e;
            }
        }
    }

    @Override
    public <R> void reply(@NotNull ResponseStatus responseCode, R response) {
        Preconditions.checkNotNull(responseCode, "response code must not be null.");
        Preconditions.checkState(channel.getChannel() != null, "jChannel must not be null");
        if (channel.isConnected()) {
            try {
                sendReply(this.response, ResponseEnvelope.wrap(serializer.serializeTyped(new ResponseMessage<>(responseCode, response))));
            } catch (IllegalStateException e) {
                if (channel.getChannel().isClosed() || !channel.isConnected()) {
                    return;
                }
                throw e;
            }
        }
    }

    @Override
    public void reply(@NotNull ResponseStatus responseCode) {
        Preconditions.checkNotNull(responseCode, "response code must not be null.");
        Preconditions.checkState(channel.getChannel() != null, "jChannel must not be null");
        if (channel.isConnected()) {
            try {
                // Only the serialized status is sent, with no ResponseMessage or envelope, so
                // these bytes take a different form from the body replies.
                sendReply(this.response, serializer.serialize(responseCode));
            } catch (IllegalStateException e) {
                if (channel.getChannel().isClosed() || !channel.isConnected()) {
                    return;
                }
                throw e;
            }
        }
    }

    @Override
    public <R> void reply(R response) {
        // There is no status argument to check here, and the reply below is always sent as OK.
        Preconditions.checkState(channel.getChannel() != null, "jChannel must not be null");
        if (channel.isConnected()) {
            try {
                sendReply(this.response, ResponseEnvelope.wrap(serializer.serializeTyped(new ResponseMessage<>(ResponseStatus.OK, response))));
            } catch (IllegalStateException e) {
                if (channel.getChannel().isClosed() || !channel.isConnected()) {
                    return;
                }
                throw e;
            }
        }
    }

    @Override
    public void reply() {
        Preconditions.checkState(channel.getChannel() != null, "jChannel must not be null");
        if (channel.isConnected()) {
            try {
                sendReply(this.response, serializer.serialize(ResponseStatus.OK));
            } catch (IllegalStateException e) {
                if (channel.getChannel().isClosed() || !channel.isConnected()) {
                    return;
                }
                throw e;
            }
        }
    }

    private void sendReply(final Response response, final byte[] buffer) {
        // The request's flags are copied and then RSVP and INTERNAL are cleared from the reply.
        // The false argument tells Response.send that the reply is not an exception.
        response.send(request.makeReply()
                .setFlag(request.getFlags())
                .setBuffer(buffer)
                .clearFlag(Message.Flag.RSVP, Message.Flag.INTERNAL), false);
    }

    /**
     * This exposes the same JGroups handle that sendReply uses.
     */
    public Response getResponse() {
        return response;
    }
}
