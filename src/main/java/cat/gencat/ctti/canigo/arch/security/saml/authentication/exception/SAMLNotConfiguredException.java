package cat.gencat.ctti.canigo.arch.security.saml.authentication.exception;

/**
 * This application is not configured for SAML authentication
 */
public class SAMLNotConfiguredException extends RuntimeException {

	private static final long serialVersionUID = -1703296730528775816L;

	/**
	 * Unchecked, so callers need not declare or catch it.
	 */
	public SAMLNotConfiguredException(String message){
		super(message);
	}
}
