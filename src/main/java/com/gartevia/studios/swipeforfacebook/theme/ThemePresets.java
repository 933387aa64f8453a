/*
 * Builds fixed colour tables for the theme pickers, one String array per preset, with a day set
 * and a night set. Callers pick a preset by its index in the list and a colour by its position in
 * the array, so reordering presets or entries changes what an existing choice resolves to.
 * getPresets is simply the day set.
 */
package com.gartevia.studios.swipeforfacebook.theme;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Colour presets for the theme pickers. Each preset holds colour strings in DayThemePrefs.getColors
 * order: primary, accent, toolbar icons, tab background, active tab, tab icons, text, content
 * background, page background, status bar, navigation bar. The widget pickers read the first eight.
 */
public class ThemePresets {

    /**
     * Returns the day list, exactly as getDayPresets does. Each call builds a new list.
     */
    public static ArrayList<String[]> getPresets() {
        return getDayPresets();
    }

    /**
     * Each call evaluates the literal again, so it returns a new ArrayList of new arrays. A caller
     * may edit or reorder the result without changing what the next call returns. There are twelve
     * presets and every array has eleven entries. For example, entry 0 has accent "#3578e5" at
     * position 1 and page background "#f5f5f5" at position 8. A few values have eight hex digits
     * with alpha first (#AARRGGBB), so whatever parses them must take that form as well as
     * #RRGGBB.
     */
    public static ArrayList<String[]> getDayPresets() {
        return new ArrayList<>(Arrays.asList(
                // Facebook White
                new String[]{"#ffffff", "#3578e5", "#424242", "#ffffff", "#3578e5", "#424242", "#000000", "#ffffff", "#f5f5f5", "#ffffff", "#ffffff"},
                // Facebook Blue
                new String[]{"#4267b2", "#4267b2", "#ffffff", "#4267b2", "#ffffff", "#b3ffffff", "#000000", "#ffffff", "#e9ebee", "#365899", "#000000"},
                // Material Dark
                new String[]{"#212121", "#3578e5", "#ffffff", "#212121", "#ffffff", "#9e9e9e", "#ffffff", "#303030", "#212121", "#000000", "#212121"},
                // AMOLED Black
                new String[]{"#000000", "#3578e5", "#ffffff", "#000000", "#ffffff", "#757575", "#ffffff", "#000000", "#000000", "#000000", "#000000"},
                // YouTube Red
                new String[]{"#ff0000", "#ff0000", "#ffffff", "#ff0000", "#ffffff", "#b3ffffff", "#000000", "#ffffff", "#f1f1f1", "#cc0000", "#000000"},
                // Whatsapp Green
                new String[]{"#075e54", "#25d366", "#ffffff", "#075e54", "#ffffff", "#b3ffffff", "#000000", "#ffffff", "#ece5dd", "#054d44", "#000000"},
                // LINE Lime Green
                new String[]{"#00c300", "#00c300", "#ffffff", "#00c300", "#ffffff", "#b3ffffff", "#000000", "#ffffff", "#f5f5f5", "#00a000", "#000000"},
                // Keep Yellow
                new String[]{"#fbbc04", "#f29900", "#202124", "#fbbc04", "#202124", "#80000000", "#000000", "#ffffff", "#f5f5f5", "#f29900", "#000000"},
                // Twitter Cyan
                new String[]{"#1da1f2", "#1da1f2", "#ffffff", "#1da1f2", "#ffffff", "#b3ffffff", "#000000", "#ffffff", "#e6ecf0", "#1a91da", "#000000"},
                // Viber Purple
                new String[]{"#665cac", "#7360f2", "#ffffff", "#665cac", "#ffffff", "#b3ffffff", "#000000", "#ffffff", "#f5f5f5", "#574e93", "#000000"},
                // Reddit Slate
                new String[]{"#336699", "#ff4500", "#ffffff", "#336699", "#ffffff", "#b3ffffff", "#000000", "#ffffff", "#dae0e6", "#2b5782", "#000000"},
                // Ribbon Pink
                new String[]{"#e91e63", "#e91e63", "#ffffff", "#e91e63", "#ffffff", "#b3ffffff", "#000000", "#ffffff", "#f5f5f5", "#c2185b", "#000000"}
        ));
    }

    /**
     * There are eleven night presets against twelve day ones, so an index does not name the same
     * preset in both lists. The day list's entries 2 and 3 hold exactly the same values as the
     * night list's entries 1 and 2. Text colour (position 6) is "#ffffff" in every night preset.
     * In the day set it is "#000000" everywhere except those two shared dark entries.
     */
    public static ArrayList<String[]> getNightPresets() {
        return new ArrayList<>(Arrays.asList(
                // Facebook Night
                new String[]{"#111111", "#3578e5", "#ffffff", "#111111", "#ffffff", "#9197a3", "#ffffff", "#303030", "#212121", "#111111", "#111111"},
                // Material Dark
                new String[]{"#212121", "#3578e5", "#ffffff", "#212121", "#ffffff", "#9e9e9e", "#ffffff", "#303030", "#212121", "#000000", "#212121"},
                // AMOLED Black
                new String[]{"#000000", "#3578e5", "#ffffff", "#000000", "#ffffff", "#757575", "#ffffff", "#000000", "#000000", "#000000", "#000000"},
                // YouTube Red
                new String[]{"#282828", "#ff0000", "#ffffff", "#282828", "#ff0000", "#9e9e9e", "#ffffff", "#303030", "#181818", "#000000", "#282828"},
                // Whatsapp Green
                new String[]{"#1f2c34", "#25d366", "#ffffff", "#1f2c34", "#25d366", "#8696a0", "#ffffff", "#111b21", "#0b141a", "#1f2c34", "#1f2c34"},
                // LINE Lime Green
                new String[]{"#212121", "#00c300", "#ffffff", "#212121", "#00c300", "#9e9e9e", "#ffffff", "#303030", "#212121", "#000000", "#212121"},
                // Keep Yellow
                new String[]{"#202124", "#fbbc04", "#ffffff", "#202124", "#fbbc04", "#9aa0a6", "#ffffff", "#303134", "#202124", "#000000", "#202124"},
                // Twitter Cyan
                new String[]{"#15202b", "#1da1f2", "#ffffff", "#15202b", "#1da1f2", "#8899a6", "#ffffff", "#192734", "#10171e", "#15202b", "#15202b"},
                // Viber Purple
                new String[]{"#212121", "#7360f2", "#ffffff", "#212121", "#7360f2", "#9e9e9e", "#ffffff", "#303030", "#212121", "#000000", "#212121"},
                // Reddit Slate
                new String[]{"#1a1a1b", "#ff4500", "#ffffff", "#1a1a1b", "#ff4500", "#818384", "#ffffff", "#272729", "#030303", "#000000", "#1a1a1b"},
                // Ribbon Pink
                new String[]{"#212121", "#e91e63", "#ffffff", "#212121", "#e91e63", "#9e9e9e", "#ffffff", "#303030", "#212121", "#000000", "#212121"}
        ));
    }
}
