// Stand-in for the WS-Trust client library's login module (not shipped). It does the token
// service's part itself, set by the options of its JAAS entry:
//   users           a file of name=password lines, checked on a login with a name
//   secret          the service's key; tokens are signed with HMAC-SHA256 under it
//   lifetime        seconds that an issued token stays valid (default 3600)
//   clientUserName, clientPassword
//                   when set, the basic-auth identity that the handler's SecurityDescriptor must carry
package com.ibm.security.ess.client.authn;

import com.ibm.security.authn.CredToken;
import com.ibm.security.authn.Principal;
import com.ibm.security.authn.SecurityDescriptor;
import com.ibm.security.authn.SecurityDescriptorCallback;
import com.ibm.security.authn.TokenCallback;
import com.ibm.security.authn.TokenDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class WSTrustLoginModule implements LoginModule
{
    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map<String, ?> options;

    private Principal principal;
    private CredToken credToken;

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
    {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.options = options;
    }

    public boolean login() throws LoginException
    {
        NameCallback nameCallback = new NameCallback("User name: ");
        PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);
        ask(nameCallback, passwordCallback);
        checkClient();

        String name = nameCallback.getName();
        String token;
        long expiry;

        if (name == null || name.isEmpty())
        {
            TokenCallback tokenCallback = new TokenCallback();
            ask(tokenCallback);
            token = (tokenCallback.getTokenDescriptor() == null ? null : tokenCallback.getTokenDescriptor().getToken());
            String payload = verify(token);
            int colon = payload.indexOf(':');
            expiry = Long.parseLong(payload.substring(0, colon));
            name = payload.substring(colon + 1);
            if (System.currentTimeMillis() >= expiry)
            {
                throw new CredentialExpiredException("the token has expired");
            }
        }
        else
        {
            char[] password = passwordCallback.getPassword();
            String stored = users().getProperty(name);
            if (stored == null || password == null || !stored.equals(new String(password)))
            {
                throw new FailedLoginException("unknown user name or wrong password");
            }
            expiry = System.currentTimeMillis() + 1000L * Long.parseLong(option("lifetime", "3600"));
            String payload = expiry + ":" + name;
            token = encode(payload.getBytes(StandardCharsets.UTF_8)) + "." + encode(sign(payload));
        }

        principal = new Principal(name);
        credToken = new CredToken(new TokenDescriptor(token, null, null, null, null), expiry);
        return true;
    }

    public boolean commit()
    {
        if (principal == null)
        {
            return false;
        }
        subject.getPrincipals().add(principal);
        subject.getPublicCredentials().add(credToken);
        return true;
    }

    public boolean abort()
    {
        return logout();
    }

    /**
     * Takes out what commit put in. The token is not destroyed: callers may still read it.
     */
    public boolean logout()
    {
        if (principal != null)
        {
            subject.getPrincipals().remove(principal);
            subject.getPublicCredentials().remove(credToken);
            principal = null;
            credToken = null;
        }
        return true;
    }

    private void ask(Callback... callbacks) throws LoginException
    {
        try
        {
            callbackHandler.handle(callbacks);
        }
        catch(Exception e)
        {
            LoginException le = new LoginException("the callback handler failed: " + e);
            le.initCause(e);
            throw le;
        }
    }

    /**
     * The service's basic-auth check: where the options name a client identity, the handler must
     * carry a SecurityDescriptor for it.
     */
    private void checkClient() throws LoginException
    {
        String clientUserName = option("clientUserName", null);
        if (clientUserName == null)
        {
            return;
        }
        SecurityDescriptorCallback callback = new SecurityDescriptorCallback();
        ask(callback);
        SecurityDescriptor client = callback.getSecurityDescriptor();
        if (client == null || !client.matches(clientUserName, option("clientPassword", "")))
        {
            throw new FailedLoginException("the token service refused the client identity");
        }
    }

    /**
     * Returns the token's payload, "expiry:name", when its signature holds.
     */
    private String verify(String token) throws LoginException
    {
        int dot = (token == null ? -1 : token.indexOf('.'));
        try
        {
            if (dot > 0)
            {
                String payload = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8);
                if (MessageDigest.isEqual(Base64.getUrlDecoder().decode(token.substring(dot + 1)), sign(payload))
                    && payload.indexOf(':') > 0)
                {
                    return payload;
                }
            }
        }
        catch(IllegalArgumentException e)
        {
            // not Base64: refused below
        }
        throw new FailedLoginException("the token is not one that this service issued");
    }

    private byte[] sign(String payload) throws LoginException
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(option("secret", "").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        }
        catch(GeneralSecurityException | IllegalArgumentException e)
        {
            LoginException le = new LoginException("the token service has no usable secret");
            le.initCause(e);
            throw le;
        }
    }

    private Properties users() throws LoginException
    {
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(option("users", "")))
        {
            users.load(in);
        }
        catch(IOException e)
        {
            LoginException le = new LoginException("the user store cannot be read: " + e.getMessage());
            le.initCause(e);
            throw le;
        }
        return users;
    }

    private static String encode(byte[] bytes)
    {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String option(String name, String defaultValue)
    {
        Object value = options.get(name);
        return (value == null ? defaultValue : value.toString());
    }
}
