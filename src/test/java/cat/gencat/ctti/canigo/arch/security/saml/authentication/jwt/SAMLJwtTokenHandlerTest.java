/*
 * Unit test that builds SAMLJwtTokenHandler by hand with a shared secret, a lifetime of 60 and the
 * mail enforcer, then decodes each token with the same key to read its claims. It covers a plain
 * Spring User and a SAMLUser whose attributes come from a parsed, not validated, assertion.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.jwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cat.gencat.ctti.canigo.arch.security.provider.saml.SAMLUser;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.claims.enforce.impl.SAMLJwtTokenClaimsEnforcerMail;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.claims.select.impl.SAMLJwtTokenClaimsSelectorNone;
import cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLValidator;
import cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLValidatorResult;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.User;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import stub.idp.IdentityProvider;

/**
 * Test class for the claims that SAMLJwtTokenHandler puts in a token.
 */
public class SAMLJwtTokenHandlerTest {

	/**
	 * Keys.hmacShaKeyFor rejects keys under 256 bits, so the secret must be at least 32 UTF-8
	 * bytes.
	 */
	private static final String SECRET = "a-secret-for-the-tests-of-32-bytes-at-least";

	private static final List<GrantedAuthority> AUTHORITIES = AuthorityUtils.createAuthorityList("ROLE_A", "ROLE_B");

	private SAMLJwtTokenHandler handler;

	@Before
	public void setUp() {
		handler = new SAMLJwtTokenHandler();
		handler.setSecret(SECRET);
		handler.setExpiration(60);
		handler.setEnforcer(new SAMLJwtTokenClaimsEnforcerMail());
	}

	@Test
	public void userThatIsNoSAMLUserGetsParentTokenWithoutEnforcer() {
		// A plain User gets only sub and the comma-joined authorities, and the mail enforcer does
		// not refuse it even though it has no email.
		Claims claims = claimsOf(handler.generateToken(new User("joan", "", AUTHORITIES)));
		assertEquals("joan", claims.getSubject());
		assertEquals("ROLE_A,ROLE_B", claims.get("authorities"));
	}

	@Test
	public void selectorNoneAddsNoClaims() throws Exception {
		// OpenSAML must be bootstrapped before getSamlAssertionBase64 can unmarshall the
		// assertion.
		SAMLValidator.init();
		SAMLUser samlUser = new SAMLUser("12345678Z", "", true, true, true, true, AUTHORITIES);
		samlUser.setValidationData(new SAMLValidatorResult(new SAMLValidator().getSamlAssertionBase64(
				IdentityProvider.issue(null, "user1", "urn:example:sp", -5, 5, "email=anna@example.cat"))));
		handler.setSelector(new SAMLJwtTokenClaimsSelectorNone());
		// With no enforcer and the none selector, the email attribute in the assertion does not
		// reach the token.
		handler.setEnforcer(null);
		Claims claims = claimsOf(handler.generateToken(samlUser));
		assertEquals("12345678Z", claims.getSubject());
		assertFalse(claims.containsKey("email"));
	}

	private Claims claimsOf(String token) {
		return Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor(SECRET.getBytes(StandardCharsets.UTF_8))).build()
				.parseClaimsJws(token).getBody();
	}
}
