// Stand-in for the WS-Trust client library (not shipped): the description of an issued token; it keeps only the token string.
package com.ibm.security.authn;

public class TokenDescriptor
{
    private final String token;

    public TokenDescriptor(String token, Object tokenType, Object issuer, Object appliesTo, Object lifetime)
    {
        this.token = token;
    }

    public String getToken()
    {
        return token;
    }
}
