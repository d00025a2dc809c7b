package fr.lorvazo.kalici;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fr.lorvazo.kalici.api.freebox.FreeboxRpc;
import fr.lorvazo.kalici.models.freebox.download.Download;
import fr.lorvazo.kalici.ui.activities.DownloadsFragment;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import phone.Phone;

import static org.robolectric.Shadows.shadowOf;

/** Reads what the app's screens show, and acts on them as a user does. */
public final class Screen {

    private Screen() {
    }

    /** The non-empty texts shown under a view, trimmed, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v == null || !v.isShown()) {
            return out;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString().trim());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The texts the activity's window shows (Croutons among them). */
    public static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** Whether a text shown under the view holds the text. */
    public static boolean shows(View v, String text) {
        return texts(v).stream().anyMatch(t -> t.contains(text));
    }

    /** Whether a text the activity's window shows holds the text. */
    public static boolean shows(Activity a, String text) {
        return shows(a.getWindow().getDecorView(), text);
    }

    /** The text of that text view under the view. */
    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The text of that text view of the activity. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The section the content frame shows. */
    public static Fragment section(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The list of the section shown, its rows laid out. */
    public static ListView list(FragmentActivity a) {
        ListView list = (ListView) section(a).getView().findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        return list;
    }

    /** What the rows of the section's list show in that field, top to bottom (rows without it left out). */
    public static List<String> names(FragmentActivity a, int field) {
        List<String> out = new ArrayList<>();
        ListView list = list(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(field) != null) {
                out.add(text(list.getChildAt(i), field));
            }
        }
        return out;
    }

    /** The names the rows of the Downloads section show; none while another section shows. */
    public static List<String> listed(FragmentActivity a) {
        return section(a) instanceof DownloadsFragment && section(a).getView() != null
                ? names(a, R.id.line1) : new ArrayList<>();
    }

    /** The names of the downloads the list holds, rows laid out or not. */
    public static List<String> downloads(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof Download) {
                out.add(((Download) o).name);
            }
        }
        return out;
    }

    /** The row of the section's list that shows the name in that field, or null. */
    public static View row(FragmentActivity a, int field, String name) {
        ListView list = list(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(field) != null && name.equals(text(list.getChildAt(i), field))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the row of the section's list that shows the name in that field, once it shows. */
    public static void tap(FragmentActivity a, int field, String name) {
        Await.until(() -> row(a, field, name) != null);
        ListView list = list(a);
        shadowOf(list).performItemClick(list.indexOfChild(row(a, field, name)));
    }

    /** Taps an item of the action mode's bar of the section's list. */
    public static void cab(FragmentActivity a, int item) {
        ActionMode mode = ReflectionHelpers.getField(list(a), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(item, 0);
        Phone.settle(100);
    }

    /** Swipes a row of the list away to the right, as a finger does, and lets its dismiss animations run. */
    public static void swipe(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        float y = at[1] + row.getHeight() / 2f, x0 = at[0] + 10, x1 = at[0] + list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Taps the bar's drawer button and lets frames be drawn until the drawer is open. */
    public static void openDrawer(MainActivity a) {
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Await.untilDrawn(a, a::isDrawerOpen);
    }

    /** Types the answer into the latest dialog's field and taps OK. */
    public static void answer(int field, String value) {
        Phone.settle(100);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(field)).setText(value);
        ok();
    }

    /** Taps OK in the latest dialog and lets the app act on it. */
    public static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle(300);
    }

    /** Starts, as the system does, the service of that class the app asked for. */
    public static <T extends Service> ServiceController<T> run(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** How many screens and services the app now tells of its errors. */
    public static int errorListeners() {
        return ReflectionHelpers.<List<?>>getStaticField(FreeboxRpc.class, "eListener").size();
    }
}
