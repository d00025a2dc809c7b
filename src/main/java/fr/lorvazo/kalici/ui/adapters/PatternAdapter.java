package fr.lorvazo.kalici.ui.adapters;

import android.app.Activity;
import android.widget.ArrayAdapter;

import fr.lorvazo.kalici.R;

import java.util.List;

/**
 * One text row per download pattern. Rows hold no clickable child, so they can be swiped away.
 */
public class PatternAdapter extends ArrayAdapter<String> {

    public PatternAdapter(Activity ctx, List<String> patterns) {
        super(ctx, R.layout.item_pattern, patterns);
    }
}
