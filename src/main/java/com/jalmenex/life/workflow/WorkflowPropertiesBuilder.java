/*
 * Collects workflow properties into a map of strings keyed by each key's enum name. Plain strings
 * and enum names are stored as given, other objects as JSON, and sensitive objects as encrypted
 * JSON. All sensitive values share one key, kept Base64-encoded under CONTEXT_STATE in the same
 * map. build hands back that map.
 */
package com.jalmenex.life.workflow;

import com.jalmenex.life.client.util.EncodingTools;
import com.jalmenex.life.client.util.StringUtils;
import com.jalmenex.life.common.exceptions.ServiceException;
import com.jalmenex.life.jsonmapping.JsonMapper;
import com.jalmenex.life.jsonmapping.JsonMappingFactory;
import com.jalmenex.life.serviceinformation.dto.WorkflowPropertiesKeys;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class for building workflow properties
 */
public class WorkflowPropertiesBuilder {

    /**
     * Besides caller properties, this map also holds the CONTEXT_STATE key whenever a sensitive
     * property has been added.
     */
    private final Map<String, String> workflowProperties = new HashMap<>();


    /**
     * A null value changes nothing, not even the key. The first sensitive call creates the key and
     * later calls reuse it. A CONTEXT_STATE value added earlier through addWorkflowProperty is
     * decoded and used as the key.
     */
    public void addSensitiveWorkflowProperty(@Nonnull final WorkflowPropertiesKeys key, @Nullable final Object value) {
        try {
            if (value != null) {
                // Get existing encryption key
                final String encryptionKeyBase64 = workflowProperties.get(WorkflowPropertiesKeys.CONTEXT_STATE.name());
                final byte[] encryptionKey;

                // Generate and add AES-key if none exists yet
                if (StringUtils.isNotEmpty(encryptionKeyBase64)) {
                    encryptionKey = EncodingTools.decodeBase64String(encryptionKeyBase64);
                } else {
                    // The new key is stored before encrypting, so every later sensitive value in
                    // this builder uses the same key.
                    encryptionKey = CryptoEngine.getInstance().random(32);
                    workflowProperties.put(WorkflowPropertiesKeys.CONTEXT_STATE.name(),
                        EncodingTools.encodeBase64String(encryptionKey));
                }

                // Convert value to json
                final String valuesAsString = JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), value);
                // The value is serialized with the tolerant JSON factory, and its UTF-8 bytes are
                // encrypted and then Base64-encoded so they fit the string map.
                final byte[] encryptedValue =
                    CryptoEngine.getInstance().aesEncrypt(encryptionKey, valuesAsString.getBytes("UTF-8"));
                final String encryptedValueAsString = EncodingTools.encodeBase64String(encryptedValue);

                workflowProperties.put(key.name(),
                    encryptedValueAsString);
            }
        } catch (final GeneralSecurityException e) {
            // Each checked failure is rethrown as a ServiceException naming the property key, and
            // the map keeps whatever was put before the failure.
            throw new ServiceException("Unable to encrypt the workflow property value. Property key is " + key.toString(), e);
        } catch (final UnsupportedEncodingException e) {
            throw new ServiceException("Unable to encode the encrypted value into UTF-8. Property key is " + key.toString(), e);
        } catch (final IOException e) {
            throw new ServiceException("Unable to convert the workflow property value to json. Property key is " + key.toString(), e);
        }
    }


    public void addWorkflowProperty(@Nonnull final WorkflowPropertiesKeys key, @Nullable final String value) {
        // Both null and empty strings are skipped, so an existing entry under that key stays
        // unchanged.
        if (StringUtils.isNotEmpty(value)) {
            workflowProperties.put(key.name(), value);
        }
    }


    public void addWorkflowProperty(@Nonnull final WorkflowPropertiesKeys key, @Nullable final Enum value) {
        if (value != null) {
            // The enum constant's name() is stored, not its toString().
            workflowProperties.put(key.name(), value.name());
        }
    }


    /**
     * Overloads are chosen by the static argument type, so a String or Enum typed as Object ends
     * up here and is stored as JSON.
     */
    public void addWorkflowProperty(@Nonnull final WorkflowPropertiesKeys key, @Nullable final Object value) {
        if (value != null) {
            try {
                final String jsonString = JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), value);
                workflowProperties.put(key.name(), jsonString);
            } catch (final IOException e) {
                throw new ServiceException("Unable to convert the given object to json. Property key is " + key.toString(), e);
            }
        }
    }


    public Map<String, String> build() {
        // The builder's own map is returned, so later add calls also change a map that was already
        // returned.
        return workflowProperties;
    }

}
