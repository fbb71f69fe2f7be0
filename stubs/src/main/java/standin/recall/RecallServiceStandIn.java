// Stand-in for the platform's backend: Recall RecallService (a patient's encrypted recalls, the recall mail).
package standin.recall;

import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.messaging.dto.MailingObject;
import com.jalmenex.life.recall.api.RecallService;
import com.jalmenex.life.recall.dto.RecallEncrypted;
import com.jalmenex.life.shared.cdm.Patient;
import standin.EncryptedStore;
import standin.StandIn;
import standin.messaging.MailingServiceStandIn;
import standin.messaging.TemplateServiceStandIn;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class RecallServiceStandIn extends StandIn<RecallService> {

    private final EncryptedStore<RecallEncrypted> recalls = new EncryptedStore<>();

    public List<RecallEncrypted> getRecalls(String institutionId, byte[] pseudo) {
        caller();
        return recalls.byPseudo(pseudo).filter(r -> institutionId == null || institutionId.equals(r.getInstitutionId()))
                .toList();
    }

    public List<RecallEncrypted> getRecallsByIds(Collection<String> recallIds, byte[] pseudo) {
        caller();
        return recalls.byPseudo(pseudo).filter(r -> recallIds.contains(r.getId())).toList();
    }

    public List<RecallEncrypted> createRecalls(List<RecallEncrypted> sent) {
        String me = caller();
        return sent.stream().map(r -> recalls.add(r, me)).toList();
    }

    /** By the patient who stored the recall. */
    public List<RecallEncrypted> updateRecalls(List<RecallEncrypted> sent) {
        String me = caller();
        for (RecallEncrypted r : sent) {
            EncryptedStore.Entry<RecallEncrypted> e = recalls.entry(r.getId());
            if (!me.equals(e.storedBy()) || !Arrays.equals(r.getPseudo(), e.value().getPseudo())) {
                throw new NotAuthorizedException("not the owner of recall " + r.getId());
            }
        }
        return sent.stream().map(recalls::update).toList();
    }

    public void deleteRecalls(Collection<String> recallIds) {
        String me = caller();
        for (String id : recallIds) {
            if (!me.equals(recalls.entry(id).storedBy())) {
                throw new NotAuthorizedException("not the owner of recall " + id);
            }
        }
        recallIds.forEach(recalls::remove);
    }

    /** Mails the patient about a recall of the caller's institution, or one the caller keeps. */
    public void sendRecallNotificationEmail(Patient patient, String recallId) {
        String me = caller();
        EncryptedStore.Entry<RecallEncrypted> e = recalls.entry(recallId);
        if (!me.equals(e.value().getInstitutionId()) && !me.equals(e.storedBy())) {
            throw new NotAuthorizedException("not a party of recall " + recallId);
        }
        MailingObject mail = new MailingObject();
        mail.setToken(server.standIn(TemplateServiceStandIn.class).template("RECALL_NOTIFICATION").getToken());
        mail.setRecipientCgmId(patient.getCgmId());
        mail.setInstitutionId(e.value().getInstitutionId());
        server.standIn(MailingServiceStandIn.class).sent.add(mail);
    }

    private String caller() {
        return server.standIn(standin.security.AccountServiceStandIn.class).current().participant.getId();
    }
}
