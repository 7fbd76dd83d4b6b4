/*
 * Robolectric tests for the second playlist screen: opening it from the first screen, falling back
 * to the saved playlist file when the feed is gone, playing a tapped row and showing track info.
 * setUp runs each AsyncTask's background work at once, but its result still arrives through the
 * main looper, and host.run finishes what the screen started. The helpers open, row and rows build
 * the screen and force a layout so rows can be read, while pickTrackInfo and info drive and read
 * the track-info dialog.
 */
package nl.brinebex.apps;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import nl.brinebex.apps.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecondScreenTest {
    /**
     * Expected row titles in list order once the playlist is expanded.
     */
    private static final List<String> TRACKS = Arrays.asList("Low hum", "High beep", "Harbour Radio", "Harbour news", "Weather at sea");

    private AndroidHost host;
    private Audio433534 screen;

    @Before
    public void setUp() throws Exception {
        StubServer.start(8089);
        host = new AndroidHost();
        // A lookup's background work runs as it is started; its result still comes by the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every asset is one media source to the shadows (their default reads FileDescriptor.fd by reflection).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private Audio433534 open(Intent intent) throws Exception {
        // Builds the activity with this intent, or with none, and runs the host so loading is
        // finished; it also sets the screen field that row and rows use.
        screen = Robolectric.buildActivity(Audio433534.class, intent).setup().get();
        host.run();
        return screen;
    }

    private static MenuItem menuItem(AndromoActivity activity, String title) {
        // Fills a fresh MenuBuilder through onCreateOptionsMenu, so the titles come from the
        // activity itself; returns null when no title matches exactly.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // An exact 720x1280 measure and layout makes the RecyclerView bind the visible rows;
        // without it findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // The adapter check yields an empty list while the screen has no adapter set.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Long-press the row and pick Track info from its context menu. */
    private void pickTrackInfo(int position) {
        // The long press must be handled, or the context menu never shows.
        assertTrue(row(position).performLongClick());
        // Clicks the first context-menu item, which on this screen must be Track info.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /** The text of a view in the info dialog, or null when it is hidden. */
    private static String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        // A hidden view reads as null, so assertNull checks that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Saves a list of streams and assets as the screen's playlist file. */
    private void saveList(String[] urls, String[] titles, String[] types) throws Exception {
        // Saved under the file name the screen loads when it opens, so the next open shows these
        // rows instead of the default list.
        Playlist list = new Playlist.PlaylistExpander("Audio433534/playlist_433534", "Second").addTracks(urls, titles, titles, types).build();
        new Playlist.PlaylistLoader(list).save(host.app, "Audio433534_playlist.json");
    }

    @Test
    public void opensFromFirstScreenExpandsItsListAndLoadsItLater() throws Exception {
        Audio433538 first = Robolectric.buildActivity(Audio433538.class).setup().get();
        host.run();
        first.onOptionsItemSelected(menuItem(first, "Second Playlist"));
        // The intent the first screen started opens the second screen, which expands its list and
        // saves it to the file checked below.
        open(shadowOf(first).getNextStartedActivity());
        assertEquals(TRACKS, rows());
        assertTrue(new File(screen.getFilesDir(), "Audio433534_playlist.json").exists());
        // The second screen's own menu offers the way back to the first screen.
        assertEquals("Playlist", menuItem(screen, "Playlist").getTitle());

        // Without the feed only the saved file can give the episodes.
        StubServer.stop();
        open(null);
        assertEquals(TRACKS, rows());
        // Refresh is handled but cannot expand the list without the feed, so the status records
        // ERROR_EXPANDING and the saved rows stay.
        assertTrue(screen.onOptionsItemSelected(menuItem(screen, "Refresh")));
        host.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio433534_PlaylistManager.readStatus(screen));
        assertEquals(TRACKS, rows());
    }

    @Test
    public void tapOnRowPlaysTrack() throws Exception {
        open(null);
        row(1).performClick();
        host.run();
        // The tapped row's item becomes the service's current item and is playing.
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("High beep", service.getCurrentItem().title);
    }

    @Test
    public void trackInfoOfAssetShowsItsTags() throws Exception {
        // Registered under the "asset" source that setUp maps every asset to, so row 0 reports
        // this artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Band");
        open(null);
        pickTrackInfo(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());  // the progress
        host.run();
        assertEquals("Low hum", info(R.id.title_text));
        assertEquals("Harbour Band", info(R.id.artist_text));
        assertNull(info(R.id.album_text));
        assertNull(info(R.id.shoutcast_text));
        // The album and stream-stats views stay hidden for a file with only an artist tag.
        assertEquals("A low steady tone", info(R.id.description_text));
    }

    @Test
    public void trackInfoOfLiveStreamShowsRadioStats() throws Exception {
        open(null);
        pickTrackInfo(2);
        host.run();
        assertEquals("Harbour Radio\n\nStation loop", info(R.id.title_text));
        String stats = info(R.id.shoutcast_text);
        // Nobody is listening, hence 0 of 32; peak and bitrate can vary, so only the start is
        // matched exactly and the end by a pattern, where (?s) lets .* cross newlines.
        assertTrue(stats, stats.startsWith("Status: online\nListeners: 0 of 32\nPeak listeners: "));
        assertTrue(stats, stats.matches("(?s).*Maximum listeners: 32\nBitrate: \\d+ kbps"));
    }

    @Test
    public void badStatsPageIsRememberedAndFailingLookupToasts() throws Exception {
        // The stats page on port 8090 cannot be parsed, and the lookup for the file row fails with
        // a toast.
        saveList(new String[]{"http://localhost:8090/live", "missing.wav"}, new String[]{"Lighthouse Radio", "Lost"}, new String[]{"stream", "file"});
        open(null);
        assertEquals(Arrays.asList("Lighthouse Radio", "Lost"), rows());

        pickTrackInfo(0);
        host.run();
        // The screen remembers the URL of the stream whose stats page failed.
        assertEquals("http://localhost:8090/live", screen.lastBadHtml);
        assertEquals("Lighthouse Radio", info(R.id.title_text));
        // With no stats, only the title is shown.
        assertNull(info(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();

        // Shown at once: no second lookup of that radio.
        pickTrackInfo(0);
        // A null infoTask shows that no lookup was started for the remembered stream.
        assertNull(screen.infoTask);
        host.run();
        assertEquals("Lighthouse Radio", info(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();

        pickTrackInfo(1);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
