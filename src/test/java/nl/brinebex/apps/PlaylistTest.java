/*
 * Tests the two screens' playlist managers and the Playlist rules: loading a saved list according
 * to its age, expanding the track arrays and feeds into a list, saving, cancelling, and stepping
 * by repeat and shuffle mode. setUp starts a stub HTTP server, clears both managers' static
 * current lists and records every manager broadcast of both screens. The managers are
 * IntentServices. step() takes the next service the app started and runs it, recursing until a
 * manager intent has been handled. handle() feeds intents straight to one instance and drains its
 * worker, so a queued order such as CANCEL then EXPAND is kept. Broadcasts are checked as action
 * suffix plus STATUS extra.
 */
package nl.brinebex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import nl.brinebex.apps.Playlist.AdvanceReason;
import nl.brinebex.apps.Playlist.RepeatMode;
import nl.brinebex.apps.stubs.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FILE = "Audio433538_playlist.json";
    private static final String ID = "Audio433538/playlist_859236_266178_433538";
    /**
     * Prefix of every manager extra name; event() reads STATUS with it and intent() builds
     * FILENAME with it.
     */
    private static final String X = "nl.brinebex.apps.PlaylistManager.extra.";
    /**
     * One hour in milliseconds, used to age saved lists on either side of one day.
     */
    private static final long HOUR = 3600000L;
    private Application app;
    private AndroidHost host;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new AndroidHost();
        StubServer.start(8089);
        // The current list is held through a static setter that outlives a single test, so
        // clearing both keeps one test from starting with another's list.
        Audio433538_PlaylistManager.setCurrentPlaylist(null);
        Audio433534_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Two screens times five events gives ten actions, so every manager report of either
        // screen reaches broadcasts.
        for (String screen : new String[]{"Audio433538", "Audio433534"}) {
            for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("nl.brinebex.apps." + screen + ".PlaylistManager.broadcast." + event);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    // --- helpers ---

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands intents to one manager instance as Android would and lets its worker finish them. */
    private void handle(IntentService service, Intent... intents) throws Exception {
        for (Intent intent : intents) {
            // Calls onStartCommand directly with start id 1, which queues each intent for the
            // service's worker in the order given.
            service.onStartCommand(intent, 0, 1);
        }
        // IntentService keeps its worker looper in a private field; reading it by reflection lets
        // the test run the queued intents to the end synchronously.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
        // Local broadcasts are delivered on the main looper, so it is idled after the worker so
        // that broadcasts hold the reports.
        idle();
    }

    /** Runs the services the app started up to the next manager intent; returns its action. */
    private String step() throws Exception {
        idle();
        // Pops the next service start the app made; a plain Service goes to host's instance, and
        // an IntentService gets a fresh instance that handles the intent.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<?> c = Class.forName(intent.getComponent().getClassName());
        if (!IntentService.class.isAssignableFrom(c)) {
            host.service(c.asSubclass(android.app.Service.class)).onStartCommand(intent, 0, 1);
        } else {
            handle(Robolectric.buildService(c.asSubclass(IntentService.class), intent).create().get(), intent);
        }
        // Returns the action's last dotted part for a manager, for example
        // "...PlaylistManager.action.LOAD" gives "LOAD"; for any other service it steps again.
        return c.getSimpleName().endsWith("_PlaylistManager") ? intent.getAction().replaceAll(".*\\.", "") : step();
    }

    private Intent intent(Class<?> manager, String action, String filename) {
        // The screen prefix comes from the class name, for example Audio433538_PlaylistManager
        // gives Audio433538; a null filename leaves FILENAME out so the missing-name path can be
        // tested.
        String screen = manager.getSimpleName().replace("_PlaylistManager", "");
        Intent intent = new Intent("nl.brinebex.apps." + screen + ".PlaylistManager.action." + action, null, app, manager);
        if (filename != null) {
            intent.putExtra(X + "FILENAME", filename);
        }
        return intent;
    }

    private IntentService manager(Class<? extends IntentService> c) {
        // Created but not started, so each call gives a manager with an empty queue.
        return Robolectric.buildService(c).create().get();
    }

    private String last() {
        return event(1);
    }

    /** The n-th broadcast from the end: its event and status, as "PLAYLIST_NOT_LOADED STALE". */
    private String event(int n) {
        Intent intent = broadcasts.get(broadcasts.size() - n);
        // A missing STATUS prints as "null", which is why successful events read like
        // "PLAYLIST_LOADED null".
        return intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(X + "STATUS");
    }

    private static Playlist list(String id, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "file");
        // Each file name doubles as title and description, and every track is of type file.
        return new Playlist.PlaylistExpander(id, "List").addTracks(files, files, files, types).build();
    }

    /** Saves a one-track list for the first screen, as saved ageMillis ago. */
    private void saveList(String filename, long ageMillis) throws Exception {
        new Playlist.PlaylistLoader(list(ID, "saved.wav")).save(app, filename);
        File file = app.getFileStreamPath(filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Rewrites the saved timestamp to now minus the age, so the manager judges the file as
        // that old; 23 hours counts as fresh and 25 as stale.
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    private List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            // Items print as type then address, for example "FILE a.wav", so whole lists compare
            // as one string.
            urls.add(playlist.getItem(i).type + " " + playlist.getItem(i).url);
        }
        return urls;
    }

    private MenuItem refreshItem(Audio433538 activity) {
        // Its action view is expanded while a load or refresh is in progress and collapsed once it
        // ends, as the tests check.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    // --- the first screen's jobs ---

    @Test
    public void firstStartExpandsTheFeedAndSavesTheList() throws Exception {
        Audio433538 activity = Robolectric.buildActivity(Audio433538.class).setup().get();
        // Opening the screen starts LOAD first; with no saved file it reports NOT_FOUND and keeps
        // the refresh progress shown.
        assertEquals("LOAD", step());
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
        assertTrue(refreshItem(activity).isActionViewExpanded());

        // NOT_FOUND leads to EXPAND, which builds six entries from the screen's arrays and the
        // stub server's feeds, names the folder after the screen and saves the list.
        assertEquals("EXPAND", step());
        assertEquals("[FILE morning_chime.wav, FILE evening_bell.wav, STREAM http://localhost:8089/live, "
                + "STREAM http://localhost:8090/live, PODCAST http://localhost:8089/episodes/harbour_news.wav, "
                + "PODCAST http://localhost:8089/episodes/weather_at_sea.wav]", urls(activity.playlist).toString());
        assertEquals("Harbour news", activity.playlist.getItem(4).title);
        assertEquals("Audio433538", activity.playlist.folder);
        assertFalse(refreshItem(activity).isActionViewExpanded());
        assertEquals("PLAYLIST_SAVED null", last());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void startWithinADayLoadsTheSavedListAndOlderExpandsAgain() throws Exception {
        // 23 hours is within the day, so LOAD returns the saved one-track list and nothing is
        // expanded.
        saveList(FILE, 23 * HOUR);
        Audio433538 activity = Robolectric.buildActivity(Audio433538.class).setup().get();
        assertEquals("LOAD", step());
        assertEquals("PLAYLIST_LOADED null", last());
        assertEquals("[FILE saved.wav]", urls(activity.playlist).toString());
        host.run();

        // 25 hours is past the day, so LOAD reports STALE and EXPAND follows, replacing the
        // current list with six entries.
        saveList(FILE, 25 * HOUR);
        Robolectric.buildActivity(Audio433538.class).setup();
        assertEquals("LOAD", step());
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        assertEquals("EXPAND", step());
        assertEquals(6, Audio433538_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void refreshWithTheServerDownHidesTheProgressAndKeepsTheList() throws Exception {
        Audio433538 activity = Robolectric.buildActivity(Audio433538.class).setup().get();
        // With the server up, the first start loads and expands fully, leaving six entries.
        host.run();
        Playlist shown = activity.playlist;
        assertEquals(6, shown.size());

        // With the server down the refresh's expansion fails; the progress is hidden and the
        // screen keeps the same list instance.
        StubServer.stop();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        idle();
        assertTrue(refreshItem(activity).isActionViewExpanded());
        assertEquals("EXPAND", step());
        assertEquals("ERROR ERROR_EXPANDING", last());
        assertFalse(refreshItem(activity).isActionViewExpanded());
        assertTrue(activity.playlist.isSameInstance(shown));

        // A cancel sent by another component ends the next refresh with one report.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        idle();
        // CANCEL is queued ahead of the refresh's EXPAND on one instance; event(2) still being the
        // old error shows that only one new report, CANCELLED_EXPANDING, was sent.
        handle(manager(Audio433538_PlaylistManager.class), intent(Audio433538_PlaylistManager.class, "CANCEL", null), shadowOf(app).getNextStartedService());
        assertEquals("ERROR ERROR_EXPANDING", event(2));
        assertEquals("ERROR CANCELLED_EXPANDING", last());
        assertFalse(refreshItem(activity).isActionViewExpanded());
    }

    // --- both managers, by intent ---

    @Test
    public void managersLoadByIntent() throws Exception {
        // One hour counts as fresh and 25 hours as stale, and both files hold the same list with
        // the first screen's id.
        saveList("fresh.json", HOUR);
        saveList("stale.json", 25 * HOUR);
        for (Class<? extends IntentService> c : java.util.Arrays.asList(Audio433538_PlaylistManager.class, Audio433534_PlaylistManager.class)) {
            handle(manager(c), intent(c, "LOAD", "missing.json"));
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
            // No FILENAME extra is a loading error, not NOT_FOUND.
            handle(manager(c), intent(c, "LOAD", null));
            assertEquals("ERROR ERROR_LOADING", last());
            handle(manager(c), intent(c, "LOAD", "stale.json"));
            assertEquals("PLAYLIST_NOT_LOADED STALE", last());
            handle(manager(c), intent(c, "LOAD", "fresh.json"));
            assertEquals("PLAYLIST_LOADED null", last());
            assertEquals(ID, broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "PLAYLIST_ID"));
        }
        // After the fresh load both managers report FRESH, one through getStatus and the other
        // through readStatus.
        assertEquals(PlaylistStatus.FRESH, Audio433538_PlaylistManager.getStatus(app));
        assertEquals(PlaylistStatus.FRESH, Audio433534_PlaylistManager.readStatus(app));
        assertTrue(Audio433534_PlaylistManager.getCurrentPlaylist().isEqualTo(list(ID, "saved.wav")));
    }

    @Test
    public void managersExpandSaveAndCancelByIntent() throws Exception {
        Intent expand = intent(Audio433534_PlaylistManager.class, "EXPAND", "second.json")
                .putExtra(X + "FILES_RES_ID", R.array.Audio433534_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio433534_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio433534_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio433534_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // setUp cleared the current list, so expanding with none set ends in ERROR_EXPANDING.
        handle(manager(Audio433534_PlaylistManager.class), expand);
        assertEquals("ERROR ERROR_EXPANDING", last());

        Audio433534_PlaylistManager.setCurrentPlaylist(list("Audio433534/playlist_433534"));
        // With a current list set, one EXPAND with the save flag sends EXPANDED and then SAVED,
        // yields five entries and leaves status SAVED.
        handle(manager(Audio433534_PlaylistManager.class), expand);
        assertEquals("PLAYLIST_EXPANDED null", event(2));
        assertEquals("PLAYLIST_SAVED null", last());
        Playlist expanded = Audio433534_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals("Audio433534", expanded.folder);
        assertEquals(PlaylistStatus.SAVED, Audio433534_PlaylistManager.readStatus(app));

        Audio433538_PlaylistManager.setCurrentPlaylist(expanded);
        handle(manager(Audio433538_PlaylistManager.class), intent(Audio433538_PlaylistManager.class, "SAVE", FILE));
        assertEquals("PLAYLIST_SAVED null", last());
        // SAVE without a filename fails with ERROR_SAVING.
        handle(manager(Audio433538_PlaylistManager.class), intent(Audio433538_PlaylistManager.class, "SAVE", null));
        assertEquals("ERROR ERROR_SAVING", last());

        // A cancel takes effect at once, so the work queued behind it is dropped with one report.
        handle(manager(Audio433534_PlaylistManager.class), intent(Audio433534_PlaylistManager.class, "CANCEL", null), expand);
        assertEquals("ERROR ERROR_SAVING", event(2));
        assertEquals("ERROR CANCELLED_EXPANDING", last());
        handle(manager(Audio433538_PlaylistManager.class), intent(Audio433538_PlaylistManager.class, "CANCEL", null),
                intent(Audio433538_PlaylistManager.class, "LOAD", FILE));
        // A cancelled LOAD leaves the current list as the very instance set before it.
        assertEquals("ERROR CANCELLED_LOADING", last());
        assertTrue(Audio433538_PlaylistManager.getCurrentPlaylist().isSameInstance(expanded));
    }

    // --- the list's rules ---

    @Test
    public void sequentialStepsFollowTheRepeatModeAtTheEnds() {
        Playlist playlist = list("T/t", "a", "b", "c");
        // A new list starts before its first track, so the first MANUAL next lands on 0; with
        // repeat off, neither end wraps and a failed step keeps the index.
        assertTrue(playlist.next(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(AdvanceReason.MANUAL));
        assertFalse(playlist.next(AdvanceReason.TRACK_FINISHED));
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK repeats only when a track finishes; a manual next still moves on and wraps
        // from 2 to 0.
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(AdvanceReason.TRACK_FINISHED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 gives 2, and a finished track at 2 gives 0.
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceReason.TRACK_FINISHED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleGoesOnFromTheCurrentTrackThroughEveryOtherOnce() {
        Playlist playlist = list("T/t", "a", "b", "c", "d", "e");
        playlist.setCurrentIndex(3);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = new ArrayList<>();
        order.add(3);
        // The loop collects the shuffled order from index 3 until next fails; five distinct
        // entries in five steps means every track came exactly once.
        while (playlist.next(AdvanceReason.TRACK_FINISHED)) {
            order.add(playlist.getCurrentIndex());
        }
        assertEquals(5, new HashSet<>(order).size());
        assertEquals(5, order.size());
        // After the loop the current track is order[4], so previous steps back to order[3] in the
        // shuffled order, not in list order.
        assertTrue(playlist.previous());
        assertEquals(order.get(3), (Integer) playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS set, finishing the last shuffled track wraps to index 3, where the
        // shuffle began.
        playlist.setCurrentIndex(order.get(4));
        assertTrue(playlist.next(AdvanceReason.TRACK_FINISHED));
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void aFeedThatCannotBeHadIsLeftOutAndASavedListReadsBackTheSame() throws Exception {
        String[] files = {"a.wav", "http://localhost:8089/feed.xml", "http://localhost:8089/none.xml"};
        String[] types = {"file", "feed", "feed"};
        Playlist playlist = new Playlist.PlaylistExpander("T/t", "T").addTracks(files, files, files, types).build();
        // The reachable feed becomes its two podcast episodes, and the feed that cannot be had is
        // dropped instead of failing the build.
        assertEquals("[FILE a.wav, PODCAST http://localhost:8089/episodes/harbour_news.wav, "
                + "PODCAST http://localhost:8089/episodes/weather_at_sea.wav]", urls(playlist).toString());
        // When nothing is left after dropping, build returns null.
        assertNull(new Playlist.PlaylistExpander("T/t", "T").addTracks(new String[]{files[2]}, files, files, new String[]{"feed"}).build());
        assertTrue(Playlist.isExpandable(app, R.array.Audio433538_track_types, R.array.Audio433538_track_files));

        playlist.language = "en";
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistLoader(playlist).save(app, "t.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "t.json");
        Playlist read = loader.toPlaylist(app);
        // A saved list reads back equal, including descriptions, language, name, folder and repeat
        // mode.
        assertTrue(read.isEqualTo(playlist));
        assertEquals(playlist.getItem(1).description, read.getItem(1).description);
        assertEquals("en T T ALL_TRACKS", read.language + " " + read.name + " " + read.folder + " " + read.repeatMode);
    }
}
