package com.jalmenex.life.client;

import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.client.data.MedicalView;
import com.jalmenex.life.client.util.CollectionUtils;
import com.jalmenex.life.medicaldata.dto.MedicalViewEncrypted;
import com.jalmenex.life.medicaldata.dto.MedicalViewFilter;
import com.jalmenex.life.medicaldata.dto.MedicalViewRecordEncrypted;
import com.jalmenex.life.medicaldata.dto.MedicalViewType;
import com.jalmenex.life.phr.MedicalDataUtils;
import com.jalmenex.life.phr.MedicalViewFactory;
import com.jalmenex.life.text.SearchUtils;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.LocalDate;

/**
 * Labels are stored as medical views of type LABEL. Lookups go by the label text after
 * normalization and encryption with the participant's classification key, so every lookup must use
 * encryptLabels.
 */
public class MdoLabelServiceImpl implements MdoLabelService {

	private final Shell shell;
	private final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();

	private final MedicalService medicalService;
	private final com.jalmenex.life.medicaldata.api.MedicalViewService medicalViewBackendService;
	private final MedicalViewService medicalViewService;

	private final MedicalViewFactory medicalViewFactory;


	public MdoLabelServiceImpl(final Shell shell, final MedicalService medicalService, final com.jalmenex.life.medicaldata.api.MedicalViewService medicalViewBackendService,
			final MedicalViewService medicalViewService) {
		this.shell = shell;
		this.medicalService = medicalService;
		this.medicalViewBackendService = medicalViewBackendService;
		this.medicalViewService = medicalViewService;
		this.medicalViewFactory = new MedicalViewFactory(shell);
	}

	@Nonnull
	@Override
	public Collection<MDO> getMDOsByLabels(@Nonnull final Collection<String> labels, @Nullable final LocalDate from, @Nullable final LocalDate until) {
		// Keyed by MDO id, so an entry reached through several labels is returned once; the last
		// copy fetched is the one kept.
		Map<String, MDO> mdos = new HashMap<>();

		byte [] classificationKey = MedicalDataUtils.getParticipantClassificationKey(shell);
		List<byte[]> labelsEncrypted = encryptLabels(labels, classificationKey);
		// Labels that fail encryption are missing from this query, so their entries are silently
		// left out.
		Collection<MedicalViewEncrypted> medicalViewsEncrypted = medicalViewBackendService.getMedicalViewsByNormalizedLabels(labelsEncrypted);

		for (MedicalViewEncrypted medicalViewEncrypted : medicalViewsEncrypted) {
			MedicalView medicalView = medicalViewFactory.decryptMedicalView(medicalViewEncrypted, null);
			// Entries are limited to the one view's CGM id and to the optional from/until range.
			Collection<MDO> entries = medicalService.getEntries(from, until, null, null, null, Collections.singletonList(medicalView.getCgmId()), null, medicalView);

			for (MDO entry : entries) {
				mdos.put(entry.getId(), entry);
			}
		}

		return new ArrayList<>(mdos.values());
	}


	@Nonnull
	@Override
	public Map<String, Set<String>> getLabelsByMDOIds(@Nonnull final Collection<String> mdoIds) {
		Collection<MedicalViewRecordEncrypted> medicalViewRecords = medicalViewBackendService.getMedicalViewRecordsByMDOIds(mdoIds);

		Set<String> medicalViewIds = new HashSet<>();
		for (MedicalViewRecordEncrypted mvrecord : medicalViewRecords) {
			medicalViewIds.add(mvrecord.getMedicalViewId());
		}

		MedicalViewFilter filter = new MedicalViewFilter();
		filter.setIds(medicalViewIds);
		filter.setType(MedicalViewType.LABEL);

		// Only views of type LABEL come back, so records pointing at other view types get no label
		// below.
		Collection<MedicalViewEncrypted> medicalViews = medicalViewBackendService.findMedicalViewsByFilter(filter);

		Map<String, String> labelsByMedicalViewIds = new HashMap<>();
		for (MedicalViewEncrypted medicalView : medicalViews) {
			MedicalView decrypted = medicalViewFactory.decryptMedicalView(medicalView, null);
			labelsByMedicalViewIds.put(decrypted.getId(), decrypted.getLabel());
		}

		Map<String, Set<String>> labelsByMDOIds = new HashMap<>();
		for (MedicalViewRecordEncrypted mvrecord : medicalViewRecords) {
			String label = labelsByMedicalViewIds.get(mvrecord.getMedicalViewId());
			// Records whose view was not returned, or whose label decrypts to null, are skipped.
			// An MDO with no label is absent from the result rather than mapped to an empty set.
			if (label == null) {
				continue;
			}

			Set<String> current = labelsByMDOIds.get(mvrecord.getMdoId());
			if (current == null) {
				current = new HashSet<>();
				labelsByMDOIds.put(mvrecord.getMdoId(), current);
			}

			current.add(label);
		}

		return labelsByMDOIds;
	}

	@Override
	public void addLabel(@Nonnull final Collection<MDO> mdos, @Nonnull final String label) {
		// The lookup goes by normalized text, so labels that differ only in ways normalization
		// removes reuse the same view.
		MedicalView match = findMedicalViewByLabel(label);
		if (match == null) {
			/* Label does not exist.
			   Create medical view of type label (not yet with a valid ID).
			 */
			match = medicalViewFactory.createLabel(label);
			/* Encrypt and store this new medical view */
			MedicalViewEncrypted persisted = medicalViewBackendService.createMedicalView(medicalViewFactory.encryptMedicalView(match));
			/* Decrypt persisted result with symmetric key from first insert to get valid ID. */
			match = medicalViewFactory.decryptMedicalView(persisted, match.getSymmetricRootKey());
		}
		/*
		   Medical view now exists in backend, either found or just inserted.
		   Add used label for selected mdos.
		 */
		medicalViewService.addMedicalDataToMedicalDataView(match, mdos);
	}

	
	@Nullable
	private MedicalView findMedicalViewByLabel(@Nonnull final String label) {
		byte [] classificationKey = MedicalDataUtils.getParticipantClassificationKey(shell);
		List<byte[]> labelsEncrypted = encryptLabels(Collections.singleton(label), classificationKey);
		Collection<MedicalViewEncrypted> medicalViewsEncrypted = medicalViewBackendService.getMedicalViewsByNormalizedLabels(labelsEncrypted);

		if (CollectionUtils.isEmpty(medicalViewsEncrypted)) {
			return null;
		}

		// If several views share the encrypted label, only the first one the backend returns is
		// used.
		return medicalViewFactory.decryptMedicalView(medicalViewsEncrypted.iterator().next(), null);
	}

    @Override
	public void removeLabel(@Nonnull final Collection<String> mdoIds, @Nonnull final String label) {
		MedicalView match = findMedicalViewByLabel(label);
		// Removing an unknown label is a no-op.
		if (match == null) {
			// Label does not exist.
			return;
		}
		
		medicalViewBackendService.removeMedicalDataFromMedicalView(match.getId(), mdoIds);
    }

	
	@Nonnull
	@Override
	public List<String> searchLabels(@Nonnull final String searchTerm) {
		List<String> allLabels = getAllLabels();

		// Sorted again because the filtered list may not keep the sorted order.
		return sort(SearchUtils.filterBySearchTerm(allLabels, searchTerm));
	}


	@Nonnull
	@Override
	public List<String> getAllLabels() {
		MedicalViewFilter filter = new MedicalViewFilter();
		filter.setType(MedicalViewType.LABEL);

		Collection<MedicalViewEncrypted> medicalViewsEncrypted = medicalViewBackendService.findMedicalViewsByFilter(filter);
		List<String> labels = getLabelsFromDecryptedMedicalViews(medicalViewsEncrypted);

		return sort(labels);
	}
	
	@Nonnull
	private List<String> getLabelsFromDecryptedMedicalViews(@Nonnull final Collection<MedicalViewEncrypted> medicalViews) {
		List<String> labels = new ArrayList<>();
		for (MedicalViewEncrypted medicalViewEncrypted : medicalViews) {
			MedicalView medicalView = medicalViewFactory.decryptMedicalView(medicalViewEncrypted, null);
			labels.add(medicalView.getLabel());
		}

		return sort(labels);
	}

	/**
	 * Sorts the given list in place, ignoring case, and returns that same list, so callers must
	 * pass a mutable list.
	 */
	@Nonnull
	private List<String> sort(@Nonnull final List<String> labels) {
		Collections.sort(labels, new Comparator<String>() {
			@Override
			public int compare(final String o1, final String o2) {
				return o1.compareToIgnoreCase(o2);
			}
		});
		return labels;
	}	
	
	@Nonnull
	private List<byte[]> encryptLabels(@Nonnull final Collection<String> labels, @Nonnull byte[] classificationKey) {
		// The result can be shorter than the input, since labels that fail encryption are dropped.
		// Order follows the input's iteration order.
		List<byte[]> encryptedLabels = new ArrayList<>(labels.size());

		for (String label : labels) {
			try {
				// Normalization must happen before encryption so that equal normalized labels
				// produce the values the backend matches on.
				byte[] encryptedLabel = crypt.aesEncrypt(false, classificationKey, new byte[][]{MedicalViewFactory.normalizeLookupLabel(label).getBytes(Charset.forName("UTF-8"))});
				encryptedLabels.add(encryptedLabel);
			} catch (GeneralSecurityException ignored) {
				// labels that cannot be encrypted are skipped
			}
		}

		return encryptedLabels;
	}

	@Override
	public String getServiceName() {
		return "LegacyMdoLabelService";
	}
}
