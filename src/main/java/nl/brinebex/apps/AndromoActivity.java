/*
 * Base for the app's screens that fixes the order of onCreate: the subclass sets its content view
 * first, then the title, the colours and, when the subclass asks for them, the ads. One array of
 * screen class names from getActivityClasses feeds both the options menu and the navigation it
 * starts. Each menu entry's item id is its index in that array, so both methods must read the same
 * array.
 */
package nl.brinebex.apps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: builds the content view, title, colours and ads in onCreate, and
 * offers the app's other screens in the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Menu group of the entries that open another screen; their item id is the screen's index in
     * getActivityClasses().
     */
    private static final int ACTIVITY_MENU_GROUP = 1000;

    protected abstract boolean shouldShowAds();

    protected abstract String getActivityTitle();

    protected abstract void applyColors(int backgroundColor, int accentColor);

    protected abstract void setupContentView();

    public abstract String[] getActivityClasses();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view is set before the title and colours, so applyColors in a subclass can
        // already find its views.
        setupContentView();
        setTitle(getActivityTitle());
        // The screens are white, so applyColors leaves the controls with their layout background.
        applyColors(Color.WHITE, ThemeUtils.getAttrColor(this, R.attr.colorAccent));
        if (shouldShowAds()) {
            loadAds();
        }
    }

    public void loadAds() {
    }

    protected void setActivityTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Adds an entry for every screen of getActivityClasses() other than this one, titled by its
     * "<SimpleName>_activity_title" string.
     */
    protected boolean addOptionsMenu(MenuInflater menuInflater, Menu menu) {
        String[] activityClasses = getActivityClasses();
        // Without a list no screen entries are added, and the menu is left to the platform
        // default.
        if (activityClasses == null) return super.onCreateOptionsMenu(menu);

        for (int i = 0; i < activityClasses.length; i++) {
            String className = activityClasses[i];
            // The current screen is skipped, so item ids keep their array index and may have gaps;
            // ids 0 and 2, for example, when this screen sits at index 1.
            if (className.equals(getClass().getName())) continue;

            // "nl.brinebex.apps.Audio433534" gives "Audio433534", and the string looked up is
            // "Audio433534_activity_title". getIdentifier returns 0 when no such string exists,
            // and then the simple name itself is the title.
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            int titleId = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
            menu.add(ACTIVITY_MENU_GROUP, i, Menu.NONE, titleId != 0 ? getString(titleId) : simpleName);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == ACTIVITY_MENU_GROUP) {
            String[] activityClasses = getActivityClasses();
            int index = item.getItemId();
            // The group id keeps these entries apart from a subclass's own items, and the bounds
            // check drops ids outside the array.
            if (activityClasses != null && index >= 0 && index < activityClasses.length) {
                Intent intent = new Intent();
                intent.setClassName(this, activityClasses[index]);
                startActivity(intent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether an ad network shows ads on a screen.
     */
    public static class AdController {

        /**
         * Any network name other than null or "none" shows ads; the activity is not consulted.
         */
        public boolean shouldShow(Activity activity, String network) {
            return network != null && !network.equals("none");
        }
    }
}
