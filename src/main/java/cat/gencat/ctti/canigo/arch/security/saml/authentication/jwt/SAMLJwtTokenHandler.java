/*
 * Builds JWTs for SAML users from a claim map of subject, joined authorities and optional selected
 * claims; any other UserDetails falls back to the parent's token generation. The enforcer checks
 * the finished map before the parent's generateToken(Map) turns it into the token.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.jwt;

import cat.gencat.ctti.canigo.arch.security.provider.saml.SAMLUser;
import cat.gencat.ctti.canigo.arch.security.rest.authentication.jwt.JwtTokenHandler;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.claims.enforce.SAMLJwtTokenClaimsEnforcer;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.claims.select.SAMLJwtTokenClaimsSelector;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Jwt Token provider that allows to decide whichs claims will make a user dto
 */
public class SAMLJwtTokenHandler extends JwtTokenHandler {


	public static final String CLAIM_KEY_MAIL = "email";
	public static final String CLAIM_KEY_NOM = "nom";
	public static final String CLAIM_KEY_COGNOMS = "cognoms";

	private SAMLJwtTokenClaimsSelector selector;

	private SAMLJwtTokenClaimsEnforcer enforcer;

	@Override
	public String generateToken(UserDetails userDetails) {
		if (userDetails instanceof SAMLUser) {
			return generateTokenSAML((SAMLUser) userDetails);
		} else {
			return super.generateToken(userDetails);
		}
	}

	private String generateTokenSAML(SAMLUser samlUser) {
		Map<String, Object> claims = new HashMap<>();
		claims.put("sub", samlUser.getUsername());
		// Authorities are joined by their string forms with commas, e.g. ROLE_A and ROLE_B give
		// "ROLE_A,ROLE_B"; an empty collection gives an empty string.
		claims.put("authorities", StringUtils.join(samlUser.getAuthorities(),','));
		if(selector != null){
			// putAll runs after the base claims, so a selector that returns "sub" or "authorities"
			// overrides them.
			claims.putAll(selector.selectClaims(samlUser));
		}

		if(enforcer != null){
			// The enforcer sees the map after selection, so its checks cover selected claims too;
			// both collaborators are optional and skipped when null.
			enforcer.requireClaims(claims);
		}
		return super.generateToken(claims);
	}


	/**
	 * @param selector the selector to set
	 */
	public void setSelector(SAMLJwtTokenClaimsSelector selector) {
		this.selector = selector;
	}

	/**
	 * @param enforcer the enforcer to set
	 */
	public void setEnforcer(SAMLJwtTokenClaimsEnforcer enforcer) {
		this.enforcer = enforcer;
	}

}
