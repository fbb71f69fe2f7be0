// Stand-in for the platform's API: backend service for the JSON schemas of medical data types (module "MedicalData").
package com.jalmenex.life.medicaldata.api;

import java.util.Map;

public interface MetaModelService {
    /** The JSON schema of a type ("/core/contact"). */
    String getType(String typeId);

    /** The JSON schema of a type, or null if there is none. */
    String findType(String typeId);

    /** The JSON schemas by type id ("/core/contact") of all types under a path prefix. */
    Map<String, String> getTypes(String prefix);
}
