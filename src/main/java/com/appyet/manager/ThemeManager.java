/*
 * Reads the dark-theme flag and two color strings from resources once, at construction, and keeps
 * them for the instance's lifetime. The getters return these stored values, so a later resource
 * change is seen only by a new instance.
 */
package com.appyet.manager;

import android.content.Context;

import com.smashoid.android.R;

/**
 * The theme settings (res/values/settings.xml).
 */
public class ThemeManager {
    public static class ThemeConfig {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public boolean darkTheme;
    public ThemeConfig themeConfig = new ThemeConfig();

    public ThemeManager(Context context) {
        darkTheme = context.getResources().getBoolean(R.bool.dark_theme);
        themeConfig.ActionBarBgColor = context.getString(R.string.action_bar_bg_color);
        themeConfig.FloatActionButtonBgColor = context.getString(R.string.fab_bg_color);
    }

    public boolean isDarkTheme() {
        return darkTheme;
    }

    public ThemeConfig getThemeConfig() {
        return themeConfig;
    }
}
