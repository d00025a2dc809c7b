/*
 * Opens MainActivity on sections 5 and 4 and compares what they show with values held by
 * Phone.box: connection details, download settings spread over four pager tabs, the remote access
 * switch, and two shortcut buttons. Each test waits once for the data to arrive, then reads the
 * remaining values with Screen.text.
 */
package fr.lorvazo.kalici.ui;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fr.lorvazo.kalici.Await;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import phone.Phone;

import static fr.lorvazo.kalici.Await.launchedAt;
import static fr.lorvazo.kalici.Screen.ok;
import static fr.lorvazo.kalici.Screen.text;
import static fr.lorvazo.kalici.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FreeboxStateTest {

    @Test
    public void stateSectionShowsTheConnectionOfTheBox() {
        // The first card fills once the box answers; the other lines are read after that one wait.
        MainActivity a = launchedAt(5);

        Await.until(() -> "up".equals(text(a, R.id.card1_line1_value)));
        assertEquals("FTTH", text(a, R.id.card1_line2_value));
        assertEquals("127.0.0.1", text(a, R.id.card1_line3_value));
        assertEquals("::1", text(a, R.id.card1_line4_value));
        // Byte counts go through the platform Formatter so the expected strings use the same units
        // and locale as the screen.
        assertEquals(Formatter.formatFileSize(a, 18_452_199_001L), text(a, R.id.card1_line5_value));
        assertEquals(Formatter.formatFileSize(a, 2_310_554_120L), text(a, R.id.card1_line6_value));
        // The action bar title is entry 5 of the menu items, the section opened.
        assertEquals(a.getResources().getStringArray(R.array.menu_items)[5], a.getActionBar().getTitle());
    }

    @Test
    public void configTabsShowTheBoxDownloadSettings() {
        MainActivity a = launchedAt(4);
        View config = a.findViewById(R.id.debug_download_config);
        ViewPager pager = (ViewPager) config.findViewById(R.id.pager);
        // The pager stays hidden until the config has loaded.
        Await.until(() -> pager.getVisibility() == View.VISIBLE);

        // Tabs 0 to 3 hold general, speed, torrent and feed settings, each read with the tab
        // helper.
        View general = tab(a, pager, 0);
        assertEquals("5", text(general, R.id.card1_line1_value));
        assertEquals("/Disque dur/Téléchargements", text(general, R.id.card1_line2_value));
        assertEquals("/Disque dur/Torrents", text(general, R.id.card2_line2_value));
        View speed = tab(a, pager, 1);
        assertEquals("10240", text(speed, R.id.card1_line1_value));
        assertEquals("50", text(speed, R.id.card2_line2_value));
        View torrent = tab(a, pager, 2);
        assertEquals("50", text(torrent, R.id.card1_line1_value));
        assertEquals("allowed", text(torrent, R.id.card1_line3_value));
        View feeds = tab(a, pager, 3);
        assertEquals("60", text(feeds, R.id.card1_line1_value));
        assertEquals("100", text(feeds, R.id.card1_line2_value));
    }

    @Test
    public void remoteAccessIsEnabledThroughItsDialogOnce() {
        MainActivity a = launchedAt(4);
        // Remote access starts off on the box, so the click takes the dialog path.
        assertFalse(Phone.box.connectionConfig().get("remote_access").getAsBoolean());

        a.findViewById(R.id.debug_distant_access).performClick();
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Confirming the dialog is what turns it on for the box.
        ok();
        Await.until(() -> Phone.box.connectionConfig().get("remote_access").getAsBoolean());

        Await.until(() -> texts(a).contains("Activate"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the crouton's time on screen

        // Clearing the recorded dialog lets the last assert prove that the second click opened
        // none.
        ShadowAlertDialog.reset();
        a.findViewById(R.id.debug_distant_access).performClick();
        // Once on, a click only reports that it is.
        Await.until(() -> texts(a).contains("Already activated"));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void feedsAndPartitionsButtonsDoWhatMainActivityDoes() throws Exception {
        MainActivity a = launchedAt(4);
        Phone.box.addFeed(getClass().getResource("/feed.rss").toString());

        a.findViewById(R.id.debug_feeds).performClick();
        Await.until(() -> ShadowToast.getLatestToast() != null);
        // The toast gives the unread count, 3 from feed.rss.
        assertEquals("3 feeds unread", ShadowToast.getTextOfLatestToast());

        ExpandableListView drawer = (ExpandableListView) a.findViewById(R.id.nav_drawer);
        a.findViewById(R.id.debug_partitions).performClick();
        // The partitions button fills and expands group 1 of the drawer.
        Await.until(() -> drawer.getExpandableListAdapter().getChildrenCount(1) > 0);
        assertTrue(drawer.isGroupExpanded(1));
    }

    private static View tab(MainActivity a, ViewPager pager, int index) {
        // Selects the page without animation; pages are only created when the pager lays out,
        // hence the settle before the lookup.
        pager.setCurrentItem(index, false);
        Phone.settle(300);
        // Walks from the section tagged "4" to its config child fragment, then to the page
        // FragmentPagerAdapter tags "android:switcher:<pager id>:<index>", and returns that page's
        // view.
        Fragment debug = a.getSupportFragmentManager().findFragmentByTag("4");
        Fragment config = debug.getChildFragmentManager().findFragmentById(R.id.debug_download_config);
        Fragment tab = config.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + index);
        return tab.getView();
    }
}
