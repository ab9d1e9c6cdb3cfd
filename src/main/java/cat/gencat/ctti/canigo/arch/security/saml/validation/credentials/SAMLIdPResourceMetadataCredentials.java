/*
 * IdP signing credentials read from classpath metadata, which a resource-backed provider loads and
 * refreshes.
 */
package cat.gencat.ctti.canigo.arch.security.saml.validation.credentials;

import java.util.Timer;

import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.saml2.metadata.provider.ResourceBackedMetadataProvider;
import org.opensaml.util.resource.ClasspathResource;
import org.opensaml.util.resource.ResourceException;

/**
 * IdP credentials from a metadata resource on the classpath, e.g. "/idp-metadata.xml".
 */
public class SAMLIdPResourceMetadataCredentials extends SAMLIdPMetadataCredentials {

    public SAMLIdPResourceMetadataCredentials(String entityId, String metadataResource) throws MetadataProviderException {
        // The Timer runs as a daemon, so its refresh task does not keep the JVM alive.
        super(entityId, new ResourceBackedMetadataProvider(new Timer(true), classpathResource(metadataResource)));
    }

    /**
     * Static, so it can run inside the super call; it turns ResourceException into the
     * MetadataProviderException that the constructor declares.
     */
    private static ClasspathResource classpathResource(String metadataResource) throws MetadataProviderException {
        try {
            return new ClasspathResource(metadataResource);
        } catch (ResourceException e) {
            throw new MetadataProviderException(e);
        }
    }
}
