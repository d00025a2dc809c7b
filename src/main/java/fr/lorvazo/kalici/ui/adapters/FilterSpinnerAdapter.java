package fr.lorvazo.kalici.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.models.freebox.download.Download;

import java.util.List;

/**
 * Download status filters for the action-bar list navigation. Each row shows the localized status
 * label with the status icon on its left, both in the closed spinner and in the dropdown; the
 * label is the same text the downloads list filters on.
 */
public class FilterSpinnerAdapter extends ArrayAdapter<Download.DownloadStatus> {

    public FilterSpinnerAdapter(Context ctx, List<Download.DownloadStatus> statuses) {
        super(ctx, R.layout.item_filter_spinner, statuses);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, (TextView) super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, (TextView) super.getDropDownView(position, convertView, parent));
    }

    private View bind(int position, TextView text) {
        Download.DownloadStatus status = getItem(position);
        text.setText(getContext().getString(status.getResName()));
        text.setCompoundDrawablesWithIntrinsicBounds(status.getIconRes(), 0, 0, 0);
        return text;
    }
}
