/*
 * Edits one stored account through a preference screen. onCreate loads the preference XML and
 * reads the account and its list position from the fragment arguments. It pushes each account
 * value into its preference through the on...Changed methods, and only after that registers one
 * AccountPrefChange listener for all five preferences. Each change is written into mAccount,
 * placed at that position in the shared account list and saved, and the widget is refreshed from
 * the account rather than by the framework. The remove action deletes the account and restarts the
 * main activity in a fresh task.
 */
package fr.lorvazo.kalici.ui.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxRpc;
import fr.lorvazo.kalici.api.tagging.ScreenName;
import fr.lorvazo.kalici.api.tagging.TagManager;
import fr.lorvazo.kalici.billing.PremiumUserListener;
import fr.lorvazo.kalici.billing.PremiumUtils;
import fr.lorvazo.kalici.models.freebox.FbxAccounts;
import fr.lorvazo.kalici.services.NotificationDownloadsService;
import fr.lorvazo.kalici.ui.activities.MainActivity;

public class AccountSettingsFragment extends PreferenceFragment {
	/**
	 * Account being edited, read from the "account" argument. The listener changes it and writes
	 * it back into the shared list at the given position.
	 */
	private FbxAccounts.Account mAccount;

	private EditTextPreference mAccountName;
	private ListPreference mLocalRefreshInterval;
	private ListPreference mDistantRefreshInterval;
	private ListPreference mNbRecentLocations;

	private CheckBoxPreference mLocalShowDl;
	private String mSettings;

	public AccountSettingsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Applies the XML defaults only if they were never applied before (the false argument), so
		// values already stored are kept.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.accounts_preferences, false);

		addPreferencesFromResource(R.xml.accounts_preferences);

		mAccount = getArguments().getParcelable("account");
		
		mAccountName = (EditTextPreference) findPreference("account_name");
		mLocalRefreshInterval = (ListPreference) findPreference("refresh_interval_local");
		mDistantRefreshInterval = (ListPreference) findPreference("refresh_interval_distant");
		mNbRecentLocations = (ListPreference) findPreference("nb_recent_locations");
		mLocalShowDl = (CheckBoxPreference) findPreference("show_download_local");

		// Initialisation des valeurs 
		onAccountNameChanged();
		onLocalRefreshIntChanged();
		onDistantRefreshIntChanged();
		onLocalShowDlChanged();
		onNbRecentLocationIntChanged();

		// Après, on enregistre les listener
		AccountPrefChange onPreferenceChangeListener = new AccountPrefChange(
				getActivity(), getArguments().getInt("position"));
		// One listener instance handles all five preferences and dispatches on preference key. The
		// "position" argument is the list index it replaces on every change.
		mAccountName.setOnPreferenceChangeListener(onPreferenceChangeListener);
		mLocalRefreshInterval.setOnPreferenceChangeListener(onPreferenceChangeListener);
		mDistantRefreshInterval.setOnPreferenceChangeListener(onPreferenceChangeListener);
		mNbRecentLocations.setOnPreferenceChangeListener(onPreferenceChangeListener);
		mLocalShowDl.setOnPreferenceChangeListener(onPreferenceChangeListener);
		
		// The premium result toggles the add_dl preference: premium users get it enabled with the
		// download notification title, others get it disabled with a "PREMIUM : " prefix. The
		// preference is looked up when the anonymous listener is constructed, before isPremiumUser
		// is called.
		PremiumUtils.isPremiumUser(getActivity(), new PremiumUserListener() {
	        Preference addDl = findPreference("add_dl");
            @Override
            public void yes(final String purchaseData) {
                addDl.setEnabled(true);
                addDl.setTitle(R.string.download_notification);
            }

            @Override
            public void no() {
                addDl.setEnabled(false);
                addDl.setTitle("PREMIUM : " + addDl.getTitle());
            }
        });
		
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.settings_account, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Removes the account from the stored accounts and clears the preference screen. It then
		// finishes this activity and starts the main activity in a new task that clears the old
		// one, passing -1 as the third argument.
		if(item.getItemId() == R.id.action_remove) {
			FreeboxRpc.getAccounts().removeAccount(getActivity(), mAccount);
			Toast.makeText(getActivity(), R.string.account_removed, Toast.LENGTH_SHORT).show();
			setPreferenceScreen(null);
			getActivity().finish();
            MainActivity.startActivity(getActivity(), 
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, -1);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		TagManager.get(ScreenName.SETTINGS_ACCOUNT).send(new HitBuilders.ScreenViewBuilder().build());
	}
	

	/**
	 * Copies newValue into the account field that matches the preference key, then calls the
	 * matching on...Changed method to refresh the widget and apply side effects. List preferences
	 * deliver strings, so numeric fields go through Integer.valueOf, which throws
	 * NumberFormatException for a non-numeric entry value. The checkbox delivers a Boolean.
	 */
	public class AccountPrefChange implements Preference.OnPreferenceChangeListener {

		private Context mContext;
		int position;

		public AccountPrefChange(Context ctx, int pos) {
			mContext = ctx;
			position = pos;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference.getKey().equals("account_name")) {
				mAccount.name = (String) newValue;
				onAccountNameChanged();
			} else 	if (preference.getKey().equals("refresh_interval_distant")) {
				mAccount.distantUpdateInterval = Integer.valueOf((String) newValue);
				onDistantRefreshIntChanged();
			} else if (preference.getKey().equals("refresh_interval_local")) {
				mAccount.localUpdateInterval = Integer.valueOf((String) newValue);
				onLocalRefreshIntChanged();
			} else if (preference.getKey().equals("show_download_local")) {
				mAccount.localShowNotif = (Boolean) newValue;
				onLocalShowDlChanged();
			} else if (preference.getKey().equals("nb_recent_locations")) {
				mAccount.nbRecentLocations = Integer.valueOf((String) newValue);
				onNbRecentLocationIntChanged();
			}
			// Runs for every key, including one that matches no branch, and then rewrites the list
			// and saves it.
			FreeboxRpc.getAccounts().accounts.set(position, mAccount);
			FreeboxRpc.getAccounts().save(mContext);
			// Returning false stops the framework from storing newValue itself. The displayed
			// value has already been set from mAccount by the on...Changed call.
			return false;
		}
	}

	/**
	 * Keeps the checkbox and the download notification schedule in line with the account:
	 * schedules when enabled and cancels when disabled. onCreate also calls it, so opening the
	 * screen schedules or cancels as well.
	 */
	public void onLocalShowDlChanged() {
		mLocalShowDl.setChecked(mAccount.localShowNotif);
		if (mAccount.localShowNotif) {
			NotificationDownloadsService.scheduleNotificationDownloads(getActivity());
		} else {
			NotificationDownloadsService.cancelRefreshDownloads(getActivity());
		}
	}

	/**
	 * Selects the entry whose value equals the interval as a string and shows that entry's label
	 * as the summary. If no entry matches, getEntry returns null and the summary is cleared.
	 */
	public void onDistantRefreshIntChanged() {
		mDistantRefreshInterval.setValue(String.valueOf(mAccount.distantUpdateInterval));
		mDistantRefreshInterval.setSummary(mDistantRefreshInterval.getEntry());
	}

	public void onLocalRefreshIntChanged() {
		mLocalRefreshInterval.setValue(String.valueOf(mAccount.localUpdateInterval));
		mLocalRefreshInterval.setSummary(mLocalRefreshInterval.getEntry());
	}

	/**
	 * Reads through getNbRecentLocation rather than the nbRecentLocations field that the listener
	 * writes.
	 */
	public void onNbRecentLocationIntChanged() {
		mNbRecentLocations.setValue(String.valueOf(mAccount.getNbRecentLocation()));
		mNbRecentLocations.setSummary(mNbRecentLocations.getEntry());
	}

	/**
	 * Also puts the account name in the action bar, so a rename shows there at once.
	 */
	public void onAccountNameChanged() {
		getActivity().getActionBar().setTitle(mAccount.name);
		mAccountName.setText(mAccount.name);
		mAccountName.setSummary(mAccount.name);
	}
}
