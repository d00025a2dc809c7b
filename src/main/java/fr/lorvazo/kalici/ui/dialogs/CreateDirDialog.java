package fr.lorvazo.kalici.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.ui.listeners.NoticeDialogV4Listener;

/**
 * Asks for the name of a new folder. On OK the host activity reads it with getDirName().
 */
public class CreateDirDialog extends DialogFragment {

    /**
     * Host activity callback, set in onAttach(). It receives the OK and cancel button events.
     */
    private NoticeDialogV4Listener mListener;
    private EditText mDirName;
    private String mValue;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_create_dir, null);
        mDirName = (EditText) view.findViewById(R.id.dir_name);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.new_folder)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Kept before the callback, which reads it right away
                        mValue = mDirName.getText().toString().trim();
                        mListener.onDialogPositiveClick(CreateDirDialog.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(CreateDirDialog.this);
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

    /**
     * The name typed, trimmed; set when OK is tapped.
     */
    public String getDirName() {
        return mValue;
    }
}
