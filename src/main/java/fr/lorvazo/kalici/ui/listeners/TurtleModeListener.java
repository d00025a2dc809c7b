package fr.lorvazo.kalici.ui.listeners;

/**
 * Told of the throttling mode after a change: true when the slow mode is on.
 */
public interface TurtleModeListener {

    void turtleMode(boolean altSpeedEnabled);
}
