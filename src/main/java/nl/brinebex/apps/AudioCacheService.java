/*
 * Keeps the in-memory audio cache map for the current cache file and runs the loader, saver,
 * downloader and updater as separate services, reacting to their local broadcasts and sending its
 * own events. The static registry hands maps between this service and those helpers by filename,
 * and the filename fields (current, saving, loading, next) stop the same save or load from
 * starting twice. A download runs from enqueueDownload through FileDownloader to
 * FileDownloaderReceiver, or through AudioCacheUpdater when it belongs to another cache file. When
 * the pending count reaches zero, the map is saved if it changed and the foreground notification
 * is removed. A change is noted as a timestamp by the status listener and cleared by a SAVED
 * report from the saver.
 */
package nl.brinebex.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nl.brinebex.apps.CacheItem.ItemStatus;

/**
 * onCreate registers four local receivers, sets up the notification channel and sets the shared
 * download directory. onDestroy unregisters those receivers, saves if anything changed and
 * detaches the map from this instance. Between these two calls the public API works on the current
 * map field.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREF_NOT_FOUND_PREFIX = "notfound_";
    private static final String AUDIO_DOWNLOAD_CHANNEL_ID = "audio_cache";
    /**
     * Set in onCreate and used by every broadcast method, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Filename a saver is running for, or "" when none; startSaver drops a request for this same
     * name, and the saver receiver clears it only when a result reports a matching name.
     */
    private String savingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename a loader is running for, or "" when none; startLoader skips a repeat of this name,
     * and loader results are matched against it before they clear it.
     */
    private String loadingFilename;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Downloads counted as in flight for the foreground notification; every terminal result that
     * counts as pending decrements it, it is clamped at zero, and reaching zero saves and leaves
     * the foreground state.
     */
    private int pendingDownloads;
    /**
     * Wall-clock milliseconds of the last item or map change, compared with lastSaveTime by
     * isChanged.
     */
    private long lastChangeTime;
    /**
     * Wall-clock milliseconds of the last SAVED result that matched savingFilename.
     */
    private long lastSaveTime;
    /**
     * URIs with a download in flight; created lazily and set back to null when emptied, which is
     * why isDownloading checks for null first.
     */
    private Set<String> downloadingItems;

    /**
     * Registry shared by every instance and looked up by filename through getCache; the
     * ConcurrentHashMap is created on the first registration, so it stays null until then.
     */
    private static Map<String, AudioCacheMap> cacheMap = null;

    /**
     * Name of the cache file the current map belongs to; "" until setCurrentItem first switches to
     * a file, and saves of the current map are skipped while it is empty.
     */
    private String currentFilename = "";
    /**
     * When non-empty, the saver receiver starts a loader for this name once the running save ends;
     * startLoader clears it when it starts a load for it.
     */
    private String nextFilename = "";

    /**
     * Turns a map-level delete result into a DELETED broadcast on success or an ERROR broadcast
     * carrying the formatted message on failure.
     */
    private AudioCacheMap.MapListener itemCallback = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map every item method works on; switchTo and the loader receiver replace it, and
     * onDestroy sets it to null, which is why most methods check it first.
     */
    AudioCacheMap cache = new AudioCacheMap(itemCallback);

    /**
     * A null or empty filename is ignored; a null cache removes the entry, so registerCache("a",
     * null) drops the map stored under "a".
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                if (cache != null) {
                    cacheMap.put(filename, cache);
                } else {
                    cacheMap.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            return cacheMap.get(filename);
        }
        return null;
    }

    /**
     * Stamps lastChangeTime so isChanged turns true, then broadcasts the status by its enum name
     * together with the item key.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String file, ItemStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("nl.brinebex.apps.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("nl.brinebex.apps.extra.STATUS", status.name());
            intent.putExtra("nl.brinebex.apps.extra.FILE", file);
            AudioCacheService.this.broadcaster.sendBroadcast(intent);

            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Saves under currentFilename; startSaver ignores an empty name, so nothing is saved before a
     * file is current.
     */
    private void saveIfChanged() {
        if (this.isChanged()) {
            this.startSaver(currentFilename, cache);
        }
    }

    /**
     * Stores true under the not-found prefix plus the filename; preloadItem reads this key and
     * skips loading names marked here, and apply writes the change asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A second request for the name already being saved is dropped until the saver receiver clears
     * savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts so the saver can fetch the map by the filename it
            // receives.
            AudioCacheService.registerCache(filename, cache);
            intent.putExtra("nl.brinebex.apps.extra.FILENAME", filename);
            this.savingFilename = filename;
            // ContextCompat uses startForegroundService on API 26 and later and startService
            // before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered for the name, a new map becomes current at once, with the entries
     * collected so far when migrating, and the loader fills it asynchronously. Otherwise the
     * registered map is adopted and takes this service's listeners.
     */
    private void switchTo(String filename, boolean migrate) {
        // Local variable that shares its name with the static registry; it holds the map
        // registered for filename, if any.
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        if (cacheMap == null) {
            AudioCacheMap collected = this.cache;
            this.cache = new AudioCacheMap(this.itemCallback);
            // Carries the entries gathered before any file was current into the new map, so they
            // are not lost when the map is replaced.
            if (migrate) {
                this.cache.merge(collected);
            }
            this.cache.statusListener = this.statusListener;
            AudioCacheService.registerCache(filename, this.cache);
            // The loader fills the new empty map later; its LOADED result comes back to
            // AudioCacheLoaderReceiver.
            this.startLoader(filename);
        } else {
            cacheMap.mapListener = this.itemCallback;
            cacheMap.statusListener = this.statusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already current.
            if (migrate && this.cache != null && cacheMap != this.cache) {
                cacheMap.merge(this.cache);
            }
            this.cache = cacheMap;
        }
        // Set last, after the map is in place, so receivers that compare against currentFilename
        // see the new name only with its map.
        this.currentFilename = filename;
    }

    /**
     * Example: a change at 5000 ms with the last save at 4000 ms gives true; a SAVED result at
     * 6000 ms makes it false until the next change.
     */
    private boolean isChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused, so PROGRESS updates change the text and bar of the same builder that
     * startForeground first showed.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), AUDIO_DOWNLOAD_CHANNEL_ID)
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Always saves the current map object, whatever name is passed.
     */
    private void saveCache(String filename) {
        this.startSaver(filename, this.cache);
    }

    /**
     * ArraySet ignores a uri that is already present, so a DOWNLOADING report after
     * enqueueDownload adds nothing new.
     */
    private void addDownloading(String uri) {
        if (this.downloadingItems == null) {
            this.downloadingItems = new ArraySet<>();
        }
        this.downloadingItems.add(uri);
    }

    /**
     * Sends an ERROR with an empty FILE extra and no message, for failures not tied to one item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("nl.brinebex.apps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.brinebex.apps.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Loaders start with startService, unlike savers, and a repeat request for the name already
     * loading is ignored.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("nl.brinebex.apps.extra.FILENAME", filename);
                this.loadingFilename = filename;
                this.startService(intent);
                // Clearing nextFilename here stops the saver receiver from starting the same load
                // a second time.
                if (filename.equals(this.nextFilename)) {
                    this.nextFilename = "";
                }
            }
        }
    }

    /**
     * Does nothing when no map is present, as after onDestroy; the same holds for setItemStatus
     * and setItemFlag.
     */
    public final void updateProgress(String uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }

    /**
     * Reports a finished download with the source uri and the local path it was written to.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("nl.brinebex.apps.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.brinebex.apps.extra.FROM_URI", uri);
        intent.putExtra("nl.brinebex.apps.extra.TO_PATH", path);

        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Status changes made through the map reach statusListener and so count toward isChanged.
     */
    public final void setItemStatus(String uri, ItemStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }

    /**
     * The flag is set true when a download completes and cleared when an item is deleted.
     */
    public final void setItemFlag(String uri, boolean pinned) {
        if (this.cache != null) {
            this.cache.setFlag(uri, pinned);
        }
    }

    /**
     * Returns true when the uri is already tracked, already cached with its file present, or a
     * download was started. Returns false when there is no map, the uri is empty, or CachePolicy
     * refuses. Only a download that starts raises the counter and shows the notification.
     */
    public final boolean enqueueDownload(final String uri, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
        // A uri already in flight returns true at once, even when overwrite is requested.
        if (this.isDownloading(uri)) {
            return true;
        }

        if (this.cache != null && uri != null && uri.length() > 0) {
            // A cached record whose file has gone from disk falls through to a fresh download.
            if (!overwrite && this.cache.isCached(uri)) {
                final String path = this.cache.getLocalPath(uri);
                if (new File(path).exists()) {
                    this.cache.setStatus(uri, ItemStatus.READY);

                    Intent intent = new Intent();
                    intent.setAction("nl.brinebex.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("nl.brinebex.apps.extra.FROM_URI", uri);
                    intent.putExtra("nl.brinebex.apps.extra.TO_PATH", path);

                    this.broadcaster.sendBroadcast(intent);

                    return true;
                }
            }

            // When CachePolicy refuses, nothing is queued and the method returns false.
            if (CachePolicy.isAllowed()) {
                this.cache.setStatus(uri, ItemStatus.QUEUED);
                // The directory is created on each enqueue because the cache folder can be cleared
                // while the service runs.
                final File directory = new File(this.cache.getDirectory());
                directory.mkdirs();

                // The path is generated and stored before being read back at the next step, so the
                // intent carries the new path and not an old one.
                this.cache.setPath(uri, this.cache.generatePath(uri));

                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("nl.brinebex.apps.extra.FROM_URI", uri);
                downloadIntent.putExtra("nl.brinebex.apps.extra.TO_PATH", this.cache.getLocalPath(uri));
                downloadIntent.putExtra("nl.brinebex.apps.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("nl.brinebex.apps.extra.AUTOPLAY", autoplay);
                // The downloader echoes this name back, and FileDownloaderReceiver compares it
                // with currentFilename to decide whether the result belongs to the current map.
                downloadIntent.putExtra("nl.brinebex.apps.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                downloadIntent.putExtra("nl.brinebex.apps.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra("nl.brinebex.apps.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader always receives false here, whatever overwrite value was passed
                // in.
                downloadIntent.putExtra("nl.brinebex.apps.extra.OVERWRITE", false);

                // Responses of type text/html are listed as unacceptable for the downloader.
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                downloadIntent.putStringArrayListExtra("nl.brinebex.apps.extra.UNACCEPTABLE_MIME_TYPES", list);

                // Clears the file name left by a previous download's progress text.
                this.getNotificationBuilder().setContentText("");
                final Notification notification = this.getNotificationBuilder().build();
                // Counted before the download starts, so a quick result still finds the counter
                // raised.
                ++this.pendingDownloads;
                // Uses the same id as the progress updates, so those updates replace this
                // notification instead of adding another.
                this.startForeground(R.id.audio_download_notification, notification);

                this.startService(downloadIntent);
                // Added after the service starts; from here on isDownloading returns true for the
                // uri until a result removes it.
                this.addDownloading(uri);
                return true;
            }
        }

        return false;
    }

    /**
     * Sent both from the map's delete callback and from deleteItem's own file deletion.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("nl.brinebex.apps.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.brinebex.apps.extra.FROM_URI", uri);
        intent.putExtra("nl.brinebex.apps.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the not-found flag first so a file known to be missing is not loaded again, and skips
     * the current file. The MERGE_AND_DELETE extra makes the loader receiver merge the loaded map
     * into the current one and remove its file.
     */
    public final void preloadItem(String filename) {
        if (filename.length() > 0) {
            boolean alreadyKnownMissing = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    alreadyKnownMissing = sharedPreferences.getBoolean(PREF_NOT_FOUND_PREFIX + filename, false);
                }
            }

            if (!alreadyKnownMissing && !filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("nl.brinebex.apps.extra.FILENAME", filename);
                intent.putExtra("nl.brinebex.apps.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * Unlike broadcastError, carries the item key and a message.
     */
    final void broadcastErrorFor(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("nl.brinebex.apps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.brinebex.apps.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("nl.brinebex.apps.extra.FILE", uri);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * The same name returns without effect. With an earlier file current, its map is registered
     * and saved under the old name before the switch, and no migration happens, so old entries
     * stay with the old file. With no earlier name, the entries collected so far move to the new
     * file. With no map at all, as after onDestroy, switchTo builds one without migration.
     */
    public final void setCurrentItem(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    AudioCacheService.registerCache(this.currentFilename, this.cache);
                    this.saveCache(this.currentFilename);
                    this.switchTo(filename, false);
                    return;
                }
                this.switchTo(filename, true);
                return;
            }
            this.switchTo(filename, false);
        }
    }

    /**
     * True only while the uri is in downloadingItems; a null or empty set gives false.
     */
    final boolean isDownloading(String uri) {
        return this.downloadingItems != null && uri != null && this.downloadingItems.contains(uri);
    }

    /**
     * Plain download: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean downloadItem(String url) {
        return this.enqueueDownload(url, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items send a cancel; the status change and counter update come
     * back later through the CANCELLED broadcast.
     */
    public final void cancelDownload(String uri) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            final ItemStatus status = this.cache.getStatus(uri);
            if (status == ItemStatus.QUEUED || status == ItemStatus.DOWNLOADING) {
                // The action, uri, timestamp and cache filename travel in the cancel intent for
                // the downloader to match the running job.
                final Intent intent = new Intent("nl.brinebex.apps.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("nl.brinebex.apps.extra.FROM_URI", uri);
                intent.putExtra("nl.brinebex.apps.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("nl.brinebex.apps.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns false without a map, for an empty uri, when CachePolicy refuses, or for an uncached
     * uri; any other case returns true, including an empty local path where nothing is changed.
     */
    public final boolean deleteItem(final String uri) {
        final boolean canDelete = this.cache != null && uri != null && uri.length() > 0 && CachePolicy.isAllowed() && this.cache.isCached(uri);

        if (!canDelete) {
            return false;
        }

        final String localPath = this.cache.getLocalPath(uri);
        if (localPath != null && localPath.length() > 0) {
            if (new File(localPath).exists()) {
                // Deletion runs asynchronously; the flag, status and DELETED broadcast are set
                // only in the callback, after the method has already returned true.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean success) {
                        if (success) {
                            AudioCacheService.this.cache.setFlag(uri, false);
                            AudioCacheService.this.cache.setStatus(uri, ItemStatus.READY);
                            broadcastDeleted(uri, localPath);
                        } else {
                            broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, localPath));
                        }
                    }
                }).execute(localPath);
                return true;
            } else {
                // The file is already gone, so the record is reset directly and no broadcast is
                // sent.
                this.cache.setFlag(uri, false);
                this.cache.setStatus(uri, ItemStatus.READY);
            }
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(final String uri) {
        if (this.cache != null) {
            return this.cache.getItem(uri);
        }

        return CacheItem.empty();
    }

    /**
     * Returns false without a map; isCached behaves the same way.
     */
    public final boolean isAvailable(String uri) {

        if (this.cache != null) {
            return this.cache.isAvailable(uri);
        }

        return false;
    }

    public final boolean isCached(String uri) {

        if (this.cache != null) {
            return this.cache.isCached(uri);
        }

        return false;
    }

    /**
     * Returns "" without a map, so callers get an empty string and never null from this branch.
     */
    public final String getLocalPath(String uri) {

        if (this.cache != null) {
            return this.cache.getLocalPath(uri);
        }

        return "";
    }

    /**
     * Sent when a loaded map has been merged or adopted as current.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("nl.brinebex.apps.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.brinebex.apps.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike, keyed by filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("nl.brinebex.apps.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.brinebex.apps.extra.FILENAME", filename);

        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new LocalBinder wrapping this instance, so bound clients call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26; the low importance and the disabled lights,
        // vibration and badge keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AUDIO_DOWNLOAD_CHANNEL_ID, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY sentinel is replaced too, so the service always starts with a map that can
        // take its callbacks.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(this.itemCallback);
        }

        this.cache.statusListener = this.statusListener;
        // Downloads go to the app's cache folder, which the system may clear: CacheSyncTask
        // unpins a record whose file is gone.
        AudioCacheMap.directory = new File(this.getCacheDir(), "audio").getAbsolutePath();

        // Each receiver is registered at most once per instance, since its field stays non-null
        // until onDestroy.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("nl.brinebex.apps.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("nl.brinebex.apps.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("nl.brinebex.apps.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("nl.brinebex.apps.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("nl.brinebex.apps.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("nl.brinebex.apps.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("nl.brinebex.apps.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("nl.brinebex.apps.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();

            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, intentFilter);
                // Reset with the receiver so an old name cannot block the first save.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("nl.brinebex.apps.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("nl.brinebex.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("nl.brinebex.apps.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("nl.brinebex.apps.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, intentFilter);
                // Reset with the receiver so an old name cannot block the first load.
                this.loadingFilename = "";
            }
        }

        // The updater reports results of writing downloads into cache files other than the current
        // one.
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("nl.brinebex.apps.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("nl.brinebex.apps.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("nl.brinebex.apps.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so helper results that arrive after this point are ignored.
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Still starts a saver when changes are unsaved, although its SAVED result will no longer
        // be received.
        this.saveIfChanged();

        if (this.cache != null) {
            // Detached so a map still held in the static registry no longer calls back into this
            // destroyed instance.
            this.cache.statusListener = null;
            this.cache.mapListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are compared by exact string, and an unknown action falls through to the return
        // with no effect.
        String action = intent.getAction();

        if (action.equals("nl.brinebex.apps.AudioCache.action.START")) {
            // Starting the service is all that is needed.
        } else if (action.equals("nl.brinebex.apps.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("nl.brinebex.apps.extra.FILENAME");
            // A missing or empty filename falls back to the current file; if both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            // Without ONLY_IF_CHANGED the save runs unconditionally; with it, only when isChanged
            // is true.
            boolean onlyIfChanged = intent.getBooleanExtra("nl.brinebex.apps.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.isChanged()) {
                this.saveCache(filename);
            }
        } else if (action.equals("nl.brinebex.apps.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("nl.brinebex.apps.extra.FILENAME");
            // Same fallback as the save action; an empty result is ignored by startLoader.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            this.startLoader(filename);
        } else if (action.equals("nl.brinebex.apps.AudioCache.action.SET_ITEM")) {
            // Nothing is done for this action.
        } else if (action.equals("nl.brinebex.apps.AudioCache.action.DOWNLOAD")) {
            // The return value is discarded, so a refused download is not reported from here.
            this.enqueueDownload(
                intent.getStringExtra("nl.brinebex.apps.extra.FROM_URI"),
                intent.getBooleanExtra("nl.brinebex.apps.extra.OVERWRITE", false),
                intent.getBooleanExtra("nl.brinebex.apps.extra.AUTOPLAY", false),
                intent.getParcelableExtra("nl.brinebex.apps.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("nl.brinebex.apps.AudioCache.action.DELETE")) {
            // A null uri is refused by deleteItem's checks.
            this.deleteItem(intent.getStringExtra("nl.brinebex.apps.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start requests are still pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each branch acts only when the result names the current cache file or the current map
     * reports the uri available. A result that counts as pending removes the uri, lowers the
     * counter and, at zero, saves and leaves the foreground state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("nl.brinebex.apps.extra.AUDIO_CACHE_FILENAME");
            // False when the downloader sent no cache filename or a different one.
            final boolean sameAudioCache = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFilename);

            if ("nl.brinebex.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("nl.brinebex.apps.extra.FROM_URI");

                if (uri != null && uri.length() > 0
                        && (sameAudioCache || AudioCacheService.this.cache.isAvailable(uri))) {
                    String path = intent.getStringExtra("nl.brinebex.apps.extra.TO_PATH");

                    AudioCacheService.this.cache.setStatus(uri, ItemStatus.DOWNLOADING);
                    // Also tracks downloads that were not started through enqueueDownload.
                    AudioCacheService.this.addDownloading(uri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("nl.brinebex.apps.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("nl.brinebex.apps.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("nl.brinebex.apps.extra.TO_PATH", path);
                    AudioCacheService.this.broadcaster.sendBroadcast(downloadingIntent);
                }
            }

            if ("nl.brinebex.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("nl.brinebex.apps.extra.FROM_URI");

                if (uri != null && uri.length() > 0
                        && (sameAudioCache || AudioCacheService.this.cache.isAvailable(uri))) {
                    String path = intent.getStringExtra("nl.brinebex.apps.extra.TO_PATH");

                    // A finished download is flagged and marked DOWNLOADED; the map change later
                    // makes isChanged true.
                    AudioCacheService.this.cache.setFlag(uri, true);
                    AudioCacheService.this.cache.setStatus(uri, ItemStatus.DOWNLOADED);

                    if (intent.getBooleanExtra("nl.brinebex.apps.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("nl.brinebex.apps.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A cancelled PendingIntent is ignored, and handling continues.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Worked out before the uri is removed, because removal would turn
                    // isDownloading false.
                    boolean wasPending = sameAudioCache || AudioCacheService.this.isDownloading(uri);

                    if (AudioCacheService.this.downloadingItems != null) {
                        AudioCacheService.this.downloadingItems.remove(uri);

                        if (AudioCacheService.this.downloadingItems.isEmpty()) {
                            AudioCacheService.this.downloadingItems = null;
                        }
                    }

                    AudioCacheService.this.broadcastDownloaded(uri, path);

                    if (wasPending) {
                        AudioCacheService.this.pendingDownloads--;

                        // Example: two downloads give a count of 2; the first DOWNLOADED leaves 1,
                        // the second reaches 0, which saves the map and removes the notification
                        // through stopForeground(true).
                        if (AudioCacheService.this.pendingDownloads <= 0) {
                            AudioCacheService.this.pendingDownloads = 0;

                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                // A download for another cache file is written into that file by the updater.
                if (!sameAudioCache) {
                    // The updater needs the cache filename, the uri and the path; if any of them
                    // is missing, the result is dropped.
                    String path = intent.getStringExtra("nl.brinebex.apps.extra.TO_PATH");

                    if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                            && uri != null && !uri.isEmpty()
                            && path != null && !path.isEmpty()) {

                        Intent updaterIntent = new Intent("nl.brinebex.apps.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // The downloader's extras, including autoplay, are copied first and
                            // then the key, path and cache filename are set explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("nl.brinebex.apps.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updaterIntent.putExtra("nl.brinebex.apps.extra.KEY", uri);
                        updaterIntent.putExtra("nl.brinebex.apps.extra.PATH", path);

                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("nl.brinebex.apps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("nl.brinebex.apps.extra.FROM_URI");

                if (uri != null && uri.length() > 0
                        && (sameAudioCache || AudioCacheService.this.cache.isAvailable(uri))) {
                    // A missing extra reads as 0.
                    long progressBytes = intent.getLongExtra("nl.brinebex.apps.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("nl.brinebex.apps.extra.TOTAL_BYTES", 0);
                    String text = intent.getStringExtra("nl.brinebex.apps.extra.TO_PATH");

                    if (text == null) {
                        text = "";
                    } else {
                        // Keeps only the file name: "/x/audio/a.mp3" gives "a.mp3"; when there is
                        // no '/', the last '\' is used, and a path with neither stays whole.
                        int n = text.lastIndexOf('/');

                        if (n < 0) {
                            n = text.lastIndexOf('\\');
                        }

                        if (n >= 0) {
                            text = text.substring(n + 1);
                        }
                    }

                    AudioCacheService.this.getNotificationBuilder().setContentText(text);
                    // Byte counts are narrowed to int for the bar; with a total of 0, as when the
                    // extra is missing, setProgress(0, 0, false) shows no bar.
                    AudioCacheService.this.getNotificationBuilder().setProgress((int) totalBytes, (int) progressBytes, false);

                    Notification notification = AudioCacheService.this.getNotificationBuilder().build();

                    // Reuses the foreground notification's id, so this replaces the notification
                    // shown by startForeground.
                    AudioCacheService.this.notificationManager.notify(
                            R.id.audio_download_notification,
                            notification
                    );
                }
            }

            if ("nl.brinebex.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("nl.brinebex.apps.extra.FROM_URI");

                if (uri != null && uri.length() > 0
                        && (sameAudioCache || AudioCacheService.this.cache.isAvailable(uri))) {
                    // The status becomes CANCELLED even for a uri that was not counted as pending.
                    AudioCacheService.this.cache.setStatus(uri, ItemStatus.CANCELLED);
                    boolean wasPending = sameAudioCache || AudioCacheService.this.isDownloading(uri);

                    if (wasPending) {
                        if (AudioCacheService.this.downloadingItems != null) {
                            AudioCacheService.this.downloadingItems.remove(uri);

                            if (AudioCacheService.this.downloadingItems.isEmpty()) {
                                AudioCacheService.this.downloadingItems = null;
                            }
                        }

                        AudioCacheService.this.pendingDownloads--;

                        // Reads the same field as the other branches, through the implicit outer
                        // instance.
                        if (pendingDownloads <= 0) {
                            AudioCacheService.this.pendingDownloads = 0;

                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if ("nl.brinebex.apps.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("nl.brinebex.apps.extra.FROM_URI");

                if (uri != null && uri.length() > 0
                        && (sameAudioCache || AudioCacheService.this.cache.isAvailable(uri))) {
                    // Marks the item ERROR before reporting, and reports with a message when the
                    // downloader supplied one.
                    AudioCacheService.this.cache.setStatus(uri, ItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("nl.brinebex.apps.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorFor(uri, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    boolean wasPending = sameAudioCache || AudioCacheService.this.isDownloading(uri);

                    if (wasPending) {
                        if (AudioCacheService.this.downloadingItems != null) {
                            AudioCacheService.this.downloadingItems.remove(uri);

                            if (AudioCacheService.this.downloadingItems.isEmpty()) {
                                AudioCacheService.this.downloadingItems = null;
                            }
                        }

                        AudioCacheService.this.pendingDownloads--;

                        if (AudioCacheService.this.pendingDownloads <= 0) {
                            AudioCacheService.this.pendingDownloads = 0;

                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the name in savingFilename, so results from an older or unknown
     * save are ignored. Every matching outcome clears savingFilename and then starts any load
     * waiting in nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("nl.brinebex.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("nl.brinebex.apps.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Stamping the save time makes isChanged false until the next status change.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("nl.brinebex.apps.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("nl.brinebex.apps.extra.FILENAME", filename);
                    AudioCacheService.this.broadcaster.sendBroadcast(broadcastIntent);

                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFilename);
                        // Also cleared here in case startLoader skipped the name because it
                        // matched loadingFilename.
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            }

            if ("nl.brinebex.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("nl.brinebex.apps.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            }

            if ("nl.brinebex.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("nl.brinebex.apps.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * The key extra carries the item uri. Results are counted against the pending total only when
     * the uri is still in downloadingItems; any other case leaves the counter alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("nl.brinebex.apps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("nl.brinebex.apps.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("nl.brinebex.apps.extra.PATH");

                    if (intent.getBooleanExtra("nl.brinebex.apps.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("nl.brinebex.apps.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Worked out before removal for the same reason as in the downloader receiver.
                    boolean wasPending = AudioCacheService.this.isDownloading(uri);

                    if (wasPending) {
                        if (AudioCacheService.this.downloadingItems != null) {
                            AudioCacheService.this.downloadingItems.remove(uri);

                            if (AudioCacheService.this.downloadingItems.isEmpty()) {
                                AudioCacheService.this.downloadingItems = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(uri, path);

                        AudioCacheService.this.pendingDownloads--;

                        if (AudioCacheService.this.pendingDownloads <= 0) {
                            AudioCacheService.this.pendingDownloads = 0;

                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }

                        // Returns so DOWNLOADED is not sent a second time below.
                        return;
                    }

                    // A finished update for a uri that is not tracked is still reported as
                    // downloaded.
                    AudioCacheService.this.broadcastDownloaded(uri, path);
                }
            }

            if ("nl.brinebex.apps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("nl.brinebex.apps.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Cancelled updates send no broadcast; only the tracking and counter change.
                    boolean wasPending = AudioCacheService.this.isDownloading(uri);

                    if (wasPending) {
                        if (AudioCacheService.this.downloadingItems != null) {
                            AudioCacheService.this.downloadingItems.remove(uri);

                            if (AudioCacheService.this.downloadingItems.isEmpty()) {
                                AudioCacheService.this.downloadingItems = null;
                            }
                        }

                        AudioCacheService.this.pendingDownloads--;

                        if (AudioCacheService.this.pendingDownloads <= 0) {
                            AudioCacheService.this.pendingDownloads = 0;

                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if ("nl.brinebex.apps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("nl.brinebex.apps.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Updater errors send no broadcast; only the tracking and counter change.
                    boolean wasPending = AudioCacheService.this.isDownloading(uri);
                    if (wasPending) {
                        if (AudioCacheService.this.downloadingItems != null) {
                            AudioCacheService.this.downloadingItems.remove(uri);

                            if (AudioCacheService.this.downloadingItems.isEmpty()) {
                                AudioCacheService.this.downloadingItems = null;
                            }
                        }

                        AudioCacheService.this.pendingDownloads--;

                        if (AudioCacheService.this.pendingDownloads <= 0) {
                            AudioCacheService.this.pendingDownloads = 0;

                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * LOADED results either merge a preloaded file into the current map or adopt the map loaded
     * for the current file. Failures of preloads are silent apart from the not-found mark, while
     * failures of the active load send a general error.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("nl.brinebex.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("nl.brinebex.apps.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // True only for loads started by preloadItem.
                    boolean mergeAndDelete = intent.getBooleanExtra("nl.brinebex.apps.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one and drop its file.
                        boolean deleted = false;
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            // Looks up the map held under the loaded name; without one, nothing is
                            // merged and no LOADED is sent.
                            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                            if (cacheMap != null) {
                                cacheMap.mapListener = AudioCacheService.this.itemCallback;
                                cacheMap.statusListener = AudioCacheService.this.statusListener;
                                // The loaded map takes in the current entries and then becomes the
                                // current map, registered under the current filename instead of
                                // its own.
                                if (cacheMap != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cacheMap.merge(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cacheMap;
                                AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files folder.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                            // The result of deleting the merged file is not used.
                                        }
                                    }).execute(cacheFilePath);
                                }

                                // Marked so a later preloadItem does not load the merged file
                                // again.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if (AudioCacheService.cacheMap != null) {
                                    // Drops the entry under the old name, since the same map
                                    // object now serves the current file.
                                    AudioCacheService.cacheMap.remove(filename);
                                }
                                deleted = true;
                            }
                        }

                        if (deleted) {
                            // Stamped so the next save writes the merged result under the current
                            // name.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // Adopts the map registered for the loaded file and merges into it the
                        // entries collected while the load ran.
                        AudioCacheService.this.switchTo(filename, true);

                        if (filename.equals(AudioCacheService.this.nextFilename)) {
                            AudioCacheService.this.nextFilename = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared only after the switch, so a repeated load request for the name
                        // is ignored until the map is in place.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }

            if ("nl.brinebex.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("nl.brinebex.apps.extra.FILENAME");
                // Matching on loadingFilename ignores cancellations from preloads and earlier
                // loads.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }

            if ("nl.brinebex.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("nl.brinebex.apps.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("nl.brinebex.apps.extra.MERGE_AND_DELETE", false);

                // A missing preload file is only remembered, with no error sent.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }

            if ("nl.brinebex.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("nl.brinebex.apps.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("nl.brinebex.apps.extra.MERGE_AND_DELETE", false);

                // Preload errors are ignored, and errors from loads other than the active one are
                // ignored too.
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }
}
