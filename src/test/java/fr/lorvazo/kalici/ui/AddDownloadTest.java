/*
 * Robolectric tests of AddDownloadActivity when it is opened by VIEW intents carrying a magnet
 * link, a torrent URL, a local file or a content URI. The open helper checks that the manifest
 * routes the intent to that activity. The destinations helper then waits until the location
 * spinner offers the box's default folder. The add helper taps Add, runs AddDownloadService by
 * hand and reads the new download from Phone.box. Torrents are built in memory in bencoding, so
 * the file sizes the box reports are known in advance.
 */
package fr.lorvazo.kalici.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.lorvazo.kalici.Await;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxRpc;
import fr.lorvazo.kalici.services.AddDownloadService;
import fr.lorvazo.kalici.ui.activities.LoginActivity;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import fr.lorvazo.kalici.ui.activities.download.AddDownloadActivity;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;
import phone.Phone;
import standin.FreeboxStandIn;

import static fr.lorvazo.kalici.Screen.errorListeners;
import static fr.lorvazo.kalici.Screen.listed;
import static fr.lorvazo.kalici.Screen.run;
import static fr.lorvazo.kalici.Screen.tap;
import static fr.lorvazo.kalici.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a download from outside the app, as the manifest's VIEW filters receive it. */
@RunWith(RobolectricTestRunner.class)
public class AddDownloadTest {

    /**
     * Folder paths end with a slash, as the location spinner lists them.
     */
    private static final String DL = "/Disque dur/Téléchargements/", VIDEOS = "/Disque dur/Vidéos/";

    /**
     * A fresh folder for each test, holding the local torrent file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aMagnetLinkGoesToAFolderPickedThroughBrowse() {
        Await.associated();
        // Magnet link with an info hash, a display name dn and a URL-encoded tracker. The dn value
        // becomes the name shown.
        AddDownloadActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567"
                + "&dn=Cosmos.Laundromat.2015&tr=udp%3A%2F%2Ftracker.example.net%3A1337%2Fannounce")));
        assertEquals("Cosmos.Laundromat.2015", text(a, R.id.download_name));
        // With no recent locations, the spinner offers the default folder and then a last Browse
        // entry.
        assertEquals(Arrays.asList(DL, a.getString(R.string.browse)), destinations(a));

        // Selecting Browse starts a folder picker for a result.
        spinner(a).setSelection(1);
        Await.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult browse = shadowOf(a).getNextStartedActivityForResult();
        // The picker is MainActivity built from the started intent. It is browsed to Vidéos.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, browse.intent).setup().get();
        tap(m, android.R.id.text1, "Disque dur");
        tap(m, android.R.id.text1, "Vidéos");
        View bar = m.findViewById(R.id.bottom_block_cont);
        // Waits until the bar names Vidéos and its validate button is shown before tapping it.
        Await.until(() -> text(bar, R.id.line2).equals("Vidéos")
                && bar.findViewById(R.id.validate).isShown());
        bar.findViewById(R.id.validate).performClick();
        assertTrue(m.isFinishing());
        // Hands the picker's result back to the add screen, as the system would once the picker
        // finishes.
        shadowOf(a).receiveResult(browse.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        assertEquals(VIDEOS, spinner(a).getSelectedItem());

        int id = add(a, "Cosmos.Laundromat.2015");
        // The box stores download_dir in encoded form, so the expected path is passed through
        // encodePath.
        assertEquals(FreeboxStandIn.encodePath(VIDEOS), Phone.box.download(id).get("download_dir").getAsString());
        // The folder is kept among the account's recent locations.
        Await.until(() -> SharedPreferencesUtils.getAccount(a).getCurrentAccount().getUserLocations().contains(VIDEOS));
    }

    @Test
    public void aTorrentUrlGoesToTheDefaultFolderAndTheAppThenListsIt() throws Exception {
        Await.associated();
        byte[] torrent = torrent("Kalici.Url");
        // Port 0 picks any free port on loopback. The handler answers every path with the same
        // torrent bytes.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", x -> {
            // The declared length equals the body length exactly; close then ends the exchange.
            x.sendResponseHeaders(200, torrent.length);
            x.getResponseBody().write(torrent);
            x.close();
        });
        web.start();
        try {
            AddDownloadActivity a = open(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://127.0.0.1:" + web.getAddress().getPort() + "/t/Kalici.Url.torrent")));
            assertEquals("Kalici.Url.torrent", text(a, R.id.download_name));
            assertEquals(DL, destinations(a).get(0));
            ((CheckBox) a.findViewById(R.id.launch_app)).setChecked(true);
            int id = add(a, "Kalici.Url");
            // The box fetched the URL and read the torrent: its files are made in the default folder.
            assertEquals(1020, Phone.box.download(id).get("size").getAsLong());
            assertEquals(1000, Phone.box.file(DL + "Kalici.Url/a.mkv").length());

            Intent main = shadowOf(a).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
            Await.until(() -> listed(m).contains("Kalici.Url"));
        } finally {
            // Frees the port even when an assertion fails.
            web.stop(0);
        }
    }

    @Test
    public void aLocalTorrentIsUploadedByFileAndByContentToTheRecentFolder() throws Exception {
        Await.associated();
        // A recent location is saved before the screen opens, so it must come first in the
        // spinner, ahead of the default folder.
        FreeboxRpc.getAccounts().getCurrentAccount().addLocation(VIDEOS);
        FreeboxRpc.getAccounts().save(RuntimeEnvironment.getApplication());
        File file = tmp.newFile("Kalici.File.torrent");
        Files.write(file.toPath(), torrent("Kalici.File"));
        AddDownloadActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertEquals(Arrays.asList(VIDEOS, DL, a.getString(R.string.browse)), destinations(a));
        add(a, "Kalici.File");
        assertEquals(1000, Phone.box.file(VIDEOS + "Kalici.File/a.mkv").length());

        // A content URI has no file path. Its bytes come from the registered stream and its name
        // from the cursor below.
        Uri content = Uri.parse("content://downloads/all_downloads/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(content, new ByteArrayInputStream(torrent("Kalici.Content")));
        // A cursor whose first row always exists and whose columns all read as the file name, so
        // any name lookup on this URI gets Kalici.Content.torrent.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(content, new BaseCursor() {
            public boolean moveToFirst() {
                return true;
            }

            public String getString(int column) {
                return "Kalici.Content.torrent";
            }

            // An empty close, so closing the cursor does nothing.
            public void close() {
            }
        });
        // The MIME type is given explicitly, since this URI carries no .torrent extension.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/x-bittorrent");
        AddDownloadActivity b = open(view);
        assertEquals("Kalici.Content.torrent", text(b, R.id.download_name));
        assertEquals(VIDEOS, destinations(b).get(0));
        add(b, "Kalici.Content");
        assertEquals(1000, Phone.box.file(VIDEOS + "Kalici.Content/a.mkv").length());
    }

    @Test
    public void aFolderPickedAcrossARecreationLeavesTheScreenWorkingAndAClosedScreenIsForgotten() {
        Await.associated();
        // Granted in advance, because this test builds the activity without open, the helper that
        // grants the permission on request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Counts the error listeners before the screen is built, to check that the destroyed
        // screen removed the ones it added.
        int listeners = errorListeners();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=Sintel"));
        ActivityController<AddDownloadActivity> c = Robolectric.buildActivity(AddDownloadActivity.class, view).setup();
        destinations(c.get());
        Bundle state = new Bundle();
        // Full teardown with the state saved, as when the activity is recreated.
        c.saveInstanceState(state).pause().stop().destroy();
        assertEquals(listeners, errorListeners());

        // The browser's answer comes before the new screen has built its list.
        AddDownloadActivity b = Robolectric.buildActivity(AddDownloadActivity.class, view).create(state).get();
        // A Browse result, request code 1 with the encoded Vidéos path, delivered right after
        // create and before the screen is set up.
        shadowOf(b).callOnActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra(AddDownloadActivity.DESTINATION_KEY, FreeboxStandIn.encodePath(VIDEOS)));
        // After that early result the screen still works: it lists the default folder and Browse,
        // without Vidéos.
        assertEquals(Arrays.asList(DL, b.getString(R.string.browse)), destinations(b));
    }

    @Test
    public void withNoAccountTheLoginScreenOpensInstead() {
        AddDownloadActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567")));
        // With no saved account, the activity finishes itself.
        Await.until(a::isFinishing);
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The box still has its 5 downloads, so nothing was added.
        assertEquals(5, Phone.box.downloads().size());
    }

    // ---- helpers

    /** Opens the link as the phone does: the manifest's filters choose the activity; the storage permission asked is granted. */
    private static AddDownloadActivity open(Intent view) {
        // Asks the package manager which activities handle the intent, as the manifest's filters
        // decide. Exactly one must, and it must be AddDownloadActivity.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, found.size());
        assertEquals(AddDownloadActivity.class.getName(), found.get(0).activityInfo.name);
        AddDownloadActivity a = Robolectric.buildActivity(AddDownloadActivity.class, view).setup().get();
        // If the activity asked for storage access, the permission is granted and the answer is
        // delivered as the system would deliver it.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        return a;
    }

    private static Spinner spinner(AddDownloadActivity a) {
        return (Spinner) a.findViewById(R.id.download_location);
    }

    /** The destinations offered, once the box's default folder is among them. */
    private static List<String> destinations(AddDownloadActivity a) {
        List<String> out = new ArrayList<>();
        // Each poll clears the list and reads every item again, dropping any partial read from an
        // earlier poll. The adapter is checked for null at each step because it may not be set
        // yet.
        Await.until(() -> {
            out.clear();
            for (int i = 0; spinner(a).getAdapter() != null && i < spinner(a).getAdapter().getCount(); i++) {
                out.add((String) spinner(a).getAdapter().getItem(i));
            }
            // Stops polling once the default folder is offered.
            return out.contains(DL);
        });
        return out;
    }

    /** Taps Add, runs the service the app started, and returns the id of the download the box then has. */
    private static int add(AddDownloadActivity a, String name) {
        a.findViewById(R.id.add_button).performClick();
        // Add must close the screen and leave the work to the service.
        assertTrue(a.isFinishing());
        // Runs here the AddDownloadService that the activity started.
        run(AddDownloadService.class);
        // downloadId returns -1 until the box has a download of that name.
        Await.until(() -> Phone.box.downloadId(name) != -1);
        return Phone.box.downloadId(name);
    }

    /** A small .torrent: two files in a folder of that name, and a tracker. */
    private static byte[] torrent(String name) {
        // A bencoded dictionary: an announce URL, then info holding files a.mkv (1000 bytes) and
        // a.srt (20 bytes) under the given folder name, a piece length of 16384 and an empty
        // pieces string. The keys are in sorted order, as bencoding requires.
        return ("d8:announce" + b("http://tracker.example.com/announce") + "4:infod5:filesld6:lengthi1000e4:pathl"
                + b("a.mkv") + "eed6:lengthi20e4:pathl" + b("a.srt") + "eee4:name" + b(name)
                + "12:piece lengthi16384e6:pieces0:ee").getBytes(StandardCharsets.US_ASCII);
    }

    private static String b(String s) {
        // A bencoded string is its length, a colon, then the text: for example "a.mkv" gives
        // "5:a.mkv".
        return s.length() + ":" + s;
    }
}
