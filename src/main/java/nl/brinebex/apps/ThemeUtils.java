/*
 * Reads single theme attributes through one-entry TypedArrays, each recycled in a finally block
 * even when the read throws. The colour lookups fall back to a given default when the theme leaves
 * the attribute unset.
 */
package nl.brinebex.apps;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and styles from themes.
 */
public class ThemeUtils {

    /**
     * The resource an attribute of the context's theme points at, or 0 when it has none.
     */
    public static int getAttrResource(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context's theme with the style themeId applied over it.
     */
    public static Resources.Theme resolveTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // setTo copies the context's theme into the new one, so applying the style leaves the
        // context's own theme unchanged.
        theme.setTo(context.getTheme());
        // force true lets the style's values replace ones the copied theme already sets.
        theme.applyStyle(themeId, true);
        return theme;
    }

    public static int getAccentColor(Resources.Theme theme) {
        // Black when the theme sets no accent colour.
        return getColor(theme, R.attr.colorAccent, Color.BLACK);
    }

    /**
     * The theme's colour for controls at rest, or accentColor when it has none.
     */
    public static int getSecondaryColor(Resources.Theme theme, int accentColor) {
        return getColor(theme, R.attr.colorControlNormal, accentColor);
    }

    public static int getAttrColor(Context context, int attr) {
        // Reads the context's current theme, and gives black when the attribute is unset.
        return getColor(context.getTheme(), attr, Color.BLACK);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
