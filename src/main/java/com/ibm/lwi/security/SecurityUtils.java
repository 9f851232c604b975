package com.ibm.lwi.security;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Reads the texts of the message keys (ALR numbers) from the bundle com.ibm.lwi.security.messages.
 */
public class SecurityUtils
{
    private static final ResourceBundle messages = ResourceBundle.getBundle("com.ibm.lwi.security.messages");

    public static String getMessage(String key)
    {
        return getMessage(key, null);
    }

    /**
     * The detail takes the place of {0} in the key's text.
     */
    public static String getMessage(String key, String detail)
    {
        return MessageFormat.format(messages.getString(key), detail);
    }
}
