package fr.lorvazo.kalici.ui.listeners;

/**
 * Told to issue a failed call again once the failure has been handled.
 */
public interface RetryListener {

    void onRetried();
}
