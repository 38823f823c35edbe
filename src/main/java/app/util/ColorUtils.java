package app.util;

import android.graphics.Color;

public class ColorUtils {
    /**
     * White for a dark background, black for a light one (by perceived brightness).
     */
    public static int getContrastColor(String background) {
        int c = ColorParser.parse(background);
        double brightness = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }
}
