/*
 * Authenticates a JAAS login by collecting a user name and password through the caller's callback
 * handler, then hands the actual login to the WSTrustLoginModule parent. initialize only stores
 * its arguments. login later re-initializes the parent in one of two ways. When no name is
 * supplied, the parent gets the original handler. Otherwise it gets a
 * UserNamePasswordCallbackHandler carrying the name, the password and the class-wide security
 * descriptor. That descriptor is built once when the class loads, from basic-auth system
 * properties whose password is decoded by LTPAHandler.getDecryptedPassword, and LTPAHandler reads
 * it back through getSecurityDescriptor.
 */
package com.ibm.lwi.security.tokenhandlers.ess;

import com.ibm.lwi.security.SecurityUtils;
import com.ibm.lwi.security.exceptions.PasswordInvalidLoginException;
import com.ibm.security.authn.SecurityDescriptor;
import com.ibm.security.authn.UserNamePasswordCallbackHandler;
import com.ibm.security.ess.client.authn.WSTrustLoginModule;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

public class ESSLoginModule extends WSTrustLoginModule
{
    public static final String _sccs_id = "@(#)03 1.4 src/lwi/security/com.ibm.lwi.security.tokenhandlers.ess/src/com/ibm/lwi/security/tokenhandlers/ess/ESSLoginModule.java, lwi_security, 53lwi811, 1134A_53lwi811 8/25/11 07:47:12";

    private static final String CLASS_NAME = ESSLoginModule.class.getName();
    private static final Logger logger = Logger.getLogger(ESSLoginModule.class.getPackage().getName());

    private static final Level FINER_LEVEL = Level.FINER;

    /**
     * Shared by every instance and by LTPAHandler. It stays null unless the basic-auth user name
     * property is non-empty and its password decodes to a non-null value.
     */
    private static SecurityDescriptor securityDescriptor = null;

    // Attributes passed to the initialize method
    private Subject subject;
    /**
     * Kept from initialize so login can query it. When a user name is entered, login gives the
     * parent its own handler instead of this one.
     */
    private CallbackHandler callbackHandler;
    private Map sharedState;
    private Map options;

    private static final String NAME_CALLBACK_PROMPT_STR = "User name: ";
    private static final String PASSWORD_CALLBACK_PROMPT_STR = "Password: ";

    /**
     * Message key resolved through SecurityUtils.getMessage for the empty-password error.
     */
    private static final String EMPTY_PASSWORD = "ALR1099E_ESSLoginModule_EMPTY_PASSWORD";

    /**
     * System properties read once by the static initializer to build the security descriptor; the
     * password property holds an encoded value.
     */
    private static final String BASIC_AUTH_USER_NAME_PROP = "com.ibm.lwi.ess.basicAuthUserName";
    private static final String BASIC_AUTH_PASSWORD_PROP = "com.ibm.lwi.ess.basicAuthPassword";

    static
    {
        // Set the security descriptor.
        setSecurityDescriptor();
    }

    /**
     * Only records the arguments. The parent's initialize is deferred to login, because the
     * handler the parent must receive depends on whether a user name is entered.
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
    {
        if (logger.isLoggable(Level.FINEST))
        {
            // The arguments themselves are logged only at FINEST, because they include the subject
            // and shared state; at FINER only the entry is traced.
            Object[] params = {"subject: ", subject, 
                               " callbackHandler: ", callbackHandler, 
                               " sharedState: ", sharedState, 
                               " options: ", options};
			
            logger.entering(CLASS_NAME,
                            "initialize",
                            params);

        }
        else if (logger.isLoggable(FINER_LEVEL))
        {
            logger.entering(CLASS_NAME,
                            "initialize");
        }
		
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
		
        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.exiting(CLASS_NAME,
                           "initialize");
        }
    }	

    /**
     * A null array counts as empty just like a zero-length one, e.g. a PasswordCallback that the
     * handler never filled returns null.
     */
    private static final boolean isEmpty(char[] toCheck)
    {
        return (toCheck == null || toCheck.length == 0);
    }

    /**
     * Returns true after the parent login succeeds, and any failure surfaces as a LoginException.
     * The one exception is the no-name path, which returns whatever boolean the parent login
     * gives.
     */
    public boolean login() throws LoginException
    {
        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.entering(CLASS_NAME,
                            "login");
        }
        String username=null,password=null;
        //assume that the user name is entered into the NameCallback
        Callback[] loginCallback=new Callback[1];
        try
        {
            loginCallback[0] = new NameCallback(NAME_CALLBACK_PROMPT_STR);
            // A handler that throws, including one rejecting NameCallback as unsupported, is
            // reported as a LoginException whose cause is the original exception.
            callbackHandler.handle(loginCallback);
            username=((NameCallback)loginCallback[0]).getName();
        }
        catch(Exception e)
        {
            LoginException le = new LoginException();
            le.initCause(e);
            logger.throwing(CLASS_NAME,
                            "login",
                            le);

            throw le;
        }

        // A null or empty name, e.g. from a handler that ignores NameCallback, hands control to
        // the parent with the caller's handler unchanged.
        if (LTPAHandler.isEmpty(username))
        {
            // No user name was supplied; let the parent login module handle the login
            // with the original callback handler.
            super.initialize(subject, callbackHandler, sharedState, options); 
            boolean toReturn = super.login();
            logger.exiting(CLASS_NAME, "login", String.valueOf(toReturn));
            return toReturn;
        }

        try
        {
            // Reuses the one-element array for the password request; false means the entered
            // password is not echoed.
            loginCallback[0] = new PasswordCallback(PASSWORD_CALLBACK_PROMPT_STR,false);
            callbackHandler.handle(loginCallback);
            char[] rawPassword = ((PasswordCallback)loginCallback[0]).getPassword();

            // This check sits inside the try. The PasswordInvalidLoginException it throws is
            // therefore caught below and reaches the caller as the cause of a plain
            // LoginException.
            if(isEmpty(rawPassword))
            {
                PasswordInvalidLoginException e = 
                    new PasswordInvalidLoginException(SecurityUtils.getMessage(EMPTY_PASSWORD));

                logger.throwing(CLASS_NAME,
                                "login",
                                e);

                throw e;
            }

            password = new String(rawPassword);
        }
        catch(Exception e)
        {
            LoginException le = new LoginException();
            le.initCause(e);
            logger.throwing(CLASS_NAME,
                            "login",
                            le);

            throw le;
        }

        //set the user name and password.
        UserNamePasswordCallbackHandler cb = new UserNamePasswordCallbackHandler();
  		// The new handler answers the parent's callbacks with the collected name, the password and
  		// the class-wide descriptor, which may be null. The parent must be re-initialized with
  		// this handler before super.login runs.
  		cb.setPassword(password);
  		cb.setUserName(username);
  		cb.setSecurityDescriptor(securityDescriptor);
  		super.initialize(subject, cb, sharedState, options);

        try
        {
            // The parent's boolean result is not consulted; success is signalled by the absence of
            // an exception.
            super.login();
        }
        catch(AccountExpiredException ae)
        {
            // Each catch logs the exception and rethrows the same object, so callers can still
            // tell expired accounts, expired credentials and failed logins apart.
            logger.throwing(CLASS_NAME,
                            "login",
                            ae);

            throw ae;
        }
        catch(CredentialExpiredException ce)
        {
            logger.throwing(CLASS_NAME,
                            "login",
                            ce);

            throw ce;
        }
        catch(FailedLoginException fe)
        {
            logger.throwing(CLASS_NAME,
                            "login",
                            fe);

            throw fe;
        }
        catch(LoginException e)
        {
            // Catches any other LoginException from the parent. It must stay after the three
            // catches above, since Java rejects a subclass catch that follows its superclass.
            logger.throwing(CLASS_NAME,
                            "login",
                            e);

            throw e;
        }

        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.exiting(CLASS_NAME,
                           "login",
                           Boolean.TRUE);
        }
		
        return true;
    }

    /**
     * Runs once, from the static initializer. A missing or empty user name property leaves the
     * descriptor null. So does a password that fails to decode, since getDecryptedPassword then
     * returns null.
     */
    private static void setSecurityDescriptor()
    {
        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.entering(CLASS_NAME, 
                            "setSecurityDescriptor");
        }

        String basicAuthUserName = System.getProperty(BASIC_AUTH_USER_NAME_PROP);

        if (basicAuthUserName != null && basicAuthUserName.length() > 0)
        {
            String decryptedPassword = 
                LTPAHandler.getDecryptedPassword(System.getProperty(BASIC_AUTH_PASSWORD_PROP));
 
            if (decryptedPassword != null)
            {
                securityDescriptor = 
                    new SecurityDescriptor(basicAuthUserName, decryptedPassword.toCharArray());
            }
        }

        if (logger.isLoggable(FINER_LEVEL))
        {
            logger.exiting(CLASS_NAME, 
                           "setSecurityDescriptor");
        }
    }

    /**
     * Package-level accessor used by LTPAHandler when it builds its callback handlers; may return
     * null.
     */
    static SecurityDescriptor getSecurityDescriptor()
    {
        return securityDescriptor;
    }
}
