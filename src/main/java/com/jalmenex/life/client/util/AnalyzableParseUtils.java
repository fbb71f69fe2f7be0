package com.jalmenex.life.client.util;

import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.medicaldata.api.MetaModelService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility Class to handle operations on jsonNodes
 */
public class AnalyzableParseUtils {

    private static final Logger LOG = LoggerFactory.getLogger(AnalyzableParseUtils.class);
    private final SchemaLoader schemaLoader;

    private final ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * Keyed by the converted identifier, e.g. "/foo/bar"; entries are never evicted.
     */
    private final Map<String, JsonNode> schemaCache = new ConcurrentHashMap<String, JsonNode>();

    public AnalyzableParseUtils(final MetaModelService metaModelService) {
        this(new SchemaLoader() {
            @Override
            public String loadSchema(String typeId) {
                return metaModelService.findType(typeId);
            }
        });
    }

    /**
     * Takes the loader directly instead of going through MetaModelService.
     */
    AnalyzableParseUtils(SchemaLoader schemaLoader) {
        this.schemaLoader = schemaLoader;
    }

    /**
     * Convert to an analyzable data object
     *
     * @param type           type identifier
     * @param jsonText       the json object
     * @param validateSchema if set to true non-analyzable fields will be removed according to the schema
     * @return {@link JsonNode} the remaining data, or null if no data remains
     * @throws BadStateException if the text could not be converted
     */
    public  JsonNode convert(String jsonText, String type, boolean validateSchema) {
        LOG.debug("jsontext:{}", jsonText);
        LOG.debug("type:{}", type);
        try {
            JsonNode jsonData = jsonMapper.readTree(jsonText);
            if (validateSchema) {
                JsonNode schemaNode = getSchema(type);
                removeNonAnalyzable(jsonData, schemaNode);
            }
            // size() counts fields or elements and is 0 for scalars, so an empty object, an empty
            // array or a bare value all return null.
            if (jsonData.size() != 0) {
                return jsonData;
            } else {
                return null;
            }
        } catch (IOException e) {
            // Also wraps IOExceptions from loading a schema; an unknown type surfaces as the
            // BadStateException thrown by loadSchema.
            throw new BadStateException("can not convert to analyzable data object.", e);
        }
    }

    /**
     * Load the given json schema
     *
     * @param type identifier to schema to load
     * @return the parsed schema
     * @throws java.io.IOException if the schema cannot be parsed
     */
    protected JsonNode loadSchema(String type) throws IOException {
        String jsonSchema = schemaLoader.loadSchema(type);
        if (jsonSchema == null) {
            throw new BadStateException("Unknown type \"" + type + "\"");
        }
        return jsonMapper.readTree(jsonSchema);
    }

    /**
     * Load a {@link com.fasterxml.jackson.databind.JsonNode} for a given schema
     *
     * @param type to load the schema for
     * @return a {@link com.fasterxml.jackson.databind.JsonNode}
     * @throws java.io.IOException if the type can not be loaded
     */
    public JsonNode getSchema(String type) throws IOException {
        type = convertTypeIdentifier(type);
        JsonNode schema = schemaCache.get(type);
        // Not atomic: two threads may both load the same schema, and the later put wins.
        if (schema == null) {
            schema = loadSchema(type);
            schemaCache.put(type, schema);
        }
        return schema;
    }

    private String convertTypeIdentifier(String type) {
        // "Foo.Bar" becomes "/foo/bar"; getSubSchema turns a "$ref" back into the dotted form
        // before calling here.
        return "/" + type.toLowerCase(Locale.ROOT).replaceAll("\\.", "/");
    }

    /**
     * Remove the non analyzable data from the rootNode
     *
     * @param object    a {@link com.fasterxml.jackson.databind.JsonNode} to remove the non analyzable fields
     * @param rootNode a {@link com.fasterxml.jackson.databind.JsonNode} the current schema
     * @throws java.io.IOException if schema cannot be loaded
     */
    public void removeNonAnalyzable(JsonNode object,
                                    JsonNode rootNode) throws IOException {

        // Works in place on object, removing fields through the iterators.
        Set<String> analyzableProperties = getAnalyzableProperties(rootNode);
        Iterator<Map.Entry<String, JsonNode>> iterator = object.fields();

        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> field = iterator.next();
            String name = field.getKey();
            JsonNode value = field.getValue();

            // Only fields whose schema entry has "analyzable": true as a JSON boolean survive; a
            // schema without "properties" removes every field.
            if (value == null || !analyzableProperties.contains(name)) {
                iterator.remove();
            } else if (value.isObject() || value.isArray()) {
                // Nested values need an object schema or an array with object items; otherwise the
                // whole field goes.
                JsonNode subSchema = getSubSchema(name, rootNode);
                if (subSchema == null) {
                    iterator.remove();
                } else if (value.isObject()) {
                    removeNonAnalyzable(value, subSchema);
                    if (value.size() == 0) {
                        iterator.remove();
                    }
                } else {
                    // Each element is filtered against the items schema; elements left with no
                    // fields, scalars included, are dropped, and an array left empty is removed.
                    Iterator<JsonNode> elements = value.elements();
                    while (elements.hasNext()) {
                        JsonNode element = elements.next();
                        removeNonAnalyzable(element, subSchema);
                        if (element.size() == 0) {
                            elements.remove();
                        }
                    }
                    if (value.size() == 0) {
                        iterator.remove();
                    }
                }
            }

        }
    }

    /**
     * Get all properties form a schema definition which are marked as analyzable
     *
     * @param schema JsonNode representing the schema
     * @return set of analyzable properties
     */
    private Set<String> getAnalyzableProperties(JsonNode schema) {
        Set<String> analyzableProperties = new HashSet<String>();
        JsonNode propertiesNode = schema.get("properties");
        if (propertiesNode != null) {
            Iterator<Map.Entry<String, JsonNode>> it = propertiesNode.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                JsonNode analyzable = entry.getValue().get("analyzable");
                if (analyzable != null && analyzable.isBoolean() && analyzable.asBoolean()) {
                    analyzableProperties.add(entry.getKey());
                }
            }
        }
        return analyzableProperties;
    }

    private JsonNode getSubSchema(String key,
                                  JsonNode schema) throws IOException {
        JsonNode propertiesNode = schema.get("properties");
        if (propertiesNode != null) {
            JsonNode value = propertiesNode.get(key);
            // Only called for names found analyzable in this same "properties" node, so the entry
            // exists.
            JsonNode type = value.get("type");
            // Arrays get the items sub node
            if (type != null && type.asText().equals("array")) {
                value = value.get("items");
            }
            // Direct sub references or listes as well
            type = value.get("$ref");
            if (type != null) {
                // A ref "/foo/bar" becomes "foo.bar", which getSchema converts back to "/foo/bar"
                // for the cache and the loader.
                String id = type.asText().substring(1).replaceAll("/", ".");
                return getSchema(id);
            } else {
                // Only inline object types yield a sub schema
                type = value.get("type");
                // An inline schema without "type": "object" yields null, so the caller removes the
                // field.
                if (type != null && type.asText().equals("object")) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Returns the schema text for a type, or null if the type is unknown.
     */
    public interface SchemaLoader {
        String loadSchema(String typeId);
    }

}
