package fr.lorvazo.kalici.utils;

import android.widget.BaseAdapter;

/**
 * Wraps a list's adapter to dismiss rows with an animation: the rows on screen collapse, then the
 * callback is told which positions to remove from the data, highest first. ListViewAnimations'
 * adapter does the work.
 */
public class AnimateDismissAdapter extends com.nhaarman.listviewanimations.itemmanipulation.AnimateDismissAdapter {

    public interface OnDismissCallback extends com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback {
    }

    public AnimateDismissAdapter(BaseAdapter baseAdapter, OnDismissCallback callback) {
        super(baseAdapter, callback);
    }
}
