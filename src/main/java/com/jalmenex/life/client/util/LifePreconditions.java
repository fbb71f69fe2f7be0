package com.jalmenex.life.client.util;

import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.common.exceptions.NotLoggedInException;

import java.lang.reflect.Array;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class for simplifying argument validation and checks.
 */
public class LifePreconditions {

    /**
     * Checks that a given argument value is not null and throws a BadArgumentException if it is.
     *
     * @throws BadArgumentException If argumentValue is null.
     */
    public static void checkNotNull(Object argumentValue, String message) {
        if (argumentValue == null) {
            throw new BadArgumentException(message);
        }
    }

    /**
     * Checks that a given argument value is null and throws a BadArgumentException if isn't.
     *
     * @throws BadArgumentException If argumentValue isn't null.
     */
    public static void checkNull(Object argumentValue, String message) {
        if (argumentValue != null) {
            throw new BadArgumentException(message);
        }
    }

    /**
     * Checks that an argument value is neither null, nor empty and throws a BadArgumentException
     * in case of.
     *
     * @throws BadArgumentException If value is null or empty
     */
    public static void checkNotNullOrEmpty(Object argumentValue, String message) {
        checkNotNull(argumentValue, message);

        // Only strings, arrays and Collections are checked for emptiness. Any other non-null
        // value, including an empty Map, passes.
        if (argumentValue instanceof String && ((String)argumentValue).isEmpty()) {
            throw new BadArgumentException(message);
        }

        // Array.getLength also handles primitive arrays, so an empty int[] fails too.
        if (argumentValue.getClass().isArray() && Array.getLength(argumentValue) == 0) {
            throw new BadArgumentException(message);
        }

        if (Collection.class.isAssignableFrom(argumentValue.getClass()) && ((Collection)argumentValue).isEmpty()) {
            throw new BadArgumentException(message);
        }
    }

    /**
     * Checks that the given {@link UserType} userType is the same as the given expectedType.
     *
     * @throws NotAuthorizedException If userType differs from expectedType.
     */
    public static void checkUserType(@Nullable UserType userType, @Nonnull UserType expectedType, @Nonnull String message) {
        // This is an identity comparison. A null userType always fails because expectedType is
        // non-null.
        if (userType != expectedType) {
            throw new NotAuthorizedException(message);
        }
    }

    /**
     * Checks that the given {@link UserType} userType is contained in the given expectedTypes.
     *
     * @throws NotAuthorizedException If userType is not one of expectedTypes.
     */
    public static void checkUserType(@Nullable UserType userType, @Nonnull Collection<UserType> expectedTypes, @Nonnull String message) {
        // A null userType is passed to contains, and collections that reject null lookups throw
        // NullPointerException instead of NotAuthorizedException.
        if (!expectedTypes.contains(userType)) {
            throw new NotAuthorizedException(message);
        }
    }

    /**
     * Checks that the given boolean condition is true.
     *
     * @throws BadArgumentException if condition isn't true.
     */
    public static void checkTrue(boolean condition, String message) {
        if (!condition) {
            throw new BadArgumentException(message);
        }
    }

    /**
     * Check if there is a user logged in (LoginState can hold valid participantId)
     * Throw NotLoggedInException otherwise
     */
    public static void checkLoggedIn(LoginState loginState, String errorMessage) {
        // loginState itself must be non-null; only the participant id is checked.
        if (loginState.getParticipantId() == null) {
            throw new NotLoggedInException(errorMessage);
        }
    }
}
