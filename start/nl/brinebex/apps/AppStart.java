/*
 * Runs the app once in a test JVM. The stub server is started first and is stopped in finally even
 * when the launch fails. The launcher activity is built through its full lifecycle, and
 * AndroidHost's run is called only after that. The resulting decor view is then walked for its
 * text and drawn into a PNG.
 */
package nl.brinebex.apps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.brinebex.apps.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Android's part under Robolectric. It starts the stub server, lets AndroidHost stand in
 * for the system (services, media), opens the launcher activity that the manifest names, prints the
 * screen's visible text and its options menu, and writes it to target/screen.png.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 8089 also brings up the bad-stats radio on 8090; if that second port is taken,
        // start closes the first server and throws, so the try block is never entered.
        StubServer.start(8089);
        try {
            AndroidHost host = new AndroidHost();
            // getLaunchIntentForPackage gives null when the manifest declares no launcher
            // activity, and the next line would then throw a NullPointerException.
            Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, postCreate, resume and visible, so
            // the decor view is attached and laid out before it is read below.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            host.run();

            View screen = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getTitle());
            print(screen);
            Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
            // The loop condition also covers a null menu, which is returned when no options menu
            // was created.
            for (int i = 0; menu != null && i < menu.size(); i++) {
                System.out.println("[menu] " + menu.getItem(i).getTitle());
            }
            // createBitmap throws on a zero width or height, so this relies on layout having sized
            // the decor view to the configured screen: 360x640dp at xhdpi (2x) is 720x1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target folder must already
            // exist, as it does when Maven runs the test.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            StubServer.stop();
        }
    }

    /**
     * Depth-first in child order. A view that is INVISIBLE or GONE is skipped together with its
     * whole subtree, and empty texts are not printed. Buttons and edit fields are TextViews, so
     * their labels and contents print too.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
