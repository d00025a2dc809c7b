package fr.lorvazo.kalici.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.ui.listeners.NoticeDialogListener;

/**
 * Asks for a new download pattern. The host activity gets the result through
 * NoticeDialogListener and reads the typed pattern with getNewName().
 */
public class AddPatternDialog extends DialogFragment {

    /**
     * Host activity callback, set in onAttach().
     */
    private NoticeDialogListener mListener;
    private EditText mPatternName;
    private String mNewName;

    public static AddPatternDialog newInstance() {
        return new AddPatternDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_add_pattern, null);
        mPatternName = (EditText) view.findViewById(R.id.pattern_name);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_pattern);
        builder.setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mNewName = mPatternName.getText().toString().trim();
                        // The receiver adds the pattern as given, so an empty one is not sent.
                        if (null != mListener && !mNewName.isEmpty()) {
                            mListener.onDialogPositiveClick(AddPatternDialog.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (null != mListener) {
                            mListener.onDialogNegativeClick(AddPatternDialog.this);
                        }
                    }
                });
        return builder.create();
    }

    /**
     * The pattern typed when OK was pressed, trimmed; null before that.
     */
    public String getNewName() {
        return mNewName;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement " + NoticeDialogListener.class.getSimpleName());
        }
    }
}
