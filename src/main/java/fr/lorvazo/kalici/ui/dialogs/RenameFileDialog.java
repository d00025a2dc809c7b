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
import fr.lorvazo.kalici.models.freebox.files.FileInfo;
import fr.lorvazo.kalici.ui.listeners.NoticeDialogV4Listener;

/**
 * Asks for a file's new name, starting from its current one. On OK the host activity reads the
 * file's path with getPath() and the new name with getNewName().
 */
public class RenameFileDialog extends DialogFragment {

    private static final String KEY_FILE_INFO = "fr.lorvazo.kalici.KEY_FILE_INFO";

    /**
     * Host activity callback, set in onAttach(). It receives the OK and cancel button events.
     */
    private NoticeDialogV4Listener mListener;
    private FileInfo mFileInfo;
    private EditText mNewName;
    private String mValue;

    /**
     * The file travels in the arguments Bundle so it is still available when the fragment is
     * recreated.
     */
    public static RenameFileDialog newInstance(FileInfo fileInfo) {
        RenameFileDialog frag = new RenameFileDialog();

        Bundle args = new Bundle(1);
        args.putParcelable(KEY_FILE_INFO, fileInfo);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mFileInfo = getArguments().getParcelable(KEY_FILE_INFO);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename_file, null);
        mNewName = (EditText) view.findViewById(R.id.new_name);
        mNewName.setText(mFileInfo.name);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rename)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Kept before the callback, which reads it right away
                        mValue = mNewName.getText().toString().trim();
                        mListener.onDialogPositiveClick(RenameFileDialog.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(RenameFileDialog.this);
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
     * The encoded path of the file to rename, as the box gave it.
     */
    public String getPath() {
        return mFileInfo.path;
    }

    /**
     * The new name alone (not a path), trimmed; set when OK is tapped.
     */
    public String getNewName() {
        return mValue;
    }
}
