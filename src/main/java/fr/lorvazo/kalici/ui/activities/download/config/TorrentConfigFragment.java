/*
 * Shows the BitTorrent part of the download configuration held by the parent
 * DownloadConfigFragment. The settings are maximum peers, share ratio, encryption, DHT, peer
 * exchange and tracker announce timeout. The six widgets of the first card are bound in
 * onActivityCreated, after onCreateView has inflated them. retrieveData copies the parent's
 * current settings into them each time the fragment resumes, and does nothing while that
 * configuration is still null.
 */
package fr.lorvazo.kalici.ui.activities.download.config;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.models.freebox.download.DownloadConfig;
import fr.lorvazo.kalici.ui.activities.DownloadConfigFragment;

/**
 * Fragment for downloads configuration.
 */
public class TorrentConfigFragment extends Fragment {
    private EditText mMaxPeers;
    private EditText mShareRatio;
    private EditText mEncryptConn;
    private Switch mActiveDHT;
    private Switch mSharingPeers;
    private EditText mAnnounceTrackerTimeout;

    @Override
    @SuppressWarnings("ResourceType")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.torrent_dl_config_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The widgets are bound by position in the first card, from its first line to its sixth.
        // Reordering the layout changes which value lands in which widget.
        mMaxPeers = (EditText) getView().findViewById(R.id.card1_line1_value);
        mShareRatio = (EditText) getView().findViewById(R.id.card1_line2_value);
        mEncryptConn = (EditText) getView().findViewById(R.id.card1_line3_value);
        mActiveDHT = (Switch) getView().findViewById(R.id.card1_line4_value);
        mSharingPeers = (Switch) getView().findViewById(R.id.card1_line5_value);
        mAnnounceTrackerTimeout = (EditText) getView().findViewById(R.id.card1_line6_value);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        retrieveData();
        super.onResume();
    }

    private void retrieveData() {
        // The cast means this fragment works only when nested in a DownloadConfigFragment.
        DownloadConfig infos = ((DownloadConfigFragment) getParentFragment()).mDownloadConfig;
        if (infos != null) {
            // The numeric values are wrapped in String.valueOf so setText treats them as text, not
            // as resource ids.
            mMaxPeers.setText(String.valueOf(infos.bt.maxPeers));
            mShareRatio.setText(String.valueOf(infos.bt.stopRatio));
            mEncryptConn.setText(infos.bt.cryptoSupport);
            // enableDht drives the DHT switch and enablePex drives the peer-sharing switch.
            mActiveDHT.setChecked(infos.bt.enableDht);
            mSharingPeers.setChecked(infos.bt.enablePex);
            mAnnounceTrackerTimeout.setText(String.valueOf(infos.bt.announceTimeout));
        }
    }
}
