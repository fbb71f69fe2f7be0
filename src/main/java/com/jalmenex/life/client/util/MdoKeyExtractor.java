/*
 * Fetches the key containers needed to decrypt medical data from the MedicalData backend. Ad hoc
 * users are identified by ids derived from the ad hoc secret and token in the login state. Other
 * users are identified by object and document id. When the login claim type is "EmergencyPin", the
 * container's owner and creator keys are replaced with those of the entry fetched from the
 * emergency data service.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.SubmissionKeyExtractor;
import com.jalmenex.life.client.util.adhoc.AdHocUtils;
import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.medicaldata.api.EmergencyDataService;
import com.jalmenex.life.medicaldata.api.MedicalDataService;
import com.jalmenex.life.medicaldata.dto.MedicalDataObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MdoKeyExtractor extends KeyExtractor implements SubmissionKeyExtractor {

	private final Shell shell;
	private final MedicalDataService medicalDataService;

	public MdoKeyExtractor(@Nonnull final Shell shell) {
		this.shell = shell;
		// The proxy is created once here and reused by both lookups.
		this.medicalDataService = shell.getBackendProxyFactory()
							.createProxy("MedicalData", MedicalDataService.class);
	}

	@Override
	public KeyContainer fillKeyContainerForSubmission(@Nonnull String submissionId, @Nonnull String objectId, @Nonnull Integer version) {
		return medicalDataService.fillKeyContainerForSubmission(submissionId, objectId, version);
	}

	@Override
	public KeyContainer fillKeyContainer(@Nonnull String objectType, @Nonnull String objectId, @Nullable String documentId) {
		final KeyContainer filledKeyContainer;
		// objectType is never consulted. In the ad hoc branch, documentId is not used either.
		if ( UserType.ADHOC.equals(shell.getLoginState().getUserType()) ) {

			// Throws BadStateException unless the login state's ad hoc context has both a secret
			// and a token. The derived key is not sent to the backend, only an id computed from it
			// together with a token id.
			final byte[] adHocKey = new MdoKeyHandler(shell).buildAdHocKeyFromLoginState();
			final byte[] adHocId = AdHocUtils.generateAdHocId(adHocKey);
			final byte[] adHocTokenId = AdHocUtils.generateAdHocTokenId(shell.getLoginState().getAdHocContext().getAdHocToken());
			filledKeyContainer = medicalDataService.fillAdHocKeyContainer(adHocId, adHocTokenId); 
		} else {
			filledKeyContainer = medicalDataService.fillKeyContainer(objectId, documentId); 
		}
		// A new EmergencyDataService proxy is created on each such call. A null container from the
		// lookups above would fail at the first setter.
		if ("EmergencyPin".equals(shell.getLoginState().getClaimType())) {
			EmergencyDataService emergencyDataService = shell.getBackendProxyFactory().createProxy("MedicalData", EmergencyDataService.class);
			MedicalDataObject mdo = emergencyDataService.getEntry(objectId);
			filledKeyContainer.setSymmetricKeyOwner(mdo.getSymmetricKeyOwner());
			filledKeyContainer.setAsymmetricKeyOwner(mdo.getAsymmetricKeyOwner());
			filledKeyContainer.setSymmetricKeyCreator(mdo.getSymmetricKeyCreator());
			filledKeyContainer.setAsymmetricKeyCreator(mdo.getAsymmetricKeyCreator());
		}
		return filledKeyContainer;
	}

}
