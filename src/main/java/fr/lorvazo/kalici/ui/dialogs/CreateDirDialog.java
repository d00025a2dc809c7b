package fr.lorvazo.kalici.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import fr.lorvazo.kalici.R;

/**
 * Asks for the name of a new folder. On OK the host activity reads it with getDirName().
 */
public class CreateDirDialog extends TextDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(R.layout.dialog_create_dir, R.id.dir_name, R.string.new_folder, null);
    }

    /**
     * The name typed, trimmed; set when OK is tapped.
     */
    public String getDirName() {
        return mValue;
    }
}
