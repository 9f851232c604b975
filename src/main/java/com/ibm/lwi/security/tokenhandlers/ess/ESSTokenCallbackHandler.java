package com.ibm.lwi.security.tokenhandlers.ess;

import com.ibm.security.authn.TokenCallbackHandler;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class ESSTokenCallbackHandler extends TokenCallbackHandler {

	
    public static final String _sccs_id = "@(#)04        1.2  src/lwi/security/com.ibm.lwi.security.tokenhandlers.ess/src/com/ibm/lwi/security/tokenhandlers/ess/ESSTokenCallbackHandler.java, lwi_security, 53lwi811, 1123A_53lwi811 6/3/11 08:09:06";  
	
	
	/**
	 * Implement handle to process the callbacks passed for this
	 * Callback handler by JAAS. Extend the handling to
	 * process name and password.
	 * 
	 * @params callbacks Array of <code>Callback</code>'s passed for the JAAS
	 * login interface. 
	 */
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
	
		// Callbacks are handled in array order, and an empty array does nothing. An exception from
		// the superclass for one callback ends the loop, leaving later callbacks unanswered.
		for (int i = 0; i < callbacks.length; i++) {
	
			if (callbacks[i] instanceof PasswordCallback) {
				
				PasswordCallback pc = (PasswordCallback)callbacks[i];								
				// Every password prompt gets an empty array rather than null.
				pc.setPassword(new char[0]);
														
			} else if (callbacks[i] instanceof NameCallback) {
				
        		NameCallback nc = (NameCallback)callbacks[i];		
				// No user name is supplied here; the name is set to null.
				nc.setName(null);					
				
			} else {		
				
				//  Just leave TokenCallbackhandler to deal with anything else				
				super.handle(new Callback[] {callbacks[i]});
			}
		} 		
			
	} 	

}
