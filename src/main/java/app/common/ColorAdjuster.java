package app.common;

import android.graphics.Color;

public class ColorAdjuster {
    /**
     * Darkens a colour by a fraction: 0.2 keeps 80% of each channel and the alpha as it is.
     */
    public static int darken(int color, double fraction) {
        double keep = 1.0d - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
