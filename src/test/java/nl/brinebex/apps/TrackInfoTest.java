/*
 * Tests the track-info flow on the main screen: a long press, then Track info, a progress dialog
 * (managed id 3) while an AsyncTask lookup runs, then the info dialog (id 2). setUp does not run
 * background work; it collects each lookup in lookups. Tests can then inspect the pending state,
 * cancel it, drop it across a recreation or finish it with runLookups. The flow is checked for
 * assets, a live stream with stats, a bad stats page that is remembered, and recreation.
 * StreamInfoTask.parse and its error codes are also checked directly.
 */
package nl.brinebex.apps;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import nl.brinebex.apps.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Background runnables of started AsyncTasks, in start order, waiting to be run by runLookups
     * or dropped with clear().
     */
    private final List<Runnable> lookups = new ArrayList<>();
    private AndroidHost host;
    private ActivityController<Audio433538> controller;
    private Audio433538 activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start(8089);
        host = new AndroidHost();
        Audio433538_PlaylistManager.setCurrentPlaylist(null);
        // A lookup's background work waits here until the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        controller = Robolectric.buildActivity(Audio433538.class).setup();
        activity = controller.get();
        host.run();  // two assets, Harbour Radio, Lighthouse Radio (bad stats page), the episodes
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-press the row and pick Track info from its context menu. */
    private void pickTrackInfo(int position) {
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        activity.recyclerView.layout(0, 0, 720, 1280);
        activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        // The entry is found by its title, so its place in the menu does not matter; if it is
        // missing the test fails.
        ListAdapter menu = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            if ("Track info".equals(String.valueOf(((MenuItem) menu.getItem(i)).getTitle()))) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no Track info entry");
    }

    /** Runs the started lookups in the background's place, then their results on the main thread. */
    private void runLookups() {
        // Iterates over a copy because each lookup is removed while looping; a lookup started
        // while these run stays queued for the next call.
        for (Runnable lookup : new ArrayList<>(lookups)) {
            lookups.remove(lookup);
            lookup.run();
        }
        // The idle delivers each task's result, which is posted to the main looper.
        idle();
    }

    /** The activity's managed dialog with this id (2 info, 3 progress), null once removed. */
    private Dialog dialog(int id) {
        return shadowOf(activity).getDialogById(id);
    }

    private void assertProgress() {
        Dialog dialog = dialog(3);
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
    }

    /** The text of a view in the showing info dialog, or null when it is hidden. */
    private String info(int id) {
        Dialog dialog = dialog(2);
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Recreates the screen from its saved state. Robolectric keeps no managed dialogs over a
     * recreation, so the test does Android's part: it shows again the dialog that was showing.
     */
    private void recreate(int showingDialog) {
        // The controller saves state, builds a new instance and restores it, so the activity field
        // must be replaced.
        activity = controller.recreate().get();
        idle();
        activity.showDialog(showingDialog);
        idle();
    }

    @Test
    public void assetTrackShowsTitleAndDescription() {
        pickTrackInfo(0);
        assertProgress();
        // A pending lookup is held in infoTask until its result arrives, after which both it and
        // pendingTrackInfoItem are cleared.
        assertNotNull(activity.infoTask);
        runLookups();
        assertEquals("Morning chime", info(R.id.title_text));
        assertEquals("A two-note chime", info(R.id.description_text));
        // This screen shows no tags and no stream stats for a file.
        assertNull(info(R.id.artist_text));
        assertNull(info(R.id.shoutcast_text));
        assertNull(activity.infoTask);
        assertNull(activity.pendingTrackInfoItem);
    }

    @Test
    public void liveStreamShowsTheRadiosStats() throws Exception {
        // One listener on the radio while its stats are looked up.
        InputStream listener = new URL("http://localhost:8089/live").openStream();
        try {
            assertTrue(listener.read() >= 0);
            pickTrackInfo(2);
            assertProgress();
            runLookups();
        } finally {
            listener.close();
        }
        assertEquals("Harbour Radio\n\nStation loop", info(R.id.title_text));
        String stats = info(R.id.shoutcast_text);
        // With that single listener, the current and peak counts are both 1, and the bitrate must
        // be positive.
        assertTrue(stats, stats.matches("Status: online\nListeners: 1 of 32\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: [1-9]\\d* kbps"));
        assertEquals("Live from the harbour", info(R.id.description_text));
        // A good stats page does not set lastBadHtml.
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void badStatsPageIsRememberedAndSkippedNextTime() {
        pickTrackInfo(3);
        runLookups();
        assertEquals("http://localhost:8090/live", activity.lastBadHtml);
        assertEquals("Lighthouse Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        ((AlertDialog) dialog(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.showingTrackInfo);

        pickTrackInfo(3);
        assertNull(activity.infoTask);  // no second lookup of that radio
        // No AsyncTask was executed, so the info shown next comes from the remembered item alone.
        assertTrue(lookups.isEmpty());
        assertEquals("Lighthouse Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("Live from the lighthouse", info(R.id.description_text));
    }

    @Test
    public void noItemToastsAndCancelStopsTheLookup() {
        // Showing the progress dialog with no item selected only toasts, and the dialog is
        // removed.
        activity.showDialog(3);
        idle();
        assertEquals("No track info", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(3));

        pickTrackInfo(0);
        assertProgress();
        Dialog progress = dialog(3);
        // Cancelling clears the task and the item at once, and the managed dialog is removed.
        progress.cancel();
        idle();
        assertNull(activity.infoTask);
        assertNull(activity.pendingTrackInfoItem);
        assertFalse(progress.isShowing());
        assertNull(dialog(3));
        runLookups();  // the cancelled lookup reports nothing
        assertFalse(activity.showingTrackInfo);
        assertNull(dialog(2));
    }

    @Test
    public void lookupAndInfoDialogSurviveRecreation() {
        pickTrackInfo(2);
        // Drops the lookup started before recreation, so any info shown later must come from a
        // lookup the new instance starts.
        lookups.clear();
        recreate(3);
        // The progress comes back and looks the stream up again.
        assertProgress();
        assertEquals("Harbour Radio", activity.pendingTrackInfoItem.title);
        // The recreated progress dialog starts a new stream lookup for the item restored from
        // saved state.
        assertTrue(activity.infoTask instanceof StreamInfoTask);
        runLookups();
        assertEquals("Harbour Radio\n\nStation loop", info(R.id.title_text));

        // Shows the info dialog again from saved state, with no lookup queued.
        recreate(2);
        assertTrue(activity.showingTrackInfo);
        assertEquals("Harbour Radio\n\nStation loop", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith("Status: online\n"));
        assertEquals("Live from the harbour", info(R.id.description_text));
    }

    @Test
    public void assetLookupSurvivesRecreationWhileTheListReloads() {
        pickTrackInfo(0);
        lookups.clear();
        recreate(3);
        // The item is restored even though the playlist is not loaded yet, and that is enough for
        // the lookup.
        assertNull(activity.playlist);  // the saved list is not read back yet
        assertProgress();
        runLookups();
        assertEquals("Morning chime", info(R.id.title_text));
    }

    @Test
    public void statsPageRules() {
        // The body holds comma-separated fields: here current listeners 3, online 0, peak 7, limit
        // 50, then 2, bitrate 128, and the name with its own commas kept. Fewer fields, a
        // non-number or a missing html body gives null.
        StreamInfo info = StreamInfoTask.parse("<HTML><BODY>3,0,7,50,2,128,Song, with commas</BODY></HTML>");
        assertEquals("Song, with commas", info.getName());
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.online);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.listenerLimit);
        assertEquals(50, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertNull(StreamInfoTask.parse("<html><body>3,1,7,50,2,128</body></html>"));
        assertNull(StreamInfoTask.parse("<html><body>a,1,7,50,2,128,Song</body></html>"));
        assertNull(StreamInfoTask.parse("3,1,7,50,2,128,Song"));

        // An unparseable page reports -3 along with its html; an unreachable port reports -1 and
        // no html.
        assertEquals("-3 <html><body>Stream statistics are not available</body></html>", lookUp("http://localhost:8090/live"));
        assertEquals("-1 null", lookUp("http://localhost:8099/live"));
    }

    /** The error a lookup of the stream's stats reports, with the html it had. */
    private String lookUp(String url) {
        final List<String> result = new ArrayList<>();
        // Only errors are recorded; a success callback must receive the very StreamInfo.empty()
        // instance.
        new StreamInfoTask(new StreamInfoTask.Callback() {
            @Override
            public void onStreamInfo(StreamInfo info) {
                assertTrue(info == StreamInfo.empty());
            }

            @Override
            public void onError(String html, int error) {
                result.add(error + " " + html);
            }
        }).execute(url);
        runLookups();
        // Fails with an exception if the lookup reported no error.
        return result.get(0);
    }
}
