/*
 * Integration test that loads AppConfig and SAMLConfig in a web context and, through MockMvc,
 * posts JSON bodies holding a Base64 assertion to the SAML token path. Assertions come from
 * IdentityProvider, whose metadata is written once before the context starts. Success cases decode
 * the returned JWT with the configured secret and compare its claims with the issued attributes.
 * Failure cases unwrap the exception the controller throws and check its type.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.controller;

import static cat.gencat.ctti.canigo.arch.security.saml.authentication.constants.SAMLConstants.PATH_AUTH_SAML_TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cat.gencat.ctti.canigo.arch.core.config.PropertiesConfiguration;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.config.AppConfig;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.config.SAMLConfig;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.exception.SAMLAuthenticationException;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.exception.SAMLJwtTokenClaimsEnforceException;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.exception.SAMLNotConfiguredException;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import stub.idp.IdentityProvider;

/**
 * Test class for POST /saml through the module's configuration, with assertions from the stand-in
 * IdP.
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration(classes = { AppConfig.class, SAMLConfig.class })
public class SAMLAuthControllerTest {

	// Passed to IdentityProvider.issue in each test that issues an assertion.
	private static final String SP = "urn:example:sp";

	@Autowired
	private WebApplicationContext context;

	@Autowired
	private PropertiesConfiguration properties;

	private MockMvc mockMvc;

	// SpringRunner runs @BeforeClass before it builds the test context, so the metadata file
	// exists when the configuration beans are created.
	@BeforeClass
	public static void writeIdPMetadata() throws Exception {
		IdentityProvider.writeMetadata(IdentityProvider.METADATA);
	}

	@Before
	public void setUp() {
		// Rebuilt before each test, because refusesWhenNotConfigured replaces it with a standalone
		// controller.
		mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void exchangesAssertionForJwt() throws Exception {
		// Attributes are given as name=comma-separated values; eduPersonPrincipalName has two
		// values, and the token subject checked below is the first of them, 12345678Z.
		String assertion = IdentityProvider.issue(null, "user1", SP, -5, 5, "eduPersonPrincipalName=12345678Z,87654321X",
				"groupMembership=admin,users", "email=anna@example.cat", "nom=Anna", "cognoms=Puig Soler");
		MockHttpServletResponse response = mockMvc.perform(post(PATH_AUTH_SAML_TOKEN)
				.contentType(MediaType.APPLICATION_JSON).content("{\"b64Assertion\":\"" + assertion + "\"}"))
				.andReturn().getResponse();

		assertEquals(200, response.getStatus());
		String token = new ObjectMapper().readTree(response.getContentAsString()).get("token").asText();
		// The header named by saml.tokenResponseHeaderName must carry the same token as the JSON
		// body.
		assertEquals(token, response.getHeader(properties.getProperty("saml.tokenResponseHeaderName")));
		// Parsing with the jwt.secret key fails on a bad signature or an expired token, so
		// reaching the claims checks both.
		Claims claims = Jwts.parserBuilder()
				.setSigningKey(Keys.hmacShaKeyFor(properties.getProperty("jwt.secret").getBytes(StandardCharsets.UTF_8)))
				.build().parseClaimsJws(token).getBody();
		assertEquals("12345678Z", claims.getSubject());
		// The groupMembership values admin and users come back joined by a comma.
		assertEquals("admin,users", claims.get("authorities"));
		assertEquals("anna@example.cat", claims.get("email"));
		assertEquals("Anna", claims.get("nom"));
		assertEquals("Puig Soler", claims.get("cognoms"));
	}

	@Test
	public void acceptsAssertionWithoutGroupMembership() throws Exception {
		// An assertion with no groupMembership attribute still gets status 200.
		String assertion = IdentityProvider.issue(null, "user1", SP, -5, 5, "eduPersonPrincipalName=12345678Z",
				"email=anna@example.cat");
		assertEquals(200, mockMvc.perform(post(PATH_AUTH_SAML_TOKEN).contentType(MediaType.APPLICATION_JSON)
				.content("{\"b64Assertion\":\"" + assertion + "\"}")).andReturn().getResponse().getStatus());
	}

	@Test
	public void refusesNoBodyOrBlankAssertion() throws Exception {
		// Both an empty body and a whitespace-only assertion are refused before any token is made.
		Throwable noBody = failureOf("");
		assertTrue(noBody instanceof SAMLAuthenticationException);
		assertEquals("Assertion validation failed", noBody.getMessage());
		assertTrue(failureOf("{\"b64Assertion\":\"  \"}") instanceof SAMLAuthenticationException);
	}

	@Test
	public void refusesAssertionWithoutEmail() throws Exception {
		String assertion = IdentityProvider.issue(null, "user1", SP, -5, 5, "eduPersonPrincipalName=12345678Z",
				"groupMembership=users");
		// The assertion has no email attribute, so the enforcer set in SAMLConfig refuses it with
		// SAMLJwtTokenClaimsEnforceException.
		assertTrue(failureOf("{\"b64Assertion\":\"" + assertion + "\"}") instanceof SAMLJwtTokenClaimsEnforceException);
	}

	@Test
	public void refusesWhenNotConfigured() throws Exception {
		// A controller built outside the Spring context gets none of its beans and answers with
		// SAMLNotConfiguredException.
		mockMvc = MockMvcBuilders.standaloneSetup(new SAMLAuthController()).build();
		assertTrue(failureOf("") instanceof SAMLNotConfiguredException);
	}

	/**
	 * The exception that the controller throws for this body.
	 */
	private Throwable failureOf(String body) throws Exception {
		try {
			mockMvc.perform(post(PATH_AUTH_SAML_TOKEN).contentType(MediaType.APPLICATION_JSON).content(body));
		} catch (Exception e) {
			// MockMvc rethrows an unhandled controller exception wrapped in a servlet exception,
			// so the cause is the controller's own exception.
			return e.getCause();
		}
		// Reached only when the request completed without an exception, which fails the test.
		throw new AssertionError("No exception for " + body);
	}
}
