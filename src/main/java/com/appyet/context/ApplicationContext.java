/*
 * Builds the app-wide managers once per process and exposes them as public fields that screens
 * reach through the application object. Fresco is set up first, then the managers. ForumManager is
 * handed this object and later reaches moduleManager through it to resolve a module's address.
 * Every activity start made through the application gets a new-task flag.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import com.appyet.manager.ForumManager;
import com.appyet.manager.ForumState;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.ScreenTracker;
import com.appyet.manager.ThemeManager;
import com.appyet.manager.UiConfig;
import com.appyet.manager.UrlHelper;
import com.appyet.view.BottomBar;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

public class ApplicationContext extends Application {
    public ForumManager forumManager;
    public ThemeManager themeManager;
    public ForumState forumState;
    public ModuleManager moduleManager;
    public UrlHelper urlHelper;
    public UiConfig uiConfig;
    public ScreenTracker screenTracker;
    public BottomBar bottomBar;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco runs without its native code.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build();
        // Fresco has to be initialized before any of its image views are inflated; this config
        // keeps pooled memory in buffers with native code off.
        Fresco.initialize(this, config, null, false);

        themeManager = new ThemeManager(this);
        moduleManager = new ModuleManager(this);
        uiConfig = new UiConfig(this);
        urlHelper = new UrlHelper();
        screenTracker = new ScreenTracker();
        forumState = new ForumState();
        bottomBar = new BottomBar();
        forumManager = new ForumManager(this);
    }

    /**
     * Screens started from the application need a task of their own.
     */
    @Override
    public void startActivity(Intent intent) {
        // Android rejects an activity start from a non-activity context unless this flag is set.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
