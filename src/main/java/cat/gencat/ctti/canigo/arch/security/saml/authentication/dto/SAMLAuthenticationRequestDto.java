/*
 * Carries one base64-encoded SAML assertion as a serializable value whose equality and hash depend
 * only on that string.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.dto;

import java.io.Serializable;

/**
 * Represents a strong authentication request through SAML assertion
 */ 
public class SAMLAuthenticationRequestDto  implements Serializable {

	private static final long serialVersionUID = 826001278079933658L;

	// Assertion
	private String b64Assertion;
	
	public SAMLAuthenticationRequestDto () {}
	
	public SAMLAuthenticationRequestDto (String b64Assertion) {
		this.b64Assertion = b64Assertion;		
	}
	
	public String getB64Assertion() {
		return b64Assertion;
	}

	public void setB64Assertion(String b64Assertion) {
		this.b64Assertion = b64Assertion;
	}

	/**
	 * A null assertion hashes to 31 (31 * 1 + 0), so every empty DTO shares that hash, which
	 * matches equals treating two null assertions as equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((b64Assertion == null) ? 0 : b64Assertion.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// instanceof lets subclass instances compare equal when they hold the same assertion; a
		// null argument fails this test and returns false.
		if (!(obj instanceof SAMLAuthenticationRequestDto))
			return false;
		SAMLAuthenticationRequestDto other = (SAMLAuthenticationRequestDto) obj;
		if (b64Assertion == null) {
			if (other.b64Assertion != null)
				return false;
		} else if (!b64Assertion.equals(other.b64Assertion))
			return false;
		return true;
	}
}
