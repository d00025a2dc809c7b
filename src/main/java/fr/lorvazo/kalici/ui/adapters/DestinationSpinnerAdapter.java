package fr.lorvazo.kalici.ui.adapters;

import android.app.Activity;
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

    public DestinationSpinnerAdapter(Activity ctx, List<String> items) {
        super(ctx, R.layout.item_destination_spinner, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setIcon(position, (TextView) super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setIcon(position, (TextView) super.getDropDownView(position, convertView, parent));
    }

    private View setIcon(int position, TextView text) {
        // Only the last item, "browse", opens the folder browser.
        int icon = position == getCount() - 1 ? R.drawable.ic_browser_folder : 0;
        text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        return text;
    }
}
