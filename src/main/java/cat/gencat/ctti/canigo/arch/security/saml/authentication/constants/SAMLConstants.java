package cat.gencat.ctti.canigo.arch.security.saml.authentication.constants;

/**
 * Useful constants for main application
 *
 */
public class SAMLConstants {
	private static final String PATH_CONNECTOR = "/";
	
	/**
	 * context servlet URL specific for SAML authentication 
	 */
	public static final String PATH_AUTH_SAML_TOKEN = PATH_CONNECTOR + "saml";

	/**
	 * No instances. The constructor throws even when reached through reflection.
	 */
	private SAMLConstants() {
        throw new IllegalStateException(SAMLConstants.class.toString());
    }
}
