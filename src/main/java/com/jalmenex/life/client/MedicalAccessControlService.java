/*
 * Declares access control over medical data: granting insert or general access to a recipient,
 * optionally within a time window and with chosen read, write and classification rights; granting
 * read on chosen entries; revoking rights; setting and reading per-MDO privacy; and restoring
 * saved access rights.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.medicaldata.dto.AccessRight;
import com.jalmenex.life.medicaldata.dto.Privacy;
import org.joda.time.DateTime;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Map;

public interface MedicalAccessControlService extends LifeService {
    void grantInsert(String recipient);
    /**
     * The overloads without from and until leave the time window to the implementation.
     */
    void grantInsert(String recipient, DateTime from, DateTime until);
    void grantAccess(String recipientId);
    void grantAccess(String recipientId, DateTime from, DateTime until);
    void grantAccess(String recipientId, DateTime from, DateTime until, boolean grantReadAccess, boolean grantWriteAccess, boolean grantClassification);
    /**
     * This is the only grant that declares GeneralSecurityException.
     */
    void grantRead(String recipientId, Collection<MDO> entries, DateTime from, DateTime until) throws GeneralSecurityException;
    void revokeAccess(String recipientId, boolean revokeRead, boolean revokeWrite);
    void setMdoPrivacy(Collection<String> mdoIds, Privacy privacy, String recipient, boolean updateExistingRights);
    Map<String, Privacy> getMdoPrivacy(Collection<String> mdoIds, String recipient);
    void restoreAccessRights(Collection<AccessRight> accessRights);
}
