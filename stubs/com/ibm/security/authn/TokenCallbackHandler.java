// Stand-in for the WS-Trust client library (not shipped): answers the token and identity callbacks.
package com.ibm.security.authn;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class TokenCallbackHandler implements CallbackHandler
{
    private TokenDescriptor tokenDescriptor;
    private SecurityDescriptor securityDescriptor;

    public void setTokenDescriptor(TokenDescriptor tokenDescriptor)
    {
        this.tokenDescriptor = tokenDescriptor;
    }

    public void setSecurityDescriptor(SecurityDescriptor securityDescriptor)
    {
        this.securityDescriptor = securityDescriptor;
    }

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
        for (Callback callback : callbacks)
        {
            if (callback instanceof TokenCallback)
            {
                ((TokenCallback)callback).setTokenDescriptor(tokenDescriptor);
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
