package com.jalmenex.life.client.util;

import com.jalmenex.life.jsonmapping.JsonMapper;
import com.jalmenex.life.jsonmapping.JsonMappingFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Class to decode binary-encoded medical data objects into a map.
 */
public class BinaryDecoder {

    /**
     * Each constant's ordinal is its one-byte type ID in the stream, so the order must not change;
     * DECIMAL is 17.
     */
    private static enum TYPE {
        NULL, BOOL, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, STRING, CALENDAR, UUID, BINARY, MEDICAL, ENUM, MAP, OBJECT, LIST, DECIMAL
    }

    private static final UUID EMPTY_UUID = new UUID(0, 0);

    private BinaryDecoder() {
    }

    @Nonnull
    static String toCamelCase(@Nonnull String s) {
        // "blood_pressure" becomes "bloodPressure"; split drops trailing empty parts, but a double
        // underscore leaves an empty part and charAt(0) throws.
        final String[] parts = s.split("_");

        final StringBuilder sb = new StringBuilder(s.length());
        sb.append(parts[0]);
        for (int j = 1; j < parts.length; j++) {
            sb.append(Character.toUpperCase(parts[j].charAt(0))).append(parts[j].substring(1));
        }
        return sb.toString();
    }

    /**
     * Decode the specified binary stream into a map of object data.
     *
     * @param in A binary stream.
     * @return Non-null map of object data.
     * @throws IOException A problem reading stream.
     */
    public static Map<String, Object> decodeMedicalData(DataInputStream in, String prefix) throws IOException {
        // Followed by that many key and value pairs, each key a UTF string.
        final int size = readSize(in);
        final Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < size; i++) {
            String key = toCamelCase(in.readUTF());
            Object value = decodeObject(in, prefix + key);
            // Let's make sure only meaningful values are put into the map.
            if (value != null && !"".equals(value) && !(EMPTY_UUID.equals(value)) && !(value instanceof Collection && ((Collection) value).isEmpty()) && !(value instanceof Map && ((Map) value).isEmpty())) {
                // Only values that carry something get here: null, "", the all-zero UUID and empty
                // lists or maps, including empty nested medical data, are dropped.
                data.put(key, value);
            }
        }
        return data;
    }

    /**
     * Rejects negative counts before they reach loops or allocations.
     */
    private static int readSize(DataInputStream in) throws IOException {
        final int size = in.readInt();
        if (size < 0) {
            throw new IOException("Invalid element size '" + size + "' in binary stream");
        }
        return size;
    }

    private static byte[] readBinary(DataInputStream in, int size) throws IOException {
        // The buffer is capped at 8192 bytes so a large declared size allocates nothing up front;
        // size 0 gives an empty array without reading.
        final byte[] buffer = new byte[Math.min(size, 8192)];
        final ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        int remaining = size;
        while (remaining > 0) {
            // read may return fewer bytes than asked, hence the loop; end of stream before size
            // bytes throws EOFException.
            int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private static Object decodeObject(DataInputStream in, String key) throws IOException {
        Object value;
        // One unsigned byte indexing TYPE; end of stream (-1) fails as IllegalArgumentException,
        // not EOFException.
        final int typeId = in.read();
        if (typeId < 0 || typeId >= TYPE.values().length) {
            throw new IllegalArgumentException("Unsupported element type '" + typeId + "' in binary stream");
        }
        final TYPE type = TYPE.values()[typeId];
        switch (type) {
            case NULL:
                value = null;
                break;
            case BOOL:
                value = in.readBoolean();
                break;
            case BYTE:
                value = in.readByte();
                break;
            case SHORT:
                value = in.readShort();
                break;
            case INT:
                value = in.readInt();
                break;
            case LONG:
                value = in.readLong();
                break;
            case FLOAT:
                value = in.readFloat();
                break;
            case DOUBLE:
                value = in.readDouble();
                break;
            case DECIMAL:
                // Decimals travel as their string form.
                value = new BigDecimal(in.readUTF());
                break;
            case STRING:
                value = in.readUTF();
                break;
            case BINARY:
                int binarySize = readSize(in);
                value = readBinary(in, binarySize);
                break;
            case CALENDAR:
                // An unknown time zone ID falls back to GMT; the instant comes from the millis
                // either way.
                Calendar c = Calendar.getInstance();
                long time = in.readLong();
                String timezone = in.readUTF();
                c.setTimeZone(TimeZone.getTimeZone(timezone));
                c.setTimeInMillis(time);
                value = c;
                break;
            case UUID:
                long msb = in.readLong();
                long lsb = in.readLong();
                value = new UUID(msb, lsb);
                break;
            case ENUM:
                // Only the constant name is kept, as a String.
                in.readUTF(); // type
                value = in.readUTF();
                break;
            case MEDICAL:
                // The nested type name is skipped; nested fields are filtered as at top level.
                in.readUTF();
                value = decodeMedicalData(in, key + ".");
                break;
            case LIST:
                int listSize = readSize(in);
                List<Object> list = new ArrayList<>();
                for (int j = 0; j < listSize; j++) {
                    // List elements are kept as decoded, null and empty ones included.
                    Object elem = decodeObject(in, key + ".$elem");
                    list.add(elem);
                }
                value = list;
                break;
            case MAP:
                int mapSize = readSize(in);
                Map<Object, Object> map = new HashMap<>();
                for (int j = 0; j < mapSize; j++) {
                    // Key first, then value; a repeated key keeps the later value.
                    Object subKey = decodeObject(in, key + ".$key");
                    Object subValue = decodeObject(in, key + ".$value");
                    map.put(subKey, subValue);
                }
                value = map;
                break;
            // OBJECT has no decoding here and fails like an unknown type.
            case OBJECT:
            default:
                throw new UnsupportedEncodingException("Unsupported element type '" + type + "' in binary stream");
        }
        return value;
    }

    /**
     * Both caches keep empty results too, so a missing resource is looked up once per name.
     */
    private static Map<String, String> templates = new ConcurrentHashMap<>();
    private static Map<String, Map<String, String>> propertyMappings = new ConcurrentHashMap<>();

    private static void loadTemplate(Map<String, String> mapping, String name) {
        try {
            InputStream templateStream = BinaryDecoder.class.getResourceAsStream("/com/jalmenex/life/client/templates/" + name + ".properties");
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(templateStream, Charset.forName("UTF-8")));
                try {
                    String line;
                    while ((line = r.readLine()) != null) {
                        line = line.trim();
                        if (!line.isEmpty()) {
                            // Only lines with exactly one "=" are used; others, including those
                            // with "=" in the value, are skipped.
                            String[] parts = line.split("=");
                            if (parts.length == 2) {
                                mapping.put(parts[0].trim(), parts[1].trim());
                            }
                        }
                    }
                }
                finally {
                    r.close();
                }
            }
            finally {
                templateStream.close();
            }
        }
        catch(Exception e) {
            // the template does not exist - we are fine.
        }
    }

    /**
     * Maps the specified medical data object fields onto the given class.
     * <p>
     * It works as follows:
     * 1) Property mapping file medical-data classname + ".properties" will be loaded, if available.
     * 2) Otherwise, template file medical-data classname + ".txt" will be tried to load as a template.
     * 3) If there is no template either, map the data object directly to the given class.
     * <p>
     * The properties file or template will be searched in classpath under com.jalmenex.life.client.templates
     *
     * @param data      A map of object data.
     * @param type      The medical objects' type.
     * @param mapToType A non-null class to map this object to.
     * @param <T>       The target type.
     * @return A non-null instance of the given class containing the contents the given objects data.
     * @throws IOException A problem during mapping.
     */
    public static <T> T map(Map<String, Object> data, String type, Class<T> mapToType) throws IOException {
        // Load a properties map, if available
        // If no properties map available, load template
        // Evaluate the template
        // Deserialize JSON string into JSON map
        // deserialize JSON map into target object

        String s;
        // "x.y.BloodPressureMdoImpl" gives "BloodPressureMdoImpl".
        String templateName = type.substring(type.lastIndexOf('.') + 1);
        Map<String, String> propertyMapping = propertyMappings.get(templateName);
        if (propertyMapping == null) {
            propertyMapping = new LinkedHashMap<>();
            // Loaded first so that the same keys in the specific file replace these values.
            if (templateName.endsWith("MdoImpl")) {
                // try to load this one first
                loadTemplate(propertyMapping, "MdoImpl");
            }
            loadTemplate(propertyMapping, templateName);
            propertyMappings.put(templateName, propertyMapping);
        }

        if (!propertyMapping.isEmpty()) {
            // we have a map - evaluate and transform the data to the final state
            for(Map.Entry<String, String> p : propertyMapping.entrySet()) {
                // Each entry moves one value from its source path to its target path, in file
                // order; the caller's data map is changed.
                Object o = get(data, p.getKey().split("\\."), 0, true); // fetch and remove value from data map
                if (o != null) {
                    // A missing or null source leaves the target untouched.
                    put(data, p.getValue().split("\\."), 0, o);
                }
            }
            // Fields without a mapping stay under their original names.
            s = JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), data);
        }
        else {
            // no mapping, but maybe a template...
            String template = templates.get(templateName);
            if (template == null) {
                StringBuilder b = new StringBuilder();
                try {
                    InputStream templateStream = BinaryDecoder.class.getResourceAsStream("/com/jalmenex/life/client/templates/" + templateName + ".txt");
                    BufferedReader in = new BufferedReader(new InputStreamReader(templateStream));
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Lines are trimmed and joined without a separator.
                        b.append(line.trim());
                    }
                    in.close();
                }
                catch(Exception e) {
                    // the template does not exist - we are fine.
                }
                // A missing template is cached as "", which selects plain JSON below.
                template = b.toString();
                templates.put(templateName, template);
            }
            if (!template.isEmpty()) {
                // evaluate the template here (replace ${} expressions with actual values)
                s = template;
                // Placeholders are found in the original template and replaced in s; replace swaps
                // every occurrence, so repeats are harmless.
                Matcher matcher = Pattern.compile("\\$\\{([^}]*)\\}").matcher(template);
                while(matcher.find()) {
                    String found = matcher.group(1);
                    String[] path = found.split("\\.");
                    Object value = get(data, path, 0, false);
                    if (value == null) {
                        value = "";
                    }
                    // A missing value becomes ""; values go in via toString(), escaped for JSON
                    // but with no quotes added.
                    s = s.replace("${" + found + "}", escapeJson(value.toString()));
                }
            }
            else {
                // no mapping and no template - just create json out of the data object.
                s = JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), data);
            }
        }
        return JsonMapper.fromJson(JsonMappingFactory.tolerantFactory(), s, mapToType);
    }

    private static String escapeJson(String text) {
        StringBuilder b = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k++) {
            char ch = text.charAt(k);
            if (ch == '"' || ch == '\\') {
                b.append('\\').append(ch);
            }
            else if (ch < 0x20) {
                b.append(String.format("\\u%04x", (int) ch));
            }
            else {
                b.append(ch);
            }
        }
        return b.toString();
    }

    private static Object get(Map<?, ?> data, String[] path, int i, boolean remove) {
        // Walks nested maps one segment per call; a non-map in the middle of the path yields null.
        Object result = data.get(path[i]);
        if (i == path.length - 1) {
            if (remove) {
                data.remove(path[i]);
            }
            return result;
        }
        if (result instanceof Map) {
            Object o = get((Map) result, path, i + 1, remove);
            // When moving a value, a parent map left empty is removed too.
            if (remove && ((Map) result).isEmpty()) {
                data.remove(path[i]);
            }
            return o;
        }
        return null;
    }

    private static void put(Map<String, Object> data, String[] path, int i, Object value) {
        String property = path[i];
        boolean isArray = false;
        // A "[]" suffix names a list; a missing or non-list value becomes a new list, and an empty
        // list gets one new map for the rest of the path, e.g. "a[].b" with 5 gives {"a": [{"b":
        // 5}]}.
        if (property.endsWith("[]")) {
            property = property.substring(0, property.length() - 2);
            isArray = true;
        }
        if (i == path.length - 1) {
            // The last segment overwrites any existing value.
            data.put(property, value);
        }
        else {
            Object subMap = data.get(property);
            if (isArray) {
                if (!(subMap instanceof Collection)) {
                    subMap = new ArrayList<>();
                    data.put(property, subMap);
                }
                if (((Collection) subMap).isEmpty()) {
                    Map<String, Object> subValue = new HashMap<>();
                    ((Collection) subMap).add(subValue);
                    subMap = subValue;
                }
                else {
                    subMap = ((Collection) subMap).iterator().next();
                }
            }
            // A non-map value on the way is replaced by a new map.
            if (!(subMap instanceof Map)) {
                subMap = new HashMap<String, Object>();
                data.put(property, subMap);
            }
            put((Map<String, Object>) subMap, path, i + 1, value);
        }
    }
}
