/*
 * IdP signing credentials read from metadata at a file-system path, which the parent class loads
 * on init and resolves by entity ID.
 */
package cat.gencat.ctti.canigo.arch.security.saml.validation.credentials;

import java.io.File;

import org.opensaml.saml2.metadata.provider.FilesystemMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;

/**
 * IdP credentials from a metadata file.
 */
public class SAMLIdPFilesystemMetadataCredentials extends SAMLIdPMetadataCredentials {

    public SAMLIdPFilesystemMetadataCredentials(String entityId, String metadataFile) throws MetadataProviderException {
        super(entityId, new FilesystemMetadataProvider(new File(metadataFile)));
    }
}
