/*
 * Holds the state and progress of one file-system task, with Gson mapping the snake_case timestamp
 * and byte-count keys onto camelCase fields.
 */
package fr.lorvazo.kalici.models.freebox.files;

import com.google.gson.annotations.SerializedName;

public class TaskInfo {

    public int id;
    public String type;
    public String state;
    public int rate;
    public int eta;
    public String from;

    public String to;
    @SerializedName("created_ts")
    public long createdTs;
    @SerializedName("started_ts")
    public long startedTs;
    @SerializedName("done_ts")
    public long doneTs;

    @SerializedName("total_bytes")
    public long totalBytes;
    @SerializedName("curr_bytes")
    public long currBytes;
    public int progress;
    public int duration;
    @SerializedName("nfiles")
    public int nFiles;
    @SerializedName("nfiles_done")
    public int nfilesDone;
    public String error;

    @SerializedName("total_bytes_done")
    public long totalBytesDone;

    /**
     * Takes the part of to after its last '/', so "/a/b/film.mkv" gives "film.mkv". A value with
     * no '/' comes back whole, because lastIndexOf gives -1; to must be non-null.
     */
    public String getName() {
        return to.substring(to.lastIndexOf('/') + 1);
    }

}
