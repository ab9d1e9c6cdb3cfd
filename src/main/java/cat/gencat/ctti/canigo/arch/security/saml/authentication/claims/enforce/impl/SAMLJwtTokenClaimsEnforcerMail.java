package cat.gencat.ctti.canigo.arch.security.saml.authentication.claims.enforce.impl;

import java.util.Arrays;
import java.util.List;

/**
 * Return what claims check if they exist. By default, enforce the existence of claim email
 *
 */
public class SAMLJwtTokenClaimsEnforcerMail extends SAMLJwtTokenClaimsEnforcerAbstract {
	
    /**
     * Static, so it is already set when the base constructor calls getMandatoryClaims.
     */
    private static final String enforcedClaims[] = {"email"};
	
     /**
      * Return the claims which will be enforced
      * (mail by default)
      * @return the names of the enforced claims
      */
	 @Override
	 protected List<String> getMandatoryClaims() {
        // Fixed-size list backed by the array. Adding or removing elements throws.
        return Arrays.asList(enforcedClaims);
    }

}
