/*
 * Converts a drug DTO into the MDM Drug model with one sub-mapper each for product code, dosage
 * form, ATC codes and ingredients. Each sub-mapper returns null rather than an empty value when
 * its source part is missing. Only the product code mapping consults the catalog service, to
 * replace the catalog version and add the code-system OID.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.catalogs.dto.Atc;
import com.jalmenex.life.catalogs.dto.CatalogVersion;
import com.jalmenex.life.catalogs.dto.DosageForm;
import com.jalmenex.life.drug.dto.PhysicalQuantity;
import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.mdm.core.Drug;
import com.jalmenex.life.mdm.core.Ingredient;
import com.jalmenex.life.mdm.core.UnitValue;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DrugUtil {

	private CatalogService catalogService;

	public DrugUtil(@Nonnull final CatalogService aCatalogService) {
		catalogService = aCatalogService;
	}

	/**
	 * Returns null only for a null DTO. Otherwise it returns a Drug whose code, dosage form, ATC
	 * list or ingredient list may each be null.
	 */
	@Nullable
	public Drug mapDrugDTOtoMDM(@Nullable final com.jalmenex.life.drug.dto.Drug drugDTO) {
		if (drugDTO == null) {
			return null;
		}

		final Drug drug = new Drug();

		drug.setCode(mapCode(drugDTO));

		drug.setDosageForm(mapDosageForm(drugDTO));

		drug.setAtcs(mapATCs(drugDTO));

		drug.setIngredients(mapIngredients(drugDTO));

		// The package norm is copied only when present, so otherwise the Drug keeps its default.
		if (drugDTO.getPackageNorm() != null) {
			drug.setPackageNorm(drugDTO.getPackageNorm());
		}

		// Producer and package size come from the catalog product entry, the same source mapCode
		// uses.
		if (drugDTO.getProduct() != null) {
			drug.setProducer(drugDTO.getProduct().getVendor());
			drug.setPackageSize(drugDTO.getProduct().getPackageSize());
		}

		return drug;
	}

	/**
	 * Returns null when the DTO has no product entry.
	 */
	private CodedEntry mapCode(@Nonnull final com.jalmenex.life.drug.dto.Drug drugDTO) {
		final CodedEntry mappedCodedEntry = new CodedEntry();
		final com.jalmenex.life.catalogs.dto.Drug drugCatalogEntry = drugDTO.getProduct();
		if (drugCatalogEntry == null) {
			return null;
		}

		// The entry's own version is provisional and is replaced below when the catalog lookup
		// finds a matching version.
		mappedCodedEntry.setCatalogVersion(drugCatalogEntry.getCatalogVersion());
		mappedCodedEntry.setCodeText(drugCatalogEntry.getName());
		mappedCodedEntry.setCode(drugCatalogEntry.getCode());
		// The description falls back to an empty string, while codeText keeps a null name as it
		// is.
		mappedCodedEntry.setDescription(drugCatalogEntry.getName() == null ? "" : drugCatalogEntry.getName());

		// The lookup needs both catalog id and version. Without them, or when the lookup finds
		// nothing, the OID stays unset.
		if (drugCatalogEntry.getCatalogId() != null && drugCatalogEntry.getCatalogVersion() != null) {
			final CatalogVersion catalogVersion = catalogService.findCatalogVersion(
					drugCatalogEntry.getCatalogId(),
					drugCatalogEntry.getCatalogVersion());

			if (catalogVersion != null) {
				mappedCodedEntry.setCatalogVersion(catalogVersion.getVersion());
				mappedCodedEntry.setCatalogOid(catalogVersion.getCodeSystemOid());
			}
		}

		return mappedCodedEntry;
	}

	@Nullable
	private CodedEntry mapDosageForm(@Nonnull final com.jalmenex.life.drug.dto.Drug drugDTO) {
		final CodedEntry mappedCodedEntry = new CodedEntry();
		final DosageForm dosageForm = drugDTO.getDosageFormCode();

		if (dosageForm != null) {
			// Unlike mapCode, this uses the catalog id directly as the OID, with no catalog
			// lookup.
			mappedCodedEntry.setCatalogVersion(dosageForm.getCatalogVersion());
			mappedCodedEntry.setCatalogOid(dosageForm.getCatalogId());
			mappedCodedEntry.setCode(dosageForm.getCode());
			mappedCodedEntry.setCodeText(dosageForm.getName());
			mappedCodedEntry.setDescription(dosageForm.getName() == null ? "" : dosageForm.getName());
		} else {
			return null;
		}

		return mappedCodedEntry;
	}

	@Nullable
	private List<CodedEntry> mapATCs(@Nonnull final com.jalmenex.life.drug.dto.Drug drugDTO) {
		final List<CodedEntry> mappedCodedEntries = new LinkedList<>();
		final Collection<Atc> atcs = drugDTO.getAtcCodes();

		if ((atcs != null) && (!atcs.isEmpty())) {
			for (final Atc atcCode : atcs) {
				final CodedEntry mappedCodedEntry = new CodedEntry();

				mappedCodedEntry.setCatalogVersion(atcCode.getCatalogVersion());
				mappedCodedEntry.setCatalogOid(atcCode.getCatalogId());
				mappedCodedEntry.setCode(atcCode.getCode());
				mappedCodedEntry.setCodeText(atcCode.getName());
				mappedCodedEntry.setDescription(atcCode.getName() == null ? "" : atcCode.getName());

				mappedCodedEntries.add(mappedCodedEntry);
			}
		} else {
			return null;
		}

		return mappedCodedEntries;
	}

	@Nullable
	private List<Ingredient> mapIngredients(@Nonnull final com.jalmenex.life.drug.dto.Drug drugDTO) {
		final List<Ingredient> mappedIngredients = new LinkedList<>();
		final Collection<com.jalmenex.life.drug.dto.Ingredient> ingredients = drugDTO.getIngredients();

		if ((ingredients != null) && (!ingredients.isEmpty())) {
			for (final com.jalmenex.life.drug.dto.Ingredient ingredient : ingredients) {
				final Ingredient mappedIngredient = new Ingredient();

				mappedIngredient.setSubstance(mapSubstance(ingredient));
				mappedIngredient.setSubstanceStrength(mapSubstanceStrength(ingredient.getSubstanceStrength()));

				mappedIngredient.setActive(ingredient.isActive());

				mappedIngredients.add(mappedIngredient);
			}
		} else {
			return null;
		}

		return mappedIngredients;
	}

	@Nonnull
	private CodedEntry mapSubstance(@Nonnull final com.jalmenex.life.drug.dto.Ingredient ingredient) {
		final CodedEntry mappedEntry = new CodedEntry();

		mappedEntry.setCodeText(ingredient.getSubstance());
		mappedEntry.setDescription(ingredient.getSubstance());

		return mappedEntry;
	}

	@Nullable
	private UnitValue mapSubstanceStrength(@Nonnull final PhysicalQuantity substanceStrength) {
		final UnitValue mappedValue = new UnitValue();

		mappedValue.setValue(substanceStrength.getValue());

		if (substanceStrength.getUnit() != null) {
			mappedValue.setValueText(
					substanceStrength.getUnit().getName() != null ? substanceStrength.getUnit().getName() : "");
			mappedValue.setUnit(
					substanceStrength.getUnit().getCode() != null ? substanceStrength.getUnit().getCode() : "");
		} else {
			return null;
		}

		return mappedValue;
	}
}
