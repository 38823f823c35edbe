package com.appyet.activity.forum;

import android.os.Bundle;

import app.api.ForumClient;
import com.smashoid.android.R;

/**
 * Signs in to the forum of ARG_MODULE_ID; the session is then logged in and its token saved.
 */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_sign_in, R.id.user_name, R.id.password);
    }

    @Override
    public ForumClient.ActionResult send(String[] values) throws Exception {
        return appContext.forumManager.signIn(moduleId, values[0], values[1]);
    }
}
