package fr.lorvazo.kalici.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import fr.lorvazo.kalici.ui.listeners.NoticeDialogV4Listener;

/**
 * Asks for one line of text with OK and cancel buttons. On OK the text typed, trimmed, is kept in
 * mValue and the host activity is told.
 */
abstract class TextDialog extends DialogFragment {

    /**
     * Host activity callback, set in onAttach(). It receives the OK and cancel button events.
     */
    private NoticeDialogV4Listener mListener;
    protected String mValue;

    /**
     * Builds the dialog from its layout, the id of the text field in it, its title and the text
     * the field starts with (null for none).
     */
    protected Dialog createDialog(int layout, int textId, int title, String text) {
        View view = getActivity().getLayoutInflater().inflate(layout, null);
        final EditText field = (EditText) view.findViewById(textId);
        field.setText(text);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Kept before the callback, which reads it right away
                        mValue = field.getText().toString().trim();
                        mListener.onDialogPositiveClick(TextDialog.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(TextDialog.this);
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
