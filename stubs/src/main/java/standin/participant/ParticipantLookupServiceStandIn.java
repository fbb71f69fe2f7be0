// Stand-in for the platform's backend: Participant ParticipantLookupService (directory data of participants).
package standin.participant;

import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.participant.api.ParticipantLookupService;
import com.jalmenex.life.shared.cdm.GenericOrganization;
import com.jalmenex.life.shared.cdm.Hcp;
import com.jalmenex.life.shared.cdm.Patient;
import standin.StandIn;
import standin.security.AccountServiceStandIn;

import java.util.Locale;

public class ParticipantLookupServiceStandIn extends StandIn<ParticipantLookupService> {

    public Patient getPatient(String cgmId) {
        AccountServiceStandIn.Account account = account(cgmId, UserType.PATIENT);
        Patient patient = new Patient();
        patient.setCgmId(cgmId);
        patient.setCgmNumber(account.number);
        patient.setPersonalData(account.personalData);
        return patient;
    }

    public Hcp getHcp(String cgmId) {
        AccountServiceStandIn.Account account = account(cgmId, UserType.HCP);
        Hcp hcp = new Hcp();
        hcp.setPersonalData(account.personalData);
        return hcp;
    }

    /** The institution's organisation, typed by its kind (PRACTICE, PHARMACY, ...: its kept type in capitals). */
    public GenericOrganization getOrganization(String cgmId) {
        AccountServiceStandIn.Account account = account(cgmId, null);
        if (account.organization == null) {
            throw new ElementNotFoundException("no institution " + cgmId);
        }
        GenericOrganization o = account.organization;
        GenericOrganization g = new GenericOrganization();
        g.setType(o.getType() == null ? null : o.getType().toUpperCase(Locale.ROOT));
        g.setOrganizationIdentifications(o.getOrganizationIdentifications());
        g.setId(o.getId());
        g.setCgmUid(o.getCgmUid());
        g.setName(o.getName());
        g.setExtendedName(o.getExtendedName());
        g.setAddress(o.getAddress());
        g.setTelecoms(o.getTelecoms());
        return g;
    }

    private AccountServiceStandIn.Account account(String id, UserType type) {
        AccountServiceStandIn accounts = server.standIn(AccountServiceStandIn.class);
        accounts.current();
        AccountServiceStandIn.Account account = accounts.account(id);
        if (account == null || type != null && account.userType != type) {
            throw new ElementNotFoundException("no " + (type == null ? "participant" : type) + " " + id);
        }
        return account;
    }

    private String caller() {
        return server.standIn(AccountServiceStandIn.class).current().participant.getId();
    }
}
