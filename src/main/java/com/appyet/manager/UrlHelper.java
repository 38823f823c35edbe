package com.appyet.manager;

import app.data.model.ForumSession;

/**
 * The sign-in client's addresses for a forum session.
 */
public class UrlHelper {
    public String getAuthUrl(ForumSession session) {
        return session.url + "auth";
    }

    public String getCallbackUrl(ForumSession session) {
        return "com.smashoid.android://forum/" + session.moduleId;
    }
}
