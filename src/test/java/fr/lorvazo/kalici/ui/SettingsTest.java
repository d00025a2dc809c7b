/*
 * Drives the settings screens opened from MainActivity's menu and checks that choices made there
 * reach the rest of the app: the date in download details, the patterns that clean download names,
 * the account's settings, account removal and the about page. Robolectric only records started
 * activities, so each SettingsActivity is built from the intent the previous screen started, and
 * next keeps the last controller in screen so a test can take it through pause, stop and destroy.
 * Preferences are found by key in the list of the fragment a screen shows.
 */
package fr.lorvazo.kalici.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.app.Fragment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.StoreStandInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import fr.lorvazo.kalici.Await;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.models.KaliciPattern;
import fr.lorvazo.kalici.models.freebox.download.Download;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;
import fr.lorvazo.kalici.api.freebox.FreeboxRpc;
import fr.lorvazo.kalici.models.freebox.FbxAccounts;
import fr.lorvazo.kalici.ui.activities.LoginActivity;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import fr.lorvazo.kalici.ui.activities.download.details.DownloadDetailsActivity;
import fr.lorvazo.kalici.ui.activities.settings.SettingsActivity;
import phone.Phone;

import static fr.lorvazo.kalici.Screen.answer;
import static fr.lorvazo.kalici.Screen.swipe;
import static fr.lorvazo.kalici.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The settings screen last opened. */
    private ActivityController<SettingsActivity> screen;

    @Test
    public void dateFormatChosenIsTheOneDownloadDetailsUse() {
        Await.associated();
        MainActivity main = (MainActivity) Await.launched();
        // Header 0 opens the general settings.
        Activity general = header(settings(main), 0);

        ListView prefs = (ListView) shown(general).getView().findViewById(android.R.id.list);
        // The first preference opens a choice dialog, where item 1 is picked.
        shadowOf(prefs).performItemClick(0);
        Phone.settle(100);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Phone.settle(100);

        ListView downloads = (ListView) main.findViewById(android.R.id.list);
        // More than one row, so row 1 exists for the click.
        Await.until(() -> downloads.getVisibility() == View.VISIBLE && downloads.getChildCount() > 1);
        shadowOf(downloads).performItemClick(1);
        Intent details = shadowOf(main).getNextStartedActivity();
        Activity d = Robolectric.buildActivity(DownloadDetailsActivity.class, details).setup().get();
        Phone.settle(300);
        // created_ts is in seconds, hence the factor of 1000; dd/MM/yyyy is the format the choice
        // above must give.
        long created = Phone.box.download(Phone.box.downloadId("Big.Buck.Bunny.1080p.x264")).get("created_ts").getAsLong();
        String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date(created * 1000));
        assertEquals(d.getString(R.string.added_the) + " " + date, text(d, R.id.date));
    }

    @Test
    public void patternsAreEditedAndCleanTheDownloadNames() {
        StoreStandInService.OWNED_PRODUCTS.add("premium");
        Await.associated();
        MainActivity main = (MainActivity) Await.launched();
        Activity general = header(settings(main), 0);
        // Waits until the pattern preference is enabled; premium is marked owned for that.
        Await.until(() -> ((PreferenceFragment) shown(general)).findPreference("pattern").isEnabled());
        // tap returns the intent it started, which next turns into the patterns screen.
        Activity patterns = next(general, tap(general, "pattern"));
        ListView list = (ListView) shown(patterns).getView().findViewById(android.R.id.list);
        // The list starts with four patterns.
        assertEquals(4, list.getCount());

        shadowOf(patterns).clickMenuItem(R.id.action_add_pattern);
        answer(R.id.pattern_name, "1080p");
        shadowOf(patterns).clickMenuItem(R.id.action_add_pattern);
        answer(R.id.pattern_name, "  ");
        // The blank name is refused, so the count goes from 4 to 5, not 6, with the new one last
        // at position 4.
        assertEquals(5, list.getCount());
        assertEquals("1080p", list.getItemAtPosition(4));

        swipe(list, 0); // FASTSUB
        // Swiping removes the pattern both from the list and from KaliciPattern.
        assertEquals(4, list.getCount());
        assertTrue(KaliciPattern.getInstance().getPatterns().contains("1080p"));
        assertTrue(!KaliciPattern.getInstance().getPatterns().contains("FASTSUB"));

        // The switch lives in the action bar, so it is found from the window's decor view.
        Switch toggle = (Switch) patterns.getWindow().getDecorView().findViewById(R.id.switchForActionBar);
        toggle.performClick();
        assertTrue(SharedPreferencesUtils.get(patterns, SharedPreferencesUtils.PreferencesKey.USE_PATTERN, false));
        swipe(list, 0); // HDTV, with the patterns in use
        screen.pause().stop().destroy(); // leaving the screen

        // A new MainActivity is launched to show names with the patterns in use.
        ListView downloads = (ListView) Await.launched().findViewById(android.R.id.list);
        Await.until(() -> downloads.getVisibility() == View.VISIBLE && downloads.getCount() > 5);
        // 1080p, added above, is gone from the first name; HDTV was removed before use, so it
        // stays in the second.
        assertEquals("Big Buck Bunny", rowName(downloads, "Big.Buck.Bunny.1080p.x264"));
        assertEquals("Tears of Steel 2012 HDTV", rowName(downloads, "Tears.of.Steel.2012.HDTV"));
    }

    @Test
    public void accountScreenRenamesAndSetsTheAccount() {
        StoreStandInService.OWNED_PRODUCTS.add("premium");
        Await.associated();
        // Header 1 opens the account screen, titled with the account's name.
        Activity account = header(settings((MainActivity) Await.launched()), 1);
        assertEquals("Freebox", account.getActionBar().getTitle());

        tap(account, "account_name");
        // android.R.id.edit is the name preference's text field.
        answer(android.R.id.edit, "Salon");
        // choose picks by dialog position; the saved values below show that 4 gives 5, 5 gives 60
        // and 3 gives 4.
        choose(account, "refresh_interval_local", 4);
        choose(account, "refresh_interval_distant", 5);
        choose(account, "nb_recent_locations", 3);
        Await.until(() -> ((PreferenceFragment) shown(account)).findPreference("show_download_local").isEnabled());
        tap(account, "show_download_local");

        assertEquals("Salon", account.getActionBar().getTitle());
        // The first account stored in the preferences carries every change.
        FbxAccounts.Account saved = SharedPreferencesUtils.getAccount(account).accounts.get(0);
        assertEquals("Salon", saved.name);
        assertEquals(5, saved.localUpdateInterval);
        assertEquals(60, saved.distantUpdateInterval);
        assertEquals(4, saved.nbRecentLocations);
        assertTrue(saved.localShowNotif);
    }

    @Test
    public void removingAnAccountRestartsOnTheOtherOneThenOnTheLoginScreen() {
        Await.associated();
        // Two accounts are linked, so removing one leaves the other.
        Await.associated();
        Activity first = header(settings((MainActivity) Await.launched()), 1);

        shadowOf(first).clickMenuItem(R.id.action_remove);
        assertEquals(first.getString(R.string.account_removed), ShadowToast.getTextOfLatestToast());
        assertTrue(first.isFinishing());
        // Removal restarts MainActivity, and restart checks the task flags of that start.
        MainActivity restarted = restart(first);
        assertEquals(1, FreeboxRpc.getAccounts().accounts.size());
        assertEquals("Freebox 1", FreeboxRpc.getAccounts().getCurrentAccount().name);
        assertTrue(!restarted.isFinishing());

        Activity last = header(settings(restarted), 1);
        shadowOf(last).clickMenuItem(R.id.action_remove);
        // With no account left, the restarted MainActivity finishes and starts LoginActivity.
        MainActivity empty = restart(last);
        Await.until(empty::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersionAndCreditsAndOpensALibrary() {
        Await.associated();
        Activity settings = settings((MainActivity) Await.launched());
        Activity about = header(settings, 2);

        View view = shown(about).getView();
        // The version line puts the app name, a line break, then the version.
        assertEquals("Kalici\nversion 1.0 (1)", text(view, android.R.id.text1));
        assertTrue(text(view, R.id.ui_name).endsWith("\nUX/UI"));
        ViewGroup container = (ViewGroup) view.findViewById(R.id.container);
        TextView retrofit = null;
        // Finds the library credit among the container's text views by its full text.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals("Retrofit\nSquare")) {
                retrofit = (TextView) child;
            }
        }
        retrofit.performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://github.com/square/retrofit", link.getDataString());
    }

    private static MainActivity restart(Activity from) {
        // Requires the started intent to clear the task and open a new one, then builds
        // MainActivity from it and settles.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Phone.settle(500);
        return main;
    }

    private static void choose(Activity screen, String key, int item) {
        // Taps the preference, clicks the item at that position in the dialog it opened, and
        // settles so the choice takes effect.
        tap(screen, key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Phone.settle(100);
    }

    private static String rowName(ListView downloads, String name) {
        for (int i = 0; i < downloads.getCount(); i++) { // the row as the list's adapter makes it, shown or not
            Object item = downloads.getItemAtPosition(i);
            // Finds the Download with that name and has the adapter build its row afresh, so rows
            // off screen count too.
            if (item instanceof Download && name.equals(((Download) item).name)) {
                View row = downloads.getAdapter().getView(i, null, downloads);
                return text(row, R.id.line1);
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /** Taps the preference of this key in the screen's pane; returns the started activity's intent, if any. */
    private static Intent tap(Activity screen, String key) {
        // Only the first preference with the key is tapped; the settle comes before the started
        // intent is read.
        ListView list = (ListView) shown(screen).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                shadowOf(list).performItemClick(i);
                Phone.settle(100);
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private Activity next(Activity screen, Intent next) {
        // A null intent means the tap opened no new activity, so the same screen is returned.
        if (next == null) {
            return screen;
        }
        // Kept in the field so a test can end this screen's lifecycle.
        this.screen = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        Phone.settle(300);
        return this.screen.get();
    }

    /** The fragment the settings screen shows in its pane. */
    private static Fragment shown(Activity settings) {
        // The pane's id is found by name among the platform's android ids.
        return settings.getFragmentManager().findFragmentById(Resources.getSystem().getIdentifier("prefs", "id", "android"));
    }

    private Activity settings(MainActivity main) {
        // Settings are opened from the action bar menu; the started intent must target
        // SettingsActivity.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return next(main, intent);
    }

    /** Taps a header of the settings list and returns the screen that shows it. */
    private Activity header(Activity settings, int position) {
        ListView headers = (ListView) settings.findViewById(android.R.id.list);
        // The settle lets the header's click start its screen, whose intent next builds.
        shadowOf(headers).performItemClick(position);
        Phone.settle(300);
        return next(settings, shadowOf(settings).getNextStartedActivity());
    }
}
