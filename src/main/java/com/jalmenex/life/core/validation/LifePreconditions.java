package com.jalmenex.life.core.validation;

import com.jalmenex.life.client.util.LoginState;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.common.exceptions.NotLoggedInException;

import java.lang.reflect.Array;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LifePreconditions {
    /**
     * Throw an exception if the given argument's value is null.
     *
     * @param argumentValue any object.
     * @param message       The exception's message on failed check.
     * @throws BadArgumentException Thrown if the given check is not fulfilled.
     */
    public static void checkNotNull(final Object argumentValue, final String message) {
        if (argumentValue == null) {
            throw new BadArgumentException(message);
        }
    }

    /**
     * Throw an exception if the given argument's value is not null.
     *
     * @param argumentValue any object.
     * @param message       The exception's message on failed check.
     * @throws BadArgumentException Thrown if the given check is not fulfilled.
     */

    public static void checkNull(final Object argumentValue, final String message) {
        if (argumentValue != null) {
            throw new BadArgumentException(message);
        }
    }

    /**
     * Throw an exception if the given argument's value is null, an empty String, an empty array or an empty
     * Collection.
     *
     * @param argumentValue String, array, Collection or any other object.
     * @param message       The exception's message on failed check.
     * @throws BadArgumentException Thrown if the given check is not fulfilled.
     */
    public static void checkNotNullOrEmpty(final Object argumentValue, final String message) {
        // Rejects null first, so the later getClass() call cannot fail on null.
        checkNotNull(argumentValue, message);

        if ((argumentValue instanceof String) && ((String) argumentValue).isEmpty()) {
            throw new BadArgumentException(message);
        } else if (argumentValue.getClass().isArray() && (Array.getLength(argumentValue) == 0)) {
            throw new BadArgumentException(message);
        } else if (Collection.class.isAssignableFrom(argumentValue.getClass()) &&
                ((Collection) argumentValue).isEmpty()) {
            throw new BadArgumentException(message);
        }
    }

    /**
     * The expected type is non-null, so a null userType always fails this check.
     */
    public static void checkUserType(@Nullable UserType userType, @Nonnull UserType expectedType,
            @Nonnull String message) {
        if (userType != expectedType) {
            throw new NotAuthorizedException(message);
        }
    }

    public static void checkUserType(@Nullable UserType userType, @Nonnull Collection<UserType> expectedTypes,
            @Nonnull String message) {
        if (!expectedTypes.contains(userType)) {
            throw new NotAuthorizedException(message);
        }
    }

    public static void checkTrue(boolean condition, String message) {
        if (!condition) {
            throw new BadArgumentException(message);
        }
    }

    /**
     * loginState must not be null. Only the participant id counts as logged in, and a missing id
     * raises NotLoggedInException rather than BadArgumentException.
     */
    public static void checkLoggedIn(final LoginState loginState, final String errorMessage) {
        if (loginState.getParticipantId() == null) {
            throw new NotLoggedInException(errorMessage);
        }
    }

}
