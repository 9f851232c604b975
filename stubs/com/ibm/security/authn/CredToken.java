// Stand-in for the WS-Trust client library (not shipped): the issued token, held as a public credential until it expires or is destroyed.
package com.ibm.security.authn;

import javax.security.auth.Destroyable;

public class CredToken implements Destroyable
{
    private final TokenDescriptor tokenDescriptor;
    private final long expiry;
    private boolean destroyed;

    public CredToken(TokenDescriptor tokenDescriptor, long expiry)
    {
        this.tokenDescriptor = tokenDescriptor;
        this.expiry = expiry;
    }

    public TokenDescriptor getTokenDescriptor() throws CredentialExpiredException, CredentialDestroyedException
    {
        if (destroyed)
        {
            throw new CredentialDestroyedException("the token is destroyed");
        }
        if (System.currentTimeMillis() >= expiry)
        {
            throw new CredentialExpiredException("the token expired at " + new java.util.Date(expiry));
        }
        return tokenDescriptor;
    }

    public void destroy()
    {
        destroyed = true;
    }

    public boolean isDestroyed()
    {
        return destroyed;
    }
}
