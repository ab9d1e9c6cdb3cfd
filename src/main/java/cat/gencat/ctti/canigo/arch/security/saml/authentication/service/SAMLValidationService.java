package cat.gencat.ctti.canigo.arch.security.saml.authentication.service;

import cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLValidatorResult;

/**
 * Service for SAML Assertion decryption and validation
 */ 
public interface SAMLValidationService {

    /**
     * Takes the base64 assertion text and returns the validator's result for it.
     */
    SAMLValidatorResult validate(String b64Assertion);
}
