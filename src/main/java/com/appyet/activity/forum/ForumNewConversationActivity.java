/*
 * Composes and sends a private conversation on the shared compose form, showing the recipient
 * field and labelling the button Send; send passes the entered recipient, subject and message to
 * ForumManager.newConversation for the current module.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.api.ForumClient;
import com.smashoid.android.R;

/**
 * Sends a new private conversation; result 1 when sent.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_compose, R.id.recipient, R.id.subject, R.id.message);
        findViewById(R.id.recipient).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.submit)).setText(R.string.send);
    }

    @Override
    public ForumClient.ActionResult send(String[] values) throws Exception {
        // values[0..2] are read as recipient, subject and message, the order the field ids are
        // given to setUpForm.
        return appContext.forumManager.newConversation(moduleId, values[0], values[1], values[2]);
    }
}
