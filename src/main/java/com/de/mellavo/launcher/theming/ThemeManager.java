package com.de.mellavo.launcher.theming;

/**
 * Knows which theme the launcher shows: -1 for its default look.
 */
public final class ThemeManager {
    /**
     * volatile, so a theme set on one thread is read on every other. -1 until setTheme.
     */
    private static volatile long themeId = -1;

    private ThemeManager() {
    }

    public static long getThemeId() {
        return themeId;
    }

    public static void setTheme(long themeId) {
        ThemeManager.themeId = themeId;
    }

    public static void resetTheme() {
        themeId = -1;
    }
}
