/*
 * Runs one playlist screen in three parts. onCreate asks Audio433534_PlaylistManager to load the
 * saved list file. PlaylistReceiver, registered from onStart to onStop, either requests an expand
 * from the track resource arrays when nothing was loaded or puts the manager's current playlist
 * into the list adapter. Taps hand the playlist and a track index to the AudioService bound in
 * onStart. A long-press starts one of three info lookups and keeps it in infoTask while progress
 * dialog 3 shows; the result handlers fill the trackInfo fields, close dialog 3 and rebuild info
 * dialog 2 from those fields.
 */
package nl.brinebex.apps;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The screen of playlist 433534: its list, kept by Audio433534_PlaylistManager, plays through
 * AudioService on a tap, and a long-press offers its track info.
 */
public class Audio433534 extends AndromoActivity implements AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {

    /**
     * Shared by the load and expand requests, so a saved expansion is what the next load reads.
     */
    private static final String PLAYLIST_FILE = "Audio433534_playlist.json";

    /**
     * Replaced from the manager on each loaded or expanded broadcast, and null until the first one
     * arrives.
     */
    Playlist playlist;
    /**
     * Decided once in onCreate; it only controls whether the refresh item appears in the options
     * menu.
     */
    private boolean playlistExpandable;
    private RecyclerView recyclerView;

    /**
     * Set by serviceConnection while bound; it is null before the bind completes and after onStop,
     * and taps are ignored while it is null.
     */
    private AudioService audioService;
    private PlaylistReceiver playlistReceiver;
    /**
     * Created on the main thread, so runnables posted to it run there after the current callback
     * returns.
     */
    private final Handler handler = new Handler();

    // track info, filled by showTrackInfo, TrackTagsListener and PlainTrackInfoRunnable before dialog
    // 2 is shown
    TrackInfoTask infoTask;
    /**
     * Url of the last live stream whose lookup ended with error -3 or -1; a later info request for
     * that url skips the lookup.
     */
    String lastBadHtml;
    /**
     * True from the moment dialog 2 is shown until it is dismissed.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    @Override
    protected boolean shouldShowAds() {
        return false;
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio433534_activity_title);
    }

    @Override
    protected void applyColors(int backgroundColor, int accentColor) {
        // The list rows keep their layout's colours.
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the content view, so the recycler can only be looked up after it.
        super.onCreate(savedInstanceState);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        playlistExpandable = Playlist.isExpandable(this, R.array.Audio433534_track_types, R.array.Audio433534_track_files);
        // A list saved within a day is loaded; otherwise PLAYLIST_NOT_LOADED asks for an expand.
        Intent loadIntent = new Intent("nl.brinebex.apps.Audio433534.PlaylistManager.action.LOAD", null, this, Audio433534_PlaylistManager.class);
        loadIntent.putExtra("nl.brinebex.apps.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("nl.brinebex.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        startService(loadIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; audioService is set later, in
        // onServiceConnected, not by this call.
        bindService(new Intent("nl.brinebex.apps.audio.action.START", null, this, AudioService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        String prefix = Audio433534_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction("nl.brinebex.apps.broadcast.STATE_CHANGED");
        // The filter lists CATEGORY_DEFAULT so that intents carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver is made on each start and onStop unregisters it, so at most one is
        // registered at a time.
        playlistReceiver = new PlaylistReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onServiceDisconnected is not called for an unbind, so the reference is cleared here by
        // hand.
        unbindService(serviceConnection);
        audioService = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled, with interruption, when the screen is destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        super.onDestroy();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Taps reach the service only after this has run.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // NOT_LOADED is tested first because it carries the same prefix as LOADED and
            // EXPANDED, which the next branch treats alike.
            if (action.equals(Audio433534_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")) {
                requestPlaylistExpand();
            } else if (action.startsWith(Audio433534_PlaylistManager.getActionPrefix())) {
                Playlist newPlaylist = Audio433534_PlaylistManager.getCurrentPlaylist();
                // A broadcast that finds no current playlist in the manager leaves the shown list
                // as it is.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The adapter is created for the first list, with this activity as its
                    // context, context-menu listener and click listener; later lists are only
                    // handed to it.
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(new AudioListAdapter(Audio433534.this, Audio433534.this, Audio433534.this, playlist, R.layout.audio_list_row_audio433538));
                    } else {
                        ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                    }
                }
            } else if (recyclerView.getAdapter() != null) {
                // STATE_CHANGED: the playing row's mark follows the service.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager expands the seed list from the track arrays and saves the result in the
     * playlist file.
     */
    private void requestPlaylistExpand() {
        // The seed playlist becomes the manager's current one before the expand request is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio433534/playlist_433534";
        Audio433534_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four track arrays go to the manager as resource ids, for it to read itself.
        Intent expandIntent = new Intent("nl.brinebex.apps.Audio433534.PlaylistManager.action.EXPAND", null, this, Audio433534_PlaylistManager.class);
        expandIntent.putExtra("nl.brinebex.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio433534_track_files);
        expandIntent.putExtra("nl.brinebex.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio433534_track_titles);
        expandIntent.putExtra("nl.brinebex.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio433534_track_descriptions);
        expandIntent.putExtra("nl.brinebex.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio433534_track_types);
        expandIntent.putExtra("nl.brinebex.apps.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expandIntent.putExtra("nl.brinebex.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (playlistExpandable) {
            // Added in the default group, not the screen-entry group, so only the refresh check in
            // onOptionsItemSelected below handles it.
            menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.menu_refresh);
        }
        return addOptionsMenu(getMenuInflater(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            requestPlaylistExpand();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Taps that come before the service is bound, before a list arrives, or outside the list
        // are ignored.
        if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
            // The playlist and the auto-play setting are handed over before PLAY is sent, so the
            // service plays the given index from this list.
            audioService.setPlaylist(playlist);
            audioService.setAutoPlay(false);
            Intent intent = new Intent("nl.brinebex.apps.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("nl.brinebex.apps.extra.TRACK_INDEX", position);
            startService(intent);
        }
    }

    /**
     * The item id carries the track's position to onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.NONE, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the position set in onCreateContextMenu; when no item is found for it,
        // the superclass handles the selection.
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }

        // Dialog 3 shows before any lookup starts; the result handlers remove it before they show
        // dialog 2.
        showDialog(3);
        if (item.type.isLive()) {
            // A radio whose stats page was bad is shown at once, without stats.
            if (item.url.equals(lastBadHtml)) {
                // Posted rather than run, so it runs after this method returns and then removes
                // the dialog 3 just shown.
                handler.post(new PlainTrackInfoRunnable(this, item));
            } else {
                StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoCallback(this, item));
                // The task is stored in infoTask before it runs, so cancelling dialog 3 or
                // destroying the screen can stop it.
                infoTask = streamInfoTask;
                streamInfoTask.execute(item.url);
            }
        } else if (item.isAsset()) {
            // For folder "music" and url "a.mp3" the asset is "music/a.mp3"; with a null or empty
            // folder it is just "a.mp3".
            String fileName = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + '/' + item.url : item.url;
            try {
                AssetFileDescriptor assetFile = getAssets().openFd(fileName);
                FileInfoTask fileInfoTask = new FileInfoTask(new TrackTagsListener(this, item));
                infoTask = fileInfoTask;
                fileInfoTask.execute(assetFile);
            } catch (IOException e) {
                // No task starts here; the posted runnable closes dialog 3 and shows a toast.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        } else {
            // An item that is neither live nor an asset has its url passed to LocalInfoTask.
            LocalInfoTask localInfoTask = new LocalInfoTask(new TrackTagsListener(this, item));
            infoTask = localInfoTask;
            localInfoTask.execute(item.url);
        }
        return true;
    }

    /**
     * A lookup that ended without stats (StreamInfo.empty()) shows the track as
     * PlainTrackInfoRunnable does.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        // Compared by identity, so only the instance returned by StreamInfo.empty() takes this
        // path.
        if (info == StreamInfo.empty()) {
            new PlainTrackInfoRunnable(this, item).run();
            return;
        }
        removeDialog(3);
        clearInfoTask();
        // With item title "Radio" and stream name "Hits" the title is "Radio\n\nHits"; an empty
        // name leaves just "Radio".
        trackInfoTitle = info.getName().length() > 0 ? item.title + "\n\n" + info.getName() : item.title;
        // A live stream yields no tags, so artist, album and year are emptied and their rows stay
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // online is read as a flag, so any non-zero value shows as online; the five lines follow
        // in a fixed order, one per line.
        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + "\n"
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.listenerLimit) + "\n"
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + "\n"
                + getString(R.string.metadata_max_listeners, info.maxListeners) + "\n"
                + getString(R.string.metadata_bitrate, info.bitrate);
        trackInfoDescription = item.description;
        resetTrackInfoScroll();
        showingTrackInfo = true;
        // showDialog reuses a dialog already built for the same id, so dialog 2 is removed first
        // and onCreateDialog builds it again from the new fields.
        removeInfoDialog();
        showDialog(2);
    }

    void clearInfoTask() {
        infoTask = null;
    }

    void resetTrackInfoScroll() {
        // Nothing is kept: removeInfoDialog has showDialog(2) build the info view afresh, scrolled
        // to the top.
    }

    void removeInfoDialog() {
        removeDialog(2);
    }

    /**
     * Callback for a stream info lookup on an Audio433534 item.
     */
    static final class StreamInfoCallback implements StreamInfoTask.Callback {
        final Audio433534 audio;
        final AudioItem item;

        StreamInfoCallback(Audio433534 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onError(String html, int error) {
            // Only error codes -3 and -1 keep the stream's url in lastBadHtml, which
            // onContextItemSelected compares with the url. Any other code is ignored.
            switch (error) {
                case -3:
                case -1:
                    this.audio.lastBadHtml = this.item.url;
                default:
            }
        }

        @Override
        public final void onStreamInfo(StreamInfo info) {
            this.audio.showTrackInfo(this.item, info);
        }
    }

    static final class TrackTagsListener implements TrackInfoListener {
        final Audio433534 audio;
        final AudioItem item;

        TrackTagsListener(Audio433534 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo result) {
            // Same sequence as showTrackInfo, but with tag fields; a null result leaves artist,
            // album and year empty.
            this.audio.removeDialog(3);
            this.audio.clearInfoTask();
            this.audio.trackInfoTitle = this.item.title;
            if (result != null) {
                this.audio.trackInfoArtist = result.artist;
                this.audio.trackInfoAlbum = result.album;
                this.audio.trackInfoYear = result.year;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }

            // No Shoutcast text is shown for a track looked up this way.
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.resetTrackInfoScroll();
            this.audio.showingTrackInfo = true;
            this.audio.removeInfoDialog();
            this.audio.showDialog(2);
        }
    }

    static final class PlainTrackInfoRunnable implements Runnable {
        final Audio433534 audio;
        final AudioItem item;

        PlainTrackInfoRunnable(Audio433534 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fills the same fields as TrackTagsListener does for a null result, but removes
            // dialog 2 before the fields change rather than after.
            this.audio.removeDialog(3);
            this.audio.clearInfoTask();
            this.audio.removeInfoDialog();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.resetTrackInfoScroll();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio433534 audio;

        TrackInfoErrorRunnable(Audio433534 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Only closes dialog 3; infoTask and the trackInfo fields are left as they were.
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dialog 2 shows the trackInfo fields as they are when it is built; dialog 3 is the lookup's
     * progress, and cancelling it drops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Built fresh each time, since removeInfoDialog drops the old dialog; a null or empty
            // title shows the track_has_no_title string.
            View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            ((TextView) view.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showInfoField(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showInfoField(view, R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showInfoField(view, R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showInfoField(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showInfoField(view, R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // The OK button has no handler of its own; dismissing the dialog by any means clears
            // showingTrackInfo.
            return new AlertDialog.Builder(this).setView(view).setPositiveButton(android.R.string.ok, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        }
        if (id == 3) {
            // The indeterminate spinner has no end of its own; it goes when a handler removes
            // dialog 3 or when the user cancels it.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        clearInfoTask();
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * An empty text hides its heading and line too.
     */
    private static void showInfoField(View view, int headingId, int lineId, int textId, String text) {
        // A null or empty text hides all three views; "1999", for example, shows them with that
        // text.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }
}
