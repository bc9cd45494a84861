/*
 * Opens a keystore file of a given type with its password and turns it into a key manager factory
 * or a trust manager factory using the JDK's default algorithm. Both public methods share
 * loadKeyStore. Every failure, from a missing file or an unknown type to a wrong password, is
 * rethrown as SslConfigurationException carrying the path and the cause's message.
 */
package ssl;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import javax.inject.Singleton;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Builds key and trust manager factories from keystore files (any type the JDK knows, e.g. JKS or PKCS12).
 */
@Singleton
public class SslFactory {

    public @NotNull KeyManagerFactory createKeyManagerFactory(final @NotNull String keystoreType,
                                                              final @NotNull String keystorePath,
                                                              final @Nullable String keystorePassword,
                                                              final @Nullable String privateKeyPassword) {
        final KeyStore keyStore = loadKeyStore(keystoreType, keystorePath, keystorePassword);
        try {
            final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The keystore password only opened the file; the private key password is what
            // recovers the keys inside it.
            factory.init(keyStore, chars(privateKeyPassword));
            return factory;
        } catch (final GeneralSecurityException e) {
            throw new SslConfigurationException("Could not read the private key of keystore " + keystorePath + ": " + e.getMessage(), e);
        }
    }

    public @NotNull TrustManagerFactory createTrustManagerFactory(final @NotNull String truststoreType,
                                                                  final @NotNull String truststorePath,
                                                                  final @Nullable String truststorePassword) {
        final KeyStore trustStore = loadKeyStore(truststoreType, truststorePath, truststorePassword);
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trustStore);
            return factory;
        } catch (final GeneralSecurityException e) {
            throw new SslConfigurationException("Could not read the certificates of truststore " + truststorePath + ": " + e.getMessage(), e);
        }
    }

    private static @NotNull KeyStore loadKeyStore(final @NotNull String type, final @NotNull String path, final @Nullable String password) {
        // try-with-resources closes the file before the keystore is returned or the error is
        // thrown; an unknown type makes getInstance throw a KeyStoreException, which is caught
        // here as a GeneralSecurityException.
        try (final InputStream in = new FileInputStream(path)) {
            final KeyStore keyStore = KeyStore.getInstance(type);
            keyStore.load(in, chars(password));
            return keyStore;
        } catch (final IOException | GeneralSecurityException e) {
            throw new SslConfigurationException("Could not open " + type + " keystore " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * Null stays null rather than becoming an array; for KeyStore.load a null password means the
     * store's integrity is not checked.
     */
    private static char @Nullable [] chars(final @Nullable String password) {
        return password == null ? null : password.toCharArray();
    }
}
