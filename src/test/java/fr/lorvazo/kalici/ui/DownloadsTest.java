package fr.lorvazo.kalici.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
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

import com.android.vending.billing.StoreStandInService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private static final String BUNNY = "Big.Buck.Bunny.1080p.x264", SINTEL = "Sintel.2010.720p.XviD.avi",
            TEARS = "Tears.of.Steel.2012.HDTV", DEBIAN = "debian-12.5.0-amd64-netinst.iso", UBUNTU = "ubuntu-24.04-desktop-amd64.iso";

    @After
    public void unpaid() {
        StoreStandInService.OWNED_PRODUCTS.clear();
    }

    @Test
    public void listShowsEachDownloadAndRefreshesByItselfAndByPulling() {
        MainActivity a = downloads();
        assertEquals(Arrays.asList(BUNNY, SINTEL, TEARS, DEBIAN, UBUNTU), names(a));
        View bunny = row(a, BUNNY);
        assertEquals("6s left", text(bunny, R.id.line2));
        assertEquals("1 Mo/s", text(bunny, R.id.speed));
        assertEquals("Received 5.66 MB / 12.58 MB", text(bunny, R.id.receive_val));
        assertEquals("Pause", text(bunny, R.id.action_resume));
        assertEquals("Tracker error", text(row(a, SINTEL), R.id.line2));
        assertEquals("Seeding (100%)", text(row(a, UBUNTU), R.id.line2));
        // one spacer above the rows and another one below them
        ListView list = list(a);
        assertNotSame(list.getChildAt(0), list.getChildAt(list.getChildCount() - 1));
        assertTrue(list.getChildAt(0).getBottom() <= bunny.getTop());

        Phone.box.advance(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        run(RefreshDownloadsService.class);
        Await.until(() -> text(row(a, BUNNY), R.id.line2).startsWith("Seeding"));

        Phone.box.failDownload(Phone.box.downloadId(DEBIAN), "disk_full");
        ((DownloadsFragment) fragment(a)).onRefresh();
        Await.until(() -> text(row(a, DEBIAN), R.id.action_resume).equals("Retry"));
    }

    @Test
    public void whenTheBoxHasNoDownloadLeftTheEmptyViewShowsAlone() {
        MainActivity a = downloads();
        TextView empty = (TextView) fragment(a).getView().findViewById(android.R.id.empty);
        removeAll(a);
        ((DownloadsFragment) fragment(a)).onRefresh();
        Await.until(empty::isShown);
        assertEquals("No download", empty.getText().toString());
        assertEquals(new ArrayList<String>(), names(a));

        Phone.box.seedDownload("http", "one.iso", "/Disque dur/Téléchargements", "done", new long[]{10}, "one.iso");
        ((DownloadsFragment) fragment(a)).onRefresh();
        Await.until(() -> names(a).equals(Arrays.asList("one.iso")));
        removeAll(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        run(RefreshDownloadsService.class);
        Await.until(() -> names(a).isEmpty());
    }

    @Test
    public void filterByStatusFromTheActionBarList() {
        MainActivity a = downloads();
        select(a, 0);
        assertEquals(Arrays.asList(TEARS), names(a));
        select(a, 3);
        assertEquals(Arrays.asList(SINTEL), names(a));
        // the filter holds when the list refreshes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        run(RefreshDownloadsService.class);
        Phone.settle(300);
        assertEquals(Arrays.asList(SINTEL), names(a));
        select(a, 5);
        assertEquals(5, names(a).size());
    }

    @Test
    public void sortFromTheMenuIsPremiumBeyondNameReversesOnASecondPickAndIsKept() {
        MainActivity a = downloads();
        Menu sort = menu(a).findItem(R.id.action_sort).getSubMenu();
        assertTrue(sort.getItem(0).isEnabled());
        assertFalse(sort.getItem(2).isEnabled());
        menu(a).performIdentifierAction(R.id.action_sort_size, 0);
        Phone.settle(200);
        assertEquals(Arrays.asList(BUNNY, SINTEL, TEARS, DEBIAN, UBUNTU), names(a));
        menu(a).performIdentifierAction(R.id.action_sort_name, 0);
        Await.until(() -> names(a).get(0).equals(UBUNTU));

        Await.premium();
        a.invalidateOptionsMenu();
        Phone.settle(200);
        assertTrue(menu(a).findItem(R.id.action_sort).getSubMenu().getItem(2).isEnabled());
        menu(a).performIdentifierAction(R.id.action_sort_size, 0);
        Await.until(() -> names(a).equals(Arrays.asList(DEBIAN, UBUNTU, SINTEL, TEARS, BUNNY)));
        menu(a).performIdentifierAction(R.id.action_sort_size, 0);
        Await.until(() -> names(a).equals(Arrays.asList(BUNNY, TEARS, SINTEL, UBUNTU, DEBIAN)));

        MainActivity again = (MainActivity) Await.launched();
        Await.until(() -> names(again).equals(Arrays.asList(BUNNY, TEARS, SINTEL, UBUNTU, DEBIAN)));
    }

    @Test
    public void pauseResumeAndRetryOneDownloadFromItsRow() {
        MainActivity a = downloads();
        row(a, BUNNY).findViewById(R.id.action_resume).performClick();
        Await.until(() -> text(row(a, BUNNY), R.id.line2).equals("Stopped"));
        assertEquals("stopped", status(BUNNY));
        assertEquals("Resume", text(row(a, BUNNY), R.id.action_resume));

        row(a, BUNNY).findViewById(R.id.action_resume).performClick();
        Await.until(() -> text(row(a, BUNNY), R.id.action_resume).equals("Pause"));
        assertEquals("downloading", status(BUNNY));

        row(a, SINTEL).findViewById(R.id.action_resume).performClick();
        Await.until(() -> text(row(a, SINTEL), R.id.action_resume).equals("Pause"));
        assertEquals("downloading", status(SINTEL));
    }

    @Test
    public void severalDownloadsAtOnceFromTheActionMode() {
        MainActivity a = downloads();
        longPress(a, BUNNY);
        tap(a, UBUNTU);
        ActionMode mode = ReflectionHelpers.getField(list(a), "mChoiceActionMode");
        assertEquals("2", mode.getTitle().toString());
        assertTrue(mode.getMenu().findItem(R.id.action_pause).isVisible());
        assertFalse(mode.getMenu().findItem(R.id.action_resume).isVisible());
        assertFalse(mode.getMenu().findItem(R.id.action_retry).isVisible());
        mode.getMenu().performIdentifierAction(R.id.action_pause, 0);
        Await.until(() -> "stopped".equals(status(BUNNY)) && "stopped".equals(status(UBUNTU)));

        longPress(a, BUNNY);
        tap(a, UBUNTU);
        cab(a, R.id.action_resume);
        Await.until(() -> "downloading".equals(status(BUNNY)) && "seeding".equals(status(UBUNTU)));

        longPress(a, SINTEL);
        cab(a, R.id.action_retry);
        Await.until(() -> "downloading".equals(status(SINTEL)));

        longPress(a, TEARS);
        cab(a, R.id.action_remove);
        confirm();
        longPress(a, DEBIAN);
        cab(a, R.id.action_remove_with_local_data);
        confirm();
        Await.until(() -> names(a).equals(Arrays.asList(BUNNY, SINTEL, UBUNTU)));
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
        assertEquals(R.drawable.ic_menu_turtle_on, shadowOf(menu(a).findItem(R.id.action_turtle_mode).getIcon()).getCreatedFromResId());
        Await.until(() -> shown(a, "Turtle mode on"));

        menu(a).performIdentifierAction(R.id.action_turtle_mode, 0);
        Await.until(() -> throttling().equals("normal"));
        Phone.settle(200);
        assertEquals(R.drawable.ic_menu_turtle_off, shadowOf(menu(a).findItem(R.id.action_turtle_mode).getIcon()).getCreatedFromResId());
        Await.until(() -> later(a, "Turtle mode off"));
    }

    @Test
    public void notificationShowsTheActiveDownloadsAndGoesWhenNoneDownloads() {
        Await.associated();
        FbxAccounts accounts = FreeboxRpc.getAccounts();
        accounts.getCurrentAccount().localShowNotif = true;
        accounts.save(RuntimeEnvironment.getApplication());
        Await.launched();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ServiceController<NotificationDownloadsService> service = run(NotificationDownloadsService.class);
        Await.until(() -> ongoing() != null);
        Notification n = ongoing();
        assertEquals("1 download running", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("1 Mo/s", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Phone.box.advance(60);
        service.startCommand(0, 2);
        Await.until(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(null, ongoing());
    }

    // ---- helpers

    private static MainActivity downloads() {
        Await.associated();
        MainActivity a = (MainActivity) Await.launched();
        Await.until(() -> names(a).size() == 5);
        return a;
    }

    private static android.support.v4.app.Fragment fragment(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static ListView list(MainActivity a) {
        ListView list = (ListView) fragment(a).getView().findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        return list;
    }

    /** The names the download rows show, top to bottom. */
    private static List<String> names(MainActivity a) {
        List<String> out = new ArrayList<>();
        if (fragment(a) instanceof DownloadsFragment && fragment(a).getView() != null) {
            ListView list = list(a);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(R.id.line1) != null) {
                    out.add(text(list.getChildAt(i), R.id.line1));
                }
            }
        }
        return out;
    }

    private static View row(MainActivity a, String name) {
        return list(a).getChildAt(names(a).indexOf(name) + 1);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Another client of the box removes every download. */
    private static void removeAll(Context context) {
        for (com.google.gson.JsonElement d : Phone.box.downloads()) {
            FreeboxDownloadRpc.getInstance().deleteDownload(context, d.getAsJsonObject().get("id").getAsInt(), false, null, null);
        }
        Await.until(() -> Phone.box.downloads().size() == 0);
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
        Phone.settle(300);
    }

    /** The options menu the action bar shows. */
    private static Menu menu(MainActivity a) {
        Object panel = ReflectionHelpers.callInstanceMethod(a.getWindow(), "getPanelState",
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    /** Holds a finger on the row until the long press starts the action mode. */
    private static void longPress(MainActivity a, String name) {
        ListView list = list(a);
        View row = row(a, name);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void tap(MainActivity a, String name) {
        ListView list = list(a);
        int position = names(a).indexOf(name) + 1;
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** Taps an item of the action mode's bar. */
    private static void cab(MainActivity a, int item) {
        ActionMode mode = ReflectionHelpers.getField(list(a), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(item, 0);
        Phone.settle(100);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle(300);
    }

    /** Starts, as the system does, the latest service of that class the app asked for. */
    private static <T extends Service> ServiceController<T> run(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private static Notification ongoing() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(667);
    }


    /** Whether the text shows once the messages before it had their time. */
    private static boolean later(MainActivity a, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shown(a, text);
    }

    private static boolean shown(MainActivity a, String text) {
        return contains(a.getWindow().getDecorView(), text);
    }

    private static boolean contains(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (contains(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
