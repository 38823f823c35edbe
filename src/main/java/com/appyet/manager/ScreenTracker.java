/*
 * Records which screen was most recently passed to setCurrentScreen.
 */
package com.appyet.manager;

import app.config.Constants.ScreenType;

public class ScreenTracker {
    public ScreenType currentScreen;

    public void setCurrentScreen(ScreenType screen) {
        currentScreen = screen;
    }
}
