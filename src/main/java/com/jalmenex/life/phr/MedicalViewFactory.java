package com.jalmenex.life.phr;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.data.MedicalView;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.medicaldata.dto.MedicalViewEncrypted;
import com.jalmenex.life.medicaldata.dto.MedicalViewType;
import com.jalmenex.life.text.CharacterFolding;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Factory for {@link MedicalView}s.
 */
public class MedicalViewFactory {
  /**
   * Maximum allowed length of the encrypted label in bytes.
   */
  private static final int MAX_LABEL_BYTE_LENGTH_ENC = 255;

  private final CryptoEngine crypt;
  private final Shell shell;
  private final PayloadDecryptor payloadDecryptor = new PayloadDecryptor();

  /**
   * Constructor of {@code MedicalViewFactory}.
   *
   * @param shell shell the factory belongs to
   */
  public MedicalViewFactory(Shell shell) {
    this.crypt = CryptoEngine.getSoftwareCrypt();
    this.shell = shell;
  }

  /**
   * Creates a new MASTER MedicalView with random symmetric root key and classification key set to
   * the Participant's classification key.
   *
   * @return master {@link MedicalView}
   */
  public MedicalView createMasterMedicalView() {
    return createMedicalView(MedicalViewType.MASTER);
  }

  /**
   * Creates a new AMTS MedicalView with random symmetric root key and classification key set to the
   * Participant's classification key.
   * @return AMTS {@link MedicalView}
   */
  public MedicalView createAMTSMedicalView() {
    return createMedicalView(MedicalViewType.AMTS);
  }

  /**
   * Create a new LABEL Medical View.
   * Note that while the API secures that the label is not too long, simple numbers or ascii
   * characters will allow longer labels to be used (UTF8 uses more than 1 byte per character in
   * the general case).
   *
   * @param label the human-readable label that will be associated with this medical view id.
   * @return label {@link MedicalView}
   */
  public MedicalView createLabel(String label) {
    LifePreconditions.checkNotNullOrEmpty(label == null ? null : label.trim(),
        "The label must not be null or empty.");
    MedicalView medicalView = createMedicalView(MedicalViewType.LABEL);
    // The null-or-empty check runs on the trimmed label; the stored label is trimmed.
    medicalView.setLabel(label.trim());
    return medicalView;
  }

  private MedicalView createMedicalView(MedicalViewType type) {
    MedicalView medicalView = new MedicalView();
    medicalView.setType(type);
    // 32 random bytes; encryptMedicalView rejects a root key of any other length.
    medicalView.setSymmetricRootKey(crypt.random(32));
    byte[] classificationKey = MedicalDataUtils.getParticipantClassificationKey(shell);
    medicalView.setClassificationKey(classificationKey);
    return medicalView;
  }

  /**
   * Create a suitable MedicalViewDto resp. DataPackage with the data from the MedicalView domain
   * object.
   *
   * @param medicalView the MedicalView to be converted, must contain the symmetricRootKey.
   * @return dto converted {@link MedicalViewEncrypted}
   */
  public MedicalViewEncrypted encryptMedicalView(MedicalView medicalView) {
    // Key chain: the root key is encrypted with the login's private symmetric key, the
    // classification key with the root key, and the label with the classification key.
    // decryptMedicalView unwinds the chain in the same order.
    MedicalViewEncrypted medicalViewEncrypted = new MedicalViewEncrypted();
    payloadDecryptor.mapDcoToDto(medicalView, medicalViewEncrypted);

    byte[] medicalViewSymmetricRootKey = medicalView.getSymmetricRootKey();
    // Checked before any encryption, so a missing or wrongly sized key fails as a bad argument,
    // not a crypto error.
    if (medicalViewSymmetricRootKey == null || medicalViewSymmetricRootKey.length != 32) {
      throw new BadArgumentException(
          "Invalid MedicalView Object provided. Something is wrong with its symmetricRootKey.");
    }

    try {
      medicalViewEncrypted.setSymmetricRootKeyEncrypted(crypt.aesEncrypt(
          this.shell.getLoginState().getPrivateSymRC(), medicalViewSymmetricRootKey));
    } catch (GeneralSecurityException e) {
      throw new BadStateException("Could not encrypt the symmetricRootKey of a medicalView.");
    }

    try {
      medicalViewEncrypted.setClassificationKeyEncrypted(crypt.aesEncrypt(
          medicalView.getSymmetricRootKey(), medicalView.getClassificationKey()));
    } catch (GeneralSecurityException e) {
      throw new BadStateException("Could not encrypt the classificationKey of a medicalView.");
    }

    if (medicalView.getType() == MedicalViewType.LABEL) {
      try {
        byte[] labelData = medicalView.getLabel().getBytes(Charset.forName("UTF-8"));
        // The length check below applies to this ciphertext, so the limit is only known after
        // encryption.
        byte[] nameEncrypted = crypt.aesEncrypt(false, medicalView.getClassificationKey(),
                labelData);

        if (nameEncrypted.length > MAX_LABEL_BYTE_LENGTH_ENC) {
          throw new BadArgumentException(
            "Label name '" + medicalView.getLabel() + "' is too long in UTF8 encrypted form.");
        }
        medicalViewEncrypted.setNameEncrypted(nameEncrypted);

        // A normalized copy is stored for lookup next to the original name. decryptMedicalView
        // restores only the original name.
        String normalizedLabel = normalizeLookupLabel(medicalView.getLabel());
        byte[] normalizedLabelData = normalizedLabel.getBytes(Charset.forName("UTF-8"));
        medicalViewEncrypted.setNameNormalizedEncrypted(crypt.aesEncrypt(false,
            medicalView.getClassificationKey(), normalizedLabelData));
      } catch (GeneralSecurityException e) {
        throw new BadStateException("Could not encrypt the label of a medicalView.");
      }
    }
    return medicalViewEncrypted;
  }

  /**
   * Decrypts a {@link MedicalView}.
   *
   * @param medicalViewEncrypted what to decrypt
   * @param medicalViewRootKey the medical view root key to be used to decrypt, may be null if it's
   *                           your own medical view (in which case the medical root key is stored
   *                           encrypted with your private symmetric root key).
   * @return decrypted {@link MedicalView}
   */
  public MedicalView decryptMedicalView(MedicalViewEncrypted medicalViewEncrypted,
      @Nullable byte[] medicalViewRootKey) {
    byte[] symmetricRootKey = medicalViewRootKey;
    // Without an explicit root key, only the owner (cgmId equal to the logged-in participant) can
    // recover it from the stored encrypted copy. Anyone else gets a BadStateException.
    if (symmetricRootKey == null
        && medicalViewEncrypted.getCgmId().equals(shell.getLoginState().getParticipantId())) {
      try {
        symmetricRootKey = crypt.aesDecrypt(this.shell.getLoginState().getPrivateSymRC(),
            medicalViewEncrypted.getSymmetricRootKeyEncrypted());
      } catch (GeneralSecurityException e) {
        throw new BadStateException("Could not decrypt symmetricRootKey of a medicalView.");
      }
    }
    if (symmetricRootKey == null) {
      throw new BadStateException("Not the owner of the medicalView and no rootKey provided.");
    }

    MedicalView medicalView = new MedicalView();
    payloadDecryptor.mapDtoToDco(medicalViewEncrypted, medicalView);
    medicalView.setSymmetricRootKey(symmetricRootKey);

    byte[] classificationKey;
    try {
      classificationKey = crypt.aesDecrypt(medicalView.getSymmetricRootKey(),
          medicalViewEncrypted.getClassificationKeyEncrypted());
    } catch (GeneralSecurityException e) {
      throw new BadStateException("Could not decrypt the classificationKey of a MedicalView.");
    }
    medicalView.setClassificationKey(classificationKey);

    if (medicalViewEncrypted.getType() == MedicalViewType.LABEL) {
      byte[] label;
      try {
        label = crypt.aesDecrypt(classificationKey, medicalViewEncrypted.getNameEncrypted());
      } catch (GeneralSecurityException e) {
        throw new BadStateException("Could not decrypt the label of a MedicalView.");
      }
      // Decoded as UTF-8 to match the encoding used when the label was encrypted.
      medicalView.setLabel(new String(label, Charset.forName("UTF-8")));
    }
    return medicalView;
  }

  /**
   * Given a label, it returns the normalized label used for search.
   *
   * @param label to be normalized.
   * @return normalized label.
   */
  public static String normalizeLookupLabel(String label) {
    // Order matters: character folding first, then every whitespace run becomes one space, then
    // trim, then lowercase. Example: "  My \t Label " becomes "my label". Locale.ROOT keeps the
    // result the same under any default locale.
    return CharacterFolding.normalize(label)
      .replaceAll("\\s+", " ")
      .trim()
      .toLowerCase(Locale.ROOT);
  }
}
