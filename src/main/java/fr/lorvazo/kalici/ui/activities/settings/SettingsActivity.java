/*
 * Builds a preference-header screen with a general entry, one entry per account returned by
 * FreeboxRpc.getAccounts(), and an about entry showing the app version, each opening its own
 * settings fragment. isValidFragment limits which fragment classes a header may launch, and that
 * list also includes the pattern fragment. The activity wraps its context with Calligraphy and
 * sends a settings screen view through TagManager on each resume. It also forwards positive clicks
 * from an add-pattern dialog to the PatternSettingsFragment currently shown in the preference
 * pane.
 */
package fr.lorvazo.kalici.ui.activities.settings;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxRpc;
import fr.lorvazo.kalici.api.tagging.ScreenName;
import fr.lorvazo.kalici.api.tagging.TagManager;
import fr.lorvazo.kalici.models.freebox.FbxAccounts;
import fr.lorvazo.kalici.ui.dialogs.AddPatternDialog;
import fr.lorvazo.kalici.ui.listeners.NoticeDialogListener;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, NoticeDialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CalligraphyConfig.initDefault(null);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        // Up closes the activity by finishing it instead of navigating to a parent, and the item
        // is still passed to the superclass afterwards.
        if(id == android.R.id.home) {
            finish();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {

        Log.i("", "onBuildHeaders");

        Header header;

        // The general header uses the same bundle for extras and fragment arguments, so its
        // fragment reads "settings" = "general" from its arguments.
        header = new Header();
        header.id = 2131165378L;
        header.fragment = GeneralSettingsFragment.class.getName();
        header.titleRes = R.string.general_setting_title;
        header.summaryRes = R.string.general_settings_summary;
        Bundle bundle = new Bundle(1);
        bundle.putString("settings", "general");
        header.extras = bundle;
        header.fragmentArguments = bundle;
        target.add(header);

        // One header is added per account, in list order, and each account fragment receives its
        // list index as "position" and the account itself as a parcelable under "account".
        FbxAccounts accounts = FreeboxRpc.getAccounts();
        for (int i = 0; i < accounts.accounts.size(); i++) {
            FbxAccounts.Account account = accounts.accounts.get(i);
            header = new Header();
            header.id = account.id;
            header.fragment = AccountSettingsFragment.class.getName();
            header.title = account.name;
            // The summary shows the account's IPv4 value when a status is present, and "N/A"
            // otherwise.
            header.summary = account.status != null ? account.status.ipv4 : "N/A";
            bundle = new Bundle(2);
            bundle.putInt("position", i);
            bundle.putParcelable("account", account);
            header.extras = bundle;
            header.fragmentArguments = bundle;
            target.add(header);
        }

        final PackageManager pm = getPackageManager();
        String packageName = getPackageName();
        // These fallbacks stay in the about summary if a package lookup throws
        // NameNotFoundException.
        String versionName = "1.0";
        int versionCode = 1;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) { }
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) { }


        final Header about = new Header();
        about.id = 666L;
        about.fragment = AboutSettingsFragment.class.getName();
        about.title = getString(R.string.about);
        // For example, versionName "1.0" and versionCode 1 give the summary "Version 1.0 (1)".
        about.summary = "Version " + versionName + " (" + versionCode + ")";
        bundle = new Bundle();
        about.extras = bundle;
        about.fragmentArguments = bundle;
        target.add(about);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity checks this before it creates a header's fragment, and only these
        // four class names pass, so any new settings fragment class must be added here or it will
        // be rejected.
        return GeneralSettingsFragment.class.getName().equals(fragmentName)
                || AccountSettingsFragment.class.getName().equals(fragmentName)
                || AboutSettingsFragment.class.getName().equals(fragmentName)
                || PatternSettingsFragment.class.getName().equals(fragmentName);
    }

    /**
     * Wraps the base context so Calligraphy fonts are applied.
     * @param newBase Context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        // The screen-view hit is sent on every resume, so coming back from a sub-screen or another
        // app counts as another view.
        TagManager.get(ScreenName.SETTINGS).send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences shared, String key) {
        Log.i("", "key:" + key);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if(dialog instanceof AddPatternDialog) {
            ((AddPatternDialog) dialog).getNewName();

            // Have to get PatternSettingsFragment and call
            // onDialogPositiveClick() from it.
            FragmentManager fm = getFragmentManager();
            // The fragment in the preference pane is looked up by the platform's "prefs" view id,
            // resolved at runtime from system resources. If that pane holds some other fragment,
            // nothing is forwarded.
            int id = Resources.getSystem().getIdentifier("prefs", "id", "android");
            Fragment f = fm.findFragmentById(id);
            if(f instanceof PatternSettingsFragment) {
                ((PatternSettingsFragment) f).onDialogPositiveClick(dialog);
            }
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) { }

}
