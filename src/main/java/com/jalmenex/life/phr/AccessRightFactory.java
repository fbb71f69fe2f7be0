/*
 * Builds signed access rights that pass an MDO key to each participant named in a receipt's
 * take-rights. For each take-right, the source participant's EC public key is fetched through the
 * shell, and the MDO key is ECIES-encrypted to that key. The right is then filled with the
 * logged-in participant as issuer and signed twice with that participant's credential key: once
 * over the raw MDO key and once over the finished right.
 */
package com.jalmenex.life.phr;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.medicaldata.dto.AccessRight;
import com.jalmenex.life.medicaldata.dto.MdoReceipt;
import com.jalmenex.life.pki.dto.Participant;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.security.GeneralSecurityException;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Collection;

import org.joda.time.DateTime;

/**
 * Factory for {@link AccessRight}s.
 */
public class AccessRightFactory {
  private final Shell shell;
  private final CryptoEngine crypt;

  /**
   * Constructor of {@code AccessRightFactory}.
   *
   * @param shell shell the factory belongs to
   */
  public AccessRightFactory(Shell shell) {
    this.shell = shell;
    this.crypt = CryptoEngine.getSoftwareCrypt();
  }

  /**
   * Creates the rights.
   *
   * @param mdoKey mdo key
   * @param receipt MDO receipt.
   * @param ownerId The owner identifier
   * @return A collection of access rights
   * @throws GeneralSecurityException If the {@link CryptoEngine} fails
   */
  public Collection<AccessRight> prepareRightsFromTakeRights(byte[] mdoKey, MdoReceipt receipt,
      String ownerId) throws GeneralSecurityException {
    Collection<AccessRight> rights = new ArrayList<>();
    // A receipt without take-rights yields an empty collection, not null.
    if (receipt.getTakeRights() != null) {
      for (AccessRight takeRight : receipt.getTakeRights()) {
        Participant p = shell.getRawParticipantService()
          .getParticipant(takeRight.getSourceOwner());
        ECPublicKey publicKey = (ECPublicKey) crypt.createPublicKey("EC",
          CryptoEngine.createKeySpec(p.getPublicKey(), p.getPublicKeyFormat()));
        byte[] encryptedKey = crypt.eciesEncrypt(publicKey, mdoKey);
        AccessRight right = new AccessRight();
        right.setIssuer(shell.getLoginState().getParticipantId());
        right.setSourceOwner(p.getId());
        right.setSourceName("root");
        right.setTargetOwner(ownerId);
        right.setTargetMdo(receipt.getId());
        // The right starts now with milliseconds set to zero, and its end is copied unchanged from
        // the take-right.
        right.setValidFrom(DateTime.now().withMillisOfSecond(0));
        right.setValidUntil(takeRight.getValidUntil());
        right.setAsymmetricKey(encryptedKey);

        byte[] keySignature = crypt.ecdsaSign(shell.getLoginState().getCredentialKey(), mdoKey);
        right.setKeySignature(keySignature);
        right.setKeySignatureCredentials(shell.getLoginState().getCredentialId());

        // This must follow every setter above, including the key signature, because it signs
        // right.toRawData() as filled at this point. A field changed afterwards would no longer
        // match the signature.
        byte[] signature = crypt.ecdsaSign(shell.getLoginState().getCredentialKey(),
          right.toRawData());
        right.setSignature(signature);
        right.setSignatureCredentials(shell.getLoginState().getCredentialId());
        rights.add(right);
      }
    }

    return rights;
  }

}
