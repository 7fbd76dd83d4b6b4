package nl.brinebex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AndroidHost host;
    private AudioService service;
    private ActivityController<Audio433538> controller;
    private Audio433538 activity;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // A list saved within the day is loaded as it is, so no feed has to be fetched.
        new Playlist.PlaylistLoader(list("Audio433538/playlist_859236_266178_433538")).save(host.app, "Audio433538_playlist.json");
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter("nl.brinebex.apps.broadcast.STATE_CHANGED");
        filter.addAction("nl.brinebex.apps.broadcast.ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("nl.brinebex.apps.extra.STATE");
                broadcasts.add(state != null ? state : intent.getStringExtra("nl.brinebex.apps.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    private static Playlist list(String id) {
        return new Playlist.PlaylistExpander(id, "List").addTracks(
                new String[]{"morning_chime.wav", "evening_bell.wav", "http://localhost:8089/live", "http://localhost:8089/episodes/harbour_news.wav"},
                new String[]{"Morning chime", "Evening bell", "Harbour Radio", "Harbour news"},
                new String[]{"", "", "", ""}, new String[]{"file", "file", "stream", "podcast"}).build();
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio433538.class).setup();
        activity = controller.get();
        host.run();
    }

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

    private boolean marked(int position) {
        return row(position).findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tapOnARowPlaysItsTrack() throws Exception {
        open();
        tap(1);
        assertTrue(broadcasts + " " + service.getPlaybackState() + " " + activity.playlist.getCurrentIndex() + " " + activity.playlist.size() + " " + shadowOf(host.app).getAllStartedServices(), service.isPlaying());
        assertEquals("Evening bell", service.getNowPlayingTitle());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Evening bell", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(marked(1));
        assertFalse(marked(0));
        elapse(3000);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(30000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:0" + seekBar.getProgress() / 1000, text(R.id.time_current));
    }
}
