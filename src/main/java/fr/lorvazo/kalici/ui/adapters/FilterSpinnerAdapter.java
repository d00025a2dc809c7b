package fr.lorvazo.kalici.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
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

    private final LayoutInflater mInflater;
    private int mDropDownResource = R.layout.item_filter_spinner;

    public FilterSpinnerAdapter(Context ctx, List<Download.DownloadStatus> statuses) {
        super(ctx, R.layout.item_filter_spinner, statuses);
        mInflater = LayoutInflater.from(ctx);
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        mDropDownResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, R.layout.item_filter_spinner);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, mDropDownResource);
    }

    /**
     * The row is either a TextView itself or holds one with id android:id/text1.
     */
    private View bindView(int position, View convertView, ViewGroup parent, int resource) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(resource, parent, false);
        }
        TextView text = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(android.R.id.text1);

        Download.DownloadStatus status = getItem(position);
        text.setText(getContext().getString(status.getResName()));
        text.setCompoundDrawablesWithIntrinsicBounds(status.getIconRes(), 0, 0, 0);
        return view;
    }
}
