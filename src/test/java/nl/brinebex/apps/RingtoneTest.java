package nl.brinebex.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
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
    private static final String[] ENTRIES = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
    private Application app;
    private AndroidHost host;
    private Audio433538 activity;
    private ShadowActivity screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new AndroidHost();
        StubServer.start(8089);
        Audio433538_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        activity = Robolectric.buildActivity(Audio433538.class).setup().get();
        screen = shadowOf(activity);
        host.run();  // the playlist is expanded: two assets, two live streams, the podcast's episodes
        assertEquals("Morning chime", activity.playlist.getItem(0).title);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void writeSettings(boolean granted) {
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses a row and returns the entries of the context menu it shows. */
    private List<String> longPress(int position) {
        activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        ListAdapter adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add(String.valueOf(((MenuItem) adapter.getItem(i)).getTitle()));
        }
        return entries;
    }

    private void choose(int position, String entry) {
        int index = longPress(position).indexOf(entry);
        assertTrue(entry, index >= 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(index);
        idle();
    }

    private void answerDialog(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private void answerStorage(boolean granted) {
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private Uri soundOf(int type) throws Exception {
        host.run();
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /** The default sound of the type is the copy of the asset in the type's public folder. */
    private void assertSet(int type, String directory, String flag, String asset) throws Exception {
        Uri uri = soundOf(type);
        assertNotNull(uri);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertTrue(uri.toString(), uri.toString().startsWith(insert.getUri().toString()));
        ContentValues values = insert.getContentValues();
        assertTrue(values.getAsBoolean(flag));
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(directory), asset), file);
        try (InputStream in = app.getAssets().open("Audio433538/" + asset)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void setsAssetAsRingtoneNotificationAndAlarmSound() throws Exception {
        choose(0, ENTRIES[0]);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, "morning_chime.wav");
        choose(1, ENTRIES[1]);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "evening_bell.wav");
        choose(0, ENTRIES[2]);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, "morning_chime.wav");
    }

    @Test
    public void writeSettingsAskedThroughSystemScreen() throws Exception {
        writeSettings(false);
        // declined at the confirm dialog
        choose(0, ENTRIES[1]);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(screen.getNextStartedActivityForResult());
        // cancelled at the confirm dialog
        choose(0, ENTRIES[1]);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertNull(screen.getNextStartedActivityForResult());
        // back from the system screen without the grant
        choose(0, ENTRIES[1]);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult system = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.intent.getAction());
        assertEquals(Uri.parse("package:nl.brinebex.apps"), system.intent.getData());
        screen.receiveResult(system.intent, android.app.Activity.RESULT_CANCELED, null);
        assertNull(soundOf(RingtoneManager.TYPE_NOTIFICATION));
        // back with the grant
        choose(0, ENTRIES[1]);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        system = screen.getNextStartedActivityForResult();
        writeSettings(true);
        screen.receiveResult(system.intent, android.app.Activity.RESULT_CANCELED, null);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "morning_chime.wav");
    }

    @Test
    public void storageRequestedWithRationale() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        choose(0, ENTRIES[2]);
        answerStorage(false);
        assertNull(soundOf(RingtoneManager.TYPE_ALARM));

        // the rationale first: declined or cancelled, nothing is asked
        ShadowActivity.PermissionsRequest first = screen.getLastRequestedPermission();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, ENTRIES[2]);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        choose(0, ENTRIES[2]);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(first, screen.getLastRequestedPermission());
        choose(0, ENTRIES[2]);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        shadowOf(app).grantPermissions(STORAGE);
        answerStorage(true);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, "morning_chime.wav");
    }

    @Test
    public void refusals() throws Exception {
        choose(2, ENTRIES[1]);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(STORAGE);
        choose(0, ENTRIES[0]);
        shadowOf((TelephonyManager) activity.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(longPress(0).contains(ENTRIES[0]));
        ShadowDialog.getLatestDialog().dismiss();
        answerStorage(true);
        assertEquals("This device is not a phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(app).grantPermissions(STORAGE);
        choose(0, ENTRIES[2]);
        assertEquals("Unable to set the alarm sound: there is no external storage", ShadowToast.getTextOfLatestToast());
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(soundOf(type));
        }
    }

    private String shared() {
        Intent send = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromOptionsAndContextMenu() throws Exception {
        screen.clickMenuItem(R.id.share);
        assertEquals("Listening to Brinebex Audio", shared());
        activity.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        screen.clickMenuItem(R.id.share);
        assertEquals("Listening to Evening bell", shared());
        screen.clickMenuItem(R.id.stop);
        host.run();
        screen.clickMenuItem(R.id.share);
        assertEquals("Listening to Evening bell", shared());
        choose(0, "Share");
        assertEquals("Listening to Morning chime", shared());
    }
}
