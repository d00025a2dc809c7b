/*
 * Shows the feed settings from the download configuration held by the parent
 * DownloadConfigFragment. The layout is inflated in onCreateView, its two text fields are looked
 * up in onActivityCreated, and retrieveData fills them on every onResume. The fragment therefore
 * has to be nested inside a DownloadConfigFragment, and the fields only change once that parent
 * holds a non-null configuration.
 */
package fr.lorvazo.kalici.ui.activities.download.config;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.models.freebox.download.DownloadConfig;
import fr.lorvazo.kalici.ui.activities.DownloadConfigFragment;

/**
 * Fragment for downloads configuration.
 */
public class FeedsConfigFragment extends Fragment {
    private EditText mUpdateInterval;
    private EditText mNbItemsToKeep;

    @Override
    @SuppressWarnings("ResourceType")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null parent means the layout is not attached here; the fragment manager adds the
        // returned view to the container itself.
        return inflater.inflate(R.layout.feeds_dl_config_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The lookups are done here because onActivityCreated runs after onCreateView, so getView
        // already returns the inflated layout.
        mUpdateInterval = (EditText) getView().findViewById(R.id.card1_line1_value);
        mNbItemsToKeep = (EditText) getView().findViewById(R.id.card1_line2_value);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        retrieveData();
        super.onResume();
    }

    private void retrieveData() {
        // If the parent has not loaded its configuration yet, the fields keep whatever text they
        // had. The value is refreshed again at the next resume.
        DownloadConfig infos = ((DownloadConfigFragment) getParentFragment()).mDownloadConfig;
        if (infos != null) {
            // Numbers go through String.valueOf so the CharSequence overload of setText is used.
            // The int overload would treat the number as a resource id.
            mUpdateInterval.setText(String.valueOf(infos.feed.fetchInterval));
            mNbItemsToKeep.setText(String.valueOf(infos.feed.maxItems));
        }
    }
}
