/*
 * Displays download feeds in a list, one row per feed, and reuses row views through a holder kept
 * on each view's tag. setData replaces the contents and sorts them by title. getView fills each
 * row with the feed's title or URL, then either its error in red or its unread count, greyed out
 * when nothing is unread.
 */
package fr.lorvazo.kalici.ui.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.models.freebox.download.DownloadFeed;
import fr.lorvazo.kalici.utils.ConvUtils;

import java.util.List;

/**
 * Adapter for displaying the list of feeds
 */
public class FeedAdapter extends ArrayAdapter<DownloadFeed> {

    private Activity mActivity;

    /**
     * Grey colour resolved once in init, so getView does not look it up for every row.
     */
    private int mGrey99;

    public FeedAdapter(Activity context, int textViewResourceId) {
        super(context, textViewResourceId);
        mActivity = context;
        init();
    }

    private static class Holder {
        TextView tv;
        TextView tv2;
    }

    private void init() {
        mGrey99 = getContext().getResources().getColor(R.color.grey_99);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder h;

        // A new row is inflated and its two text views are cached in a Holder on the tag. A
        // recycled row gives its Holder back, so the tag must always hold one.
        if (null == convertView) {
            convertView = View.inflate(getContext(), R.layout.feed_list_item, null);
            h = new Holder();
            h.tv = (TextView) convertView.findViewById(android.R.id.text1);
            h.tv2 = (TextView) convertView.findViewById(android.R.id.text2);
            convertView.setTag(h);
        } else {
            h = (Holder) convertView.getTag();
        }

        DownloadFeed obj = getItem(position);

        // Falls back to the URL when the title is null or empty.
        h.tv.setText(!TextUtils.isEmpty(obj.title)?obj.title:obj.url);
        // An error counts only when it is non-empty and not the literal "none"; otherwise the
        // second line shows the unread count.
        if (!TextUtils.isEmpty(obj.error) && !"none".equals(obj.error)) {
            // there is an error
            h.tv2.setText(ConvUtils.getHumanError(mActivity, obj.error));
            h.tv2.setTextColor(Color.RED);
        } else {
            // The unread count is both the plural selector and the format argument, e.g. 3 picks
            // the plural form and prints 3.
            h.tv2.setText(getContext().getResources().getQuantityString(R.plurals.nb_items_unread, obj.nb_unread, obj.nb_unread));
            if (obj.nb_unread == 0) {
                h.tv.setTextColor(mGrey99);
                h.tv2.setTextColor(mGrey99);
            } else {
                h.tv.setTextColor(Color.WHITE);
                h.tv2.setTextColor(Color.WHITE);
            }
        }
        return convertView;
    }

    /**
     * Replaces all feeds, and null data leaves the adapter empty. Under ArrayAdapter's default
     * setting, each of clear, addAll and sort notifies observers.
     */
    public void setData(List<DownloadFeed> data) {
        clear();
        if (data != null) {
            addAll(data);
        }

        sort(DownloadFeed.Order.TITLE);
    }
}
