/*
 * Robolectric tests for the main playlist screen's long-press menu, which sets a row's audio as
 * the ringtone, notification sound or alarm sound, and which also shares it. setUp starts the stub
 * server and grants storage and write-settings access. It also registers a local receiver that
 * logs every outcome broadcast, so each test can read the last result. Each test follows the same
 * order: choose picks a menu entry, answerDialog, cancelDialog or answerStorage settle what the
 * activity asks, and soundOf or assertSet read what ended up as the system default.
 */
package nl.brinebex.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

import nl.brinebex.apps.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * ENTRIES, TYPES, DIRS and FLAGS are parallel arrays: index 0 is the ringtone, 1 the
     * notification sound and 2 the alarm sound, so assertSet(i, ...) checks TYPES[i], DIRS[i] and
     * FLAGS[i] for the menu entry ENTRIES[i].
     */
    private static final String[] ENTRIES = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] DIRS = {"Ringtones", "Notifications", "Alarms"};
    private static final String[] FLAGS = {"is_ringtone", "is_notification", "is_alarm"};
    /**
     * Receives the short action names in the order the broadcasts arrive, such as "RINGTONE_SET"
     * or "ERROR"; refusals checks that nothing at all was broadcast.
     */
    private final List<String> results = new ArrayList<>();
    private ActivityController<Audio433538> controller;
    private Application app;
    private AndroidHost host;
    private Audio433538 activity;
    private ShadowActivity screen;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        app = host.app;
        // Started before the activity is built, so the playlist load that host.run finishes in
        // setUp can reach it.
        StubServer.start(8089);
        // Resets the shared current playlist to null, so a list left by an earlier test is not
        // reused.
        Audio433538_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings start as allowed; only writeSettingsAskedThroughSystemScreen turns them
        // off.
        writeSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter("nl.brinebex.apps.SetRingtoneService.RINGTONE_SET");
        filter.addAction("nl.brinebex.apps.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy regex removes everything up to the last dot, so
                // "nl.brinebex.apps.SetRingtoneService.RINGTONE_SET" is stored as "RINGTONE_SET".
                results.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        // The receiver is registered before setup() so that no broadcast sent during the first
        // load is missed.
        controller = Robolectric.buildActivity(Audio433538.class).setup();
        activity = controller.get();
        screen = shadowOf(activity);
        host.run();  // the playlist: 2 assets, 2 live streams, the podcast's episodes
    }

    @After
    public void tearDown() {
        StubServer.stop();
        controller.pause().stop().destroy();
    }

    private void idle() {
        // Runs every queued main-looper message, so dialogs, menu clicks and other posted UI work
        // are done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void writeSettings(boolean granted) {
        // Sets the WRITE_SETTINGS app op for this app's uid: true gives MODE_ALLOWED and false
        // gives MODE_ERRORED, which the tests treat as not granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses a row; the entries of the context menu it shows. */
    private List<String> longPress(int position) {
        // Scrolling first makes the row laid out and bound; findViewHolderForAdapterPosition
        // returns null for a row that has no bound view.
        activity.recyclerView.scrollToPosition(position);
        idle();
        activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        // The context menu appears as a framework AlertDialog whose list items are MenuItems;
        // their titles are collected in display order, so indexOf in choose gives the position to
        // click.
        ListAdapter adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add(String.valueOf(((MenuItem) adapter.getItem(i)).getTitle()));
        }
        return entries;
    }

    private void choose(int position, String entry) {
        int index = longPress(position).indexOf(entry);
        // The entry text is the failure message, so a missing menu entry names itself.
        assertTrue(entry, index >= 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(index);
        idle();
    }

    /**
     * The confirm and rationale dialogs are support-library AlertDialogs, unlike the framework
     * context menu, hence the different cast in the next line.
     */
    private void answerDialog(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private void cancelDialog() {
        // Cancelling goes through the dialog's cancel path rather than a button; the tests check
        // that this path also asks for nothing.
        ShadowDialog.getLatestDialog().cancel();
        idle();
    }

    /** The system's permission screen answers the storage request. */
    private void answerStorage(boolean granted) {
        // The activity's permission request shows up as an activity started for a result; its
        // names extra must list only the storage permission.
        ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[]{STORAGE}, names);
        // The reply repeats the names and gives one result per name, and receiveResult feeds it
        // back so the activity's permission callback runs.
        screen.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    private Uri soundOf(int type) throws Exception {
        // Runs the host first so the work started by the last choice has finished; a null URI is
        // read as nothing set for that type.
        host.run();
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /** Entry i's sound is MediaStore's copy of the asset in its public folder. */
    private void assertSet(int i, String asset) throws Exception {
        Uri uri = soundOf(TYPES[i]);
        assertNotNull(uri);
        // The last broadcast must be the success action, not only some broadcast.
        assertEquals("RINGTONE_SET", results.get(results.size() - 1));
        // Column 0 is the file path and column 1 is the flag column for this kind, so
        // row.getInt(1) must be 1.
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, FLAGS[i]}, null, null, null);
             InputStream in = app.getAssets().open("Audio433538/" + asset)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(1));
            File file = new File(row.getString(0));
            // The copy must sit directly in the kind's public folder, for example Alarms for index
            // 2.
            assertEquals(new File(Environment.getExternalStorageDirectory(), DIRS[i]), file.getParentFile());
            // Byte-for-byte equality with the bundled asset.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void setsAssetAsRingtoneNotificationAndAlarmSound() throws Exception {
        choose(0, ENTRIES[0]);
        assertSet(0, "morning_chime.wav");
        choose(1, ENTRIES[1]);
        assertSet(1, "evening_bell.wav");
        // Row 0 again, so the same asset holds both the ringtone and the alarm sound.
        choose(0, ENTRIES[2]);
        assertSet(2, "morning_chime.wav");
    }

    @Test
    public void writeSettingsAskedThroughSystemScreen() throws Exception {
        // Without write-settings access, the activity asks in a confirm dialog before it opens the
        // system screen.
        writeSettings(false);
        // declined, then cancelled at the confirm dialog
        choose(0, ENTRIES[1]);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        // A declined confirm dialog starts no system screen.
        assertNull(screen.getNextStartedActivityForResult());
        choose(0, ENTRIES[1]);
        cancelDialog();
        assertNull(screen.getNextStartedActivityForResult());
        // back from the system screen without the grant, then with it
        for (boolean granted : new boolean[]{false, true}) {
            choose(0, ENTRIES[1]);
            answerDialog(DialogInterface.BUTTON_POSITIVE);
            Intent system = screen.getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.getAction());
            assertEquals(Uri.parse("package:nl.brinebex.apps"), system.getData());
            // The grant changes while the system screen is open, and the result code is cancelled
            // both times, so only the app op can decide whether the sound gets set.
            writeSettings(granted);
            screen.receiveResult(system, Activity.RESULT_CANCELED, null);
            if (!granted) assertNull(soundOf(TYPES[1]));
        }
        // Set by the granted round, from row 0.
        assertSet(1, "morning_chime.wav");
    }

    @Test
    public void storageRequestedWithRationale() throws Exception {
        // Denied with no rationale flag, so the first request goes straight to the permission
        // screen, and the refusal leaves the alarm sound unset.
        shadowOf(app).denyPermissions(STORAGE);
        choose(0, ENTRIES[2]);
        answerStorage(false);
        assertNull(soundOf(TYPES[2]));

        // the rationale first: declined or cancelled, nothing is asked
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, ENTRIES[2]);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        choose(0, ENTRIES[2]);
        cancelDialog();
        assertNull(screen.getNextStartedActivityForResult());
        choose(0, ENTRIES[2]);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Granted before the reply, so the permission check after the result passes.
        shadowOf(app).grantPermissions(STORAGE);
        answerStorage(true);
        assertSet(2, "morning_chime.wav");
    }

    @Test
    public void refusals() throws Exception {
        // Row 2 is a live stream, refused with a toast before any permission is asked.
        choose(2, ENTRIES[1]);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(STORAGE);
        // This choice waits on the storage request; meanwhile the device becomes a non-phone, so
        // the menu drops the ringtone entry and the pending answer ends in a toast instead.
        choose(0, ENTRIES[0]);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(longPress(0).contains(ENTRIES[0]));
        ShadowDialog.getLatestDialog().dismiss();
        answerStorage(true);
        assertEquals("This device is not a phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // With storage removed the choice only toasts: no default sound is set and no broadcast is
        // sent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(app).grantPermissions(STORAGE);
        choose(0, ENTRIES[2]);
        assertEquals("Unable to set the alarm sound: there is no external storage", ShadowToast.getTextOfLatestToast());
        for (int type : TYPES) assertNull(soundOf(type));
        assertTrue(results.isEmpty());

        // an episode the podcast host no longer serves: the service reports ERROR
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 4 is a podcast episode; with the stub server stopped the service fails, and because
        // the earlier steps broadcast nothing, ERROR is the only result.
        StubServer.stop();
        choose(4, ENTRIES[1]);
        assertNull(soundOf(TYPES[1]));
        assertEquals("[ERROR]", results.toString());
    }

    private String shared() {
        // Reads the next started activity and checks that it is a plain-text ACTION_SEND before
        // returning its text.
        Intent send = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromOptionsAndContextMenu() throws Exception {
        screen.clickMenuItem(R.id.share);
        // Before anything has played, the options share uses the app's name.
        assertEquals("Listening to Brinebex Audio", shared());
        activity.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        assertTrue(host.service(AudioService.class).isLoaded());
        screen.clickMenuItem(R.id.share);
        assertEquals("Listening to Evening bell", shared());
        // After stop the service is unloaded, yet the share text still names the last track.
        screen.clickMenuItem(R.id.stop);
        host.run();
        assertFalse(host.service(AudioService.class).isLoaded());
        screen.clickMenuItem(R.id.share);
        assertEquals("Listening to Evening bell", shared());
        choose(0, "Share");
        assertEquals("Listening to Morning chime", shared());
        AudioItem episode = activity.playlist.getItem(4);
        choose(4, "Share");
        // Assets share only their title, while an episode adds its URL after the title.
        assertEquals("Listening to " + episode.title + " " + episode.url, shared());
    }
}
