package fr.lorvazo.kalici.ui.listeners;

import fr.lorvazo.kalici.models.freebox.download.Download;

/**
 * Implemented by the activity hosting the download details tabs.
 */
public interface DownloadDetailsListener {

    Download getDownload();
}
