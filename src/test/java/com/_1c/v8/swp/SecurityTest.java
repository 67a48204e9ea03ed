/*
 * Exercises SASL authentication and STARTTLS against a loopback server started through the base
 * class. A throwaway PKCS12 key pair is made once per class with the JDK keytool. tls then builds
 * both the server and the client SSL context from that one store, so the client trusts exactly the
 * server's self-signed certificate. credentials gives the same user name on both sides with a
 * chosen password, so a password mismatch between client and server makes CRAM-MD5 fail. Each test
 * either authenticates or upgrades to TLS and then echoes a message, or checks that endpoints are
 * refused until that step is done.
 */
package com._1c.v8.swp;

import static org.junit.Assert.assertEquals;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.core.security.SaslProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.SaslException;

import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityTest extends LoopbackTestBase
{

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static KeyStore keyStore;

    @BeforeClass
    public static void makeKeyStore() throws Exception
    {
        // The temp file serves only to get a unique path. It is deleted at once so that keytool
        // creates the store itself instead of finding an empty file, and deleteOnExit removes the
        // store after the run.
        File file = File.createTempFile("swp", ".p12");
        file.delete();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "swp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(STORE_PASSWORD))
            .inheritIO().start();
        // A non-zero exit means no key was generated; failing here stops the class before any test
        // runs with keyStore unloaded.
        assertEquals(0, keytool.waitFor());
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file))
        {
            keyStore.load(in, STORE_PASSWORD);
        }
    }

    /**
     * The server's context holds the key; the client's trusts the certificate of the same store.
     */
    private static ISslContextFactory tls(final boolean server)
    {
        // The context is built each time the factory is called, which happens after makeKeyStore
        // has loaded keyStore. Passing null for the random source lets the platform pick its
        // default SecureRandom.
        return () -> {
            SSLContext context = SSLContext.getInstance("TLS");
            if (server)
            {
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(keyStore, STORE_PASSWORD);
                context.init(keys.getKeyManagers(), null, null);
            }
            else
            {
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(keyStore);
                context.init(null, trust.getTrustManagers(), null);
            }
            return context;
        };
    }

    /**
     * Answers as user "user" with the given password, and authorizes whoever authenticated.
     */
    private static CallbackHandler credentials(final String password)
    {
        // Callbacks of any other type are left unanswered. AuthorizeCallback is approved for every
        // identity, so only the password decides whether authentication succeeds.
        return (Callback[] callbacks) -> {
            for (Callback callback : callbacks)
            {
                if (callback instanceof NameCallback)
                    ((NameCallback)callback).setName("user");
                else if (callback instanceof PasswordCallback)
                    ((PasswordCallback)callback).setPassword(password.toCharArray());
                else if (callback instanceof AuthorizeCallback)
                    ((AuthorizeCallback)callback).setAuthorized(true);
            }
        };
    }

    private IServiceWireConnection connectToSaslServer() throws Exception
    {
        Properties parameters = new Properties();
        parameters.setProperty(ProtocolConstants.getConnectionParameterName(ProtocolConstants.SERVER_NAME), "localhost");
        // The server offers only CRAM-MD5 and answers with password "secret". Tests pass another
        // password or another mechanism to make the exchange fail.
        SaslProperties sasl = new SaslProperties(new String[] { "CRAM-MD5" }, Collections.<String, Object>emptyMap(),
            credentials("secret"));
        return connect(startServer(sasl, null, parameters), new Properties());
    }

    private static IServiceWireFuture authenticate(IServiceWireConnection connection, String mechanism, String password)
    {
        // Requests exactly one mechanism, so each test chooses which one the server is asked for.
        return connection.authenticate(new String[] { mechanism }, "swp://localhost", null, credentials(password));
    }

    @Test
    public void authenticateThenExchangeAMessage() throws Exception
    {
        IServiceWireConnection connection = connectToSaslServer();
        result(authenticate(connection, "CRAM-MD5", "secret"));
        assertEquals("echo: hello", send(open(connection), "hello"));
    }

    @Test
    public void wrongPasswordOrAnUnofferedMechanismFails() throws Exception
    {
        IServiceWireConnection connection = connectToSaslServer();
        // All three failures run on one connection, so after a rejected password the same
        // connection still accepts further authenticate calls.
        assertEquals(SaslException.class, failure(authenticate(connection, "CRAM-MD5", "wrong")).getClass());
        // DIGEST-MD5 is not in the server's list and yields the message asserted two lines down.
        // NO-SUCH-MECHANISM is checked only for the exception type.
        Throwable unoffered = failure(authenticate(connection, "DIGEST-MD5", "secret"));
        assertEquals(SaslException.class, unoffered.getClass());
        assertEquals("unsupported mechanism: DIGEST-MD5", unoffered.getMessage());
        assertEquals(SaslException.class, failure(authenticate(connection, "NO-SUCH-MECHANISM", "secret")).getClass());
    }

    @Test
    public void endpointsAreRefusedBeforeAuthenticationOrBeforeRequiredTls() throws Exception
    {
        // This connection never authenticates, so opening an endpoint on it is refused. That
        // server is then shut down before a TLS-only one is started.
        assertEquals(ServiceWireAccessException.class,
            failure(connectToSaslServer().openEndpoint(SERVICE, null, null)).getClass());
        server.shutdown();

        Properties parameters = new Properties();
        parameters.setProperty(ProtocolConstants.getConnectionParameterName(ProtocolConstants.SECURE_REQUIRED), "true");
        // No SASL properties are given here, so the refusal comes from SECURE_REQUIRED alone,
        // before any startTls.
        IServiceWireConnection connection = connect(startServer(null, tls(true), parameters), new Properties());
        assertEquals(ServiceWireAccessException.class, failure(connection.openEndpoint(SERVICE, null, null)).getClass());
    }

    @Test
    public void startTlsThenExchangeAMessage() throws Exception
    {
        Properties parameters = new Properties();
        parameters.setProperty(ProtocolConstants.getConnectionParameterName(ProtocolConstants.SECURE_REQUIRED), "true");
        IServiceWireConnection connection = connect(startServer(null, tls(true), parameters), new Properties());
        // The client upgrades first and only then opens the endpoint. A matching echo shows that
        // data flows after the handshake.
        result(connection.startTls(tls(false)));
        assertEquals("echo: secret", send(open(connection), "secret"));
    }

    @Test
    public void startTlsToAServerWithoutTlsFails() throws Exception
    {
        IServiceWireConnection connection = connect(startServer(null, null, new Properties()), new Properties());
        // The server has no SSL context, so the startTls future fails with a connection exception.
        // The connection then closes with a format exception whose message is read from the close
        // future.
        assertEquals(ServiceWireConnectionException.class, failure(connection.startTls(tls(false))).getClass());
        Throwable disconnect = failure(connection.getCloseFuture());
        assertEquals(ServiceWireFormatException.class, disconnect.getClass());
        assertEquals("TLS is not supported", disconnect.getMessage());
    }
}
