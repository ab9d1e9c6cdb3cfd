package cat.gencat.ctti.canigo.arch.security.saml.validation;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.encryption.InlineEncryptedKeyResolver;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.keyinfo.StaticKeyInfoCredentialResolver;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Element;

/**
 * Reads a Base64 SAML 2 assertion, decrypts it when it comes encrypted, and checks its signature,
 * validity window and audience with OpenSAML.
 */
public class SAMLValidator {

    private static boolean initialized;

    private static final BasicParserPool parserPool = new BasicParserPool();

    /**
     * Minutes that widen the assertion's validity window on both sides.
     */
    private int extraValidityMinutes;

    /**
     * Bootstraps OpenSAML. Only the first call does the work.
     */
    public static synchronized void init() {
        if (!initialized) {
            try {
                DefaultBootstrap.bootstrap();
            } catch (ConfigurationException e) {
                throw new IllegalStateException("OpenSAML can not be initialized", e);
            }
            initialized = true;
        }
    }

    public Assertion getSamlAssertionBase64(String b64Assertion) {
        return (Assertion) unmarshall(b64Assertion);
    }

    public EncryptedAssertion getSamlEncryptedAssertionBase64(String b64Assertion) {
        return (EncryptedAssertion) unmarshall(b64Assertion);
    }

    /**
     * The encrypted key travels inside the encrypted data, and the SP's credential opens it.
     */
    public Assertion decryptAssertion(EncryptedAssertion encryptedAssertion, Credential credential) throws DecryptionException {
        Decrypter decrypter = new Decrypter(null, new StaticKeyInfoCredentialResolver(credential),
                new InlineEncryptedKeyResolver());
        // A document of its own lets the signature find the assertion's ID afterwards.
        decrypter.setRootInNewDocument(true);
        return decrypter.decrypt(encryptedAssertion);
    }

    /**
     * Checks, in this order, the signature, the validity window and the audience. The first check
     * that fails gives the result's error message.
     */
    public SAMLValidatorResult validate(Assertion assertion, Credential signingCredential, String spEntityId) {
        if (assertion.getSignature() == null) {
            return new SAMLValidatorResult("Assertion is not signed");
        }
        try {
            new SAMLSignatureProfileValidator().validate(assertion.getSignature());
            new SignatureValidator(signingCredential).validate(assertion.getSignature());
        } catch (ValidationException e) {
            return new SAMLValidatorResult("Assertion signature is not valid: " + e.getMessage());
        }

        Conditions conditions = assertion.getConditions();
        if (conditions == null) {
            return new SAMLValidatorResult("Assertion has no conditions");
        }
        DateTime now = new DateTime();
        if (conditions.getNotBefore() != null && now.isBefore(conditions.getNotBefore().minusMinutes(extraValidityMinutes))) {
            return new SAMLValidatorResult("Assertion is not valid yet");
        }
        if (conditions.getNotOnOrAfter() != null && !now.isBefore(conditions.getNotOnOrAfter().plusMinutes(extraValidityMinutes))) {
            return new SAMLValidatorResult("Assertion has expired");
        }
        boolean audienceOk = conditions.getAudienceRestrictions().stream()
                .flatMap(restriction -> restriction.getAudiences().stream())
                .anyMatch(audience -> audience.getAudienceURI().equals(spEntityId));
        if (!audienceOk) {
            return new SAMLValidatorResult("Assertion audience is not " + spEntityId);
        }
        return new SAMLValidatorResult(assertion);
    }

    private XMLObject unmarshall(String b64Xml) {
        try {
            Element element = parserPool.parse(new ByteArrayInputStream(Base64.getDecoder().decode(b64Xml)))
                    .getDocumentElement();
            return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a SAML element in Base64", e);
        }
    }

    /**
     * @param extraValidityMinutes the extraValidityMinutes to set
     */
    public void setExtraValidityMinutes(int extraValidityMinutes) {
        this.extraValidityMinutes = extraValidityMinutes;
    }
}
