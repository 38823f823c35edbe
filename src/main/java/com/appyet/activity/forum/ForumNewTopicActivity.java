/*
 * Uses the compose form with only subject and message fields; send hands both values, with the
 * forum id from the launching intent, to ForumManager.newTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.api.ForumClient;
import com.smashoid.android.R;

/**
 * Posts a new topic in ARG_FORUM_ID; result 1 when posted.
 */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_compose, R.id.subject, R.id.message);
    }

    @Override
    public ForumClient.ActionResult send(String[] values) throws Exception {
        // The forum id is read from the intent at send time, so a missing extra reaches newTopic
        // as null.
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }
}
