/*
 * Renders file-listing entries as ListView rows with a name, a second line and an icon. The second
 * line shows the item count for directories and the formatted size for files. Rows checked in the
 * parent ListView show a selection icon instead of the folder or extension icon. Each icon carries
 * its row position as a tag plus the single click listener given at construction, so that listener
 * can tell which row was tapped. setData replaces the whole contents.
 */
package fr.lorvazo.kalici.ui.adapters;

import android.content.Context;
import android.text.format.Formatter;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.models.freebox.files.FileInfo;
import fr.lorvazo.kalici.utils.FileUtils;

import java.util.ArrayList;

public class BrowserAdapter extends ArrayAdapter<FileInfo> {

    /**
     * One listener is shared by every row icon, and it identifies the row by reading the icon's
     * Integer tag.
     */
    private final View.OnClickListener mOnIconClickListener;

    public BrowserAdapter(Context context, int resource, View.OnClickListener onIconClickListener) {
        super(context, resource);
        mOnIconClickListener = onIconClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Rows are inflated once with their child views cached in a Holder tag, and recycled rows
        // reuse that holder.
        if(convertView == null) {
            convertView = View.inflate(getContext(), R.layout.browser_list_item, null);
            holder = new Holder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.tv = (TextView) convertView.findViewById(android.R.id.text1);
            holder.tv2 = (TextView) convertView.findViewById(android.R.id.text2);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        FileInfo fileInfo = getItem(position);
        boolean selected = false;
        // Selection comes from the ListView's checked positions, where a position with no entry
        // reads as false; any other kind of parent never shows a selection.
        if (parent instanceof ListView) {
            ListView lv = (ListView) parent;
            SparseBooleanArray sp = lv.getCheckedItemPositions();
            selected = sp.get(position);
        }

        holder.tv.setText(fileInfo.name);
        if("dir".equals(fileInfo.type)) {
            // Files and folders are summed, so 3 files and 2 folders display "5 items".
            holder.tv2.setText((fileInfo.fileCount + fileInfo.folderCount) + " items");
            if(!selected) {
                holder.icon.setImageResource(R.drawable.ic_browser_folder);
            } else {
                holder.icon.setImageResource(R.drawable.ic_browser_selected);
            }
        } else {
            // A negative size is shown as the in-progress text instead of a formatted size.
            if (fileInfo.size < 0) {
                holder.tv2.setText(R.string.in_progress);
            } else {
                holder.tv2.setText(Formatter.formatFileSize(getContext(), fileInfo.size));
            }

            if(!selected) {
                holder.icon.setImageResource(FileUtils.getResIconExt(fileInfo.name));
            } else {
                holder.icon.setImageResource(R.drawable.ic_browser_selected);
            }
        }
        // The position tag is rewritten on every bind because a recycled icon would otherwise
        // still report an earlier row.
        holder.icon.setTag(position);
        holder.icon.setOnClickListener(mOnIconClickListener);
        return convertView;
    }

    /**
     * Set data in that adapter by clear/addAll method
     * @param files input ArrayList<FileInfo>
     */
    public void setData(ArrayList<FileInfo> files) {
        // The list is cleared first, so a null list leaves the adapter empty.
        clear();
        if (files != null) {
            addAll(files);
        }
        notifyDataSetChanged();
    }

    private static class Holder {
        ImageView icon;
        TextView tv, tv2;
    }
}
