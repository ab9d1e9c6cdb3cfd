/*
 * Spring Security user that also carries a SAML validation result; the email, name and surname
 * getters each look up one attribute list in that result by a claim key and return its first
 * value. setValidationData must run before any getter, because getAttribute dereferences the
 * result directly.
 */
package cat.gencat.ctti.canigo.arch.security.provider.saml;

import static cat.gencat.ctti.canigo.arch.security.saml.authentication.jwt.SAMLJwtTokenHandler.CLAIM_KEY_COGNOMS;
import static cat.gencat.ctti.canigo.arch.security.saml.authentication.jwt.SAMLJwtTokenHandler.CLAIM_KEY_MAIL;
import static cat.gencat.ctti.canigo.arch.security.saml.authentication.jwt.SAMLJwtTokenHandler.CLAIM_KEY_NOM;

import cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLValidatorResult;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * User signed in with a SAML assertion. It keeps the validation result, whose attributes give the
 * email, name and surnames.
 */
public class SAMLUser extends User {

	private static final long serialVersionUID = -2381466104375237129L;

	/**
	 * Transient, so a deserialized user has it null, and its getters then throw
	 * NullPointerException until it is set again.
	 */
	private transient SAMLValidatorResult validationData;

	public SAMLUser(String username, String password, boolean enabled, boolean accountNonExpired,
			boolean credentialsNonExpired, boolean accountNonLocked, Collection<? extends GrantedAuthority> authorities) {
		super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
	}

	public void setValidationData(SAMLValidatorResult validationData) {
		this.validationData = validationData;
	}

	public String getEmail() {
		return getAttribute(CLAIM_KEY_MAIL);
	}

	public String getNom() {
		return getAttribute(CLAIM_KEY_NOM);
	}

	public String getCognoms() {
		return getAttribute(CLAIM_KEY_COGNOMS);
	}

	/**
	 * The first value of the attribute, or null when it is absent.
	 */
	private String getAttribute(String friendlyName) {
		List<String> values = validationData.getAttributes().get(friendlyName);
		// Null for a missing key or an empty list; with values [a, b] it returns a, so later
		// values of a multi-valued attribute are dropped.
		return values == null || values.isEmpty() ? null : values.get(0);
	}
}
