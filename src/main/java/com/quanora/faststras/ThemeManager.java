/*
 * Keeps app-wide theme state in static fields: the light or dark mode, text and background color
 * strings, and the discard icon resource. applyTheme reads the saved mode, makes sure the color
 * map exists, overwrites colors and icon for that mode and sets the context's style. The color
 * getters fill defaults on first use, so they work before applyTheme has ever run.
 */
package com.quanora.faststras;

import android.content.Context;

import com.quanora.faststras.Activity.SettingsActivity;

import java.util.HashMap;

public class ThemeManager {
    public enum ThemeMode {
        LIGHT(0),
        DARK(1);

        /**
         * The int is discarded; only fromValue maps numbers, and values other than 0 or 1 give
         * null.
         */
        ThemeMode(int val) {
        }

        public static ThemeMode fromValue(int value) {
            switch (value) {
                case 0:
                    return LIGHT;
                case 1:
                    return DARK;
                default:
                    return null;
            }
        }
    }

    private static ThemeMode mode = ThemeMode.LIGHT;
    private static HashMap<String, String> colors;

    /**
     * Pre-seeded with the light icon so getDiscardIcon never unboxes a missing entry.
     */
    private static final HashMap<String, Integer> icons = new HashMap<>();
    static {
        icons.put("ICON_DISCARD", R.drawable.ic_action_discard_icon);
    }


    public static void applyTheme(Context context) {
        mode = SettingsActivity.getThemeSetting(context);

        // Must run before the puts below, since the map is null until first filled.
        loadColors(context);

        switch (mode) {
            case LIGHT:
                colors.put("TEXT_COLOR", context.getString(R.color.general_text_color));
                colors.put("BACKGROUND_COLOR", context.getString(R.color.general_background));

                icons.put("ICON_DISCARD", R.drawable.ic_action_discard_icon);

                context.setTheme(R.style.themeFastStrasLight);
                break;
            case DARK:
                colors.put("TEXT_COLOR", context.getString(R.color.general_text_color_dark));
                colors.put("BACKGROUND_COLOR", context.getString(R.color.general_background_dark));

                icons.put("ICON_DISCARD", R.drawable.ic_action_discard_icon_dark);

                context.setTheme(R.style.themeFastStras);
                break;
            // Any other mode leaves whatever colors and icon were already stored.
            default:
        }
    }

    public static ThemeMode getMode() {
        return mode;
    }

    public static String getBackgroundColor(Context ctx) {
        loadColors(ctx);
        return colors.get("BACKGROUND_COLOR");
    }

    public static int getDiscardIcon() {
        return icons.get("ICON_DISCARD").intValue();
    }

    public static String getTextColor(Context ctx) {
        loadColors(ctx);
        return colors.get("TEXT_COLOR");
    }

    /**
     * Fills the map only once; later calls keep existing entries even with a different context.
     * Without a context it falls back to fixed hex strings, which stay until applyTheme overwrites
     * them.
     */
    private static void loadColors(Context ctx) {
        if (colors == null) {
            colors = new HashMap<>();
            if (ctx != null) {
                colors.put("TEXT_COLOR", ctx.getString(R.color.general_text_color));
                colors.put("BACKGROUND_COLOR", ctx.getString(R.color.general_background));
            } else {
                colors.put("TEXT_COLOR", "#000000");
                colors.put("BACKGROUND_COLOR", "#EAEAEA");
            }
        }
    }
}
