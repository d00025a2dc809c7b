/*
 * Exercises the main downloads list: its rows and spacers, timed and pulled refreshes, the empty
 * view, status filtering, sorting, per-row and multi-select actions, turtle mode and the ongoing
 * downloads notification. Most tests start from downloads(), which logs in, launches MainActivity
 * and waits for five listed downloads, then act through views or menus and poll the screen or
 * Phone.box with Await.until because the app's calls finish asynchronously. Timed refreshes are
 * driven by idling the main looper so the app's scheduled start reaches the started-service queue,
 * then running the service by hand with run. started and menu reach into Robolectric shadows and
 * private framework fields; started drains the queue, so each call counts only starts since the
 * previous one.
 */
package fr.lorvazo.kalici.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import fr.lorvazo.kalici.Await;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxDownloadRpc;
import fr.lorvazo.kalici.api.freebox.FreeboxRpc;
import fr.lorvazo.kalici.models.freebox.FbxAccounts;
import fr.lorvazo.kalici.services.NotificationDownloadsService;
import fr.lorvazo.kalici.services.RefreshDownloadsService;
import fr.lorvazo.kalici.ui.activities.DownloadsFragment;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import phone.Phone;

import static fr.lorvazo.kalici.Screen.cab;
import static fr.lorvazo.kalici.Screen.list;
import static fr.lorvazo.kalici.Screen.listed;
import static fr.lorvazo.kalici.Screen.ok;
import static fr.lorvazo.kalici.Screen.row;
import static fr.lorvazo.kalici.Screen.run;
import static fr.lorvazo.kalici.Screen.section;
import static fr.lorvazo.kalici.Screen.shows;
import static fr.lorvazo.kalici.Screen.tap;
import static fr.lorvazo.kalici.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private static final String BUNNY = "Big.Buck.Bunny.1080p.x264", SINTEL = "Sintel.2010.720p.XviD.avi",
            TEARS = "Tears.of.Steel.2012.HDTV", DEBIAN = "debian-12.5.0-amd64-netinst.iso", UBUNTU = "ubuntu-24.04-desktop-amd64.iso";

    @Test
    public void listShowsEachDownloadAndRefreshesByItselfAndByPulling() {
        MainActivity a = downloads();
        // Before any sort is picked the rows come in this order; the sort test expects the same
        // order after a size pick without premium.
        assertEquals(Arrays.asList(BUNNY, SINTEL, TEARS, DEBIAN, UBUNTU), listed(a));
        View bunny = row(a, R.id.line1, BUNNY);
        assertEquals("6s left", text(bunny, R.id.line2));
        assertEquals("1 Mo/s", text(bunny, R.id.speed));
        assertEquals("Received 5.66 MB / 12.58 MB", text(bunny, R.id.receive_val));
        assertEquals("Pause", text(bunny, R.id.action_resume));
        assertEquals("Tracker error", text(row(a, R.id.line1, SINTEL), R.id.line2));
        assertEquals("Seeding (100%)", text(row(a, R.id.line1, UBUNTU), R.id.line2));
        // one spacer above the rows and another one below them
        ListView list = list(a);
        // Distinct first and last children, with the first ending above the BUNNY row, show a
        // spacer sits before the rows rather than the list starting on them.
        assertNotSame(list.getChildAt(0), list.getChildAt(list.getChildCount() - 1));
        assertTrue(list.getChildAt(0).getBottom() <= bunny.getTop());

        // Moving the box's clock 10 s outlasts BUNNY's 6 s left; idling 1 s lets the app queue its
        // refresh, which run then starts, so the row turns to Seeding.
        Phone.box.advance(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        run(RefreshDownloadsService.class);
        Await.until(() -> text(row(a, R.id.line1, BUNNY), R.id.line2).startsWith("Seeding"));

        // onRefresh is the pull path, so the failed download must show Retry on its row button
        // without waiting for the timer.
        Phone.box.failDownload(Phone.box.downloadId(DEBIAN), "disk_full");
        ((DownloadsFragment) section(a)).onRefresh();
        Await.until(() -> text(row(a, R.id.line1, DEBIAN), R.id.action_resume).equals("Retry"));
    }

    @Test
    public void whenTheBoxHasNoDownloadLeftTheEmptyViewShowsAlone() {
        MainActivity a = downloads();
        // The empty view is looked up once and kept, so the same view is checked as it shows and
        // hides while the list empties and refills.
        TextView empty = (TextView) section(a).getView().findViewById(android.R.id.empty);
        removeAll(a);
        ((DownloadsFragment) section(a)).onRefresh();
        Await.until(empty::isShown);
        assertEquals("No download", empty.getText().toString());
        assertEquals(new ArrayList<String>(), listed(a));

        // seedDownload adds one finished download on the box without the app's help; only a
        // refresh makes it appear.
        Phone.box.seedDownload("http", "one.iso", "/Disque dur/Téléchargements", "done", new long[]{10}, "one.iso");
        ((DownloadsFragment) section(a)).onRefresh();
        Await.until(() -> listed(a).equals(Arrays.asList("one.iso")));
        assertFalse(empty.isShown());
        // The second emptying and the refill go through the timed refresh rather than onRefresh,
        // so both paths update the empty view.
        removeAll(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        run(RefreshDownloadsService.class);
        Await.until(() -> listed(a).isEmpty() && empty.isShown());

        Phone.box.seedDownload("http", "two.iso", "/Disque dur/Téléchargements", "done", new long[]{10}, "two.iso");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        run(RefreshDownloadsService.class);
        Await.until(() -> listed(a).equals(Arrays.asList("two.iso")));
        assertFalse(empty.isShown());
    }

    @Test
    public void aLoadAnsweredOncePausedStartsNoRefreshAndResumingStartsOneLoop() {
        Await.associated();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Await.until(() -> listed(c.get()).size() == 5);
        // Pausing, resuming and pausing again leaves a list load in flight that answers while
        // paused; that answer must start no refresh.
        c.pause().resume().pause();
        Phone.settle(500);
        // This first call only empties the queue of starts made so far, so the count below covers
        // the idle period alone.
        started(RefreshDownloadsService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, started(RefreshDownloadsService.class));

        c.resume();
        Phone.settle(500);
        started(RefreshDownloadsService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After one resume, 5 s of idle gives 5 starts, one per second from a single loop; a
        // second loop would double the count.
        assertEquals(5, started(RefreshDownloadsService.class));
    }

    @Test
    public void filterByStatusFromTheActionBarList() {
        MainActivity a = downloads();
        // Position 0 leaves only TEARS, position 3 only SINTEL and position 5 all five downloads.
        select(a, 0);
        assertEquals(Arrays.asList(TEARS), listed(a));
        select(a, 3);
        assertEquals(Arrays.asList(SINTEL), listed(a));
        // the filter holds when the list refreshes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        run(RefreshDownloadsService.class);
        // The pause gives the refreshed list time to redraw before checking it still holds SINTEL
        // alone.
        Phone.settle(300);
        assertEquals(Arrays.asList(SINTEL), listed(a));
        select(a, 5);
        assertEquals(5, listed(a).size());
    }

    @Test
    public void sortFromTheMenuIsPremiumBeyondNameReversesOnASecondPickAndIsKept() {
        MainActivity a = downloads();
        Menu sort = menu(a).findItem(R.id.action_sort).getSubMenu();
        // Without premium, item 2 of the sort submenu is disabled and picking size leaves the
        // order unchanged.
        assertTrue(sort.getItem(0).isEnabled());
        assertFalse(sort.getItem(2).isEnabled());
        menu(a).performIdentifierAction(R.id.action_sort_size, 0);
        Phone.settle(200);
        assertEquals(Arrays.asList(BUNNY, SINTEL, TEARS, DEBIAN, UBUNTU), listed(a));
        // The list is already in name order, so picking name again reverses it and UBUNTU comes
        // first.
        menu(a).performIdentifierAction(R.id.action_sort_name, 0);
        Await.until(() -> listed(a).get(0).equals(UBUNTU));

        Await.premium();
        // invalidateOptionsMenu rebuilds the menu so the premium state now enables item 2.
        a.invalidateOptionsMenu();
        Phone.settle(200);
        assertTrue(menu(a).findItem(R.id.action_sort).getSubMenu().getItem(2).isEnabled());
        menu(a).performIdentifierAction(R.id.action_sort_size, 0);
        // The first size pick sorts ascending with DEBIAN first, and the second pick reverses it.
        Await.until(() -> listed(a).equals(Arrays.asList(DEBIAN, UBUNTU, SINTEL, TEARS, BUNNY)));
        menu(a).performIdentifierAction(R.id.action_sort_size, 0);
        Await.until(() -> listed(a).equals(Arrays.asList(BUNNY, TEARS, SINTEL, UBUNTU, DEBIAN)));

        // A fresh launch shows the descending size order, so the sort choice is kept across
        // launches.
        MainActivity again = (MainActivity) Await.launched();
        Await.until(() -> listed(again).equals(Arrays.asList(BUNNY, TEARS, SINTEL, UBUNTU, DEBIAN)));
    }

    @Test
    public void pauseResumeAndRetryOneDownloadFromItsRow() {
        MainActivity a = downloads();
        // The row button toggles: on a downloading row it stops and reads Resume, pressed again it
        // resumes, and on SINTEL, which is in error, it brings the download back to downloading.
        row(a, R.id.line1, BUNNY).findViewById(R.id.action_resume).performClick();
        Await.until(() -> text(row(a, R.id.line1, BUNNY), R.id.line2).equals("Stopped"));
        assertEquals("stopped", status(BUNNY));
        assertEquals("Resume", text(row(a, R.id.line1, BUNNY), R.id.action_resume));

        row(a, R.id.line1, BUNNY).findViewById(R.id.action_resume).performClick();
        Await.until(() -> text(row(a, R.id.line1, BUNNY), R.id.action_resume).equals("Pause"));
        assertEquals("downloading", status(BUNNY));

        row(a, R.id.line1, SINTEL).findViewById(R.id.action_resume).performClick();
        Await.until(() -> text(row(a, R.id.line1, SINTEL), R.id.action_resume).equals("Pause"));
        assertEquals("downloading", status(SINTEL));
    }

    @Test
    public void severalDownloadsAtOnceFromTheActionMode() {
        MainActivity a = downloads();
        // longPress starts the list's multi-choice mode with BUNNY checked and the tap adds
        // UBUNTU; the mode is read from the ListView's private mChoiceActionMode field.
        longPress(a, BUNNY);
        tap(a, R.id.line1, UBUNTU);
        ActionMode mode = ReflectionHelpers.getField(list(a), "mChoiceActionMode");
        assertEquals("2", mode.getTitle().toString());
        // With a downloading row and a seeding row checked, Pause is visible while Resume and
        // Retry are hidden.
        assertTrue(mode.getMenu().findItem(R.id.action_pause).isVisible());
        assertFalse(mode.getMenu().findItem(R.id.action_resume).isVisible());
        assertFalse(mode.getMenu().findItem(R.id.action_retry).isVisible());
        mode.getMenu().performIdentifierAction(R.id.action_pause, 0);
        Await.until(() -> "stopped".equals(status(BUNNY)) && "stopped".equals(status(UBUNTU)));

        longPress(a, BUNNY);
        tap(a, R.id.line1, UBUNTU);
        cab(a, R.id.action_resume);
        // Resume brings BUNNY back to downloading and UBUNTU back to seeding.
        Await.until(() -> "downloading".equals(status(BUNNY)) && "seeding".equals(status(UBUNTU)));

        longPress(a, SINTEL);
        cab(a, R.id.action_retry);
        Await.until(() -> "downloading".equals(status(SINTEL)));

        // Remove keeps TEARS's file on disk while remove with local data deletes DEBIAN's; each
        // needs ok() to confirm its dialog.
        longPress(a, TEARS);
        cab(a, R.id.action_remove);
        ok();
        longPress(a, DEBIAN);
        cab(a, R.id.action_remove_with_local_data);
        ok();
        Await.until(() -> listed(a).equals(Arrays.asList(BUNNY, SINTEL, UBUNTU)));
        assertEquals(3, Phone.box.downloads().size());
        assertTrue(Phone.box.file("/Disque dur/Téléchargements/" + TEARS).exists());
        assertFalse(Phone.box.file("/Disque dur/Téléchargements/" + DEBIAN).exists());
    }

    @Test
    public void turtleModeSwitchesTheBoxToSlowAndBack() {
        MainActivity a = downloads();
        menu(a).performIdentifierAction(R.id.action_turtle_mode, 0);
        Await.until(() -> throttling().equals("slow"));
        Phone.settle(200);
        // The menu icon is matched by the drawable resource it was created from; the pause lets
        // the menu refresh after the mode changes.
        assertEquals(R.drawable.ic_menu_turtle_on, shadowOf(menu(a).findItem(R.id.action_turtle_mode).getIcon()).getCreatedFromResId());
        Await.until(() -> shows(a, "Turtle mode on"));

        menu(a).performIdentifierAction(R.id.action_turtle_mode, 0);
        Await.until(() -> throttling().equals("normal"));
        Phone.settle(200);
        assertEquals(R.drawable.ic_menu_turtle_off, shadowOf(menu(a).findItem(R.id.action_turtle_mode).getIcon()).getCreatedFromResId());
        Await.untilDrawn(a, () -> shows(a, "Turtle mode off"));
    }

    @Test
    public void notificationShowsTheActiveDownloadsAndGoesWhenNoneDownloads() {
        Await.associated();
        FbxAccounts accounts = FreeboxRpc.getAccounts();
        // The account flag is set and saved before launch so the notification service posts its
        // notification.
        accounts.getCurrentAccount().localShowNotif = true;
        accounts.save(RuntimeEnvironment.getApplication());
        Activity a = Await.launched();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ServiceController<NotificationDownloadsService> service = run(NotificationDownloadsService.class);
        Await.until(() -> ongoing() != null);
        Notification n = ongoing();
        assertEquals("1 download running", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("1 Mo/s", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With the box 60 s ahead, the next command finds no download running, so the service
        // stops itself and the notification is gone.
        Phone.box.advance(60);
        service.startCommand(0, 2);
        Await.until(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(null, ongoing());

        // two downloads added one after the other each schedule the refresh; leaving stops it whole
        NotificationDownloadsService.scheduleNotificationDownloads(a);
        NotificationDownloadsService.scheduleNotificationDownloads(a);
        // Starts are cleared before idling 15 s, so any start counted would come from a schedule
        // left alive after the double call.
        NotificationDownloadsService.cancelRefreshDownloads(a);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(0, started(NotificationDownloadsService.class));
    }

    // ---- helpers

    private static MainActivity downloads() {
        Await.associated();
        // Callers get the activity only once five downloads are listed, so their assertions never
        // see a half-loaded list.
        MainActivity a = (MainActivity) Await.launched();
        Await.until(() -> listed(a).size() == 5);
        return a;
    }

    /** Another client of the box removes every download. */
    private static void removeAll(Context context) {
        // Deletes through the app's own RPC client, then polls until the box reports no download,
        // since deletes complete asynchronously.
        for (com.google.gson.JsonElement d : Phone.box.downloads()) {
            FreeboxDownloadRpc.getInstance().deleteDownload(context, d.getAsJsonObject().get("id").getAsInt(), false, null, null);
        }
        Await.until(() -> Phone.box.downloads().size() == 0);
    }

    /** How many times the app has started that service since the last call. */
    private static int started(Class<?> service) {
        int n = 0;
        // Drains the whole queue, so the next call counts only later starts; intents with no
        // component are not counted.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            n += i.getComponent() != null && i.getComponent().getClassName().equals(service.getName()) ? 1 : 0;
        }
        return n;
    }

    private static String status(String name) {
        return Phone.box.download(Phone.box.downloadId(name)).get("status").getAsString();
    }

    private static String throttling() {
        return Phone.box.downloadConfig().getAsJsonObject("throttling").get("mode").getAsString();
    }

    /** Picks that entry of the action bar's status list. */
    private static void select(MainActivity a, int position) {
        a.getActionBar().setSelectedNavigationItem(position);
        // The pause gives the list time to reload with the new filter before callers read it.
        Phone.settle(300);
    }

    /** The options menu the action bar shows. */
    private static Menu menu(MainActivity a) {
        // The action bar's menu is not exposed, so it is taken from the window's panel state for
        // feature 0 through the private getPanelState method and menu field.
        Object panel = ReflectionHelpers.callInstanceMethod(a.getWindow(), "getPanelState",
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    /** Holds a finger on the row until the long press starts the action mode. */
    private static void longPress(MainActivity a, String name) {
        ListView list = list(a);
        View row = row(a, R.id.line1, name);
        // The down event lands at the row centre and is held for the long-press timeout plus 200
        // ms of looper time before the up event, so the list sees a long press and not a tap.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Notification ongoing() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null once no notification with this id is posted, which the notification test
        // relies on after the service stops.
        return shadowOf(nm).getNotification(667);
    }
}
