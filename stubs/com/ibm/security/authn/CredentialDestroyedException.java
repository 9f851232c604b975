// Stand-in for the WS-Trust client library (not shipped): a checked exception of CredToken.getTokenDescriptor.
package com.ibm.security.authn;

public class CredentialDestroyedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CredentialDestroyedException(String message)
    {
        super(message);
    }
}
