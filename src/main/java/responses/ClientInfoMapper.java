/*
 * Builds a ClientInfo from ClientDetails in layers. The stored session result gives the base
 * fields, and only an accepted live connection adds the restrictions and a connection block. That
 * block nests proxy and TLS information and the parsed client certificate. Absent or unreadable
 * parts become null or empty strings instead of throwing, so one bad part does not prevent the
 * client from being returned. The hideClientPassword flag decides whether the raw password bytes
 * or a fixed mask go out.
 */
package responses;

import app.client.ClientInfo;
import app.proxy.ByteBlock;
import clients.ClientDetailResult;
import clients.ClientDetails;
import clients.Config;
import clients.ConnectionDetails;
import clients.ConnectionResult;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * Maps the client details of the cluster (the stored session and, while the client is connected,
 * its live connection) to the REST API's client model. The fields are read the way the client
 * detail view reads them.
 */
public final class ClientInfoMapper {

    private ClientInfoMapper() {
    }

    public static @NotNull ClientInfo toClientInfo(final @NotNull ClientDetails details, final boolean hideClientPassword) {
        final ConnectionResult sessionResult = details.getConnectionResult();
        // Either part of the details may be missing; each is unwrapped to null so the later steps
        // can test a single reference.
        final ConnectionDetails session = sessionResult != null ? sessionResult.getDetails() : null;
        final ClientDetailResult connectionResult = details.getConnectionDetails();
        // A connection result that exists but was not accepted is treated the same as no
        // connection at all.
        final Config connection = connectionResult != null && connectionResult.isAccepted() ? connectionResult.getConfig() : null;

        final boolean connected = connection != null || (session != null && session.getCleanStart());
        final String clientId = session != null ? session.getClientId() : "";
        final Long sessionExpiryInterval = session != null ? session.getWillDelay() : null;
        final Long connectedAt = connected && session != null && session.getMessageExpiry() > 0 ? session.getMessageExpiry() : null;
        final long messageQueueSize = session != null ? session.getKeepAlive() : 0;
        final boolean willPresent = session != null && session.hasWill();

        // Without an accepted connection, both the restrictions and the connection block are left
        // null.
        if (connection == null) {
            return new ClientInfo(clientId, connected, sessionExpiryInterval, connectedAt, messageQueueSize, willPresent, null, null);
        }
        // Only the maximum message size is filled in; the other two restriction values stay null.
        final ClientInfo.Restrictions restrictions = new ClientInfo.Restrictions((long) connection.getMaxMessageSize(), null, null);
        return new ClientInfo(clientId, connected, sessionExpiryInterval, connectedAt, messageQueueSize, willPresent,
                restrictions, toConnection(connection, hideClientPassword));
    }

    private static @NotNull ClientInfo.Connection toConnection(final @NotNull Config connection, final boolean hideClientPassword) {
        // The mask replaces the password only when one is present, so a client without a password
        // still gets null, not the mask.
        byte[] password = connection.hasPassword() ? connection.getPassword() : null;
        if (password != null && hideClientPassword) {
            password = ClientInfo.Connection.MASKED_BYTES;
        }
        final String mqttVersion = connection.getMqttVersion();
        final String listener = connection.getListenerName();
        final String node = connection.getTag();
        // A missing version, listener or tag becomes an empty string; the username and client IP
        // are passed through as given.
        return new ClientInfo.Connection(
                connection.getKeepAlive(),
                mqttVersion != null ? mqttVersion : "",
                listener != null ? listener : "",
                node != null ? node : "",
                connection.getUsername(),
                password,
                connection.isCleanStart(),
                connection.getClientIp(),
                toProxyInformation(connection),
                toTlsInformation(connection));
    }

    private static @Nullable ClientInfo.ProxyInformation toProxyInformation(final @NotNull Config connection) {
        if (!connection.hasProxyInfo()) {
            return null;
        }
        // The TLV list is optional: a null or empty list leaves tlvs null rather than creating an
        // empty TlvList.
        final List<?> blocks = connection.getTlvs();
        ClientInfo.TlvList tlvs = null;
        if (blocks != null && !blocks.isEmpty()) {
            final List<ClientInfo.Tlv> list = new ArrayList<>();
            for (final Object block : blocks) {
                final ByteBlock tlv = (ByteBlock) block;
                // Each TLV value is decoded as UTF-8 text, and its type is reported by name.
                list.add(new ClientInfo.Tlv(tlv.getType().name(), new String(tlv.getBytes(), StandardCharsets.UTF_8)));
            }
            tlvs = new ClientInfo.TlvList(list);
        }
        // String.valueOf turns a null address into the text "null" instead of throwing; the
        // destination port is narrowed to an int.
        return new ClientInfo.ProxyInformation(
                String.valueOf(connection.getSourceAddress()),
                connection.getSourcePort(),
                String.valueOf(connection.getDestinationAddress()),
                (int) connection.getDestinationPort(),
                tlvs);
    }

    private static @Nullable ClientInfo.TlsInformation toTlsInformation(final @NotNull Config connection) {
        if (!connection.hasTls()) {
            return null;
        }
        final String cipherSuite = connection.getCipherSuite();
        final String tlsVersion = connection.getTlsVersion();
        return new ClientInfo.TlsInformation(
                cipherSuite != null ? cipherSuite : "",
                tlsVersion != null ? tlsVersion : "",
                toCertificateInformation(connection.getCertificate()));
    }

    private static @Nullable ClientInfo.CertificateInformation toCertificateInformation(final byte @Nullable [] encoded) {
        // A missing or zero-length certificate encoding yields no certificate information.
        if (encoded == null || encoded.length == 0) {
            return null;
        }
        final Certificate certificate;
        // A byte array that is not a valid certificate structure is caught here and also yields
        // null, so the rest of the connection is still mapped.
        try {
            certificate = Certificate.getInstance(encoded);
        } catch (final IllegalArgumentException e) {
            return null;
        }
        final X500Name subject = certificate.getSubject();
        // The serial number is given as decimal text, the validity dates as epoch milliseconds,
        // and the version as text.
        return new ClientInfo.CertificateInformation(
                rdn(subject, BCStyle.CN),
                rdn(subject, BCStyle.O),
                rdn(subject, BCStyle.OU),
                certificate.getSerialNumber().getValue().toString(),
                certificate.getStartDate().getDate().getTime(),
                certificate.getEndDate().getDate().getTime(),
                rdn(subject, BCStyle.C),
                rdn(subject, BCStyle.ST),
                String.valueOf(certificate.getVersionNumber()));
    }

    private static @Nullable String rdn(final @NotNull X500Name name, final @NotNull ASN1ObjectIdentifier type) {
        final RDN[] rdns = name.getRDNs(type);
        // Only the first RDN of the requested type is used, along with its first attribute; a
        // subject without that attribute type gives null.
        if (rdns.length == 0 || rdns[0].getFirst() == null) {
            return null;
        }
        return IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }
}
