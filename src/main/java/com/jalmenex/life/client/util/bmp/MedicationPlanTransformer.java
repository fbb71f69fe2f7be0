/*
 * Converts one to three parsed pages of a medication plan into a single MedicationPlan, either
 * from raw page strings read by UKFReader or from already-parsed MP objects. fromMPs first
 * validates the pages with checkInstance, takes the header data from the first page, then
 * concatenates the sections of all pages in order and maps each part through the private map
 * methods. Drug entries that carry a PZN may be completed from a drug catalog through the
 * DrugResolver, but only while the transformer is not offline. Dose strings are turned into
 * numbers by parseDosage, which throws BadArgumentException on text it cannot read, and that
 * exception leaves the whole transformation.
 */
package com.jalmenex.life.client.util.bmp;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.ukf.A;
import com.jalmenex.life.client.ukf.M;
import com.jalmenex.life.client.ukf.MP;
import com.jalmenex.life.client.ukf.O;
import com.jalmenex.life.client.ukf.P;
import com.jalmenex.life.client.ukf.R;
import com.jalmenex.life.client.ukf.S;
import com.jalmenex.life.client.ukf.W;
import com.jalmenex.life.client.ukf.X;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.drug.api.DrugService;
import com.jalmenex.life.drug.dto.Drug;
import com.jalmenex.life.mdm.core.Address;
import com.jalmenex.life.mdm.core.Author;
import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.mdm.core.Dosage;
import com.jalmenex.life.mdm.core.Ingredient;
import com.jalmenex.life.mdm.core.MedicationStatement;
import com.jalmenex.life.mdm.core.UnitValue;
import com.jalmenex.life.mdm.core.bmp.MedicationPlan;
import com.jalmenex.life.mdm.core.bmp.MedicationPlan.ClinicalParameters;
import com.jalmenex.life.mdm.core.bmp.MedicationPlan.CurrentMedications;
import com.jalmenex.life.mdm.core.bmp.MedicationPlan.CurrentMedications.Entries;
import com.jalmenex.life.mdm.core.personal.Profile;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transforms UKF XML files to a {@link MedicationPlan}.
 */
public class MedicationPlanTransformer {
	private static final Logger LOG = LoggerFactory.getLogger(MedicationPlanTransformer.class);

	/**
	 * Group 1 holds the integer digits and group 4 the digits after a comma or dot; because
	 * parseDosage calls matches(), the whole string must fit, so "1.5mg" is rejected while "1,5"
	 * and "1.5" both pass.
	 */
	private static final Pattern DECIMAL_PATTERN = Pattern.compile("(\\d+)((\\,|\\.)(\\d+))?");
	/**
	 * Whole dose strings that bypass number parsing; parseDosage checks containsKey before get, so
	 * keys mapped to null can be told apart from unknown strings.
	 */
	private static final Map<String, BigDecimal> SPECIAL_NUMBERS = new HashMap<>();
	static {
		// A slash or dash alone stands for no dose and yields a null value instead of an error.
		SPECIAL_NUMBERS.put("/", null);
		SPECIAL_NUMBERS.put("-", null);
		SPECIAL_NUMBERS.put("¼", BigDecimal.valueOf(0.25));
		SPECIAL_NUMBERS.put("½", BigDecimal.valueOf(0.5));
		SPECIAL_NUMBERS.put("¾", BigDecimal.valueOf(0.75));
		SPECIAL_NUMBERS.put("⅛", BigDecimal.valueOf(0.125));
		// BigDecimal.valueOf(double) goes through the double's decimal string, so thirds become a
		// rounded decimal with about 16 digits rather than an exact fraction.
		SPECIAL_NUMBERS.put("⅓", BigDecimal.valueOf(1./3));
		SPECIAL_NUMBERS.put("⅔", BigDecimal.valueOf(2./3));
	}

	/**
	 * Catalog lookup used by fillMissingEntriesFromDrugService; may be null, in which case the
	 * constructor forces offline mode.
	 */
	private DrugResolver drugResolver;
	/**
	 * When true, mapDrug never calls the resolver and keeps only the data found on the pages.
	 */
	private boolean offline;
	// Factory for instances many jaxb types
	private TypeFactory typeFactory;

	/**
	 * Online by default, with the drug service proxy obtained from the shell.
	 */
	public MedicationPlanTransformer(@Nonnull Shell shell) {
		this(shell, false);
	}

	public MedicationPlanTransformer(@Nonnull Shell shell, boolean offline) {
		// Asks the shell's backend proxy factory for a DrugService proxy under the name "Drug" and
		// wraps it as a resolver in the next constructor.
		this(shell.getBackendProxyFactory().createProxy("Drug", DrugService.class), offline);
	}


	public MedicationPlanTransformer(@Nonnull final DrugService drugService, boolean offline) {
		// Adapts the service to the DrugResolver interface by passing the code and catalog id
		// straight to findByProductCode.
		this(new DrugResolver() {
			@Override
			public Drug find(String code, String catalogId) {
				return drugService.findByProductCode(code, catalogId);
			}
		}, offline);
	}

	/**
	 * All other constructors end here; a null resolver always results in offline mode, whatever
	 * flag is passed.
	 */
	public MedicationPlanTransformer(@Nullable DrugResolver drugResolver, boolean offline) {
		this.drugResolver = drugResolver;

		// set offline if no drugResolver was provided
		this.offline = offline || drugResolver == null;

		typeFactory = new TypeFactory();
	}

	public boolean isOffline() {
		return offline;
	}

	/**
	 * Offline mode can be enabled if no connection to the drug catalog service is possible
	 */
	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	/**
	 * Parses the raw page strings with a fresh UKFReader and hands the resulting pages to fromMPs,
	 * so its validation and exceptions apply here too.
	 */
	@Nonnull
	public MedicationPlan fromUKF(@Nonnull List<String> pages) {
		UKFReader reader = new UKFReader();
		return fromMPs(reader.parseUKF(pages));
	}

	/**
	 * Builds the plan in a fixed order: validate the pages, read header values from the first page
	 * only, merge the sections of all pages, then map author, patient, optional clinical
	 * parameters and sections.
	 */
	@Nonnull
	public MedicationPlan fromMPs(@Nonnull List<MP> mpPages) {
		// Must run before the first page is read, because it guarantees at least one page and
		// consistent instance IDs and page numbers.
		checkInstance(mpPages);

		// Instance ID, version, language, author, patient and clinical parameters are taken from
		// this page alone; the same values on later pages are ignored.
		MP firstPage = mpPages.iterator().next();
		P patient = firstPage.getP();
		A author = firstPage.getA();
		O clinicalParameters = firstPage.getO();
		String printedOn = author.getT();
		String instanceId = firstPage.getU();
		String version = firstPage.getV();
		String language = firstPage.getL();

		// Sections keep page order, so with pages given as 1, 2, 3 the sections of page 1 come
		// first.
		List<S> sections = new ArrayList<>();
		for(MP mpPage : mpPages) {
			sections.addAll(mpPage.getS());
		}

		// now start to map elements
		MedicationPlan medicationPlan = new MedicationPlan();
		medicationPlan.setInstanceId(instanceId);
		medicationPlan.setLanguage(language);
		medicationPlan.setVersion(version);
		if ((printedOn != null) && (!printedOn.isEmpty())) {
			// A 10-character value such as "2016-03-01" is read as a plain date; any longer value
			// is parsed as a date-time and split into print date and print time.
			if (printedOn.length() == 10) {
				medicationPlan.setPrintedOn(new LocalDate(printedOn));
			} else {

				LocalDateTime localDateTime = new LocalDateTime(printedOn);
				medicationPlan.setPrintedOn(localDateTime.toLocalDate());
				medicationPlan.setPrintTime(localDateTime.toLocalTime());
			}
		}
		medicationPlan.setOriginator(mapAuthor(author));
		medicationPlan.setPatient(mapPatient(patient));
		if (clinicalParameters != null) {
			medicationPlan.setClinicalParameters(mapClinicalParameters(clinicalParameters));
		}
		// Each section becomes one CurrentMedications entry, so a plan always has as many entries
		// here as there are sections across all pages.
		medicationPlan.setCurrentMedications(mapSections(sections));
		return medicationPlan;
	}


	/**
	 * Returns null when every value is missing so the plan carries no empty clinical parameters
	 * block; otherwise only the values that are present are set.
	 */
	private ClinicalParameters mapClinicalParameters(@Nonnull O parameters) {
		BigDecimal weight = parameters.getW();
		Integer height = parameters.getH();
		BigDecimal creatinine = parameters.getC();
		String allergiesAndIntolerances = parameters.getAi();
		String breastfeeding = parameters.getB();
		String pregnant = parameters.getP();
		String additionalParameter = parameters.getX();

		// if all values are null null must be returned
		if (allNullValue(weight, height, creatinine, allergiesAndIntolerances,
				breastfeeding, pregnant, additionalParameter)) {
			return null;
		} else {
			// otherwise create a instance of clinical parameter
			ClinicalParameters clinicalParameters = new ClinicalParameters();
			if (weight != null) {
				clinicalParameters.setWeight(typeFactory.createWeight(weight));
			}

			if (height != null) {
				clinicalParameters.setHeight(typeFactory.createHeight(height));
			}

			if (creatinine != null) {
				clinicalParameters.setCreatinine(typeFactory.createCreatinineLabResult(creatinine));
			}

			if (allergiesAndIntolerances != null) {
				clinicalParameters.setAllergy(typeFactory.createAllergy(allergiesAndIntolerances));
			}

			if (breastfeeding != null) {
				// Only the string "1" sets the status; "0" or any other value leaves
				// breastfeeding, and likewise pregnancy, unset instead of recording false.
				if ("1".equals(breastfeeding)) {
					clinicalParameters.setBreastfeeding(typeFactory.createBreastfeedingStatus(true));
				}
			}

			if (pregnant != null) {
				if ("1".equals(pregnant)) {
					clinicalParameters.setPregnant(typeFactory.createPregnancyStatus( true));
				}
			}
			if (additionalParameter != null) {
				clinicalParameters.setAdditionalParameters(typeFactory.createFreeText(additionalParameter));
			}
			return clinicalParameters;
		}
	}

	/**
	 * Keeps section order and maps the title as is; a heading code is only created when one is
	 * present.
	 */
	private List<CurrentMedications> mapSections(@Nonnull List<S> sections) {
		List<CurrentMedications> medicationPlanSections = new ArrayList<>(sections.size());

		for (S section : sections) {
			CurrentMedications medPlanSection = new CurrentMedications();
			medPlanSection.setTitle(section. getT());
			if (section.getC() != null) {
				medPlanSection.setCode(typeFactory.createSectionHeadingCode(section.getC()));
			}


			medPlanSection.setEntries(mapSectionEntries(section.getEntries()));

			medicationPlanSections.add(medPlanSection);
		}

		return medicationPlanSections;
	}

	/**
	 * Each entry yields exactly one Entries object, so indexes line up with the source list;
	 * entries of any other type are added as empty entries.
	 */
	private List<Entries> mapSectionEntries(@Nonnull List<Object> entries) {
		List<Entries> sectionEntries = new ArrayList<>(entries.size());
		for (Object entry : entries) {
			CurrentMedications.Entries sectionEntry = new CurrentMedications.Entries();
			if (entry instanceof M) {
				sectionEntry.setMedicationStatement(mapMedicationStatement((M) entry));
			} else if (entry instanceof R) {
				// Entries of type R carry only text and comment, so they become a
				// MedicationStatement with description and comment but no drug or dosage.
				sectionEntry.setMedicationStatement(new MedicationStatement());
				sectionEntry.getMedicationStatement().setDescription(((R) entry).getT());
				sectionEntry.getMedicationStatement().setComment(((R) entry).getX());
			} else if (entry instanceof X) {
				sectionEntry.setText(((X) entry).getT());
			}
			sectionEntries.add(sectionEntry);
		}
		return sectionEntries;
	}

	/**
	 * Combines the drug and dosage mappings, which may each be null, with reason, description and
	 * comment copied unchanged.
	 */
	private MedicationStatement mapMedicationStatement(@Nonnull M medication) {
		MedicationStatement medicationStatement = new MedicationStatement();

		medicationStatement.setDrug(mapDrug(medication));
		medicationStatement.setDosage(mapDosage(medication));
		medicationStatement.setReasonForUse(medication.getR());
		medicationStatement.setDescription(medication.getI());
		medicationStatement.setComment(medication.getX());
		return medicationStatement;
	}

	/**
	 * Returns null only when all seven source values are null; empty strings count as present, so
	 * they produce a Dosage whose time slots stay unset.
	 */
	private Dosage mapDosage(@Nonnull M medication) {
		String morningDose = medication.getM();
		String noonDose = medication.getD();
		String eveningDose = medication.getV();
		String nightDose = medication.getH();
		String dosageUnit = medication.getDu();
		String freetextDosageUnit = medication.getDud();
		String freetextDosage = medication.getT();

		// if all 7 values are nil, we can nil the Dosage object
		if (allNullValue(morningDose, noonDose, eveningDose,
				nightDose, dosageUnit, freetextDosageUnit,
				freetextDosage)) {
			return null;
		} else {
			// Each time slot keeps both the parsed number and the original text, so a dose of "½"
			// is stored as 0.5 and also shown as "½"; an unreadable dose throws
			// BadArgumentException here.
			Dosage dosage = new Dosage();
			if ((morningDose != null) && (!morningDose.isEmpty())) {
				dosage.setMorning(parseDosage(morningDose));
				dosage.setMorningValueText(morningDose);
			}

			if ((noonDose != null) && (!noonDose.isEmpty())) {
				dosage.setNoon(parseDosage(noonDose));
				dosage.setNoonValueText(noonDose);
			}

			if ((eveningDose != null) && (!eveningDose.isEmpty())) {
				dosage.setEvening(parseDosage(eveningDose));
				dosage.setEveningValueText(eveningDose);
			}

			if ((nightDose != null) && (!nightDose.isEmpty())) {
				dosage.setNight(parseDosage(nightDose));
				dosage.setNightValueText(nightDose);
			}

			// A coded dosage unit takes precedence, and the free-text unit is only used when no
			// code is present.
			if (dosageUnit != null) {
				dosage.setSingleDose(typeFactory.createDosageUnitValue(dosageUnit));
			} else if (freetextDosageUnit != null) {
				UnitValue singleDoseUnit = new UnitValue();
				singleDoseUnit.setValueText(freetextDosageUnit);
				dosage.setSingleDose(singleDoseUnit);
			}

			dosage.setDescription(freetextDosage);

			return dosage;
		}
	}

	/**
	 * Returns null only when PZN, name and both dosage form fields are null and the ingredient
	 * list is empty; in all other cases a Drug is built from whatever is present.
	 */
	private com.jalmenex.life.mdm.core.Drug mapDrug(@Nonnull M medication) {
		Integer pzn = medication.getP();
		String productName = medication.getA();
		String dosageForm = medication.getF();
		String freetextDosageForm = medication.getFd();
		List<W> ingredients = medication.getW();

		// if all 4 values are nil and there are no ingredients, we can nil the Drug object
		if (allNullValue(pzn, productName, dosageForm, freetextDosageForm) &&
			(ingredients.isEmpty())) {
			return null;
		} else {
			com.jalmenex.life.mdm.core.Drug drug = new com.jalmenex.life.mdm.core.Drug();

			// The coded dosage form wins over the free-text form; with neither present the form
			// stays null, which later allows a catalog lookup.
			if (dosageForm != null) {
				drug.setDosageForm(typeFactory.createDosageFormCode(dosageForm, null));
			} else if (freetextDosageForm != null) {
				drug.setDosageForm(new CodedEntry());
				drug.getDosageForm().setDescription(freetextDosageForm);
			}

			if (pzn != null) {
				// With a PZN the product name travels inside the drug code; without one the name
				// is stored only as the description of an otherwise uncoded entry.
				drug.setCode(typeFactory.createDrugCode(pzn.toString(), productName));
			} else if (productName != null) {
				drug.setCode(new CodedEntry());
				drug.getCode().setDescription(productName);
			}

			// mapIngredients returns null for an empty list, which is what the catalog check below
			// tests for.
			drug.setIngredients(mapIngredients(ingredients));

			// try to get the missing data from the drug catalog if the pzn is given and not offline
			if ((pzn != null) && (!offline)) {
				// only fill missing entries if one of productName, dosageForm or ingredients is missing
				if ((productName == null) || (drug.getDosageForm() == null) || (drug.getIngredients() == null)) {
					// Only reached with a PZN, so the drug code set above exists when the catalog
					// is queried by its code.
					fillMissingEntriesFromDrugService(drug);
				}
			}
			return drug;
		}
	}


	/**
	 * Completes a drug from the catalog entry for its PZN without replacing data from the pages,
	 * except for the dosage form description; with no catalog match it only logs a warning.
	 */
	private void fillMissingEntriesFromDrugService(@Nonnull com.jalmenex.life.mdm.core.Drug drug) {
		Drug catalogDrugData = drugResolver.find(drug.getCode().getCode(), "PZN_Id");

		if (catalogDrugData != null) {
			// set the name of the product
			if (drug.getCode().getCodeText() == null) {
				// The catalog product name fills both code text and description, but only when the
				// drug code has no text yet.
				drug.getCode().setCodeText(catalogDrugData.getProduct().getName());
				drug.getCode().setDescription(catalogDrugData.getProduct().getName());
			}

			// set the name of the dosage form or copy it from catalog
			if ((drug.getDosageForm() != null) && (catalogDrugData.getDosageFormCode() != null)) {
				// An existing dosage form gets the catalog's description, even if it came from a
				// free-text form on the page.
				drug.getDosageForm().setDescription(catalogDrugData.getDosageFormCode().getName());
			}

			// A missing dosage form is created from the catalog code and name, but only when the
			// catalog supplies a code.
			if ((drug.getDosageForm() == null) && (catalogDrugData.getDosageFormCode() != null) &&
				(catalogDrugData.getDosageFormCode().getCode() != null)) {
				drug.setDosageForm(typeFactory.createDosageFormCode(catalogDrugData.getDosageFormCode().getCode(),
						catalogDrugData.getDosageFormCode().getName()));
			}

			// set the name of the ingredients
			// Attention: It is possible in the catalog that there is an ingredient this was removed from the
			// drug. This is the reason why it is checked that ingredient is active
			if ((drug.getIngredients() == null) && (catalogDrugData.getIngredients() != null)) {
				// Catalog ingredients are used only when the page listed none; a page list is
				// never merged with catalog data.
				drug.setIngredients(mapCatalogIngredients(catalogDrugData.getIngredients()));
			}
		} else {
			// we add a warning if no data from catalog are found. it can be a valid case
			LOG.warn("No product with PZN " + drug.getCode().getCode() +
					" found in CGM LIFE Drug directory");
		}
	}

	/**
	 * map the active catalog ingredients to medication plan ingredients
	 */
	private List<Ingredient> mapCatalogIngredients(@Nonnull Collection<com.jalmenex.life.drug.dto.Ingredient> catalogIngredients) {

		// An empty catalog list yields null rather than an empty list, matching how mapIngredients
		// signals that there are no ingredients.
		if (catalogIngredients.isEmpty()) {
			return null;
		}

		List<Ingredient> ingredients = new ArrayList<>(catalogIngredients.size());
		for (com.jalmenex.life.drug.dto.Ingredient catalogIngredient : catalogIngredients) {
			// Inactive catalog ingredients are skipped, so the result can be shorter than the
			// input.
			if (catalogIngredient.isActive()) {
				Ingredient ingredient = new Ingredient();
				ingredient.setActive(true);
				ingredient.setSubstance(new CodedEntry());
				ingredient.getSubstance().setDescription(catalogIngredient.getSubstance());

				if (catalogIngredient.getSubstanceStrength() != null) {
					ingredient.setSubstanceStrength(new UnitValue());
					ingredient.getSubstanceStrength().setValue(catalogIngredient.getSubstanceStrength().getValue());
					if (catalogIngredient.getSubstanceStrength().getUnit() != null) {
						ingredient.getSubstanceStrength().setUnit(catalogIngredient.getSubstanceStrength().
								getUnit().getCode());
						// The display text joins value and unit code with a space, so a value of
						// 500 with unit "mg" becomes "500 mg".
						ingredient.getSubstanceStrength().setValueText(
								catalogIngredient.getSubstanceStrength().getValue().toString()+" "+
								catalogIngredient.getSubstanceStrength().getUnit().getCode());
					}

					// A text value from the catalog overrides the composed "value unit" text.
					if (catalogIngredient.getSubstanceStrength().getTextValue() != null) {
						ingredient.getSubstanceStrength().setValueText(
								catalogIngredient.getSubstanceStrength().getTextValue());
					}
				}
				ingredients.add(ingredient);
			}
		}
		// When every catalog ingredient was inactive the result is null, which leaves the drug's
		// ingredients unset.
		if (ingredients.isEmpty()) {
			return null;
		}
		return ingredients;
	}


	/**
	 * Page ingredients are kept as plain text: the substance name goes into the description and
	 * the strength only into the value text, with no parsed number or unit.
	 */
	private List<Ingredient> mapIngredients(@Nonnull List<W> ingredientEntries) {
		if (ingredientEntries.isEmpty()) {
			return null;
		}

		List<Ingredient> ingredients = new ArrayList<>(ingredientEntries.size());
		for (W ingredientEntry : ingredientEntries) {
			String substanceName = ingredientEntry.getW();
			String substanceStrength = ingredientEntry.getS();

			Ingredient ingredient = new Ingredient();
			// Every ingredient listed on the page is marked active, since the page gives no active
			// flag.
			ingredient.setActive(true);
			ingredient.setSubstance(new CodedEntry());
			ingredient.getSubstance().setDescription(substanceName);

			if (substanceStrength != null) {
				ingredient.setSubstanceStrength(new UnitValue());
				ingredient.getSubstanceStrength().setValueText(substanceStrength);
			}
			ingredients.add(ingredient);
		}
		return ingredients;
	}

	/**
	 * Name, business phone and email are copied as they are, even when null; identifiers and
	 * address are only created when at least one of their parts exists.
	 */
	private Author mapAuthor(@Nonnull A source) {
		Author author = new Author();

		String name = source.getN();
		String lanr = source.getLanr();
		String idf = source.getIdf();
		String street = source.getS();
		String postalCode = source.getZ();
		String city = source.getC();
		String phoneNumber = source.getP();
		String emailAddress = source.getE();

		// The identifier list is only created when IDF or LANR is present, and IDF is always added
		// before LANR.
		if (!allNullValue(lanr, idf)) {
			author.setIdentifier(new ArrayList<>());
			if (idf != null) {
				author.getIdentifier().add(typeFactory.createIdfIdentifier(idf));
			}
			if (lanr != null) {
				author.getIdentifier().add(typeFactory.createLanrIdentifier(lanr));
			}
		}

		author.setName(name);
		author.setPhoneBusiness(phoneNumber);
		author.setEmail(emailAddress);
		// One non-null part is enough to create the address; the others stay null.
		if (!allNullValue(street, postalCode, city)) {
			author.setAddress(new Address());
			author.getAddress().setCity(city);
			author.getAddress().setStreet(street);
			author.getAddress().setZip(postalCode);
		}
		return author;
	}

	/**
	 * Copies names and title directly, validates the birth date, and adds the EGK identifier and
	 * gender only when present.
	 */
	private Profile mapPatient(@Nonnull P patient) {
		Profile profile = new Profile();
		profile.setFamilyName(patient.getF());
		profile.setGivenName(patient.getG());
		profile.setTitle(patient.getT());
		profile.setMiddleName(patient.getZ());
		if (patient.getB() != null && patient.getB().replaceAll("-", "").length() >= 4
				&& patient.getB().replaceAll("-", "").length() <= 8) { // ignore invalid short strings like "NaN" or "Ja" or "m"
			// 1996-01-01 --> 19960101
			String birthDateText = patient.getB().replaceAll("-", "");
			// 1996 --> 19960000
			birthDateText += "0000".substring(0, 8 - birthDateText.length());
			// Strict parsing below rejects impossible dates such as month 00, so a padded
			// year-only value like "19960000" goes to the estimated date branch instead of the
			// real one.
			String datePattern = "yyyyMMdd";
			SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
			// With leniency on, SimpleDateFormat would roll "19960230" over into March and accept
			// it; strict mode throws ParseException, keeping invalid dates out of the Joda parse,
			// whose exceptions are not caught here.
			dateFormat.setLenient(false);
			try {
				dateFormat.parse(birthDateText);
				profile.setDateOfBirth(LocalDate.parse(birthDateText, DateTimeFormat.forPattern(datePattern)));
			} catch (ParseException e) {
				LOG.debug("Fill estimatedDateOfBirth because the given birthday of patient is not a valid date: {}", patient.getB());
				// Rebuilds a hyphenated form from the padded digits: "19961" is padded to
				// "19961000" and stored as the estimated date "1996-10-00".
				profile.setEstimatedDateOfBirth(birthDateText.substring(0, 4) + "-" +
					birthDateText.substring(4, 6) + "-" + birthDateText.substring(6));
			}
		}

		// Only one identifier type is taken from the patient, so the list is created with capacity
		// 1.
		String egk = patient.getEgk();
		if (egk != null) {
			profile.setIdentifier(new ArrayList<>(1));
			profile.getIdentifier().add(typeFactory.createEgkIdentifier(egk));
		}

		// Gender is kept as free text in the description, with no code value set.
		String gender = patient.getS();
		if (gender != null) {
			CodedEntry genderCode = new CodedEntry();
			genderCode.setDescription(gender);
			profile.setGender(genderCode);
		}

		return profile;
	}

	/**
	 * Parses a dose value. Besides the special unicode fraction characters we allow:
	 * <ul>
	 * <li>simple fractions like 1/4</li>
	 * <li>decimal numbers like 0,25 or 0.25</li>
	 * </ul>
	 * Mixed numbers like 1 1/4 won't be detected.
	 */
	static BigDecimal parseDosage(@Nonnull String value) {
		// A value that contains a slash is first checked here, so "/" alone yields null instead of
		// failing the fraction split below.
		if (SPECIAL_NUMBERS.containsKey(value)) return SPECIAL_NUMBERS.get(value);
		try {
			int pos = value.indexOf('/');
			// Simple fractions are split at the first slash and divided as doubles: "1/4" gives
			// 0.25; "1/0" gives Infinity, which BigDecimal.valueOf rejects, and the catch turns
			// that into BadArgumentException.
			if (pos >= 0)
				return BigDecimal.valueOf((double) Integer.parseInt(value.substring(0, pos)) / Integer.parseInt(value.substring(pos + 1)));

			Matcher matcher = DECIMAL_PATTERN.matcher(value);
			if (matcher.matches()) {
				String n = matcher.group(1);
				String fraction = matcher.group(4);
				// Decimals are assembled exactly from the two digit groups: "0,25" gives 0 + 25 /
				// 10^2 = 0.25; dividing by a power of ten always terminates, so divide needs no
				// rounding mode.
				if (fraction == null) return BigDecimal.valueOf(Long.parseLong(n));
				else return BigDecimal.valueOf(Long.parseLong(n)).add(BigDecimal.valueOf(Long.parseLong(fraction)).divide(BigDecimal.valueOf(10).pow(fraction.length())));
			}
		} catch (Exception exn) {
			// Wraps any parse failure, such as digits too long for an int or long, into
			// BadArgumentException while keeping the original message.
			throw new BadArgumentException(value + " is not a decimal number: " + exn.toString());
		}
		// Reached when the value neither contains a slash nor matches the decimal pattern, for
		// example "1 1/4" or "abc" also fails here if it has no slash.
		throw new BadArgumentException(value + " is not a decimal number");
	}

	/**
	 * Checks that the given collection of mp pages is a valid collection.
	 * @throws BadArgumentException if the collection of mp pages is invalid
	 */
	private void checkInstance(@Nonnull Collection<MP> mpPages) {
		// check amount of pages
		if ((mpPages.isEmpty()) || (mpPages.size() > 3)) {
			// Empty lists are rejected here, which is why fromMPs can take the first page without
			// checking.
			throw new BadArgumentException("Invalid number of pages. min: 1, max: 3, actual: " +
					mpPages.size());
		}

		// check instance id
		String instanceId = null;
		// All pages must carry the same instance ID as the first page with a non-null ID.
		for (MP page : mpPages) {
			if (instanceId == null) {
				instanceId = page.getU();
			} else {
				if (!instanceId.equals(page.getU())) {
					throw new BadArgumentException("MP pages have different instance-IDs");
				}
			}
		}

		// check the page nubers
		if (mpPages.size() > 1) {
			// Numbering is only checked for two or three pages; a single page is accepted without
			// any page number or total.
			Integer totalPages = null;
			Set<Integer> pageNumbers = new HashSet<>();
			for (MP page : mpPages) {
				// Every page needs a page number and a total, its number must not exceed the
				// total, and no number may occur twice; for example pages numbered 1 and 1 of
				// total 2 fail.
				if ((page.getAAttr() == null) ||
					(page.getZ() == null) ||
					(page.getAAttr() > page.getZ()) ||
					(pageNumbers.contains(page.getAAttr()))) {
					throw new BadArgumentException("Invalid page numbering in medication plan");
				} else {
					pageNumbers.add(page.getAAttr());
				}
				// All pages must state the same total, so pages 1 of 2 and 2 of 3 are rejected.
				if (totalPages == null) {
					totalPages = page.getZ();
				} else {
					if (!totalPages.equals(page.getZ())) {
						throw new BadArgumentException("Invalid page numbering in medication " +
								"plan");
					}
				}
			}
		}
	}

	/**
	 * Returns true for an empty argument list; only null counts as missing, so an empty string
	 * makes the result false.
	 */
	private boolean allNullValue(Object... objects) {
        for (Object object : objects) {
            if (object != null) {
                return false;
            }
        }

        return true;
	}
}
