/*
 * Backs an expandable navigation drawer. Each group is a header string, and its children are
 * looked up in a map keyed by that same string. Group views pick an icon from the group's
 * position, and the feed group also shows an unread count that updateNbUnreadRssItem sets and
 * redraws. Child views show a disk partition's label and free space, a feed's title and unread
 * count, or a plain name, again chosen by group position. The order of the header list must
 * therefore match the position constants.
 */
package fr.lorvazo.kalici.ui.adapters;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.models.NavDrawerModel;

import java.util.HashMap;
import java.util.List;

public class NavigationDrawerAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<String> mListDataHeader; // header titles

    /**
     * Children per header title. The map given to the constructor is kept and changed in place by
     * addChildToGroup, so the caller and adapter share it.
     */
    private HashMap<String, List<NavDrawerModel>> mListDataChild;

    /**
     * Group positions tested in getGroupView and getChildView. NAV_DEBUG_POS and NAV_CONF_POS
     * share position 4, whose group gets the launcher icon.
     */
    public static final int NAV_DL_POS = 0;
    public static final int NAV_PART_DISK_POS = 1;
    public static final int NAV_FEED_POS = 2;
    public static final int NAV_PREMIUM_POS = 3;
    public static final int NAV_DEBUG_POS = 4;
    public static final int NAV_CONF_POS = 4;
    public static final int NAV_STATE_POS = 5;

    /**
     * Unread feed item count shown on the feed header; -1 means no count has been given yet, and
     * the header then shows none.
     */
    private int nbUnreadRssItem = -1;

    public NavigationDrawerAdapter(Context context,
                                   List<String> listDataHeader,
                                   HashMap<String, List<NavDrawerModel>> listChildData) {
        mContext = context;
        mListDataHeader = listDataHeader;
        mListDataChild = listChildData;
    }

    @Override
    public int getGroupCount() {
        return mListDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<NavDrawerModel> list = mListDataChild.get(mListDataHeader.get(groupPosition));
        // A header with no entry in the map has zero children rather than failing.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mListDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this expects a list to exist for the header.
        return mListDataChild.get(mListDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // IDs are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.nav_drawer_group, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        TextView value = (TextView) convertView
                .findViewById(android.R.id.text2);
        // Cleared first because the view may be recycled from the feed header and still show its
        // count.
        value.setText("");
        lblListHeader.setText(headerTitle);

        if (groupPosition == NAV_DL_POS) {
            //Download
            lblListHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_navdrawer_dl, 0, 0, 0);
        } else if (groupPosition == NAV_PART_DISK_POS) {
            //Disk
            lblListHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_browser_folder, 0, 0, 0);
        } else if (groupPosition == NAV_FEED_POS) {
            //Feed
            lblListHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_feed, 0, 0, 0);
            // For example, after updateNbUnreadRssItem(7) the feed header shows "7".
            if (nbUnreadRssItem != -1) {
                value.setText("" + nbUnreadRssItem);
            }
        } else if (groupPosition == NAV_PREMIUM_POS) {
            //Premium
            lblListHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_premium, 0, 0, 0);
        } else if (groupPosition == NAV_CONF_POS) {
                //Debug
                lblListHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_launcher, 0, 0, 0);
        } else {
            // Groups from position 5 on, such as NAV_STATE_POS, get no icon; the zeros also clear
            // any icon left on a recycled view.
            lblListHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder h;
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.nav_drawer_item, null);
                h = new ChildHolder();
                h.text = (TextView) convertView.findViewById(android.R.id.text1);
                h.size = (TextView) convertView.findViewById(android.R.id.text2);
                convertView.setTag(h);
            } else {
                h = (ChildHolder) convertView.getTag();
            }

            NavDrawerModel item = (NavDrawerModel) getChild(groupPosition, childPosition);

        // What a child row shows depends on which model field that group's children fill:
        // diskPartition for disks, dlFeed for feeds, and name otherwise.
        if (groupPosition == NAV_PART_DISK_POS) {
                h.text.setText(item.diskPartition.label);
                // The platform Formatter prints the free space in readable units for the current
                // locale.
                h.size.setText(Formatter.formatFileSize(mContext, item.diskPartition.freeBytes));
            } else if (groupPosition == NAV_FEED_POS) {
                h.text.setText(item.dlFeed.title);
                h.size.setText(String.valueOf(item.dlFeed.nb_unread));
            } else {
                h.text.setText(item.name);
            }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    static class ChildHolder {
        public TextView text;
        public TextView size;
    }

    /**
     * Set the children of the given group
     */
    public void addChildToGroup(String groupName, List<NavDrawerModel> datas) {
        // Replaces any list already stored under that name. The adapter is not notified here, so
        // the drawer shows the change on its next notifyDataSetChanged.
        mListDataChild.put(groupName, datas);
    }

    /**
     * Download quantity is currently not displayed, so this does nothing
     */
    public void updateDlQuantity() {
    }

    public void updateNbUnreadRssItem(int nbItems) {
        // Notifying makes the list redraw its group views, so the new count appears in the feed
        // header.
        nbUnreadRssItem = nbItems;
        notifyDataSetChanged();
    }
}
