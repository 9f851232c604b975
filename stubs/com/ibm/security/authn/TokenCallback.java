// Stand-in for the WS-Trust client library (not shipped): the callback through which WSTrustLoginModule asks for the token to validate.
package com.ibm.security.authn;

import javax.security.auth.callback.Callback;

public class TokenCallback implements Callback
{
    private TokenDescriptor tokenDescriptor;

    public TokenDescriptor getTokenDescriptor()
    {
        return tokenDescriptor;
    }

    public void setTokenDescriptor(TokenDescriptor tokenDescriptor)
    {
        this.tokenDescriptor = tokenDescriptor;
    }
}
