/*
 * SP decryption credential from a keystore file: the constructor only stores the settings, and
 * init loads the keystore and builds a resolver for the one configured alias.
 * getEncryptionCredential must come after init, because the resolver is null before it.
 */
package cat.gencat.ctti.canigo.arch.security.saml.validation.credentials;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collections;

import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.SecurityException;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.credential.KeyStoreCredentialResolver;
import org.opensaml.xml.security.criteria.EntityIDCriteria;

/**
 * The SP's private key, from a keystore file, that decrypts the assertions encrypted for it.
 */
public class SAMLKeystoreEncryptionCredentials {

    private final String keystorePath;
    private final String keystorePass;
    private final String keyAlias;
    private final String keyPass;
    private KeyStoreCredentialResolver credentialResolver;

    public SAMLKeystoreEncryptionCredentials(String keystorePath, String keystorePass, String keyAlias, String keyPass) {
        this.keystorePath = keystorePath;
        this.keystorePass = keystorePass;
        this.keyAlias = keyAlias;
        this.keyPass = keyPass;
    }

    /**
     * Loads the keystore, JKS or PKCS12.
     */
    public void init() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keystorePath)) {
            // A null keystorePass goes to load as a null password instead of failing on
            // toCharArray.
            keystore.load(in, keystorePass == null ? null : keystorePass.toCharArray());
        }
        // The only alias this resolver can unlock is keyAlias, with keyPass as its key password.
        credentialResolver = new KeyStoreCredentialResolver(keystore, Collections.singletonMap(keyAlias, keyPass));
    }

    public Credential getEncryptionCredential() throws SecurityException {
        // The resolver matches the entity ID criterion against keystore aliases, which is why
        // keyAlias serves as the ID.
        return credentialResolver.resolveSingle(new CriteriaSet(new EntityIDCriteria(keyAlias)));
    }
}
