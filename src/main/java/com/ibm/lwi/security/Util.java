package com.ibm.lwi.security;

public class Util
{
    /**
     * True for "true" in any letter case; false for null and anything else.
     */
    public static boolean strToBool(String value)
    {
        return Boolean.parseBoolean(value);
    }
}
