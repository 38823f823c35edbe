package com.appyet.manager;

import android.content.Context;

import com.smashoid.android.R;

public class UiConfig {
    public int searchMode;

    public UiConfig(Context context) {
        searchMode = context.getResources().getInteger(R.integer.search_mode);
    }

    /**
     * 1: the search item in the action bar; 2: also the search field in the app bar.
     */
    public int getSearchMode() {
        return searchMode;
    }
}
