/*
 * Fixed set of app screens, each carrying the label that TagManager hands to the analytics tracker
 * as the current screen name.
 */
package fr.lorvazo.kalici.api.tagging;

public enum ScreenName {
    DOWNLOAD("Downloads"),
    DOWNLOAD_DETAILS("Download details"),
    BROWSER("Browser"),
    FEED("Feed"),
    DISK("Disk"),
    ADD_DOWNLOAD("Add download"),
    ADD_FREEBOX("Add Freebox"),
    PREMIUM("Premium"),
    SETTINGS("Settings - Main"),
    SETTINGS_ABOUT("Settings - About"),
    SETTINGS_ACCOUNT("Settings - Account"),
    SETTINGS_GENERAL("Settings - General"),
    RATE("Rate"),;

    private String mName;

    ScreenName(String name) {
        mName = name;
    }

    /**
     * Returns the label from the declaration, e.g. "Settings - Main" for SETTINGS.
     */
    public String getScreen() {
        return mName;
    }
}
