/*
 * Checks obtainAssertion on a bare request: the assertion attribute on its own yields an empty
 * string, while with credentialsInBody present the value is trimmed.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.service.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Test class for how SAMLAuthenticationService reads the assertion from the request.
 */
public class SAMLAuthenticationServiceTest {

	@Test
	public void obtainAssertionTakesTrimmedBodyAssertionOnlyWhenFlagged() {
		SAMLAuthenticationService service = new SAMLAuthenticationService();
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setAttribute(SAMLAuthenticationService.SAML_ASSERTION_REQUEST_ATTR, "  abc\n");
		assertEquals("", service.obtainAssertion(request));
		// With credentialsInBody set, the attribute is trimmed: the spaces and newline around abc
		// are dropped, and a space-and-tab value becomes empty.
		request.setAttribute("credentialsInBody", false);
		assertEquals("abc", service.obtainAssertion(request));
		request.setAttribute(SAMLAuthenticationService.SAML_ASSERTION_REQUEST_ATTR, " \t");
		assertEquals("", service.obtainAssertion(request));
	}
}
