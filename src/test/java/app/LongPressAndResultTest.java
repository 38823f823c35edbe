/*
 * Drives the forum screens as a signed-in member against the test server. A long press on a
 * timeline row toggles the subscription of that row's topic and shares it. A conversation sent
 * from the compose form reloads the inbox from its first page once the result reaches
 * MainActivity. The server's lists are checked through ForumManager, not only what the screen
 * shows.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.data.model.TopicInfo;
import app.forum.view.ForumConversationBoxFragment;
import app.forum.view.ForumTopicFragment;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.smashoid.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class LongPressAndResultTest extends ForumTestBase {
    /**
     * Long-presses the row at a list position and picks an item of its context menu.
     */
    static void longPress(ForumTopicFragment topics, int position, int menuIndex) {
        ListView list = topics.listView;
        // Child views are counted from the first visible row, so a list position is offset by
        // getFirstVisiblePosition; e.g. position 1 with row 0 on screen is child 1. The context
        // menu then appears as the latest AlertDialog.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, menuIndex, 0);
    }

    /**
     * What the server holds as the member's subscribed topics.
     */
    List<String> subscribedTitles() {
        List<String> titles = new ArrayList<String>();
        try {
            // Each check makes a fresh request, so waitFor can poll until the server reflects the
            // change. The checked exception becomes an AssertionError to fit the BooleanSupplier
            // lambda.
            for (TopicInfo topic : app.forumManager.getSubscribedTopics(1, 0, 20)) titles.add(topic.title);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return titles;
    }

    @Test
    public void longPressSubscribesAndSharesThePressedTopic() throws Exception {
        signIn("alice", "secret");
        MainActivity activity = startMain();
        // Bar item 3 is the timeline, the third mode in MainActivityTest's list.
        ForumTopicFragment timeline = showTopics(activity, 3);
        assertEquals("Cannot upload avatar", titleAt(timeline, 0)); // list position 1, below the header
        assertEquals("Opening moves", titleAt(timeline, 1)); // subscribed

        // Menu item 0 toggles the subscription. The first press subscribes the unsubscribed topic
        // and the second press below unsubscribes it, while the already subscribed Opening moves
        // stays in both cases.
        longPress(timeline, 1, 0);
        waitFor(() -> subscribedTitles().contains("Cannot upload avatar"));
        assertTrue(subscribedTitles().contains("Opening moves"));
        // Child 1 is the pressed row, which now shows its subscribe icon.
        assertEquals(View.VISIBLE, timeline.listView.getChildAt(1).findViewById(R.id.subscribe_icon).getVisibility());

        longPress(timeline, 1, 0);
        waitFor(() -> !subscribedTitles().contains("Cannot upload avatar"));
        assertTrue(subscribedTitles().contains("Opening moves"));

        // Item 1 shares the topic: the chooser wraps the send intent, whose text is the title, a
        // blank line, then the topic's address with forum 6 and topic 32.
        longPress(timeline, 1, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Cannot upload avatar", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Cannot upload avatar\n\nhttp://localhost:8765/viewtopic?f=6&t=32", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sentConversationReloadsTheInbox() throws Exception {
        signIn("alice", "secret");
        MainActivity activity = startMain();
        // Bar item 7 opens the conversation box.
        tapBar(activity, 7);
        ForumConversationBoxFragment inbox = (ForumConversationBoxFragment) content(activity);
        waitForTask(() -> inbox.loadTask);
        assertEquals(3, inbox.adapter.getCount());
        inbox.listView.performItemClick(null, 1, 0);
        // Tapping list position 1 starts an activity for conversation 3's address.
        assertEquals("http://localhost:8765/conversation?c=3", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric records the started activity without launching it, so the compose screen is
        // built from the recorded intent.
        ForumNewConversationActivity compose = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
        // An unknown recipient keeps the form open and shows the server's message as a toast; the
        // second submit succeeds and finishes with result 1.
        submit(compose, "nobody", "Hello", "Hi");
        waitFor(() -> "No such user".equals(ShadowToast.getTextOfLatestToast()));
        submit(compose, "carol", "Hello carol", "Hi");
        waitFor(compose::isFinishing);
        assertEquals(1, shadowOf(compose).getResultCode());

        // The result is delivered to MainActivity here, so the inbox reloads, lists the new
        // conversation first and is back on page 0.
        shadowOf(activity).receiveResult(started.intent, 1, null);
        waitFor(() -> inbox.adapter.getCount() == 4);
        assertEquals("Hello carol", inbox.adapter.getItem(0).title);
        assertEquals(0, inbox.pageIndex);
    }
}
