/*
 * Creates a new practice group parent and joins two or more existing child practices to it in a
 * single call. signedJoinWithParentCreation makes a fresh root key pair and builds participant
 * data and a software-key credential from it. It then registers the parent practice on the
 * platform. Next it logs in as that parent in a cloned shell context, makes the practice visible
 * and submits the join tokens the children signed. The parent session is logged out after the join
 * returns the group config.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.authentication.CredentialUtil;
import com.jalmenex.life.authentication.PrivateCredential;
import com.jalmenex.life.client.decorators.PracticeServiceAnalyzer;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.pki.dto.ParticipantType;
import com.jalmenex.life.practice.api.PracticeService;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.practice.dto.PracticeGroupConfig;
import com.jalmenex.life.practice.dto.SignedChildJoinToken;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import static com.jalmenex.life.core.validation.LifePreconditions.checkNotNull;
import static com.jalmenex.life.core.validation.LifePreconditions.checkNotNullOrEmpty;
import static com.jalmenex.life.core.validation.LifePreconditions.checkNull;

/**
 * Implementation of LifeClientPracticeGroupService.
 */

public class LifeClientPracticeGroupServiceImpl
    implements LifeClientPracticeGroupService {
  /**
   * Curve used for every key pair made here; it is also passed to CredentialUtil when the
   * participant and the credential are built.
   */
  private static final String BRAINPOOL_P256R1 = "brainpoolP256r1";

  private final Shell shell;
  private final com.jalmenex.life.practice.api.PracticeGroupService
      platformPracticeGroupService;

  /**
   * Software crypto engine shared by both key-generating helpers.
   */
  private final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();

  public LifeClientPracticeGroupServiceImpl(
      final Shell shell,
      final com.jalmenex.life.practice.api.PracticeGroupService platformService) {
    this.shell = shell;

    platformPracticeGroupService = platformService;
  }

  @Override
  public String getServiceName() {
    return "LifeClientPracticeGroupService";
  }

  @Override
  @Nonnull
  public PracticeGroupConfig signedJoinWithParentCreation(
      @Nonnull final Practice parentPractice,
      @Nonnull final Collection<? extends ChildJoinOperationSigner>
          signingChildren) throws AuthenticationException {

    // The parent's cgmUid comes from creating it in this call, so a practice that already has one
    // is refused.
    checkNotNullOrEmpty(signingChildren,
        "signingChildren must be set.");
    checkNotNull(
        parentPractice,
        "Practice data for the parent practice must be provided.");
    checkNull(
        parentPractice.getCgmUid(),
        "Practice may not have a cgmUid.");
    // Null signers are refused before the size check, so a collection holding two nulls fails here
    // and not on the count.
    for (final ChildJoinOperationSigner signer : signingChildren) {
      checkNotNull(signer, "child signer must not be null");
    }
    // A group needs at least two children; for example, a single valid signer passes every earlier
    // check and still fails here.
    if (signingChildren.size() < 2) {
      throw new BadArgumentException("To form a new practice group, "
          + "there must be at least two children.");
    }

    // Step 1: create practice group config for parent
    // 1.1 Generate key pair
    // 1.2 Generate participant data
    // 1.3 Generate private credential
    // 1.4 Create parent with credentials
    // 1.5 Set visibility

    // 1.1
    final KeyPair rootKey = generateRootKey();
    // 1.2
    final Participant parentParticipantToCreate =
        generateParticipantData(rootKey);
    // 1.3
    final PrivateCredential privateCredential =
        generatePrivateCredential(rootKey);
    // 1.4
    final String parentParticipantId =
        platformPracticeGroupService
            .createPracticeGroupParentWithCredentials(
                parentPractice,
                parentParticipantToCreate,
                privateCredential.getPublicCredential());
    // 1.5 set the visibility to TRUE
    final Shell parentShell = shell.cloneContext();
    // Logs in as the newly created parent with the credential's encoded private key, so the calls
    // that follow act as the parent.
    parentShell.getLoginService()
        .institutionLogin(
            parentParticipantId,
            privateCredential.getPrivateKey().getEncoded(),
            "SoftwareKey");

    // The proxy is built from the parent context's factory and HTTP client, so getByCgmUid and
    // setVisible run under the parent's login.
    final PracticeService practiceService =
        parentShell.getBackendProxyFactory().createProxy(
            "Practice",
            PracticeService.class,
            parentShell.getHttp(),
            false,
            new PracticeServiceAnalyzer(parentShell));
    // The participant id returned when the parent was created is used as its cgmUid; setVisible
    // then needs the practice's own id.
    final Practice practice =
        practiceService.getByCgmUid(parentParticipantId);
    practiceService.setVisible(practice.getId(), true);

    // Step 2: have each child sign a join operation to the parent practice
    // 2.1 : For each child:
    //  2.1.1     Create SignedToken for that child
    // 2.2 : generate practice group config on the parent account

    // 2.1
    final List<SignedChildJoinToken> tokens = new ArrayList<>();
    // Each child signs against the parent's participant id in the collection's iteration order,
    // and the tokens keep that order for join.
    for (final ChildJoinOperationSigner signer : signingChildren) {
      // 2.1.1
      final SignedChildJoinToken token = signer.signJoin(parentParticipantId);
      tokens.add(token);
    }

    // 2.2
    final PracticeGroupConfig practiceGroupConfig =
        parentShell.getClientPracticeGroupService().join(
            tokens);

    // Ends the parent session opened in the cloned context before the config is returned.
    parentShell.getLoginService().logout();
    return practiceGroupConfig;
  }

  /**
   * Generate a key for the virtual root group.
   */
  private KeyPair generateRootKey() {
    // A GeneralSecurityException from either setting up the curve or generating the key is
    // rethrown as the unchecked BadStateException.
    try {
      final ECParameterSpec ecParameters =
          crypt.createECParameters(BRAINPOOL_P256R1);
      return crypt.generateECKeyPair(ecParameters);
    } catch (final GeneralSecurityException e) {
      throw new BadStateException(e);
    }
  }

  /**
   * Generates a private credential for storing the root key in a SoftwareKey.
   */
  private PrivateCredential generatePrivateCredential(
      final KeyPair rootKey) {
    // Step 1: generate a new key pair
    try {
      // A second key pair on the same curve, independent of the root key; CredentialUtil combines
      // it with the root private key. The cast is valid because the root key comes from
      // generateECKeyPair.
      final KeyPair softwareKey = crypt
          .generateECKeyPair(crypt.createECParameters(BRAINPOOL_P256R1));
      // Step 2: use the generated key to create a credential
      return CredentialUtil
          .createCredentialForSoftwareKey(
              (ECPrivateKey) rootKey.getPrivate(),
              softwareKey,
              BRAINPOOL_P256R1,
              "SoftwareKey");
    } catch (final GeneralSecurityException e) {
      throw new BadStateException(e);
    }
  }

  /**
   * Creates a participant data for the virtual practice.
   */
  private Participant generateParticipantData(final KeyPair rootKey) {
    final Participant participantToCreate = CredentialUtil
        .createParticipant(rootKey, BRAINPOOL_P256R1);
    participantToCreate.setType(ParticipantType.I);
    return participantToCreate;
  }

}
