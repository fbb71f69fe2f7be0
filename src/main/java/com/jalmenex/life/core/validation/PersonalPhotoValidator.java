package com.jalmenex.life.core.validation;

import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.mdm.core.personal.PersonalPhoto;

import javax.annotation.Nonnull;

public abstract class PersonalPhotoValidator {
    static boolean isNotEmpty(@Nonnull final PersonalPhoto personalPhoto) {
        if (personalPhoto == null) {
            throw new BadArgumentException("PersonalPhoto should not be null.");
        }

        return PictureValidator.isNotEmpty(personalPhoto.getPhoto());
    }

    /**
     * Validate the mime type of the given picture and check that the declared mime type of the person photo matches the extracted one.
     *
     * @param personalPhoto object holding the binary photo data and its declared mime type
     * @return true if the extracted mime type matches the declared one and is supported, otherwise false.
     */

    public static boolean isMimeTypeValid(@Nonnull final PersonalPhoto personalPhoto) {
        if (personalPhoto == null) {
            throw new BadArgumentException("PersonalPhoto should not be null.");
        }
        final String pictureByteArrayMimeType = PictureValidator.extractMimeType(personalPhoto.getPhoto());
        // A null declared type is compared as "". So it fails whenever a type was detected, and
        // when nothing was detected the check below rejects "".
        if (!pictureByteArrayMimeType.toLowerCase().equals ((personalPhoto.getMimeType() != null) ? personalPhoto.getMimeType() : "")) {
            return false;
        }

        return LifeMimeType.contains(pictureByteArrayMimeType);
    }

    public static boolean isValid(@Nonnull final PersonalPhoto personalPhoto) {
        if (personalPhoto == null) {
            throw new BadArgumentException("PersonalPhoto should not be null.");
        }

        // Short-circuits in order, so an empty photo is rejected before mime detection runs.
        return isNotEmpty(personalPhoto) &&
                isMimeTypeValid(personalPhoto) &&
                PictureValidator.isSizeValid(personalPhoto.getPhoto());
    }
}
