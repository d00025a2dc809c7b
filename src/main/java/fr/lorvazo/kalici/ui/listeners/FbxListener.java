package fr.lorvazo.kalici.ui.listeners;

/**
 * Receives the result of a Freebox call; the result may be null.
 */
public interface FbxListener<T> {

    void onRetrieved(T result);
}
