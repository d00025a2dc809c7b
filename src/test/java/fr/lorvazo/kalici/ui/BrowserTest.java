/*
 * Robolectric tests of file browsing in MainActivity: the partition list, folders and breadcrumb,
 * refresh, creating, renaming, deleting, moving and archiving items, downloading to the phone,
 * image preview, and playing a video on a receiver. Each test reaches its folder through disks and
 * folder, which launch the app on section 1. The tests then tap rows and wait with awaitFolder
 * until each listing is ready. Results are checked on screen and in Phone.box's files. Some tests
 * also change those files directly, to check that the app picks up the changes.
 */
package fr.lorvazo.kalici.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.ClickableSpan;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.zip.ZipFile;

import java.util.List;

import fr.lorvazo.kalici.Await;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.Screen;
import fr.lorvazo.kalici.ui.activities.BrowserFragment;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import fr.lorvazo.kalici.api.freebox.FreeboxRpc;
import fr.lorvazo.kalici.models.freebox.download.Download;
import fr.lorvazo.kalici.models.freebox.files.FileInfo;
import fr.lorvazo.kalici.ui.activities.download.details.DownloadDetailsActivity;
import fr.lorvazo.kalici.ui.activities.PartDiskFragment;
import fr.lorvazo.kalici.ui.activities.preview.PreviewActivity;
import standin.FreeboxStandIn;
import uk.co.senab.photoview.PhotoView;
import phone.Phone;

import static fr.lorvazo.kalici.Screen.answer;
import static fr.lorvazo.kalici.Screen.cab;
import static fr.lorvazo.kalici.Screen.list;
import static fr.lorvazo.kalici.Screen.row;
import static fr.lorvazo.kalici.Screen.section;
import static fr.lorvazo.kalici.Screen.shows;
import static fr.lorvazo.kalici.Screen.tap;
import static fr.lorvazo.kalici.Screen.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    @Test
    public void disksListThePartitionWithItsLabelAndSizes() {
        MainActivity a = disks();
        ListView list = list(a);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Disque dur", text(row, android.R.id.text1));
        // The message argument prints the whole text if the size is not found.
        assertTrue(text(row, android.R.id.text2), text(row, android.R.id.text2).contains("1.00 TB"));
    }

    @Test
    public void browseFoldersWithBreadcrumbAndGoBackUpEachWay() {
        MainActivity a = disks();
        open(a, "Disque dur");
        assertEquals(asList("Documents", "Photos", "Torrents", "Téléchargements", "Vidéos"), names(a));
        // Folder rows show a count of items instead of a size.
        assertEquals("2 items", text(row(a, android.R.id.text1, "Photos"), android.R.id.text2));
        assertEquals(R.drawable.ic_browser_folder, icon(row(a, android.R.id.text1, "Photos")));
        assertEquals("Disque dur", breadcrumb(a));

        open(a, "Photos");
        assertEquals(asList("montagne.png", "plage.png"), names(a));
        assertEquals(R.drawable.ic_file_image, icon(row(a, android.R.id.text1, "plage.png")));
        // The expected size uses the same platform formatter, applied to the file's real length.
        String size = Formatter.formatFileSize(a, Phone.box.file("/Disque dur/Photos/plage.png").length());
        assertEquals(size, text(row(a, android.R.id.text1, "plage.png"), android.R.id.text2));
        assertEquals("Disque dur > Photos", breadcrumb(a));

        // Back goes up one folder. The back button and the first breadcrumb below also lead back
        // to Disque dur.
        a.onBackPressed();
        awaitFolder(a, "Disque dur");
        open(a, "Vidéos");
        a.findViewById(R.id.back_button).performClick();
        awaitFolder(a, "Disque dur");
        open(a, "Documents");
        assertEquals(asList("notes.txt"), names(a));
        TextView first = (TextView) ((ViewGroup) a.findViewById(R.id.breadcrumb)).getChildAt(0);
        ((Spanned) first.getText()).getSpans(0, first.length(), ClickableSpan.class)[0].onClick(first);
        awaitFolder(a, "Disque dur");
        assertEquals(5, names(a).size());

        // Back from the partition root returns to the Disks list and hides the breadcrumb.
        a.onBackPressed();
        Await.until(() -> section(a) instanceof PartDiskFragment);
        assertEquals(View.GONE, a.findViewById(R.id.breadcrumbCont_ref).getVisibility());
    }

    @Test
    public void refreshFromTheMenuAndByPullingShowsTheBoxsChanges() throws Exception {
        MainActivity a = folder("Documents");
        // The file is written straight into the box's folder, so only a refresh can show it.
        Files.write(Phone.box.file("/Disque dur/Documents/liste.txt").toPath(), new byte[]{1});
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        Await.until(() -> names(a).contains("liste.txt"));

        Files.delete(Phone.box.file("/Disque dur/Documents/notes.txt").toPath());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) section(a).getView().findViewById(R.id.swipe_container);
        // The refreshing state is set by hand, as a pull would set it, so the wait can check that
        // the fragment clears it.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) section(a)).onRefresh();
        Await.until(() -> !names(a).contains("notes.txt") && !swipe.isRefreshing());
    }

    @Test
    public void createAFolderFromTheMenuAndAnEmptyNameIsRefusedByTheBox() {
        MainActivity a = folder("Vidéos");
        shadowOf(a).clickMenuItem(R.id.action_add_folder);
        // Answers the folder-name dialog with Séries.
        answer(R.id.dir_name, "Séries");
        Await.until(() -> names(a).contains("Séries"));
        assertTrue(Phone.box.file("/Disque dur/Vidéos/Séries").isDirectory());
        // Success is announced with the create_dir message.
        assertTrue(shows(a, a.getString(R.string.create_dir)));

        shadowOf(a).clickMenuItem(R.id.action_add_folder);
        // A blank name goes to the box, which refuses it. The folder still holds two entries, so
        // nothing new was made.
        answer(R.id.dir_name, "  ");
        Await.untilDrawn(a, () -> shows(a, "Nom invalide"));
        assertEquals(2, Phone.box.file("/Disque dur/Vidéos").list().length);
    }

    @Test
    public void renameAFileFromTheActionMode() {
        MainActivity a = folder("Documents");
        select(a, "notes.txt");
        cab(a, R.id.action_rename);
        // The rename dialog opens filled with the current name.
        assertEquals("notes.txt", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.new_name)).getText().toString());
        answer(R.id.new_name, "todo.txt");
        Await.until(() -> names(a).equals(asList("todo.txt")));
        assertTrue(Phone.box.file("/Disque dur/Documents/todo.txt").isFile());
    }

    /** The preview is built from the listing less the deleted rows, so the tapped image opens. */
    @Test
    public void deleteSelectedItemsThenPreviewTheImageLeft() throws Exception {
        // A third image, so that two can be deleted and one left.
        Files.write(Phone.box.file("/Disque dur/Photos/ciel.png").toPath(), new byte[]{1});
        MainActivity a = folder("Photos");
        select(a, "ciel.png", "montagne.png");
        cab(a, R.id.action_remove);
        Await.until(() -> names(a).equals(asList("plage.png")) && Phone.box.file("/Disque dur/Photos").list().length == 1);
        // Row 0 is the only row left, plage.png.
        shadowOf(list(a)).performItemClick(0);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("plage.png", preview.getTitle());
        // The preview pager holds only the images still listed, which is one here.
        assertEquals(1, ((ViewPager) preview.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void moveAsksForADestinationFollowsTheBrowsingAndValidateOrCancel() {
        MainActivity a = folder("Photos");
        select(a, "plage.png");
        cab(a, R.id.action_move);
        View bar = a.findViewById(R.id.bottom_block_cont);
        // Move opens a destination bar at the bottom, set to the current folder.
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Move plage.png", text(bar, R.id.line1));
        assertEquals("to Photos", text(bar, R.id.line2));
        a.onBackPressed();
        awaitFolder(a, "Disque dur");
        a.onBackPressed();
        // On the Disks list no folder is chosen, so the validate button is hidden.
        Await.until(() -> section(a) instanceof PartDiskFragment && list(a).getChildCount() > 0);
        assertEquals("Choose a destination folder", text(bar, R.id.line2));
        assertEquals(View.GONE, bar.findViewById(R.id.validate).getVisibility());
        open(a, "Disque dur");
        open(a, "Documents");
        assertEquals("to Documents", text(bar, R.id.line2));
        // A pause so the bar settles after browsing, before validate is tapped.
        Phone.settle(500);
        bar.findViewById(R.id.validate).performClick();
        Await.until(() -> names(a).contains("plage.png"));
        assertTrue(Phone.box.file("/Disque dur/Documents/plage.png").isFile());
        assertFalse(Phone.box.file("/Disque dur/Photos/plage.png").exists());
        assertEquals(View.GONE, bar.getVisibility());
        // After the move the bar is hidden and the moved count is shown.
        assertTrue(shows(a, "1 item moved"));

        select(a, "notes.txt");
        cab(a, R.id.action_move);
        Phone.settle(500);
        // Cancel hides the bar and leaves notes.txt where it was.
        bar.findViewById(R.id.cancel).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        Phone.settle(300);
        assertTrue(Phone.box.file("/Disque dur/Documents/notes.txt").isFile());
    }

    @Test
    public void archiveSelectedItemsIntoAZipInTheCurrentFolder() throws Exception {
        MainActivity a = folder("Photos");
        select(a, "montagne.png", "plage.png");
        cab(a, R.id.action_archive);
        Await.until(() -> names(a).contains("archive.zip"));
        // The new row shows in_progress. The zip must hold both images at its top level.
        assertEquals(a.getString(R.string.in_progress), text(row(a, android.R.id.text1, "archive.zip"), android.R.id.text2));
        assertTrue(shows(a, "2 items archived"));
        try (ZipFile zip = new ZipFile(Phone.box.file("/Disque dur/Photos/archive.zip"))) {
            assertNotNull(zip.getEntry("montagne.png"));
            assertNotNull(zip.getEntry("plage.png"));
        }
    }

    @Test
    public void downloadAFileToThePhoneThroughTheDownloadManager() {
        MainActivity a = folder("Photos");
        select(a, "plage.png");
        cab(a, R.id.action_dl);
        // Robolectric's DownloadManager records requests instead of downloading.
        ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0));
        // The request path is /api/v3/dl/ followed by the encoded file path.
        assertEquals("/api/v3/dl/" + FreeboxStandIn.encodePath("/Disque dur/Photos/plage.png"), request.getUri().getPath());
        // The session token is sent in the X-Fbx-App-Auth header.
        assertTrue(request.getRequestHeaders().contains(Pair.create("X-Fbx-App-Auth", FreeboxRpc.getSessionToken())));
        assertEquals("plage.png", request.getTitle());
    }

    @Test
    public void previewAnImageThenSwipeToTheNext() {
        MainActivity a = folder("Photos");
        // The row position is taken from the listed names.
        shadowOf(list(a)).performItemClick(names(a).indexOf("montagne.png"));
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        assertEquals("montagne.png", preview.getTitle());
        awaitPhoto(preview, "montagne.png");
        ((ViewPager) preview.findViewById(R.id.pager)).setCurrentItem(1, true);
        assertEquals("plage.png", preview.getTitle());
        awaitPhoto(preview, "plage.png");
    }

    @Test
    public void playAVideoOnAnAirMediaReceiverThatPlaysVideos() {
        MainActivity a = folder("Vidéos");
        shadowOf(list(a)).performItemClick(names(a).indexOf("bande-annonce.mp4"));
        // Waits for the receiver choice dialog.
        Phone.settle(300);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView receivers = (ListView) dialog.findViewById(android.R.id.list);
        // Exactly one receiver is offered. populateItems lays out its row so the text can be read.
        Await.until(() -> receivers.getAdapter().getCount() == 1);
        shadowOf(receivers).populateItems();
        assertEquals("Freebox Player", text(receivers.getChildAt(0), android.R.id.text1));
        shadowOf(receivers).performItemClick(0);
        Await.until(() -> Phone.box.airMediaPlays.size() == 1);
        FreeboxStandIn.AirMediaPlay play = Phone.box.airMediaPlays.get(0);
        assertEquals("Freebox Player", play.receiver);
        assertEquals("video", play.mediaType);
        // The box's share link for the file is the media URL sent to the receiver.
        JsonObject link = Phone.box.shareLinks().get(0).getAsJsonObject();
        assertEquals(FreeboxStandIn.encodePath("/Disque dur/Vidéos/bande-annonce.mp4"), link.get("path").getAsString());
        assertEquals(link.get("fullurl").getAsString(), play.media);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void openADownloadsFolderFromItsDetails() {
        Await.associated();
        MainActivity a = (MainActivity) Await.launched();
        ListView downloads = (ListView) section(a).getView().findViewById(android.R.id.list);
        // Waits for a filled list. Rows may hold items other than Download, hence the instanceof
        // check below.
        Await.until(() -> downloads.getAdapter() != null && downloads.getAdapter().getCount() > 2);
        int id = Phone.box.downloadId("debian-12.5.0-amd64-netinst.iso");
        // Clicks the row whose Download has that download's id.
        for (int i = 0; i < downloads.getAdapter().getCount(); i++) {
            if (downloads.getAdapter().getItem(i) instanceof Download && ((Download) downloads.getAdapter().getItem(i)).id == id) {
                shadowOf(downloads).performItemClick(i);
            }
        }
        Activity details = Robolectric.buildActivity(DownloadDetailsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        TextView destination = (TextView) details.findViewById(R.id.destination_folder);
        Await.until(() -> destination.getText().toString().contains("Téléchargements"));
        // Tapping the destination folder opens the browser on that folder.
        destination.performClick();

        MainActivity browser = Robolectric.buildActivity(MainActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        awaitFolder(browser, "Téléchargements");
        assertEquals("Disque dur > Téléchargements", breadcrumb(browser));
        assertTrue(names(browser).contains("debian-12.5.0-amd64-netinst.iso"));
        // Back from there goes up to the partition root.
        browser.onBackPressed();
        awaitFolder(browser, "Disque dur");
    }

    // ---- helpers

    /** Associates, launches the app and opens the Disks section from the drawer. */
    private MainActivity disks() {
        // Then waits until the Disks list has a drawn row.
        MainActivity a = Await.launchedAt(1);
        Await.until(() -> section(a) instanceof PartDiskFragment && list(a).getChildCount() > 0);
        return a;
    }

    /** Opens the Disks section, the partition, then that folder of it. */
    private MainActivity folder(String name) {
        MainActivity a = disks();
        open(a, "Disque dur");
        open(a, name);
        return a;
    }

    /** Taps the icons of those rows, which selects them in the action mode. */
    private static void select(MainActivity a, String... names) {
        for (String name : names) {
            // A tap on the icon, not on the row, selects the item. The settle lets the action mode
            // update between taps.
            row(a, android.R.id.text1, name).findViewById(R.id.icon).performClick();
            Phone.settle(100);
        }
    }

    /** Waits for the preview page of that image to show it, fetched from the box (which asks for the session). */
    private static void awaitPhoto(PreviewActivity preview, String name) {
        // Both are needed: the box has served the inline thumbnail request, and the page's view
        // shows a drawable.
        Await.untilDrawn(preview, () -> Phone.box.servedFiles.contains("/Disque dur/Photos/" + name + "?inline=1&thumbnail=")
                && photo(preview, name) != null);
    }

    /** The image the preview page of that file shows, or null. */
    private static Drawable photo(PreviewActivity preview, String name) {
        for (Fragment f : preview.getSupportFragmentManager().getFragments()) {
            // The fragment list may contain null entries. Each page is matched by its file_info
            // argument.
            FileInfo file = f == null ? null : f.getArguments().<FileInfo>getParcelable("file_info");
            if (file != null && file.name.equals(name) && f.getView() != null) {
                return ((PhotoView) f.getView().findViewById(R.id.photo_view)).getDrawable();
            }
        }
        return null;
    }

    /** Taps the row of that name and waits for the folder it opens to be listed. */
    private static void open(MainActivity a, String name) {
        tap(a, android.R.id.text1, name);
        awaitFolder(a, name);
    }

    private static void awaitFolder(MainActivity a, String name) {
        // The folder is ready once the browser fragment has a view, its list is visible and the
        // breadcrumb ends with the folder name.
        Await.until(() -> section(a) instanceof BrowserFragment && section(a).getView() != null
                && list(a).getVisibility() == View.VISIBLE && breadcrumb(a).endsWith(name));
    }

    private static String breadcrumb(MainActivity a) {
        ViewGroup crumbs = (ViewGroup) a.findViewById(R.id.breadcrumb);
        StringBuilder sb = new StringBuilder();
        // Concatenates each crumb's text as it is, so an expected value like "Disque dur > Photos"
        // includes the separators the crumbs show.
        for (int i = 0; i < crumbs.getChildCount(); i++) {
            sb.append(((TextView) crumbs.getChildAt(i)).getText());
        }
        return sb.toString();
    }

    private static int icon(View row) {
        // The resource id the icon's drawable was created from, to compare with R.drawable values.
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    /** The names the current folder's list shows. */
    private static List<String> names(MainActivity a) {
        // Reads the text1 view of each row in the current listing.
        return Screen.names(a, android.R.id.text1);
    }
}
