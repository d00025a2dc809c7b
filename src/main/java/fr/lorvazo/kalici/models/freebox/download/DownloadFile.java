/*
 * Holds one file entry of a download as read from the API. BY_NAME sorts entries by name, and
 * getPriority turns the raw priority string into Download.DownloadPriority through
 * Download.DownloadPriority.getDownloadPriority.
 */
package fr.lorvazo.kalici.models.freebox.download;

import java.util.Comparator;

/**
 * Stores informations about a file of a download.
 */
public class DownloadFile {

    public static final Comparator<DownloadFile> BY_NAME = new Comparator<DownloadFile>() {
        @Override
        public int compare(DownloadFile lhs, DownloadFile rhs) {
            // Both sides must have a non-null name, since compareTo is called on it directly.
            return lhs.name.compareTo(rhs.name);
        }
    };

    public String id;
    @Deprecated
    public String path;
    public String filepath;
    public String name;
    public long size;
    public long rx;

    public String priority;
    public String status;
    public String taskId;

    public String getClearPath() {
        return name;
    }

    public Download.DownloadPriority getPriority() {
        return Download.DownloadPriority.getDownloadPriority(priority);
    }

}
