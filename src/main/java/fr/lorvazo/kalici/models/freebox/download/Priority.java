/*
 * Maps download priority strings from the API to constants, with apiValue holding each constant's
 * string.
 */
package fr.lorvazo.kalici.models.freebox.download;

public enum Priority {

    NORMAL("normal"),
    SLOW("slow"),
    HIBERNATE("hibernate"),
    SCHEDULE("schedule");

    public final String apiValue;

    Priority(String apiStr) {
        apiValue = apiStr;
    }

    /**
     * Searches values() in order; a null or unrecognised string matches nothing and falls back to
     * NORMAL.
     */
    public static Priority apiValueOf(String value) {
        for (Priority prio : values()) {
            if (prio.apiValue.equals(value)) {
                return prio;
            }
        }
        return NORMAL;
    }

}
