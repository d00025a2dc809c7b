/*
 * Maps throttling mode strings from the API to constants, with apiValue holding the string sent or
 * received.
 */
package fr.lorvazo.kalici.models.freebox.download;

public enum ThrottlingMode {

    NORMAL("normal"),
    SLOW("slow"),
    HIBERNATE("hibernate"),
    SCHEDULE("schedule");

    public final String apiValue;

    ThrottlingMode(String apiStr) {
        apiValue = apiStr;
    }

    /**
     * Any string not equal to one of the four apiValue strings, null included, yields NORMAL.
     */
    public static ThrottlingMode apiValueOf(String value) {
        for (ThrottlingMode mode : values()) {
            if (mode.apiValue.equals(value)) {
                return mode;
            }
        }
        return NORMAL;
    }

}
