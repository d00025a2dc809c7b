package fr.lorvazo.kalici.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import fr.lorvazo.kalici.R;

/**
 * Asks for the URL of an RSS feed to add. On OK the host activity reads it with getValue().
 */
public class AddFeedDialog extends TextDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(R.layout.dialog_add_feed, R.id.feed_url, R.string.add_feed, null);
    }

    /**
     * The feed URL typed, trimmed; set when OK is tapped.
     */
    public String getValue() {
        return mValue;
    }
}
