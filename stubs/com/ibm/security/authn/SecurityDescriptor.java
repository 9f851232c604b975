// Stand-in for the WS-Trust client library (not shipped): the basic-auth identity that the client shows the token service.
package com.ibm.security.authn;

import java.util.Arrays;

public class SecurityDescriptor
{
    private final String userName;
    private final char[] password;

    public SecurityDescriptor(String userName, char[] password)
    {
        this.userName = userName;
        this.password = password.clone();
    }

    public boolean matches(String userName, String password)
    {
        return this.userName.equals(userName) && Arrays.equals(this.password, password.toCharArray());
    }
}
