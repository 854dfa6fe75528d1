package com.sydadex.fastfield.utility;

import java.util.EnumSet;

/*
 * Enum:					FormStatus
 *
 * Description:				captures the status codes on a form
 *
 */

public enum FormStatus {
        /**
         * These codes are stored in the database and start at 1, so ordinal(), which starts at 0,
         * must not be used in their place.
         */
        DISPATCHED (1),

        IN_PROGRESS (2),

        SYNC (3),

        SUBMITTED (4),

        PREVIEWED(5);


    private final	int		    statusCode;

    /**
     * Constructor
     * @param    statusCode - database integer value for the status (not ordinal)
     */
    FormStatus(int statusCode) {
        this.statusCode = statusCode;
    }


    /**
     * Will retrieve an enumeration member using the database int value (not ordinal)
     * @param statusCode - database integer value for the status
     * @return - FormStatus enum value, or null if no member matches
     */
        public static FormStatus getByStatusCode(int statusCode) {
        // An unknown code such as 0 matches no member and returns null, so callers must check for
        // null.
        EnumSet<FormStatus> statusCodeSet = EnumSet.allOf(FormStatus.class);

        for (FormStatus enumItem : statusCodeSet) {
            if (enumItem.statusCode == statusCode) {
                return enumItem;
            }
        }

        return null;
    }


    public int getStatusCode() {
        return this.statusCode;
    }
}
