package fr.lorvazo.kalici.ui.listeners;

/**
 * Told, from the init thread, whether at least one Freebox account exists.
 */
public interface InitFbxListener {

    void onInit(boolean hasOneAccount);
}
