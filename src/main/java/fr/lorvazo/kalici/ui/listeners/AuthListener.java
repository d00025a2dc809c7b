package fr.lorvazo.kalici.ui.listeners;

/**
 * Told once a session has been opened on the Freebox.
 */
public interface AuthListener {

    void onAuth();
}
