/*
 * Starts the main screen the way the launcher does, through the manifest's launch intent. It then
 * checks the title bar, the empty mini player and an options menu that offers only the other
 * screen, whose item starts Audio433534.
 */
package nl.brinebex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Audio433538 activity;

    @Before
    public void setUp() {
        new AndroidHost();
        // Started as the launcher starts it: through the manifest's launch intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("nl.brinebex.apps");
        // The launch intent must resolve to Audio433538, or the launcher would open a different
        // screen.
        assertEquals(Audio433538.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(Audio433538.class, launch).setup().get();
        // Runs posted work so the views show their settled state.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    @Test
    public void launcherShowsTitleMiniPlayerAndOpensTheOtherScreen() {
        assertEquals("Playlist", String.valueOf(activity.getSupportActionBar().getTitle()));
        // With nothing loaded, the mini player shows "No track" and zero times.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));

        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        List<String> titles = titles(menu);
        // The other screen is offered, this one is not.
        int other = titles.indexOf("Second Playlist");
        // The titles list is the failure message; the check fails when "Second Playlist" is
        // missing or "Playlist" is offered on this screen.
        assertTrue(titles.toString(), other >= 0 && !titles.contains("Playlist"));
        MenuItem item = menu.getItem(other);
        // performIdentifierAction sends the item through the activity's item handling, as a tap
        // would.
        menu.performIdentifierAction(item.getItemId(), 0);

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio433534.class.getName(), started.getComponent().getClassName());
    }
}
