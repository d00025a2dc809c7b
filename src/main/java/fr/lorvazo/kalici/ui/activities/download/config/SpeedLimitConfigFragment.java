/*
 * Shows the two speed-limit profiles, normal and slow, from the parent DownloadConfigFragment and
 * highlights the one that is currently active. onActivityCreated binds the titles and rate fields
 * and saves the title's original colours. retrieveData, run at each onResume, first resets both
 * titles to those saved colours, then colours the active one and writes the four download and
 * upload rates. The rates are converted with ConvUtils.getKoSize.
 */
package fr.lorvazo.kalici.ui.activities.download.config;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.models.freebox.download.DownloadConfig;
import fr.lorvazo.kalici.models.freebox.download.ThrottlingMode;
import fr.lorvazo.kalici.ui.activities.DownloadConfigFragment;
import fr.lorvazo.kalici.utils.ConvUtils;

/**
 * Speed limit configuration fragment.
 */
public class SpeedLimitConfigFragment extends Fragment {
    /**
     * Holds the title colours as defined in the layout, so a previously highlighted title can be
     * restored on a later refresh.
     */
    private ColorStateList mTitleColors;
    private TextView mNormalTitle;
    private EditText mNormalDlValue;
    private EditText mNormalUpValue;
    private TextView mSlowTitle;
    private EditText mSlowDlValue;
    private EditText mSlowUpValue;

    @Override
    @SuppressWarnings("ResourceType")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.speedlimit_dl_config_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mNormalTitle = (TextView) getView().findViewById(R.id.card1_title);
        // This is captured here, before retrieveData has ever run, so the saved colours are the
        // unmodified ones from the layout rather than the highlight colour.
        mTitleColors = mNormalTitle.getTextColors();
        mNormalDlValue = (EditText) getView().findViewById(R.id.card1_line1_value);
        mNormalUpValue = (EditText) getView().findViewById(R.id.card1_line2_value);
        mSlowTitle = (TextView) getView().findViewById(R.id.card2_title);
        mSlowDlValue = (EditText) getView().findViewById(R.id.card2_line1_value);
        mSlowUpValue = (EditText) getView().findViewById(R.id.card2_line2_value);
    }

    @Override
    public void onResume() {
        super.onResume();
        retrieveData();
    }

    private void retrieveData() {
        DownloadConfig infos = ((DownloadConfigFragment) getParentFragment()).mDownloadConfig;
        if (infos != null) {
            // Only the title of the active mode is highlighted; any other mode leaves both titles
            // in their first colour.
            mNormalTitle.setTextColor(mTitleColors);
            mSlowTitle.setTextColor(mTitleColors);
            // Only NORMAL and SLOW have a title to highlight. Any other mode leaves both titles
            // reset by the lines above.
            if (infos.throttling.getMode() == ThrottlingMode.NORMAL) {
                mNormalTitle.setTextColor(getResources().getColor(R.color.holo_blue_light));
            } else if (infos.throttling.getMode() == ThrottlingMode.SLOW) {
                mSlowTitle.setTextColor(getResources().getColor(R.color.holo_blue_light));
            }

            // rxRate fills the download fields and txRate fills the upload fields, for both the
            // normal and the slow profile. Each value is passed through getKoSize and then turned
            // into a String, so setText uses its text overload.
            mNormalDlValue.setText(String.valueOf(ConvUtils.getKoSize(infos.throttling.normal.rxRate)));
            mNormalUpValue.setText(String.valueOf(ConvUtils.getKoSize(infos.throttling.normal.txRate)));
            mSlowDlValue.setText(String.valueOf(ConvUtils.getKoSize(infos.throttling.slow.rxRate)));
            mSlowUpValue.setText(String.valueOf(ConvUtils.getKoSize(infos.throttling.slow.txRate)));
        }
    }
}
