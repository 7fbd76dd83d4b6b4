/*
 * Stands in for the Android system in Robolectric tests. The constructor resets
 * LocalBroadcastManager, makes every media source a 30 s track and registers binders for the cache
 * and audio services. service() keeps one instance per service class, shared by bindService and
 * started intents, so tests inspect the same object the app talks to. run() drains started intents
 * in order, alternating with the main looper, until neither has work left.
 */
package nl.brinebex.apps;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the app under Robolectric, and no more: the bound services are created and
 * handed to bindService, started services are run, and every data source plays as a 30 s track.
 */
public final class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per class; intent services are never stored here, because run builds a
     * new one for each intent.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();

    public AndroidHost() {
        // Each test is a new process: LocalBroadcastManager's singleton would otherwise keep the last
        // test's screens registered, and they would answer this test's broadcasts.
        try {
            Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Every source reports a 30000 ms duration with no prepare delay, so playback completes
        // after 30 s of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // AudioService binds the cache service when it is created.
        bind(AudioCacheService.class, "nl.brinebex.apps.AudioCache.action.START");
        bind(AudioService.class, "nl.brinebex.apps.audio.action.START");
    }

    /** bindService with this intent gets the service's own binder. */
    private void bind(Class<? extends Service> c, String action) {
        Intent intent = new Intent(action, null, app, c);
        // The binder comes from the instance that service() keeps, so the bound connection and
        // later started commands reach one object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), service(c).onBind(intent));
    }

    /** The running instance of a (non-intent) service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> c) {
        Service service = running.get(c);
        if (service == null) {
            service = Robolectric.buildService(c).create().get();
            running.put(c, service);
        }
        return (T) service;
    }

    /**
     * Runs every started service and the main looper until neither has anything left. An
     * IntentService gets its intent through onStartCommand, as on a device, so its own worker thread
     * handles it; once that worker is idle the service is done and destroyed.
     */
    public void run() throws Exception {
        // Pending main-thread work runs first, since it may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(c)) {
                // A fresh instance is built for each intent, with that intent.
                Service service = Robolectric.buildService(c, intent).create().get();
                service.onStartCommand(intent, 0, 1);
                // mServiceLooper is IntentService's private worker looper; idling it runs
                // onHandleIntent to the end before onDestroy quits it.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
                service.onDestroy();
            } else {
                service(c).onStartCommand(intent, 0, 1);
            }
            // Broadcasts the service posted are delivered here, and any services they start are
            // picked up by the next pass of the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
