package fr.lorvazo.kalici.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.lorvazo.kalici.R;

import java.util.List;

/**
 * Download destinations for the add-download spinner: clear folder paths, then the "browse" label
 * as the last item, which carries a folder icon. The caller's list is the backing list, so items
 * inserted here are seen in it too.
 */
public class DestinationSpinnerAdapter extends ArrayAdapter<String> {

    private final LayoutInflater mInflater;
    private int mDropDownResource = R.layout.item_destination_spinner;

    public DestinationSpinnerAdapter(Activity ctx, List<String> items) {
        super(ctx, R.layout.item_destination_spinner, items);
        mInflater = LayoutInflater.from(ctx);
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        mDropDownResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, R.layout.item_destination_spinner);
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

        text.setText(getItem(position));
        // Only the last item, "browse", opens the folder browser.
        int icon = position == getCount() - 1 ? R.drawable.ic_browser_folder : 0;
        text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        return view;
    }
}
