package cat.gencat.ctti.canigo.arch.security.rest.authentication.jwt;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.userdetails.UserDetails;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

/**
 * Builds JSON Web Tokens signed with HMAC.
 */
public class JwtTokenHandler {

	/**
	 * HMAC key, 32 bytes at least.
	 */
	private String secret;

	/**
	 * Token lifetime in seconds.
	 */
	private long expiration;

	/**
	 * A token with the claims "sub", the user name, and "authorities", joined by commas.
	 */
	public String generateToken(UserDetails userDetails) {
		Map<String, Object> claims = new HashMap<>();
		claims.put("sub", userDetails.getUsername());
		claims.put("authorities", StringUtils.join(userDetails.getAuthorities(), ','));
		return generateToken(claims);
	}

	/**
	 * A token with the given claims, issued now and expiring after the lifetime.
	 */
	public String generateToken(Map<String, Object> claims) {
		Date issuedAt = new Date();
		return Jwts.builder().setClaims(claims).setIssuedAt(issuedAt)
				.setExpiration(new Date(issuedAt.getTime() + expiration * 1000))
				.signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8))).compact();
	}

	/**
	 * @param secret the secret to set
	 */
	public void setSecret(String secret) {
		this.secret = secret;
	}

	/**
	 * @param expiration the expiration to set
	 */
	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}
}
