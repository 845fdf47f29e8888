package com.fennerix.discovery.probe.wmi.powershell;

import com.fennerix.discovery.probe.wmi.DateUtil;

import java.util.Collections;
import java.util.Date;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * One certificate object the certificate scripts build: Name (friendly name), Subject, Issuer,
 * Thumbprint, SerialNumber, Issued, NotAfter, PublicKeySize and PublicKeySignatureAlgorithm.
 */
public class MSXmlX509Cert extends MSXmlObject {

	private static final Pattern sha1Hex = Pattern.compile("[0-9a-fA-F]{40}");

	public MSXmlX509Cert(final Node node) {
		super(node);
	}

	/**
	 * ConvertTo-Xml writes a date in the target's own culture, so the form is found with DateUtil.
	 * Any year is accepted. Null when no form fits.
	 */
	private Long getDate(final String name) {
		final String value = getPropertyValue(name);
		if (value == null || value.isEmpty()) {
			return null;
		}
		final DateUtil.DateFormatter formatter = DateUtil.getDateDateFormatter(Collections.singletonList(value));
		try {
			final Date date = (formatter != null) ? formatter.parseString(value, null, null) : null;
			return (date != null) ? Long.valueOf(date.getTime()) : null;
		} catch (final Exception excpt) {
			return null;
		}
	}

	public String getName() {
		return getPropertyValue("Name");
	}

	public String getSubject() {
		return getPropertyValue("Subject");
	}

	public String getIssuer() {
		return getPropertyValue("Issuer");
	}

	public String getThumbprint() {
		return getPropertyValue("Thumbprint");
	}

	/**
	 * The Windows thumbprint is the SHA-1 digest of the certificate in hex; it is given lower-cased
	 * when it has the 40 digits of one, else null.
	 */
	public String getSha1Thumbprint() {
		final String thumbprint = getThumbprint();
		return (thumbprint != null && sha1Hex.matcher(thumbprint).matches()) ? thumbprint.toLowerCase() : null;
	}

	public String getSerialNumber() {
		return getPropertyValue("SerialNumber");
	}

	/**
	 * Milliseconds since the epoch of the NotBefore date.
	 */
	public Long getIssued() {
		return getDate("Issued");
	}

	/**
	 * Milliseconds since the epoch of the NotAfter date.
	 */
	public Long getNotAfter() {
		return getDate("NotAfter");
	}

	public Long getPublicKeySize() {
		return getPropertyValueAsLong("PublicKeySize");
	}

	public String getPublicKeySignatureAlgorithm() {
		return getPropertyValue("PublicKeySignatureAlgorithm");
	}
}
