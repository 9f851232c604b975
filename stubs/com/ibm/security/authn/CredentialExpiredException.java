// Stand-in for the WS-Trust client library (not shipped): a checked exception of CredToken.getTokenDescriptor.
package com.ibm.security.authn;

public class CredentialExpiredException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CredentialExpiredException(String message)
    {
        super(message);
    }
}
