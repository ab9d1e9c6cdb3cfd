/*
 * Both entry points go through credential(), which bootstraps OpenSAML and loads the key pair on
 * the first call only, then caches it in a static field shared by writeMetadata and issue. main
 * writes the metadata first and then issues, so the metadata carries the certificate of the same
 * key that signs. issue builds the assertion from OpenSAML builders, marshals it to DOM before
 * Signer.signObject, since signing works on that DOM, and only then may encrypt the signed
 * assertion with an AES-128 key that is wrapped with RSA-OAEP and placed inline.
 */
package stub.idp;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.encryption.Encrypter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.encryption.EncryptionConstants;
import org.opensaml.xml.encryption.EncryptionParameters;
import org.opensaml.xml.encryption.KeyEncryptionParameters;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLConstants;
import org.opensaml.xml.util.XMLHelper;

/**
 * Stand-in for the identity provider, a sign-in service that is not rebuilt here. From its own key
 * pair in stubs/keys/idp.p12 it writes its metadata, and it issues SAML 2 assertions made from its
 * arguments, signed with its key and, given the SP's certificate, encrypted for the SP.
 * <p>
 * Usage: IdentityProvider subject audience fromMinutes toMinutes [name=value[,value...] ...]<br>
 * The validity window runs from now plus fromMinutes to now plus toMinutes. -Didp.metadata=FILE
 * says where the metadata goes (target/classes/idp-metadata.xml), -Didp.encryptFor=FILE names the
 * SP's DER certificate to encrypt for. It prints the assertion as Base64 on one line.
 */
public class IdentityProvider {

    public static final String ENTITY_ID = "urn:example:idp";

    public static final String METADATA = "target/classes/idp-metadata.xml";

    private static final String KEYSTORE = "stubs/keys/idp.p12";

    private static final char[] PASSWORD = "changeit".toCharArray();

    private static BasicX509Credential credential;

    public static void main(String[] args) throws Exception {
        writeMetadata(System.getProperty("idp.metadata", METADATA));
        System.out.println(issue(System.getProperty("idp.encryptFor"), args[0], args[1], Integer.parseInt(args[2]),
                Integer.parseInt(args[3]), Arrays.copyOfRange(args, 4, args.length)));
    }

    /**
     * Writes the IdP's metadata: its entity id and its signing certificate.
     */
    public static void writeMetadata(String file) throws Exception {
        String certificate = Base64.getEncoder().encodeToString(credential().getEntityCertificate().getEncoded());
        String xml = "<md:EntityDescriptor xmlns:md=\"" + SAMLConstants.SAML20MD_NS + "\" xmlns:ds=\""
                + XMLConstants.XMLSIG_NS + "\" entityID=\"" + ENTITY_ID + "\">"
                + "<md:IDPSSODescriptor protocolSupportEnumeration=\"" + SAMLConstants.SAML20P_NS + "\">"
                + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + certificate
                + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + "</md:IDPSSODescriptor></md:EntityDescriptor>";
        Path path = Paths.get(file).toAbsolutePath();
        Files.createDirectories(path.getParent());
        Files.write(path, xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A signed assertion in Base64, encrypted when encryptFor names the SP's certificate file.
     * Each attribute is "name=value" or "name=value1,value2", and its name is its friendly name.
     */
    public static String issue(String encryptFor, String subject, String audience, int fromMinutes, int toMinutes,
            String... attributes) throws Exception {
        BasicX509Credential signingCredential = credential();
        DateTime now = new DateTime();
        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID("_" + UUID.randomUUID());
        assertion.setIssueInstant(now);
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(ENTITY_ID);
        assertion.setIssuer(issuer);
        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue(subject);
        assertion.setSubject(build(Subject.DEFAULT_ELEMENT_NAME));
        assertion.getSubject().setNameID(nameId);

        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now.plusMinutes(fromMinutes));
        conditions.setNotOnOrAfter(now.plusMinutes(toMinutes));
        Audience audienceElement = build(Audience.DEFAULT_ELEMENT_NAME);
        audienceElement.setAudienceURI(audience);
        AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        restriction.getAudiences().add(audienceElement);
        conditions.getAudienceRestrictions().add(restriction);
        assertion.setConditions(conditions);

        AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        for (String nameValues : attributes) {
            String[] parts = nameValues.split("=", 2);
            Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
            attribute.setName(parts[0]);
            attribute.setFriendlyName(parts[0]);
            for (String value : parts[1].split(",")) {
                XSString attributeValue = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
                        .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
                attributeValue.setValue(value);
                attribute.getAttributeValues().add(attributeValue);
            }
            statement.getAttributes().add(attribute);
        }
        assertion.getAttributeStatements().add(statement);

        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(signingCredential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        assertion.setSignature(signature);
        Configuration.getMarshallerFactory().getMarshaller(assertion).marshall(assertion);
        Signer.signObject(signature);

        XMLObject issued = assertion;
        if (encryptFor != null) {
            X509Certificate spCertificate;
            try (InputStream in = new FileInputStream(encryptFor)) {
                spCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            EncryptionParameters dataParameters = new EncryptionParameters();
            dataParameters.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128);
            KeyEncryptionParameters keyParameters = new KeyEncryptionParameters();
            keyParameters.setEncryptionCredential(SecurityHelper.getSimpleCredential(spCertificate.getPublicKey(), null));
            keyParameters.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
            Encrypter encrypter = new Encrypter(dataParameters, keyParameters);
            encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
            issued = encrypter.encrypt(assertion);
            Configuration.getMarshallerFactory().getMarshaller(issued).marshall(issued);
        }
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        XMLHelper.writeNode(issued.getDOM(), xml);
        return Base64.getEncoder().encodeToString(xml.toByteArray());
    }

    private static synchronized BasicX509Credential credential() throws Exception {
        if (credential == null) {
            DefaultBootstrap.bootstrap();
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keystore.load(in, PASSWORD);
            }
            credential = SecurityHelper.getSimpleCredential((X509Certificate) keystore.getCertificate("idp"),
                    (PrivateKey) keystore.getKey("idp", PASSWORD));
        }
        return credential;
    }

    @SuppressWarnings("unchecked")
    private static <T extends XMLObject> T build(QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }
}
