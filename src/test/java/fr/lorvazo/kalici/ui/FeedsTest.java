/*
 * Drives the app with Robolectric against Phone.box. Each test adds feeds to the box directly,
 * opens the feeds section of MainActivity, then reads rows, menus, toasts and started intents to
 * check what the screens show and what the box records. Helpers at the end find views and box
 * items by title, and fake a pull-to-refresh by turning the spinner on and calling the screen's
 * listener. Views are only read after an Await.until has seen the expected state. openFeed needs
 * feedsSection first, because it clicks the first row of that section's list.
 */
package fr.lorvazo.kalici.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.lorvazo.kalici.Await;
import fr.lorvazo.kalici.FeedItemsActivity;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxDownloadRpc;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import phone.Phone;

import static fr.lorvazo.kalici.Screen.answer;
import static fr.lorvazo.kalici.Screen.downloads;
import static fr.lorvazo.kalici.Screen.openDrawer;
import static fr.lorvazo.kalici.Screen.swipe;
import static fr.lorvazo.kalici.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Following RSS feeds on the box and downloading their items, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    /**
     * Gives each test fresh files for feeds whose content is rewritten or broken; JUnit deletes
     * them after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * URL string of the feed.rss test resource; copyOfFeed turns it back into a Path, so it has to
     * be a file URL.
     */
    private final String feed = getClass().getResource("/feed.rss").toString();

    @Test
    public void feedsSectionListsTheFeedsWithUnreadCountsOrTheirError() throws Exception {
        // Its text is not RSS, so the box records a parse error for this feed.
        File broken = tmp.newFile("broken.rss");
        Files.write(broken.toPath(), "not a feed".getBytes(StandardCharsets.UTF_8));
        Phone.box.addFeed(feed);
        Phone.box.addFeed(broken.toURI().toString());

        // Two rows are expected, one per feed, each with a title line and a status line, which
        // texts flattens into four strings.
        MainActivity a = feedsSection();
        Await.until(() -> list(a).getChildCount() == 2);

        // Sorted by title: the broken feed has none and shows its address, with the error in red.
        assertEquals(Arrays.asList(broken.toURI().toString(), a.getString(R.string.err_dl_parse_error),
                "Kalici test feed", "3 items unread"), texts(list(a)));
    }

    @Test
    public void addingTheFirstFeedFromTheEmptyPanelShowsItInTheList() {
        MainActivity a = feedsSection();
        View panel = a.findViewById(R.id.add_rss);
        assertTrue(panel.isShown());

        panel.performClick();
        // An empty address is sent first so the error path runs before the valid one.
        answer(R.id.feed_url, "");
        // The box refuses an empty address, and the app shows its message.
        Await.until(() -> texts(a).contains("Adresse du flux manquante"));
        // The panel stays because no feed was added.
        assertTrue(panel.isShown());

        // The second attempt goes through the action bar menu rather than the panel, so both entry
        // points are exercised.
        shadowOf(a).clickMenuItem(R.id.action_add);
        answer(R.id.feed_url, feed);
        // The list replaces the panel once it has a row.
        Await.until(() -> list(a).isShown() && list(a).getChildCount() == 1);
        assertFalse(panel.isShown());
        assertEquals(Arrays.asList("Kalici test feed", "3 items unread"), texts(list(a)));
        // Only the valid address reached the box; the empty one added nothing.
        assertEquals(1, Phone.box.feeds().size());
    }

    @Test
    public void refreshingFromTheMenuFetchesTheFeedsAndPullingReloadsThem() throws Exception {
        // The copy can be rewritten, unlike the resource, so an episode can be added after the
        // first load.
        File copy = copyOfFeed();
        Phone.box.addFeed(copy.toURI().toString());
        MainActivity a = feedsSection();
        // Written after the section has loaded, so the count goes from 3 to 4 only through the
        // menu's refresh.
        addEpisode4(copy);

        shadowOf(a).clickMenuItem(R.id.action_refresh);
        Await.until(() -> texts(list(a)).contains("4 items unread"));

        // A second feed is added directly on the box; only the pull's reload can show it, making
        // two rows.
        Phone.box.addFeed(feed);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.swipe_container);
        // The fragment under tag "2" is cast to the listener whose onRefresh the pull calls.
        pull(swipe, (SwipeRefreshLayout.OnRefreshListener) a.getSupportFragmentManager().findFragmentByTag("2"));
        Await.until(() -> list(a).getChildCount() == 2);
        // The spinner the pull turned on must be off once the reload ends.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void pullingShowsTheFeedsAfterAnEmptyLoadAndThePanelOnceTheLastIsGone() throws Exception {
        MainActivity a = feedsSection();
        View panel = a.findViewById(R.id.add_rss);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.swipe_container);
        SwipeRefreshLayout.OnRefreshListener feeds = (SwipeRefreshLayout.OnRefreshListener) a.getSupportFragmentManager().findFragmentByTag("2");
        // The feed is added after the section loaded empty, so the panel is showing until the
        // pull.
        int id = Phone.box.addFeed(feed);
        pull(swipe, feeds);
        Await.until(() -> list(a).isShown() && list(a).getChildCount() == 1);
        assertFalse(panel.isShown());

        // Deletes through the app's RPC client with no callback, so the test waits on the box
        // itself.
        FreeboxDownloadRpc.getInstance().deleteFeed(a, id, null);
        Await.until(() -> Phone.box.feeds().size() == 0);
        // With no feed left, the pull must bring the panel back and hide the list.
        pull(swipe, feeds);
        Await.until(panel::isShown);
        assertFalse(list(a).isShown());
    }

    @Test
    public void aFeedShowsItsUnreadItemsNewestFirstAndShowReadShowsAll() throws Exception {
        int id = Phone.box.addFeed(feed);
        // Episode 2 is read on the box before the app opens, so the unread view must leave it out.
        Phone.box.readFeedItem(id, itemId(id, "Episode 2"));
        FeedItemsActivity f = openFeed(feedsSection());
        ListView items = list(f);

        // The tutorial comes first and hides no item.
        assertEquals(Arrays.asList(f.getString(R.string.feeditem_tuto), "Episode 3", "Episode 1"), titles(items));

        // The activity fills a RoboMenu itself, so the show-read item is the one it inflated.
        RoboMenu menu = new RoboMenu(f);
        f.onCreateOptionsMenu(menu);
        f.onOptionsItemSelected(menu.findItem(R.id.action_show_read));
        // Four rows: the tutorial and all three episodes, read or not, still newest first.
        Await.until(() -> items.getChildCount() == 4);
        assertEquals(Arrays.asList(f.getString(R.string.feeditem_tuto), "Episode 3", "Episode 2", "Episode 1"), titles(items));
    }

    @Test
    public void swipingMarksAnItemReadMarkAllReadLeavesNothingUnreadAndShowReadListsThemAgain() throws Exception {
        int id = Phone.box.addFeed(feed);
        FeedItemsActivity f = openFeed(feedsSection());
        ListView items = list(f);

        // Row 1 is Episode 3, the first item after the tutorial; swiping marks it read and drops
        // it from the unread list.
        swipe(items, 1);
        Await.until(() -> titles(items).equals(Arrays.asList(f.getString(R.string.feeditem_tuto), "Episode 2", "Episode 1")));
        // The box's read flag is checked in its own wait, apart from the list change.
        Await.until(() -> item(id, "Episode 3").get("is_read").getAsBoolean());
        // Only the swiped item changed.
        assertFalse(item(id, "Episode 2").get("is_read").getAsBoolean());

        // Row 0 is the tutorial; swiping it dismisses it without marking any item read.
        swipe(items, 0);
        Await.until(() -> titles(items).equals(Arrays.asList("Episode 2", "Episode 1")));
        assertFalse(item(id, "Episode 2").get("is_read").getAsBoolean());

        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_mark_all_as_read));
        // With nothing unread the list hides and the empty view shows its message.
        TextView empty = (TextView) f.findViewById(android.R.id.empty);
        Await.until(empty::isShown);
        assertEquals(f.getString(R.string.no_item_unread), empty.getText().toString());
        assertFalse(items.isShown());
        // The first feed on the box now counts zero unread.
        assertEquals(0, Phone.box.feeds().get(0).getAsJsonObject().get("nb_unread").getAsInt());

        // Turning show-read on lists the read items again, so the list returns and the empty view
        // hides.
        RoboMenu menu = new RoboMenu(f);
        f.onCreateOptionsMenu(menu);
        f.onOptionsItemSelected(menu.findItem(R.id.action_show_read));
        Await.until(items::isShown);
        assertFalse(empty.isShown());
    }

    @Test
    public void downloadingAnItemAddsItsEnclosureToTheDownloads() throws Exception {
        int id = Phone.box.addFeed(feed);
        MainActivity a = feedsSection();
        FeedItemsActivity f = openFeed(a);

        // icon1 in a row is its download button.
        View download = row(list(f), "Episode 3").findViewById(android.R.id.icon1);
        download.performClick();
        Await.until(() -> texts(f).contains(f.getString(R.string.dl_added)));
        // The box flags the item downloaded and holds a download named after its enclosure file.
        Await.until(() -> item(id, "Episode 3").get("is_downloaded").getAsBoolean());
        assertTrue(Phone.box.downloadId("Episode.3.mkv") > 0);
        // The row is looked up again on each check, since the list can rebuild its rows; the
        // button ends disabled.
        Await.until(() -> !row(list(f), "Episode 3").findViewById(android.R.id.icon1).isEnabled());

        // The feed screen is finished and drawer entry 0 is clicked on MainActivity, whose list
        // must then show the download.
        f.finish();
        shadowOf(drawer(a)).performItemClick(0);
        Await.until(() -> downloads(list(a)).contains("Episode.3.mkv"));
    }

    @Test
    public void websiteOpensTheEnclosureOrTheLinkOrSaysThereIsNone() throws Exception {
        Phone.box.addFeed(feed);
        FeedItemsActivity f = openFeed(feedsSection());

        // icon in a row is its website button; the three episodes take three branches: enclosure,
        // link, then none.
        row(list(f), "Episode 3").findViewById(android.R.id.icon).performClick();
        Intent view = shadowOf(f).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Episode 3 opens a magnet address; only its start is compared.
        assertTrue(view.getDataString().startsWith("magnet:?xt=urn:btih:0123456789abcdef"));

        row(list(f), "Episode 2").findViewById(android.R.id.icon).performClick();
        assertEquals("https://feeds.example.org/episode-2", shadowOf(f).getNextStartedActivity().getDataString());

        row(list(f), "Episode 1").findViewById(android.R.id.icon).performClick();
        // Episode 1 starts nothing and a toast says no website was found.
        assertNull(shadowOf(f).getNextStartedActivity());
        assertEquals(f.getString(R.string.no_website_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullingAFeedFetchesItAndStopsTheSpinnerAndDeleteRemovesIt() throws Exception {
        File copy = copyOfFeed();
        Phone.box.addFeed(copy.toURI().toString());
        FeedItemsActivity f = openFeed(feedsSection());
        // Written after the screen loaded, so Episode 4 can only come from the pull's fetch.
        addEpisode4(copy);

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) f.findViewById(R.id.swipe_container);
        pull(swipe, f);
        Await.until(() -> titles(list(f)).contains("Episode 4"));
        Await.until(() -> !swipe.isRefreshing());

        // Remove deletes the feed on the box and finishes the screen.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove));
        Await.until(f::isFinishing);
        assertEquals(0, Phone.box.feeds().size());

        // A screen opened without a feed has nothing to fetch, and its spinner stops all the same.
        FeedItemsActivity none = Robolectric.buildActivity(FeedItemsActivity.class).setup().get();
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) none.findViewById(R.id.swipe_container);
        // No wait: with no feed, the listener turns the spinner off before pull returns.
        pull(spinner, none);
        assertFalse(spinner.isRefreshing());
    }

    @Test
    public void drawerShowsTheUnreadCountWhileOpen() throws Exception {
        Phone.box.addFeed(feed);
        // Launched without picking a section, so the drawer's count can be read before the drawer
        // opens.
        Await.associated();
        MainActivity a = (MainActivity) Await.launched();
        // While the drawer is closed the count stays empty, though the box has three unread items.
        assertEquals("", feedsCount(a));

        openDrawer(a);
        // Opening the drawer fills the Feeds entry with the box's unread count.
        Await.untilDrawn(a, () -> feedsCount(a).equals("3"));
    }

    // ---------------------------------------------------------------------------------------------

    private MainActivity feedsSection() {
        // Launches MainActivity on section 2 and returns once the feeds fragment shows either its
        // list or its add panel, so its first load is done.
        MainActivity a = Await.launchedAt(2);
        // The null check comes first because the panel exists only once the fragment's view is
        // built.
        Await.until(() -> a.findViewById(R.id.add_rss) != null
                && (list(a).isShown() || a.findViewById(R.id.add_rss).isShown()));
        return a;
    }

    private FeedItemsActivity openFeed(MainActivity a) {
        // Robolectric records the started activity instead of launching it, so FeedItemsActivity
        // is built from the intent the click produced.
        shadowOf(list(a)).performItemClick(0);
        Intent intent = shadowOf(a).getNextStartedActivity();
        FeedItemsActivity f = Robolectric.buildActivity(FeedItemsActivity.class, intent).setup().get();
        // Returns only once a row is drawn, so callers can read rows at once.
        Await.until(() -> list(f).getChildCount() > 0);
        return f;
    }

    /** What a pull does on release: the spinner shows and the screen's listener runs. */
    private static void pull(SwipeRefreshLayout swipe, SwipeRefreshLayout.OnRefreshListener screen) {
        // Same order as a real pull: the spinner is on before the listener runs, so a listener
        // that stops it leaves it off.
        swipe.setRefreshing(true);
        screen.onRefresh();
    }

    private File copyOfFeed() throws Exception {
        File copy = tmp.newFile("feed.rss");
        // REPLACE_EXISTING is needed because newFile has already created an empty file of that
        // name.
        Files.copy(Paths.get(URI.create(feed)), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    /**
     * Puts a new item before the first existing one, so Episode 4 comes first in the file.
     */
    private static void addEpisode4(File rss) throws Exception {
        String doc = new String(Files.readAllBytes(rss.toPath()), StandardCharsets.UTF_8);
        // The replacement closes the new item and reopens the tag it replaced, keeping the
        // document well formed; "<item>" has no regex characters, so replaceFirst matches it
        // literally.
        Files.write(rss.toPath(), doc.replaceFirst("<item>", "<item><title>Episode 4</title><guid>ep4</guid>"
                + "<pubDate>Thu, 04 Jan 2024 10:00:00 GMT</pubDate></item><item>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Scans the feed's items on the box for the first with that exact title, and fails the test
     * naming the title if there is none.
     */
    private static JsonObject item(int feedId, String title) {
        for (JsonElement e : Phone.box.feedItems(feedId)) {
            if (e.getAsJsonObject().get("title").getAsString().equals(title)) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(title);
    }

    private static int itemId(int feedId, String title) {
        return item(feedId, title).get("id").getAsInt();
    }

    private static ExpandableListView drawer(Activity a) {
        return (ExpandableListView) a.findViewById(R.id.nav_drawer);
    }

    /** The count the drawer's Feeds entry shows. */
    private static String feedsCount(Activity a) {
        // Relies on the Feeds entry being the drawer's third shown child; its text2 holds the
        // count.
        return ((TextView) drawer(a).getChildAt(2).findViewById(android.R.id.text2)).getText().toString();
    }

    private static ListView list(Activity a) {
        // Both MainActivity and FeedItemsActivity use android.R.id.list for their list, so one
        // helper serves both.
        return (ListView) a.findViewById(android.R.id.list);
    }

    /** The first text of each row shown. */
    private static List<String> titles(ListView list) {
        // Only rows laid out are counted, so a wait on the child count has to come first.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(texts(list.getChildAt(i)).get(0));
        }
        return out;
    }

    /**
     * Returns the first shown row whose first text equals title; the error lists the titles that
     * were shown.
     */
    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).get(0).equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not in " + titles(list));
    }
}
