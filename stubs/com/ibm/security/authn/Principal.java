// Stand-in for the WS-Trust client library (not shipped): the principal that a token login puts into the subject.
package com.ibm.security.authn;

public class Principal implements java.security.Principal
{
    private final String name;

    public Principal(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
