/*
 * Robolectric tests that drive the app from its launch. With no account stored, the launched
 * MainActivity finishes and starts LoginActivity. loginControllerFromFirstStart checks that
 * hand-off and builds the login screen from the captured intent, so every login test begins the
 * same way. Conditions such as Wi-Fi off or refused authorizations are set on Phone before that
 * helper runs, because the screen reacts to them as it is created. The drawer test calls
 * Await.associated first, so the launch lands on MainActivity. downloadRows is what both kinds of
 * test wait on to know that the Downloads list has loaded.
 */
package fr.lorvazo.kalici.ui;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import fr.lorvazo.kalici.Await;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.AbstractApiRpc;
import fr.lorvazo.kalici.ui.activities.DebugFragment;
import fr.lorvazo.kalici.ui.activities.DownloadsFragment;
import fr.lorvazo.kalici.ui.activities.FeedFragment;
import fr.lorvazo.kalici.ui.activities.FreeboxStateFragment;
import fr.lorvazo.kalici.ui.activities.LoginActivity;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import fr.lorvazo.kalici.ui.activities.PartDiskFragment;
import fr.lorvazo.kalici.ui.activities.PremiumFragment;
import fr.lorvazo.kalici.ui.activities.settings.SettingsActivity;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;
import phone.Phone;

import static fr.lorvazo.kalici.Screen.errorListeners;
import static fr.lorvazo.kalici.Screen.openDrawer;
import static fr.lorvazo.kalici.Screen.section;
import static fr.lorvazo.kalici.Screen.shows;
import static fr.lorvazo.kalici.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: the login screen on a first start, registering from it, and every section of the menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartOpensTheLoginScreenWithTheAddButtonEnabledOnTheBoxNetwork() {
        LoginActivity login = loginFromFirstStart();

        // Enablement is awaited rather than asserted at once. Once it holds, the error view must
        // also be hidden, so an enabled button never comes with a message.
        Await.until(() -> login.findViewById(R.id.action_add_box).isEnabled());
        assertEquals(View.GONE, login.findViewById(R.id.error).getVisibility());
    }

    @Test
    public void loginScreenAsksForWifiAndProbesTheBoxAgainOnReturn() {
        // Wi-Fi is turned off before the login screen exists, so the first state the screen shows
        // is the Wi-Fi message.
        Phone.setWifi(RuntimeEnvironment.getApplication(), false);
        ActivityController<LoginActivity> screen = loginControllerFromFirstStart();
        LoginActivity login = screen.get();
        TextView message = (TextView) login.findViewById(R.id.error);

        assertTrue(message.isShown());
        assertEquals(login.getString(R.string.wifi_connection_needed), message.getText().toString());
        assertFalse(login.findViewById(R.id.action_add_box).isEnabled());
        // Clicking the message itself must open the system Wi-Fi settings. getNextStartedActivity
        // takes that intent off the shadow's queue.
        message.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());

        // Back from the settings on Wi-Fi, but the box is not there
        Phone.setWifi(login, true);
        Phone.box.stop();
        Phone.box.useAsHttpProxy();
        // Pausing and resuming the same controller stands for coming back from the settings. The
        // message can only change to no_freebox_found if resuming probes again, and the add button
        // stays disabled because no box answers.
        screen.pause().resume();
        Await.until(() -> login.getString(R.string.no_freebox_found).equals(message.getText().toString()));
        assertTrue(message.isShown());
        assertFalse(login.findViewById(R.id.action_add_box).isEnabled());
    }

    @Test
    public void registeringFromTheLoginScreenOpensTheDownloadsWithTheRegisteredMessage() {
        LoginActivity login = loginFromFirstStart();
        View add = login.findViewById(R.id.action_add_box);
        Await.until(add::isEnabled);

        add.performClick();
        // Checked straight after the click: the button is disabled and the error view shows the
        // login_association text while the request is pending.
        assertFalse(add.isEnabled());
        assertEquals(login.getString(R.string.login_association), text(login, R.id.error));
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        Await.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the intent the login screen sent, so whatever that intent carries reaches
        // MainActivity as it would in the app.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // downloadRows gives -1 until the list is present and shown, so this waits both for the
        // list and for exactly five downloads.
        Await.until(() -> downloadRows(main) == 5);
        assertTrue(section(main) instanceof DownloadsFragment);
        assertTrue(shows(main, "Big.Buck.Bunny.1080p.x264"));
        assertTrue(shows(main, login.getString(R.string.app_registered)));
        assertEquals(Phone.box.uid, SharedPreferencesUtils.getAccount(main).getCurrentAccount().uid);
    }

    @Test
    public void refusedRegistrationShowsWhyAndEnablesTheAddButtonAgain() {
        // Set before the login screen is built, so the authorization request made after the click
        // is refused.
        Phone.box.denyAuthorizations = true;
        LoginActivity login = loginFromFirstStart();
        View add = login.findViewById(R.id.action_add_box);
        Await.until(add::isEnabled);

        add.performClick();
        // The button coming back enabled marks the end of the refused attempt. By then no activity
        // may have been started and no account stored.
        Await.until(add::isEnabled);
        assertTrue(shows(login, login.getString(R.string.authorization_request_denied)));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(AbstractApiRpc.getAccounts().accounts.isEmpty());
    }

    @Test
    public void aClosedLoginScreenIsNoLongerToldOfErrors() {
        ActivityController<LoginActivity> screen = loginControllerFromFirstStart();
        // Counted after the screen is created, so the difference covers only this screen:
        // destroying it must remove exactly one listener.
        int open = errorListeners();
        screen.pause().stop().destroy();
        assertEquals(open - 1, errorListeners());
    }

    @Test
    public void everySectionOpensFromTheDrawerAndSettingsFromTheMenu() {
        // Associating before the launch stores an account, so the launched activity is the
        // MainActivity the cast requires.
        Await.associated();
        MainActivity main = (MainActivity) Await.launched();
        Await.until(() -> downloadRows(main) == 5);
        String[] titles = main.getResources().getStringArray(R.array.menu_items);
        // sections, texts and titles are all indexed by drawer position, so entry i of each must
        // match item i of R.array.menu_items.
        Class<?>[] sections = {DownloadsFragment.class, PartDiskFragment.class, FeedFragment.class,
                PremiumFragment.class, DebugFragment.class, FreeboxStateFragment.class};
        // What each section shows once loaded from the box (or the store, for Premium)
        String[] texts = {"Big.Buck.Bunny.1080p.x264", "Disque dur", "No RSS feed yet",
                "2,99 €", "/Disque dur/Téléchargements", "FTTH"};

        // Position 0, the Downloads section already shown at launch, comes last, so it is also
        // reopened from another section.
        for (int position : new int[]{1, 2, 3, 4, 5, 0}) {
            openDrawer(main);
            ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.nav_drawer);
            shadowOf(drawer).performItemClick(position);
            Await.untilDrawn(main, () -> !main.isDrawerOpen());

            assertTrue(sections[position].isInstance(section(main)));
            assertEquals(titles[position], main.getActionBar().getTitle().toString());
            String text = texts[position];
            // The search is limited to content_frame, so text in the title bar or the drawer
            // cannot satisfy it.
            Await.until(() -> shows(main.findViewById(R.id.content_frame), text));
        }

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        Await.until(() -> shows(screen, "127.0.0.1"));
    }

    /** Starts the app with no account, as on a first start, and opens the screen it asks for. */
    private static LoginActivity loginFromFirstStart() {
        return loginControllerFromFirstStart().get();
    }

    /**
     * With no account, the launched activity must be finishing, and its next started intent must
     * name LoginActivity. That intent is built into a controller run through setup, and
     * Phone.settle(500) is called before the controller is returned.
     */
    private static ActivityController<LoginActivity> loginControllerFromFirstStart() {
        Activity main = Await.launched();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, next).setup();
        Phone.settle(500);
        return login;
    }

    /** Downloads listed in the Downloads section, without its spacer header and footer. */
    private static int downloadRows(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.content_frame).findViewById(android.R.id.list);
        // Returns -1 while the list is missing or hidden, so a wait for a positive count cannot
        // pass early. For example, a count of 7 with one header and one footer gives 5.
        return list == null || !list.isShown() ? -1
                : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
