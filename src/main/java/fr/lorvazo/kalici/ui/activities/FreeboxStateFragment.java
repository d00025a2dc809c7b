/*
 * Shows the box's connection status on one card: state, type, IPv4 and IPv6 addresses, and byte
 * counts down and up. The six text views are found once the activity exists, and each resume
 * fetches the status through FreeboxConnectionRpc and fills them from the callback.
 */
package fr.lorvazo.kalici.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxConnectionRpc;
import fr.lorvazo.kalici.models.freebox.ConnectionStatus;
import fr.lorvazo.kalici.ui.listeners.FbxListener;

public class FreeboxStateFragment extends Fragment {

    private TextView mStateValue;
    private TextView mTypeValue;
    private TextView mIpv4Value;
    private TextView mIpv6Value;
    private TextView mBytesDownValue;
    private TextView mBytesUpValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.freebox_state_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Looked up here rather than in onCreateView; retrieveData runs on resume, which comes
        // after this, so the fields are set before the callback uses them.
        mStateValue = (TextView) getView().findViewById(R.id.card1_line1_value);
        mTypeValue = (TextView) getView().findViewById(R.id.card1_line2_value);
        mIpv4Value = (TextView) getView().findViewById(R.id.card1_line3_value);
        mIpv6Value = (TextView) getView().findViewById(R.id.card1_line4_value);
        mBytesDownValue = (TextView) getView().findViewById(R.id.card1_line5_value);
        mBytesUpValue =  (TextView) getView().findViewById(R.id.card1_line6_value);
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Fetches the status again on every resume, so returning to the screen shows current
        // counters.
        retrieveData();
        super.onResume();
    }

    private void retrieveData() {
        FreeboxConnectionRpc.getInstance().getStatus(getActivity(), new FbxListener<ConnectionStatus>() {
            @Override
            public void onRetrieved(ConnectionStatus connectionStatus) {
                mStateValue.setText(connectionStatus.state);
                mTypeValue.setText(connectionStatus.getType());
                mIpv4Value.setText(connectionStatus.ipv4);
                mIpv6Value.setText(connectionStatus.ipv6);
                // Byte counts go through Formatter.formatFileSize, which turns the raw count into
                // a short size string with a unit for the current locale.
                mBytesDownValue.setText(Formatter.formatFileSize(getActivity(), connectionStatus.bytesDown));

                mBytesUpValue.setText(Formatter.formatFileSize(getActivity(), connectionStatus.bytesUp));
            }
        });
    }


}
