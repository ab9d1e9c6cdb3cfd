package cat.gencat.ctti.canigo.arch.security.saml.authentication.claims.enforce;

import java.util.Map;

/**
 * Interface use in the enforcer generate claims for JWT
 *
 */
public interface SAMLJwtTokenClaimsEnforcer {
	/**
	 * Require specific claims in jwt token
	 *
	 */
	void requireClaims(Map<String, Object> claims);

}
