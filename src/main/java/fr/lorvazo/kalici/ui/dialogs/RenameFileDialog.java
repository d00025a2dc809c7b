package fr.lorvazo.kalici.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.models.freebox.files.FileInfo;

/**
 * Asks for a file's new name, starting from its current one. On OK the host activity reads the
 * file's path with getPath() and the new name with getNewName().
 */
public class RenameFileDialog extends TextDialog {

    private static final String KEY_FILE_INFO = "fr.lorvazo.kalici.KEY_FILE_INFO";

    private FileInfo mFileInfo;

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
        return createDialog(R.layout.dialog_rename_file, R.id.new_name, R.string.rename, mFileInfo.name);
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
