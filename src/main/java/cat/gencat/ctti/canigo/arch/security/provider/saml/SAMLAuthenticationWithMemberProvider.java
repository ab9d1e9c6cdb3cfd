package cat.gencat.ctti.canigo.arch.security.provider.saml;

import cat.gencat.ctti.canigo.arch.security.saml.authentication.token.SAMLAuthenticationToken;
import cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLValidatorResult;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Named;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

/**
 * SAML AuthenticationProvider. If the assertion gets validated OK, an
 * Authentication with the following details is
 * generated:  
 * - SAMLValidatorResult: This object contains information about the authenticated subject  
 * - List<GrantedAuthorities>: Values get extracted from groupMembership SAML response attribute  
 * - List<String> eduPersonPrincipalName : SAML response attribute  
 * - Credentials: The SAML assertion 
 *   
 * Successful authentications take the user name from the attribute "eduPersonPrincipalName".
 */
@Component
@Named("samlAuthenticationWithMemberProvider")
public class SAMLAuthenticationWithMemberProvider extends SAMLAuthenticationBaseProvider {

	public SAMLAuthenticationWithMemberProvider() {}

	@Override
	public Authentication authenticate(final Authentication authentication) {
		// Throws SAMLAuthenticationException when validation fails, so no authenticated token is
		// built in that case.
		SAMLValidatorResult validationResult = validateSamlAssertion(authentication);
		// Create user authenticated when SAML assertion is OK...
		return createSuccessAuthentication(validationResult, authentication);
	}

	@SuppressWarnings("unchecked")
	protected Authentication createSuccessAuthentication(SAMLValidatorResult validationResult,
			Authentication authentication) {

		// The unchecked cast expects "groupMembership" to be a List<String>. Each entry becomes
		// one authority as it stands, e.g. ["admin", "users"] gives two authorities.
		List<GrantedAuthority> grantedAuthorities = new LinkedList<>();
		
		// Create Granted Authorities and fill with SAMLResponce attribute "groupMembership"
		((List<String>) validationResult.getAttributes().getOrDefault("groupMembership", Collections.emptyList())).forEach(member -> {
			grantedAuthorities.add(new SimpleGrantedAuthority(member));
		});

		// The new token keeps the original assertion as its credentials.
		Object credentials = authentication.getCredentials();
		
		// Create a new SAMLAuthenticatedToken with the grantedAuthorities before created + SAMLValidatorResult subject + credentials created before!
		SAMLAuthenticationToken result = new SAMLAuthenticationToken(grantedAuthorities, validationResult.getSubject(),
				credentials);	

		
		String nifFriendlyName = "eduPersonPrincipalName";
	
		// Only the first value counts: ["a@x", "b@x"] gives "a@x". If the attribute is absent, the
		// username is null.
		String username = (validationResult.getAttributes().get(nifFriendlyName) != null) ? (String) ((List<?>) validationResult.getAttributes().get(nifFriendlyName)).get(0) : null;
		// SAML gives no password, so the username stands in for it.
		String password = username;
		boolean enabled = true;
		boolean accountNonExpired = true;
		boolean credentialsNonExpired = true;
		boolean accountNonLocked = true;
	
		SAMLUser samlUser = new SAMLUser(username, password, enabled, accountNonExpired, credentialsNonExpired,
				accountNonLocked, grantedAuthorities);
		
		// The full validation result goes with the user, so later steps can read its attributes.
		samlUser.setValidationData(validationResult);
		
		result.setDetails(samlUser);

		// The details are a SAMLUser, and the controller looks for that type before building the
		// JWT.
		return result;
	}

}
