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
        assertEquals(1L, content(activity).getArguments().getLong("ModuleId"));

        DisplayMode[] modes = {DisplayMode.Subscribed, DisplayMode.Unread, DisplayMode.Timeline, DisplayMode.Participated,
                DisplayMode.StartedBy, DisplayMode.RepliedBy};
        for (int i = 0; i < modes.length; i++) {
            ForumTopicFragment topics = showTopics(activity, i + 1);
            assertTrue(content(activity) instanceof ForumTopicRootFragment);
            assertEquals(modes[i], topics.displayMode);
            assertEquals(1L, topics.moduleId);
            assertEquals("alice", topics.userName);
            assertEquals("1", topics.userId);
        }

        tapBar(activity, 7);
        assertTrue(content(activity) instanceof ForumConversationBoxFragment);
        assertEquals(1L, content(activity).getArguments().getLong("ARG_MODULE_ID"));
        waitForTask(() -> ((ForumConversationBoxFragment) content(activity)).loadTask);
    }

    @Test
    public void backPopsChildScreenBeforeLeaving() throws Exception {
        MainActivity activity = startMain();
        waitFor(() -> child(content(activity), R.id.forum_browse_root_frame) != null);
        ForumBrowseFragment top = (ForumBrowseFragment) child(content(activity), R.id.forum_browse_root_frame);
        waitForTask(() -> top.loadTask);
        list(top).performItemClick(null, 1, 0); // Games
        waitFor(() -> child(content(activity), R.id.forum_browse_root_frame) != top);

        activity.onBackPressed();
        waitFor(() -> child(content(activity), R.id.forum_browse_root_frame) == top);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
