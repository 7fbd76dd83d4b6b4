package nl.brinebex.apps;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it shows no ads and leaves the ad layout empty.
 */
public class AdHelper {

    public static void attach(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
