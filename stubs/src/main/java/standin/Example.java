// Stand-in for the platform's backend: README's example, run against a local stand-in server.
package standin;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.contract.dto.RegisterPatient;
import com.jalmenex.life.mdm.core.Contact;
import com.jalmenex.life.shared.cdm.Person;
import org.joda.time.LocalDate;

/** Starts the stand-in server, registers a patient, logs in, stores a contact, reads it back and prints it. */
public class Example {

    public static void main(String[] args) throws Exception {
        try (StandInServer server = new StandInServer(0)) {
            Shell shell = new Shell();
            shell.setServer(server.getUrl());

            Person person = new Person();
            person.setGivenName("Erika");
            person.setFamilyName("Mustermann");
            person.setDateOfBirth(new LocalDate(1980, 5, 17));
            shell.getRegistrationService().registerPatient(person, new RegisterPatient(), "erika", "secret-1", false);

            shell.getLoginService().login("erika", "secret-1");
            System.out.println("logged in as " + shell.getLoginState().getParticipantId());

            Contact contact = new Contact();
            contact.setName("Dr. Anna Schmidt");
            contact.setEmail("praxis@example.org");
            String id = shell.getContactService().createContact(contact);
            System.out.println("stored contact " + id);

            for (MDO mdo : shell.getContactService().getContacts()) {
                Contact read = (Contact) mdo.getValue();
                System.out.println("read back: " + read.getName() + " <" + read.getEmail() + ">");
            }
            shell.getLoginService().logout();
        }
        // the SDK's background tasks run on a non-daemon thread
        System.exit(0);
    }
}
