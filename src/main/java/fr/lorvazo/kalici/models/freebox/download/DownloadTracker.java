/*
 * Holds the state of one tracker of a download. Gson matches unannotated fields such as nleechers
 * by their exact name, and the others by their SerializedName key.
 */
package fr.lorvazo.kalici.models.freebox.download;

import com.google.gson.annotations.SerializedName;

/**
 * Stores informations about a tracker for a particular download.
 */
public class DownloadTracker {

    public String announce;
    
    public String status;
  
    public int interval;
    public int nleechers;
    public int nseeders;

    @SerializedName("reannounce_in")
    public int reannounceIn;
    @SerializedName("min_interval")
    public int minInterval;

    @SerializedName("is_backup")
    public boolean isBackup;
    @SerializedName("is_enabled")
    public boolean isEnabled;

}
