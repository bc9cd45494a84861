package retaineddata;

import app.mqtt.base.UserProperties2;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import format.PayloadFormatIndicator;
import qos.Qos;

/**
 * The stored data of a retained message, without its topic and expiry.
 */
public interface ZalsaFen {

    @NotNull Qos getQos();

    @Nullable byte[] getPayload();

    long getTimestamp();

    @NotNull UserProperties2 getUserProperties();

    @Nullable String getContentType();

    @Nullable String getResponseTopic();

    @Nullable byte[] getCorrelationData();

    /** The payload format indicator of the message. */
    @Nullable PayloadFormatIndicator getPublisherId();
}
