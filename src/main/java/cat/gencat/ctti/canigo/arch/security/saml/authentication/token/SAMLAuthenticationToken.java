package cat.gencat.ctti.canigo.arch.security.saml.authentication.token;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Authentication by a SAML assertion. Its credentials are the Base64 assertion.
 */
public class SAMLAuthenticationToken extends AbstractAuthenticationToken {

	private static final long serialVersionUID = 4815626473093018843L;

	private final Object principal;

	private final Object credentials;

	/**
	 * A request to authenticate, not authenticated yet.
	 */
	public SAMLAuthenticationToken(String b64Assertion) {
		super(null);
		this.principal = null;
		this.credentials = b64Assertion;
		setAuthenticated(false);
	}

	/**
	 * An authenticated token, built once the assertion is valid.
	 */
	public SAMLAuthenticationToken(Collection<? extends GrantedAuthority> authorities, Object principal,
			Object credentials) {
		super(authorities);
		this.principal = principal;
		this.credentials = credentials;
		setAuthenticated(true);
	}

	@Override
	public Object getCredentials() {
		return credentials;
	}

	@Override
	public Object getPrincipal() {
		return principal;
	}
}
