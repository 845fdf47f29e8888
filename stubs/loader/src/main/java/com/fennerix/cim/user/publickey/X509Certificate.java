// Stand-in for the program that loads the plug-in: the model class for CIM_X509Certificate.
package com.fennerix.cim.user.publickey;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

import java.util.ArrayList;
import java.util.List;

public class X509Certificate extends ManagedElement {

	private List<String> fingerprints;
	private List<String> sHA1Fingerprint;
	private List<String> serialNumber;
	private String subject;
	private String expires;
	private Boolean isValid;
	private String issued;
	private String issuerName;
	private String otherSignatureAlgorithm;
	private Integer publicKeySize;

	public X509Certificate(ModelInstance model) {
		super(model);
	}

	public List<String> getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(List<String> serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setExpires(String expires) {
		this.expires = expires;
	}

	public void setIsValid(Boolean isValid) {
		this.isValid = isValid;
	}

	public String getIssued() {
		return issued;
	}

	public void setIssued(String issued) {
		this.issued = issued;
	}

	public void setIssuerName(String issuerName) {
		this.issuerName = issuerName;
	}

	public void setOtherSignatureAlgorithm(String otherSignatureAlgorithm) {
		this.otherSignatureAlgorithm = otherSignatureAlgorithm;
	}

	public Integer getPublicKeySize() {
		return publicKeySize;
	}

	public void setPublicKeySize(Integer publicKeySize) {
		this.publicKeySize = publicKeySize;
	}

	public void addFingerprints(String value) {
		if (fingerprints == null)
			fingerprints = new ArrayList<>();
		fingerprints.add(value);
	}

	public void addSHA1Fingerprint(String value) {
		if (sHA1Fingerprint == null)
			sHA1Fingerprint = new ArrayList<>();
		sHA1Fingerprint.add(value);
	}

	public void addSerialNumber(String value) {
		if (serialNumber == null)
			serialNumber = new ArrayList<>();
		serialNumber.add(value);
	}
}
