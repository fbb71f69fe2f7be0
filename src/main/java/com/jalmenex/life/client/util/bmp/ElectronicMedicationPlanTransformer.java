/*
 * Converts a medication plan, given either as raw page strings or as already parsed `MP` pages,
 * into an `ElectronicMedicationPlan`. `fromUKF` parses the strings with `UKFReader` and passes the
 * pages to `fromMPs`. `fromMPs` validates the page set, takes the header blocks from the first
 * page, joins the sections of every page and hands each block to a private mapper. Drug entries
 * that carry a `getP()` number but lack a name, dosage form or ingredients can be completed from a
 * `DrugResolver` catalog lookup unless the transformer is offline. `TypeFactory` builds the coded
 * values and `parseDosage` turns dose strings into numbers.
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
import com.jalmenex.life.drug.dto.Ingredient;
import com.jalmenex.life.mdm.core.Address;
import com.jalmenex.life.mdm.core.Author;
import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.mdm.core.Dosage;
import com.jalmenex.life.mdm.core.MedicationStatement;
import com.jalmenex.life.mdm.core.UnitValue;
import com.jalmenex.life.mdm.core.bmp.ElectronicMedicationPlan;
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
 * Each instance keeps its own resolver and offline flag, and only `mapDrug` reads that flag, once
 * per drug.
 */
public class ElectronicMedicationPlanTransformer {
   private static final Logger LOG = LoggerFactory.getLogger(ElectronicMedicationPlanTransformer.class);
   /**
    * Group 1 holds the whole digits and group 4 holds the digits after a comma or point separator,
    * which is optional; `matches()` requires the whole string to fit.
    */
   private static final Pattern DECIMAL_PATTERN = Pattern.compile("(\\d+)((\\,|\\.)(\\d+))?");
   /**
    * Dose symbols checked before any numeric parsing; a key mapped to null makes `parseDosage`
    * return null rather than fail.
    */
   private static final Map<String, BigDecimal> SPECIAL_NUMBERS = new HashMap<>();
   private DrugResolver drugResolver;
   private TypeFactory typeFactory;
   /**
    * When true, `mapDrug` never calls the catalog, so drugs keep only the data found on the plan.
    */
   private boolean offline;

   public ElectronicMedicationPlanTransformer(@Nonnull Shell shell) {
      this(shell, false);
   }

   /**
    * Obtains a `DrugService` proxy named "Drug" from the shell's backend proxy factory.
    */
   public ElectronicMedicationPlanTransformer(@Nonnull Shell shell, boolean offline) {
      this(shell.getBackendProxyFactory().createProxy("Drug", DrugService.class), offline);
   }

   /**
    * Wraps the service in a resolver that forwards each lookup to `findByProductCode` with the
    * code and catalog id unchanged.
    */
   public ElectronicMedicationPlanTransformer(@Nonnull DrugService drugService, boolean offline) {
      this(new DrugResolver() {
         @Override
         public Drug find(String code, String catalogId) {
            return drugService.findByProductCode(code, catalogId);
         }
      }, offline);
   }

   /**
    * A null resolver forces offline mode, so `fillMissingEntriesFromDrugService` is not reached
    * through `mapDrug` with no resolver.
    */
   public ElectronicMedicationPlanTransformer(@Nullable DrugResolver drugResolver, boolean offline) {
      this.drugResolver = drugResolver;
      this.offline = offline || drugResolver == null;
      this.typeFactory = new TypeFactory();
   }

   public boolean isOffline() {
      return offline;
   }

   public void setOffline(boolean offline) {
      this.offline = offline;
   }

   /**
    * Parses the page strings with a fresh `UKFReader` and maps the result through `fromMPs`, so
    * the same page checks apply.
    */
   @Nonnull
   public ElectronicMedicationPlan fromUKF(@Nonnull List<String> pages) {
      UKFReader reader = new UKFReader();

      return fromMPs(reader.parseUKF(pages));
   }

   /**
    * Throws `BadArgumentException` from `checkInstance` on an invalid page set, and from
    * `parseDosage` on an unreadable dose.
    */
   @Nonnull
   public ElectronicMedicationPlan fromMPs(@Nonnull List<MP> mpPages) {
      // Consistency checks.
      checkInstance(mpPages);

      // Reassemble the different blocks.
      MP firstPage = mpPages.iterator().next();
      // Patient, author, clinical parameters, print stamp, instance id, version and language are
      // read from the first page only; the other pages add only their sections.
      P patient = firstPage.getP();
      A author = firstPage.getA();
      O clinicalParameters = firstPage.getO();
      String printedOn = author.getT();
      String instanceId = firstPage.getU();
      String version = firstPage.getV();
      String language = firstPage.getL();
      List<S> sections = new ArrayList<>();

      // Sections are appended in list order, not sorted by the page number that `checkInstance`
      // validates.
      for (MP mpPage : mpPages) {
         sections.addAll(mpPage.getS());
      }

      // Map to CGM LIFE data model.
      ElectronicMedicationPlan medicationPlan = new ElectronicMedicationPlan();
      medicationPlan.setInstanceId(instanceId);
      medicationPlan.setLanguage(language);
      medicationPlan.setVersion(version);

      // A null or empty print stamp leaves both print date and print time unset.
      if (printedOn != null && !printedOn.isEmpty()) {
         // A ten-character value such as yyyy-MM-dd is read as a date alone; any longer value is
         // parsed as an ISO date-time and split into date and time.
         if (printedOn.length() == 10) {
            medicationPlan.setPrintedOn(new LocalDate(printedOn));
         }
         else {
            LocalDateTime localDateTime = new LocalDateTime(printedOn);

            medicationPlan.setPrintedOn(localDateTime.toLocalDate());
            medicationPlan.setPrintTime(localDateTime.toLocalTime());
         }
      }

      medicationPlan.setOriginator(mapAuthor(author));
      medicationPlan.setPatient(mapPatient(patient));

      // A plan without this block keeps no clinical parameters, and a block whose fields are all
      // null also yields null.
      if (clinicalParameters != null) {
         medicationPlan.setClinicalParameters(mapClinicalParameters(clinicalParameters));
      }

      medicationPlan.setCurrentMedications(mapSections(sections));

      return medicationPlan;
   }

   /**
    * Returns null when all seven fields are null; otherwise each non-null field becomes its typed
    * value through `TypeFactory`.
    */
   private ElectronicMedicationPlan.ClinicalParameters mapClinicalParameters(@Nonnull O clinicalSource) {
      BigDecimal weight = clinicalSource.getW();
      Integer height = clinicalSource.getH();
      BigDecimal creatinine = clinicalSource.getC();
      String allergiesAndIntolerances = clinicalSource.getAi();
      String breastfeeding = clinicalSource.getB();
      String pregnant = clinicalSource.getP();
      String additionalParameter = clinicalSource.getX();

      // Empty strings count as present here, so a block holding only empty text still creates a
      // parameters object.
      if (allNullValue(weight, height, creatinine, allergiesAndIntolerances, breastfeeding, pregnant, additionalParameter)) {
         return null;
      }

      ElectronicMedicationPlan.ClinicalParameters clinicalParameters = new ElectronicMedicationPlan.ClinicalParameters();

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
      // Only the exact string "1" sets the status; any other value leaves it unset rather than
      // recording false.
      if (breastfeeding != null && "1".equals(breastfeeding)) {
         clinicalParameters.setBreastfeeding(typeFactory.createBreastfeedingStatus(true));
      }
      if (pregnant != null && "1".equals(pregnant)) {
         clinicalParameters.setPregnant(typeFactory.createPregnancyStatus(true));
      }
      if (additionalParameter != null) {
         clinicalParameters.setAdditionalParameters(typeFactory.createFreeText(additionalParameter));
      }

      return clinicalParameters;
   }

   /**
    * Produces one `CurrentMedications` per section, in the same order, with its title, an optional
    * heading code and its mapped entries.
    */
   private List<ElectronicMedicationPlan.CurrentMedications> mapSections(@Nonnull List<S> sections) {
      List<ElectronicMedicationPlan.CurrentMedications> medicationPlanSections = new ArrayList<>(sections.size());

      for (S section : sections) {
         ElectronicMedicationPlan.CurrentMedications medPlanSection = new ElectronicMedicationPlan.CurrentMedications();

         medPlanSection.setTitle(section.getT());

         if (section.getC() != null) {
            medPlanSection.setCode(typeFactory.createSectionHeadingCode(section.getC()));
         }

         medPlanSection.setEntries(mapSectionEntries(section.getEntries()));
         medicationPlanSections.add(medPlanSection);
      }

      return medicationPlanSections;
   }

   /**
    * Each source entry yields exactly one `Entries` object, so the output list has the same size
    * and order as the input.
    */
   private List<ElectronicMedicationPlan.CurrentMedications.Entries> mapSectionEntries(@Nonnull List<Object> entries) {
      List<ElectronicMedicationPlan.CurrentMedications.Entries> sectionEntries = new ArrayList<>(entries.size());

      for (Object entry : entries) {
         ElectronicMedicationPlan.CurrentMedications.Entries sectionEntry = new ElectronicMedicationPlan.CurrentMedications.Entries();

         if (entry instanceof M) {
            sectionEntry.setMedicationStatement(mapMedicationStatement((M)entry));
         }
         else if (entry instanceof R) {
            // These entries get a medication statement holding only description and comment text,
            // with no drug or dosage.
            sectionEntry.setMedicationStatement(new MedicationStatement());
            sectionEntry.getMedicationStatement().setDescription(((R)entry).getT());
            sectionEntry.getMedicationStatement().setComment(((R)entry).getX());
         }
         else if (entry instanceof X) {
            // These entries carry plain text and no medication statement.
            sectionEntry.setText(((X)entry).getT());
         }

         // Entries of any other type are still added, as an empty `Entries` object.
         sectionEntries.add(sectionEntry);
      }

      return sectionEntries;
   }

   private MedicationStatement mapMedicationStatement(@Nonnull M medicationSource) {
      MedicationStatement medicationStatement = new MedicationStatement();

      medicationStatement.setDrug(mapDrug(medicationSource));
      medicationStatement.setDosage(mapDosage(medicationSource));
      medicationStatement.setReasonForUse(medicationSource.getR());
      medicationStatement.setDescription(medicationSource.getI());
      medicationStatement.setComment(medicationSource.getX());

      return medicationStatement;
   }

   /**
    * Returns null only when all seven dose fields are null; each non-empty time slot keeps both
    * the parsed number and the original text.
    */
   private Dosage mapDosage(@Nonnull M medicationSource) {
      String morningDose = medicationSource.getM();
      String noonDose = medicationSource.getD();
      String eveningDose = medicationSource.getV();
      String nightDose = medicationSource.getH();
      String dosageUnit = medicationSource.getDu();
      String freetextDosageUnit = medicationSource.getDud();
      String freetextDosage = medicationSource.getT();

      // An empty string counts as present, so a source with only empty slots yields a `Dosage`
      // with just a null description.
      if (allNullValue(morningDose, noonDose, eveningDose, nightDose, dosageUnit, freetextDosageUnit, freetextDosage)) {
         return null;
      }

      Dosage dosage = new Dosage();

      // `parseDosage` may return null for "/" or "-", leaving the numeric slot empty while the
      // text is kept; unreadable values throw and abort the whole conversion.
      if (morningDose != null && !morningDose.isEmpty()) {
         dosage.setMorning(parseDosage(morningDose));
         dosage.setMorningValueText(morningDose);
      }
      if (noonDose != null && !noonDose.isEmpty()) {
         dosage.setNoon(parseDosage(noonDose));
         dosage.setNoonValueText(noonDose);
      }
      if (eveningDose != null && !eveningDose.isEmpty()) {
         dosage.setEvening(parseDosage(eveningDose));
         dosage.setEveningValueText(eveningDose);
      }
      if (nightDose != null && !nightDose.isEmpty()) {
         dosage.setNight(parseDosage(nightDose));
         dosage.setNightValueText(nightDose);
      }
      // A coded unit wins over the free-text unit; the free-text one becomes a `UnitValue` holding
      // only text.
      if (dosageUnit != null) {
         dosage.setSingleDose(typeFactory.createDosageUnitValue(dosageUnit));
      }
      else if (freetextDosageUnit != null) {
         UnitValue singleDoseUnit = new UnitValue();

         singleDoseUnit.setValueText(freetextDosageUnit);
         dosage.setSingleDose(singleDoseUnit);
      }

      dosage.setDescription(freetextDosage);

      return dosage;
   }

   /**
    * Builds the drug from the plan's fields and, when a `getP()` number is present, may complete
    * it from the catalog.
    */
   private com.jalmenex.life.mdm.core.Drug mapDrug(@Nonnull M medicationSource) {
      Integer pzn = medicationSource.getP();
      String productName = medicationSource.getA();
      String dosageForm = medicationSource.getF();
      String freetextDosageForm = medicationSource.getFd();
      List<W> ingredients = medicationSource.getW();

      // `getW()` is called with `isEmpty()` without a null check, so the ingredient list is
      // expected to be non-null.
      if (allNullValue(pzn, productName, dosageForm, freetextDosageForm) && ingredients.isEmpty()) {
         return null;
      }

      com.jalmenex.life.mdm.core.Drug drug = new com.jalmenex.life.mdm.core.Drug();

      // A coded dosage form wins over free text; the free text becomes an uncoded `CodedEntry`
      // with only a description.
      if (dosageForm != null) {
         drug.setDosageForm(typeFactory.createDosageFormCode(dosageForm, null));
      }
      else if (freetextDosageForm != null) {
         drug.setDosageForm(new CodedEntry());
         drug.getDosageForm().setDescription(freetextDosageForm);
      }
      // With a `getP()` number the code is built by `TypeFactory` with the product name as text;
      // otherwise only the name is kept as description.
      if (pzn != null) {
         drug.setCode(typeFactory.createDrugCode(pzn.toString(), productName));
      }
      else if (productName != null) {
         drug.setCode(new CodedEntry());
         drug.getCode().setDescription(productName);
      }

      drug.setIngredients(mapIngredients(ingredients));

      // The lookup runs only online and with a `getP()` number, and only if the name, dosage form
      // or ingredients are missing; `mapIngredients` returns null for an empty list, which counts
      // as missing.
      if (pzn != null && !offline && (productName == null || drug.getDosageForm() == null || drug.getIngredients() == null)) {
         fillMissingEntriesFromDrugService(drug);
      }

      return drug;
   }

   /**
    * Looks up the drug under catalog id "PZN_Id" using the code set in `mapDrug`, and fills fields
    * without removing any data from the plan.
    */
   private void fillMissingEntriesFromDrugService(@Nonnull com.jalmenex.life.mdm.core.Drug drug) {
      com.jalmenex.life.drug.dto.Drug catalogDrugData = drugResolver.find(drug.getCode().getCode(), "PZN_Id");

      if (catalogDrugData != null) {
         // Name text is taken from the catalog product only when none was set, and is written to
         // both code text and description.
         if (drug.getCode().getCodeText() == null) {
            drug.getCode().setCodeText(catalogDrugData.getProduct().getName());
            drug.getCode().setDescription(catalogDrugData.getProduct().getName());
         }
         if (drug.getDosageForm() != null && catalogDrugData.getDosageFormCode() != null) {
            // Override with the dosage form name from the drug catalog.
            drug.getDosageForm().setDescription(catalogDrugData.getDosageFormCode().getName());
         }
         // With no dosage form from the plan, one is created from the catalog code and name, but
         // only if the catalog supplies a code.
         if (drug.getDosageForm() == null && catalogDrugData.getDosageFormCode() != null && catalogDrugData.getDosageFormCode().getCode() != null) {
            drug.setDosageForm(typeFactory.createDosageFormCode(catalogDrugData.getDosageFormCode().getCode(), catalogDrugData.getDosageFormCode().getName()));
         }
         // Ingredients from the plan are never replaced; catalog ingredients are used only when
         // the plan listed none.
         if (drug.getIngredients() == null && catalogDrugData.getIngredients() != null) {
            drug.setIngredients(mapCatalogIngredients(catalogDrugData.getIngredients()));
         }
      }
      else {
         // A product missing from the catalog is logged and the drug is returned with only the
         // plan's data.
         LOG.warn("No product with PZN {} found in CGM LIFE Drug directory", drug.getCode().getCode());
      }
   }

   /**
    * Returns null for an empty collection and also when no ingredient is active, so callers see
    * "no ingredients" the same way in both cases.
    */
   private List<com.jalmenex.life.mdm.core.Ingredient> mapCatalogIngredients(@Nonnull Collection<Ingredient> catalogIngredients) {
      if (catalogIngredients.isEmpty()) {
         return null;
      }

      List<com.jalmenex.life.mdm.core.Ingredient> ingredients = new ArrayList<>(catalogIngredients.size());

      for (com.jalmenex.life.drug.dto.Ingredient catalogIngredient : catalogIngredients) {
         // Inactive catalog ingredients are skipped.
         if (catalogIngredient.isActive()) {
            com.jalmenex.life.mdm.core.Ingredient ingredient = new com.jalmenex.life.mdm.core.Ingredient();

            ingredient.setActive(true);
            ingredient.setSubstance(new CodedEntry());
            ingredient.getSubstance().setDescription(catalogIngredient.getSubstance());
            if (catalogIngredient.getSubstanceStrength() != null) {
               ingredient.setSubstanceStrength(new UnitValue());
               ingredient.getSubstanceStrength().setValue(catalogIngredient.getSubstanceStrength().getValue());
               if (catalogIngredient.getSubstanceStrength().getUnit() != null) {
                  ingredient.getSubstanceStrength().setUnit(catalogIngredient.getSubstanceStrength().getUnit().getCode());
                  // Text is the value and unit code joined by a space, so value 500 with unit mg
                  // gives "500 mg".
                  ingredient.getSubstanceStrength().setValueText(
                        catalogIngredient.getSubstanceStrength().getValue().toString() + " " + catalogIngredient.getSubstanceStrength().getUnit().getCode());
               }
               // A catalog text value, when present, replaces the text built from value and unit.
               if (catalogIngredient.getSubstanceStrength().getTextValue() != null) {
                  ingredient.getSubstanceStrength().setValueText(catalogIngredient.getSubstanceStrength().getTextValue());
               }
            }

            ingredients.add(ingredient);
         }
      }

      // Input with only inactive ingredients ends here with null rather than an empty list.
      if (ingredients.isEmpty()) {
         return null;
      }

      return ingredients;
   }

   /**
    * Returns null for an empty list; otherwise every entry becomes an active ingredient whose name
    * and strength are kept as uncoded text.
    */
   private List<com.jalmenex.life.mdm.core.Ingredient> mapIngredients(@Nonnull List<W> ingredientSources) {
      if (ingredientSources.isEmpty()) {
         return null;
      }

      List<com.jalmenex.life.mdm.core.Ingredient> ingredients = new ArrayList<>(ingredientSources.size());

      for (W ingredientSource : ingredientSources) {
         String substanceName = ingredientSource.getW();
         String substanceStrength = ingredientSource.getS();
         com.jalmenex.life.mdm.core.Ingredient ingredient = new com.jalmenex.life.mdm.core.Ingredient();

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
    * Copies name, phone and email directly; identifier list and address are created only when at
    * least one of their fields is present.
    */
   private Author mapAuthor(@Nonnull A authorSource) {
      Author author = new Author();
      String name = authorSource.getN();
      String lanr = authorSource.getLanr();
      String idf = authorSource.getIdf();
      String street = authorSource.getS();
      String postalCode = authorSource.getZ();
      String city = authorSource.getC();
      String phoneNumber = authorSource.getP();
      String emailAddress = authorSource.getE();

      // The `getIdf()` identifier is added before the `getLanr()` one when both exist.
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

      // Any one of street, postal code or city creates an address; the missing parts stay null.
      if (!allNullValue(street, postalCode, city)) {
         author.setAddress(new Address());
         author.getAddress().setCity(city);
         author.getAddress().setStreet(street);
         author.getAddress().setZip(postalCode);
      }

      return author;
   }

   /**
    * Copies name parts as given, maps the birth date, and adds the `getEgk()` identifier and the
    * gender text when present.
    */
   private Profile mapPatient(@Nonnull P patient) {
      Profile profile = new Profile();

      profile.setFamilyName(patient.getF());
      profile.setGivenName(patient.getG());
      profile.setTitle(patient.getT());
      profile.setMiddleName(patient.getZ());

      // Values shorter than four characters are ignored, so a bare year is the least that is
      // accepted.
      if (patient.getB() != null && patient.getB().length() >= 4) {
         String birthDate = patient.getB().replaceAll("-", "");

         // Dashes are removed and the digits are padded with zeros to eight: "yyyy-MM" becomes
         // "yyyyMM00" and "yyyy" becomes "yyyy0000".
         birthDate += "0000".substring(0, 8 - birthDate.length());

         String datePattern = "yyyyMMdd";
         SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);

         dateFormat.setLenient(false);

         try {
            // Non-lenient parsing rejects a zero month or day, so padded partial dates go to the
            // catch branch instead of becoming a real date.
            dateFormat.parse(birthDate);

            profile.setDateOfBirth(LocalDate.parse(birthDate, DateTimeFormat.forPattern(datePattern)));
         }
         catch (ParseException e) {
            LOG.debug("Fill estimatedDateOfBirth because the given birthday of patient is not a valid date: {}", patient.getB());

            // The padded digits are regrouped with dashes, so a year with unknown month and day is
            // kept as "yyyy-00-00".
            profile.setEstimatedDateOfBirth(birthDate.substring(0, 4) + "-" + birthDate.substring(4, 6) + "-" + birthDate.substring(6));
         }
      }

      String egk = patient.getEgk();

      // Any non-null value, even empty, replaces the identifier list with a new one holding this
      // single entry.
      if (egk != null) {
         profile.setIdentifier(new ArrayList<>(1));
         profile.getIdentifier().add(typeFactory.createEgkIdentifier(egk));
      }

      String gender = patient.getS();

      if (gender != null) {
         CodedEntry genderCode = new CodedEntry();

         genderCode.setDescription(gender);
         profile.setGender(genderCode);
      }

      return profile;
   }

   /**
    * Accepts symbols from `SPECIAL_NUMBERS`, integer fractions such as "a/b", and whole or decimal
    * numbers with comma or point; anything else throws `BadArgumentException`.
    */
   static BigDecimal parseDosage(@Nonnull String value) {
      // `containsKey` is used instead of checking `get` for null because "/" and "-" are stored
      // with null values.
      if (SPECIAL_NUMBERS.containsKey(value)) {
         return SPECIAL_NUMBERS.get(value);
      }
      try {
         // Handle fraction.
         int pos = value.indexOf('/');

         // Any slash makes the value a fraction; with no digits on one side `parseInt` fails and
         // the value is rejected.
         if (pos >= 0) {
            // Division is done in double, so "1/2" gives 0.5 and "1/3" gives 0.3333333333333333; a
            // zero divisor yields infinity, which `BigDecimal.valueOf` rejects.
            return BigDecimal.valueOf(((double)Integer.parseInt(value.substring(0, pos))) / Integer.parseInt(value.substring(pos + 1)));
         }

         // Handle comma or point decimal number.
         Matcher matcher = DECIMAL_PATTERN.matcher(value);

         // "1,25" splits into whole "1" and fraction "25"; signs, spaces and thousands separators
         // fail the match.
         if (matcher.matches()) {
            String wholePart = matcher.group(1);
            String fraction = matcher.group(4);

            if (fraction == null) {
               return BigDecimal.valueOf(Long.parseLong(wholePart));
            }
            else {
               // Fraction digits are divided by ten to the power of their count, so "0,05" gives 5
               // / 100 = 0.05 and leading zeros are kept; that division is always exact.
               return BigDecimal.valueOf(Long.parseLong(wholePart)).add(BigDecimal.valueOf(Long.parseLong(fraction)).divide(BigDecimal.valueOf(10).pow(fraction.length())));
            }
         }
      }
      catch (Exception exn) {
         // Parse failures, such as overflow from a too-long digit run, are rethrown with the
         // original exception text.
         throw new BadArgumentException(value + " is not a decimal number: " + exn.toString());
      }

      // Reached only when the value has no slash and does not match the decimal pattern.
      throw new BadArgumentException(value + " is not a decimal number");
   }

   /**
    * Rejects page sets that cannot be one plan: wrong page count, differing instance ids, or
    * inconsistent page numbering.
    */
   private void checkInstance(@Nonnull Collection<MP> mpPages) {
      // Between one and three pages are accepted.
      if (mpPages.isEmpty() || mpPages.size() > 3) {
         throw new BadArgumentException("Invalid number of pages. min: 1, max: 3, actual: " + mpPages.size());
      }

      String instanceId = null;

      // Compares every page's `getU()` with the first non-null one and throws on any difference.
      for (MP page : mpPages) {
         if (instanceId == null) {
            instanceId = page.getU();
         }
         else if (!instanceId.equals(page.getU())) {
            throw new BadArgumentException("MP pages have different instance-IDs");
         }
      }

      // A single page needs no numbering, so its `getAAttr()` and `getZ()` may be null.
      if (mpPages.size() > 1) {
         Integer totalPages = null;
         Set<Integer> pageNumbers = new HashSet<>();

         for (MP page : mpPages) {
            // Each page number must be present, unique and not above the total; for example
            // numbers 1 and 2 with total 2 pass, while 1 and 1 fail.
            if (page.getAAttr() == null || page.getZ() == null || page.getAAttr() > page.getZ() || pageNumbers.contains(page.getAAttr())) {
               throw new BadArgumentException("Invalid page numbering in medication plan");
            }
            pageNumbers.add(page.getAAttr());

            // Every page must state the same total as the first page.
            if (totalPages == null) {
               totalPages = page.getZ();
            }
            else if (!totalPages.equals(page.getZ())) {
               throw new BadArgumentException("Invalid page numbering in medication plan");
            }
         }
      }
   }

   /**
    * Returns true for no arguments and false as soon as any argument is non-null; an empty string
    * counts as non-null.
    */
   private boolean allNullValue(Object... objects) {
      for (Object object : objects) {
         if (object != null) {
            return false;
         }
      }

      return true;
   }

   static {
      // "/" and "-" map to null so an unused slot yields no number; the vulgar fractions map to
      // their decimal values, with thirds stored as double approximations.
      SPECIAL_NUMBERS.put("/", null);
      SPECIAL_NUMBERS.put("-", null);
      SPECIAL_NUMBERS.put("¼", BigDecimal.valueOf(0.25));
      SPECIAL_NUMBERS.put("½", BigDecimal.valueOf(0.5));
      SPECIAL_NUMBERS.put("¾", BigDecimal.valueOf(0.75));
      SPECIAL_NUMBERS.put("⅛", BigDecimal.valueOf(0.125));
      SPECIAL_NUMBERS.put("⅓", BigDecimal.valueOf(1.0 / 3));
      SPECIAL_NUMBERS.put("⅔", BigDecimal.valueOf(2.0 / 3));
   }
}
