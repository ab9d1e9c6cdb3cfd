/*
 * Signals a failed SAML authentication as a Spring Security AuthenticationException, with an
 * optional cause so that lower-level decryption or credential errors travel with it.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.exception;

import org.springframework.security.core.AuthenticationException;

/**
 * Strong authentication failed for some reason
 */
public class SAMLAuthenticationException extends AuthenticationException {

	private static final long serialVersionUID = 239427898121427328L;

	public SAMLAuthenticationException(String message) {
		super(message);
	}
	
	public SAMLAuthenticationException(String message, Throwable throwable){
		super (message, throwable);
	}


}
