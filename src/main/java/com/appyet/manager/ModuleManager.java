package com.appyet.manager;

import android.content.Context;

import com.appyet.data.Module;
import com.smashoid.android.R;

/**
 * The app's modules: the forum module of the settings, at the forum address they give.
 */
public class ModuleManager {
    public Module forumModule = new Module();

    public ModuleManager(Context context) {
        forumModule.id = context.getResources().getInteger(R.integer.forum_module_id);
        forumModule.name = context.getString(R.string.forum_module_name);
        forumModule.url = context.getString(R.string.forum_url);
    }

    public Module getModule(long moduleId) {
        return forumModule.id == moduleId ? forumModule : null;
    }
}
