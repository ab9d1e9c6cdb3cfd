package cat.gencat.ctti.canigo.arch.security.saml.validation.credentials;

import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.provider.AbstractReloadingMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.security.MetadataCriteria;
import org.opensaml.security.MetadataCredentialResolver;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.SecurityException;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.criteria.EntityIDCriteria;
import org.opensaml.xml.security.criteria.UsageCriteria;

/**
 * The IdP's signing credential, read from its metadata. Subclasses say where the metadata is.
 */
public abstract class SAMLIdPMetadataCredentials {

    private final String entityId;
    private final AbstractReloadingMetadataProvider metadataProvider;
    /**
     * One for the provider: each resolver registers itself with the provider to drop its cache on
     * reload.
     */
    private final MetadataCredentialResolver credentialResolver;

    protected SAMLIdPMetadataCredentials(String entityId, AbstractReloadingMetadataProvider metadataProvider) {
        this.entityId = entityId;
        this.metadataProvider = metadataProvider;
        this.credentialResolver = new MetadataCredentialResolver(metadataProvider);
    }

    /**
     * Milliseconds between metadata reloads. 0 keeps the library's default.
     */
    public void setRefreshDelays(long minRefreshDelay, long maxRefreshDelay) {
        if (minRefreshDelay > 0) {
            metadataProvider.setMinRefreshDelay((int) minRefreshDelay);
        }
        if (maxRefreshDelay > 0) {
            metadataProvider.setMaxRefreshDelay(maxRefreshDelay);
        }
    }

    /**
     * Loads the metadata.
     */
    public void init() throws MetadataProviderException {
        metadataProvider.setParserPool(new BasicParserPool());
        metadataProvider.initialize();
    }

    /**
     * The signing key of this IdP entity, as its metadata gives it.
     */
    public Credential getSigningCredential() throws SecurityException {
        CriteriaSet criteria = new CriteriaSet(new EntityIDCriteria(entityId));
        criteria.add(new MetadataCriteria(IDPSSODescriptor.DEFAULT_ELEMENT_NAME, SAMLConstants.SAML20P_NS));
        criteria.add(new UsageCriteria(UsageType.SIGNING));
        return credentialResolver.resolveSingle(criteria);
    }
}
