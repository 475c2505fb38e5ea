package com.android.launcher3.icons;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import de.mellavo.preferences.GeneralPreferences;
import de.mellavo.theme_store.ThemeStorage;

/**
 * The launcher's icon pack: which icon of the applied theme stands for which app, read from the
 * theme's appfilter.xml. The default theme maps nothing.
 */
public class IconsHandler {
    /**
     * volatile, so a handler set by create on one thread is seen by getDontCreate on any other.
     */
    private static volatile IconsHandler instance;

    private final Context context;
    private final GeneralPreferences preferences;
    private long themeId;
    /**
     * Stays empty for the default theme (-1) and until a theme's mapping has been read.
     */
    private Map<String, String> iconMapping = Collections.emptyMap();

    private IconsHandler(Context context, GeneralPreferences preferences) {
        this.context = context.getApplicationContext();
        this.preferences = preferences;
        themeId = preferences.getAppliedThemeId();
        // -1 is the default theme, which has no appfilter.xml to read.
        if (themeId != -1) {
            iconMapping = loadMapping(themeId);
        }
    }

    /** Creates the handler, with the theme applied before, for the launcher to use from now on. */
    public static IconsHandler create(Context context, GeneralPreferences preferences) {
        // Each call replaces what getDontCreate returns; an earlier handler keeps its own state.
        instance = new IconsHandler(context, preferences);
        return instance;
    }

    /** The handler if the launcher has created one, else null. */
    public static IconsHandler getDontCreate() {
        return instance;
    }

    /** Component names ("ComponentInfo{package/activity}") to the theme's icon drawable names. */
    public Map<String, String> getIconMapping() {
        return iconMapping;
    }

    public void switchThemeToDefault() {
        apply(-1, Collections.<String, String>emptyMap());
    }

    public void switchThemeToBuiltIn(long themeId, boolean reApplying) {
        switchTheme(themeId, reApplying);
    }

    public void switchThemeToExternal(long themeId, boolean reApplying) {
        switchTheme(themeId, reApplying);
    }

    /** The theme already shown is only read again when it is re-applied. */
    private void switchTheme(long themeId, boolean reApplying) {
        // The same id without reApplying keeps the mapping read before, so a changed file on disk
        // is seen only on re-apply.
        if (themeId != this.themeId || reApplying) {
            // The mapping is read before anything changes. A theme whose file is missing or broken
            // is still applied, with whatever was read of it.
            apply(themeId, loadMapping(themeId));
        }
    }

    private void apply(long themeId, Map<String, String> iconMapping) {
        this.themeId = themeId;
        this.iconMapping = iconMapping;
        // The id is saved, so the next create starts with this theme.
        preferences.setAppliedThemeId(themeId);
    }

    private Map<String, String> loadMapping(long themeId) {
        // For example, theme 42 reads <themes directory>/42/appfilter.xml.
        File appFilter = new File(new File(ThemeStorage.themesDirectory(context), String.valueOf(themeId)), "appfilter.xml");
        Map<String, String> mapping = new HashMap<>();
        try (InputStream stream = new FileInputStream(appFilter)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, "UTF-8");
            // Every <item> counts, at any depth, not only those under the root.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    // A repeated component keeps its last drawable. A missing attribute is stored
                    // as null.
                    mapping.put(parser.getAttributeValue(null, "component"), parser.getAttributeValue(null, "drawable"));
                }
            }
        } catch (Exception e) {
            // Any failure, a missing file included, is only logged. Entries read before it stay in
            // the mapping.
            Log.w("IconsHandler", "No icon mapping for theme " + themeId, e);
        }
        return mapping;
    }
}
