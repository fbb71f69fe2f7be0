/*
 * Exercises the patient-side appointment search end to end against the shared SERVER. Each test
 * registers its own practices through practiceIn, giving each test its own city from uniqueName.
 * Every search then carries a city filter for that city, so the assertions see only the practices
 * that test created. The queries go through the AppointmentService of a separately logged-in
 * patient. The helpers work together: codes turns short codes into the specialisation ids stored
 * on a Practice, filter builds a one-value SearchFilter, and names reduces results to a sorted
 * list of names so comparisons don't depend on result order.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.appointment.dto.AppointmentType;
import com.jalmenex.life.appointment.dto.AppointmentWishTypeFilter;
import com.jalmenex.life.appointment.dto.FindAppointmentsRequest;
import com.jalmenex.life.appointment.dto.InstitutionBookingConfig;
import com.jalmenex.life.appointment.dto.PhysicianInstitutionSearchRequest;
import com.jalmenex.life.appointment.dto.TimeLockSequence;
import com.jalmenex.life.appointment.dto.TimeLockSequenceFilter;
import com.jalmenex.life.catalogs.dto.Country;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.dto.SearchFilter;
import com.jalmenex.life.common.dto.SearchTerm;
import com.jalmenex.life.common.dto.SuggestionRequest;
import com.jalmenex.life.common.dto.SuggestionResponse;
import com.jalmenex.life.practice.dto.InstitutionSpecialisation;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.security.dto.RegisterInstitution;
import com.jalmenex.life.shared.cdm.Address;
import com.jalmenex.life.shared.cdm.Coordinate;
import com.jalmenex.life.shared.cdm.SearchLocation;
import org.joda.time.LocalTime;
import org.junit.jupiter.api.Test;
import standin.appointment.AppointmentServiceStandIn;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Search of practices and free slots, suggestions, top lists, time locks, wish types, specialisations. */
class AppointmentSearchJobsTest extends StandInTest {

    /** A practice registered in that city (Germany) at that latitude, with those specialisation codes. */
    static Shell practiceIn(String city, double latitude, String... specialisations) throws Exception {
        Practice practice = new Practice();
        practice.setName(uniqueName("Praxis"));
        Address address = new Address();
        address.setCity(city);
        // The postal code is cut from the last five characters of the city name, so the city must
        // be at least five characters long or substring throws. For example, a city "Berlin10115"
        // would get postal code "10115". The postcode test below derives its expected value the
        // same way.
        address.setPostalCode(city.substring(city.length() - 5));
        Country country = new Country();
        country.setCode("DE");
        address.setCountry(country);
        practice.setAddress(address);
        Coordinate coordinate = new Coordinate();
        coordinate.setLatitude(latitude);
        // Every practice gets the same longitude, so distances between practices depend on
        // latitude alone. The location search below keeps this longitude as well.
        coordinate.setLongitude(13.4);
        practice.setCoordinate(coordinate);
        practice.setSpecialisations(codes(specialisations));
        // Registers through a fresh shell's registration service, then logs in as that
        // institution, so the returned shell acts as the practice for later calls such as updates.
        Shell shell = RegistrationJobsTest.institutionLogin(
                newShell().getRegistrationService().registerPractice(practice, new RegisterInstitution()));
        shell.setLocale("de_DE");
        return shell;
    }

    static List<String> codes(String... codes) {
        // Prefixes each code in order, so "DERM" becomes "Specialisation_Id/DERM". List.of rejects
        // a null code with a NullPointerException.
        return List.of(codes).stream().map(c -> "Specialisation_Id/" + c).toList();
    }

    static SearchFilter filter(String field, String value) {
        SearchFilter filter = new SearchFilter();
        filter.setField(field);
        // List.of makes the values list immutable and rejects a null value.
        filter.setValues(List.of(value));
        return filter;
    }

    static List<String> names(Collection<Practice> practices) {
        // The names are sorted so a result can be compared with a sorted expected list whatever
        // order the search returns.
        return practices.stream().map(Practice::getName).sorted().toList();
    }

    /**
     * Two practices share a city and the ALLG code but differ in their second specialisation and
     * in latitude (52.5 vs 53.5). Each search then narrows them by one criterion.
     */
    @Test
    void searchFindsPracticesByCountryTermFilterLocationAndPage() throws Exception {
        String city = uniqueName("Stadt");
        Shell derm = practiceIn(city, 52.5, "DERM", "ALLG");
        Shell orth = practiceIn(city, 53.5, "ORTH", "ALLG");
        AppointmentService search = loggedInPatient().getAppointmentService();
        String dermName = derm.getLoginState().getParticipantName(), orthName = orth.getLoginState().getParticipantName();
        List<SearchFilter> inCity = List.of(filter("city", city));

        assertEquals(List.of(dermName, orthName).stream().sorted().toList(),
                names(search.searchPhysicians("DE", null, null, inCity, null, null, null).getPhysicians()));
        // Both practices are registered with country DE, so searching AT with the same city filter
        // must find nothing.
        assertTrue(search.searchPhysicians("AT", null, null, inCity, null, null, null).getPhysicians().isEmpty());
        SearchTerm term = new SearchTerm();
        // The partial term is looked up only in the specialisation field, where it matches DERM's
        // catalog name "Dermatologie" but not ORTH's.
        term.setTerm("dermat");
        term.setFieldsToSearch(List.of("specialisation"));
        assertEquals(List.of(dermName), names(search.searchPhysicians("DE", null, List.of(term), inCity, null, null,
                null).getPhysicians()));
        term.setFieldsToSearch(List.of("name"));
        // The same term, restricted to the name field, finds nothing because neither practice's
        // name contains it.
        assertTrue(search.searchPhysicians("DE", null, List.of(term), inCity, null, null, null).getPhysicians().isEmpty());
        // The search point sits 0.05° of latitude from the orthopaedic practice (about 5.6 km) and
        // 0.95° from the dermatology one (about 105 km). A radius of 20 therefore keeps only the
        // first, whether it counts kilometres or miles. Country is null here, so only location and
        // city decide.
        SearchLocation near = new SearchLocation();
        near.setCoordinate(new Coordinate());
        near.getCoordinate().setLatitude(53.45);
        near.getCoordinate().setLongitude(13.4);
        near.setRadius(20);
        assertEquals(List.of(orthName), names(search.searchPhysicians(null, near, null, inCity, null, null, null)
                .getPhysicians()));

        PhysicianInstitutionSearchRequest request = new PhysicianInstitutionSearchRequest();
        request.setFilters(inCity);
        ListPage page = new ListPage();
        // With one row per page, the total still counts both matches while the page holds just one
        // of them.
        page.setRows(1);
        request.setPage(page);
        assertEquals(2, search.searchPhysiciansAndInstitutions(request).getTotal());
        assertEquals(1, search.searchPhysiciansAndInstitutions(request).getPhysicians().size());
        // findPhysician looks up a practice by its participant id and returns the same name the
        // login state reports.
        assertEquals(dermName, search.findPhysician(derm.getLoginState().getParticipantId()).getName());
    }

    /**
     * Both practices carry ALLG, so it occurs twice in the city, while DERM and ORTH occur once
     * each. That gives the counts the top-list ordering is checked against.
     */
    @Test
    void suggestionsAndTopListsComeFromThePractices() throws Exception {
        String city = uniqueName("Dorf");
        practiceIn(city, 50, "DERM", "ALLG");
        practiceIn(city, 50, "ORTH", "ALLG");
        AppointmentService search = loggedInPatient().getAppointmentService();
        SuggestionRequest request = new SuggestionRequest();
        request.setText("Derm");
        // Only the specialisation field answers the text "Derm", with the single German catalog
        // name.
        List<SuggestionResponse> found = search.findSpecificSuggestions("DE", request, List.of(filter("city", city)));
        assertEquals(List.of("specialisation"), found.stream().map(SuggestionResponse::getField).toList());
        assertEquals(List.of("Dermatologie"), found.get(0).getSuggestions());
        assertEquals(List.of("city"), search.suggestSearchIntent("DE", city).getIntents().stream()
                .map(SuggestionResponse::getField).toList());
        // get(1) expects at least two intents for "Ortho" and takes the second, which holds the
        // city.
        assertEquals(List.of(city), search.suggestAutocomplete("DE", "Ortho", city).getIntents().get(1).getSuggestions());

        // ALLG leads with two practices. The two single-practice specialisations then follow in
        // the order shown, which the test fixes for the tie.
        assertEquals(List.of("Allgemeinmedizin", "Dermatologie", "Orthopädie"),
                search.getTopSpecialisations(city, null, "DE").getSuggestions(), "most frequent first");
        // Only "Dermatologie" comes back for "d", although "Allgemeinmedizin" and "Orthopädie"
        // also contain a d. The filter therefore matches the start of the name, ignoring case.
        assertEquals(List.of("Dermatologie"), search.getTopSpecialisations(city, "d", "DE").getSuggestions());
        // contains is used because practices registered by other tests can add further cities to
        // the top list.
        assertTrue(search.getTopCities("Orthopädie", "D", "DE").getSuggestions().contains(city));
        // The expected postcode is derived from the city exactly as practiceIn derives it.
        assertTrue(search.getTopPostcodes("Dermatologie", null, "DE").getSuggestions()
                .contains(city.substring(city.length() - 5)));
    }

    /**
     * One practice with a single booked slot is used to check the free-slot searches, the time
     * lock the booking leaves, and the wish types taken from a booking config installed for that
     * practice.
     */
    @Test
    void freeSlotsTimeLocksAndWishTypesOfAPractice() throws Exception {
        String city = uniqueName("Ort");
        Shell practice = practiceIn(city, 48, "ALLG");
        String id = practice.getLoginState().getParticipantId();
        AppointmentJobsTest.book(AppointmentJobsTest.patient(), practice, 9);
        AppointmentService search = loggedInPatient().getAppointmentService();

        Map<String, List<com.jalmenex.life.appointment.dto.AppointmentProposal>> slots = search.searchAppointments("DE",
                null, null, List.of(filter("city", city)), null, null, null).getProposals();
        // Proposals are keyed by institution id. Of the practice's slots, the booked one is
        // missing and only 10:00 and 11:00 remain.
        assertEquals(List.of(new LocalTime(10, 0), new LocalTime(11, 0)), slots.get(id).stream()
                .map(p -> p.getTime()).toList(), "the booked slot is taken");
        FindAppointmentsRequest request = new FindAppointmentsRequest();
        request.setInstitutionIds(List.of(id));
        assertEquals(2, search.findAvailableAppointmentSlots(request).get(id).getProposals().size());
        assertEquals(new LocalTime(10, 0), search.findFirstAvailableSlots(request).getProposals().get(0).getTime());

        TimeLockSequenceFilter locks = new TimeLockSequenceFilter();
        locks.setInstitutionIds(List.of(id));
        // iterator().next() throws NoSuchElementException if the booking left no time lock.
        TimeLockSequence lock = search.findTimeLockSequencesByFilter(locks, null).iterator().next();
        // The offset is in minutes from midnight: 540 = 9 × 60, matching the slot booked with 9.
        assertEquals(List.of(AppointmentJobsTest.DAY, 540), List.of(lock.getDate(), lock.getTimeOffset()));
        // A filter with neither institution nor physician ids is rejected instead of returning
        // every lock.
        assertThrows(RuntimeException.class, () -> search.findTimeLockSequencesByFilter(new TimeLockSequenceFilter(), null));

        InstitutionBookingConfig config = AppointmentJobsTest.bookingConfig("Dr. Sommer");
        AppointmentType type = new AppointmentType();
        type.setId("t-wish");
        type.setName("Rezept");
        config.getAppointmentTypes().add(type);
        // Installs the config, with its extra appointment type, on the backend for this practice's
        // id, so both the physician lookup and the wish types below read from it.
        SERVER.standIn(AppointmentServiceStandIn.class).setBookingConfig(id, config);
        // The same filter object is reused, so the institution ids must be cleared for the lookup
        // to go by physician id alone.
        locks.setInstitutionIds(null);
        locks.setPhysicianIds(List.of(config.getPhysicians().get(0).getId()));
        assertEquals(1, search.findTimeLockSequencesByFilter(locks, null).size(), "by the practice's physician");
        AppointmentWishTypeFilter wishTypes = new AppointmentWishTypeFilter();
        wishTypes.setInstitutionIds(List.of(id));
        // The expected list is exact, so the added type must be the only wish type the config
        // yields for this practice.
        assertEquals(List.of("Rezept"), search.findAppointmentWishTypes(wishTypes).stream().map(w -> w.getName()).toList());
    }

    /**
     * Checks that the specialisations stored at registration, and those replacing them after an
     * update, resolve to their catalog entries.
     */
    @Test
    void specialisationsOfRegistrationAndUpdateComeWithTheirCatalogEntries() throws Exception {
        Shell practice = practiceIn(uniqueName("Markt"), 50, "DERM");
        String id = practice.getLoginState().getParticipantId();
        AppointmentService appointments = loggedInPatient().getAppointmentService();
        assertEquals(List.of("Dermatologie"), appointments.findSpecialisationsByCgmUids(List.of(id)).stream()
                .map(s -> s.getCatalogEntry().getName()).toList());

        Practice update = new Practice();
        update.setSpecialisations(codes("ORTH", "ALLG"));
        // The update sends only the specialisation list. The result below has exactly the two new
        // entries and no DERM, so the list is replaced rather than merged.
        practice.getPracticeService().update(update);
        // Collectors.toMap throws on a duplicate catalog name, so a specialisation returned twice
        // would fail here too.
        assertEquals(Map.of("Orthopädie", id, "Allgemeinmedizin", id), appointments.findSpecialisationsByCgmUids(List.of(id))
                .stream().collect(Collectors.toMap(s -> s.getCatalogEntry().getName(), InstitutionSpecialisation::getInstitutionId)));
    }
}
