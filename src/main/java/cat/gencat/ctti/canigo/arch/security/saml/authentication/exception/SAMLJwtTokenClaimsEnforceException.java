package cat.gencat.ctti.canigo.arch.security.saml.authentication.exception;

/**
 * When enforcing SAML JWT token is forced to end in an error. It can only be catched from outside.
 */
public class SAMLJwtTokenClaimsEnforceException extends RuntimeException {

	private static final long serialVersionUID = 8757922017071043399L;

	/**
	 * Unchecked, so it can leave token generation without being declared.
	 */
	public SAMLJwtTokenClaimsEnforceException(String message){
		super(message);
	}
}
