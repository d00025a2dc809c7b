package fr.lorvazo.kalici.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import fr.lorvazo.kalici.Await;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.models.freebox.download.Download;
import fr.lorvazo.kalici.ui.activities.LoginActivity;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import fr.lorvazo.kalici.ui.adapters.AccountSpinnerAdapter;
import phone.Phone;
import standin.FreeboxStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /** A second Freebox, in another home: reached at its own address, not on the phone's network. */
    private final FreeboxStandIn other = new FreeboxStandIn();

    @After
    public void stopOther() {
        other.stop();
    }

    @Test
    public void drawerSwitchesToTheOtherBoxAndItsLastRowAddsOne() throws Exception {
        other.start();
        other.seedDownload("http", "Other.Box.iso", "/Disque dur/Téléchargements", "done", new long[]{1 << 20}, "Other.Box.iso");
        other.useAsHttpProxy();
        Await.associated();
        Phone.box.useAsHttpProxy(); // back home: the current account is the box of this network
        Await.associated();
        MainActivity a = (MainActivity) Await.launched();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        Await.until(() -> shows(list, "Big.Buck.Bunny.1080p.x264") && !shows(list, "Other.Box.iso"));

        openDrawer(a);
        Spinner accounts = accounts(a);
        assertEquals(3, accounts.getCount());
        accounts.setSelection(0); // the user picks the other box: the drawer closes on it
        Await.until(frames(a, () -> !a.isDrawerOpen()));
        ExpandableListView sections = (ExpandableListView) a.findViewById(R.id.nav_drawer);
        sections.performItemClick(null, 1, 1); // Disks, then Downloads again: listed afresh
        Phone.settle(300);
        sections.performItemClick(null, 0, 0);
        Await.until(() -> shows((ListView) a.findViewById(android.R.id.list), "Other.Box.iso"));

        openDrawer(a);
        accounts(a).setSelection(2);
        Await.until(frames(a, () -> !a.isDrawerOpen()));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerShowsTheBoxSpeedsRefreshedWhileOpen() {
        Await.associated();
        MainActivity a = (MainActivity) Await.launched();
        openDrawer(a); // one download receiving at 1 Mo/s, one seeding at 128 Ko/s
        Await.until(frames(a, () -> speed(a, R.id.receive_value, R.id.receive_unit).equals("1 Mo/s")
                && speed(a, R.id.seeding_value, R.id.seeding_unit).equals("128 Ko/s")));

        Phone.box.seedDownload("bt", "Elephants.Dream", "/Disque dur/Téléchargements", "downloading", new long[]{8 << 20}, "Elephants.Dream.avi");
        Await.until(frames(a, () -> speed(a, R.id.receive_value, R.id.receive_unit).equals("2 Mo/s")));

        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Await.until(frames(a, () -> !a.isDrawerOpen()));
        assertEquals("--", ((TextView) a.findViewById(R.id.receive_value)).getText().toString());
    }

    /** Taps the bar's drawer button and lets frames be drawn until the drawer is open. */
    private static void openDrawer(MainActivity a) {
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Await.until(frames(a, a::isDrawerOpen));
    }

    /** The condition, checked after the phone's clock moved on and a frame was drawn. */
    private static BooleanSupplier frames(MainActivity a, BooleanSupplier condition) {
        View screen = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        return () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            screen.draw(canvas);
            return condition.getAsBoolean();
        };
    }

    /** The account list of the action bar. */
    private static Spinner accounts(MainActivity a) {
        Spinner found = find(a.getWindow().getDecorView());
        Await.until(frames(a, () -> found.getSelectedView() != null)); // laid out, on the current account
        return found;
    }

    private static Spinner find(View v) {
        if (v instanceof Spinner && ((Spinner) v).getAdapter() instanceof AccountSpinnerAdapter) {
            return (Spinner) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Spinner s = find(((ViewGroup) v).getChildAt(i));
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    private static String speed(MainActivity a, int value, int unit) {
        return ((TextView) a.findViewById(value)).getText() + " " + ((TextView) a.findViewById(unit)).getText();
    }

    private static boolean shows(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Download && name.equals(((Download) item).name)) {
                return true;
            }
        }
        return false;
    }
}
