package com.jalmenex.life.client.util;

import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;
import com.jalmenex.life.serviceinformation.dto.Basepoint;
import com.jalmenex.life.serviceinformation.dto.ServiceInformation;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;

import javax.annotation.Nonnull;

/**
 * Utility class for unique pseudonym calculation.
 */
class PseudoUtil {

  /**
   * Crypto engine.
   */
  private static final CryptoEngine crypt
    = CryptoEngine.getSoftwareCrypt();

  /**
   * Hidden constructor.
   */
  private PseudoUtil() {
  }

  /**
   * Calculate pseudonym of given data sharing project when given private rc key.
   *
   * @param dssProjectId
   *          data sharing project id to get information
   * @param serviceInformationService
   *          service information service
   * @param domainParameters
   *          domain parameters
   * @param privateRC
   *          private restricted call key, is needed to be not null
   * @return unique pseudonym
   */
  public static byte[] getPseudo(String dssProjectId,
      ServiceInformationService serviceInformationService, String domainParameters,
      @Nonnull ECPrivateKey privateRC) {
    // The project's service information supplies the basepoint, which carries both the encoded
    // domain parameters and the project-specific point.
    final ServiceInformation serviceInformation = serviceInformationService
      .getServiceInformation(
        dssProjectId, domainParameters);
    try {
      // Lookup and crypto failures both become BadStateException, so callers get no checked
      // exception.
      final ECParameterSpec dssProjectParams = getDssProjectParams(
        serviceInformation);
      return calculatePseudonym(dssProjectParams, privateRC);
    } catch (final ElementNotFoundException e) {
      throw new BadStateException(
        e);
    } catch (final GeneralSecurityException e) {
      throw new BadStateException(
        e);
    }
  }

  /**
   * Obtain the parameters derived from the domain parameters and the basepoint
   * of the service information.
   * @param serviceInfo service information to get the information from
   * @return common basepoint of given data sharing project
   * @throws ElementNotFoundException if element of decoding basepoint cannot be found
   * @throws GeneralSecurityException if security issue occurs
   */
  private static ECParameterSpec getDssProjectParams(ServiceInformation serviceInfo) throws ElementNotFoundException,
    GeneralSecurityException {

    // The curve is first built from the encoded domain parameters; the project's decoded basepoint
    // then replaces its generator.
    final ECParameterSpec ecParams = (ECParameterSpec) getParameterSpec(
      serviceInfo
        .getBasepoint(
        ), "EC");
    final ECPoint basepoint = crypt.decodeECPoint(
      serviceInfo
        .getBasepoint()
        .getBasepoint());

    return crypt.deriveECParameters(
      ecParams,
      basepoint);
  }

  /**
   * Obtain parameter specification from basepoint field
   *
   * @param basepoint basepoint information
   * @param algorithm algorithm specification as string
   * @return algorithm parameter specification
   * @throws GeneralSecurityException if parameters are invalid
   */
  private static AlgorithmParameterSpec getParameterSpec(
      final Basepoint basepoint,
      final String algorithm)
      throws GeneralSecurityException {
    // Only "EC" is accepted, ignoring case; any other algorithm raises
    // InvalidAlgorithmParameterException.
    if (algorithm.equalsIgnoreCase("EC")) {
      return crypt.createECParameters(basepoint.getDomainParameters());
    }

    throw new InvalidAlgorithmParameterException(algorithm);
  }

  /**
   * Calculate pseudonym of given data sharing project when given private rc key
   *
   * @param dssProjectParameters information to calculate pseudonym
   * @param privateRC private restricted call key, is needed to be not null
   * @return unique pseudonym
   */
  private static byte[] calculatePseudonym(ECParameterSpec dssProjectParameters, @Nonnull ECPrivateKey privateRC) {
    // Only the scalar S of privateRC is used, combined with the project's parameters rather than
    // the key's own. The pseudonym therefore depends on both the key and the project, and is
    // returned as the encoded public point.
    final ECPublicKeySpec publicKey = crypt.derivePublicKey(
      new ECPrivateKeySpec(
        privateRC.getS(),
        dssProjectParameters));
    return crypt.encodeECPoint(
      publicKey.getW());
  }

}
