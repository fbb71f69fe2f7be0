// Stand-in for the platform's API: encrypted dialog message with sender and recipient key slots.
package com.jalmenex.life.dialog.dto;

import org.joda.time.DateTime;

public class MessageEncrypted {
    private String id;
    private String recipient;
    private int flags;
    private DateTime dateSent;
    private byte[] payload;
    private String payloadEncoding;
    private byte[] keySender;
    private byte[] symmetricKeySender;
    private byte[] keyRecipient;
    private byte[] symmetricKeyRecipient;
    private byte[] senderPseudonym;

    public MessageEncrypted() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getRecipient() { return recipient; }
    public void setRecipient(String recipient) { this.recipient = recipient; }

    public int getFlags() { return flags; }
    public void setFlags(int flags) { this.flags = flags; }

    public DateTime getDateSent() { return dateSent; }
    public void setDateSent(DateTime dateSent) { this.dateSent = dateSent; }

    public byte[] getPayload() { return payload; }
    public void setPayload(byte[] payload) { this.payload = payload; }

    public String getPayloadEncoding() { return payloadEncoding; }
    public void setPayloadEncoding(String payloadEncoding) { this.payloadEncoding = payloadEncoding; }

    public byte[] getKeySender() { return keySender; }
    public void setKeySender(byte[] keySender) { this.keySender = keySender; }

    public byte[] getSymmetricKeySender() { return symmetricKeySender; }
    public void setSymmetricKeySender(byte[] symmetricKeySender) { this.symmetricKeySender = symmetricKeySender; }

    public byte[] getKeyRecipient() { return keyRecipient; }
    public void setKeyRecipient(byte[] keyRecipient) { this.keyRecipient = keyRecipient; }

    public byte[] getSymmetricKeyRecipient() { return symmetricKeyRecipient; }
    public void setSymmetricKeyRecipient(byte[] symmetricKeyRecipient) { this.symmetricKeyRecipient = symmetricKeyRecipient; }

    public byte[] getSenderPseudonym() { return senderPseudonym; }
    public void setSenderPseudonym(byte[] senderPseudonym) { this.senderPseudonym = senderPseudonym; }
}
