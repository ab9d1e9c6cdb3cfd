/*
 * Selector that adds no claims from the user.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.claims.select.impl;

import cat.gencat.ctti.canigo.arch.security.provider.saml.SAMLUser;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.claims.select.SAMLJwtTokenClaimsSelector;

import java.util.HashMap;
import java.util.Map;

/**
 * Selector of build SAML Jwt claims empty
 */
public class SAMLJwtTokenClaimsSelectorNone implements SAMLJwtTokenClaimsSelector {
	
	
	@Override
	public Map<String, String> selectClaims(SAMLUser samlUser) {
		// A new empty map per call, so a caller may add entries without affecting other calls.
		return new HashMap<>();

	}
   
   
    
    
}
