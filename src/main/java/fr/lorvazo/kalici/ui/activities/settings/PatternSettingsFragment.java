/*
 * Lists the download patterns held by the KaliciPattern instance and lets the user add them
 * through a dialog or remove them by swiping. The adapter works on a copy of the patterns, so each
 * add or removal is applied to both the adapter and the instance. An action-bar switch shows the
 * stored USE_PATTERN flag and calls KaliciClearName.enable or disable on change, and
 * KaliciClearName.reload runs on every pause. mDownloadPattern and mAdapter are set in
 * onActivityCreated, before any dialog or swipe callback uses them.
 */
package fr.lorvazo.kalici.ui.activities.settings;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import fr.lorvazo.kalici.KaliciApplication;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.models.KaliciPattern;
import fr.lorvazo.kalici.ui.adapters.PatternAdapter;
import fr.lorvazo.kalici.ui.dialogs.AddPatternDialog;
import fr.lorvazo.kalici.ui.listeners.NoticeDialogListener;
import fr.lorvazo.kalici.ui.views.SwipeDismissListViewTouchListener;
import fr.lorvazo.kalici.utils.KaliciClearName;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class PatternSettingsFragment extends ListFragment implements NoticeDialogListener {
    /**
     * Assigned in onActivityCreated. The dialog and swipe callbacks use it, so they depend on that
     * method having run.
     */
    private KaliciPattern mDownloadPattern;
    private PatternAdapter mAdapter;
    private SwipeDismissListViewTouchListener mTouchListener;

    public PatternSettingsFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().getActionBar().setTitle(R.string.pattern_list);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pattern_settings, null);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_pattern_settings, menu);
        // The switch sits inside the action view of the myswitch menu item, so it can only be
        // found after the menu is inflated. Its initial state is the stored USE_PATTERN flag,
        // false when unset.
        Switch toggle = (Switch) menu.findItem(R.id.myswitch).getActionView().findViewById(R.id.switchForActionBar);
        boolean state = SharedPreferencesUtils.get(KaliciApplication.getAppContext(), 
                SharedPreferencesUtils.PreferencesKey.USE_PATTERN, false);
        toggle.setChecked(state);
        toggle.setOnCheckedChangeListener(onCheckedChangeListener);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the add action, which shows AddPatternDialog. This fragment
        // handles the dialog's positive result in onDialogPositiveClick.
        boolean intercept = false;
        if(item.getItemId() == R.id.action_add_pattern) {
            FragmentManager fm = getActivity().getFragmentManager();
            DialogFragment dialog = AddPatternDialog.newInstance();
            dialog.show(fm, AddPatternDialog.class.getSimpleName());
            intercept = true;
        }
        return intercept;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mDownloadPattern = KaliciPattern.getInstance();
        // Copied into a new list so that adapter changes do not touch the instance's collection;
        // the two are kept in step by hand.
        List<String> patterns = new ArrayList<String>(mDownloadPattern.getPatterns());
        mAdapter = new PatternAdapter(getActivity(), patterns);
        setListAdapter(mAdapter);
        
        mTouchListener = new SwipeDismissListViewTouchListener(getListView(),
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        // Every row may be swiped away.
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        // Positions arrive sorted from highest to lowest, so removing one does not
                        // shift the index of any position still to be removed.
                        for (int position : reverseSortedPositions) {
                            String item = mAdapter.getItem(position);
                            Log.d("PatternSettingsFragment", "onDismiss:: remove item " + item);
                            mAdapter.remove(item);
                            mDownloadPattern.remove(item);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });
        getListView().setOnTouchListener(mTouchListener);
        // Setting this scroll listener is required to ensure that during ListView scrolling,
        // we don't look for swipes.
        getListView().setOnScrollListener(mTouchListener.makeScrollListener());
    }

    
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
	    // When the fragment is detached getActivity returns null and the result is ignored.
	    // Dialogs other than AddPatternDialog are also ignored.
	    Activity a = getActivity();
		if(a != null && dialog instanceof AddPatternDialog) {
		    String newPattern = ((AddPatternDialog) dialog).getNewName();
		    mDownloadPattern.add(newPattern);
		    mAdapter.add(newPattern);
		    mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Cancelling the dialog changes nothing.
	 */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
	}
	
	@Override 
	public void onPause() {
		super.onPause();
		// Called on every pause, so KaliciClearName reloads after any edits made on this screen.
		KaliciClearName.reload();
	}

    /**
     * Initialized as a field, so the listener exists before onCreateOptionsMenu attaches it. It
     * only calls KaliciClearName; this code does not write USE_PATTERN back.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked)
                KaliciClearName.enable();
            else 
                KaliciClearName.disable();
        }
    };
}
