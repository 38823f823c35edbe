/*
 * Checks MainActivity's navigation. Each bottom bar item opens its screen for module 1 with the
 * signed-in member's name and id. In the forum browser, back pops the forum and then the category
 * one at a time before the activity itself finishes.
 */
package app;

import static org.junit.Assert.*;

import androidx.fragment.app.Fragment;

import app.config.Constants.DisplayMode;
import app.forum.view.ForumBrowseFragment;
import app.forum.view.ForumBrowseRootFragment;
import app.forum.view.ForumConversationBoxFragment;
import app.forum.view.ForumTopicFragment;
import app.forum.view.ForumTopicRootFragment;
import com.appyet.activity.MainActivity;
import com.smashoid.android.R;

import org.junit.Test;

public class MainActivityTest extends ForumTestBase {
    @Test
    public void barSwitchesToEachScreen() throws Exception {
        signIn("alice", "secret");
        MainActivity activity = startMain();
        assertTrue(content(activity) instanceof ForumBrowseRootFragment);
        // The browse root gets the module id under the key ModuleId, unlike the ARG_MODULE_ID key
        // the conversation box gets below.
        assertEquals(1L, content(activity).getArguments().getLong("ModuleId"));

        DisplayMode[] modes = {DisplayMode.Subscribed, DisplayMode.Unread, DisplayMode.Timeline, DisplayMode.Participated,
                DisplayMode.StartedBy, DisplayMode.RepliedBy};
        // Bar items 1 to 6 map in order to these modes, so item i + 1 is checked against modes[i].
        for (int i = 0; i < modes.length; i++) {
            ForumTopicFragment topics = showTopics(activity, i + 1);
            assertTrue(content(activity) instanceof ForumTopicRootFragment);
            assertEquals(modes[i], topics.displayMode);
            assertEquals(1L, topics.moduleId);
            assertEquals("alice", topics.userName);
            // The user id comes from the saved login; alice is user 1 on the test server.
            assertEquals("1", topics.userId);
        }

        tapBar(activity, 7);
        assertTrue(content(activity) instanceof ForumConversationBoxFragment);
        assertEquals(1L, content(activity).getArguments().getLong("ARG_MODULE_ID"));
        waitForTask(() -> ((ForumConversationBoxFragment) content(activity)).loadTask);
    }

    @Test
    public void browseForumsThenBackPopsEachScreenBeforeLeaving() throws Exception {
        MainActivity activity = startMain();
        // Search mode 1 from the settings keeps the app bar search field hidden; mode 2 would show
        // it as well.
        assertFalse(activity.findViewById(R.id.app_bar_search).isShown()); // search mode 1
        waitFor(() -> child(content(activity), R.id.forum_browse_root_frame) != null);
        ForumBrowseFragment top = (ForumBrowseFragment) child(content(activity), R.id.forum_browse_root_frame);
        waitForTask(() -> top.loadTask);
        // The top level lists three entries; position 1 is the Games category, which opens another
        // browse list rather than topics.
        assertEquals(3, list(top).getCount());
        list(top).performItemClick(null, 1, 0); // Games, a category
        waitFor(() -> child(content(activity), R.id.forum_browse_root_frame) != top);
        ForumBrowseFragment games = (ForumBrowseFragment) child(content(activity), R.id.forum_browse_root_frame);
        waitForTask(() -> games.loadTask);
        assertEquals("Strategy", games.forums.get(0).title);
        assertEquals("Shooters", games.forums.get(1).title);
        list(games).performItemClick(null, 0, 0); // Strategy, a plain forum
        // A plain forum opens a ForumTopicFragment in the same frame, in Browse mode, with forum
        // id 3.
        waitFor(() -> child(content(activity), R.id.forum_browse_root_frame) instanceof ForumTopicFragment);
        ForumTopicFragment strategy = (ForumTopicFragment) child(content(activity), R.id.forum_browse_root_frame);
        waitForTask(() -> strategy.loadTask);
        assertEquals(DisplayMode.Browse, strategy.displayMode);
        assertEquals("3", strategy.forumId);
        assertEquals("Opening moves", titleAt(strategy, 0));

        // Each back press pops one screen from the frame, first the topics and then Games. Only
        // when nothing is left to pop does back finish the activity.
        activity.onBackPressed();
        waitFor(() -> child(content(activity), R.id.forum_browse_root_frame) == games);
        activity.onBackPressed();
        waitFor(() -> child(content(activity), R.id.forum_browse_root_frame) == top);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
