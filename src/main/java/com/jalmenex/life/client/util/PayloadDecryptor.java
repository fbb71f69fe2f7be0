package com.jalmenex.life.client.util;

import static com.jalmenex.life.client.util.BeanUtil.annotationForGetterOrMember;
import static com.jalmenex.life.client.util.BeanUtil.getSetterForGetter;
import static com.jalmenex.life.client.util.BeanUtil.getterForProperty;
import static com.jalmenex.life.client.util.BeanUtil.getterOrMemberHasAnnotation;
import static com.jalmenex.life.client.util.BeanUtil.getterToMemberName;
import static com.jalmenex.life.client.util.BeanUtil.isGetter;
import static com.jalmenex.life.client.util.BeanUtil.setterForProperty;

import com.jalmenex.life.client.data.AdHocEncryptable;
import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.adhoc.AdHocUtils;
import com.jalmenex.life.client.util.legacy.detectors.LegacyDetector;
import com.jalmenex.life.common.dto.AbstractAdHocEncrypted;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.jsonmapping.JsonMapper;
import com.jalmenex.life.jsonmapping.JsonMapping;
import com.jalmenex.life.jsonmapping.JsonMappingFactory;
import com.jalmenex.life.jsonmapping.TolerantJsonMapping;
import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.pki.dto.Participant;
import com.compugroup.vitax.crypto.CryptoEngine;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility method for decrypting payload fields. Check dto classes for more
 * information about how to use these methods.
 */
public class PayloadDecryptor {

  /**
   * The logger
   */
  private static final Logger LOG = LoggerFactory
    .getLogger(PayloadDecryptor.class);

  /**
   * Flag for serializing the payload in the legacy format; not evaluated.
   */
  private static final boolean USE_LEGACY_FOR_SERIALIZING_THE_PAYLOAD = true;

  /**
   * The object mapper instance.
   */
  private static ObjectMapper instance = null;

  /**
   * The crypto engine.
   */
  private final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();

  /**
   * Return an object mapper instance.
   * 
   * @return object mapper
   */
  public static ObjectMapper getObjectMapper() {
    // The mapper is created on first use and then reused for every call; properties that are null
    // are left out of the JSON it writes.
    if (instance == null) {
      final ObjectMapper mapper = new ObjectMapper();
      mapper.setSerializationInclusion(
        JsonInclude.Include.NON_NULL);
      instance = mapper;
    }
    return instance;
  }

  /**
   * Decrypt a payload
   *
   * @param key
   *          the key with which the payload is encrypted
   * @param legacyPayloadClass
   *          the legacy payload class
   * @param payloadClass
   *          the payload class
   * @param legacyDetector
   *          detector
   * @param payload
   *          the payload
   * @param <T>
   *          the dco class
   * @param <U>
   *          the legacy class
   * @return a dco
   */
  @Nullable
  protected <T extends Encryptable, U> T decryptPayload(
      @Nonnull final byte[] key,
      @Nullable final Class<U> legacyPayloadClass,
      @Nonnull final Class<T> payloadClass,
      @Nullable final LegacyDetector<T, U> legacyDetector,
      @Nonnull final byte[] payload) {
    // Declared outside the try so the IOException handler can log how many bytes were decrypted
    // before parsing failed.
    byte[] decryptedJson = null;

    try {

      // A wrong key or altered ciphertext raises GeneralSecurityException and becomes
      // BadStateException, whereas JSON that cannot be parsed only yields null.
      decryptedJson = crypt.aesDecrypt(
        key,
        payload);
      final T decryptedPayload;
      // The detector inspects the raw decrypted JSON; only when it reports the legacy format are
      // the bytes read as the legacy class and then converted to the payload class.
      if (legacyDetector != null
        && legacyDetector.isLegacy(
          decryptedJson)) {
        // A detector without a legacy class has nothing to parse the legacy JSON into, so the call
        // fails instead of returning null.
        if (legacyPayloadClass == null) {
          throw new BadArgumentException(
            "When using a legacyDetector a "
              + "legacyPayloadClass must be provided");
        }
        final U legacy = JsonMapper.fromJson(
          JsonMappingFactory.tolerantFactory(),
          decryptedJson,
          legacyPayloadClass);
        decryptedPayload = legacyDetector.mapFromLegacy(
          legacy);
      } else {
        // Without a detector, or for current-format JSON, the bytes are read straight into
        // payloadClass with the tolerant mapping.
        decryptedPayload = JsonMapper.fromJson(
          JsonMappingFactory.tolerantFactory(),
          decryptedJson,
          payloadClass);
      }
      return decryptedPayload;
    } catch (final GeneralSecurityException e) {
      throw new BadStateException(
        e);
    } catch (final IOException e) {
      // Only the length of the damaged JSON is logged, not its content; the caller gets null
      // rather than an exception.
      LOG.warn(
        "Severely damaged JSON payload, likely still Java encoded!");
      if (decryptedJson != null) {
        LOG.warn(
          "Problematic payload of {} bytes",
          decryptedJson.length);
      }
      // the payload is damaged, so no dco is returned
      return null;
    }

  }

  /**
   * Decrypt a payload
   *
   * @param encrypted
   *          the DTO class
   * @param legacyPayloadClass
   *          the legacy payload class
   * @param payloadClass
   *          the payload class
   * @param legacyDetector
   *          detector
   * @param keyHandler
   *          handler
   * @param <T>
   *          the dco class
   * @param <U>
   *          the legacy class
   * @param <V>
   *          the dto class
   * @return a dco
   */
  @Nullable
  public <T extends Encryptable, U, V> T decryptPayload(
      @Nonnull final V encrypted,
      @Nullable final Class<U> legacyPayloadClass,
      @Nonnull final Class<T> payloadClass,
      @Nullable final LegacyDetector<T, U> legacyDetector,
      @Nonnull final KeyHandler<V> keyHandler) {

    // A null key means the handler could not recover the payload key; nothing is decrypted or
    // mapped and null is returned.
    final byte[] key = keyHandler.decryptKey(
      encrypted);

    if (key == null) {
      return null;
    }

    T dco = null;
    final byte[] payload = keyHandler.getPayload(
      encrypted);
    // A dto without a main payload still gets an empty dco, so its plain fields and its additional
    // encrypted fields can be filled in.
    if (payload != null) {
      dco = decryptPayload(
        key,
        legacyPayloadClass,
        payloadClass,
        legacyDetector,
        payload);
    }
    else {
      try {
        // If the payload class cannot be instantiated, the exception is logged; with dco null,
        // the steps below are skipped and null is returned.
        dco = payloadClass.newInstance();
      } catch (final Exception e) {
        // the dco stays null, see the decryptAdditionalPayloadProperties method
        LOG.warn(
          "Could not instantiate payload class {}",
          payloadClass.getCanonicalName(),
          e);
      }
    }

    // The key is stored on the dco so that a later encryptPayload of this dco reuses it instead of
    // generating a new one.
    if (dco != null) {
      dco.setEncryptionKey(
        key);
      // Passing the key handler lets nested encrypted dtos be decrypted recursively with the same
      // handler.
      mapDtoToDco(
        encrypted,
        dco,
        keyHandler);

      // Read additional payload data from other fields in the dto that have a
      // declared ".annotations.Encrypted#value" different from "default". Any
      // corresponding fields in the dto must be byte[] type.
      dco = decryptAdditionalPayloadProperties(
        key,
        encrypted,
        dco,
        payloadClass);
    }
    return dco;
  }

  /**
   * Decrypt a payload using asymmetric encryption with credential keys.
   *
   * @param message
   *          the encrypted payload
   * @param credentialKey
   *          the key
   * @param payloadClass
   *          the class
   * @param <T>
   *          the class
   * @return the class
   */
  @Nonnull
  public <T> T decryptPayloadAsym(
      @Nonnull final byte[] message,
      @Nonnull final ECPrivateKey credentialKey,
      @Nonnull final Class<T> payloadClass) {
    try {
      // Unlike the symmetric path, damaged JSON is fatal here: both crypto and parsing failures
      // become BadStateException, so null is never returned.
      final byte[] decryptedJson = crypt.eciesDecrypt(
        credentialKey,
        message);
      return JsonMapper.fromJson(
        JsonMappingFactory.tolerantFactory(),
        decryptedJson,
        payloadClass);
    } catch (final GeneralSecurityException e) {
      throw new BadStateException(
        e);
    } catch (final IOException e) {
      throw new BadStateException(
        e);
    }
  }

  /**
   * Encrypt a payload
   *
   * @param forParticipant
   *          the participant this data will become encryted for.
   * @param patientPseudonym
   *          pseudonym is optional
   * @param source
   *          the payload
   * @param result
   *          the object to store the result
   * @param legacyDetector
   *          detector
   * @param keyHandler
   *          key handler
   * @param <D>
   *          the dto type
   * @param <C>
   *          the dco type
   * @param <L>
   *          the legacy dco type
   */
  public <D, C extends Encryptable, L> void encryptPayload(
      @Nullable final Participant forParticipant,
      @Nullable final byte[] patientPseudonym,
      @Nonnull final C source,
      @Nonnull final D result,
      @Nullable final LegacyDetector<C, L> legacyDetector,
      @Nonnull final KeyHandler<D> keyHandler) {

    // A dco that already carries a key is re-encrypted under that key; only a dco without one gets
    // 32 fresh random bytes, which are stored back on the source.
    byte[] key = source.getEncryptionKey();

    if (key == null) {
      key = crypt.random(
        32);
      source.setEncryptionKey(key);
    }

    // Runs after the key is fixed above, because the ad-hoc key wraps the source's encryption key.
    // An AdHocEncryptable source requires an AbstractAdHocEncrypted result, or the cast fails.
    if (source instanceof AdHocEncryptable) {
      final AdHocEncryptable adHocEncryptable = (AdHocEncryptable) source;
      final AbstractAdHocEncrypted abstractAdHocEncrypted = (AbstractAdHocEncrypted) result;

      setMissingAdHocFields(
        adHocEncryptable,
        abstractAdHocEncrypted);
    }

    keyHandler.encryptKey(
      result,
      key,
      forParticipant);

    // Only 32-byte keys are accepted; a key of another length taken from the source ends in
    // BadArgumentException.
    if (key.length != 32) {
      throw new BadArgumentException(
        "Key length must be 32");
    }
    try {
      // the legacy serialization is used whenever a detector is given
      final Map<String, byte[]> serializedProperties;
      // With a detector, the whole dco is converted to the legacy class and written as the single
      // "default" payload, ignoring the grouping by @Encrypted value. Without one, properties are
      // grouped by that value.
      if (legacyDetector != null) {
        serializedProperties = serializeEncryptableProperties(
          legacyDetector,
          source);
      } else {
        serializedProperties = serializeEncryptableProperties(
          source);
      }
      // Only the "default" group goes into the main payload; every other group is encrypted into
      // its own dto property by encryptProperties below.
      keyHandler.setPayload(
        result,
        crypt.aesEncrypt(
          key,
          serializedProperties.get(
            "default")));

      keyHandler.setPatientPseudonym(result, patientPseudonym);

      encryptProperties(
        key,
        result,
        serializedProperties);
    } catch (final GeneralSecurityException e) {
      throw new BadStateException(
        e);
    }

    // Unencrypted properties are copied last; nested Encryptable values are encrypted with the
    // same key handler, participant and pseudonym.
    mapDcoToDto(
      source,
      result,
      keyHandler,
      forParticipant,
      patientPseudonym);
  }

  /**
   * Fills the ad-hoc id and the wrapped ad-hoc key only where the dto lacks them, so existing
   * values are kept; without an ad-hoc secret, nothing is set.
   */
  private void setMissingAdHocFields(
      final AdHocEncryptable adHocEncryptable,
      final AbstractAdHocEncrypted adHocEncrypted) {
    byte[] adHocKey = null;

    //ad-hoc id and ad-hoc key are derived from the same secret
    if (adHocEncryptable.getAdHocSecret() != null
      && adHocEncrypted.getAdHocId() == null) {
      // The token is generated once and stored on the dco, so later calls derive the same ad-hoc
      // key from the same secret and token.
      if (adHocEncryptable.getAdHocToken() == null) {
        adHocEncryptable.setAdHocToken(
          AdHocUtils.generateAdHocToken());
      }
      adHocKey = AdHocUtils.generateAdHocKey(
        adHocEncryptable.getAdHocSecret(),
        adHocEncryptable.getAdHocToken());
      adHocEncrypted.setAdHocId(
        AdHocUtils.generateAdHocId(
          adHocKey));
    }

    // The key derived from secret and token encrypts the dco's payload key, so whoever holds
    // secret and token can recover the payload key.
    if (adHocEncrypted.getKeyAdHoc() == null
      && adHocEncryptable.getAdHocSecret() != null) {

      // Derived here only when the id was already present and the block above was skipped.
      if (adHocKey == null) {
        adHocKey = AdHocUtils.generateAdHocKey(
          adHocEncryptable.getAdHocSecret(),
          adHocEncryptable.getAdHocToken());
      }

      final byte[] encryptedAdHocKey;
      try {
        encryptedAdHocKey = crypt.aesEncrypt(
          adHocKey,
          adHocEncryptable.getEncryptionKey());
      } catch (final GeneralSecurityException e) {
        throw new BadStateException(
          e);
      }

      adHocEncrypted.setKeyAdHoc(
        encryptedAdHocKey);
    }

  }

  /**
   * Encrypt a payload
   *
   * @param forParticipant
   *          the participant this data will become encryted for.
   * @param payload
   *          the payload
   * @param result
   *          the object to store the result
   * @param keyHandler
   *          key handler
   * @param <D>
   *          the dto type
   * @param <C>
   *          the dco type
   */
  public <D, C extends Encryptable> void encryptPayload(
      @Nullable final Participant forParticipant,
      @Nonnull final C payload,
      @Nonnull final D result,
      @Nonnull final KeyHandler<D> keyHandler) {
    encryptPayload(
      forParticipant,
      null,
      payload,
      result,
      null,
      keyHandler);
  }

  /**
   * Encrypt a payload using asymmetric encryption with credential keys.
   *
   * @param payload
   *          the payload object
   * @param credential
   *          credential part of the recipient
   * @return ciphertext byte sequence
   */
  public byte[] encryptPayloadAsym(
      @Nullable final Object payload,
      final Credential credential)
      throws IOException {

    // A null payload yields null rather than a ciphertext.
    if (payload == null) {
      return null;
    }

    final String serializedPayload = JsonMapper.toJson(
      JsonMappingFactory.tolerantFactory(),
      payload);

    try {
      // Any failure while building the key spec or encrypting, runtime exceptions included,
      // becomes BadStateException.
      final EncodedKeySpec publicKeySpec = CryptoEngine.createKeySpec(
        credential.getPublicKey(),
        credential.getPublicKeyFormat());
      return crypt.eciesEncrypt(
        publicKeySpec,
        serializedPayload.getBytes(
          Charset
            .forName("UTF-8")));
    } catch (final Exception exn) {
      throw new BadStateException(
        exn);
    }
  }

  /**
   * For a given payload class, create JSON strings for each encrypted payload
   * field as a map (fieldname -> payload).
   *
   * @param source
   *          a source object
   * @param <T>
   *          the object
   */
  @Nonnull
  private static <T> Map<String, byte[]> serializeEncryptableProperties(
      @Nonnull final T source) {
    // Getters are grouped by their @Encrypted value, and each group becomes one UTF-8 JSON object
    // keyed by member name. Example: a and b marked "default" and c marked "extra" give the
    // entries "default" -> {"a":…,"b":…} and "extra" -> {"c":…}. Getters without the annotation
    // are left out.
    final Map<String, byte[]> result = new HashMap<>();
    final Map<String, Map<String, Object>> payloads = new HashMap<>();

    try {
      for (final Method getterOnTarget : source.getClass().getMethods()) {
        if (isGetter(getterOnTarget)) {
          // The payload key itself is never written into a payload.
          if (!"getEncryptionKey"
            .equals(getterOnTarget.getName()
            )) {
            try {
              final Encrypted encryptableAttribute = (Encrypted) annotationForGetterOrMember(
                getterOnTarget,
                Encrypted.class
              );
              if (encryptableAttribute != null) {
                final String targetField = encryptableAttribute.value();
                Map<String, Object> payload = payloads.get(
                  targetField);
                if (payload == null) {
                  payload = new HashMap<>();
                  payloads.put(
                    targetField,
                    payload);
                }
                payload.put(
                  getterToMemberName(
                    getterOnTarget),
                  getterOnTarget.invoke(
                    source));
              }
            } catch (final NoSuchFieldException e) {
              throw new BadStateException(
                "The method " + source.getClass().getCanonicalName() + '.'
                  + getterOnTarget.getName()
                  + " is not a getter");
            } catch (final InvocationTargetException e) {
              throw new BadStateException(
                "The method " + source.getClass().getCanonicalName() + '.'
                  + getterOnTarget.getName()
                  + " could not be invoked");
            } catch (final IllegalAccessException e) {
              throw new BadStateException(
                "The method " + source.getClass().getCanonicalName() + '.'
                  + getterOnTarget.getName()
                  + " could not be invoked");
            }
          }
        }
      }
      for (final Map.Entry<String, Map<String, Object>> payload : payloads
        .entrySet()) {
        result.put(
          payload.getKey(),
          JsonMapper
            .toJson(JsonMappingFactory
              .tolerantFactory(), payload.getValue()
            )
            .getBytes(
              Charset
                .forName("UTF-8")));
      }
      return result;
    } catch (final IOException e) {
      throw new BadStateException(
        e);
    }
  }

  /**
   * Legacy variant: the whole dco is mapped to the legacy class and stored as the single "default"
   * entry, so no additional payload fields are produced.
   */
  @Nonnull
  private static <CURRENT, LEGACY> Map<String, byte[]> serializeEncryptableProperties(
      @Nonnull final LegacyDetector<CURRENT, LEGACY> legacyDetector,
      @Nonnull final CURRENT payload) {
    try {
      final Map<String, byte[]> sourceMap = new HashMap<>();
      sourceMap.put(
        "default",
        JsonMapper
          .toJson(JsonMappingFactory
            .tolerantFactory(),
              legacyDetector.mapToLegacy(
                payload)
          )
          .getBytes(
            Charset
              .forName("UTF-8"))
      );

      return sourceMap;
    } catch (final IOException e) {
      throw new BadStateException(
        e);
    }
  }

  /**
   * Map a dto to a dco.
   *
   * @param dto
   *          the dto class
   * @param dco
   *          the dco class
   */
  public void mapDtoToDco(final Object dto, final Object dco) {
    mapDtoToDco(
      dto,
      dco,
      null);
  }

  /**
   *
   * @param dto
   *          the dto we import the known fields values from
   * @param keyHandler
   *          (symmetric) key handler to gain the symmetric key with which
   *          the dto's payload data can be decrypted
   * @param dco
   *          the dco which is the receiver of the known properties
   * @param <U>
   *          the type handled by the key handler
   */
  public <U> void mapDtoToDco(
      @Nonnull final Object dto,
      @Nonnull final Object dco,
      @Nullable final KeyHandler<U> keyHandler) {
    // Properties are matched by getter name; dco getters with no getter of the same name on the
    // dto are skipped, and null dto values never overwrite dco values.
    for (final Method getterDco : dco.getClass().getMethods()) {
      if (isGetter(getterDco)) {
        if (!"getEncryptionKey"
          .equals(getterDco.getName()
          )) {

          try {

            Method getterDto;
            try {
              getterDto = dto.getClass().getMethod(
                getterDco.getName());
            } catch (final NoSuchMethodException e) {
              // the getter we are looking for is not implemented for the DTO
              // instance.
              continue;
            }

            Object mappedValue = null;

            final Object value = getterDto.invoke(
              dto);

            if (value != null) {
              // A nested Encryptable is decrypted only when the dco has none yet and a key handler
              // is given; an existing nested value is kept.
              if (Encryptable.class.isAssignableFrom(
                getterDco.getReturnType())) {
                if (getterDco.invoke(
                  dco) == null) {
                  // no dco for encryptable data is present but maybe a key to
                  // decrypt the payload
                  if (keyHandler != null) {
                    mappedValue = decryptPayload(
                      (U) value,
                      null,
                      getterDco.getReturnType()
                        .asSubclass(
                          Encryptable.class),
                      null,
                      keyHandler);
                  }
                }
              } else if (value instanceof Collection) {
                // The dco getter must declare a parameterized collection type whose first type
                // argument is a class, or this cast fails.
                final Class<?> elementType =
                  (Class<?>) ((ParameterizedType) getterDco.getGenericReturnType())
                    .getActualTypeArguments()[0];
                if (Encryptable.class.isAssignableFrom(
                  elementType)) {

                  // Without a key handler, an encryptable collection is left unmapped. Null
                  // elements are kept in place, so the decrypted list has the same size and order.
                  if (keyHandler != null) {
                    final Collection<Object>
                      decrypted = new ArrayList<>();
                    for (Object o : (Collection) value) {
                      if (o != null) {
                        o = decryptPayload(
                          (U) o,
                          null,
                          elementType.asSubclass(
                            Encryptable.class),
                          null,
                          keyHandler);
                      }
                      decrypted.add(
                        o);
                    }
                    mappedValue = decrypted;
                  }

                } else {
                  mappedValue = value;
                }
              } else {
                // Plain values annotated @Encrypted are taken only from the decrypted payload,
                // never from the dto's unencrypted fields.
                if (!getterOrMemberHasAnnotation(
                  getterDco,
                  Encrypted.class)) {
                  mappedValue = value;
                }
              }
            }

            if (mappedValue != null) {
              // A dco getter without a matching setter raises BadStateException instead of being
              // skipped.
              final Method setterDco = getSetterForGetter(
                getterDco,
                dco.getClass());
              setterDco.invoke(
                dco,
                mappedValue);
            }

          } catch (final NoSuchFieldException e) {
            throw new BadStateException(
              "The method " + dco.getClass().getCanonicalName() + "."
                + getterDco.getName()
                + " is not a getter");
          } catch (final NoSuchMethodException e) {
            throw new BadStateException(
              "No setter corresponding to getter "
                + dco.getClass().getCanonicalName() + "."
                + getterDco.getName());
          } catch (final InvocationTargetException e) {
            throw new BadStateException(
              "Could not invoke " + dto.getClass().getCanonicalName() + "."
                + getterDco.getName() +
                " or corresponding setter in the DCO");
          } catch (final IllegalAccessException e) {
            throw new BadStateException(
              "Could not invoke " + dto.getClass().getCanonicalName() + "."
                + getterDco.getName() +
                " or corresponding setter in the DCO");
          }
        }
      }
    }
  }

  /**
   * Map a dco to a dto.
   *
   * @param dco
   *          the dco source instance
   * @param dto
   *          the dto target instance
   */
  public void mapDcoToDto(
      final Object dco,
      final Object dto) {
    mapDcoToDto(
      dco,
      dto,
      null,
      null,
      null);
  }

  /**
   * Map a dco to a dto, encrypting nested encryptable payloads.
   *
   * @param dco
   *          the dco which is the source instance
   * @param dto
   *          the dto to fill the contents into
   * @param keyHandler
   *          key handler to handle encrypted payloads nested in the actual
   *          payload
   * @param forParticipant
   *          encryption will be conducted for this recipient
   * @param patientPseudonym
   *          pseudonym passed on to the encryption of nested payloads
   */
  protected void mapDcoToDto(
      @Nonnull final Object dco,
      @Nonnull final Object dto,
      @Nullable final KeyHandler keyHandler,
      @Nullable final Participant forParticipant,
      @Nullable final byte[] patientPseudonym) {
    // Properties annotated @Encrypted are left to the payload; all others are copied through the
    // dto setter of the same name.
    for (Method getterDco : dco.getClass().getMethods()) {
      if (isGetter(getterDco)) {
        if (!"getEncryptionKey"
          .equals(getterDco.getName()
          )) {
          try {
            // When the dto has no matching setter, getSetterForGetter throws
            // NoSuchMethodException, which leads into the nested-encryption branch below.
            if (!getterOrMemberHasAnnotation(
              getterDco,
              Encrypted.class
            )) {
              final Method setterDto = getSetterForGetter(
                getterDco,
                dto.getClass());
              try {
                setterDto.invoke(
                  dto,
                  getterDco.invoke(
                    dco));
              } catch (final InvocationTargetException e) {
                throw new BadStateException(
                  "Could not invoke " + dco.getClass().getCanonicalName() + "."
                    + getterDco.getName() +
                    " or corresponding setter in the DTO");
              } catch (final IllegalAccessException e) {
                throw new BadStateException(
                  "Could not invoke " + dco.getClass().getCanonicalName() + "."
                    + getterDco.getName() +
                    " or corresponding setter in the DTO");
              }
            }
          } catch (final NoSuchMethodException e) {
            // no setter in the dto: if the getter returns an Encryptable and
            // the dto has a field named like the getter, encrypt it into
            // that field.
            if (keyHandler != null &&
              Encryptable.class.isAssignableFrom(
                getterDco.getReturnType())) {
              try {
                // The dto field must be named like the dco member, and its type needs a no-arg
                // constructor; access checks are bypassed to set it. A null nested value leaves
                // the field untouched.
                final Field field = dto.getClass().getDeclaredField(
                  getterToMemberName(
                    getterDco));
                try {
                  field.setAccessible(
                    true);
                  final Object encryptedData = field
                    .getType()
                    .newInstance();

                  final Encryptable encryptableData = (Encryptable) getterDco
                    .invoke(dco);

                  if (encryptableData != null) {
                    // Each nested payload keeps its own key if it carries one and otherwise gets a
                    // fresh one; no legacy detector is used.
                    encryptPayload(
                      forParticipant,
                      patientPseudonym,
                      encryptableData,
                      encryptedData,
                      null,
                      keyHandler);
                    field.set(
                      dto,
                      encryptedData);
                  }

                } catch (final InstantiationException e1) {
                  throw new BadStateException(
                    "Could not instantiate object of type "
                      + field.getType()
                      .getCanonicalName());
                } catch (final IllegalAccessException e1) {
                  throw new BadStateException(
                    "Could not instantiate object of type "
                      + field.getType()
                      .getCanonicalName());
                } catch (final InvocationTargetException e1) {
                  throw new BadStateException(
                    "The method " + dco.getClass().getCanonicalName() + "."
                      + getterDco.getName() +
                      " could not be invoked");
                }
              } catch (final NoSuchFieldException e1) {
                // no field named like the getter, nothing to map
              }
            }
          } catch (final NoSuchFieldException e) {
            throw new BadStateException(
              "The method " + dco.getClass().getCanonicalName() + "."
                + getterDco.getName()
                + " is not a getter");
          }
        }
      }
    }
  }

  /**
   * Encrypt the object map with the given secret key and set those properties
   * that match a field's name in the dto.
   *
   * @param key
   *          symmetric key for encryption
   * @param result
   *          dto to store result
   * @param sourceObjectMap
   *          map of properties
   * @param <D>
   *          class
   */
  private <D> void encryptProperties(
      final byte[] key,
      final D result,
      final Map<String, byte[]> sourceObjectMap) {

    for (Map.Entry<String, byte[]> sourceAttribute
      : sourceObjectMap.entrySet()) {
      final String targetProperty = sourceAttribute.getKey();
      // the default payload field is set separately
      if (!targetProperty.equals(
        "default")) {
        try {
          Method setter = setterForProperty(
            targetProperty,
            result.getClass(),
            byte[].class);
          setter.invoke(
            result,
            new Object[]{crypt.aesEncrypt(
              key,
              sourceAttribute.getValue())});

        } catch (final NoSuchMethodException e) {
          // ignoring properties without setters
        } catch (final GeneralSecurityException e) {
          throw new BadStateException(
            e);
        } catch (InvocationTargetException e) {
          throw new BadStateException(
            "Could not set property " + targetProperty +
              " in DTO of type " + result.getClass().getCanonicalName());
        } catch (IllegalAccessException e) {
          throw new BadStateException(
            "Could not set property " + targetProperty +
              " in DTO of type " + result.getClass().getCanonicalName());
        }
      }
    }

  }

  /**
   * Decrypt additional payload data. This method inspects all payload fields
   * that are declared in the DCO class with a name other than "default" in the
   * ".annotations.Encrypted#value" annotation. Next, the according byte[]
   * field in the DTO is looked up and decrypted with the main payload key.
   *
   * If no DCO is given, a new one is read from the first decrypted field;
   * otherwise the properties are merged into the existing DCO.
   *
   * @param key
   *          payload key to use
   * @param encrypted
   *          the encrypted payload carrying the additional data fields
   * @param dco
   *          the payload object that will be enriched
   * @param payloadClass
   *          the payload class
   * @param <T>
   *          the concrete payload class
   * @param <V>
   *          the concrete dto class
   */
  @Nullable
  private <T extends Encryptable, V> T decryptAdditionalPayloadProperties(
      @Nonnull final byte[] key,
      @Nonnull final V encrypted,
      @Nullable final T dco,
      @Nonnull final Class<T> payloadClass) {
    // Errors while reading annotations are ignored. Crypto failures are fatal, while JSON or
    // reflection failures are only logged and the next field is processed.
    T result = dco;
    final Set<String> payloadFields = new HashSet<>();

    // find the payload fields other than the default
    for (final Method getter : payloadClass.getMethods()) {
      if (isGetter(
        getter)) {
        try {
          final Encrypted encryptableAttribute = (Encrypted) annotationForGetterOrMember(
            getter,
            Encrypted.class);
          // Only non-default groups are collected; the "default" group was already handled as the
          // main payload.
          if (encryptableAttribute != null &&
            !"default".equals(
              encryptableAttribute.value())) {
            payloadFields.add(
              encryptableAttribute.value());
          }
        } catch (final Exception e) {
        }
      }
    }

    final JsonMapping jsonMapper = new TolerantJsonMapping();

    // read named fields as payload
    for (final String fieldName : payloadFields) {
      byte[] decryptedJson = null;
      try {
        final Method getterDto = getterForProperty(
          fieldName,
          encrypted.getClass());
        final byte[] payload = (byte[]) getterDto.invoke(
          encrypted);
        if (payload != null) {
          decryptedJson = crypt.aesDecrypt(
            key,
            payload);
          // this may make "result != dco"
          if (result == null) {
            // With no dco given, the first field that holds data creates the object. The order
            // over the set is unspecified, so which field that is cannot be relied on.
            result = jsonMapper.readValue(
              decryptedJson,
              payloadClass);
          } else {
            // Properties present in the JSON overwrite those already on the dco; properties absent
            // from it are kept.
            jsonMapper.readerForUpdating(result).readValue(decryptedJson);
          }
        }
      } catch (final GeneralSecurityException e) {
        throw new BadStateException(
          e);
      } catch (final IOException e) {
        LOG.warn(
          "Severely damaged JSON payload in field '{}'",
          fieldName);
        if (decryptedJson != null) {
          LOG.warn(
            "Problematic payload of {} bytes",
            decryptedJson.length);
        }
      } catch (final Exception exn) {
        LOG.warn(
          "Could not process payload field '{}': {}",
          fieldName,
          exn.toString()
        );
      }
    }

    // Null only when no dco was given and no additional field held data.
    return result;
  }

  /**
   * Provide a crypt object to deriving classes for use by this encryptor.
   *
   * @return crypt object
   */
  protected CryptoEngine getCrypt() {
    return crypt;
  }
}
