/*
 * Drives the audio screen and its playback service end to end under Robolectric. Each test opens
 * the screen, acts through row taps, buttons, menu items, the seek bar or service intents, and
 * then checks the service state, the visible controls and the broadcasts. setUp saves a four-track
 * list first, so opening the screen loads it without fetching a feed. It then registers a local
 * receiver that appends every state or error message to broadcasts and, on each "Preparing", the
 * service list's current index to started. Every action helper calls host.run() before returning,
 * so the assertions after it read the state that follows the action's queued work.
 */
package nl.brinebex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AndroidHost host;
    private AudioService service;
    /**
     * Kept beside activity so a test can recreate the screen and then fetch the new instance from
     * it.
     */
    private ActivityController<Audio433538> controller;
    private Audio433538 activity;
    /**
     * Every state name or error message from the service, in arrival order; several tests compare
     * the whole sequence, so an extra or missing broadcast fails them.
     */
    private final List<String> broadcasts = new ArrayList<>();
    // The track index each time a track starts preparing.
    private final List<Integer> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // A list saved within the day is loaded as it is, so no feed has to be fetched.
        new Playlist.PlaylistLoader(list("Audio433538/playlist_859236_266178_433538")).save(host.app, "Audio433538_playlist.json");
        // Held so tests and the receiver can read the playback state directly instead of through
        // the screen.
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter("nl.brinebex.apps.broadcast.STATE_CHANGED");
        filter.addAction("nl.brinebex.apps.broadcast.ERROR");
        // A filter accepts an intent only when it lists every category the intent carries, so
        // adding the default one lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("nl.brinebex.apps.extra.STATE");
                // A state broadcast carries STATE and an error carries only the message, so
                // exactly one string is recorded per broadcast (null if neither extra is present).
                broadcasts.add(state != null ? state : intent.getStringExtra("nl.brinebex.apps.extra.ERROR_MESSAGE"));
                // Only "Preparing" marks a track starting; "Playing" after a pause is a resume and
                // must not add an index.
                if ("Preparing".equals(state)) {
                    started.add(service.getPlaylist().getCurrentIndex());
                }
            }
        }, filter);
    }

    /**
     * Positions 0 to 3 are two local files, a stream and a podcast episode; the tests rely on
     * these positions and titles, such as row 2 being the stream that the error test makes fail.
     */
    private static Playlist list(String id) {
        return new Playlist.PlaylistExpander(id, "List").addTracks(
                new String[]{"morning_chime.wav", "evening_bell.wav", "http://localhost:8089/live", "http://localhost:8089/episodes/harbour_news.wav"},
                new String[]{"Morning chime", "Evening bell", "Harbour Radio", "Harbour news"},
                new String[]{"", "", "", ""}, new String[]{"file", "file", "stream", "podcast"}).build();
    }

    private void open() throws Exception {
        // setup() takes the activity through create, start and resume, so the screen is bound and
        // showing before any tap.
        controller = Robolectric.buildActivity(Audio433538.class).setup();
        activity = controller.get();
        host.run();
    }

    /**
     * The list is measured and laid out at a fixed 720 by 1280 each time, because
     * findViewHolderForAdapterPosition finds a holder only for rows that have been laid out.
     */
    private View row(int position) {
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        activity.recyclerView.layout(0, 0, 720, 1280);
        return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) throws Exception {
        row(position).performClick();
        host.run();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that come due, which is how track
     * ends, progress updates and blinking are reached without waiting.
     */
    private void elapse(int ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Starts the service with just an action, the way any other component would, with no screen
     * involved.
     */
    private void send(String action) throws Exception {
        host.app.startService(new Intent(action, null, host.app, AudioService.class));
        host.run();
    }

    private String prefs(String key) {
        return host.app.getSharedPreferences("nl.brinebex.apps.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * onPrepareOptionsMenu runs first so the check marks reflect the current modes before
     * isChecked is read.
     */
    private boolean ticked(int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    private boolean marked(int position) {
        return row(position).findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tapOnARowPlaysItsTrack() throws Exception {
        open();
        tap(1);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Evening bell", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(marked(1));
        assertFalse(marked(0));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Evening bell", notification.extras.getString(Notification.EXTRA_TITLE));
        // After 3000 ms the seek bar should have moved; the check only asks for at least 2000, so
        // it does not depend on the exact moment of the last progress update.
        elapse(3000);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(30000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        // Under ten seconds the time reads "0:0" plus whole seconds; for example, progress 3400
        // gives 3400 / 1000 = 3 and "0:03".
        assertEquals("0:0" + seekBar.getProgress() / 1000, text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayGoesOn() throws Exception {
        open();
        tap(0);
        elapse(2000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertTrue(marked(0));
        // The current time blinks while paused: it flips after 500 ms and flips back after another
        // 500, whichever state it started in.
        boolean visible = shown(R.id.time_current);
        elapse(500);
        assertNotEquals(visible, shown(R.id.time_current));
        elapse(500);
        assertEquals(visible, shown(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        assertTrue(shown(R.id.time_current));
        assertTrue(service.getPosition() >= 2000);
        // Resuming after a pause sends "Playing" again without a new "Preparing", so the track is
        // not prepared again.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), broadcasts);
    }

    @Test
    public void stopFromTheButtonAndFromTheMenu() throws Exception {
        open();
        tap(0);
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(shown(R.id.play));
        assertFalse(marked(0));
        // Stopping resets the shown position to zero and also ends the service's foreground state.
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shadowOf(service).isForegroundStopped());
        tap(1);
        assertTrue(service.isPlaying());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousPlayOnTheServiceListAndOnlyMoveTheCursorOfAnother() throws Exception {
        open();
        tap(0);
        // From row 0, Next plays row 1 and Previous returns to row 0, on the list the service
        // shares with the screen.
        click(R.id.next);
        assertEquals("Evening bell", text(R.id.track_title));
        assertTrue(service.isPlaying() && marked(1));
        click(R.id.prev);
        assertEquals("Morning chime", service.getNowPlayingTitle());
        assertTrue(service.isPlaying() && marked(0));

        // The service plays another screen's list: Next and Previous move only this screen's cursor.
        Playlist other = list("Audio433534/playlist");
        service.setPlaylist(other);
        // Plays index 2 of the other list, so the service now holds a list that the screen does
        // not show.
        host.app.startService(new Intent("nl.brinebex.apps.audio.action.PLAY", null, host.app, AudioService.class).putExtra("nl.brinebex.apps.extra.TRACK_INDEX", 2));
        // The screen's cursor was at 0 after Previous, so two Next clicks leave it at 2, while the
        // service keeps playing the other list.
        click(R.id.next);
        click(R.id.next);
        assertEquals(2, activity.playlist.getCurrentIndex());
        assertSame(other, service.getPlaylist());
        assertEquals("Harbour Radio", service.getNowPlayingTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open();
        tap(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true); the range 15000 to 16000 leaves
        // room for the time that passes while the seek is run.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
        host.run();
        assertTrue(service.getPosition() >= 15000 && service.getPosition() < 16000);
        assertTrue(seekBar.getProgress() >= 15000);
        assertEquals("0:15", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetKeptAndFollowed() throws Exception {
        open();
        // One click on the repeat indicator from the start turns on single-track repeat, announces
        // it with a toast and stores it in preferences.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertTrue(ticked(R.id.repeat_mode_single));
        tap(3);
        // 30500 ms runs just past the 0:30 of a track, so each elapse lets exactly one track
        // finish.
        elapse(30500);
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertTrue(ticked(R.id.repeat_mode_all));
        elapse(30500);
        // ONE_TRACK played the last track again; ALL_TRACKS went on from it to the first.
        assertEquals(Arrays.asList(3, 3, 0), started);

        // With repeat off, the tap on the last track before the shuffle is not counted, because
        // started is cleared after it.
        menu(R.id.repeat_mode_off);
        tap(3);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertTrue(ticked(R.id.shuffle_mode_on));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getShuffleMode());
        // Shuffled from the last track, which ends the list in order, every other track comes once.
        started.clear();
        // Four track lengths: three run through the other tracks in shuffled order, and the fourth
        // ends the list and stops playback.
        for (int n = 0; n < 4; n++) {
            elapse(30500);
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(started));
        // The size check alongside the set check proves that no track was played twice.
        assertEquals(3, started.size());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertTrue(ticked(R.id.shuffle_mode_off));
    }

    @Test
    public void aRecreatedScreenShowsThePlayingTrack() throws Exception {
        open();
        tap(1);
        controller.recreate();
        // recreate() replaces the activity, so the field must be read again; the new screen
        // rebuilds its title, buttons and row mark from the running service.
        activity = controller.get();
        host.run();
        assertEquals("Evening bell", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(marked(1));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheError() throws Exception {
        // Setting this stream as a data source now throws, so the title shows "Unable to play",
        // the track name and the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/live"), new IOException("refused"));
        open();
        tap(2);
        assertEquals("Unable to play Harbour Radio (refused)", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void theServiceByIntentAlone() throws Exception {
        // START alone broadcasts no state.
        send("nl.brinebex.apps.audio.action.START");
        assertTrue(broadcasts.isEmpty());
        // The download entry's play, for a list this service does not hold: the list's manager
        // loads it, and the track of that title plays.
        Intent play = new Intent("nl.brinebex.apps.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("nl.brinebex.apps.extra.TRACK_INDEX", 0)
                .putExtra("nl.brinebex.apps.extra.PLAYLIST_ID", "Audio433538/playlist_859236_266178_433538")
                .putExtra("nl.brinebex.apps.extra.TITLE", "Harbour news")
                .putExtra("nl.brinebex.apps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio433538_PlaylistManager.createLoadIntent(host.app, "Audio433538_playlist.json"), 0));
        // TRACK_INDEX 0 would be Morning chime, yet Harbour news is expected, so the title decides
        // which track plays.
        PendingIntent.getService(host.app, 2, play, 0).send();
        host.run();
        // The podcast entry has an http address, and the service reports it as streaming.
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Harbour news", service.getNowPlayingTitle());
        send("nl.brinebex.apps.audio.action.PAUSE");
        send("nl.brinebex.apps.audio.action.PLAY");
        // From index 3, Previous plays index 2 (Harbour Radio), and Next then returns to 3.
        send("nl.brinebex.apps.audio.action.PREVIOUS");
        assertEquals("Harbour Radio", service.getNowPlayingTitle());
        send("nl.brinebex.apps.audio.action.NEXT");
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        send("nl.brinebex.apps.audio.action.STOP");
        // Pause and play add no "Preparing", each Previous or Next prepares again, and STOP ends
        // with "Stopped" and stops the service itself.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped"), broadcasts);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
