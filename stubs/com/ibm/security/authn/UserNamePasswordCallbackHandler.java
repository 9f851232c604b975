// Stand-in for the WS-Trust client library (not shipped): answers the name, password and identity callbacks.
package com.ibm.security.authn;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class UserNamePasswordCallbackHandler implements CallbackHandler
{
    private String userName;
    private String password;
    private SecurityDescriptor securityDescriptor;

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setSecurityDescriptor(SecurityDescriptor securityDescriptor)
    {
        this.securityDescriptor = securityDescriptor;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException
    {
        for (Callback callback : callbacks)
        {
            if (callback instanceof NameCallback)
            {
                ((NameCallback)callback).setName(userName);
            }
            else if (callback instanceof PasswordCallback)
            {
                ((PasswordCallback)callback).setPassword(password == null ? null : password.toCharArray());
            }
            else if (callback instanceof SecurityDescriptorCallback)
            {
                ((SecurityDescriptorCallback)callback).setSecurityDescriptor(securityDescriptor);
            }
            else
            {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
