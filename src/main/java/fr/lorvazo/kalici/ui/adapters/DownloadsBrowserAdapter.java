/*
 * Pages two tabs in a ViewPager, with downloads at index 0 and the file browser at index 1.
 * getFragment finds an already created page through the tag FragmentPagerAdapter gives it, built
 * from the pager's view id and the page index. onAuth passes an authentication event to each
 * existing page that implements AuthListener.
 */
package fr.lorvazo.kalici.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import fr.lorvazo.kalici.ui.activities.BrowserFragment;
import fr.lorvazo.kalici.ui.activities.DownloadsFragment;
import fr.lorvazo.kalici.ui.listeners.AuthListener;

public class DownloadsBrowserAdapter extends FragmentPagerAdapter {

    public static final int DOWNLOADS_INDEX = 0;
    public static final int BROWSER_INDEX = 1;

    private static final int NB_TABS = 2;
    private final FragmentManager mFragmentManager;
    private final ViewPager mViewPager;

    public DownloadsBrowserAdapter(FragmentManager fm, ViewPager pager) {
        super(fm);
        mFragmentManager = fm;
        mViewPager = pager;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == DOWNLOADS_INDEX ? "Downloads" : position == BROWSER_INDEX ? "Browser" : "";
    }

    @Override
    public Fragment getItem(int position) {
        // A fresh fragment is created only when the pager has no page under that tag yet, and any
        // index other than 0 or 1 yields null.
        return position == DOWNLOADS_INDEX ? DownloadsFragment.newInstance() : position == BROWSER_INDEX ? new BrowserFragment() : null;
    }

    @Override
    public int getCount() {
        return NB_TABS;
    }

    /**
     * This must match the tag format FragmentPagerAdapter uses for its pages, or getFragment will
     * never find them.
     */
    private static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    public Fragment getFragment(int pos) {
        return mFragmentManager.findFragmentByTag(makeFragmentName(mViewPager.getId(), pos));
    }

    public void onAuth() {
        for (int i = 0; i < getCount(); i++) {
            Fragment fragment = getFragment(i);
            // A page not yet created is only logged, and the instanceof test below then skips it
            // because it is false for null.
            if (fragment == null) {
                Log.w("", "fragment " + i + " isn't ready!");
            }
            if (fragment instanceof AuthListener) {
                ((AuthListener)fragment).onAuth();
            }
        }
    }
}
