/*
 * Turns a base64 SAML assertion into a SAMLValidatorResult by optionally decrypting it with an SP
 * keystore key and then checking it against the IdP signing credential. Settings arrive through
 * setters or config(PropertiesConfiguration); initValidator, run after construction, turns them
 * into the two credential objects that validate later reads. Each validate call builds a fresh
 * SAMLValidator, so only the settings and credentials are shared between calls. Whether a keystore
 * path was set when initValidator ran decides whether later input is treated as encrypted or
 * plain, unless setSpBridgeCredentials replaces the result.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.service.impl;

import cat.gencat.ctti.canigo.arch.core.config.PropertiesConfiguration;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.exception.SAMLAuthenticationException;
import cat.gencat.ctti.canigo.arch.security.saml.authentication.service.SAMLValidationService;
import cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLValidator;
import cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLValidatorResult;
import cat.gencat.ctti.canigo.arch.security.saml.validation.credentials.SAMLIdPFilesystemMetadataCredentials;
import cat.gencat.ctti.canigo.arch.security.saml.validation.credentials.SAMLIdPMetadataCredentials;
import cat.gencat.ctti.canigo.arch.security.saml.validation.credentials.SAMLIdPResourceMetadataCredentials;
import cat.gencat.ctti.canigo.arch.security.saml.validation.credentials.SAMLKeystoreEncryptionCredentials;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.annotation.PostConstruct;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.security.credential.Credential;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of validation service using OpenSAML library tools
 */
public class SAMLValidationServiceOpenSAML implements SAMLValidationService {

    private static final Logger logger = LoggerFactory.getLogger(SAMLValidationServiceOpenSAML.class);

    // Properties
    private String idpEntityId;
    /**
     * Read only when idpMetadaResource is null at initValidator time.
     */
    private String idpMetadaFile;
    /**
     * Takes precedence over idpMetadaFile when both are set.
     */
    private String idpMetadaResource;
    /**
     * Passed to SAMLValidator.validate as the third argument on every call.
     */
    private String spBridgeEntityId;
    /**
     * A non-null path at initValidator time switches validate to the encrypted-assertion path; the
     * pass, alias and key-pass fields are used only then.
     */
    private String spBridgeKeystorePath;
    private String spBridgeKeystorePass;
    private String spBridgeEncryptionKeyAlias;
    private String spBridgeEncryptionKeyPass;
    /**
     * Copied into each new SAMLValidator at the start of validate, so a change through the setter
     * applies to the next call without re-initialising.
     */
    private int extraValidityMinutes;

    // Credentials
    protected SAMLIdPMetadataCredentials idpCredentials;
    /**
     * Null means assertions are read as plain, unencrypted base64; set by initValidator and by
     * setSpBridgeCredentials.
     */
    protected SAMLKeystoreEncryptionCredentials spBridgeCredentials;

    /* Metadata MaxRefreshDelay */
    private long metatadaMaxRefreshDelay;
    /* Metadata MinRefreshDelay */
    private long metatadaMinRefreshDelay;


    /**
     * Fills every setting from saml.* properties but builds no credentials, so values set after
     * initValidator has run do not reach the credential objects.
     */
    public void config(PropertiesConfiguration properties) {
        setIdpEntityId(properties.getProperty("saml.idpEntityId"));
        setIdpMetadaFile(properties.getProperty("saml.idpMetadaFile"));
        setIdpMetadaResource(properties.getProperty("saml.idpMetadaResource"));
        setSpBridgeEntityId(properties.getProperty("saml.spBridgeEntityId"));
        setSpBridgeKeystorePath(properties.getProperty("saml.spBridgeKeystorePath"));
        setSpBridgeKeystorePass(properties.getProperty("saml.spBridgeKeystorePass"));
        setSpBridgeEncryptionKeyAlias(properties.getProperty("saml.spBridgeEncryptionKeyAlias"));
        setSpBridgeEncryptionKeyPass(properties.getProperty("saml.spBridgeEncryptionKeyPass"));
        // Numeric settings fall back to 0 when the property is null or not a plain number, through
        // getPropertyInteger and getPropertyLong.
        setExtraValidityMinutes(getPropertyInteger(properties, "saml.extraValidityMinutes"));
        setMetatadaMaxRefreshDelay(getPropertyLong(properties, "saml.metatada.maxRefreshDelay"));
        setMetatadaMinRefreshDelay(getPropertyLong(properties, "saml.metatada.minRefreshDelay"));
        // toString masks both passwords, so this line logs paths, ids and the key alias but not
        // the secrets.
        logger.info("Configuration done {}", this);
    }

    /**
     * Runs once after construction and replaces both credential fields from the current settings,
     * discarding anything given earlier through setIdpCredentials or setSpBridgeCredentials.
     * validate needs idpCredentials from here, otherwise it fails with a NullPointerException; a
     * checked exception thrown here propagates and stops bean initialisation.
     */
    @PostConstruct
    public void initValidator() throws MetadataProviderException, NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {

        // Initializing OpenSAML is critical
        SAMLValidator.init();

        // Load IdP Metadata
        if (idpMetadaResource != null)
            idpCredentials = new SAMLIdPResourceMetadataCredentials(idpEntityId, idpMetadaResource);
        else
            idpCredentials = new SAMLIdPFilesystemMetadataCredentials(idpEntityId, idpMetadaFile);

        // Delays are set before init() and passed as min then max, the reverse of the order in
        // config; with unparseable properties both are 0.
        idpCredentials.setRefreshDelays(getMetatadaMinRefreshDelay(), getMetatadaMaxRefreshDelay());
        idpCredentials.init();

        // Load keys for assertion decription
        if (spBridgeKeystorePath != null) {
            spBridgeCredentials = new SAMLKeystoreEncryptionCredentials(spBridgeKeystorePath, spBridgeKeystorePass,
                    spBridgeEncryptionKeyAlias, spBridgeEncryptionKeyPass);

            spBridgeCredentials.init();
        } else {
            // No keystore, no decryption key configured, asume no assertion encryption
            spBridgeCredentials = null;
        }
    }

    @Override
    public SAMLValidatorResult validate(String b64Assertion) {

        // A fresh validator per call keeps calls independent; only extraValidityMinutes and the
        // two credential objects carry over between calls.
        try {
            // Create validator
            SAMLValidator sav = new SAMLValidator();
            sav.setExtraValidityMinutes(this.extraValidityMinutes);

            // Get decrypted assertion from encrypted base64
            Assertion assertion = null;
            // The mode is fixed by whether spBridgeCredentials exists, not by the input: with a
            // keystore configured, even a plain assertion is handed to the encrypted-assertion
            // parser.
            if (spBridgeCredentials != null) {
                // Obtain a credential from the SP keystore. This is needed to decrypt the assertion
                Credential encryptionCredential = spBridgeCredentials.getEncryptionCredential();
                EncryptedAssertion encryptedAssertion = sav.getSamlEncryptedAssertionBase64(b64Assertion);
                // Decryption uses the SP key, while the signature check below uses the IdP
                // credential; the two are never swapped.
                assertion = sav.decryptAssertion(encryptedAssertion, encryptionCredential);
            } else {
                // A plain assertion is directly obtained
                assertion = sav.getSamlAssertionBase64(b64Assertion);
            }

            // Obtain a credential from IdP medatada to validade signature (also from assertion)
            Credential signingCredential = idpCredentials.getSigningCredential();
            // The signing credential is requested from idpCredentials on each call rather than
            // kept in a field of this class.
            return sav.validate(assertion, signingCredential, spBridgeEntityId);
        } catch (DecryptionException e) {
            // Both checked OpenSAML failures are rewrapped as SAMLAuthenticationException, a
            // Spring AuthenticationException, keeping the cause; unchecked exceptions from parsing
            // or validation pass through unchanged.
            throw new SAMLAuthenticationException("Can not decrypt assertion", e);
        } catch (org.opensaml.xml.security.SecurityException e) {
            throw new SAMLAuthenticationException("Can not access IdP signing credentials", e);
        }
    }


    /**
     * @return the idpEntityId
     */
    public String getIdpEntityId() {
        return idpEntityId;
    }

    /**
     * @param idpEntityId the idpEntityId to set
     */
    public void setIdpEntityId(String idpEntityId) {
        this.idpEntityId = idpEntityId;
    }

    /**
     * @return the idpMetadaFile
     */
    public String getIdpMetadaFile() {
        return idpMetadaFile;
    }

    /**
     * @param idpMetadaFile the idpMetadaFile to set
     */
    public void setIdpMetadaFile(String idpMetadaFile) {
        this.idpMetadaFile = idpMetadaFile;
    }


    /**
     * @return the idpMetadaResource
     */
    public String getIdpMetadaResource() {
        return idpMetadaResource;
    }

    /**
     * @param idpMetadaResource the idpMetadaResource to set
     */
    public void setIdpMetadaResource(String idpMetadaResource) {
        this.idpMetadaResource = idpMetadaResource;
    }

    /**
     * @return the spBridgeEntityId
     */
    public String getSpBridgeEntityId() {
        return spBridgeEntityId;
    }

    /**
     * @param spBridgeEntityId the spBridgeEntityId to set
     */
    public void setSpBridgeEntityId(String spBridgeEntityId) {
        this.spBridgeEntityId = spBridgeEntityId;
    }

    /**
     * @return the spBridgeKeystorePath
     */
    public String getSpBridgeKeystorePath() {
        return spBridgeKeystorePath;
    }

    /**
     * @param spBridgeKeystorePath the spBridgeKeystorePath to set
     */
    public void setSpBridgeKeystorePath(String spBridgeKeystorePath) {
        this.spBridgeKeystorePath = spBridgeKeystorePath;
    }

    /**
     * @return the spBridgeKeystorePass
     */
    public String getSpBridgeKeystorePass() {
        return spBridgeKeystorePass;
    }

    /**
     * @param spBridgeKeystorePass the spBridgeKeystorePass to set
     */
    public void setSpBridgeKeystorePass(String spBridgeKeystorePass) {
        this.spBridgeKeystorePass = spBridgeKeystorePass;
    }

    /**
     * @return the spBridgeEncryptionKeyAlias
     */
    public String getSpBridgeEncryptionKeyAlias() {
        return spBridgeEncryptionKeyAlias;
    }

    /**
     * @param spBridgeEncryptionKeyAlias the spBridgeEncryptionKeyAlias to set
     */
    public void setSpBridgeEncryptionKeyAlias(String spBridgeEncryptionKeyAlias) {
        this.spBridgeEncryptionKeyAlias = spBridgeEncryptionKeyAlias;
    }

    /**
     * @return the spBridgeEncryptionKeyPass
     */
    public String getSpBridgeEncryptionKeyPass() {
        return spBridgeEncryptionKeyPass;
    }

    /**
     * @param spBridgeEncryptionKeyPass the spBridgeEncryptionKeyPass to set
     */
    public void setSpBridgeEncryptionKeyPass(String spBridgeEncryptionKeyPass) {
        this.spBridgeEncryptionKeyPass = spBridgeEncryptionKeyPass;
    }

    /**
     * @return the extraValidityMinutes
     */
    public int getExtraValidityMinutes() {
        return extraValidityMinutes;
    }

    /**
     * @param extraValidityMinutes the extraValidityMinutes to set
     */
    public void setExtraValidityMinutes(int extraValidityMinutes) {
        this.extraValidityMinutes = extraValidityMinutes;
    }

    /**
     * @return the metatadaMaxRefreshDelay
     */
    public long getMetatadaMaxRefreshDelay() {
        return metatadaMaxRefreshDelay;
    }

    /**
     * @param metatadaMaxRefreshDelay the metatadaMaxRefreshDelay to set
     */
    public void setMetatadaMaxRefreshDelay(long metatadaMaxRefreshDelay) {
        this.metatadaMaxRefreshDelay = metatadaMaxRefreshDelay;
    }

    /**
     * @return the metatadaMinRefreshDelay
     */
    public long getMetatadaMinRefreshDelay() {
        return metatadaMinRefreshDelay;
    }

    /**
     * @param metatadaMinRefreshDelay the metatadaMinRefreshDelay to set
     */
    public void setMetatadaMinRefreshDelay(long metatadaMinRefreshDelay) {
        this.metatadaMinRefreshDelay = metatadaMinRefreshDelay;
    }

    /**
     * @return the idpCredentials
     */
    public SAMLIdPMetadataCredentials getIdpCredentials() {
        return idpCredentials;
    }

    /**
     * @param idpCredentials the idpCredentials to set
     */
    public void setIdpCredentials(SAMLIdPMetadataCredentials idpCredentials) {
        // Overwritten when initValidator runs, so a replacement set before then is lost; set after
        // it, it is used from the next validate call.
        this.idpCredentials = idpCredentials;
    }

    /**
     * @return the spBridgeCredentials
     */
    public SAMLKeystoreEncryptionCredentials getSpBridgeCredentials() {
        return spBridgeCredentials;
    }

    /**
     * @param spBridgeCredentials the spBridgeCredentials to set
     */
    public void setSpBridgeCredentials(SAMLKeystoreEncryptionCredentials spBridgeCredentials) {
        // Setting null after initialisation switches validate to the plain-assertion path.
        this.spBridgeCredentials = spBridgeCredentials;
    }


    /**
     * Example: "300000" gives 300000, while "5m", " 5" or null give 0, since Long.valueOf throws
     * NumberFormatException for each; a value beyond the long range also gives 0.
     */
    private long getPropertyLong(PropertiesConfiguration propertiesConfiguration, String propertyName) {

        try {
            return Long.valueOf(propertiesConfiguration.getProperty(propertyName)).longValue();
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * Same rule for int: "10" gives 10, while "ten", null or a value above 2147483647 gives 0.
     */
    private int getPropertyInteger(PropertiesConfiguration propertiesConfiguration, String propertyName) {

        try {
            return Integer.valueOf(propertiesConfiguration.getProperty(propertyName)).intValue();
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }


    /**
     * Both passwords are replaced by the literal [PROTECTED]; every other setting is printed as
     * is, and this is the text config logs.
     */
    @Override
    public String toString() {

        return "SAMLValidationServiceOpenSAML [idpEntityId=" + idpEntityId
                + ", idpMetadaFile=" + idpMetadaFile + ", idMetadaResource=" + idpMetadaResource
                + ", spBridgeEntityId=" + spBridgeEntityId
                + ", spBridgeKeystorePath=" + spBridgeKeystorePath
                + ", spBridgeKeystorePass=[PROTECTED], spBridgeEncryptionKeyAlias=" + spBridgeEncryptionKeyAlias
                + ", spBridgeEncryptionKeyPass=[PROTECTED], extraValidityMinutes=" + extraValidityMinutes
                + ", metatadaMaxRefreshDelay=" + metatadaMaxRefreshDelay + ", metatadaMinRefreshDelay=" + metatadaMinRefreshDelay + "]";
    }

}
