/*
 * Holds the strings reported for one signature and derives one general status from them at
 * construction. An UNKNOWN certificate status wins over everything else. Otherwise both statuses
 * must be VALID, ignoring case, to give VALID, and anything else gives NOTVALID.
 */
package obvofen.utils;

/**
 * The status of one signature, as the verification service describes it.
 */
public class SignStatus {

	public enum SignGeneralStatus {
		VALID, UNKNOWN, NOTVALID
	}

	private String signatureName;
	private String signatureValidityStatus;
	private String certificateStatus;
	private String errorMessage;
	private SignGeneralStatus generalStatus;

	public SignStatus(String signatureName, String signatureValidityStatus,
			String certificateStatus, String errorMessage) {
		this.signatureName = signatureName;
		this.signatureValidityStatus = signatureValidityStatus;
		this.certificateStatus = certificateStatus;
		this.errorMessage = errorMessage;
		// For example, validity VALID with certificate unknown gives UNKNOWN, and validity
		// NOTVALID with certificate VALID gives NOTVALID. certificateStatus must not be null;
		// signatureValidityStatus is read only when the certificate is not UNKNOWN.
		if (certificateStatus.equalsIgnoreCase("UNKNOWN"))
			this.generalStatus = SignGeneralStatus.UNKNOWN;
		else if (signatureValidityStatus.equalsIgnoreCase("VALID")
				&& certificateStatus.equalsIgnoreCase("VALID"))
			this.generalStatus = SignGeneralStatus.VALID;
		else
			this.generalStatus = SignGeneralStatus.NOTVALID;
	}

	public String getSignatureName() {
		return signatureName;
	}

	public String getSignatureValidityStatus() {
		return signatureValidityStatus;
	}

	public String getCertificateStatus() {
		return certificateStatus;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public SignGeneralStatus getGeneralStatus() {
		return generalStatus;
	}
}
