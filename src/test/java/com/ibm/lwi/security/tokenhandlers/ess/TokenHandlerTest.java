/*
 * Tests LTPAHandler through the ITokenHandlerFragment calls and through JAAS logins against the
 * test configuration's entries. It checks results, exact exception types and the ALR message
 * numbers that reach the package logger. A static handler gathers every logged message into a
 * shared list, and the list is emptied before each test so assertLogged sees one test's output
 * only. Helpers build callback handlers for name and password or for a token. loadWith reloads
 * LTPAHandler in a fresh class loader, so its static setup runs again under one changed system
 * property.
 */
package com.ibm.lwi.security.tokenhandlers.ess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.lwi.security.exceptions.PasswordInvalidLoginException;
import com.ibm.lwi.security.interfaces.ITokenHandlerFragment;
import com.ibm.security.authn.CredToken;
import com.ibm.security.authn.Principal;
import com.ibm.security.authn.TokenDescriptor;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The test JVM's system properties (pom.xml, Surefire) choose the entry Test.ESS of
 * src/test/resources/jaas-test.conf, which demands the basic-auth identity client/clientpass.
 */
public class TokenHandlerTest
{
    /**
     * This logger name is the package of LTPAHandler, and records published under it are what
     * assertLogged searches.
     */
    private static final Logger logger = Logger.getLogger("com.ibm.lwi.security.tokenhandlers.ess");
    /**
     * The list is static because the handler that fills it is installed once per class, while
     * JUnit makes a new test instance per method.
     */
    private static final List<String> logged = new ArrayList<>();

    static
    {
        // Turning off parent handlers keeps the messages away from the root console handler, so
        // they go only to the list.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler()
        {
            public void publish(LogRecord record)
            {
                // Only the raw message text is kept, with no level or parameters, so assertions
                // match on the leading message number.
                logged.add(record.getMessage());
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        });
    }

    /**
     * A fresh handler is made for each test method, because JUnit creates a new instance for each
     * one.
     */
    private final ITokenHandlerFragment tokenHandler = new LTPAHandler();

    @BeforeEach
    public void clearLog()
    {
        logged.clear();
    }

    private static void assertLogged(String messageNumber)
    {
        // Requiring the colon after the number makes the prefix match the whole number. The
        // failure text lists everything logged to help diagnosis.
        assertTrue(logged.stream().anyMatch(m -> m.startsWith(messageNumber + ":")), messageNumber + " in " + logged);
    }

    private static CallbackHandler nameAndPassword(String name, String password)
    {
        return callbacks ->
        {
            for (Callback callback : callbacks)
            {
                if (callback instanceof NameCallback)
                {
                    ((NameCallback)callback).setName(name);
                }
                else if (callback instanceof PasswordCallback)
                {
                    ((PasswordCallback)callback).setPassword(password.toCharArray());
                }
                else
                {
                    // Any callback other than a name or password makes handle throw. The login
                    // module then sees the callback as failed.
                    throw new UnsupportedCallbackException(callback);
                }
            }
        };
    }

    private static ESSTokenCallbackHandler tokenHandlerFor(String token)
    {
        ESSTokenCallbackHandler handler = new ESSTokenCallbackHandler();
        // Only the token string is given; the other four descriptor arguments are null.
        handler.setTokenDescriptor(new TokenDescriptor(token, null, null, null, null));
        // The login module's security descriptor supplies the basic-auth identity.
        // tokenServiceDemandsTheBasicAuthIdentity sets it to null to show that login then fails.
        handler.setSecurityDescriptor(ESSLoginModule.getSecurityDescriptor());
        return handler;
    }

    @Test
    public void generateTokenIssuesAToken()
    {
        String token = tokenHandler.generateToken("tester", "testpass");

        assertNotNull(token);
        // A successful issue must log nothing at all, not even an informational message.
        assertTrue(logged.isEmpty(), logged.toString());
    }

    @Test
    public void validateTokenGivesTheUserName()
    {
        String token = tokenHandler.generateToken("tester", "testpass");

        assertEquals("tester", tokenHandler.validateToken(token));
        assertTrue(tokenHandler.validateToken("tester", token));
    }

    @Test
    public void generateTokenGivesNullOnBadArguments()
    {
        assertNull(tokenHandler.generateToken(null, "testpass"));
        assertNull(tokenHandler.generateToken("tester", null));
        // The assertion runs after both null-argument calls, so it proves only that at least one
        // of them logged ALR1068E.
        assertLogged("ALR1068E");

        logged.clear();
        assertNull(tokenHandler.generateToken("tester", "wrong"));
        // A wrong password is expected to log two numbers, ALR1071E and ALR1069E.
        assertLogged("ALR1071E");
        assertLogged("ALR1069E");

        logged.clear();
        assertNull(tokenHandler.generateToken("tester", ""));
        // An empty password is checked for ALR1071E only.
        assertLogged("ALR1071E");
    }

    @Test
    public void validateTokenRefusesNullAndAlteredTokens()
    {
        assertNull(tokenHandler.validateToken(null));
        assertLogged("ALR1068E");

        logged.clear();
        String token = tokenHandler.generateToken("tester", "testpass");
        // If the token starts with 'A' it becomes 'B', and otherwise it becomes 'A'. The result
        // therefore always differs from the issued token in its first character.
        String altered = (token.charAt(0) == 'A' ? "B" : "A") + token.substring(1);
        assertNull(tokenHandler.validateToken(altered));
        assertFalse(tokenHandler.validateToken("tester", altered));
        assertLogged("ALR1071E");
    }

    @Test
    public void expiredTokenIsRefused() throws Exception
    {
        // The test expects tokens from this entry to expire within the 1100 ms sleep below.
        LoginContext loginContext = new LoginContext("ShortLived.ESS", nameAndPassword("tester", "testpass"));
        loginContext.login();
        // The descriptor is read before the sleep, while the CredToken is still unexpired.
        CredToken credToken = loginContext.getSubject().getPublicCredentials(CredToken.class).iterator().next();
        String token = credToken.getTokenDescriptor().getToken();
        Thread.sleep(1100);

        assertNull(tokenHandler.validateToken(token));
        assertFalse(tokenHandler.validateToken("tester", token));
        assertLogged("ALR1071E");
        // An application's own login: the parent's CredentialExpiredException reaches the caller unchanged.
        LoginException e = assertThrows(LoginException.class,
                                        () -> new LoginContext(LTPAHandler.ESS_JAAS_INDEX, tokenHandlerFor(token)).login());
        // Comparing getClass demands exactly CredentialExpiredException, so a subclass or a
        // wrapping exception would fail.
        assertEquals(CredentialExpiredException.class, e.getClass());
    }

    @Test
    public void loginModuleWorksWithTheCallersHandler() throws Exception
    {
        LoginContext loginContext = new LoginContext(LTPAHandler.ESS_JAAS_INDEX, nameAndPassword("tester", "testpass"));
        loginContext.login();
        Subject subject = loginContext.getSubject();
        assertEquals("tester", subject.getPrincipals(Principal.class).iterator().next().getName());
        String token = subject.getPublicCredentials(CredToken.class).iterator().next().getTokenDescriptor().getToken();

        // The subject was filled by this context alone, so after logout both sets must be
        // completely empty.
        loginContext.logout();
        assertTrue(subject.getPrincipals().isEmpty());
        assertTrue(subject.getPublicCredentials().isEmpty());

        // An empty name: the parent runs with the caller's handler, which hands on the token.
        loginContext = new LoginContext(LTPAHandler.ESS_JAAS_INDEX, tokenHandlerFor(token));
        // The token string was read before logout, and this login expects it still to validate to
        // the name tester.
        loginContext.login();
        assertEquals("tester", loginContext.getSubject().getPrincipals(Principal.class).iterator().next().getName());
    }

    @Test
    public void loginModuleRefusesEmptyAndWrongPasswords()
    {
        LoginException e = assertThrows(LoginException.class,
                                         () -> new LoginContext(LTPAHandler.ESS_JAAS_INDEX, nameAndPassword("tester", "")).login());
        // An empty password fails through a wrapped cause whose message starts with ALR1099E.
        assertEquals(PasswordInvalidLoginException.class, e.getCause().getClass());
        assertTrue(e.getCause().getMessage().startsWith("ALR1099E:"));

        e = assertThrows(LoginException.class,
                         () -> new LoginContext(LTPAHandler.ESS_JAAS_INDEX, nameAndPassword("tester", "wrong")).login());
        // A wrong password, unlike an empty one, must arrive as a FailedLoginException itself.
        assertEquals(FailedLoginException.class, e.getClass());
    }

    @Test
    public void tokenServiceDemandsTheBasicAuthIdentity()
    {
        // The user and password are valid here, so the expected FailedLoginException can only come
        // from the client identity this entry demands.
        assertThrows(FailedLoginException.class,
                     () -> new LoginContext("OtherClient.ESS", nameAndPassword("tester", "testpass")).login());

        ESSTokenCallbackHandler withoutIdentity = tokenHandlerFor(tokenHandler.generateToken("tester", "testpass"));
        // Removing the descriptor leaves the handler with no basic-auth identity to give.
        withoutIdentity.setSecurityDescriptor(null);
        assertThrows(FailedLoginException.class,
                     () -> new LoginContext(LTPAHandler.ESS_JAAS_INDEX, withoutIdentity).login());
    }

    @Test
    public void undecodablePasswordsGiveNull()
    {
        assertEquals("clientpass", LTPAHandler.getDecryptedPassword("{base64}Y2xpZW50cGFzcw=="));

        // An unknown algorithm gives null and logs ALR1079E.
        assertNull(LTPAHandler.getDecryptedPassword("{rot13}pyvragcnff"));
        assertLogged("ALR1079E");

        logged.clear();
        assertNull(LTPAHandler.getDecryptedPassword("{base64}not base64!"));
        assertNull(LTPAHandler.getDecryptedPassword(null));
        assertLogged("ALR1078E");
        // Undecodable text and null both log ALR1078E but never ALR1079E, so the message numbers
        // tell the two failure kinds apart.
        assertFalse(logged.stream().anyMatch(m -> m.startsWith("ALR1079E")));
    }

    @Test
    public void sslTrustStoreIsSetUp()
    {
        // The instance field has already loaded LTPAHandler, so these are the properties as they
        // stand after its class setup.
        assertEquals("test-truststore.jks", System.getProperty("javax.net.ssl.trustStore"));
        assertEquals("storepass", System.getProperty("javax.net.ssl.trustStorePassword"));
        assertEquals("com.ibm.net.ssl.www2.protocol", System.getProperty("java.protocol.handler.pkgs"));
    }

    /**
     * Loads LTPAHandler anew, in its own class loader, with one system property changed.
     */
    private static void loadWith(String property, String value) throws Exception
    {
        String before = System.getProperty(property);
        System.setProperty(property, value);
        URL classes = LTPAHandler.class.getProtectionDomain().getCodeSource().getLocation();

        // With the platform loader as parent, the application class path is not searched.
        // LTPAHandler is therefore defined again from its own location instead of being found
        // already loaded.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes}, ClassLoader.getPlatformClassLoader()))
        {
            // Passing true runs the static initialiser. A failure there surfaces as
            // ExceptionInInitializerError, which emptyJaasIndexFailsToLoad relies on.
            Class.forName(LTPAHandler.class.getName(), true, loader);
        }
        finally
        {
            // The finally block puts the earlier value back even when loading throws.
            System.setProperty(property, before);
        }
    }

    @Test
    public void undecodableTrustStorePasswordChangesNothing() throws Exception
    {
        // The property is cleared first, so the next two checks show whether a reload set it.
        System.clearProperty("javax.net.ssl.trustStore");

        loadWith("com.ibm.lwi.ess.ssl.trustStorePassword", "{base64}not base64!");
        // With an undecodable trust-store password, the reload must leave the trust store unset.
        assertNull(System.getProperty("javax.net.ssl.trustStore"));

        loadWith("com.ibm.lwi.ess.ssl.trustStorePassword", "{base64}c3RvcmVwYXNz");
        // With a decodable password, the reload sets the trust store.
        assertEquals("test-truststore.jks", System.getProperty("javax.net.ssl.trustStore"));
    }

    @Test
    public void emptyJaasIndexFailsToLoad()
    {
        ExceptionInInitializerError e = assertThrows(ExceptionInInitializerError.class,
                                                     () -> loadWith("com.ibm.lwi.security.jaas.jaasindex.ess", ""));
        // The ALR1098E text from the failed static setup is reached through the error's cause.
        assertTrue(e.getCause().getMessage().startsWith("ALR1098E:"));
    }
}
