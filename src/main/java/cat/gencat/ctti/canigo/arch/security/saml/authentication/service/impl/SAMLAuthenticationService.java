/*
 * Pulls a SAML assertion out of request attributes, wraps it in a SAMLAuthenticationToken and
 * hands it to the Spring AuthenticationManager, returning whatever that manager decides. The
 * assertion is looked up only when a separate marker attribute is present, and it is trimmed, with
 * blank or missing values becoming an empty string.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.service.impl;

import cat.gencat.ctti.canigo.arch.security.rest.authentication.service.AuthenticationService;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.service.SAMLValidationService;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.token.SAMLAuthenticationToken;

import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;

/**
 * Implementation of strong authentication through a SAML assertion
 */
public class SAMLAuthenticationService implements AuthenticationService {

    private static final Logger logger = LoggerFactory.getLogger(SAMLAuthenticationService.class);

    public static final String SAML_ASSERTION_REQUEST_ATTR = "samlAssertionRequestAttr";

    private String credentialsInBodyParameter = "credentialsInBody";
    private String assertionRequestAttr = SAML_ASSERTION_REQUEST_ATTR;
    /**
     * Only stored and exposed through the getter and setter; nothing in this class reads it.
     */
    private String tokenResponseHeaderName;

    @Autowired(required = false)
    @Qualifier("samlValidationService")
    private SAMLValidationService samlValidationService;

    @Autowired
    @Lazy
    private AuthenticationManager authenticationManager;

    @Override
    public Authentication authenticate(HttpServletRequest request, HttpServletResponse response) {

        String b64Assertion = obtainAssertion(request);
        if (logger.isDebugEnabled()){
            logger.debug("Authenticate whith SAML assertion");
        }

        SAMLAuthenticationToken authRequest = new SAMLAuthenticationToken(b64Assertion);
        // An empty assertion is still passed on; whether it is rejected depends on the provider
        // that handles SAMLAuthenticationToken.
        return authenticationManager.authenticate(authRequest);
    }

    public boolean isAuthRequest(HttpServletRequest request) {
		return false;
    }

    @PostConstruct
    public void  checkProperties() {}

    protected String obtainAssertion(HttpServletRequest request) {

        // Example: marker attribute present and assertion attribute "  abc " gives "abc"; marker
        // absent gives "" whatever the assertion attribute holds.
        String assertion = "";
        if (request.getAttribute(credentialsInBodyParameter) != null) {
            // Objects.toString with a default turns a missing assertion attribute into "" instead
            // of "null".
            assertion = Objects.toString(request.getAttribute(assertionRequestAttr), "");

        }

        return Strings.isBlank(assertion) ? "" : assertion.trim();
    }

    /**
     * @return the tokenResponseHeaderName
     */
    public String getTokenResponseHeaderName() {
        return tokenResponseHeaderName;
    }

    /**
     * @param tokenResponseHeaderName the tokenResponseHeaderName to set
     */
    public void setTokenResponseHeaderName(String tokenResponseHeaderName) {
        this.tokenResponseHeaderName = tokenResponseHeaderName;
    }

}
