// Stand-in for the platform's backend: MedicalData MetaModelService (the medical data types and their JSON schemas).
package standin.medicaldata;

import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.medicaldata.api.MetaModelService;
import standin.StandIn;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetaModelServiceStandIn extends StandIn<MetaModelService> {

    private static final String BINARY = "{\"type\":\"string\",\"media\":{\"binaryEncoding\":\"base64\","
            + "\"type\":\"application/octet-stream\"}}";

    /** The types a fresh platform knows, by type id; documents and files carry binary content. */
    static final Map<String, String> TYPES = new LinkedHashMap<>();

    static {
        for (String t : List.of("allergy", "contact", "freetext", "medication", "diagnosis", "vitals", "riskfactor",
                "treatment", "symptom", "anamnesis", "operation", "accident", "antibodyanalysis", "bloodpressure",
                "diagnosticreport", "laboratoryresult", "laboratoryreport", "radiologyreport", "physicaltherapy",
                "numberofpregnancies", "numberofchildren", "numberofchildbirth",
                "biometrics/height", "biometrics/weight", "biometrics/waistcircumference",
                "biometrics/hipcircumference", "biometrics/bodytemperature", "cardiovitals/pulse",
                "cardiovitals/bloodpressure", "behaviour/smokingepisode", "measurement/findings", "lab/result",
                "forms/incapacitytowork", "bmp/medicationplan", "bmp/electronicmedicationplan",
                "prescription/erezept", "personal/profile", "personal/photo", "freetext/cave",
                "freetext/cave/allergy")) {
            TYPES.put("/core/" + t, "{\"type\":\"object\"}");
        }
        for (String t : List.of("anamnesis", "findings", "diagnosis", "treatment", "symptoms", "laboratory",
                "laboratoryResult", "allergy")) {
            TYPES.put("/core/freetext/" + t, "{\"type\":\"object\",\"parents\":[\"/core/freetext\"]}");
            TYPES.put("/core/document/" + t, "{\"type\":\"object\",\"parents\":[\"/core/document\"]}");
        }
        TYPES.put("/core/document", "{\"type\":\"object\",\"properties\":{\"content\":" + BINARY + "}}");
        TYPES.put("/core/personal/file", "{\"type\":\"object\",\"properties\":{\"content\":" + BINARY + "}}");
        TYPES.put("/core/Thumbnail", "{\"type\":\"object\",\"properties\":{\"content\":" + BINARY + "}}");
        TYPES.put("/emergency/profile", "{\"type\":\"object\"}");
        TYPES.put("/emergency/Settings", "{\"type\":\"object\"}");
        // a weight's measured value and unit may go to the analysis server, its coding may not
        TYPES.put("/core/biometrics/weight", "{\"type\":\"object\",\"properties\":{\"code\":{\"type\":\"object\"},"
                + "\"value\":{\"type\":\"object\",\"analyzable\":true,\"properties\":{"
                + "\"value\":{\"type\":\"number\",\"analyzable\":true},\"unit\":{\"type\":\"string\",\"analyzable\":true}}}}}");
    }

    public String getType(String typeId) {
        String schema = findType(typeId);
        if (schema == null) {
            throw new ElementNotFoundException("no type " + typeId);
        }
        return schema;
    }

    public String findType(String typeId) {
        return TYPES.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(typeId)).map(Map.Entry::getValue)
                .findFirst().orElse(null);
    }

    public Map<String, String> getTypes(String prefix) {
        Map<String, String> result = new LinkedHashMap<>();
        TYPES.forEach((id, schema) -> {
            if (id.toLowerCase().startsWith(prefix.toLowerCase())) {
                result.put(id, schema);
            }
        });
        return result;
    }
}
