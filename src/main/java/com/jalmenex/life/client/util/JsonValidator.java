/*
 * Checks JSON text against JSON Schemas served by the backend MedicalData meta-model service and
 * finds the schema properties that hold base64 binary data. A dotted type name is turned into a
 * slash path, and getSchema loads and parses that schema, keeping it in a static map shared by
 * every instance. The schema factory built in the constructor resolves each "cgmlife:" reference
 * through the same getSchema, so schemas that refer to other types are fetched from the backend
 * when needed. Both validate and getBinaryDataProperties go through getSchema before using the
 * parsed tree.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.ValidationException;
import com.jalmenex.life.medicaldata.api.MetaModelService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;
import com.networknt.schema.uri.URIFactory;
import com.networknt.schema.uri.URIFetcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonValidator {

    private static final Logger LOG = LoggerFactory.getLogger(JsonValidator.class);

    /**
     * Names the JSON Schema draft used for validation; the constructor maps each constant onto the
     * matching library version flag.
     */
    public enum Version {
        V4,
        V6,
        V7,
        V2019_09
    }

    public static final Version DEFAULT_VERSION = Version.V4;
    /**
     * URI scheme under which every schema is registered and looked up, so that references such as
     * "cgmlife:/core/document" reach the backend rather than the network.
     */
    private static final String URISCHEME = "cgmlife";
    private final Shell shell;
    private final JsonSchemaFactory factory;
    private final ObjectMapper mapper;

    // Parsed schemas by lower-cased type identifier, refreshed after one day
    private static final Map<String, Schema> schemaCache = new HashMap<>();

    public JsonValidator(Shell shell) {
        this(shell,false);
    }

    /**
     * Delegates with the default schema version.
     */
    public JsonValidator(Shell shell, boolean includeWarnings) {
        this(shell, DEFAULT_VERSION);
    }

    public JsonValidator(Shell shell, Version version) {
        this.shell = shell;
        URIFactory uriFactory = new URIFactory() {
            @Override
            public URI create(String uri) {
                return URI.create(uri);
            }

            // Resolves a reference relative to a schema by keeping only the base scheme, so base
            // "cgmlife:/core/document" with segment "/core/personal/file" gives
            // "cgmlife:/core/personal/file".
            @Override
            public URI create(URI baseURI, String segment) {
                return URI.create(baseURI.getScheme() + ":" + segment);
            }
        };
        URIFetcher fetcher = new URIFetcher() {
            @Override
            public InputStream fetch(URI source) throws IOException {
                // For a URI like "cgmlife:/core/document" the path is "/core/document", the same
                // slash form that getSchema expects.
                String typeIdentifier = source.getPath();
                Schema schema = getSchema(typeIdentifier);
                return new ByteArrayInputStream(schema.schema.getBytes("UTF-8"));
            }
        };
        // A null version falls back to V4 rather than failing in the switch below.
        if (version == null) {
            version = DEFAULT_VERSION;
        }

        SpecVersion.VersionFlag versionFlag;

        switch (version) {
            case V4:
                versionFlag = SpecVersion.VersionFlag.V4;
                break;
            case V6:
                versionFlag = SpecVersion.VersionFlag.V6;
                break;
            case V7:
                versionFlag = SpecVersion.VersionFlag.V7;
                break;
            case V2019_09:
                versionFlag = SpecVersion.VersionFlag.V201909;
                break;
            default:
                throw new IllegalArgumentException("Unsupported schema version: " + version);
        }
        // Plugs the custom URI factory and fetcher in for the "cgmlife" scheme only, on top of the
        // chosen draft's default meta-schema.
        this.factory = JsonSchemaFactory.builder(JsonSchemaFactory.getInstance(versionFlag)).uriFactory(uriFactory, URISCHEME).uriFetcher(fetcher, URISCHEME)
                .build();
        mapper = new ObjectMapper();
    }

    /**
     * Scan json schema for properties of type "base64" + "application/octet-stream"
     *
     * @param type Type for which the schema should be looked up
     * @return Properties which are considered as "base64" + "application/octet-stream"
     */
    public Collection<String> getBinaryDataProperties(String type) {
        // For example "core.personal.Photo" becomes "/core/personal/Photo".
        final String typeIdentifier = convertTypeIdentifier(type);
        final Schema schema = getSchema(typeIdentifier);

        final Collection<String> binaryDataProperties = new HashSet<>();

        // Photos report no binary properties at all, even if their schema declares base64 media.
        if (schema.key.equalsIgnoreCase("/core/personal/Photo")) {
            return binaryDataProperties;
        }
        if (schema.key.equalsIgnoreCase("/core/document") || schema.key.equalsIgnoreCase("/core/personal/file")) {
            binaryDataProperties.add("content");
        }

        addBase64ApplicationOctetStream(schema, binaryDataProperties);

        // Only the direct parents listed in the schema are scanned; a parent's own parents are not
        // followed. Each entry is passed to getSchema as it stands, so it must already be in slash
        // form.
        JsonNode parents = schema.node.get("parents");
        if (parents != null && parents.isArray()) {
            for (JsonNode parent : parents) {
                String typeIdentifierParent = parent.asText();
                Schema schemaParent = getSchema(typeIdentifierParent);
                if (schemaParent.key.equalsIgnoreCase("/core/document") || schemaParent.key.equalsIgnoreCase("/core/personal/file")) {
                    binaryDataProperties.add("content");
                }
                addBase64ApplicationOctetStream(schemaParent, binaryDataProperties);
            }
        }

        return binaryDataProperties;
    }

    /**
     * Adds the name of each top-level property whose "media" object has binaryEncoding "base64"
     * and type "application/octet-stream"; nested properties are not examined.
     */
    private void addBase64ApplicationOctetStream(Schema schema, Collection<String> binaryDataProperties) {
        JsonNode propertiesNode = schema.node.get("properties");
        if (propertiesNode != null && propertiesNode.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = propertiesNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                JsonNode propertyNode = entry.getValue();
                JsonNode mediaNode = propertyNode.get("media");
                if (mediaNode != null && mediaNode.isObject()) {
                    JsonNode binaryEncodingNode = mediaNode.get("binaryEncoding");
                    JsonNode typeNode = mediaNode.get("type");
                    if (binaryEncodingNode != null && "base64".equals(binaryEncodingNode.asText()) && typeNode != null
                            && "application/octet-stream".equals(typeNode.asText())) {
                        binaryDataProperties.add(entry.getKey());
                    }
                }
            }
        }
    }

    /**
     * Returns true when the document matches, otherwise throws; a non-empty error set becomes a
     * ValidationException listing the messages.
     */
    public boolean validate(final String json, String type) throws IOException, ValidationException {
        String typeIdentifier = convertTypeIdentifier(type);
        Schema schema = getSchema(typeIdentifier);
        try {
            // The schema is registered under its "cgmlife:" URI so relative references inside it
            // resolve through the custom URI factory.
            JsonSchema jsonSchema = factory.getSchema(new URI(URISCHEME + ':' + typeIdentifier), schema.node);
            JsonNode jsonInstanceNode = mapper.readTree(json);
            Set<ValidationMessage> errors = jsonSchema.validate(jsonInstanceNode);
            if (!errors.isEmpty()) {
                throw new ValidationException(createValidationErrorMessage(typeIdentifier, errors));
            }
            return true;
        } catch (ValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new ValidationException("Unexpected error during validation", e);
        }
    }

    @Nonnull
    public static String convertTypeIdentifier(@Nonnull String type) {
        return '/' + type.replace('.', '/');
    }

    private String createValidationErrorMessage(String typeIdentifier, Set<ValidationMessage> validationErrors) {
        Iterator<ValidationMessage> iterator = validationErrors.iterator();
        StringBuilder validationMessage = new StringBuilder("Invalid medical json. Could not validate type \"").append(typeIdentifier).append("\":\n");
        // Messages are appended in the set's iteration order, directly after the header line.
        while (iterator.hasNext()) {
            validationMessage.append(iterator.next().getMessage());
        }
        return validationMessage.toString();
    }

    private Schema getSchema(String type) {
        // The cache key is lower-cased so type names that differ only in case share one entry,
        // while the backend is still asked with the original spelling.
        String schemaKey = type.toLowerCase();
        Schema cachedSchema = schemaCache.get(schemaKey);
        // An entry is reloaded once it is more than one day old; one cached at 10:00 yesterday is
        // fetched again at 10:01 today.
        if (cachedSchema == null || cachedSchema.lastUpdated.isBefore(DateTime.now().minusDays(1))) {
            final String schema = shell.getBackendProxyFactory().createProxy("MedicalData", MetaModelService.class).getType(type);
            try {
                final JsonNode schemaNode = mapper.readTree(schema);
                cachedSchema = new Schema(schemaKey, schema, schemaNode);
                schemaCache.put(schemaKey, cachedSchema);
            } catch (IOException exn) {
                // On a parse failure the cache is left as it was and the caller gets a
                // BadStateException.
                throw new BadStateException("Schema " + type + " could not be parsed: " + exn);
            }
        }
        return cachedSchema;

    }

    /**
     * Parsed schema together with its raw text, which the URI fetcher streams back to the library,
     * and the time it was loaded for the one-day expiry.
     */
    private static class Schema {

        private final String key;
        private final String schema;
        private final JsonNode node;
        private final DateTime lastUpdated;

        public Schema(String key, String schema, JsonNode node) {
            this.key = key;
            this.schema = schema;
            this.node = node;
            this.lastUpdated = DateTime.now();
        }
    }

    /**
     * Drops every cached schema for all instances, so the next lookup of each type goes back to
     * the backend.
     */
    public static void clearSchemaCache() {
        if (schemaCache != null) {
            schemaCache.clear();
        }
    }
}
