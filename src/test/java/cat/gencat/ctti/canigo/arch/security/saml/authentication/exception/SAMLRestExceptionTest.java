package cat.gencat.ctti.canigo.arch.security.saml.authentication.exception;

import org.junit.Test;

/**
 * Test class for the SAML exception classes.
 */
public class SAMLRestExceptionTest {

	/**
	 * Test {@link SAMLAuthenticationException} instantiation.
	 */
	@Test(expected = SAMLAuthenticationException.class)
	public void testSAMLAuthenticationException() {
		// These test methods declare no throws clause, so each exception type must be unchecked
		// for this class to compile.
		throw new SAMLAuthenticationException("SAMLAuthenticationException");
	}
	
	/**
	 * Test {@link SAMLAuthenticationException} instantiation with a cause.
	 */
	@Test(expected = SAMLAuthenticationException.class)
	public void testSAMLAuthenticationExceptionThrowable() {
		// Covers the constructor that takes a cause alongside the message.
		throw new SAMLAuthenticationException("SAMLAuthenticationException", new Throwable());
	}	
	
	/**
	 * Test {@link SAMLJwtTokenClaimsEnforceException} instantiation.
	 */
	@Test(expected = SAMLJwtTokenClaimsEnforceException.class)
	public void testSAMLJwtTokenClaimsEnforceException() {
		throw new SAMLJwtTokenClaimsEnforceException("SAMLJwtTokenClaimsEnforceException");
	}
	
	/**
	 * Test {@link SAMLNotConfiguredException} instantiation.
	 */
	@Test(expected = SAMLNotConfiguredException.class)
	public void testSAMLNotConfiguredException() {
		throw new SAMLNotConfiguredException("SAMLNotConfiguredException");
	}
}
