/*
 * Contract for choosing which user values go into JWT claims.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.claims.select;

import cat.gencat.ctti.canigo.arch.security.provider.saml.SAMLUser;

import java.util.Map;

/**
 * Selectort of claims of JWT
 *
 */
public interface SAMLJwtTokenClaimsSelector {
    /**
     * Returns claim names mapped to their values.
     */
    Map<String, String> selectClaims(SAMLUser samlUser);

}
