package cat.gencat.ctti.canigo.arch.security.saml.authentication.claims.enforce.impl;

import cat.gencat.ctti.canigo.arch.security.saml.authentication.claims.enforce.SAMLJwtTokenClaimsEnforcer;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.exception.SAMLJwtTokenClaimsEnforceException;

import java.util.List;
import java.util.Map;

/**
 * Abstract class to define a enforcer for SAML Jw privateclaim 
 * getMandatoryClaims(): abstract method 
 *
 */
public abstract class SAMLJwtTokenClaimsEnforcerAbstract implements SAMLJwtTokenClaimsEnforcer {
	
    /**
     * Filled once at construction. getMandatoryClaims is not called again.
     */
    private List<String> mandatoryClaims;

    /**
     * Required must retorn claims.
     * @return the names of the mandatory claims
     */
    protected abstract List<String> getMandatoryClaims();
    
    /**
     * This calls an abstract method from the constructor, so subclass instance fields are not set
     * yet. Subclasses must return only static or constant data.
     */
    protected SAMLJwtTokenClaimsEnforcerAbstract() {
    	mandatoryClaims = getMandatoryClaims();
    }
    

    /** 
     * Require that specific claims exists. Only checks the existence, not the value
     */
    @Override
    public void requireClaims(Map<String, Object> claims) {

        // Stops at the first missing claim. A key mapped to null counts as missing.
        for (String mandatoryClaim : mandatoryClaims) {
            Object value = claims.get(mandatoryClaim);
            if (value == null) {
                throw new SAMLJwtTokenClaimsEnforceException("Mandatory claim " + mandatoryClaim + " not present");
            }
        }
    }
}
