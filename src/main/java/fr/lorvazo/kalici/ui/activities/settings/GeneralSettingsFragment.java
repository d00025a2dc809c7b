/*
 * Shows the general preferences and builds the date-format list at run time. Each choice is
 * labelled with the current time formatted in its pattern and stores the pattern itself as its
 * value. On every change, the summary is rebuilt by formatting the current time with the newly
 * chosen pattern. A premium check enables or disables the pattern-list entry.
 */
package fr.lorvazo.kalici.ui.activities.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.tagging.ScreenName;
import fr.lorvazo.kalici.api.tagging.TagManager;
import fr.lorvazo.kalici.billing.PremiumUserListener;
import fr.lorvazo.kalici.billing.PremiumUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GeneralSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
	/**
	 * Public constant that is also the first entry value and the default set on the date-format
	 * preference.
	 */
	public static final String DEFAULT_DATE_FORMAT = "dd/MM/yy H:mm";
	private static final String[] DATE_PATTERN = {
		DEFAULT_DATE_FORMAT, "dd/MM/yyyy", "EEEE dd MMMM", "MM/dd/yyyy", "yyyy/dd/MM", "EEEE, MMMM dd"
		
	};
	private ListPreference mDateFormatPref;

	public GeneralSettingsFragment() { }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager.setDefaultValues(getActivity(), R.xml.general_preferences, false);
		addPreferencesFromResource(R.xml.general_preferences);

		mDateFormatPref = (ListPreference) findPreference("format_date");
		Date current = new Date();
		current.setTime(System.currentTimeMillis());
		// Labels are built in DATE_PATTERN order, so entries and entry values line up index by
		// index.
		final String[] items = new String[DATE_PATTERN.length];
		for(int i = 0; i < DATE_PATTERN.length; i++) {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN[i]);
			items[i] = sdf.format(current);
		}
		mDateFormatPref.setEntries(items);
		mDateFormatPref.setEntryValues(DATE_PATTERN);
		// Set after the XML is loaded, so setDefaultValues above does not use this default.
		mDateFormatPref.setDefaultValue(DEFAULT_DATE_FORMAT);
		mDateFormatPref.setOnPreferenceChangeListener(this);
		
		 // Premium users get the pattern preference enabled with the pattern list title; others
		 // get it disabled with a "PREMIUM : " prefix.
		 PremiumUtils.isPremiumUser(getActivity(), new PremiumUserListener() {
		        Preference patternPref = findPreference("pattern");
		        @Override
		        public void yes(final String purchaseData) {
		            patternPref.setEnabled(true);
		            patternPref.setTitle(R.string.pattern_list);
		        }

		        @Override
		        public void no() {
		            patternPref.setEnabled(false);
		            patternPref.setTitle("PREMIUM : " + patternPref.getTitle());
		        }
		    });
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		TagManager.get(ScreenName.SETTINGS_GENERAL).send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if(preference.getKey().equals("format_date")) {
			SimpleDateFormat sdf = new SimpleDateFormat((String) newValue);
			Date current = new Date();
			current.setTime(System.currentTimeMillis());
			preference.setSummary(sdf.format(current));
		}

		return true;
	}
}
