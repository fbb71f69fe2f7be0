// Stand-in for the platform's backend: Security AccountService (registrations and the accounts they create).
package standin.security;

import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.NotLoggedInException;
import com.jalmenex.life.contract.dto.RegisterPatient;
import com.jalmenex.life.medicaldata.dto.ClassificationRight;
import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.security.api.AccountService;
import com.jalmenex.life.security.dto.RegistrationResult;
import com.jalmenex.life.security.exceptions.ClaimExistsException;
import com.jalmenex.life.shared.cdm.Person;
import standin.StandIn;
import standin.medicaldata.RightsServiceStandIn;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AccountServiceStandIn extends StandIn<AccountService> {

    /** What the platform keeps of a registered participant. */
    public static class Account {
        public Participant participant;
        public String number;
        public String name;
        public UserType userType;
        public Person personalData;
        public final Map<String, Collection<String>> features = new HashMap<>();
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final AtomicLong numbers = new AtomicLong(100000);

    public RegistrationResult registerPatient(Person personalData, Participant participant,
            RegisterPatient registrationData, List<Credential> credentials, byte[] classificationRight,
            byte[] classificationRightSignature, boolean performDoubleOptIn) throws ClaimExistsException {
        Account account = register(participant, UserType.PATIENT, credentials);
        account.personalData = personalData;
        account.name = personalData == null ? null : personalData.getGivenName() + " " + personalData.getFamilyName();
        ClassificationRight right = new ClassificationRight();
        right.setOwner(participant.getId());
        right.setIssuer(participant.getId());
        right.setRecipient(participant.getId());
        right.setData(classificationRight);
        right.setSignature(classificationRightSignature);
        server.standIn(RightsServiceStandIn.class).addClassificationRights(List.of(right));
        return result(account);
    }

    /** Keeps a new participant (with a UUID id and a number) and its credentials. */
    public Account register(Participant participant, UserType userType, List<Credential> credentials)
            throws ClaimExistsException {
        AuthenticationServiceStandIn authentication = server.standIn(AuthenticationServiceStandIn.class);
        for (Credential c : credentials) {
            if (c.getClaim() != null && authentication.credential(c.getClaim(), c.getClaimType()) != null) {
                throw new ClaimExistsException("claim exists: " + c.getClaim());
            }
        }
        Account account = new Account();
        participant.setId(UUID.randomUUID().toString());
        account.participant = participant;
        account.number = Long.toString(numbers.incrementAndGet());
        account.userType = userType;
        accounts.put(participant.getId(), account);
        for (Credential c : credentials) {
            authentication.addCredential(participant.getId(), c);
        }
        return account;
    }

    public Account account(String participantId) {
        return participantId == null ? null : accounts.get(participantId);
    }

    public Account accountByNumber(String number) {
        return accounts.values().stream().filter(a -> a.number.equals(number)).findFirst().orElse(null);
    }

    /** The account of the caller's session. */
    public Account current() {
        Account account = account(session().participantId);
        if (account == null) {
            throw new NotLoggedInException("not logged in");
        }
        return account;
    }

    private static RegistrationResult result(Account account) {
        RegistrationResult result = new RegistrationResult();
        result.setCgmId(account.participant.getId());
        result.setCgmNumber(account.number);
        return result;
    }
}
