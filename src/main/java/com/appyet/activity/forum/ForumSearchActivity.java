/*
 * Shows search results by hosting a ForumTopicFragment over the whole window. The query from the
 * intent becomes both the title and, with the module id and the Search display mode, the
 * fragment's arguments. A tapped topic is opened through MainActivity.viewTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.config.Constants.DisplayMode;
import app.forum.view.ForumTopicFragment;
import com.appyet.activity.MainActivity;

/**
 * Lists the topics matching ARG_SEARCH_QUERY (ForumTopicFragment in Search mode).
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        // Only on first creation: after a restore the fragment manager re-adds the fragment
        // itself, so adding another here would put a duplicate on top.
        if (savedInstanceState == null) {
            Fragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            // A missing ARG_MODULE_ID extra becomes module 0.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        MainActivity.viewTopic(this, moduleId, forumId, topicId);
    }
}
