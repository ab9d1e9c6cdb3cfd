package cat.gencat.ctti.canigo.arch.security.rest.authentication.dto;

import java.io.Serializable;

/**
 * Answer to an authentication request: the JSON Web Token.
 */
public class JwtAuthenticationResponseDto implements Serializable {

	private static final long serialVersionUID = -6152963845230471402L;

	private final String token;

	public JwtAuthenticationResponseDto(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
