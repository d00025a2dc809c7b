package fr.lorvazo.kalici.ui.listeners;

import android.support.v4.app.DialogFragment;

/**
 * Told of the button pressed in a support library dialog fragment.
 */
public interface NoticeDialogV4Listener {

    void onDialogPositiveClick(DialogFragment dialog);

    void onDialogNegativeClick(DialogFragment dialog);
}
