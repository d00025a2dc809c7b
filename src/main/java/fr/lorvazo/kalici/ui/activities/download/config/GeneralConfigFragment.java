/*
 * Shows the general download settings from the parent DownloadConfigFragment: how many downloads
 * run at once, the download folder and the watch-folder switch with its path. Views are inflated
 * in onCreateView and bound in onActivityCreated. retrieveData copies the parent's current
 * configuration into them on each onResume, so values loaded while the fragment was paused appear
 * when it comes back.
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
 * Fragment to show general Downloads configuration.
 */
public class GeneralConfigFragment extends Fragment {
    private EditText mNBSimulDl;
    private EditText mDlFolder;
    private Switch mUseWatchDir;
    private EditText mWatchDir;

    @Override
    @SuppressWarnings("ResourceType")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.general_dl_config_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The first card holds the simultaneous-download count and the download folder. The second
        // card holds the watch-folder switch and its path.
        mNBSimulDl = (EditText) getView().findViewById(R.id.card1_line1_value);
        mDlFolder = (EditText) getView().findViewById(R.id.card1_line2_value);
        mUseWatchDir = (Switch) getView().findViewById(R.id.card2_line1_value);
        mWatchDir = (EditText) getView().findViewById(R.id.card2_line2_value);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        retrieveData();
        super.onResume();
    }

    private void retrieveData() {
        // Casting getParentFragment makes this fragment usable only inside a
        // DownloadConfigFragment. With a null configuration nothing is changed.
        DownloadConfig infos = ((DownloadConfigFragment) getParentFragment()).mDownloadConfig;
        if (infos != null) {
            // String.valueOf keeps setText on its CharSequence overload instead of reading the
            // count as a resource id.
            mNBSimulDl.setText(String.valueOf(infos.maxDownloadingTasks));
            mDlFolder.setText(infos.getDownloadDir());
            // The switch and the watch-folder path are set independently. The path is shown even
            // when the switch is off.
            mUseWatchDir.setChecked(infos.useWatchDir);
            mWatchDir.setText(infos.getWatchDir());
        }
    }
}
