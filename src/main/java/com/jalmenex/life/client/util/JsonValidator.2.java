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

/**
 * Class to validate Json Objects according to schemata.
 *
 */
public class JsonValidator {

    private static final Logger LOG = LoggerFactory.getLogger(JsonValidator.class);

    /**
     * Enum to define the supported json schema versions
     *
     */
    public enum Version {
        /**
         * Every constant needs its own case in the constructor switch; without one the constructor
         * throws.
         */
        V4, V6, V7, V2019_09
    }

    /**
     * Default schema version used by the JsonValidator
     *
     */
    public static final Version DEFAULT_VERSION = Version.V4;


    /**
     * URI Scheme under which schema references are resolved through the
     * schema cache.
     */
    private static final String URISCHEME = "cgmlife";

    /**
     * map that stores the loaded schemata under their lower-case type key
     */
    private static final Map<String,Schema> schemaCache = new HashMap<>();

    /**
     * Shell instance
     */
    private final Shell shell;
    private final JsonSchemaFactory factory;
    private final ObjectMapper mapper;


    /**
     * Constructor for the JsonValidator.
     *
     * @param shell The shell object which provides the backend for loading the schemata
     */
    public JsonValidator( Shell shell )
    {
       this( shell, false ); // TODO: Don't hardcode toggle for warnings.
    }

    /**
     * Constructor for the JsonValidator.
     *
     * @param shell The shell object which provides the backend for loading the schemata
     * @param includeWarnings Should the Validator throw an exception in the case of warnings? (currently ignored)
     */
    public JsonValidator( Shell shell, boolean includeWarnings )
    {
        // TODO: Does nothing with includeWarnings at the moment
       this( shell, Version.V4 );
    }

    /**
     * Constructor for the JsonValidator.
     *
     * @param shell The shell object which provides the backend for loading the schemata
     * @param version The schema version @see Version to specify which schema version to be used
     */
    public JsonValidator( Shell shell, Version version )
    {
        this.shell = shell;

        // A relative reference keeps only the base URI's scheme, not its path. For example, base
        // cgmlife:/core/document plus "/core/personal/file" gives cgmlife:/core/personal/file.
        URIFactory factory = new URIFactory() {
            @Override
            public URI create(String uri) {
                return URI.create(uri);
            }

            @Override
            public URI create(URI baseURI, String segment) {
                return URI.create(baseURI.getScheme() + ":" + segment);
            }
        };

        // Referenced schemas with the cgmlife scheme are served from the schema cache, which means
        // from the MetaModelService backend.
        URIFetcher fetcher = new URIFetcher() {
            @Override
            public InputStream fetch(URI source) throws IOException {
                // Only references that start with a slash yield a path here. cgmlife:core/x is an
                // opaque URI, and getPath returns null for it.
                String typeIdentifier = source.getPath();;
                Schema schema = getSchema(typeIdentifier);

                // The schema text is handed to the library as UTF-8 bytes.
                return new ByteArrayInputStream(schema.schema.getBytes("UTF-8"));
            }

        };

        // A null version falls back to DEFAULT_VERSION, which is V4.
        if (version == null) {
            version = DEFAULT_VERSION;
        }
        SpecVersion.VersionFlag v = null;
        switch (version) {
            case V4:
                v = SpecVersion.VersionFlag.V4;
                break;
            case V6:
                v = SpecVersion.VersionFlag.V6;
                break;
            case V7:
                v = SpecVersion.VersionFlag.V7;
                break;
            case V2019_09:
                v = SpecVersion.VersionFlag.V201909;
                break;
            // This is reached only by a Version constant that has no case above.
            default:
                throw new IllegalArgumentException("Unsupported schema version: "+version);
        }
        // The version's standard meta-schemas are kept, and the cgmlife scheme is routed to the
        // factory and fetcher defined above.
        this.factory = JsonSchemaFactory.builder(JsonSchemaFactory.getInstance(v))
                .uriFactory(factory, URISCHEME)
                .uriFetcher(fetcher, URISCHEME)
                .build();

        this.mapper = new ObjectMapper();
    }

    /**
     * A helper method for detecting binary media data in a schema.
     *
     * @param type The type as a dot-seperated path. Will be converted to a slash-representation
     * @return names of the properties holding binary data
     */
    public Collection<String> getBinaryDataProperties(String type)
    {
        // A dotted type such as "core.document" becomes "/core/document" before lookup.
        String typeIdentifier = convertTypeIdentifier(type);

        Schema schema = getSchema(typeIdentifier);
        Collection<String> binaryDataProperties = new HashSet<>();

        // Photo always yields an empty set, even if its properties are marked as base64
        // octet-stream.
        if (schema.key.equalsIgnoreCase("/core/personal/Photo"))
        {
            return binaryDataProperties;
        }

        if (schema.key.equalsIgnoreCase("/core/document") || schema.key.equalsIgnoreCase("/core/personal/file"))
        {
            binaryDataProperties.add("content");
        }

        addBase64ApplicationOctetStream(schema, binaryDataProperties);

        // Only the direct parents listed in "parents" are inspected; parents of parents are not
        // followed.
        JsonNode parents = schema.node.get("parents");

        if (parents != null && parents.isArray())
        {
            for (JsonNode parent : parents)
            {
                // Parent entries are used as they stand, so they must already be slash paths; they
                // are not converted.
                String typeIdentifierParent = parent.asText();
                Schema schemaParent = getSchema(typeIdentifierParent);

                if (schemaParent.key.equalsIgnoreCase("/core/document") || schemaParent.key.equalsIgnoreCase("/core/personal/file"))
                {
                    binaryDataProperties.add("content");
                }

                addBase64ApplicationOctetStream(schemaParent, binaryDataProperties);
            }
        }

        return binaryDataProperties;
    }

    /**
     * A top-level property counts as binary only when media.binaryEncoding is "base64" and
     * media.type is exactly "application/octet-stream". Nested properties are not visited.
     */
    private void addBase64ApplicationOctetStream(Schema schema, Collection<String> binaryDataProperties)
    {
        JsonNode propertiesNode = schema.node.get("properties");
        if (propertiesNode != null && propertiesNode.isObject())
        {
            Iterator<Map.Entry<String, JsonNode>> fields = propertiesNode.fields();

            while (fields.hasNext())
            {
                Map.Entry<String, JsonNode> entry = fields.next();

                JsonNode propertyNode = entry.getValue();
                JsonNode mediaNode = propertyNode.get("media");
                if (mediaNode != null && mediaNode.isObject())
                {
                    JsonNode binaryEncodingNode = mediaNode.get("binaryEncoding");
                    JsonNode typeNode = mediaNode.get("type");
                    if (binaryEncodingNode != null && "base64".equals(binaryEncodingNode.asText())
                            && typeNode != null
                            && "application/octet-stream".equals(typeNode.asText()))
                    {
                        binaryDataProperties.add(entry.getKey());
                    }
                }
            }
        }
    }

    /**
     * This returns true or throws; it never returns false. A schema that cannot be loaded or
     * parsed surfaces as BadStateException, since getSchema runs outside the try.
     */
    public boolean validate( String json, String type ) throws IOException, ValidationException
    {
        String typeIdentifier = convertTypeIdentifier(type);

        Schema schema = getSchema(typeIdentifier);

        try {
            // The schema is registered under its cgmlife URI, so relative references inside it
            // resolve through the cgmlife factory.
            JsonSchema jsonSchema = factory.getSchema(new URI(URISCHEME + ":" + typeIdentifier), schema.node);
            JsonNode jsonInstanceNode = mapper.readTree(json);
            Set<ValidationMessage> errors = jsonSchema.validate(jsonInstanceNode);
            if (!errors.isEmpty()) {
                // This exception is also caught below, so callers receive the list of validation
                // errors as the cause of the wrapping exception.
                throw new ValidationException(createValidationErrorMessage(typeIdentifier, errors));
            }
            return true;
        } catch (Exception e) {
            throw new ValidationException("Unexpected error during validation", e);
        }
    }

    /**
     * Turns a dot-separated path into a slash-separated path.
     *
     * Example: ("org.acme")->("/org/acme")
     *
     * @param type interpretable as a dot-separated path.
     * @return slash-separated path within the metamodel
     * @pre type not empty
     */
    public static @Nonnull String convertTypeIdentifier(@Nonnull String type ){
        return "/" + type.replace('.', '/');
    }


    /**
     * Method creates an error message from a set of validation errors.
     *
     * @param typeIdentifier id of the problematic type.
     * @param validationErrors form current validation step.
     * @return error
     */
    private String createValidationErrorMessage(String typeIdentifier, Set<ValidationMessage> validationErrors) {
        final Iterator<ValidationMessage> iterator = validationErrors.iterator();

        final StringBuilder validationMessage = new StringBuilder()
                .append("Invalid medical json. Could not validate type ")
                .append("\"")
                .append(typeIdentifier)
                .append("\"")
                .append(":")
                .append("\n");

        // Messages are joined without any separator, in the iteration order of the set.
        while(iterator.hasNext()) {
            final ValidationMessage message = iterator.next();
            validationMessage.append(message.getMessage());
        }
        return validationMessage.toString();
    }

    /**
     * Method to retrieve the schema for a given type using a simple cache, to improve
     * performance when validating multiple json object entries. The cached schemata
     * are valid for one day, before they will force re-retrieval.
     *
     * @param type The type as a slash-seperated path.
     * @return {@link Schema}
     */
    private Schema getSchema(String type )
    {
        // Keys are lower-cased, so lookups ignore case. The backend, however, is queried with the
        // type as given. The cache is static and shared by all instances.
        String schemaKey = type.toLowerCase();
        Schema cachedSchema = schemaCache.get(schemaKey);

        // An entry older than one day is fetched again and replaces the old one.
        if ((cachedSchema == null) || cachedSchema.lastUpdated.isBefore(DateTime.now().minusDays(1)))
        {
            String schema = shell.getBackendProxyFactory().createProxy("MedicalData", MetaModelService.class)
                    .getType(type);

            try {
                JsonNode schemaNode = mapper.readTree(schema);

                cachedSchema = new Schema(schemaKey, schema, schemaNode);
                schemaCache.put(schemaKey, cachedSchema);
            } catch (IOException exn) {
                // A schema that fails to parse is not cached, so every later call retries the
                // backend.
                throw new BadStateException( "Schema " + type + " could not be parsed: " + exn );
            }
        }

        return cachedSchema;
    }

    private static class Schema {
        private final String key;
        private final String schema;
        private final JsonNode node;
        private final DateTime lastUpdated;

        public Schema(String key, String schema, JsonNode node) {
            this.key = key;
            this.schema = schema;
            this.node = node;
            // This creation time is what the one-day expiry in getSchema is measured against.
            this.lastUpdated = DateTime.now();
        }
    }

    /**
     * Method to manually clear the Schema cache. Mostly useful for
     * cleaning up in a test situation.
     *
     */
    public static void clearSchemaCache()
    {
        if (schemaCache != null)
        {
            schemaCache.clear();
        }
    }
}
