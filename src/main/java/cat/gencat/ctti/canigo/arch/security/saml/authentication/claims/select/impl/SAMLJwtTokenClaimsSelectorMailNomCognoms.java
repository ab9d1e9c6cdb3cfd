/*
 * Builds JWT claims from a SAMLUser's email, name and surnames. Each value becomes a claim only if
 * it is present.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.claims.select.impl;

import cat.gencat.ctti.canigo.arch.security.provider.saml.SAMLUser;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.claims.select.SAMLJwtTokenClaimsSelector;

import java.util.HashMap;
import java.util.Map;

/**
 * Selector of build SAML Jwt claims email, 
 * name and surnames. 
 */
public class SAMLJwtTokenClaimsSelectorMailNomCognoms implements SAMLJwtTokenClaimsSelector {
	
	
	@Override
	public Map<String, String> selectClaims(SAMLUser samlUser) {
		
	    // A new map per call; a value that is null leaves its key out instead of adding a null
	    // entry.
	    Map<String, String>   selectedClaims = new HashMap<>();
	    
		String mail = samlUser.getEmail();  
		if(mail!=null) {
			selectedClaims.put("email", mail );
		}
		
		String nom = samlUser.getNom();  
		if(nom!=null) {
			selectedClaims.put("nom", nom );
		}
		
		String cognoms = samlUser.getCognoms();  
		if(cognoms!=null) {
			selectedClaims.put("cognoms",cognoms ); 
		}
		
		return selectedClaims;
	}
}
