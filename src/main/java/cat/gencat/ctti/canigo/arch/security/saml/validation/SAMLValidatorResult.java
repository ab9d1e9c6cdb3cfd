package cat.gencat.ctti.canigo.arch.security.saml.validation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.opensaml.saml2.core.Assertion;

/**
 * What the validation of an assertion gives: OK with the subject and the attributes, or an error
 * message.
 */
public class SAMLValidatorResult {

    private final boolean ok;
    private final String errMsg;
    private String subject;
    /**
     * Attribute values by friendly name, or by name where the attribute has no friendly name.
     */
    private final Map<String, List<String>> attributes = new HashMap<>();

    /**
     * A result that is not OK.
     */
    public SAMLValidatorResult(String errMsg) {
        this.ok = false;
        this.errMsg = errMsg;
    }

    /**
     * An OK result, read from a valid assertion.
     */
    public SAMLValidatorResult(Assertion assertion) {
        this.ok = true;
        this.errMsg = null;
        if (assertion.getSubject() != null && assertion.getSubject().getNameID() != null) {
            this.subject = assertion.getSubject().getNameID().getValue();
        }
        assertion.getAttributeStatements().forEach(statement -> statement.getAttributes().forEach(attribute -> {
            String name = attribute.getFriendlyName() != null ? attribute.getFriendlyName() : attribute.getName();
            List<String> values = attributes.computeIfAbsent(name, key -> new LinkedList<>());
            attribute.getAttributeValues().forEach(value -> values.add(value.getDOM().getTextContent()));
        }));
    }

    public boolean isOk() {
        return ok;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getSubject() {
        return subject;
    }

    public Map<String, List<String>> getAttributes() {
        return attributes;
    }
}
