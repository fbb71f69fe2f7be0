package com.jalmenex.life.client.util;

/** A medical data type and the class its content maps to. */
public class MdoTypeMappingResult {
    private final String type;
    private final Class<?> targetClass;

    public MdoTypeMappingResult(String type, Class<?> targetClass) {
        this.type = type;
        this.targetClass = targetClass;
    }

    public String getType() {
        return type;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }
}
