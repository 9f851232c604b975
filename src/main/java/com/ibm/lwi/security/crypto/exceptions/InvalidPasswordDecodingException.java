/*
 * A checked exception that PasswordUtil.decode throws for a malformed or undecodable stored
 * password.
 */
package com.ibm.lwi.security.crypto.exceptions;

public class InvalidPasswordDecodingException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidPasswordDecodingException(String message)
    {
        super(message);
    }
}
