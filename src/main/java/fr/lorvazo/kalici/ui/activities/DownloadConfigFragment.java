package fr.lorvazo.kalici.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxDownloadRpc;
import fr.lorvazo.kalici.models.freebox.download.DownloadConfig;
import fr.lorvazo.kalici.ui.activities.download.config.FeedsConfigFragment;
import fr.lorvazo.kalici.ui.activities.download.config.GeneralConfigFragment;
import fr.lorvazo.kalici.ui.activities.download.config.SpeedLimitConfigFragment;
import fr.lorvazo.kalici.ui.activities.download.config.TorrentConfigFragment;
import fr.lorvazo.kalici.ui.listeners.FbxListener;

/**
 * Shows the Freebox download configuration in four tabs: general, speed limits, torrent and
 * feeds. The tabs are child fragments that read mDownloadConfig in their onResume, so they are
 * refreshed each time the config arrives. Read-only: nothing is sent back to the Freebox.
 */
public class DownloadConfigFragment extends Fragment {

    private static final int GENERAL_INDEX = 0;
    private static final int SPEED_LIMIT_INDEX = 1;
    private static final int TORRENT_INDEX = 2;
    private static final int NB_TABS = 4;

    /**
     * Last config read from the Freebox; null until the first answer. Read by the tabs.
     */
    public DownloadConfig mDownloadConfig;

    private ViewPager mViewPager;
    private ProgressBar mProgress;

    public DownloadConfigFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_download_config, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        mProgress = (ProgressBar) v.findViewById(android.R.id.progress);
        mViewPager.setAdapter(new ConfigPagerAdapter(getChildFragmentManager()));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        FreeboxDownloadRpc.getInstance().getDownloadConfig(getActivity(), new FbxListener<DownloadConfig>() {
            @Override
            public void onRetrieved(DownloadConfig config) {
                mDownloadConfig = config;
                // Once paused, the tabs read this config on their next resume.
                if (!isResumed()) {
                    return;
                }
                mProgress.setVisibility(View.GONE);
                mViewPager.setVisibility(View.VISIBLE);
                refreshTabs();
            }
        });
    }

    /**
     * The tabs fill their fields only in onResume, so each tab already created is detached and
     * attached again, which runs its onResume with the new config.
     */
    private void refreshTabs() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < NB_TABS; i++) {
            Fragment tab = fm.findFragmentByTag(makeFragmentName(mViewPager.getId(), i));
            if (tab != null) {
                ft.detach(tab);
                ft.attach(tab);
            }
        }
        ft.commit();
    }

    /**
     * Rebuilds the tag FragmentPagerAdapter gives the fragments it adds.
     */
    private static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    private class ConfigPagerAdapter extends FragmentPagerAdapter {

        public ConfigPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case GENERAL_INDEX:
                    return new GeneralConfigFragment();
                case SPEED_LIMIT_INDEX:
                    return new SpeedLimitConfigFragment();
                case TORRENT_INDEX:
                    return new TorrentConfigFragment();
                default:
                    return new FeedsConfigFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case GENERAL_INDEX:
                    return getString(R.string.download_config_general);
                case SPEED_LIMIT_INDEX:
                    return getString(R.string.download_config_speed_limits);
                case TORRENT_INDEX:
                    return getString(R.string.download_config_torrent);
                default:
                    return getString(R.string.feeds);
            }
        }

        @Override
        public int getCount() {
            return NB_TABS;
        }
    }
}
