/*
 * Spring configuration that builds the SAML beans from PropertiesConfiguration: the validation
 * service, the authentication service with its response header name, a ProviderManager around the
 * scanned member provider, and the JWT handler with a fixed claims selector and enforcer. The
 * component scan brings in the controller's and provider's packages, whose beans receive these.
 * Missing or malformed properties surface when the context starts; for example, jwt.expiration
 * must parse as a long.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.config;

import cat.gencat.ctti.canigo.arch.core.config.PropertiesConfiguration;
import cat.gencat.ctti.canigo.arch.security.provider.saml.SAMLAuthenticationWithMemberProvider;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.claims.enforce.impl.SAMLJwtTokenClaimsEnforcerMail;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.claims.select.impl.SAMLJwtTokenClaimsSelectorMailNomCognoms;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.controller.SAMLAuthController;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.jwt.SAMLJwtTokenHandler;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.service.impl.SAMLAuthenticationService;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.service.impl.SAMLValidationServiceOpenSAML;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * SAML authentication configuration: joins the validation service, the authentication service,
 * the provider, the JWT handler and the controller. It goes with AppConfig, which gives the
 * properties.
 */
@Configuration
@EnableWebMvc
@ComponentScan(basePackageClasses = { SAMLAuthController.class, SAMLAuthenticationWithMemberProvider.class })
public class SAMLConfig {

	/**
	 * Configured from the saml.* properties before its @PostConstruct initValidator runs.
	 */
	@Bean
	public SAMLValidationServiceOpenSAML samlValidationService(PropertiesConfiguration properties) {
		SAMLValidationServiceOpenSAML samlValidationService = new SAMLValidationServiceOpenSAML();
		samlValidationService.config(properties);
		return samlValidationService;
	}

	@Bean
	public SAMLAuthenticationService samlAuthenticationService(PropertiesConfiguration properties) {
		SAMLAuthenticationService samlAuthenticationService = new SAMLAuthenticationService();
		// The header that carries the issued token in the response; the controller test checks
		// that it equals the token in the body.
		samlAuthenticationService.setTokenResponseHeaderName(properties.getProperty("saml.tokenResponseHeaderName"));
		return samlAuthenticationService;
	}

	@Bean
	public AuthenticationManager authenticationManager(SAMLAuthenticationWithMemberProvider provider) {
		// A single provider, so every authentication goes to it; if it does not support the token
		// type, ProviderManager throws ProviderNotFoundException.
		return new ProviderManager(provider);
	}

	@Bean
	public SAMLJwtTokenHandler samlJwtTokenHandler(PropertiesConfiguration properties) {
		SAMLJwtTokenHandler samlJwtTokenHandler = new SAMLJwtTokenHandler();
		// Selector and enforcer are fixed here rather than read from properties; the controller
		// test relies on the enforcer refusing an assertion without email.
		samlJwtTokenHandler.setSelector(new SAMLJwtTokenClaimsSelectorMailNomCognoms());
		samlJwtTokenHandler.setEnforcer(new SAMLJwtTokenClaimsEnforcerMail());
		samlJwtTokenHandler.setSecret(properties.getProperty("jwt.secret"));
		// Long.parseLong throws NumberFormatException when jwt.expiration is absent or not
		// numeric, and that stops the context from starting.
		samlJwtTokenHandler.setExpiration(Long.parseLong(properties.getProperty("jwt.expiration")));
		return samlJwtTokenHandler;
	}
}
