/*
 * Finds a public method, declared or inherited, by its name and the arguments' runtime classes,
 * then calls it on the given object.
 */
package com.jalmenex.life.client.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reflective invocation of a public method whose parameter types exactly match the arguments' classes. */
public final class ShrinkedMethodUtils {

    private ShrinkedMethodUtils() {
    }

    public static Object invokeExactMethod(Object object, String methodName, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object[] arguments = args == null ? new Object[0] : args;
        Class<?>[] types = new Class<?>[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            // A null argument is looked up as Object, so it only matches a parameter declared as
            // Object. A primitive parameter such as int never matches a boxed Integer argument.
            types[i] = arguments[i] == null ? Object.class : arguments[i].getClass();
        }
        Method method = object.getClass().getMethod(methodName, types);
        return method.invoke(object, arguments);
    }
}
