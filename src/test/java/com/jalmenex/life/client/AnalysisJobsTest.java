/*
 * Tests what an analysis enrolment changes. The next login turns analysis on, writes a profile and
 * copies existing data under the patient's pseudonym. Entries created later and practice searches
 * are mirrored too, including after tokens expire. Hints posted for the pseudonym can be listed,
 * updated and counted. The helpers read mirrored data directly from the DataAnalysisServiceStandIn
 * on SERVER, keyed by the pseudonym in Base64.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.analysis.dto.CustomizedHint;
import com.jalmenex.life.analysis.dto.HintStatus;
import com.jalmenex.life.analysis.dto.MedicalData;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.contract.dto.EnrollPatient;
import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.mdm.core.UnitValue;
import com.jalmenex.life.mdm.core.biometrics.Weight;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import standin.analysis.CustomizedHintServiceStandIn;
import standin.analysis.DataAnalysisServiceStandIn;
import standin.security.TokenServiceStandIn;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The analysis ("blind store") path of a patient enrolled with the CGM_ANALYSIS feature. */
class AnalysisJobsTest extends StandInTest {

    /** A patient with one vitals entry, enrolled for analysis, logged in again (so that the login sets it up). */
    static Shell analysisPatient() throws Exception {
        String username = uniqueName("patient");
        registerPatient(username, "secret-1");
        Shell shell = newShell();
        shell.getLoginService().login(username, "secret-1");
        // Before enrolment analysis is off, and even after a new weight entry nothing is stored
        // under this patient's pseudonym.
        assertFalse(shell.isAnalysisEnabled(shell.getLoginState().getParticipantId()));
        shell.getMedicalService().createEntry("core.biometrics.weight", null, weight(70), DateTime.now());
        assertTrue(entries(shell, null).isEmpty());
        EnrollPatient enrolment = new EnrollPatient();
        enrolment.setServiceIdentifier("CGM.Analysis");
        enrolment.setFeatures(List.of("CGM_ANALYSIS"));
        shell.getAccountService().enrollPatient(enrolment);
        shell.getLoginService().logout();
        shell.getLoginService().login(username, "secret-1");
        return shell;
    }

    /**
     * A weight in kg with the code private. The first test expects only value and unit to reach
     * analysis, so the code is not among the copied fields.
     */
    static Weight weight(int kilograms) {
        UnitValue value = new UnitValue();
        value.setValue(BigDecimal.valueOf(kilograms));
        value.setUnit("kg");
        CodedEntry code = new CodedEntry();
        code.setCode("private");
        Weight weight = new Weight();
        weight.setValue(value);
        weight.setCode(code);
        return weight;
    }

    /**
     * Base64 of the pseudonym bytes for the analysis service identifier, the form the analysis
     * side uses as the key for its entries.
     */
    static String pseudonym(Shell shell) {
        return Base64.getEncoder().encodeToString(shell.getPseudonym("CGM.Analysis"));
    }

    /**
     * Entries that the analysis side holds for this shell's pseudonym, narrowed to the given type.
     */
    static List<MedicalData> entries(Shell shell, String type) {
        return SERVER.standIn(DataAnalysisServiceStandIn.class).entries(pseudonym(shell), type);
    }

    @Test
    void enrolledPatientsLoginRegistersItsAnalysisProfileAndMirrorsItsData() throws Exception {
        Shell enrolled = analysisPatient();
        String me = enrolled.getLoginState().getParticipantId();
        assertTrue(enrolled.isAnalysisEnabled(me));
        // A different patient's shell also reports the enrolled patient as analysis-enabled, so
        // the flag is read from the platform rather than from the own login.
        assertTrue(loggedInPatient().isAnalysisEnabled(me));
        // the first login with analysis wrote the profile (the age group) and copied the existing data, analysable fields only
        assertFalse(entries(enrolled, "profile_age").isEmpty());
        assertEquals(List.of(Map.of("value", Map.of("value", 70, "unit", "kg"))),
                entries(enrolled, "core.biometrics.weight").stream().map(MedicalData::getData).toList());
        // An entry created after enrolment is mirrored at once, so there are two weight entries:
        // the copied 70 kg one and the new one.
        enrolled.getMedicalService().createEntry("core.biometrics.weight", null, weight(72), DateTime.now());
        assertEquals(2, entries(enrolled, "core.biometrics.weight").size());

        // an expired token is renewed
        SERVER.standIn(TokenServiceStandIn.class).expireTokens();
        // With every token expired, a practice search still succeeds and is stored once as a
        // search_search entry whose data contains the search term.
        enrolled.getPracticeService().search("Praxis", null, new ListPage(0, 10), null, "DE", null);
        assertEquals(1, entries(enrolled, "search_search").size());
        assertTrue(entries(enrolled, "search_search").get(0).getData().toString().contains("Praxis"));
    }

    @Test
    void customizedHintsAreReadCountedAndUpdatedWithARenewedToken() throws Exception {
        Shell patient = analysisPatient();
        CustomizedHintServiceStandIn campaigns = SERVER.standIn(CustomizedHintServiceStandIn.class);
        String campaign = uniqueName("campaign");
        // Two hints from different senders share one campaign and pseudonym; the sender filter
        // insurer returns just the first.
        campaigns.add(pseudonym(patient), campaign, "insurer", "Time for a check-up");
        campaigns.add(pseudonym(patient), campaign, "pharmacy", "Flu season");
        CustomizedHintService hints = patient.getCustomizedHintService();

        List<CustomizedHint> mine = hints.getCustomizedHints(pseudonym(patient), List.of(HintStatus.NEW), false,
                new ListPage(0, 10), List.of("insurer"), null).getHints();
        assertEquals(List.of("Time for a check-up"), mine.stream().map(CustomizedHint::getText).toList());
        mine.get(0).setStatus(HintStatus.READ);
        // Tokens expire between reading the hints and updating them, so the update has to go
        // through with a renewed token.
        SERVER.standIn(TokenServiceStandIn.class).expireTokens();
        hints.updateCustomizedHint(mine);
        // After the update one hint counts as read, while the campaign's total over both senders
        // is 2.
        assertEquals(1, hints.getCustomizedHintCountByCampaignId(campaign).getRead());
        assertEquals(List.of(2L), hints.getCustomizedHintCountByCampaignIdBundle(List.of(campaign)).stream()
                .map(c -> c.getCount()).toList());
        assertEquals(1, hints.getCustomizedHints(pseudonym(patient), List.of(HintStatus.READ), true, null, null, null).getTotal());
    }
}
