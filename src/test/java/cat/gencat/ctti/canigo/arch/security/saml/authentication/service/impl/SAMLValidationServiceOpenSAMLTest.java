/*
 * Tests SAMLValidationServiceOpenSAML against assertions that IdentityProvider issues while the
 * tests run. The IdP metadata is written once for the class, and each test gets a new service
 * configured from config/props/saml.properties. Setters change the metadata or keystore source
 * before initValidator(), and validate() then returns a SAMLValidatorResult. The tests check that
 * result for its subject and attributes, or check that its error message starts with an expected
 * prefix.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cat.gencat.ctti.canigo.arch.core.config.PropertiesConfiguration;
import cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLValidatorResult;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.idp.IdentityProvider;

/**
 * Test class for the validation of assertions from the stand-in IdP, with the service set up as
 * config() and initValidator() do it.
 */
public class SAMLValidationServiceOpenSAMLTest {

	private static final String SP = "urn:example:sp";

	/**
	 * IdentityProvider splits each entry at the first '=' and then splits the values at commas, so
	 * groupMembership becomes the two values admin and users.
	 */
	private static final String[] ATTRIBUTES = { "eduPersonPrincipalName=12345678Z", "groupMembership=admin,users" };

	private SAMLValidationServiceOpenSAML service;

	@BeforeClass
	public static void writeIdPMetadata() throws Exception {
		// The assertions are signed with the key whose certificate this metadata carries, so every
		// signature check depends on this file being written first.
		IdentityProvider.writeMetadata(IdentityProvider.METADATA);
	}

	@Before
	public void configure() throws Exception {
		service = new SAMLValidationServiceOpenSAML();
		service.config(new PropertiesConfiguration("config/props/saml.properties"));
	}

	@Test
	public void validatesSignedAssertionWithMetadataFile() throws Exception {
		service.initValidator();
		// A null encryptFor leaves the assertion unencrypted. The window of -5 to 5 minutes puts
		// now between NotBefore and NotOnOrAfter.
		SAMLValidatorResult result = service.validate(IdentityProvider.issue(null, "user1", SP, -5, 5, ATTRIBUTES));
		assertTrue(result.getErrMsg(), result.isOk());
		assertEquals("user1", result.getSubject());
		assertEquals(Arrays.asList("admin", "users"), result.getAttributes().get("groupMembership"));
	}

	@Test
	public void validatesWithMetadataResource() throws Exception {
		// The metadata file is cleared so that only the classpath resource can supply the IdP
		// metadata.
		service.setIdpMetadaFile(null);
		service.setIdpMetadaResource("/idp-metadata.xml");
		service.initValidator();
		assertTrue(service.validate(IdentityProvider.issue(null, "user1", SP, -5, 5, ATTRIBUTES)).isOk());
	}

	@Test
	public void decryptsWithKeystore() throws Exception {
		service.setSpBridgeKeystorePath("stubs/keys/sp.p12");
		service.initValidator();
		// The assertion is encrypted for sp.crt, so decrypting it needs the private key in the
		// sp.p12 keystore set above.
		SAMLValidatorResult result = service.validate(IdentityProvider.issue("stubs/keys/sp.crt", "user1", SP, -5, 5, ATTRIBUTES));
		assertTrue(result.getErrMsg(), result.isOk());
		assertEquals("user1", result.getSubject());
	}

	@Test
	public void refusesTamperedSignature() throws Exception {
		service.initValidator();
		String xml = new String(Base64.getDecoder().decode(IdentityProvider.issue(null, "user1", SP, -5, 5, ATTRIBUTES)),
				StandardCharsets.UTF_8);
		// Changing a signed attribute value keeps the XML well-formed but breaks its digest, so
		// the refusal has to come from the signature check.
		String tampered = Base64.getEncoder().encodeToString(xml.replace("admin", "root").getBytes(StandardCharsets.UTF_8));
		assertRefused(tampered, "Assertion signature is not valid");
	}

	@Test
	public void refusesOutsideValidityWindowUnlessExtraMinutesCoverIt() throws Exception {
		service.initValidator();
		// The window runs from 60 to 30 minutes ago. The test expects 45 extra minutes to move the
		// end to 15 minutes from now, so that this same assertion is accepted.
		String expired = IdentityProvider.issue(null, "user1", SP, -60, -30, ATTRIBUTES);
		assertRefused(expired, "Assertion has expired");
		assertRefused(IdentityProvider.issue(null, "user1", SP, 30, 60, ATTRIBUTES), "Assertion is not valid yet");
		service.setExtraValidityMinutes(45);
		assertTrue(service.validate(expired).isOk());
	}

	@Test
	public void refusesWrongAudience() throws Exception {
		service.initValidator();
		assertRefused(IdentityProvider.issue(null, "user1", "urn:example:other", -5, 5, ATTRIBUTES),
				"Assertion audience is not " + SP);
	}

	@Test
	public void configGivesZeroForMissingOrNonNumericNumbers() throws Exception {
		// PropertiesConfiguration lets a system property win over the file. The value "15m" is not
		// numeric, so the test expects 0, while "60000" is read as is.
		System.setProperty("saml.extraValidityMinutes", "15m");
		System.setProperty("saml.metatada.minRefreshDelay", "60000");
		try {
			service.config(new PropertiesConfiguration("config/props/saml.properties"));
		} finally {
			// The properties are cleared in finally so that a failing config() cannot leak them
			// into other tests.
			System.clearProperty("saml.extraValidityMinutes");
			System.clearProperty("saml.metatada.minRefreshDelay");
		}
		assertEquals(0, service.getExtraValidityMinutes());
		assertEquals(60000, service.getMetatadaMinRefreshDelay());
		assertEquals(0, service.getMetatadaMaxRefreshDelay());
	}

	/**
	 * The actual error message is used as the failure text, so a wrong refusal reason shows up in
	 * the report.
	 */
	private void assertRefused(String b64Assertion, String errMsg) {
		SAMLValidatorResult result = service.validate(b64Assertion);
		assertFalse(result.isOk());
		assertTrue(result.getErrMsg(), result.getErrMsg().startsWith(errMsg));
	}
}
