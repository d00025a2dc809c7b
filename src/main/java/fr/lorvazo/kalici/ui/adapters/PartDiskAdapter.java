/*
 * Shows one row per partition, with its label over a "free of total" size line. Rows are recycled
 * through a holder kept in the view's tag, so each new row looks up its two text views once.
 * setData swaps the whole list behind a single change notification.
 */
package fr.lorvazo.kalici.ui.adapters;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.models.freebox.DiskPartition;

import java.util.List;

/**
 * Lists the disk partitions of the box: label, then free space out of the total.
 */
public class PartDiskAdapter extends ArrayAdapter<DiskPartition> {

    public PartDiskAdapter(Context context) {
        super(context, R.layout.item_part_disk);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A null convertView means no row is available for reuse, so a new row is inflated and its
        // holder is attached. A reused row always comes from this method, so its tag is a Holder.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.item_part_disk, null);
            holder = new Holder();
            holder.label = (TextView) convertView.findViewById(android.R.id.text1);
            holder.size = (TextView) convertView.findViewById(android.R.id.text2);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        DiskPartition diskPart = getItem(position);
        holder.label.setText(diskPart.label);
        // Both byte counts are turned into readable sizes before being put into the string
        // resource. Free space comes first and the total second, matching the resource's argument
        // order.
        holder.size.setText(getContext().getString(R.string.part_disk_free,
                Formatter.formatFileSize(getContext(), diskPart.freeBytes),
                Formatter.formatFileSize(getContext(), diskPart.totalBytes)));
        return convertView;
    }

    /**
     * Replaces the partitions shown. A null list (the box answered without a result) empties it.
     */
    public void setData(List<DiskPartition> partitions) {
        // Turning notifications off stops clear and addAll from each redrawing the list.
        // notifyDataSetChanged then sends one update and turns automatic notifying back on.
        setNotifyOnChange(false);
        clear();
        if (partitions != null) {
            addAll(partitions);
        }
        notifyDataSetChanged();
    }

    private static class Holder {
        TextView label, size;
    }
}
