/*
 * Wraps a ListPopupWindow around an ArrayAdapter of PopupItem rows. Callers fill the items with
 * addItem() or clearItems(), set a listener, then call show() with an anchor and a position of
 * their own. Each show() closes any window still open and builds a new one, as wide as the widest
 * row at that moment. A tap looks up the item, closes the window and gives the listener the item
 * with the show() position, so one Popup can serve many rows of a list.
 */
package fr.lorvazo.kalici.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import fr.lorvazo.kalici.R;

/**
 * A list of items (icon and title) shown under an anchor view. Tapping an item closes the popup
 * and reports the item with the position given to show().
 */
public class Popup {

    /**
     * Kept so that show() can build a new window each time.
     */
    private final Context mContext;
    /**
     * Shared by every window this Popup opens, so items added or cleared affect the next show().
     */
    private final PopupAdapter mAdapter;
    private OnPopupItemClickListener mListener;
    private ListPopupWindow mWindow;

    public Popup(Context ctx) {
        mContext = ctx;
        mAdapter = new PopupAdapter(ctx);
    }

    public void clearItems() {
        mAdapter.clear();
    }

    public void addItem(PopupItem item) {
        mAdapter.add(item);
    }

    public void setOnItemClickListener(OnPopupItemClickListener listener) {
        mListener = listener;
    }

    /**
     * @param anchor the view the popup opens under
     * @param position passed back to the listener with the tapped item
     */
    public void show(View anchor, final int position) {
        // Only one window is open at a time; any earlier one is closed before it is replaced.
        if (mWindow != null) {
            mWindow.dismiss();
        }
        mWindow = new ListPopupWindow(mContext);
        mWindow.setAnchorView(anchor);
        mWindow.setAdapter(mAdapter);
        // Measured once, here, so items added while the window is open do not widen it.
        mWindow.setContentWidth(measureContentWidth());
        mWindow.setModal(true);
        mWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                // itemPosition indexes the adapter; position is the caller's value captured by
                // this show() call.
                PopupItem item = mAdapter.getItem(itemPosition);
                mWindow.dismiss();
                // With no listener, a tap only closes the popup.
                if (mListener != null) {
                    mListener.onItemClick(position, item);
                }
            }
        });
        mWindow.show();
    }

    /**
     * The popup is as wide as its widest row.
     */
    private int measureContentWidth() {
        int width = 0;
        // UNSPECIFIED lets each row take its natural width; an empty adapter gives width 0.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        View row = null;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // The same row view is passed back as convertView, so measuring any number of items
            // inflates at most one row.
            row = mAdapter.getView(i, row, null);
            row.measure(spec, spec);
            width = Math.max(width, row.getMeasuredWidth());
        }
        return width;
    }

    private static class PopupAdapter extends ArrayAdapter<PopupItem> {
        private final LayoutInflater mInflater;

        PopupAdapter(Context ctx) {
            super(ctx, R.layout.item_popup);
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Inflates only when no recycled row is given.
            if (view == null) {
                view = mInflater.inflate(R.layout.item_popup, parent, false);
            }
            PopupItem item = getItem(position);
            ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
            TextView title = (TextView) view.findViewById(android.R.id.text1);
            title.setText(item.getTitle());
            // Icon resource 0 means no icon. GONE removes the icon's space, and both branches set
            // visibility because a recycled row may keep the state of another item.
            if (item.getIconRes() != 0) {
                icon.setImageResource(item.getIconRes());
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
