/*
 * Holds one playlist and one MediaPlayer and turns commands into playback. onStartCommand maps
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS intents onto play, pause, stop and startTrack, while a
 * bound screen calls setPlaylist, seekTo and the getters directly. startTrack picks the data
 * source (an asset, the downloaded file from the bound AudioCacheService, or the url) and prepares
 * it asynchronously. onPrepared resumes from stored progress and onCompletion advances through the
 * playlist. Every state change goes through setState, which mirrors it into the playlist and
 * broadcasts it; playlist managers reach the running instance through static callbacks posted to
 * the main thread.
 */
package nl.brinebex.apps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the playlist it is handed with one MediaPlayer. Commands arrive as startService intents
 * (or direct calls from a bound screen), and every change of state goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String CHANNEL_ID = "nl.brinebex.apps.audio.PLAYBACK";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the playlist managers' static callbacks.
     */
    private static WeakReference<AudioService> runningService = new WeakReference<AudioService>(null);

    /**
     * The track a PLAY starts when neither its TRACK_INDEX nor the list's cursor names one, and the
     * track a pending download play starts once its playlist is loaded.
     */
    public int trackIndex;
    /**
     * Set while a play waits for its playlist to be loaded. A screen that hands the service a list
     * clears it with setAutoPlay(false).
     */
    private boolean autoPlay;
    /**
     * Id of the list a pending PLAY waits for; onPlaylistLoaded only auto-plays a loaded list with
     * this id.
     */
    private String pendingPlaylistId;
    /**
     * Title of the pending track, used with trackIndex to find it again in the loaded list.
     */
    private String pendingTitle;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Taken from PLAYER_TYPE on any intent that has an action, kept when the extra is absent, and
     * echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * Set when the current track plays from its downloaded file in the cache.
     */
    private boolean fromCache;

    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        runningService = new WeakReference<AudioService>(this);

        Intent cacheServiceIntent = new Intent("nl.brinebex.apps.AudioCache.action.START", null, this, AudioCacheService.class);
        // Until onServiceConnected runs, audioCacheService is null: tracks play from their url,
        // start at position 0, and no progress is stored.
        bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheService = null;
        }
    };

    @Override
    public void onDestroy() {
        // The player is released while the cache service is still bound, so its last position can
        // still be stored before unbinding.
        releasePlayer();
        unbindService(cacheServiceConnection);
        stopForeground(true);
        // Another instance may have replaced the reference since this one was created; only a
        // reference to this instance is cleared.
        if (runningService.get() == this) {
            runningService.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent or one without an action matches none of the branches below, so it changes
        // nothing and keeps playerType.
        if (action != null) {
            playerType = intent.getIntExtra("nl.brinebex.apps.extra.PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("nl.brinebex.apps.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("nl.brinebex.apps.extra.PLAYLIST_ID");
            String title = intent.getStringExtra("nl.brinebex.apps.extra.TITLE");
            // For example, holding list "a" and receiving PLAYLIST_ID "b" with TRACK_INDEX 4
            // records a pending play of track 4 in "b"; receiving "a" plays in the held list at
            // once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Sent for a finished download while this service holds another list (or none):
                // the playlist's manager loads it, and onPlaylistLoaded plays the track.
                trackIndex = index;
                pendingPlaylistId = playlistId;
                pendingTitle = title;
                autoPlay = true;
                PendingIntent loadIntent = intent.getParcelableExtra("nl.brinebex.apps.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A canceled load request never produces a load, so the pending play is
                        // dropped; the stale pendingPlaylistId is ignored while autoPlay is false.
                        autoPlay = false;
                    }
                }
            } else if (playlist != null) {
                if (!playlist.isValidIndex(index)) {
                    // The fallback order is the intent's index, then the list's cursor, then
                    // trackIndex. For example, with TRACK_INDEX absent (-1) and the cursor on 2,
                    // track 2 plays. play checks the result again, so an invalid trackIndex plays
                    // nothing.
                    index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : trackIndex;
                }
                play(findTrack(playlist, index, title));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // A track starts only when the playlist actually advanced; otherwise playback is left
            // as it was.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "nl.brinebex.apps.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "nl.brinebex.apps.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "nl.brinebex.apps.audio.action.STOP";
    }

    public String getPrevAction() {
        return "nl.brinebex.apps.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "nl.brinebex.apps.audio.action.NEXT";
    }

    /**
     * Called by a playlist manager on its worker thread after it has read a saved list.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posting moves the work onto the main thread, where commands also run, so the service's
        // fields are never touched from the manager's worker thread; runningService is read only
        // when the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService.get();
                if (service != null && playlist != null) {
                    // Only the list a pending PLAY asked for starts playing; any other list, or
                    // any list once autoPlay is cleared, can at most replace the held copy of the
                    // same list.
                    if (service.autoPlay && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.autoPlay = false;
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        // setPlaylist comes first so startTrack indexes into the new list. When
                        // the held list is a different one, setPlaylist also stops its playback.
                        service.startTrack(findTrack(playlist, service.trackIndex, service.pendingTitle));
                    } else {
                        service.takeUpPlaylist(playlist);
                    }
                }
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread after it has expanded a list.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService.get();
                if (service != null && playlist != null) {
                    service.takeUpPlaylist(playlist);
                }
            }
        });
    }

    /**
     * A new copy of the held list replaces it, with the held list's modes. A list without tracks
     * (an expander's seed) is not taken up.
     */
    private void takeUpPlaylist(Playlist newPlaylist) {
        // Returns without change when no list is held, when the same object comes back, when it is
        // a different playlist, or when the new copy is empty.
        if (playlist == null || newPlaylist == playlist || !playlist.isSamePlaylist(newPlaylist) || newPlaylist.size() == 0) {
            return;
        }
        // The held list's modes are copied over, so a reload or an expansion does not reset the
        // listener's repeat and shuffle choice.
        newPlaylist.repeatMode = playlist.repeatMode;
        newPlaylist.playlistMode = playlist.playlistMode;
        setPlaylist(newPlaylist);
    }

    /**
     * The index of the track with this title when the track at index has another one (the list
     * may have changed since the index was taken), else index.
     */
    private static int findTrack(Playlist playlist, int index, String title) {
        AudioItem item = playlist.getItem(index);
        // For example, if index 2 holds "B" but the title asked for is "C", found at 5, the result
        // is 5. If no track is titled "C", 2 comes back unchanged. With duplicate titles the first
        // match wins, and a null title always returns index.
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int n = 0; n < playlist.size(); n++) {
                AudioItem candidate = playlist.getItem(n);
                if (candidate != null && title.equals(candidate.title)) {
                    return n;
                }
            }
        }
        return index;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Another playlist stops what is playing. A new copy of the same playlist (reloaded or
     * expanded) keeps playing, with its cursor on the current track and the playback state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) {
            return;
        }
        // A different list ends playback and forgets the current item. A copy of the same list
        // keeps the player and moves its cursor onto the current item, looked up first as an item
        // and then by url.
        if (playlist != null && !playlist.isSamePlaylist(newPlaylist)) {
            stopPlayback();
            playlist.playbackState = PlaybackState.Stopped;
            currentItem = null;
        } else if (newPlaylist != null && currentItem != null) {
            int index = newPlaylist.indexOf(currentItem);
            if (index == -1) {
                index = newPlaylist.indexOf(currentItem.url);
            }
            if (newPlaylist.isValidIndex(index)) {
                // When the current item is in neither form, the new list keeps its own cursor.
                newPlaylist.setCurrentIndex(index);
            }
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // The new list takes the service's state, so screens drawing from the list show the
            // right icon at once.
            playlist.playbackState = playbackState;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isLoading() {
        return playbackState == PlaybackState.Preparing;
    }

    /**
     * True once the player is prepared, so duration and position are known.
     */
    public boolean isLoaded() {
        // A player that exists but is still Preparing does not count, because its duration and
        // position are not yet valid.
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    /**
     * True while the track comes over the network rather than from a file.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isHttp() && !fromCache;
    }

    /**
     * In milliseconds; -1 when nothing is loaded.
     */
    public int getDuration() {
        return isLoaded() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isLoaded()) {
            player.seekTo(position);
        }
    }

    public Playlist.PlaylistMode getShuffleMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Resumes the paused current track, leaves it alone while it is already starting or playing,
     * and starts any other track.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The index must name the same entry and be the list's current one. For example, PLAY for
        // the paused current track 3 resumes it where it stopped without preparing it again.
        if (player != null && currentItem != null && currentItem.isSameAs(playlist.getItem(index)) && playlist.isCurrent(index)) {
            if (playbackState == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                // pause left the foreground, so resuming enters it again with a notification that
                // shows the play icon.
                startForeground(NOTIFICATION_ID, buildNotification());
                return;
            }
            // Anything else, such as a Stopped current track whose player was released, falls
            // through to a fresh start.
            if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                return;
            }
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Releasing first stores the old track's position under the old currentItem, before
        // currentItem is replaced below.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Both a cache record and an existing file are needed, so a record whose file has gone
        // falls back to the url.
        fromCache = audioCacheService != null && audioCacheService.isCached(currentItem.url)
                && new File(audioCacheService.getLocalPath(currentItem.url)).isFile();
        try {
            if (currentItem.isAsset()) {
                // For example, folder "intro" and url "a.mp3" open the asset "intro/a.mp3"; with
                // no folder the url is the asset name.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + '/' + currentItem.url : currentItem.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(fromCache ? audioCacheService.getLocalPath(currentItem.url) : currentItem.url);
            }
        } catch (IOException | RuntimeException e) {
            // A source that cannot be set never reaches Preparing; fail stops playback and
            // broadcasts an ERROR message with the track's title.
            fail(e.getMessage());
            return;
        }

        // The state must be Preparing before prepareAsync, because onPrepared starts playback only
        // in that state.
        setState(PlaybackState.Preparing);
        sendBroadcast("nl.brinebex.apps.broadcast.TRACK_CHANGED", null, null);
        sendBroadcast("nl.brinebex.apps.broadcast.NOW_PLAYING_TEXT_CHANGED", "nl.brinebex.apps.extra.NOW_PLAYING_TEXT", getNowPlayingTitle());
        startForeground(NOTIFICATION_ID, buildNotification());
        // Preparing continues in the background; onPrepared or onError follows.
        player.prepareAsync();
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            // The position is stored at the pause point, so the track resumes there even if the
            // service is destroyed in between.
            storeProgress(player.getCurrentPosition());
            setState(PlaybackState.Paused);
            // The service leaves the foreground but keeps its notification, which notify then
            // redraws with the pause icon.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void stop() {
        stopPlayback();
        // Unlike stopPlayback, which setPlaylist and fail use, this also ends the service.
        stopSelf();
    }

    private void stopPlayback() {
        releasePlayer();
        stopForeground(true);
        // Skipping this when already Stopped avoids a second identical STATE_CHANGED broadcast.
        if (playbackState != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            if (isLoaded()) {
                storeProgress(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
    }

    /**
     * Keeps the position of the current track, unless it is a live stream, in the cache, where the
     * track starts from next time.
     */
    private void storeProgress(int position) {
        if (audioCacheService != null && currentItem != null && !currentItem.type.isLive()) {
            audioCacheService.updateProgress(currentItem.url, position);
        }
    }

    private void fail(String message) {
        stopPlayback();
        // The string resource gets the track title; the player's message, when there is one, is
        // added in parentheses.
        sendBroadcast("nl.brinebex.apps.broadcast.ERROR", "nl.brinebex.apps.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, getNowPlayingTitle()) + (message != null ? " (" + message + ")" : ""));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player that has since been replaced, and a prepare that finished after the
        // state left Preparing, for example after a STOP.
        if (mp == player && playbackState == PlaybackState.Preparing) {
            int progress = audioCacheService != null ? audioCacheService.getItem(currentItem.url).progress : 0;
            // For example, stored progress 90000 seeks to 1:30 before starting; 0 starts from the
            // beginning.
            if (progress > 0) {
                player.seekTo(progress);
            }
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * A finished track moves on as the playlist's repeat and shuffle modes say, or stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // A finished track starts from the beginning next time.
        releasePlayer();
        // The release above already stored the final position; this 0 must come after it to
        // overwrite that value.
        storeProgress(0);
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_FINISHED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            // When the playlist does not advance, the service stops playback and ends itself.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(null);
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // This also fires after the resume seek in onPrepared, so screens learn the starting
        // position.
        if (mp == player && isLoaded()) {
            Intent intent = new Intent("nl.brinebex.apps.broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("nl.brinebex.apps.extra.SEEK_POSITION", player.getCurrentPosition());
            broadcaster.sendBroadcast(intent);
        }
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The state is mirrored into the playlist because list rows draw their icon from the
            // playlist's playbackState.
            playlist.playbackState = state;
        }
        Intent intent = new Intent("nl.brinebex.apps.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.brinebex.apps.extra.STATE", state.name());
        intent.putExtra("nl.brinebex.apps.extra.PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void sendBroadcast(String action, String extra, String value) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        broadcaster.sendBroadcast(intent);
    }

    private android.app.Notification buildNotification() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Tapping the notification opens the app's launch activity; without a launch intent the
        // notification has no tap action.
        PendingIntent contentIntent = launchIntent != null ? PendingIntent.getActivity(this, 0, launchIntent, 0) : null;
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getNowPlayingTitle())
                .setContentText(getString(R.string.app_name))
                .setSmallIcon(playbackState == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
