// Stand-in for the platform's API: signed access control right (insert, deny insert, future access).
package com.jalmenex.life.invoice.dto;

import java.nio.charset.StandardCharsets;
import org.joda.time.DateTime;

public class AccessControlRight {
    private AccessControlType type;
    private String ownerId;
    private String issuerId;
    private String recipientId;
    private String subjectId;
    private DateTime validFrom;
    private DateTime validUntil;
    private byte[] signature;
    private String signatureCredentials;

    public AccessControlType getType() { return type; }
    public void setType(AccessControlType type) { this.type = type; }

    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }

    public String getIssuerId() { return issuerId; }
    public void setIssuerId(String issuerId) { this.issuerId = issuerId; }

    public String getRecipientId() { return recipientId; }
    public void setRecipientId(String recipientId) { this.recipientId = recipientId; }

    public String getSubjectId() { return subjectId; }
    public void setSubjectId(String subjectId) { this.subjectId = subjectId; }

    public DateTime getValidFrom() { return validFrom; }
    public void setValidFrom(DateTime validFrom) { this.validFrom = validFrom; }

    public DateTime getValidUntil() { return validUntil; }
    public void setValidUntil(DateTime validUntil) { this.validUntil = validUntil; }

    public byte[] getSignature() { return signature; }
    public void setSignature(byte[] signature) { this.signature = signature; }

    public String getSignatureCredentials() { return signatureCredentials; }
    public void setSignatureCredentials(String signatureCredentials) { this.signatureCredentials = signatureCredentials; }

    /** The signed data: owner|issuer|recipient|type|subject|validFrom|validUntil (millis), UTF-8. */
    public byte[] toRawData() {
        final StringBuilder data = new StringBuilder();
        data.append(ownerId).append('|').append(issuerId).append('|').append(recipientId).append('|');
        data.append(type).append('|').append(subjectId).append('|');
        data.append(validFrom != null ? validFrom.getMillis() : "").append('|');
        if (validUntil != null) {
            data.append(validUntil.getMillis());
        }
        return data.toString().getBytes(StandardCharsets.UTF_8);
    }
}
