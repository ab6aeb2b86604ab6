package com.belsatro.sdk.util;

/**
 * Shared constant values.
 */
public final class BelsatroValues {

    /**
     * Sample size in pixels for small images such as grid thumbnails.
     */
    public static final int IMAGE_SIZE_SMALL = 360;

    private BelsatroValues() {
    }

    /**
     * Gender choices; value is what the server stores (null when nothing is selected).
     */
    public enum BelsatroGender {
        NO_GENDER_SELECTED(null),
        MALE("male"),
        FEMALE("female"),
        OTHER("other");

        public final String value;

        BelsatroGender(String value) {
            this.value = value;
        }

        /**
         * @return the gender with this server value, NO_GENDER_SELECTED when none matches.
         */
        public static BelsatroGender getGender(String value) {
            for (BelsatroGender gender : values()) {
                if (gender.value != null && gender.value.equals(value)) {
                    return gender;
                }
            }
            return NO_GENDER_SELECTED;
        }
    }
}
