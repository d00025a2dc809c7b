/*
 * Shows the items of a download feed, newest first, with a tutorial row in front of them until the
 * FEED_ITEM_DISMISS_TUTO preference becomes true. While the tutorial shows and there are items,
 * getCount adds one row, getItem shifts positions by one and returns null for row 0, and getView
 * draws the tutorial layout there. Each item row has a website icon and a download icon that share
 * the constructor's click listener. The row position is stored on each icon's tag so that listener
 * can tell the rows apart.
 */
package fr.lorvazo.kalici.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.models.freebox.download.DownloadFeedItem;
import fr.lorvazo.kalici.ui.views.AnchoredToast;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;

import java.util.List;

public class FeedItemAdapter extends ArrayAdapter<DownloadFeedItem> {

    private int mGrey99;
    private View.OnClickListener mActionClickListener;

    public FeedItemAdapter(Context context, View.OnClickListener clickListener) {
        super(context, R.layout.feeditem_list_item);

        mActionClickListener = clickListener;
        Resources res = context.getResources();
        mGrey99 = res.getColor(R.color.grey_99);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder h;

        // First row shows the tutorial until it has been dismissed
        if (position == 0 && !SharedPreferencesUtils.get(getContext().getApplicationContext(), SharedPreferencesUtils.PreferencesKey.FEED_ITEM_DISMISS_TUTO, false)) {
            convertView = View.inflate(getContext(), R.layout.feeditem_tuto, null);
            // The string tag marks the tutorial view, so a later recycle can tell it from an item
            // row.
            convertView.setTag("tuto");
            return convertView;
        }

        // A recycled tutorial view holds no Holder, so it is inflated again as an item row rather
        // than cast.
        if (null == convertView || convertView.getTag().equals("tuto")) {
            convertView = View.inflate(getContext(), R.layout.feeditem_list_item, null);
            h = new Holder();
            h.tv = (TextView) convertView.findViewById(android.R.id.text1);
            h.desc = (TextView) convertView.findViewById(android.R.id.text2);
            h.websiteIcon = (ImageView) convertView.findViewById(android.R.id.icon);
            h.dlIcon = (ImageView) convertView.findViewById(android.R.id.icon1);

            // Listeners are attached once per inflated row; they rely on the position tag set
            // below to know which item was tapped.
            h.websiteIcon.setOnClickListener(mActionClickListener);
            h.dlIcon.setOnClickListener(mActionClickListener);

            // A long press shows a hint anchored to the icon. Returning true consumes the press,
            // so the click listener does not also fire.
            h.websiteIcon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AnchoredToast.showToast(getContext(), R.string.go_on_website, Toast.LENGTH_SHORT, view);
                    return true;
                }
            });

            h.dlIcon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AnchoredToast.showToast(getContext(), R.string.download, Toast.LENGTH_SHORT, view);
                    return true;
                }
            });

            convertView.setTag(h);
        } else {
            h = (Holder) convertView.getTag();
        }

        DownloadFeedItem obj = getItem(position);

        h.tv.setText(obj.title);
        h.desc.setText(Html.fromHtml(obj.desc));

        // The tag is the adapter position, which counts the tutorial row while it shows. For
        // example, tag 3 then maps through getItem(3) to the third feed item.
        h.websiteIcon.setTag(position);
        h.dlIcon.setTag(position);

        if (obj.is_read) {
            h.tv.setTextColor(mGrey99);
            h.desc.setTextColor(mGrey99);
        } else {
            h.tv.setTextColor(Color.WHITE);
            h.desc.setTextColor(Color.WHITE);
        }

        // The download icon is disabled for items already downloaded.
        h.dlIcon.setEnabled(!obj.is_downloaded);

        return convertView;
    }

    /**
     * While it shows, the tutorial is an extra row before the items, so it hides none of them.
     */
    private boolean showsTuto() {
        return !SharedPreferencesUtils.get(getContext().getApplicationContext(), SharedPreferencesUtils.PreferencesKey.FEED_ITEM_DISMISS_TUTO, false);
    }

    @Override
    public int getCount() {
        // The tutorial row is added only when there is at least one item, so an empty feed shows
        // no rows at all; 5 items give 6 rows.
        return super.getCount() > 0 && showsTuto() ? super.getCount() + 1 : super.getCount();
    }

    @Override
    public DownloadFeedItem getItem(int position) {
        // Row 0 is the tutorial and has no item, hence null; every other row maps to its position
        // minus one.
        return showsTuto() ? (position == 0 ? null : super.getItem(position - 1)) : super.getItem(position);
    }

    public void setData(List<DownloadFeedItem> data) {
        // Notifications are switched off so that clear, addAll and sort update observers only
        // once, through the explicit notifyDataSetChanged below.
        setNotifyOnChange(false);

        clear();
        if (data != null) {
            addAll(data);
        }

        sort(DownloadFeedItem.Order.DATE.descending());
        notifyDataSetChanged();
        setNotifyOnChange(true);
    }

    private static class Holder {
        TextView tv;
        TextView desc;
        ImageView websiteIcon;
        ImageView dlIcon;
    }
}
