/*
 * Robolectric tests of the audio cache as a user drives it. Each test starts the stub HTTP server
 * on port 8089, resets LocalBroadcastManager and gets a new AndroidHost with its cache service.
 * Most tests open the Audio433538 screen, pick entries from a row's long-press menu, then let
 * host.run() carry started services and broadcasts to completion before checking files, cache
 * records and the player. await polls for work that finishes on other threads. newProcess stands
 * for a restart, so only the cache maps saved on disk carry over between its two halves.
 */
package nl.brinebex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import nl.brinebex.apps.CacheItem.ItemStatus;
import nl.brinebex.apps.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * StubServer.start(8089) in setUp serves these urls, and the episode files are the ones under
     * stubs/episodes.
     */
    private static final String SERVER = "http://localhost:8089";
    private static final String EPISODE = SERVER + "/episodes/harbour_news.wav";
    private static final String OTHER = SERVER + "/episodes/weather_at_sea.wav";
    private AndroidHost host;
    private Application app;
    private AudioCacheService cache;
    private ActivityController<Audio433538> controller;
    private Audio433538 activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start(8089);
        // LocalBroadcastManager is a static singleton: without a new one, services that earlier
        // tests left running would answer this test's broadcasts too.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        newProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Skipped when a test has already destroyed the screen itself.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The cache service was created by the host rather than by a controller, so it is
        // destroyed by hand.
        cache.onDestroy();
        StubServer.stop();
    }

    /** A process starts with no registered cache maps and a new cache service. */
    private void newProcess() throws Exception {
        // On a second call the old service is destroyed, and whatever it started is run out before
        // the new host takes over.
        if (cache != null) {
            cache.onDestroy();
            host.run();
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio433538_cache.dat", null);
        // A new host resets LocalBroadcastManager again and creates new service instances, so no
        // in-memory state survives.
        host = new AndroidHost();
        app = host.app;
        cache = host.service(AudioCacheService.class);
    }

    private void start() throws Exception {
        // setup() takes the screen through create, start and resume; run() then completes the
        // service binding and anything it started.
        controller = Robolectric.buildActivity(Audio433538.class).setup();
        activity = controller.get();
        host.run();
    }

    private int row(String url) {
        for (int i = 0; i < activity.playlist.size(); i++) {
            if (url.equals(activity.playlist.getItem(i).url)) {
                return i;
            }
        }
        throw new AssertionError(url + " not in the playlist");
    }

    /** The entry of the row's long-press menu with this title, or null when it is not offered. */
    private MenuItem entry(int row, int title) {
        RecyclerView list = activity.recyclerView;
        // Scrolling plus a layout 10000 px tall gives the row a view holder, which
        // findViewHolderForAdapterPosition returns only for rows that have been laid out.
        list.scrollToPosition(row);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the menu the way a long press would.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared with the screen's string for that id, so an entry that isn't
            // offered gives null instead of failing.
            if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void longPress(String url, int title) {
        // Nothing is run afterwards, so a test can check what happened synchronously before it
        // calls host.run().
        MenuItem item = entry(row(url), title);
        assertNotNull(activity.getString(title), item);
        activity.onContextItemSelected(item);
    }

    /** A long-press entry that the services act on. */
    private void choose(String url, int title) throws Exception {
        longPress(url, title);
        host.run();
    }

    private void elapse(int ms) throws Exception {
        // Advances the main looper's clock by ms and runs what falls due in that time; run() then
        // handles any services that started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private void send(String action, String extra, String value) throws Exception {
        app.startService(new Intent("nl.brinebex.apps.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra("nl.brinebex.apps.extra." + extra, value));
        host.run();
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Polls up to 1000 rounds of 10 ms, about 10 s, idling the main looper each round so
        // results posted from other threads get delivered.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // A broadcast carrying CATEGORY_DEFAULT matches a filter only when the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private File file(String url) {
        return new File(cache.getLocalPath(url));
    }

    @Test
    public void downloadFromMenuShowsNotificationStoresFileAndPlays() throws Exception {
        start();
        longPress(EPISODE, R.string.audio_context_menu_download);
        // Checked before run(), because the service went to the foreground while it handled the
        // long press.
        Notification notification = shadowOf(cache).getLastForegroundNotification();
        assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));

        host.run();
        // The file lands in the app's cache dir under audio, exactly as long as the stub file.
        assertEquals(new File(app.getCacheDir(), "audio"), file(EPISODE).getParentFile());
        assertEquals(new File("stubs/episodes/harbour_news.wav").length(), file(EPISODE).length());
        assertTrue(cache.isCached(EPISODE));
        // Foreground ends with the download, and AudioService is then playing the episode.
        assertTrue(shadowOf(cache).isForegroundStopped());
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE, audio.getCurrentItem().url);
    }

    @Test
    public void cacheWithoutPlayingThenDelete() throws Exception {
        start();
        longPress(EPISODE, R.string.audio_context_menu_cache);
        host.run();
        File file = file(EPISODE);
        assertTrue(file.exists());
        assertEquals(ItemStatus.DOWNLOADED, cache.getItem(EPISODE).state);
        assertFalse(host.service(AudioService.class).isPlaying());
        // Once the episode is cached, the download entry is no longer offered.
        assertNull(entry(row(EPISODE), R.string.audio_context_menu_download));

        longPress(EPISODE, R.string.audio_context_menu_delete);
        // Deletion finishes off the main thread, hence await; the record goes back to READY rather
        // than disappearing.
        await(() -> !file.exists() && cache.getItem(EPISODE).state == ItemStatus.READY);
        assertFalse(cache.isCached(EPISODE));
        assertNull(entry(row(EPISODE), R.string.audio_context_menu_delete));
    }

    @Test
    public void cancelDownloadUnderWay() throws Exception {
        start();
        // The radio never ends, so its download is still running when the cancel comes.
        String live = SERVER + "/live";
        // The live row offers no download entry, so the download is requested by intent instead.
        assertNull(entry(row(live), R.string.audio_context_menu_download));
        app.startService(new Intent("nl.brinebex.apps.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("nl.brinebex.apps.extra.FROM_URI", live));
        // The cache gets the intent by hand rather than through run(), which would run the
        // downloader until a stream that never ends.
        cache.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        Intent fetch = shadowOf(app).getNextStartedService();
        // The downloader is built and started by hand, and its fetch then goes on in the
        // background while the test continues.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, fetch).create().get();
        downloader.onStartCommand(fetch, 0, 1);
        // Bytes go to the local path plus .part while the download runs.
        File part = new File(cache.getLocalPath(live) + ".part");
        await(() -> cache.getItem(live).state == ItemStatus.DOWNLOADING && part.length() > 0);

        longPress(live, R.string.audio_context_menu_cancel_download);
        // The intent that the cancel started goes to the same downloader instance, with start id
        // 2.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        await(() -> cache.getItem(live).state == ItemStatus.CANCELLED);
        // A cancelled download leaves neither the part file nor a final file behind.
        assertFalse(part.exists());
        assertFalse(file(live).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void progressKeptBeforeTheScreenChoosesTheCacheFileIsCarriedOver() throws Exception {
        // Progress recorded before the screen exists must survive the screen's start.
        cache.updateProgress(EPISODE, 7000);
        start();
        assertEquals(7000, cache.getItem(EPISODE).progress);
    }

    @Test
    public void resetProgress() throws Exception {
        start();
        cache.updateProgress(EPISODE, 12000);
        // Reset takes effect at once, with no run() needed.
        longPress(EPISODE, R.string.audio_context_menu_reset);
        assertEquals(0, cache.getItem(EPISODE).progress);
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsFileWithTheServerDown() throws Exception {
        start();
        choose(EPISODE, R.string.audio_context_menu_cache);
        // From here on, nothing can be fetched from the server.
        StubServer.stop();
        // The player can open the downloaded file and the other episode's url, and nothing else.
        List<DataSource> known = Arrays.asList(DataSource.toDataSource(file(EPISODE).getPath()), DataSource.toDataSource(OTHER));
        ShadowMediaPlayer.setMediaInfoProvider(source -> known.contains(source) ? new ShadowMediaPlayer.MediaInfo(30000, 0) : null);
        AudioService audio = host.service(AudioService.class);
        choose(EPISODE, R.string.audio_context_menu_play);
        assertTrue(audio.isPlaying());
        // Not streaming: the player opened the downloaded file, because the episode's url is no
        // longer known to the provider.
        assertFalse(audio.isStreaming());
        // Leaving the screen and coming back must keep the record in PLAYING.
        controller.pause().stop().start().resume();
        host.run();
        await(() -> cache.getItem(EPISODE).state == ItemStatus.PLAYING);

        choose(OTHER, R.string.audio_context_menu_play_now);
        // OTHER has no file, so it streams from its url.
        assertTrue(audio.isPlaying() && audio.isStreaming());
    }

    @Test
    public void anEpisodeGoesOnWhereItWasPausedUntilResetOrFinished() throws Exception {
        start();
        AudioService audio = host.service(AudioService.class);
        choose(EPISODE, R.string.audio_context_menu_play_now);
        // 5 s of looper time is played before the pause.
        elapse(5000);
        choose(EPISODE, R.string.audio_context_menu_pause);
        choose(OTHER, R.string.audio_context_menu_play_now);
        choose(EPISODE, R.string.audio_context_menu_play_now);
        // Back on the episode, playback resumes within a second of where it paused.
        assertTrue(audio.getPosition() >= 5000 && audio.getPosition() < 6000);

        choose(OTHER, R.string.audio_context_menu_play_now);
        choose(EPISODE, R.string.audio_context_menu_reset);
        choose(EPISODE, R.string.audio_context_menu_play_now);
        // After the reset, playback starts near 0.
        assertTrue(audio.getPosition() < 1000);
        // 30500 ms passes the 30 s track length that AndroidHost sets, so the episode finishes and
        // its progress is cleared.
        elapse(30500);
        assertEquals(0, cache.getItem(EPISODE).progress);
    }

    @Test
    public void htmlReplyIsRefusedWithError() throws Exception {
        String[] error = new String[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both extras are joined by a space, so a single string can be asserted.
                error[0] = intent.getStringExtra("nl.brinebex.apps.extra.FILE") + " " + intent.getStringExtra("nl.brinebex.apps.extra.ERROR_MESSAGE");
            }
        }, filter("nl.brinebex.apps.AudioCache.broadcast.ERROR"));
        // The stub server answers this path with an HTML page, which the cache has to refuse.
        String page = SERVER + "/7.html";
        send("DOWNLOAD", "FROM_URI", page);
        assertEquals(ItemStatus.ERROR, cache.getItem(page).state);
        // The message names the content type, text/html.
        assertTrue(error[0], error[0].startsWith(page + " ") && error[0].contains("text/html"));
        assertFalse(file(page).exists());
    }

    @Test
    public void cacheMapIsSavedAndLoadedOnRestartWithTheOldFileMergedOnce() throws Exception {
        String old = SERVER + "/episodes/weather_at_sea.wav";
        // An old per-screen cache file that holds progress 3000 for this url.
        writeOldCache(old, 3000);
        start();
        // The old file is deleted once its records are merged, so its absence marks the merge as
        // done.
        await(() -> !app.getFileStreamPath("Audio433538_cache.dat").exists());
        assertEquals(3000, cache.getItem(old).progress);
        longPress(EPISODE, R.string.audio_context_menu_cache);
        host.run();
        // Caching an item writes the shared map, audio_cache.dat.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        controller.pause().stop().destroy();
        newProcess();
        // A second old file, now with progress 9000, is written after the restart.
        writeOldCache(old, 9000);
        start();
        assertTrue(cache.isCached(EPISODE));
        // The shared map is loaded back, and the second old file does not replace the 3000 merged
        // earlier.
        assertEquals(3000, cache.getItem(old).progress);
    }

    private void writeOldCache(String url, int progress) throws Exception {
        try (FileWriter out = new FileWriter(app.getFileStreamPath("Audio433538_cache.dat"))) {
            // One record keyed by url, with the fields pinned, localPath, state and progress.
            out.write("{\"" + url + "\":{\"pinned\":false,\"localPath\":\"\",\"state\":\"STOPPED\",\"progress\":" + progress + "}}");
        }
    }

    @Test
    public void syncUnpinsRecordWhoseFileIsGone() throws Exception {
        String other = SERVER + "/episodes/weather_at_sea.wav";
        start();
        longPress(EPISODE, R.string.audio_context_menu_cache);
        longPress(other, R.string.audio_context_menu_cache);
        host.run();
        assertTrue(cache.isCached(EPISODE) && cache.isCached(other));
        // The file is removed behind the cache's back, so its record still says cached.
        assertTrue(file(other).delete());

        // Back on screen: the cache service connects again and a CacheSyncTask checks the rows in
        // order, so the first one is done when the second is unpinned.
        controller.pause().stop().start().resume();
        host.run();
        await(() -> !cache.isCached(other));
        // The row whose file is still there stays cached.
        assertTrue(cache.isCached(EPISODE));
    }

    @Test
    public void serviceByIntent() throws Exception {
        // No screen is opened here; every step goes to the service as an intent.
        send("DOWNLOAD", "FROM_URI", EPISODE);
        File file = file(EPISODE);
        assertTrue(cache.isCached(EPISODE) && file.exists());
        send("DOWNLOAD", "FROM_URI", EPISODE);  // already cached: nothing to download
        // The foreground started for the repeated request is stopped again.
        assertTrue(shadowOf(cache).isForegroundStopped());

        send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        // Loading the saved map brings back the saved record over the change made since.
        cache.updateProgress(EPISODE, 5000);
        send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        assertEquals(0, cache.getItem(EPISODE).progress);

        send("DELETE", "FROM_URI", EPISODE);
        // Deletion completes off the main thread, hence await.
        await(() -> !file.exists() && !cache.isCached(EPISODE));
    }
}
