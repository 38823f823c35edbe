/*
 * Robolectric tests that drive the forum screens in MainActivity through list taps, the search
 * box, the new-topic button and menu items, then check which fragment or activity comes up and
 * what it loads. Each test first signs in with an inherited helper or stays a guest, starts the
 * main activity and opens a list by number. Fragment swaps and load tasks finish after the call
 * that starts them, so each test waits on them before asserting. Robolectric only records the
 * activities the app starts, so the tests read the recorded intent and build the next activity
 * from it.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.config.Constants.DisplayMode;
import app.forum.view.ForumBrowseFragment;
import app.forum.view.ForumTopicFragment;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.smashoid.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends ForumTestBase {
    @Test
    public void subscribedForumOpensItsTopicsOrItsSubForums() throws Exception {
        // Signing in before the activity starts means the subscribed list (number 1) loads for a
        // member.
        signIn("alice", "secret");
        MainActivity activity = startMain();
        ForumTopicFragment subscribed = showTopics(activity, 1);
        // List positions run one ahead of adapter indexes (position 2 gives adapter item 1 in the
        // last test), so position 1 is adapter row 0, the Strategy forum.
        subscribed.listView.performItemClick(null, 1, 0); // Strategy
        // The tap replaces the fragment in the topic frame later, so the test waits for a
        // different fragment there before casting it.
        waitFor(() -> child(content(activity), R.id.forum_topic_root_frame) != subscribed);
        ForumTopicFragment strategy = (ForumTopicFragment) child(content(activity), R.id.forum_topic_root_frame);
        waitForTask(() -> strategy.loadTask);
        assertEquals(DisplayMode.Browse, strategy.displayMode);
        assertEquals("Late game plans", titleAt(strategy, 1));

        // Going back restores the subscribed fragment, but its view must exist again before its
        // list can take another tap.
        activity.onBackPressed();
        waitFor(() -> child(content(activity), R.id.forum_topic_root_frame) == subscribed && subscribed.getView() != null);
        // Position 2 is adapter row 1, Shooters; since it has a sub-forum, the app opens a forum
        // browser in its own frame instead of a topic list.
        subscribed.listView.performItemClick(null, 2, 0); // Shooters, with a sub-forum
        waitFor(() -> child(content(activity), R.id.forum_browse_root_frame) instanceof ForumBrowseFragment);
        ForumBrowseFragment shooters = (ForumBrowseFragment) child(content(activity), R.id.forum_browse_root_frame);
        waitForTask(() -> shooters.loadTask);
        assertEquals(1, shooters.forums.size());
        assertEquals("Retro shooters", shooters.forums.get(0).title);
    }

    @Test
    public void searchViewListsTheMatchesInTheSearchScreen() throws Exception {
        signIn("alice", "secret");
        MainActivity activity = startMain();
        ForumTopicFragment timeline = showTopics(activity, 3);
        // Passing true submits the query, which starts the search screen.
        timeline.searchView.setQuery("pizza topping", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());

        // The search activity is built from the recorded intent so it gets the same query.
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        ForumTopicFragment found = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentById(android.R.id.content);
        waitForTask(() -> found.loadTask);
        assertEquals(DisplayMode.Search, found.displayMode);
        assertEquals(1, found.topicAdapter.getCount());
        assertEquals("Best pizza topping", titleAt(found, 0));
    }

    @Test
    public void guestNewTopicGoesToSignIn() throws Exception {
        MainActivity activity = startMain();
        ForumTopicFragment topics = openGeneral(activity);
        // For a guest, this button opens sign-in instead of the posting screen.
        topics.fab.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());

        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        // A wrong password shows the refusal text and leaves the fragment's session signed out.
        submit(signIn, "alice", "wrong");
        waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(topics.session.isLoggedIn());
        submit(signIn, "alice", "secret");
        // A successful sign-in finishes the activity, and the topic fragment's session then
        // reports the member.
        waitFor(signIn::isFinishing);
        assertTrue(topics.session.isLoggedIn());
        assertEquals("alice", topics.session.userName);
    }

    @Test
    public void memberPostsATopicAndTheListReloads() throws Exception {
        signIn("bob", "hunter2");
        MainActivity activity = startMain();
        ForumTopicFragment topics = openGeneral(activity);
        // The menu item starts the posting screen for a result, so its intent is read from the
        // for-result record.
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ForumNewTopicActivity post = Robolectric.buildActivity(ForumNewTopicActivity.class, started.intent).setup().get();
        // A subject of only a space counts as empty: it is refused with a toast and the activity
        // stays open.
        submit(post, " ", "No subject");
        waitFor(() -> "The subject is empty".equals(ShadowToast.getTextOfLatestToast()));
        submit(post, "Hello everyone", "First post");
        waitFor(post::isFinishing);
        assertEquals(1, shadowOf(post).getResultCode());

        // Robolectric does not route the result back by itself, so the test hands result code 1 to
        // the main activity, which reloads the list.
        shadowOf(activity).receiveResult(started.intent, 1, null);
        // The reload starts again from the first page: the count stays at 24 and the new topic
        // takes index 4, the slot of the newest ordinary topic.
        waitFor(() -> topics.topicAdapter.getCount() == 24 && "Hello everyone".equals(titleAt(topics, 4)));
        assertEquals(0, topics.page);
        assertEquals("bob", topics.topicAdapter.getItem(4).authorName);
    }

    @Test
    public void topicTapOpensItsAddress() throws Exception {
        MainActivity activity = startMain();
        ForumTopicFragment timeline = showTopics(activity, 3);
        timeline.listView.performItemClick(null, 2, 0);
        // The tapped topic is stored in the shared forum state, and its web address opens as a
        // view intent.
        assertSame(timeline.topicAdapter.getItem(1), app.forumState.selectedItem);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:8765/viewtopic?f=3&t=28", view.getDataString());
    }
}
