package app.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

public class MenuIconTint {
    /**
     * Tints the item's icon with a colour resource. The drawable is mutated so other users of the
     * same icon keep their colour.
     */
    public static void apply(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null) return;
        icon = icon.mutate();
        icon.setColorFilter(context.getResources().getColor(colorRes), PorterDuff.Mode.SRC_IN);
        item.setIcon(icon);
    }
}
