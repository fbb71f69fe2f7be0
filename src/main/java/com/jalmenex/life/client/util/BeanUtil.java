/*
 * Reflection helpers that derive getter, setter and field names from one another by the get/set
 * naming pattern, then look up public methods or declared fields with those names.
 */
package com.jalmenex.life.client.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BeanUtil {

    private BeanUtil() {
    }

    public static boolean isGetter(@Nonnull Method method) {
        String name = method.getName();
        // Only the name prefix counts: parameters and return type are not checked, and getClass is
        // excluded in any letter case.
        return name.startsWith("get") && !"getClass".equalsIgnoreCase(name);
    }

    public static Method getterForProperty(@Nonnull String propertyName, @Nonnull Class<?> klass) throws NoSuchMethodException {
        // "name" yields getName; an empty property name throws from substring.
        String getterName = "get" + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
        return klass.getMethod(getterName);
    }

    public static Method getSetterForGetter(@Nonnull Method getter, @Nonnull Class<?> klass) throws NoSuchMethodException {
        // Swaps the first letter, so getName becomes setName, taking the getter's return type as
        // its one parameter.
        String setterName = 's' + getter.getName().substring(1);
        return klass.getMethod(setterName, getter.getReturnType());
    }

    public static Method setterForProperty(@Nonnull String propertyName, @Nonnull Class<?> klass, @Nonnull Class<?> propertyType) throws NoSuchMethodException {
        String setterName = "set" + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
        return klass.getMethod(setterName, propertyType);
    }

    public static boolean getterOrMemberHasAnnotation(@Nonnull Method getter, @Nonnull Class<? extends Annotation> annotation) throws NoSuchFieldException {
        String targetFieldName = getterToMemberName(getter);
        // The field is looked up only when the getter lacks the annotation, and only in the
        // getter's declaring class; a missing field there throws NoSuchFieldException.
        return getter.getAnnotation(annotation) != null || getter.getDeclaringClass().getDeclaredField(targetFieldName).getAnnotation(annotation) != null;
    }

    @Nullable
    public static Annotation annotationForGetterOrMember(@Nonnull Method getter, @Nonnull Class<? extends Annotation> type) throws NoSuchFieldException {
        String targetFieldName = getterToMemberName(getter);
        return getter.getAnnotation(type) != null ? getter.getAnnotation(type) : getter.getDeclaringClass().getDeclaredField(targetFieldName).getAnnotation(type);
    }

    @Nonnull
    public static String getterToMemberName(@Nonnull Method getter) {
        // getFirstName gives firstName; names shorter than four characters throw.
        return getter.getName().substring(3, 4).toLowerCase() + getter.getName().substring(4);
    }
}
