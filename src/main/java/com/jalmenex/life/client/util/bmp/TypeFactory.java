/*
 * Builds the coded model objects (dosage units, section headings, drug and dosage-form codes,
 * identifiers, biometrics, a lab result, status flags, allergy and free text) from short input
 * values. The code-to-text lookups come from three static maps that are filled once in the static
 * initializer and only read by the factory methods. Each method creates and returns a new object
 * and keeps no state between calls, so the methods can be called in any order and any number of
 * times. A code missing from a map does not throw; the looked-up text fields are simply set to
 * null.
 */
package com.jalmenex.life.client.util.bmp;

import com.jalmenex.life.mdm.core.Allergy;
import com.jalmenex.life.mdm.core.BreastfeedingStatus;
import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.mdm.core.FreeText;
import com.jalmenex.life.mdm.core.Identifier;
import com.jalmenex.life.mdm.core.PregnancyStatus;
import com.jalmenex.life.mdm.core.UnitValue;
import com.jalmenex.life.mdm.core.biometrics.Height;
import com.jalmenex.life.mdm.core.biometrics.Weight;
import com.jalmenex.life.mdm.core.lab.Result;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Package-private with no fields of its own, so every instance behaves the same and all instances
 * share the static lookup maps below.
 */
class TypeFactory {
    /**
     * Maps a one-character unit code to its display text and is read by createDosageUnitValue; the
     * initial capacity matches the 33 entries put in the static block.
     */
    private static final Map<String, String> DOSAGE_UNITS = new HashMap<>(33);
    /**
     * Maps a three-digit heading code to its heading text and is read by createSectionHeadingCode;
     * the codes run from 411 to 424 with 420 absent.
     */
    private static final Map<String, String> SECTION_HEADINGS = new HashMap<>(13);
    /**
     * Maps a three-letter dosage-form code to an abbreviated display text and is read by
     * createDosageFormCode; the initial capacity matches the 227 entries put below.
     */
    private static final Map<String, String> DOSAGE_FORMS = new HashMap<>(227);

    static {
        // Keys are single characters, the digits plus '#' and the letters a to v, and each value
        // is distinct; a lookup with any other string, including a multi-character one, returns
        // null.
        DOSAGE_UNITS.put("#", "Messlöffel");
        DOSAGE_UNITS.put("0", "Messbecher");
        DOSAGE_UNITS.put("1", "Stück");
        DOSAGE_UNITS.put("2", "Pkg.");
        DOSAGE_UNITS.put("3", "Flasche");
        DOSAGE_UNITS.put("4", "Beutel");
        DOSAGE_UNITS.put("5", "Hub");
        DOSAGE_UNITS.put("6", "Tropfen");
        DOSAGE_UNITS.put("7", "Teelöffel");
        DOSAGE_UNITS.put("8", "Esslöffel");
        DOSAGE_UNITS.put("9", "E");
        DOSAGE_UNITS.put("a", "Tasse");
        DOSAGE_UNITS.put("b", "Applikatorfüllung");
        DOSAGE_UNITS.put("c", "Augenbadewanne");
        DOSAGE_UNITS.put("d", "Dosierbriefchen");
        DOSAGE_UNITS.put("e", "Dosierpipette");
        DOSAGE_UNITS.put("f", "Dosierspritze");
        DOSAGE_UNITS.put("g", "Einzeldosis");
        DOSAGE_UNITS.put("h", "Glas");
        DOSAGE_UNITS.put("i", "Likörglas");
        DOSAGE_UNITS.put("j", "Messkappe");
        DOSAGE_UNITS.put("k", "Messschale");
        DOSAGE_UNITS.put("l", "Mio E");
        DOSAGE_UNITS.put("m", "Mio IE");
        DOSAGE_UNITS.put("n", "Pipettenteilstrich");
        DOSAGE_UNITS.put("o", "Sprühstoß");
        DOSAGE_UNITS.put("p", "IE");
        DOSAGE_UNITS.put("q", "cm");
        DOSAGE_UNITS.put("r", "l");
        DOSAGE_UNITS.put("s", "ml");
        DOSAGE_UNITS.put("t", "g");
        DOSAGE_UNITS.put("u", "kg");
        DOSAGE_UNITS.put("v", "mg");

        // Only these thirteen codes are known; a code such as "420" or "425" yields a null heading
        // text.
        SECTION_HEADINGS.put("411", "Bedarfsmedikation");
        SECTION_HEADINGS.put("412", "Dauermedikation");
        SECTION_HEADINGS.put("413", "Intramuskuläre Anwendung");
        SECTION_HEADINGS.put("414", "Besondere Anwendung");
        SECTION_HEADINGS.put("415", "Intravenöse Anwendung");
        SECTION_HEADINGS.put("416", "Anwendung unter die Haut");
        SECTION_HEADINGS.put("417", "Fertigspritze");
        SECTION_HEADINGS.put("418", "Selbstmedikation");
        SECTION_HEADINGS.put("419", "Allergiehinweise");
        SECTION_HEADINGS.put("421", "Wichtige Hinweise");
        SECTION_HEADINGS.put("422", "Wichtige Angaben");
        SECTION_HEADINGS.put("423", "zu besonderen Zeiten anzuwendende Medikamente");
        SECTION_HEADINGS.put("424", "zeitlich befristet anzuwendende Medikamente");

        // Many codes share one text, for example "AMP", "APA", "IFA", "SPA", "STA", "TAM" and
        // "ZAM" all map to "Amp", so the text cannot be mapped back to a unique code; a few codes
        // such as "DIS" or "LUP" map to themselves.
        DOSAGE_FORMS.put("AEO", "Öl");
        DOSAGE_FORMS.put("AMP", "Amp");
        DOSAGE_FORMS.put("APA", "Amp");
        DOSAGE_FORMS.put("ASN", "Salbe");
        DOSAGE_FORMS.put("ASO", "Salbe");
        DOSAGE_FORMS.put("ATO", "Tropf");
        DOSAGE_FORMS.put("ATR", "AuTropf");
        DOSAGE_FORMS.put("AUB", "AuBad");
        DOSAGE_FORMS.put("AUC", "AuCreme");
        DOSAGE_FORMS.put("AUG", "AuGel");
        DOSAGE_FORMS.put("AUS", "AuSalbe");
        DOSAGE_FORMS.put("BAD", "Bad");
        DOSAGE_FORMS.put("BAL", "Balsam");
        DOSAGE_FORMS.put("BAN", "Bandage");
        DOSAGE_FORMS.put("BEU", "Beutel");
        DOSAGE_FORMS.put("BIN", "Binden");
        DOSAGE_FORMS.put("BON", "Bonbons");
        DOSAGE_FORMS.put("BPL", "Platte");
        DOSAGE_FORMS.put("BRE", "Brei");
        DOSAGE_FORMS.put("BTA", "BrTabl");
        DOSAGE_FORMS.put("CRE", "Creme");
        DOSAGE_FORMS.put("DFL", "Flasche");
        DOSAGE_FORMS.put("DIL", "Dilut");
        DOSAGE_FORMS.put("DIS", "DIS");
        DOSAGE_FORMS.put("DKA", "Dragees");
        DOSAGE_FORMS.put("DOS", "Spray");
        DOSAGE_FORMS.put("DRA", "Dragees");
        DOSAGE_FORMS.put("DRM", "Dragees");
        DOSAGE_FORMS.put("DSC", "Schaum");
        DOSAGE_FORMS.put("DSS", "Spray");
        DOSAGE_FORMS.put("EDP", "Pipette");
        DOSAGE_FORMS.put("EIN", "Einreib");
        DOSAGE_FORMS.put("ELE", "Elektr");
        DOSAGE_FORMS.put("ELI", "Elixier");
        DOSAGE_FORMS.put("EMU", "Emul");
        DOSAGE_FORMS.put("ESS", "Essenz");
        DOSAGE_FORMS.put("ESU", "Supp");
        DOSAGE_FORMS.put("EXT", "Extrakt");
        DOSAGE_FORMS.put("FBE", "Beutel");
        DOSAGE_FORMS.put("FBW", "Einreib");
        DOSAGE_FORMS.put("FDA", "Drag");
        DOSAGE_FORMS.put("FER", "Spritze");
        DOSAGE_FORMS.put("FET", "Salbe");
        DOSAGE_FORMS.put("FLA", "Flasche");
        DOSAGE_FORMS.put("FLE", "Flüss");
        DOSAGE_FORMS.put("FLU", "Flüss");
        DOSAGE_FORMS.put("FMR", "Tabl");
        DOSAGE_FORMS.put("FOL", "Folie");
        DOSAGE_FORMS.put("FSE", "Seife");
        DOSAGE_FORMS.put("FTA", "Tabl");
        DOSAGE_FORMS.put("GEL", "Gel");
        DOSAGE_FORMS.put("GLO", "Globuli");
        DOSAGE_FORMS.put("GMR", "Gran");
        DOSAGE_FORMS.put("GPA", "Platte");
        DOSAGE_FORMS.put("GRA", "Gran");
        DOSAGE_FORMS.put("GSE", "Saft");
        DOSAGE_FORMS.put("GUL", "Lösung");
        DOSAGE_FORMS.put("HAS", "Handsch");
        DOSAGE_FORMS.put("HKP", "Kaps");
        DOSAGE_FORMS.put("HPI", "InhKaps");
        DOSAGE_FORMS.put("HVW", "Kaps");
        DOSAGE_FORMS.put("IFA", "Amp");
        DOSAGE_FORMS.put("IFB", "Beutel");
        DOSAGE_FORMS.put("IFF", "Flasche");
        DOSAGE_FORMS.put("IFK", "Lösung");
        DOSAGE_FORMS.put("IFL", "Flasche");
        DOSAGE_FORMS.put("IFS", "Set");
        DOSAGE_FORMS.put("IHA", "InhAmp");
        DOSAGE_FORMS.put("IHP", "InhPulv");
        DOSAGE_FORMS.put("IIL", "Lösung");
        DOSAGE_FORMS.put("IKA", "InhKaps");
        DOSAGE_FORMS.put("ILO", "Lösung");
        DOSAGE_FORMS.put("IMP", "Impl");
        DOSAGE_FORMS.put("INF", "Lösung");
        DOSAGE_FORMS.put("INH", "Inhalat");
        DOSAGE_FORMS.put("INI", "Flasche");
        DOSAGE_FORMS.put("INL", "InhLös");
        DOSAGE_FORMS.put("INS", "Tee");
        DOSAGE_FORMS.put("IST", "Instill");
        DOSAGE_FORMS.put("ISU", "Susp");
        DOSAGE_FORMS.put("IUP", "Spirale");
        DOSAGE_FORMS.put("KAN", "Kanüle");
        DOSAGE_FORMS.put("KAP", "Kaps");
        DOSAGE_FORMS.put("KDA", "KauDrag");
        DOSAGE_FORMS.put("KEG", "Kegel");
        DOSAGE_FORMS.put("KER", "Kerne");
        DOSAGE_FORMS.put("KGU", "Kaug");
        DOSAGE_FORMS.put("KKS", "Supp");
        DOSAGE_FORMS.put("KLI", "Klist");
        DOSAGE_FORMS.put("KLT", "KlisTbl");
        DOSAGE_FORMS.put("KMP", "Kaps");
        DOSAGE_FORMS.put("KMR", "Kaps");
        DOSAGE_FORMS.put("KOD", "Kondom");
        DOSAGE_FORMS.put("KOM", "Kompr");
        DOSAGE_FORMS.put("KON", "Konz");
        DOSAGE_FORMS.put("KPG", "KombiPg");
        DOSAGE_FORMS.put("KSS", "Supp");
        DOSAGE_FORMS.put("KSU", "Supp");
        DOSAGE_FORMS.put("KTA", "KauTabl");
        DOSAGE_FORMS.put("LAN", "Lanz");
        DOSAGE_FORMS.put("LII", "Lösung");
        DOSAGE_FORMS.put("LIQ", "Flüss");
        DOSAGE_FORMS.put("LOE", "Lösung");
        DOSAGE_FORMS.put("LOT", "Lotion");
        DOSAGE_FORMS.put("LSE", "Lösung");
        DOSAGE_FORMS.put("LTA", "Tabl");
        DOSAGE_FORMS.put("LUP", "LUP");
        DOSAGE_FORMS.put("LUT", "LuTabl");
        DOSAGE_FORMS.put("MIL", "Milch");
        DOSAGE_FORMS.put("MIX", "Mixtur");
        DOSAGE_FORMS.put("MRG", "RetGran");
        DOSAGE_FORMS.put("MRP", "Pellets");
        DOSAGE_FORMS.put("MTA", "Tabl");
        DOSAGE_FORMS.put("MUW", "MUW");
        DOSAGE_FORMS.put("NAG", "NasGel");
        DOSAGE_FORMS.put("NAO", "NasÖl");
        DOSAGE_FORMS.put("NAS", "NasSpr");
        DOSAGE_FORMS.put("NDS", "NasSpr");
        DOSAGE_FORMS.put("NSA", "NSalbe");
        DOSAGE_FORMS.put("NTR", "NTropf");
        DOSAGE_FORMS.put("OCU", "OCU");
        DOSAGE_FORMS.put("OEL", "Öl");
        DOSAGE_FORMS.put("OHT", "OTropf");
        DOSAGE_FORMS.put("OVU", "Ovula");
        DOSAGE_FORMS.put("PAS", "Pastill");
        DOSAGE_FORMS.put("PEL", "Pellets");
        DOSAGE_FORMS.put("PEN", "Pen");
        DOSAGE_FORMS.put("PER", "Perlen");
        DOSAGE_FORMS.put("PFL", "Pflast");
        DOSAGE_FORMS.put("PFT", "Pflast");
        DOSAGE_FORMS.put("PHI", "Pulver");
        DOSAGE_FORMS.put("PIF", "Lösung");
        DOSAGE_FORMS.put("PII", "Pulver");
        DOSAGE_FORMS.put("PIJ", "Pulver");
        DOSAGE_FORMS.put("PIK", "Pulver");
        DOSAGE_FORMS.put("PLE", "Pulver");
        DOSAGE_FORMS.put("PLG", "PLG");
        DOSAGE_FORMS.put("PPL", "Lösung");
        DOSAGE_FORMS.put("PRS", "PRS");
        DOSAGE_FORMS.put("PSE", "Saft");
        DOSAGE_FORMS.put("PST", "Paste");
        DOSAGE_FORMS.put("PUD", "Puder");
        DOSAGE_FORMS.put("PUL", "Pulver");
        DOSAGE_FORMS.put("RED", "RetDrag");
        DOSAGE_FORMS.put("REK", "RetKaps");
        DOSAGE_FORMS.put("RET", "RetTabl");
        DOSAGE_FORMS.put("RGR", "RetGran");
        DOSAGE_FORMS.put("RKA", "RekKaps");
        DOSAGE_FORMS.put("RSC", "Schaum");
        DOSAGE_FORMS.put("RUT", "RetTabl");
        DOSAGE_FORMS.put("SAF", "Saft");
        DOSAGE_FORMS.put("SAL", "Salbe");
        DOSAGE_FORMS.put("SAM", "Salbe");
        DOSAGE_FORMS.put("SCH", "Schaum");
        DOSAGE_FORMS.put("SEI", "Seife");
        DOSAGE_FORMS.put("SHA", "Shampoo");
        DOSAGE_FORMS.put("SIR", "Sirup");
        DOSAGE_FORMS.put("SMF", "SMF");
        DOSAGE_FORMS.put("SMT", "SMT");
        DOSAGE_FORMS.put("SMU", "Supp");
        DOSAGE_FORMS.put("SPA", "Amp");
        DOSAGE_FORMS.put("SPF", "Flasche");
        DOSAGE_FORMS.put("SPL", "Lösung");
        DOSAGE_FORMS.put("SPR", "Spray");
        DOSAGE_FORMS.put("SRI", "Spritze");
        DOSAGE_FORMS.put("SSU", "Supp");
        DOSAGE_FORMS.put("STA", "Amp");
        DOSAGE_FORMS.put("STB", "Stäbch");
        DOSAGE_FORMS.put("STI", "Stifte");
        DOSAGE_FORMS.put("SUP", "Supp");
        DOSAGE_FORMS.put("SUS", "Susp");
        DOSAGE_FORMS.put("SUT", "SubTabl");
        DOSAGE_FORMS.put("SUV", "Susp");
        DOSAGE_FORMS.put("SWA", "Schwamm");
        DOSAGE_FORMS.put("TAB", "Tabl");
        DOSAGE_FORMS.put("TAE", "Tafel");
        DOSAGE_FORMS.put("TAM", "Amp");
        DOSAGE_FORMS.put("TEE", "Tee");
        DOSAGE_FORMS.put("TEI", "Tropfen");
        DOSAGE_FORMS.put("TES", "Test");
        DOSAGE_FORMS.put("TIN", "Tinktur");
        DOSAGE_FORMS.put("TKA", "Tabl");
        DOSAGE_FORMS.put("TMR", "Tabl");
        DOSAGE_FORMS.put("TON", "Tonikum");
        DOSAGE_FORMS.put("TPN", "Tampon");
        DOSAGE_FORMS.put("TPO", "Tamp");
        DOSAGE_FORMS.put("TRA", "TrAmp");
        DOSAGE_FORMS.put("TRI", "TRI");
        DOSAGE_FORMS.put("TRO", "Tropfen");
        DOSAGE_FORMS.put("TRS", "TRS");
        DOSAGE_FORMS.put("TRT", "TrTabl");
        DOSAGE_FORMS.put("TSA", "Saft");
        DOSAGE_FORMS.put("TSS", "TSS");
        DOSAGE_FORMS.put("TUB", "Tube");
        DOSAGE_FORMS.put("TUE", "Tücher");
        DOSAGE_FORMS.put("TUP", "Tupfer");
        DOSAGE_FORMS.put("UTA", "Tabl");
        DOSAGE_FORMS.put("VAL", "VagLös");
        DOSAGE_FORMS.put("VAR", "VagRing");
        DOSAGE_FORMS.put("VCR", "VagCrem");
        DOSAGE_FORMS.put("VER", "Verband");
        DOSAGE_FORMS.put("VGE", "VagGel");
        DOSAGE_FORMS.put("VKA", "VagKaps");
        DOSAGE_FORMS.put("VLI", "Vlies");
        DOSAGE_FORMS.put("VOV", "VagOvul");
        DOSAGE_FORMS.put("VST", "VagStäb");
        DOSAGE_FORMS.put("VSU", "VagSupp");
        DOSAGE_FORMS.put("VTA", "VagTabl");
        DOSAGE_FORMS.put("WAT", "Watte");
        DOSAGE_FORMS.put("WGA", "Gaze");
        DOSAGE_FORMS.put("WKA", "Kaps");
        DOSAGE_FORMS.put("WKM", "Kaps");
        DOSAGE_FORMS.put("WUE", "Würfel");
        DOSAGE_FORMS.put("XDG", "Gel");
        DOSAGE_FORMS.put("XDS", "Spray");
        DOSAGE_FORMS.put("XFE", "Festig.");
        DOSAGE_FORMS.put("XGM", "Maske");
        DOSAGE_FORMS.put("XHS", "Spül.");
        DOSAGE_FORMS.put("XNC", "Creme");
        DOSAGE_FORMS.put("XPK", "Pflege");
        DOSAGE_FORMS.put("XTC", "Creme");
        DOSAGE_FORMS.put("ZAM", "Amp");
        DOSAGE_FORMS.put("ZBU", "Bürste");
        DOSAGE_FORMS.put("ZCR", "Zahncr.");
        DOSAGE_FORMS.put("ZGE", "Zahngel");
        DOSAGE_FORMS.put("ZKA", "ZerbKps");
        DOSAGE_FORMS.put("ZPA", "Zahnp.");
    }

    /**
     * Wraps a unit code as a UnitValue whose numeric value is always 1, meaning one unit of that
     * kind; for unit "6" the code is "6" and the code text, description, unit and value text are
     * all "Tropfen".
     */
    public UnitValue createDosageUnitValue(String unit) {
        UnitValue singleDoseUnit = new UnitValue();
        // The quantity is fixed at one here; callers that need a different amount must change the
        // value on the returned object.
        singleDoseUnit.setValue(BigDecimal.ONE);
        singleDoseUnit.setUnitCoding(new CodedEntry());
        singleDoseUnit.getUnitCoding().setCode(unit);
        singleDoseUnit.getUnitCoding().setCatalogName("S_BMP_DOSIEREINHEIT");
        singleDoseUnit.getUnitCoding().setCatalogVersion("1.00");
        singleDoseUnit.getUnitCoding().setCatalogOid("1.2.276.0.76.3.1.1.5.2.41");
        // The same map lookup fills four fields; for an unknown or null unit, all four become null
        // while the code field still holds the input as given.
        singleDoseUnit.getUnitCoding().setCodeText(DOSAGE_UNITS.get(unit));
        singleDoseUnit.getUnitCoding().setDescription(DOSAGE_UNITS.get(unit));
        singleDoseUnit.setUnit(DOSAGE_UNITS.get(unit));
        singleDoseUnit.setValueText(DOSAGE_UNITS.get(unit));
        return singleDoseUnit;
    }

    /**
     * Unlike the IDF identifier, this one carries a system OID next to the system name.
     */
    public Identifier createLanrIdentifier(String value) {
        Identifier identifier = new Identifier();
        identifier.setSystemName("LANR");
        identifier.setValue(value);
        identifier.setSystemOid("1.2.276.0.76.3.1.1");
        return identifier;
    }

    /**
     * Sets only the system name and value; the system OID is left at whatever a new Identifier
     * holds.
     */
    public Identifier createIdfIdentifier(String value) {
        Identifier identifier = new Identifier();
        identifier.setSystemName("IDF");
        identifier.setValue(value);
        return identifier;
    }

    /**
     * Same pattern as createLanrIdentifier, with the EGK system name and its own OID; the value is
     * stored unchanged.
     */
    public Identifier createEgkIdentifier(String value) {
        Identifier identifier = new Identifier();
        identifier.setSystemName("EGK");
        identifier.setValue(value);
        identifier.setSystemOid("1.2.276.0.76.4.8");
        return identifier;
    }

    /**
     * Builds a heading code from the heading catalog; for "412" the code text and description are
     * both "Dauermedikation".
     */
    public CodedEntry createSectionHeadingCode(String code) {
        CodedEntry codedEntry = new CodedEntry();
        codedEntry.setCode(code);
        codedEntry.setCatalogName("S_BMP_ZWISCHENUEBERSCHRIFT");
        codedEntry.setCatalogVersion("1.01");
        codedEntry.setCatalogOid("1.2.276.0.76.3.1.1.5.2.42");
        // Code text and description always get the same lookup result, so both are null for a code
        // not in SECTION_HEADINGS.
        codedEntry.setCodeText(SECTION_HEADINGS.get(code));
        codedEntry.setDescription(SECTION_HEADINGS.get(code));
        return codedEntry;
    }

    /**
     * Unlike the other catalog codes, no catalog version is set here, and no lookup table is
     * involved: the text comes only from the caller.
     */
    public CodedEntry createDrugCode(@Nonnull String pzn, @Nullable String name) {
        CodedEntry codedEntry = new CodedEntry();
        codedEntry.setCode(pzn);
        codedEntry.setCatalogName("PZN");
        codedEntry.setCatalogOid("1.2.276.0.76.4.6");
        // A null name leaves both code text and description null, while the code itself is always
        // the given pzn.
        codedEntry.setCodeText(name);
        codedEntry.setDescription(name);
        return codedEntry;
    }

    /**
     * In case of null or empty parameter dosageForm, the catalog text will be used for the description.
     */
    public CodedEntry createDosageFormCode(@Nonnull String code, @Nullable String dosageForm) {
        // The code text always comes from the catalog map, while the description may be overridden
        // by the caller; for code "KAP" with dosageForm "Hartkapsel" the code text is "Kaps" and
        // the description "Hartkapsel".
        CodedEntry codedEntry = new CodedEntry();
        codedEntry.setCode(code);
        codedEntry.setCatalogName("S_BMP_DARREICHUNGSFORM");
        codedEntry.setCatalogVersion("1.01");
        codedEntry.setCatalogOid("1.2.276.0.76.3.1.1.5.2.40");
        codedEntry.setCodeText(DOSAGE_FORMS.get(code));
        // An empty string counts like null, so code "KAP" with dosageForm "" gives "Kaps" as the
        // description too; for a code not in DOSAGE_FORMS and no dosageForm, both texts are null.
        if (dosageForm == null || dosageForm.isEmpty())
            codedEntry.setDescription(DOSAGE_FORMS.get(code));
        else
            codedEntry.setDescription(dosageForm);
        return codedEntry;
    }

    /**
     * Builds a LOINC-coded body weight in kilograms; the English code text and German description
     * are fixed, and only the value depends on the input.
     */
    public Weight createWeight(BigDecimal w) {
        Weight weight = new Weight();
        weight.setCode(new CodedEntry());
        weight.getCode().setCatalogName("LOINC");
        weight.getCode().setCatalogOid("2.16.840.1.113883.6.1");
        weight.getCode().setCode("3142-7");
        weight.getCode().setCodeText("Body weight Stated");
        weight.getCode().setDescription("Körpergewicht");
        weight.setValue(new UnitValue());
        weight.getValue().setValue(w);
        weight.getValue().setUnit("kg");
        // The text uses BigDecimal.toString, so the input scale is kept: a weight of 72.50 gives
        // "72.50 kg". w must not be null, since toString is called on it.
        weight.getValue().setValueText(w.toString() + " kg");
        return weight;
    }

    /**
     * Same structure as createWeight but with the LOINC height code and centimetres as the unit.
     */
    public Height createHeight(Integer h) {
        Height height = new Height();
        height.setCode(new CodedEntry());
        height.getCode().setCatalogName("LOINC");
        height.getCode().setCatalogOid("2.16.840.1.113883.6.1");
        height.getCode().setCode("8302-2");
        height.getCode().setCodeText("Body height Stated");
        height.getCode().setDescription("Körpergröße");
        height.setValue(new UnitValue());
        // The Integer is unboxed for the BigDecimal constructor, so h must not be null; 172 gives
        // the value 172 and the text "172 cm".
        height.getValue().setValue(new BigDecimal(h));
        height.getValue().setUnit("cm");
        height.getValue().setValueText(h.toString() + " cm");
        return height;
    }

    /**
     * Builds a LOINC-coded serum or plasma creatinine result whose value is taken in mg/dl as
     * given, with no unit conversion.
     */
    public Result createCreatinineLabResult(BigDecimal c) {
        Result creatinine = new Result();
        creatinine.setCode(new CodedEntry());
        creatinine.getCode().setCatalogName("LOINC");
        creatinine.getCode().setCatalogOid("2.16.840.1.113883.6.1");
        creatinine.getCode().setCode("2160-0");
        creatinine.getCode().setCodeText("Creatinine [Mass/volume] in Serum or Plasma");
        creatinine.getCode().setDescription("Kreatinin");
        creatinine.setValue(new UnitValue());
        creatinine.getValue().setValue(c);
        creatinine.getValue().setUnit("mg/dl");
        // As with weight, the text follows the BigDecimal scale, so 1.10 gives "1.10 mg/dl"; c
        // must not be null.
        creatinine.getValue().setValueText(c.toString() + " mg/dl");
        return creatinine;
    }

    /**
     * Stores the flag as given under the LOINC breastfeeding code; false is kept as an explicit
     * value, not dropped.
     */
    public BreastfeedingStatus createBreastfeedingStatus(boolean b) {
        BreastfeedingStatus breastfeeding = new BreastfeedingStatus();
        breastfeeding.setCode(new CodedEntry());
        breastfeeding.getCode().setCatalogName("LOINC");
        breastfeeding.getCode().setCatalogOid("2.16.840.1.113883.6.1");
        breastfeeding.getCode().setCode("63895-7");
        breastfeeding.getCode().setCodeText("Breastfeeding");
        breastfeeding.getCode().setDescription("Stillend");
        breastfeeding.setValue(b);
        return breastfeeding;
    }

    /**
     * Mirrors createBreastfeedingStatus with the LOINC pregnancy status code; p is stored
     * unchanged, so false records "not pregnant" rather than no value.
     */
    public PregnancyStatus createPregnancyStatus(boolean p) {
        PregnancyStatus pregnant = new PregnancyStatus();
        pregnant.setCode(new CodedEntry());
        pregnant.getCode().setCatalogName("LOINC");
        pregnant.getCode().setCatalogOid("2.16.840.1.113883.6.1");
        pregnant.getCode().setCode("11449-6");
        pregnant.getCode().setCodeText("Pregnancy Status");
        pregnant.getCode().setDescription("Schwanger");
        pregnant.setValue(p);
        return pregnant;
    }

    /**
     * Places the whole input string, null included, into a single Allergy description with no code
     * and no splitting into separate entries.
     */
    public Allergy createAllergy(String allergiesAndIntolerances) {
        Allergy allergy = new Allergy();
        allergy.setDescription(allergiesAndIntolerances);
        return allergy;
    }

    /**
     * Wraps the string unchanged, null included, as the text of a new FreeText.
     */
    public FreeText createFreeText(String additionalParameter) {
        FreeText freeText = new FreeText();
        freeText.setText(additionalParameter);
        return freeText;
    }
}
