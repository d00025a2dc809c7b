/*
 * Robolectric tests of the account spinner and the speed readouts in MainActivity's drawer. A
 * second box, other, runs next to Phone.box and is stopped after every test. Routing the app's
 * HTTP through each box in turn and pairing with it gives two saved accounts. The tests switch
 * account, add an account and watch the live rates, all through the drawer, with Await.untilDrawn
 * waiting for layout and refreshes.
 */
package fr.lorvazo.kalici.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import fr.lorvazo.kalici.Await;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.ui.activities.LoginActivity;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import fr.lorvazo.kalici.ui.adapters.AccountSpinnerAdapter;
import phone.Phone;
import standin.FreeboxStandIn;

import static fr.lorvazo.kalici.Screen.downloads;
import static fr.lorvazo.kalici.Screen.openDrawer;
import static fr.lorvazo.kalici.Screen.text;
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
        // One finished HTTP download of 1 MiB (1 << 20 bytes), so a listing from other can be
        // recognised by Other.Box.iso.
        other.seedDownload("http", "Other.Box.iso", "/Disque dur/Téléchargements", "done", new long[]{1 << 20}, "Other.Box.iso");
        // Sends the app's HTTP to other, so the next pairing saves other as an account.
        other.useAsHttpProxy();
        Await.associated();
        Phone.box.useAsHttpProxy(); // back home: the current account is the box of this network
        Await.associated();
        MainActivity a = (MainActivity) Await.launched();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // Phone.box must be the current account: its download is listed and other's is not.
        Await.until(() -> downloads(list).contains("Big.Buck.Bunny.1080p.x264") && !downloads(list).contains("Other.Box.iso"));

        openDrawer(a);
        Spinner accounts = accounts(a);
        // Three rows: the two accounts, then a last row that adds an account.
        assertEquals(3, accounts.getCount());
        accounts.setSelection(0); // the user picks the other box: the drawer closes on it
        Await.untilDrawn(a, () -> !a.isDrawerOpen());
        ExpandableListView sections = (ExpandableListView) a.findViewById(R.id.nav_drawer);
        // Opens Disks and then Downloads (group 0) again, so the downloads are listed afresh from
        // the newly selected box. The settle gives Disks time to open first.
        sections.performItemClick(null, 1, 1); // Disks, then Downloads again: listed afresh
        Phone.settle(300);
        sections.performItemClick(null, 0, 0);
        Await.until(() -> downloads((ListView) a.findViewById(android.R.id.list)).contains("Other.Box.iso"));

        openDrawer(a);
        accounts(a).setSelection(2);
        Await.untilDrawn(a, () -> !a.isDrawerOpen());
        // The last spinner row starts LoginActivity so that another box can be paired.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerShowsTheBoxSpeedsRefreshedWhileOpen() {
        Await.associated();
        MainActivity a = (MainActivity) Await.launched();
        openDrawer(a); // one download receiving at 1 Mo/s, one seeding at 128 Ko/s
        Await.untilDrawn(a, () -> speed(a, R.id.receive_value, R.id.receive_unit).equals("1 Mo/s")
                && speed(a, R.id.seeding_value, R.id.seeding_unit).equals("128 Ko/s"));

        // Adds a second transfer that is downloading, and the receive readout is expected to go
        // from 1 to 2 Mo/s.
        Phone.box.seedDownload("bt", "Elephants.Dream", "/Disque dur/Téléchargements", "downloading", new long[]{8 << 20}, "Elephants.Dream.avi");
        Await.untilDrawn(a, () -> speed(a, R.id.receive_value, R.id.receive_unit).equals("2 Mo/s"));

        // The home item closes the open drawer.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Await.untilDrawn(a, () -> !a.isDrawerOpen());
        // Once the drawer is closed, the receive value shows "--".
        assertEquals("--", text(a, R.id.receive_value));
    }

    /** The account list of the action bar. */
    private static Spinner accounts(MainActivity a) {
        // The search starts at the decor view because the spinner sits in the action bar, not in
        // the activity's content.
        Spinner found = find(a.getWindow().getDecorView());
        Await.untilDrawn(a, () -> found.getSelectedView() != null); // laid out, on the current account
        return found;
    }

    /**
     * Depth-first search for the first Spinner whose adapter is an AccountSpinnerAdapter, or null
     * if there is none. The loop condition ends at once when v is not a ViewGroup.
     */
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
        // Joins the value and the unit with a space: for example "1" and "Mo/s" give "1 Mo/s".
        return text(a, value) + " " + text(a, unit);
    }
}
