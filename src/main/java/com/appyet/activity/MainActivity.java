/*
 * Hosts the forum module's screens. onCreate colours the toolbar from the theme's bar colour and
 * builds one bottom bar label per string of R.array.bottom_bar. showScreen swaps the root fragment
 * in main_content by item index. The shown root registers a FragmentCallback through
 * setFragmentCallback, and onBackPressed asks it first. Topic and conversation taps from the list
 * fragments arrive through the two listener methods and open the matching web address with
 * ACTION_VIEW.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.api.ForumClient;
import app.callback.FragmentCallback;
import app.config.Constants.DisplayMode;
import app.data.model.ForumListItem;
import app.data.model.ForumSession;
import app.forum.view.ForumBrowseRootFragment;
import app.forum.view.ForumConversationBoxFragment;
import app.forum.view.ForumTopicFragment;
import app.forum.view.ForumTopicRootFragment;
import app.util.ColorParser;
import app.util.ColorUtils;
import com.appyet.context.ApplicationContext;
import com.smashoid.android.R;

/**
 * The forum module's screens, switched by the bottom bar: the forum browser, the topic lists and
 * the inbox. The toolbar lies over the content.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener, ForumConversationBoxFragment.OnConversationSelectedListener {
    /**
     * The topic list mode of each bottom bar item; Forums (0) and Inbox (7) have none.
     */
    public static final DisplayMode[] BAR_MODES = {null, DisplayMode.Subscribed, DisplayMode.Unread, DisplayMode.Timeline,
            DisplayMode.Participated, DisplayMode.StartedBy, DisplayMode.RepliedBy, null};

    public ApplicationContext appContext;
    public long moduleId;
    public Toolbar toolbar;
    /**
     * Holds the requested state, set before the animation ends, so isToolbarVisible answers at
     * once.
     */
    public boolean toolbarVisible = true;
    /**
     * Null until the shown root fragment registers one; cleared on every screen switch.
     */
    public FragmentCallback fragmentCallback;
    public String[] barTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = appContext.moduleManager.forumModule.id;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        String barColor = appContext.themeManager.getThemeConfig().ActionBarBgColor;
        toolbar.setBackgroundColor(ColorParser.parse(barColor));
        // The title and search text take black or white by the bar colour's brightness, so they
        // stay readable on any configured colour.
        int barTextColor = ColorUtils.getContrastColor(barColor);
        toolbar.setTitleTextColor(barTextColor);
        ((TextView) findViewById(R.id.app_bar_search)).setTextColor(barTextColor);
        setSupportActionBar(toolbar);
        appContext.bottomBar.view = findViewById(R.id.bottom_bar);

        LinearLayout barItems = (LinearLayout) findViewById(R.id.bottom_bar_items);
        barTitles = getResources().getStringArray(R.array.bottom_bar);
        for (int i = 0; i < barTitles.length; i++) {
            // Copied into a final local so each click listener keeps its own index.
            final int index = i;
            TextView item = new TextView(this);
            item.setText(barTitles[i]);
            item.setGravity(Gravity.CENTER);
            // The padding is in pixels, not dp.
            item.setPadding(24, 0, 24, 0);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showScreen(index);
                }
            });
            barItems.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // On a restore the fragment manager brings back the previous screen, so showing screen 0
        // here would replace it.
        if (savedInstanceState == null) showScreen(0);
    }

    /**
     * Shows the screen of a bottom bar item in place of the current one.
     */
    public void showScreen(int index) {
        Fragment fragment;
        Bundle args = new Bundle();
        // Index 0 is the forum browser, 7 the inbox and any other index a topic list in
        // BAR_MODES[index]. The index must be below both barTitles.length and BAR_MODES.length.
        if (index == 0) {
            fragment = new ForumBrowseRootFragment();
            args.putLong("ModuleId", moduleId);
        } else if (index == 7) {
            fragment = new ForumConversationBoxFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
        } else {
            ForumSession session = appContext.forumManager.getSession(moduleId);
            fragment = new ForumTopicRootFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", BAR_MODES[index]);
            // The session's user name and id are copied at switch time, so a screen already shown
            // does not see a later change to them.
            args.putString("ARG_USER_NAME", session.userName);
            args.putString("ARG_USER_ID", session.userId);
        }
        fragment.setArguments(args);
        // Cleared before the switch so Back cannot reach the replaced fragment until the new root
        // registers its own.
        fragmentCallback = null;
        setTitle(barTitles[index]);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
    }

    public void setFragmentCallback(FragmentCallback callback) {
        fragmentCallback = callback;
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void hideToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = false;
        // Slides the toolbar up by its own height, out of view; setListener replaces any listener
        // set by an earlier call.
        toolbar.animate().translationY(-toolbar.getHeight()).setListener(listener);
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = true;
        toolbar.animate().translationY(0).setListener(listener);
    }

    @Override
    public void onBackPressed() {
        // A screen opened inside the current root fragment goes first.
        if (fragmentCallback != null && fragmentCallback.onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button behaves like Back, so it also pops child screens first.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        viewTopic(this, moduleId, forumId, topicId);
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        ForumSession session = appContext.forumManager.getSession(moduleId);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(session.url + "conversation?c=" + conversationId)));
    }

    /**
     * Opens the selected topic's web address (forumState.selectedItem is the tapped row).
     */
    public static void viewTopic(Activity activity, Long moduleId, String forumId, String topicId) {
        // Static, so any activity can open a topic. The title and announcement flag come from the
        // stored row, not from the parameters.
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        ForumListItem item = appContext.forumState.selectedItem;
        String url = ForumClient.buildTopicUrl(appContext.forumManager.getSession(moduleId), topicId, item.title, forumId, item.isAnnouncement);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
