package fr.lorvazo.kalici.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.ui.listeners.NoticeDialogV4Listener;

/**
 * Tells that remote access to the box is off and offers to switch it on. The host activity does
 * the switch on the positive button.
 */
public class DistantAccessDialog extends DialogFragment {

    /**
     * Host activity callback, set in onAttach(). It receives the activate and cancel button events.
     */
    private NoticeDialogV4Listener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_distant_access_title)
                .setMessage(R.string.dialog_distant_access_message)
                .setPositiveButton(R.string.dialog_distant_access_activate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogPositiveClick(DistantAccessDialog.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(DistantAccessDialog.this);
                    }
                });
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            mListener = (NoticeDialogV4Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + NoticeDialogV4Listener.class.getSimpleName());
        }
    }
}
