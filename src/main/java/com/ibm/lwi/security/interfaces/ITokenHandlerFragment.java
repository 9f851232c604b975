package com.ibm.lwi.security.interfaces;

/**
 * The token handler type that the host calls to issue and validate tokens.
 */
public interface ITokenHandlerFragment
{
    public String generateToken(String userName, String password);

    public boolean validateToken(String userName, String token);

    public String validateToken(String token);
}
