/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A LOAD reads a stored playlist, rejects it as
 * stale when it is older than a maximum age, and makes it the shared current playlist. An EXPAND
 * builds a larger playlist from the current one plus string-array resources and can save it
 * afterwards. A SAVE writes the current playlist to a named file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can read progress from any context, while a CANCEL intent is
 * caught in onStartCommand and flags the running loader or expander.
 */
package nl.brinebex.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio433534_PlaylistManager extends IntentService {
   /**
    * Shared with callers through the static accessors; LOAD and EXPAND replace it on success, and
    * EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist;
   /**
    * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
    * hence volatile; nothing resets it, so it stays set for the rest of this service instance.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * Mirrors the value last written by setStatus; broadcastError and the not-loaded broadcast copy
    * it into their STATUS extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Replaced for each load or save and kept afterwards, so CANCEL and onDestroy act on whichever
    * loader ran last.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   public Audio433534_PlaylistManager() {
      super("Audio433534_PlaylistManager");
   }

   /**
    * The maximum age of 0 turns off the staleness check in loadPlaylist, whereas an intent with no
    * such extra gets one day.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("nl.brinebex.apps.Audio433534.PlaylistManager.action.LOAD", null, context, Audio433534_PlaylistManager.class);
      intent.putExtra("nl.brinebex.apps.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("nl.brinebex.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Common start of the action and broadcast strings used here, which continue with action. or
    * broadcast., as in action.LOAD or broadcast.ERROR.
    */
   public static String getActionPrefix() {
      return "nl.brinebex.apps.Audio433534.PlaylistManager.";
   }

   // Returns null when the stored playlist is older than maxAgeMilliSecs or could not be read.
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null) {
         try {
            // The time is taken before the load, so time spent reading the file does not add to
            // the age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled load returns null and leaves the status as the caller set it; a failed
            // one reports ERROR_LOADING.
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long age = now - this.loader.timestamp;
               // With the one-day default of 86,400,000 ms and a file stamped 90,000,000 ms ago,
               // the age exceeds the limit and the result is STALE; a future timestamp gives a
               // negative age and is also STALE, while a limit of 0 or less accepts any age.
               if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.loader.toPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService is told here, before onHandleIntent stores the playlist as
                  // current and broadcasts it.
                  AudioService.onPlaylistLoaded(playlist);
               }
            } else if (this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // Reads the same preferences file that setStatus writes; with no STATUS key the result stays
      // UNKNOWN, and a stored name matching no constant makes valueOf throw
      // IllegalArgumentException.
      SharedPreferences prefs = context.getSharedPreferences("nl.brinebex.apps.Audio433534.PlaylistManager", MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("nl.brinebex.apps.Audio433534.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Callers set the status first, because this extra is taken from the field at send time.
      intent.putExtra("nl.brinebex.apps.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         intent.putExtra("nl.brinebex.apps.PlaylistManager.extra.FILENAME", filename);
      }

      if (playlistId != null) {
         intent.putExtra("nl.brinebex.apps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      boolean error = false;
      // A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with an
      // error broadcast carrying that filename.
      if (playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("nl.brinebex.apps.Audio433534.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("nl.brinebex.apps.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            // Returning here keeps the success path away from the error handling below.
            return;
         } catch (IOException e) {
            e.printStackTrace();
            error = true;
         }
      } else {
         error = true;
      }

      if (error) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      }
   }

   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = this.getSharedPreferences("nl.brinebex.apps.Audio433534.PlaylistManager", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null) {
            edit.putString("STATUS", status.name());
            // commit writes synchronously, so the stored status is already current when a later
            // broadcast or static status check runs.
            edit.commit();
         }
      }

   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader is not cancelled while the status is SAVING; a pending or running load is marked
      // CANCELLED by setting its state directly.
      if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Declared at this level so the error broadcasts can pass whatever filename or id was known
      // when a step failed.
      boolean doSave = false;
      String filename = null;
      String playlistId = null;
      if (intent != null) {
         String action = intent.getAction();
         Playlist playlist;
         if ("nl.brinebex.apps.Audio433534.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("nl.brinebex.apps.PlaylistManager.extra.FILENAME");
            // A missing extra falls back to one day.
            long maxAge = intent.getLongExtra("nl.brinebex.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            boolean error = false;
            if (filename == null || "".equals(filename)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               error = true;
            }

            if (error) {
               this.broadcastError(filename, playlistId);
            } else {
               playlist = this.loadPlaylist(filename, maxAge);
               // Cancellation is checked before the result, so a load interrupted by CANCEL
               // reports CANCELLED_LOADING even if loadPlaylist set another status.
               if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, playlistId);
               } else if (playlist != null) {
                  Intent resultIntent = new Intent();
                  resultIntent.setAction("nl.brinebex.apps.Audio433534.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist;
                  resultIntent.putExtra("nl.brinebex.apps.PlaylistManager.extra.FILENAME", filename);
                  resultIntent.putExtra("nl.brinebex.apps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcastManager.sendBroadcast(resultIntent);
               } else {
                  Intent resultIntent = new Intent();
                  resultIntent.setAction("nl.brinebex.apps.Audio433534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                  resultIntent.putExtra("nl.brinebex.apps.PlaylistManager.extra.STATUS", this.status.name());
                  resultIntent.putExtra("nl.brinebex.apps.PlaylistManager.extra.FILENAME", filename);
                  this.broadcastManager.sendBroadcast(resultIntent);
               }
            }
         } else if ("nl.brinebex.apps.Audio433534.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the current playlist; with none set it fails at once with
            // ERROR_EXPANDING and no id.
            Playlist original = currentPlaylist;
            if (original != null) {
               playlistId = original.id;
               int filesResId = intent.getIntExtra("nl.brinebex.apps.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("nl.brinebex.apps.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("nl.brinebex.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("nl.brinebex.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String originalFilename = intent.getStringExtra("nl.brinebex.apps.PlaylistManager.extra.FILENAME");
               // A save is requested only when SAVE_AFTER_EXPANDING is true and the filename is
               // not empty; a missing filename still passes this test and is later turned into
               // ERROR_SAVING by savePlaylist.
               if (!"".equals(originalFilename) && intent.getBooleanExtra("nl.brinebex.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  doSave = true;
               }

               // A cancel seen before building sends only the error broadcast and returns, so no
               // playlist is built and nothing is saved.
               if (this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, original.id);
                  playlist = null;
                  return;
               } else if (original == null) {
                  playlist = null;
               } else {
                  Resources resources = this.getResources();
                  if (resources == null) {
                     playlist = null;
                  } else {
                     this.expander = new Playlist.PlaylistExpander(original.id, original.name);
                     if (this.expander == null) {
                        playlist = null;
                     } else {
                        // Each resource id is 0 when its extra is absent from the intent.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Folder, language, origin and default track type are carried over from the
                        // original, along with its id and name passed to the constructor.
                        this.expander.folder = original.folder;
                        this.expander.language = original.language;
                        this.expander.origin = original.origin;
                        this.expander.defaultTrackType = original.defaultTrackType;
                        playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Cancellation during addTracks or build takes precedence over a built playlist.
               if (this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if (playlist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(original);
                  Intent resultIntent = new Intent();
                  resultIntent.setAction("nl.brinebex.apps.Audio433534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The expanded playlist becomes current before the optional save, and that save
                  // writes this expanded playlist to the filename from the intent.
                  currentPlaylist = playlist;
                  resultIntent.putExtra("nl.brinebex.apps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcastManager.sendBroadcast(resultIntent);

                  if (doSave) {
                     this.savePlaylist(playlist, originalFilename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if ("nl.brinebex.apps.Audio433534.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE always uses the shared current playlist; savePlaylist sets SAVING again and
            // handles a null playlist or filename.
            this.setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra("nl.brinebex.apps.PlaylistManager.extra.FILENAME");
            playlist = currentPlaylist;
            this.savePlaylist(playlist, filename);
         }
      }

   }

   // Cancel is handled here so it takes effect while earlier intents are still being processed.
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // The CANCEL intent is still passed on to super and queued, but onHandleIntent has no branch
      // for its action, so it does nothing there.
      if (intent != null && "nl.brinebex.apps.Audio433534.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if (this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if (this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
