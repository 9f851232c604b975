/*
 * Turns a user name and password into a token string, and turns such a token back into a user
 * name; both directions run a JAAS login against the configuration named by ESS_JAAS_INDEX.
 * generateToken and validateToken each build a callback handler carrying the security descriptor
 * from ESSLoginModule, then call getCredentialsByType. That method logs in and takes either the
 * first CredToken public credential or the first principal's name from the resulting Subject, then
 * logs out. Failures are logged and reported as a null result rather than thrown. Loading the
 * class requires a non-empty JAAS index and may overwrite JVM-wide SSL system properties.
 */
package com.ibm.lwi.security.tokenhandlers.ess;

import com.ibm.lwi.security.SecurityUtils;
import com.ibm.lwi.security.Util;
import com.ibm.lwi.security.crypto.PasswordUtil;
import com.ibm.lwi.security.crypto.exceptions.InvalidPasswordDecodingException;
import com.ibm.lwi.security.crypto.exceptions.UnsupportedCryptoAlgorithmException;
import com.ibm.lwi.security.interfaces.ITokenHandlerFragment;
import com.ibm.security.authn.CredToken;
import com.ibm.security.authn.CredentialDestroyedException;
import com.ibm.security.authn.CredentialExpiredException;
import com.ibm.security.authn.Principal;
import com.ibm.security.authn.TokenCallbackHandler;
import com.ibm.security.authn.TokenDescriptor;
import com.ibm.security.authn.UserNamePasswordCallbackHandler;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/** This class has the methods for adding support to the establish secure session token type
 */
public class LTPAHandler implements ITokenHandlerFragment
{
    public static final String _sccs_id = "@(#)05 1.7 src/lwi/security/com.ibm.lwi.security.tokenhandlers.ess/src/com/ibm/lwi/security/tokenhandlers/ess/LTPAHandler.java, lwi_security, 53lwi811, 1134A_53lwi811 8/25/11 07:47:14";

    private static final long serialVersionUID = 1L;

    /**
     * Message keys resolved through SecurityUtils.getMessage; several take the underlying
     * exception's message as an argument.
     */
    private static final String PARAMS_CANNOT_BE_NULL = "ALR1068E_LTPAHandler_PARAMS_CANNOT_BE_NULL";
    private static final String ERROR_GENERATING_TOKEN = "ALR1069E_LTPAHandler_ERROR_GENERATING_TOKEN";
    private static final String ERROR_CREATING_LOGIN_CONTEXT = "ALR1070E_LTPAHandler_ERROR_CREATING_LOGIN_CONTEXT";
    private static final String LOGIN_FAILED = "ALR1071E_LTPAHandler_LOGIN_FAILED";
    private static final String ERROR_GETTING_SUBJECT = "ALR1072E_LTPAHandler_ERROR_GETTING_SUBJECT";
    private static final String LOGOUT_FAILED = "ALR1073W_LTPAHandler_LOGOUT_FAILED";
    private static final String ERROR_INITIALIZING_CREDTOKEN_CLASS = "ALR1074E_LTPAHandler_ERROR_INITIALIZING_CREDTOKEN_CLASS";
    private static final String EMPTY_PUBLIC_CRED = "ALR1075E_LTPAHandler_EMPTY_PUBLIC_CRED";
    private static final String LTPA_TOKEN_EXPIRED = "ALR1076E_LTPAHandler_LTPA_TOKEN_EXPIRED";
    private static final String LTPA_TOKEN_DESTROYED = "ALR1077E_LTPAHandler_LTPA_TOKEN_DESTROYED";
    private static final String ERROR_DECRYPTING_PASSWORD = "ALR1078E_LTPAHandler_ERROR_DECRYPTING_PASSWORD";
    private static final String UNSUPPORTED_CRYPTO_ALG = "ALR1079E_LTPAHandler_UNSUPPORTED_CRYPTO_ALG";
    private static final String NO_JAAS_INDEX = "ALR1098E_LTPAHandler_NO_JAAS_INDEX";

    private static final String CLASS_NAME = LTPAHandler.class.getName();

    static Logger logger = Logger.getLogger(LTPAHandler.class.getPackage().getName());

    private static final Level FINER_LEVEL = Level.FINER;
    private static final Level SEVERE_LEVEL = Level.SEVERE;

    /**
     * Written to the entry log in place of a non-null password. A null password is logged as the
     * text null, so the two cases stay distinguishable.
     */
    private static final String PASSWORD_STRING = "*****";
    private static final String NULL_STRING = "null";

    /**
     * Module-specific settings read by setupSSL. When SSL is enabled, the trust store location is
     * copied into the standard JVM property below, and the password is copied after decoding.
     */
    private static final String ESS_SSL_ENABLE_PROP = "com.ibm.lwi.ess.ssl.enable"; 
    private static final String ESS_SSL_TRUSTSTORE_PROP = "com.ibm.lwi.ess.ssl.trustStore"; 
    private static final String ESS_SSL_TRUSTSTORE_PASSWORD_PROP = "com.ibm.lwi.ess.ssl.trustStorePassword"; 

    /**
     * Standard JVM properties that setupSSL sets. System.setProperty replaces any earlier value
     * rather than appending to it, and the change affects the whole process.
     */
    private static final String SYS_SSL_PROTOCOL_HANDLER_PROP = "java.protocol.handler.pkgs"; 
    private static final String SYS_SSL_PROTOCOL_HANDLER = "com.ibm.net.ssl.www2.protocol"; 
    private static final String SYS_KEY_SSL_TRUSTSTORE_PROP = "javax.net.ssl.trustStore"; 
    private static final String SYS_KEY_SSL_TRUSTSTORE_PASSWORD_PROP = "javax.net.ssl.trustStorePassword"; 

    private static final String JAAS_INDEX_KEY = "com.ibm.lwi.security.jaas.jaasindex.ess"; 

    private static final String DEFAULT_ESS_JAAS_INDEX = "Jaas2.ESS"; 

    /**
     * Resolved once when the class loads. The default applies only when the property is absent, so
     * the index is empty only if the property is set explicitly to an empty string, which makes
     * the static initializer throw.
     */
    static final String ESS_JAAS_INDEX = System.getProperty(JAAS_INDEX_KEY,
                                                            DEFAULT_ESS_JAAS_INDEX);

    /**
     * Selectors passed to getCredentialsByType to choose what is read from the logged-in Subject.
     */
    private static final int CRED_TOKEN = 1;
    private static final int USER_NAME = 2;

    // Do the SSL setup.
    static
    {
        //without a JAAS login index no login configuration can be loaded
        if (isEmpty(ESS_JAAS_INDEX))
        {
            // An exception here fails class initialization, so later attempts to use the class
            // raise NoClassDefFoundError.
            RuntimeException rte = 
                new RuntimeException(SecurityUtils.getMessage(NO_JAAS_INDEX));

            logger.throwing(CLASS_NAME, "static", rte);

            throw rte;
        }

        // Set up SSL if necessary.
        setupSSL();
    }
	
    /**
     * Returns the token string for the credentials, or null in any of these cases: either argument
     * is null, the login fails, the Subject carries no CredToken, or the token descriptor cannot
     * be read because the credential expired or was destroyed.
     */
    public String generateToken(String userName, String password)
    {	
        String credTokenString;
        UserNamePasswordCallbackHandler callbackHandler;
        TokenDescriptor tokenDescriptor;
        CredToken credToken;

        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.entering(CLASS_NAME,
                            "generateToken",
                            new Object[]{"userName:", userName, 
                                         "password:", (password == null ? NULL_STRING : PASSWORD_STRING)});
        }
		
        // Only null is rejected here; an empty user name or password goes on to the login as is.
        if ((userName == null) || (password == null))
        {
            logger.logp(SEVERE_LEVEL, 
                        CLASS_NAME,
                        "generateToken",
                        SecurityUtils.getMessage(PARAMS_CANNOT_BE_NULL));
			
            logger.exiting(CLASS_NAME,
                           "generateToken", null);
			
            return null;
        }

        //set up a user name password callback handler using the specified user name and password
        callbackHandler = new UserNamePasswordCallbackHandler();
        callbackHandler.setUserName(userName);
        callbackHandler.setPassword(password);
        // The descriptor is the one built when ESSLoginModule loaded, and it may be null.
        callbackHandler.setSecurityDescriptor(ESSLoginModule.getSecurityDescriptor());
		
        // Runs a full login and logout; the CredToken is taken from the Subject before the logout.
        credToken = (CredToken)getCredentialsByType(callbackHandler, CRED_TOKEN);

        if (credToken == null)
        {
            // Log exception message.
            logger.logp(SEVERE_LEVEL, 
                        CLASS_NAME,
                        "generateToken",
                        SecurityUtils.getMessage(ERROR_GENERATING_TOKEN));
			
            logger.exiting(CLASS_NAME,
                           "generateToken",
                           "cred token empty, returning null");

            return null;
        }
		
        // Unwrapping fails when the credential has expired or been destroyed, and
        // getTokenDescriptor then returns null.
        tokenDescriptor = getTokenDescriptor(credToken);
		
        if (tokenDescriptor == null)
        {
            // Log exception message.
            logger.logp(SEVERE_LEVEL, 
                        CLASS_NAME,
                        "generateToken",
                        SecurityUtils.getMessage(ERROR_GENERATING_TOKEN));
			
            logger.exiting(CLASS_NAME,
                           "generateToken",
                           "token descriptor empty, returning null");

            return null;
        }
		
        credTokenString = tokenDescriptor.getToken();
		
        // Only a class-and-hash form of the token reaches the log, never its text.
        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.exiting(CLASS_NAME,
                           "generateToken",
                           toLogString(credTokenString));
        }
		
        return credTokenString;
    }

    /**
     * The user name argument plays no part. The result is true exactly when the token logs in to a
     * principal whose name is non-null.
     */
    public boolean validateToken(final String userName, final String ltpaToken)
    {
        //ignore user name
        return validateToken(ltpaToken) != null;
    }

    //reversing the generate token method
    public String validateToken(final String token)
    {
        // Reverses generateToken: it logs in with the token and returns the first principal's
        // name. The result is null when the token is null, the login fails or no principal is
        // found.
        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.entering(CLASS_NAME,
                            "validateToken",
                            new Object[]{"token: " + toLogString(token)});
        }

        //not allowed to be null
        if (token==null)
        {
            logger.logp(SEVERE_LEVEL, 
                        CLASS_NAME,
                        "validateToken",
                        SecurityUtils.getMessage(PARAMS_CANNOT_BE_NULL));
			
            logger.exiting(CLASS_NAME,
                           "validateToken", null);
			
            return null;
        }

        TokenCallbackHandler callbackHandler;
        String username;

        // Create a callback handler
        callbackHandler = new ESSTokenCallbackHandler();
        // Only the token string is supplied; the other four descriptor fields are left null.
        callbackHandler.setTokenDescriptor(new TokenDescriptor(token, 
                                                               null,
                                                               null,
                                                               null,
                                                               null));
        callbackHandler.setSecurityDescriptor(ESSLoginModule.getSecurityDescriptor());

        // Login to get the username (principal name)
        username = (String)getCredentialsByType(callbackHandler, USER_NAME);

        //log the user name
        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.exiting(CLASS_NAME,
                           "validateToken",
                           username);
        }

        return username;
    }

    /**
     * Creates a LoginContext for ESS_JAAS_INDEX with the given handler, logs in, and reads from
     * the Subject whatever type selects. Failing to create the context, log in or obtain a Subject
     * is logged and yields null. A type other than the two selectors also gives null, but the
     * context is still logged out.
     */
    private static Object getCredentialsByType(final CallbackHandler callbackHandler, final int type)
    {	
        LoginContext loginContext;
        Subject subject;
        Object credentials;

        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.entering(CLASS_NAME,
                            "getCredentialsByType",
                            new Object[]{"callbackHandler:" + callbackHandler, "type:" + type});
        }
		
        // Create a LoginContext object.
        loginContext = null;
		
        try
        {
            // SecurityException is caught as well, because the LoginContext constructor throws it
            // when a security manager denies creating the context.
            loginContext = new LoginContext(ESS_JAAS_INDEX, callbackHandler);
        }
        catch(LoginException loginExc)
        {
            logger.logp(SEVERE_LEVEL, 
                        CLASS_NAME,
                        "getCredentialsByType",
                        SecurityUtils.getMessage(ERROR_CREATING_LOGIN_CONTEXT, loginExc.getMessage()));
			
            logger.exiting(CLASS_NAME,
                           "getCredentialsByType", "credentials: null");
			
            return null;
        }
        catch(SecurityException secExc)
        {
            logger.logp(SEVERE_LEVEL, 
                        CLASS_NAME,
                        "getCredentialsByType",
                        SecurityUtils.getMessage(ERROR_CREATING_LOGIN_CONTEXT, secExc.getMessage()));
			
            logger.exiting(CLASS_NAME,
                           "getCredentialsByType", "credentials: null");
			
            return null;
        }
		
        // Perform login to generate Subject.
        try
        {
            // Rejected credentials or tokens surface here as a LoginException, and the call ends
            // with null.
            loginContext.login();
        }
        catch(LoginException logExc)
        {
            logger.logp(SEVERE_LEVEL, 
                        CLASS_NAME,
                        "getCredentialsByType",
                        SecurityUtils.getMessage(LOGIN_FAILED, logExc.getMessage()));
			
            logger.exiting(CLASS_NAME,
                           "getCredentialsByType", "credentials: null");
			
            return null;
        }
		
        // Get the Subject.
        subject = loginContext.getSubject();
		
        // A missing Subject still triggers logout, so the context is ended before null is
        // returned.
        if (subject == null)
        {
            logout(loginContext);
			
            logger.logp(SEVERE_LEVEL, 
                        CLASS_NAME,
                        "getCredentialsByType",
                        SecurityUtils.getMessage(ERROR_GETTING_SUBJECT));
			
            logger.exiting(CLASS_NAME,
                           "getCredentialsByType", "credentials: null");
			
            return null;
        }
		
        credentials = null;

        switch (type)
        {
            case CRED_TOKEN:
	
                credentials = getCredToken(subject);
                break;
				
            case USER_NAME:
		
                credentials = getUserName(subject);
                break;
        }
		
        // Logout.
        logout(loginContext);
		
        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.exiting(CLASS_NAME,
                           "getCredentialsByType",
                           "credentials: " + toLogString(credentials));
        }

        return credentials;
    }

    /**
     * A logout failure produces only a warning and is never passed to callers; the requested value
     * has already been read by then.
     */
    private static void logout(LoginContext loginContext)
    {
        try
        {
            loginContext.logout();
        }
        catch(LoginException e)
        {
            logger.logp(Level.WARNING, 
                        CLASS_NAME,
                        "logout",
                        SecurityUtils.getMessage(LOGOUT_FAILED, e.getMessage()));
        }
    }


    /**
     * Returns the first CredToken among the Subject's public credentials, or null when there is
     * none. If several exist, whichever the set's iterator yields first is used.
     */
    private static CredToken getCredToken(final Subject subject)
    {
        CredToken credToken;
        Set<CredToken> publicCred;
        Iterator<CredToken> itCredToken;

        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.entering(CLASS_NAME,
                            "getCredToken",
                            new Object[]{"subject:" + subject});
        }
		
        // Get public credentials
        publicCred = null;

        try
        {
            // A NullPointerException from the lookup is logged and turned into a null result
            // instead of propagating.
            publicCred = subject.getPublicCredentials(CredToken.class);
        }
        catch(NullPointerException ex)
        {
            logger.logp(SEVERE_LEVEL, 
                        CLASS_NAME,
                        "getCredToken",
                        SecurityUtils.getMessage(ERROR_INITIALIZING_CREDTOKEN_CLASS, ex.getMessage()));
			
            logger.exiting(CLASS_NAME,
                           "getCredToken", "credToken: null");
			
            return null;
        }
		
        if ((publicCred == null) || publicCred.isEmpty())
        {
            logger.logp(SEVERE_LEVEL, 
                        CLASS_NAME,
                        "getCredToken",
                        SecurityUtils.getMessage(EMPTY_PUBLIC_CRED));
			
            logger.exiting(CLASS_NAME,
                           "getCredToken", "credToken: null");
			
            return null;
        }
		
        // Get credentials.
        itCredToken = publicCred.iterator();
        credToken = itCredToken.next();

        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.exiting(CLASS_NAME,
                           "getCredToken",
                           "credToken: " + toLogString(credToken));
        }
		
        return credToken;
    }

    /**
     * Unwraps the token descriptor; an expired or destroyed credential is logged at SEVERE and
     * gives null. The caller must pass a non-null CredToken, which generateToken checks
     * beforehand.
     */
    private static TokenDescriptor getTokenDescriptor(final CredToken credToken)
    {
        TokenDescriptor tokenDescriptor = null;
		
        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.entering(CLASS_NAME,
                            "getTokenDescriptor",
                            new Object[]{"credToken:" + toLogString(credToken)});
        }
		
        try
        {
            tokenDescriptor = credToken.getTokenDescriptor();
        }
        catch(CredentialExpiredException e)
        {
            logger.logp(SEVERE_LEVEL, 
                        CLASS_NAME,
                        "getTokenDescriptor",
                        SecurityUtils.getMessage(LTPA_TOKEN_EXPIRED, e.getMessage()));
			
            logger.exiting(CLASS_NAME,
                           "getTokenDescriptor", "tokenDescriptor: null");
			
            return null;
        }
        catch(CredentialDestroyedException e)
        {
            logger.logp(SEVERE_LEVEL, 
                        CLASS_NAME,
                        "getTokenDescriptor",
                        SecurityUtils.getMessage(LTPA_TOKEN_DESTROYED, e.getMessage()));
			
            logger.exiting(CLASS_NAME,
                           "getTokenDescriptor", "tokenDescriptor: null");
			
            return null;
        }
		
        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.exiting(CLASS_NAME,
                           "getTokenDescriptor",
                           "tokenDescriptor: " + toLogString(tokenDescriptor));
        }
		
        return tokenDescriptor;
    }

    /**
     * Runs once, from the static initializer. Nothing changes unless two conditions hold: the
     * enable property parses as true through Util.strToBool, and the trust store password decodes
     * to a non-null value.
     */
    private static void setupSSL()
    {
        boolean isSSLEnabled;

        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.entering(CLASS_NAME, 
                            "setupSSL");
        }

        // Check if SSL is enabled.
        isSSLEnabled = 
            Util.strToBool(System.getProperty(ESS_SSL_ENABLE_PROP));
		
        // If SSL is enabled, set the SSL parameters.
        if (isSSLEnabled)
        {
            // Get the passphrase required to access the trust store.
            String decryptedPassword = 
                getDecryptedPassword(System.getProperty(ESS_SSL_TRUSTSTORE_PASSWORD_PROP));

            if (decryptedPassword != null) 
            {

                // Set the required system properties.
                System.setProperty(SYS_SSL_PROTOCOL_HANDLER_PROP, 
                                   SYS_SSL_PROTOCOL_HANDLER); 
                // System.setProperty rejects a null value with NullPointerException. The module's
                // trust store property must therefore be set whenever SSL is enabled, or class
                // initialization fails.
                System.setProperty(SYS_KEY_SSL_TRUSTSTORE_PROP, 
                                   System.getProperty(ESS_SSL_TRUSTSTORE_PROP));
                System.setProperty(SYS_KEY_SSL_TRUSTSTORE_PASSWORD_PROP, 
                                   decryptedPassword);
            }
        }

        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.exiting(CLASS_NAME, 
                           "setupSSL");
        }
    }
    /**
     * Decodes a stored password through PasswordUtil. A malformed value or an unsupported
     * algorithm is logged and returns null, which callers treat as no password. ESSLoginModule
     * also uses this for its basic-auth password.
     */
    static String getDecryptedPassword(final String encryptedPassword)
    {
        String decryptedPassword = null;

        try
        {
            // Decrypt the password.
            decryptedPassword = PasswordUtil.decode(encryptedPassword);
        }
        catch(InvalidPasswordDecodingException e)
        {
            logger.logp(SEVERE_LEVEL, 
                        CLASS_NAME, 
                        "getDecryptedPassword",
                        SecurityUtils.getMessage(ERROR_DECRYPTING_PASSWORD, e.getMessage()));
        }
        catch(UnsupportedCryptoAlgorithmException e)
        {
            logger.logp(SEVERE_LEVEL, 
                        CLASS_NAME,
                        "getDecryptedPassword",
                        SecurityUtils.getMessage(UNSUPPORTED_CRYPTO_ALG, e.getMessage()));
        }

        return decryptedPassword;
    }

    /**
     * Returns the name of the first principal of the imported Principal type in the Subject, or
     * null when there is none. If there are several, the iterator's first one is taken.
     */
    private static String getUserName(final Subject subject)
    {
        Set<Principal> set;
        Principal principal;
        String pName = null;
		
        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.entering(CLASS_NAME,
                            "getUserName");
        }

        set = subject.getPrincipals(Principal.class);
		
        // On this path the method returns without an exiting trace.
        if (set.isEmpty())
        {
            logger.logp(SEVERE_LEVEL, 
                        CLASS_NAME,
                        "getUserName",
                        "getPrincipals returned NULL");
			
            return null;
        }
		
        Iterator<Principal> it = set.iterator();
        principal = it.next();
        pName = principal.getName();
		
        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.exiting(CLASS_NAME,
                           "getUserName",
                           pName);
        }
		
        return pName;
    }
	
    /**
     * Package-level so ESSLoginModule can test the entered user name; null and zero length count
     * alike.
     */
    static final boolean isEmpty(final String toCheck)
    {
        return (toCheck == null || toCheck.length()==0);
    }

    // Logging-friendly value output method.
    public static final String toLogString(final Object toConvert)
    {
        // If null, print out the textual representation of null without the package name.
        if (toConvert == null)
        {
            return "null";
        }
        else
        {
             // Class name plus the hexadecimal hashCode keeps token and credential contents out of
             // the log. For example, a String token logs as java.lang.String@ followed by the hex
             // of its hashCode.
             return toConvert.getClass().getName() + "@" + Integer.toHexString(toConvert.hashCode());
        }
    }
}
