/*
 * Lets the user pick an AirMedia receiver and send a file to it. newInstance stores the FileInfo
 * in the arguments, and onCreateDialog reads it back and builds a list with a progress bar and an
 * empty text. onResume asks the box for receivers and keeps those whose capabilities match the
 * file's MIME type. Tapping a receiver first creates a share link for the file, then sends a START
 * request carrying the link's URL and closes the dialog. The host activity must implement
 * NoticeDialogV4Listener, which receives the cancel button event.
 */
package fr.lorvazo.kalici.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxAirMediaRpc;
import fr.lorvazo.kalici.api.freebox.FreeboxShareRpc;
import fr.lorvazo.kalici.models.freebox.AirMediaReceiver;
import fr.lorvazo.kalici.models.freebox.AirMediaReceiverRequest;
import fr.lorvazo.kalici.models.freebox.files.FileInfo;
import fr.lorvazo.kalici.models.freebox.files.ShareLink;
import fr.lorvazo.kalici.ui.adapters.AirMediaAdapter;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.listeners.NoticeDialogV4Listener;

import java.util.ArrayList;

/**
 * Create a Dialog box to show the list of airmedias
 */
public class AirMediaDialog extends DialogFragment {

    private NoticeDialogV4Listener mListener;
    /**
     * Two requests run in sequence, because the share link must exist before the receiver can be
     * told which URL to play.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            final AirMediaReceiver airMedia = mAdapter.getItem(pos);
            FreeboxShareRpc.getInstance().createShareLink(getActivity(), mFileInfo.path, null, new FbxListener<ShareLink>() {
                @Override
                public void onRetrieved(ShareLink shareLink) {
                    AirMediaReceiverRequest request = new AirMediaReceiverRequest();
                    request.setAction(AirMediaReceiverRequest.Action.START);
                    request.media = shareLink.fullurl;
                    // Only two media types are sent: PHOTO for images and VIDEO for anything else,
                    // audio included.
                    request.setMediaType(mFileInfo.isImage() ? AirMediaReceiverRequest.MediaType.PHOTO : AirMediaReceiverRequest.MediaType.VIDEO);
                    // The send result is ignored, and the dialog closes as soon as the request is
                    // issued, not when it completes.
                    FreeboxAirMediaRpc.getInstance().sendRequest(getActivity(), airMedia, request, new FbxListener<Void>() {
                        @Override
                        public void onRetrieved(Void result) {

                        }
                    });
                    // Checked because the share link can arrive after the dialog has already gone.
                    if (null != getDialog())
                        getDialog().cancel();
                }
            });
        }
    };

    private ListView mListView;
    private TextView mEmpty;
    private ProgressBar mProgress;
    private static final String KEY_FILE_INFO = "fr.lorvazo.kalici.KEY_FILE_INFO";
    private FileInfo mFileInfo;

    private AirMediaAdapter mAdapter;

    public static AirMediaDialog newInstance(FileInfo fileInfo) {
        AirMediaDialog frag = new AirMediaDialog();

        // The Bundle is sized for its single entry, and FileInfo must be Parcelable to be stored
        // this way.
        Bundle args = new Bundle(1);
        args.putParcelable(KEY_FILE_INFO, fileInfo);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retained so the fragment, with its file and adapter, survives a configuration change;
        // onDestroyView handles the matching dismiss message.
        setRetainInstance(true);
        if (getArguments() != null) {
            // Filled here, before onResume, which reads the file's MIME type to filter the
            // receivers.
            mFileInfo = getArguments().getParcelable(KEY_FILE_INFO);
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(R.string.airmedia_title);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.airmedia_dialog, null);
        mProgress = (ProgressBar) view.findViewById(android.R.id.progress);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mEmpty = (TextView) view.findViewById(android.R.id.empty);


        mAdapter = new AirMediaAdapter(getActivity());
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setAdapter(mAdapter);
        // The empty view replaces the ListView while the list has no rows.
        mListView.setEmptyView(mEmpty);

        builder.setView(view)
                // Add action buttons
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (null != mListener) {
                            // Send the negative button event back to the host activity
                            mListener.onDialogNegativeClick(AirMediaDialog.this);
                        }
                        // Cancel closes the dialog only after the host has been notified.
                        getDialog().cancel();
                    }
                });

        return builder.create();
    }

    @Override
    public void onResume() {

        // Receivers are fetched on every resume, so returning to the dialog refreshes the list.
        FreeboxAirMediaRpc.getInstance().getAirMedia(getActivity(), new FbxListener<ArrayList<AirMediaReceiver>>() {
            @Override
            public void onRetrieved(ArrayList<AirMediaReceiver> receivers) {
                ArrayList<AirMediaReceiver> list = new ArrayList<AirMediaReceiver>(receivers.size());
                AirMediaReceiver m;
                for (int i=0; i<receivers.size(); i++) {
                    m = receivers.get(i);

                    // Without a MIME type nothing can match, so every receiver is skipped and the
                    // empty text is shown.
                    if (null == mFileInfo.mimeType)
                        continue;

                    // Each keyword test is separate, so a receiver is added once per matching
                    // keyword. For example, "video/mp4" adds a video-capable receiver once.
                    if (mFileInfo.mimeType.contains("video")) {
                        if (m.capabilities.video) {
                            list.add(m);
                        }
                    }

                    if (mFileInfo.mimeType.contains("image")) {
                        if (m.capabilities.photo) {
                            list.add(m);
                        }
                    }

                    if (mFileInfo.mimeType.contains("audio")) {
                        if (m.capabilities.audio) {
                            list.add(m);
                        }
                    }

                    if (mFileInfo.mimeType.contains("screen")) {
                        if (m.capabilities.screen) {
                            list.add(m);
                        }
                    }
                }
                // The progress bar hides on any response, and the list is made visible only when
                // at least one receiver fits.
                mProgress.setVisibility(View.GONE);
                if (!list.isEmpty()) {
                    mListView.setVisibility(View.VISIBLE);
                    mAdapter.setData(list);
                } else {
                    mEmpty.setText(R.string.no_aimedia);
                }

            }
        });
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogV4Listener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement " + NoticeDialogV4Listener.class.getSimpleName());
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the retained dialog from being dismissed when its
        // view is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }
}
