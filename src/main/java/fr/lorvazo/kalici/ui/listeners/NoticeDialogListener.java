package fr.lorvazo.kalici.ui.listeners;

import android.app.DialogFragment;

/**
 * Told of the button pressed in a framework dialog fragment.
 */
public interface NoticeDialogListener {

    void onDialogPositiveClick(DialogFragment dialog);

    void onDialogNegativeClick(DialogFragment dialog);
}
