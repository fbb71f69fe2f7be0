package com.jalmenex.life.phr;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.common.exceptions.BadStateException;

import java.security.GeneralSecurityException;
import java.util.Locale;

/**
 * Utils for working with medical data objects.
 */
public class MedicalDataUtils {

  /**
   * Given a list of types, adds the namespace to those which do not have it and puts them all in
   * lower case.
   *
   * @param types types.
   * @return array normalized types.
   */
  public static String[] normalizeTypes(String... types) {
    // Null in gives null out. Example: "BloodPressure" becomes "core.bloodpressure", while
    // "Lab.Result" keeps its namespace and becomes "lab.result". toLowerCase uses the root
    // locale.
    if (types == null) {
      return null;
    } else {
      String[] result = new String[types.length];
      for (int i = 0; i < types.length; i++) {
        result[i] = types[i].toLowerCase(Locale.ROOT);
        if (result[i].indexOf('.') < 0) {
          result[i] = "core." + result[i];
        }
      }
      return result;
    }
  }

  /**
   * Returns the classification key of the Shell's logged participant.
   *
   * @param shell shell.
   * @return classification key of logged in user
   */
  public static byte[] getParticipantClassificationKey(Shell shell) {
    try {
      // Any GeneralSecurityException is turned into a BadStateException, so callers need no
      // checked exception.
      return shell.getClassificationKey(
          shell.getLoginState().getParticipantId());
    } catch (GeneralSecurityException e) {
      throw new BadStateException("Could not calculate ClassificationKey for current user.");
    }
  }
}
