package cat.gencat.ctti.canigo.arch.security.rest.authentication.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;

/**
 * Authenticates the user of a REST request.
 */
public interface AuthenticationService {

    /**
     * Authenticates with the credentials that the request holds, or throws an AuthenticationException.
     */
    Authentication authenticate(HttpServletRequest request, HttpServletResponse response);
}
