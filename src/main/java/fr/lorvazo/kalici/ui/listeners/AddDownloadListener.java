package fr.lorvazo.kalici.ui.listeners;

/**
 * Told once the Freebox has accepted a new download.
 */
public interface AddDownloadListener {

    void onAdded();
}
