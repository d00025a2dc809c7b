package fr.lorvazo.kalici.ui.listeners;

/**
 * A fragment whose content can be reloaded on demand.
 */
public interface RefreshableFragment {

    void refresh();
}
