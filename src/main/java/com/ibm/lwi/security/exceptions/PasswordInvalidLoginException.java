/*
 * A LoginException subtype that carries only a message. The tests expect it as the cause of an
 * empty-password login failure.
 */
package com.ibm.lwi.security.exceptions;

import javax.security.auth.login.LoginException;

public class PasswordInvalidLoginException extends LoginException
{
    private static final long serialVersionUID = 1L;

    public PasswordInvalidLoginException(String message)
    {
        super(message);
    }
}
