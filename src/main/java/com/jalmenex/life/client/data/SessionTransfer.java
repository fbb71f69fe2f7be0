/*
 * Collects identifiers, a claim with its type, a private key with a format string, and a string
 * map into one bean. Every field is read and written through a plain accessor.
 */
package com.jalmenex.life.client.data;

import java.util.Map;

/** The session data handed over with a one-time login, serialized as JSON. */
public class SessionTransfer {
    private String participantId;
    private String claim;
    private String claimType;
    private String proUserId;
    /**
     * The key is held as raw bytes, and its getter and setter pass the same array object. Writing
     * into the returned array therefore changes the value held here.
     */
    private byte[] credentialPrivateKey;
    private String credentialPrivateKeyFormat;
    /**
     * Has the same Map<String,String> type as the optionalData field of OneTimeLoginResult. The
     * setter keeps the map reference as given.
     */
    private Map<String,String> optionalData;

    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public String getClaim() {
        return claim;
    }

    public void setClaim(String claim) {
        this.claim = claim;
    }

    public String getClaimType() {
        return claimType;
    }

    public void setClaimType(String claimType) {
        this.claimType = claimType;
    }

    public String getProUserId() {
        return proUserId;
    }

    public void setProUserId(String proUserId) {
        this.proUserId = proUserId;
    }

    public byte[] getCredentialPrivateKey() {
        return credentialPrivateKey;
    }

    public void setCredentialPrivateKey(byte[] credentialPrivateKey) {
        this.credentialPrivateKey = credentialPrivateKey;
    }

    public String getCredentialPrivateKeyFormat() {
        return credentialPrivateKeyFormat;
    }

    public void setCredentialPrivateKeyFormat(String credentialPrivateKeyFormat) {
        this.credentialPrivateKeyFormat = credentialPrivateKeyFormat;
    }

    public Map<String,String> getOptionalData() {
        return optionalData;
    }

    public void setOptionalData(Map<String,String> optionalData) {
        this.optionalData = optionalData;
    }

}
