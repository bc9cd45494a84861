/*
 * Holds the cluster transport's TLS settings as one immutable value, built through a single
 * constructor that takes every setting in order. Each of the four stores is given as a type, a
 * path and a password, and the two keystores also carry a private key password, matching the
 * parameters of SslFactory's two methods. Only the server keystore path is marked non-null; the
 * client keystore path and both truststore paths may be null. Apart from copying the cipher
 * suites, the constructor stores each argument as given and checks none of them.
 */
package ssl;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.List;

/**
 * The TLS settings of the cluster transport: this node's keystore (server side), the keystore it presents
 * to other nodes (client side), the truststores for both directions, the cipher suites and whether
 * connecting nodes must show a certificate.
 */
public class TlsSettings {

    /**
     * TlsSocketFactory maps REQUIRED to setNeedClientAuth(true), OPTIONAL to
     * setWantClientAuth(true) and NONE to setNeedClientAuth(false) on each server socket.
     */
    public enum ClientAuthenticationMode {
        NONE,
        OPTIONAL,
        REQUIRED
    }

    /**
     * keystorePassword opens the file and privateKeyPassword unlocks the key, as the two passwords
     * of SslFactory.createKeyManagerFactory do.
     */
    private final @NotNull String keystoreType;
    private final @NotNull String keystorePath;
    private final @Nullable String keystorePassword;
    private final @Nullable String privateKeyPassword;
    /**
     * The type of the client-side keystore is marked non-null even though its path may be null.
     */
    private final @NotNull String clientKeystoreType;
    private final @Nullable String clientKeystorePath;
    private final @Nullable String clientKeystorePassword;
    private final @Nullable String clientPrivateKeyPassword;
    /**
     * For both truststores the type is marked non-null while the path and password may be null.
     */
    private final @NotNull String truststoreType;
    private final @Nullable String truststorePath;
    private final @Nullable String truststorePassword;
    private final @NotNull String clientCertificateTruststoreType;
    private final @Nullable String clientCertificateTruststorePath;
    private final @Nullable String clientCertificateTruststorePassword;
    /**
     * Held as an ImmutableList copy, so it cannot change later through the caller's list or
     * through the getter.
     */
    private final @NotNull List<String> cipherSuites;
    private final @NotNull ClientAuthenticationMode clientAuthenticationMode;

    public TlsSettings(final @NotNull String keystoreType,
                       final @NotNull String keystorePath,
                       final @Nullable String keystorePassword,
                       final @Nullable String privateKeyPassword,
                       final @NotNull String clientKeystoreType,
                       final @Nullable String clientKeystorePath,
                       final @Nullable String clientKeystorePassword,
                       final @Nullable String clientPrivateKeyPassword,
                       final @NotNull String truststoreType,
                       final @Nullable String truststorePath,
                       final @Nullable String truststorePassword,
                       final @NotNull String clientCertificateTruststoreType,
                       final @Nullable String clientCertificateTruststorePath,
                       final @Nullable String clientCertificateTruststorePassword,
                       final @NotNull List<String> cipherSuites,
                       final @NotNull ClientAuthenticationMode clientAuthenticationMode) {
        this.keystoreType = keystoreType;
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;
        this.privateKeyPassword = privateKeyPassword;
        this.clientKeystoreType = clientKeystoreType;
        this.clientKeystorePath = clientKeystorePath;
        this.clientKeystorePassword = clientKeystorePassword;
        this.clientPrivateKeyPassword = clientPrivateKeyPassword;
        this.truststoreType = truststoreType;
        this.truststorePath = truststorePath;
        this.truststorePassword = truststorePassword;
        this.clientCertificateTruststoreType = clientCertificateTruststoreType;
        this.clientCertificateTruststorePath = clientCertificateTruststorePath;
        this.clientCertificateTruststorePassword = clientCertificateTruststorePassword;
        // ImmutableList.copyOf throws a NullPointerException for a null element, so the list of
        // suites must contain no nulls.
        this.cipherSuites = ImmutableList.copyOf(cipherSuites);
        this.clientAuthenticationMode = clientAuthenticationMode;
    }

    public @NotNull String getKeystoreType() {
        return keystoreType;
    }

    public @NotNull String getKeystorePath() {
        return keystorePath;
    }

    public @Nullable String getKeystorePassword() {
        return keystorePassword;
    }

    public @Nullable String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    public @NotNull String getClientKeystoreType() {
        return clientKeystoreType;
    }

    public @Nullable String getClientKeystorePath() {
        return clientKeystorePath;
    }

    public @Nullable String getClientKeystorePassword() {
        return clientKeystorePassword;
    }

    public @Nullable String getClientPrivateKeyPassword() {
        return clientPrivateKeyPassword;
    }

    public @NotNull String getTruststoreType() {
        return truststoreType;
    }

    public @Nullable String getTruststorePath() {
        return truststorePath;
    }

    public @Nullable String getTruststorePassword() {
        return truststorePassword;
    }

    public @NotNull String getClientCertificateTruststoreType() {
        return clientCertificateTruststoreType;
    }

    public @Nullable String getClientCertificateTruststorePath() {
        return clientCertificateTruststorePath;
    }

    public @Nullable String getClientCertificateTruststorePassword() {
        return clientCertificateTruststorePassword;
    }

    /**
     * Returns the immutable copy; calling add or remove on it throws
     * UnsupportedOperationException.
     */
    public @NotNull List<String> getCipherSuites() {
        return cipherSuites;
    }

    public @NotNull ClientAuthenticationMode getClientAuthenticationMode() {
        return clientAuthenticationMode;
    }
}
