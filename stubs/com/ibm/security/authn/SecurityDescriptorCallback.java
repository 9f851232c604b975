// Stand-in for the WS-Trust client library (not shipped): the callback through which WSTrustLoginModule asks for the client's basic-auth identity.
package com.ibm.security.authn;

import javax.security.auth.callback.Callback;

public class SecurityDescriptorCallback implements Callback
{
    private SecurityDescriptor securityDescriptor;

    public SecurityDescriptor getSecurityDescriptor()
    {
        return securityDescriptor;
    }

    public void setSecurityDescriptor(SecurityDescriptor securityDescriptor)
    {
        this.securityDescriptor = securityDescriptor;
    }
}
