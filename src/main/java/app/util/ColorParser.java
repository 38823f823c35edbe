package app.util;

import android.graphics.Color;

public class ColorParser {
    /**
     * Parses "#RRGGBB" or "#AARRGGBB"; an unknown colour throws IllegalArgumentException.
     */
    public static int parse(String color) {
        return Color.parseColor(color);
    }
}
