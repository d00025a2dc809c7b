package fr.lorvazo.kalici.ui.listeners;

/**
 * Told of Freebox errors, often off the main thread; the message may be null.
 */
public interface IErrorListener {

    void onError(String message);

    void onFatalError(String message);
}
