package fr.lorvazo.kalici.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fr.lorvazo.kalici.Await;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FreeboxStateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void stateSectionShowsTheConnectionOfTheBox() {
        MainActivity a = launchedAt(5);

        Await.until(() -> "up".equals(text(a, R.id.card1_line1_value)));
        assertEquals("FTTH", text(a, R.id.card1_line2_value));
        assertEquals("127.0.0.1", text(a, R.id.card1_line3_value));
        assertEquals("::1", text(a, R.id.card1_line4_value));
        assertEquals(Formatter.formatFileSize(a, 18_452_199_001L), text(a, R.id.card1_line5_value));
        assertEquals(Formatter.formatFileSize(a, 2_310_554_120L), text(a, R.id.card1_line6_value));
        assertEquals(a.getResources().getStringArray(R.array.menu_items)[5], a.getActionBar().getTitle());
    }

    @Test
    public void configTabsShowTheBoxDownloadSettings() {
        MainActivity a = launchedAt(4);
        View config = a.findViewById(R.id.debug_download_config);
        ViewPager pager = (ViewPager) config.findViewById(R.id.pager);
        Await.until(() -> pager.getVisibility() == View.VISIBLE);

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
        assertFalse(Phone.box.connectionConfig().get("remote_access").getAsBoolean());

        a.findViewById(R.id.debug_distant_access).performClick();
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> Phone.box.connectionConfig().get("remote_access").getAsBoolean());

        Await.until(() -> shows(a.getWindow().getDecorView(), "Activate"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the crouton's time on screen

        ShadowAlertDialog.reset();
        a.findViewById(R.id.debug_distant_access).performClick();
        Await.until(() -> shows(a.getWindow().getDecorView(), "Already activated"));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void feedsAndPartitionsButtonsDoWhatMainActivityDoes() throws Exception {
        MainActivity a = launchedAt(4);
        File rss = tmp.newFile("series.xml");
        Files.write(rss.toPath(), ("<rss><channel><title>Séries</title>"
                + "<item><guid>1</guid><title>Épisode 1</title></item>"
                + "<item><guid>2</guid><title>Épisode 2</title></item></channel></rss>").getBytes(StandardCharsets.UTF_8));
        Phone.box.addFeed(rss.toURI().toString());

        a.findViewById(R.id.debug_feeds).performClick();
        Await.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("2 feeds unread", ShadowToast.getTextOfLatestToast());

        ExpandableListView drawer = (ExpandableListView) a.findViewById(R.id.nav_drawer);
        a.findViewById(R.id.debug_partitions).performClick();
        Await.until(() -> drawer.getExpandableListAdapter().getChildrenCount(1) > 0);
        assertTrue(drawer.isGroupExpanded(1));
    }

    private static MainActivity launchedAt(int section) {
        Await.associated();
        MainActivity a = (MainActivity) Await.launched();
        ExpandableListView drawer = (ExpandableListView) a.findViewById(R.id.nav_drawer);
        drawer.performItemClick(null, section, section);
        Phone.settle(300);
        return a;
    }

    private static View tab(MainActivity a, ViewPager pager, int index) {
        pager.setCurrentItem(index, false);
        Phone.settle(300);
        Fragment debug = a.getSupportFragmentManager().findFragmentByTag("4");
        Fragment config = debug.getChildFragmentManager().findFragmentById(R.id.debug_download_config);
        Fragment tab = config.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + index);
        return tab.getView();
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
