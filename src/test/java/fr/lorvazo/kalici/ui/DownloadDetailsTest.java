/*
 * Drives the download details screen end to end: each test logs in through Await, opens one
 * download by tapping its row in the main list, acts through views, menus or the files fragment's
 * action mode, then polls Phone.box until the box's record shows the change. The details helper
 * hands back the controller once a tracker row and file rows are drawn, so assertions on them do
 * not race the two separate loads. The refresh helper drains the started-service queue looking for
 * the refresh request of one download id, which lets the first test show that leaving the screen
 * ends the refresh loop.
 */
package fr.lorvazo.kalici.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import fr.lorvazo.kalici.Await;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.services.RefreshDownloadsService;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import fr.lorvazo.kalici.ui.activities.download.details.DownloadDetailsActivity;
import phone.Phone;

import static fr.lorvazo.kalici.Screen.list;
import static fr.lorvazo.kalici.Screen.ok;
import static fr.lorvazo.kalici.Screen.tap;
import static fr.lorvazo.kalici.Screen.text;
import static fr.lorvazo.kalici.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadDetailsTest {

    private static final String BUNNY = "Big.Buck.Bunny.1080p.x264", SINTEL = "Sintel.2010.720p.XviD.avi";

    @Test
    public void detailsShowTheDownloadItsFilesAndTrackersActOnItAndStopRefreshingWhenLeft() {
        Await.associated();
        // The date pattern is stored before the screen opens, so the expected "Added on" line can
        // be rebuilt here with the same pattern.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("format_date", "yyyy-MM-dd").commit();
        ActivityController<DownloadDetailsActivity> c = details(BUNNY);
        DownloadDetailsActivity d = c.get();
        int id = Phone.box.downloadId(BUNNY);
        long created = Phone.box.download(id).get("created_ts").getAsLong();
        assertEquals("Downloading - 6s left", text(d, R.id.status));
        // created_ts is in seconds, hence the times 1000 before building the Date.
        assertEquals("Added on " + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(created * 1000)),
                text(d, R.id.date));
        assertTrue(text(d, R.id.download_size), text(d, R.id.download_size).contains("5.66 MB / 12.58 MB"));
        assertEquals("Ratio\n0 / 1.5", text(d, R.id.ratio));
        assertEquals("/Disque dur/Téléchargements/", text(d, R.id.destination_folder));
        List<String> all = texts(d);
        assertTrue(all.toString(), all.contains("http://tracker.example.org:6969/announce")
                && all.contains("udp://tracker.example.net:1337/announce"));

        ((Spinner) d.findViewById(R.id.priority_value)).setSelection(0);
        // Position 0 of the priority spinner ends as io_priority high on the box; the change is
        // sent asynchronously, so the test polls rather than asserting at once.
        Await.until(() -> Phone.box.download(id).get("io_priority").getAsString().equals("high"));

        d.findViewById(R.id.ratio).performClick();
        // Without Await.premium, clicking the ratio only shows this toast; the second test covers
        // the premium path that opens the picker.
        assertEquals("Available with Premium", ShadowToast.getTextOfLatestToast());

        ViewGroup files = (ViewGroup) d.findViewById(R.id.fragment_files);
        // Child 2 is a file row, since the helper waits for more than two children; its second
        // line joins progress, sizes and priority.
        assertEquals("44% - 5.66 MB / 12.58 MB - Normal", text(files.getChildAt(2), android.R.id.text2));
        files.getChildAt(2).performLongClick();
        // The action mode is read by reflection from the fragment's private mActionMode field, so
        // renaming that field breaks this test; its title counts the checked rows.
        ActionMode mode = ReflectionHelpers.getField(d.getSupportFragmentManager().findFragmentById(R.id.fragment_files), "mActionMode");
        assertEquals("1", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.prio_high, 0);
        Await.until(() -> text(files.getChildAt(2), android.R.id.text2).endsWith("High"));
        // Child 4 was not checked and stays Normal, so the priority applies to the checked rows
        // alone.
        assertTrue(text(files.getChildAt(4), android.R.id.text2).endsWith("Normal"));

        // Moving the box's clock 10 s outlasts the 6 s left shown above; idling 1 s lets the app
        // queue its refresh, which refresh(id) then finds and the service is run by hand.
        Phone.box.advance(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Robolectric.buildService(RefreshDownloadsService.class, refresh(id)).create().startCommand(0, 1);
        Await.until(() -> text(d, R.id.status).startsWith("Seeding"));
        // Every broadcast sent so far must name the app's own package.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertEquals("only the app gets the details", d.getPackageName(), sent.getPackage());
        }

        d.onOptionsItemSelected(new RoboMenuItem(R.id.action_start_stop));
        Await.until(() -> Phone.box.download(id).get("status").getAsString().equals("stopped"));

        d.onBackPressed();
        // After leaving and destroying the activity, earlier starts are cleared and 3 s of idle
        // must queue no new refresh for this id.
        c.pause().stop().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(refresh(id));
    }

    @Test
    public void aPremiumUserSetsTheRatioLimitWithTheNumberPicker() {
        Await.associated();
        Await.premium();
        DownloadDetailsActivity d = details(BUNNY).get();
        d.findViewById(R.id.ratio).performClick();
        // The pause lets the picker's dialog fragment attach before it is looked up as the first
        // child fragment of the infos fragment.
        Phone.settle(200);
        Fragment info = d.getSupportFragmentManager().findFragmentById(R.id.fragment_infos);
        Dialog picker = ((DialogFragment) info.getChildFragmentManager().getFragments().get(0)).getDialog();
        // One press of key_right in the first column, then done, makes the box report stop_ratio
        // 300.
        picker.findViewById(com.codetroopers.betterpickers.R.id.first).findViewById(com.codetroopers.betterpickers.R.id.key_right).performClick();
        picker.findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        int id = Phone.box.downloadId(BUNNY);
        Await.until(() -> Phone.box.download(id).get("stop_ratio").getAsInt() == 300);
    }

    @Test
    public void aDownloadInErrorIsRetriedFromTheMenuAndRemovedWithItsFiles() {
        Await.associated();
        DownloadDetailsActivity d = details(SINTEL).get();
        int id = Phone.box.downloadId(SINTEL);
        shadowOf(d).clickMenuItem(R.id.action_retry);
        Await.until(() -> Phone.box.download(id).get("status").getAsString().equals("downloading"));

        // The file exists before removal, so the false check below shows that removing with local
        // data deleted it.
        assertTrue(Phone.box.file("/Disque dur/Téléchargements/" + SINTEL).exists());
        shadowOf(d).clickMenuItem(R.id.action_remove_with_local_data);
        // ok() confirms the removal dialog; the activity finishes and the box no longer knows the
        // name, so downloadId answers -1.
        ok();
        Await.until(d::isFinishing);
        assertEquals(-1, Phone.box.downloadId(SINTEL));
        assertFalse(Phone.box.file("/Disque dur/Téléchargements/" + SINTEL).exists());
    }

    // ---- helpers

    /** Launches the app and taps the row of that download (a torrent), as a user does; the details then load. */
    private static ActivityController<DownloadDetailsActivity> details(String name) {
        MainActivity a = (MainActivity) Await.launched();
        ListView list = list(a);
        // The tap is only safe once the adapter holds its 7 items; the started intent is then
        // taken from the shadow and the details activity is built from it by hand.
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        tap(a, R.id.line1, name);
        ActivityController<DownloadDetailsActivity> c = Robolectric.buildActivity(DownloadDetailsActivity.class,
                shadowOf(a).getNextStartedActivity()).setup();
        // Files and trackers load apart: wait for the rows of both, not the cards' titles.
        Await.until(() -> texts(c.get()).contains("udp://tracker.example.net:1337/announce")
                && ((ViewGroup) c.get().findViewById(R.id.fragment_files)).getChildCount() > 2);
        return c;
    }

    /** The refresh of that one download the app asked for, or null. */
    private static Intent refresh(int id) {
        Intent intent;
        // Each call consumes started-service intents up to and including the match, dropping those
        // for other ids, so a later call sees only newer starts.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getIntExtra("DL_ID", -1) == id) {
                return intent;
            }
        }
        return null;
    }

}
