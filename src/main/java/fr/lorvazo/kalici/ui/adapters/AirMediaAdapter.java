package fr.lorvazo.kalici.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import fr.lorvazo.kalici.models.freebox.AirMediaReceiver;

import java.util.List;

/**
 * Lists the AirMedia receivers, one row per receiver showing its name.
 */
public class AirMediaAdapter extends ArrayAdapter<AirMediaReceiver> {

    public AirMediaAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    /**
     * Replaces the receivers shown.
     */
    public void setData(List<AirMediaReceiver> receivers) {
        setNotifyOnChange(false);
        clear();
        if (receivers != null) {
            addAll(receivers);
        }
        notifyDataSetChanged();
    }
}
