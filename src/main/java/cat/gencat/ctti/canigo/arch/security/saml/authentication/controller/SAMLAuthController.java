/*
 * REST endpoint that turns a SAML assertion into a JWT. A POST to PATH_AUTH_SAML_TOKEN first
 * checks that both optional beans exist, then copies any assertion from the body into request
 * attributes and lets the authentication service authenticate the request. The authenticated
 * details, or a user built from the Authentication, go to the token handler. The token is returned
 * in the response body and, when the service names a header, also set in that header.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.controller;

import static cat.gencat.ctti.canigo.arch.security.saml.authentication.constants.SAMLConstants.PATH_AUTH_SAML_TOKEN;

import cat.gencat.ctti.canigo.arch.security.provider.saml.SAMLUser;
import cat.gencat.ctti.canigo.arch.security.rest.authentication.dto.JwtAuthenticationResponseDto;
import cat.gencat.ctti.canigo.arch.security.rest.authentication.service.AuthenticationService;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.dto.SAMLAuthenticationRequestDto;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.exception.SAMLNotConfiguredException;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.jwt.SAMLJwtTokenHandler;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.service.impl.SAMLAuthenticationService;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The authentication controller is responsible for authenticating the user and
 * issuing a JSON Web Token if the provided credentials are valid
 *
 */
@RestController
public class SAMLAuthController {

    private static final Logger logger = LoggerFactory.getLogger(SAMLAuthController.class);
    
    /**
     * Password given to users built in getDefaultUser, since SAML authentication has no password.
     */
    private static final String NO_PASSWORDS_IN_SAML_AUTHENTICATION = ""; 

    /**
     * Both beans are optional so the application starts without SAML; checkAllProperties rejects
     * requests until they are defined.
     */
    @Autowired(required = false) 
    @Qualifier(value = "samlAuthenticationService")
    private AuthenticationService samlAuthenticationService;
    
    @Autowired(required = false) 
    private SAMLJwtTokenHandler jwtTokenHandler;
    
    @PostMapping(value = PATH_AUTH_SAML_TOKEN, produces = "application/json")
	public JwtAuthenticationResponseDto getAuthToken(final HttpServletRequest request, final HttpServletResponse response,
			@RequestBody(required=false) SAMLAuthenticationRequestDto samlAuthenticationRequestDto) {
    	
    
    	// Must run first: the fields used below are dereferenced without other null checks.
    	checkAllProperties();
    	
    	
    	// Stays null when there is no body or no assertion in it; the service then authenticates
    	// from the request alone.
    	String b64Assertion = null;
    	// only to get b64Assertion
    	if(samlAuthenticationRequestDto != null)
    		b64Assertion = samlAuthenticationRequestDto.getB64Assertion();
    	
    	if (logger.isDebugEnabled()) {
    		// Logs only whether an assertion arrived, never its content.
    		logger.debug("b64Assertion present : {}", b64Assertion != null);
        }
    	
    	if(b64Assertion !=null) {
    		
    		// Means this is RequestBody and should be asked to authenticationService
    		request.setAttribute("credentialsInBody", true);
    		// Both attributes must be set before authenticate below, which reads the request.
    		request.setAttribute("samlAssertionRequestAttr", b64Assertion);
    	}

    	Authentication authentication = samlAuthenticationService.authenticate(request, response);
    	
    	
    	Object details  = authentication.getDetails();
    	
    	User user = null;
    	
    	
		 // Details set by SAMLAuthenticationWithMemberProvider are a SAMLUser and are used as is,
		 // keeping its validation data.
		 if (details instanceof SAMLUser) {
		    user = (SAMLUser)authentication.getDetails();
		 } else {
			  
			 // Any other details, including null, lead to a User rebuilt from the principal and
			 // authorities.
			 user = getDefaultUser(authentication); 
		    
		 }
		
		String token = this.jwtTokenHandler.generateToken(user);
		
		setHeaderInResponse(response, token);
		
		// The token goes in the JSON body whether or not a header was also set.
		return new JwtAuthenticationResponseDto(token);
    }

	/**
	 * Builds a User without password from the authentication.
	 * @param authentication
	 */
	private User getDefaultUser(Authentication authentication) {
		
		User user = null;
		// The principal must be a String here; another type fails the cast.
		String principal= (String)authentication.getPrincipal();
		
		String password = NO_PASSWORDS_IN_SAML_AUTHENTICATION; 
		
		 
		Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
		 
		
		Object details  = authentication.getDetails();
		
		// When the details are a UserDetails, its four account flags are copied; otherwise the
		// shorter User constructor is used.
		if (details instanceof UserDetails) {
		    boolean enabled = ((UserDetails)details).isEnabled();
		    boolean credentialsNonExpired = ((UserDetails)details).isCredentialsNonExpired();
		    boolean accountNonExpired = ((UserDetails)details).isAccountNonExpired();
		    boolean accountNonLocked = ((UserDetails)details).isAccountNonLocked();
		    user = new User(principal, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
		} else {
			user = new User(principal, password, authorities);
		}
		return user;
		
	}
    
    /**
     * set header with JWT token in the response
     * 
     * @param response
     * @param token
     */
  
    public void setHeaderInResponse(final HttpServletResponse response, final String token) {
    	
   		// Only a SAMLAuthenticationService can name the header; any other service implementation
   		// gives null, so no header is set.
   		String header = ( samlAuthenticationService instanceof  SAMLAuthenticationService) ? ((SAMLAuthenticationService) samlAuthenticationService).getTokenResponseHeaderName() : null;
		if(header!=null) {
			response.setHeader(header, token);
		}
    }

    /**
	 * Check if all necessary Beans have been defined, if not throw SAMLNotConfiguredException.
	 */
	private void checkAllProperties() {
		// The service is checked before the token handler, so when both are missing the message
		// names the service.
		if (this.samlAuthenticationService == null) {
			throw new SAMLNotConfiguredException("samlAuthenticationService is null. Please, be sure it is defined!");
		}
		if (this.jwtTokenHandler == null) {
			throw new SAMLNotConfiguredException("samlJwtTokenHandler is null. Please, be sure it is defined!");
		}
	}

}
