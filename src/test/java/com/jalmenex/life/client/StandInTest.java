package com.jalmenex.life.client;

import com.jalmenex.life.contract.dto.RegisterPatient;
import com.jalmenex.life.shared.cdm.Person;
import org.joda.time.LocalDate;
import standin.StandInServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

/** Base of the tests: one stand-in server for the whole run, and shells set up as a caller of the SDK does. */
public abstract class StandInTest {

    protected static final StandInServer SERVER = start();

    private static StandInServer start() {
        try {
            return new StandInServer(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected static Shell newShell() {
        Shell shell = new Shell();
        shell.setServer(SERVER.getUrl());
        return shell;
    }

    protected static String uniqueName(String prefix) {
        return prefix + "-" + UUID.randomUUID();
    }

    /** Registers a patient with that user name and password and returns its id. */
    protected static String registerPatient(String username, String password) throws Exception {
        Person person = new Person();
        person.setGivenName("Erika");
        person.setFamilyName("Mustermann");
        person.setDateOfBirth(new LocalDate(1980, 5, 17));
        return newShell().getRegistrationService()
                .registerPatient(person, new RegisterPatient(), username, password, false).getCgmUid();
    }

    /** A shell logged in as a newly registered patient. */
    protected static Shell loggedInPatient() throws Exception {
        String username = uniqueName("patient");
        registerPatient(username, "secret-1");
        Shell shell = newShell();
        shell.getLoginService().login(username, "secret-1");
        return shell;
    }
}
