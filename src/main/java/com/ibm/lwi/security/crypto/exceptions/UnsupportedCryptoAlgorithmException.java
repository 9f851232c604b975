/*
 * A checked exception that PasswordUtil.decode throws when the {algorithm} prefix names anything
 * but base64.
 */
package com.ibm.lwi.security.crypto.exceptions;

public class UnsupportedCryptoAlgorithmException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UnsupportedCryptoAlgorithmException(String message)
    {
        super(message);
    }
}
