package com.appyet.view;

import android.view.View;

/**
 * MainActivity's bottom bar, hidden and shown again as the topic lists scroll.
 */
public class BottomBar {
    public View view;

    public void hide() {
        if (view != null) view.setVisibility(View.GONE);
    }

    public void show() {
        if (view != null) view.setVisibility(View.VISIBLE);
    }
}
