/*
 * Abstract base for Spring Security providers that accept SAMLAuthenticationToken and check its
 * assertion with an injected SAMLValidationService. Subclasses implement authenticate and call
 * validateSamlAssertion, which takes the credentials string, validates it and stores the validator
 * result as the token's details before returning it. Messages come from Spring Security's default
 * accessor until a MessageSource is injected. afterPropertiesSet only delegates to a hook that
 * subclasses may override.
 */
package cat.gencat.ctti.canigo.arch.security.provider.saml;

import cat.gencat.ctti.canigo.arch.security.saml.authentication.exception.SAMLAuthenticationException;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.service.SAMLValidationService;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.token.SAMLAuthenticationToken;
import cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLValidatorResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.core.Ordered;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.SpringSecurityMessageSource;
import org.springframework.util.Assert;

abstract class SAMLAuthenticationBaseProvider implements Ordered, AuthenticationProvider, InitializingBean, MessageSourceAware {

	protected final static Logger logger = LoggerFactory.getLogger(SAMLAuthenticationBaseProvider.class);

	private MessageSourceAccessor messages = SpringSecurityMessageSource.getAccessor();
	
	/**
	 * Default order until setOrder is called; Spring sorts Ordered beans by this value, lower
	 * first.
	 */
	private int order = -1;
	
	/**
	 * Optional bean, so the provider can be created without a validation service;
	 * validateSamlAssertion then has no service to call.
	 */
	@Autowired(required=false)
    @Qualifier(value = "samlValidationService")
	private SAMLValidationService samlValidationService;
	
	@Override
	public boolean supports(Class<?> authentication) {
		// Accepts SAMLAuthenticationToken and any subclass of it, so the manager hands only those
		// tokens to this provider.
		return SAMLAuthenticationToken.class.isAssignableFrom(authentication);
	}

	@Override
	public void setMessageSource(MessageSource messageSource) {
		this.messages = new MessageSourceAccessor(messageSource);
	}

	@Override
	public void afterPropertiesSet() {
	
	    doAfterPropertiesSet();
	}

	protected void doAfterPropertiesSet() {
		logger.info("doAfterPropertiesSet");
	}

	protected SAMLValidatorResult validateSamlAssertion(Authentication authentication) {
		// The type check sits outside the try block, so a wrong token type ends with the
		// assertion's own exception and is not wrapped.
		Assert.isInstanceOf(SAMLAuthenticationToken.class, authentication,
				
                messages.getMessage("SAMLAuthenticationProvider.onlySupports",
                    "Only SAMLAuthenticationToken is supported"));
		
		SAMLValidatorResult validationResult = null;
		try {
			// The credentials must be a String holding the assertion; any other type fails the
			// cast and ends in the catch below.
			String b64Assertion = (String) authentication.getCredentials();
			validationResult = samlValidationService.validate(b64Assertion);
			if(!validationResult.isOk()) {
				// This exception is thrown inside the try, so the catch wraps it too: callers get
				// "Assertion validation failed" with the validator message only in the cause.
				throw new SAMLAuthenticationException(validationResult.getErrMsg());
			} else {
				((SAMLAuthenticationToken) authentication).setDetails(validationResult);
				return validationResult;
			}
		} catch(Exception e) {
			throw new SAMLAuthenticationException("Assertion validation failed", e);
		}
	}
	
	@Override
	public int getOrder() {
		return order;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}

}
