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
 * Asks for the URL of an RSS feed to add. On OK the host activity reads it with getValue().
 */
public class AddFeedDialog extends DialogFragment {

    /**
     * Host activity callback, set in onAttach(). It receives the OK and cancel button events.
     */
    private NoticeDialogV4Listener mListener;
    private EditText mFeedUrl;
    private String mValue;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_feed, null);
        mFeedUrl = (EditText) view.findViewById(R.id.feed_url);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_feed)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Kept before the callback, which reads it right away
                        mValue = mFeedUrl.getText().toString().trim();
                        mListener.onDialogPositiveClick(AddFeedDialog.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(AddFeedDialog.this);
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
     * The feed URL typed, trimmed; set when OK is tapped.
     */
    public String getValue() {
        return mValue;
    }
}
