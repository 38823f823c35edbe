/*
 * Robolectric tests for the rows, paging and failure handling of the topic lists and the
 * conversation inbox. Each test starts MainActivity and opens a list by number with inherited
 * helpers: 1 subscribed, 2 unread, 3 timeline, 4 participated, 5 started, 6 replied and 7 the
 * inbox. The tests then read the fragment's adapter, page counter, hasMore flag and footer count.
 * Scrolling to the end loads the next page and appends its rows, and the footer goes away once no
 * pages remain. A refresh resets paging, so the last page can be fetched again without duplicating
 * rows.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.data.model.ForumInfo;
import app.data.model.ForumListItem.ItemType;
import app.forum.view.ForumConversationBoxFragment;
import app.forum.view.ForumTopicFragment;
import com.appyet.activity.MainActivity;
import com.smashoid.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class TopicListTest extends ForumTestBase {
    /**
     * Scrolls to the end of the list and waits for the page after the current one.
     */
    static void scrollToEnd(ForumTopicFragment topics) throws InterruptedException {
        // The page is read before scrolling so the wait can look for exactly one more.
        int page = topics.page;
        // This calls the ListView overload, which only scrolls; the waiting happens on the next
        // line.
        scrollToEnd(topics.listView);
        // Waiting on the page number alone could return while the more-loading flag is still set.
        waitFor(() -> topics.page == page + 1 && !topics.loadingMore);
    }

    @Test
    public void browsePagesWithPinnedAndAnnouncedOnTop() throws Exception {
        ForumTopicFragment topics = openGeneral(startMain());

        // Announcements and sticky topics come before ordinary ones: row 0 is an announcement, row
        // 2 sticky, row 4 neither.
        String[] top = {"Welcome to the forum", "Forum rules", "How to post pictures", "Introduce yourself", "Favourite books", "Weekend plans"};
        for (int i = 0; i < top.length; i++) assertEquals(top[i], titleAt(topics, i));
        assertTrue(topics.topicAdapter.getItem(0).isAnnouncement);
        assertTrue(topics.topicAdapter.getItem(2).isSticky);
        assertFalse(topics.topicAdapter.getItem(4).isSticky || topics.topicAdapter.getItem(4).isAnnouncement);
        // The first load gives 24 rows plus one footer, the loading row that shows more pages
        // remain.
        assertEquals(24, topics.topicAdapter.getCount());
        assertEquals(1, topics.listView.getFooterViewsCount());

        // The next page adds 3 rows (24 to 27); with nothing left, hasMore turns false and the
        // footer is removed.
        scrollToEnd(topics);
        assertEquals(27, topics.topicAdapter.getCount());
        assertEquals("Morning routines", titleAt(topics, 24));
        assertFalse(topics.hasMore);
        assertEquals(0, topics.listView.getFooterViewsCount());

        topics.onRefresh(); // after the last page, a refresh pages again
        waitForTask(() -> topics.loadTask);
        scrollToEnd(topics.listView);
        // Page 1 is loaded again, yet the count stays 27, so the refresh replaced the rows rather
        // than keeping them to append to.
        waitFor(() -> topics.page == 1 && !topics.loadingMore);
        assertEquals(27, topics.topicAdapter.getCount());
    }

    @Test
    public void subscribedForumsAboveTopicsAndRefreshRefetchesThem() throws Exception {
        signIn("alice", "secret");
        MainActivity activity = startMain();
        ForumTopicFragment topics = showTopics(activity, 1);
        // Four rows: the two subscribed forums, as Forum-type rows, ahead of two topics.
        assertEquals(4, topics.topicAdapter.getCount());
        assertEquals(ItemType.Forum, topics.topicAdapter.getItem(0).type);
        assertEquals("Strategy", topics.topicAdapter.getItem(0).forumTitle);
        assertEquals("Shooters", topics.topicAdapter.getItem(1).forumTitle);
        assertEquals("Opening moves", titleAt(topics, 2));
        assertEquals("Favourite books", titleAt(topics, 3));
        // white icons on the dark bar
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                activity.toolbar.getMenu().findItem(R.id.menu_refresh).getIcon().getColorFilter());

        // Keeping the current list lets assertNotSame prove that the refresh fetched the
        // subscribed forums again instead of reusing this one.
        List<ForumInfo> cached = app.forumManager.getSubscribedForums(1);
        topics.onRefresh();
        waitForTask(() -> topics.loadTask);
        assertNotSame(cached, app.forumManager.getSubscribedForums(1));
        assertEquals(4, topics.topicAdapter.getCount());

        // Read again, so the menu refresh is compared against the list the previous refresh
        // fetched.
        cached = app.forumManager.getSubscribedForums(1);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitForTask(() -> topics.loadTask);
        assertNotSame(cached, app.forumManager.getSubscribedForums(1));
        assertEquals("Strategy", topics.topicAdapter.getItem(0).forumTitle);
    }

    @Test
    public void memberListsUnreadTimelineAndParticipated() throws Exception {
        signIn("alice", "secret");
        MainActivity activity = startMain();
        ForumTopicFragment unread = showTopics(activity, 2);
        // The first page holds 20 rows, each unread, and leaves out a topic the member has read.
        assertEquals(20, unread.topicAdapter.getCount());
        for (int i = 0; i < 20; i++) {
            assertTrue(unread.topicAdapter.getItem(i).isUnread);
            assertNotEquals("Weekend plans", titleAt(unread, i));
        }
        assertTrue(unread.hasMore);

        // A later page that fails keeps the rows and the footer, which takes no taps; the next
        // scroll asks again.
        signOut();
        // The current task is kept so the wait can tell when the scroll has started a new one.
        ForumTopicFragment.TopicLoadTask first = unread.loadTask;
        scrollToEnd(unread.listView);
        waitFor(() -> unread.loadTask != first);
        waitForTask(() -> unread.loadTask);
        // The failure shows the app's standard error text and keeps the list visible with its
        // rows.
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, unread.listView.getVisibility());
        tapLastRow(unread.listView);
        waitForTask(() -> unread.loadTask);
        signIn("alice", "secret");
        // Signed in again, the same scroll loads the next page, so the count grows past 20.
        scrollToEnd(unread);
        assertTrue(unread.topicAdapter.getCount() > 20);

        ForumTopicFragment timeline = showTopics(activity, 3);
        assertEquals(20, timeline.topicAdapter.getCount());
        assertEquals("Cannot upload avatar", titleAt(timeline, 0));
        assertEquals("Opening moves", titleAt(timeline, 1));

        ForumTopicFragment participated = showTopics(activity, 4);
        // 13 rows, fewer than the 20 that the other lists give on a first page, so hasMore is
        // false and no footer is added.
        assertEquals(13, participated.topicAdapter.getCount());
        assertEquals("Opening moves", titleAt(participated, 0));
        assertFalse(participated.hasMore);
        assertEquals(0, participated.listView.getFooterViewsCount());
    }

    @Test
    public void startedAndRepliedByTheUserAndGuestRefusals() throws Exception {
        signIn("alice", "secret");
        MainActivity activity = startMain();
        ForumTopicFragment started = showTopics(activity, 5);
        // Started gives 10 rows, newest first; replied gives 3, and with no more pages it has no
        // footer.
        assertEquals(10, started.topicAdapter.getCount());
        assertEquals("Winter clothes", titleAt(started, 0));
        ForumTopicFragment replied = showTopics(activity, 6);
        assertEquals(3, replied.topicAdapter.getCount());
        assertEquals("Weekend plans", titleAt(replied, 2));
        assertEquals(0, replied.listView.getFooterViewsCount());

        // A guest has no user name, which the server refuses.
        signOut();
        // The refusal shows the server's text as a toast and replaces the list with the empty
        // view.
        ForumTopicFragment guest = showTopics(activity, 5);
        assertEquals("No such user", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, guest.emptyView.getVisibility());
        assertEquals(View.GONE, guest.listView.getVisibility());
        guest.onRefresh(); // the refused list keeps one footer
        waitForTask(() -> guest.loadTask);
        assertEquals(1, guest.listView.getFooterViewsCount());
        ForumTopicFragment unread = showTopics(activity, 2); // members only: a failed load
        // Unlike the refusal above, this failure shows the app's standard error text, not the
        // server's.
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, unread.emptyView.getVisibility());
    }

    @Test
    public void conversationsPageByPage() throws Exception {
        signIn("bob", "hunter2");
        // The other member's session sends 18 notes straight through the forum manager, each
        // expected to succeed; the next sign-in switches the session before the activity starts.
        for (int i = 1; i <= 18; i++) assertTrue(app.forumManager.newConversation(1, "alice", "Note " + i, "").success);
        signIn("alice", "secret");
        MainActivity activity = startMain();
        tapBar(activity, 7);
        ForumConversationBoxFragment inbox = (ForumConversationBoxFragment) content(activity);
        waitForTask(() -> inbox.loadTask);
        // The first page holds 20 of the 21 conversations (the 18 notes plus three older ones),
        // with the last note sent on top.
        assertEquals(20, inbox.adapter.getCount());
        assertEquals("Note 18", inbox.adapter.getItem(0).title);
        // A row is built straight from the adapter to read its author field, which shows the
        // sender.
        View row = inbox.adapter.getView(0, null, inbox.listView);
        assertEquals("bob", ((TextView) row.findViewById(R.id.conversationauthor)).getText().toString());
        assertEquals(1, inbox.listView.getFooterViewsCount());

        // A later page that fails keeps the rows and the footer, which takes no taps; the next
        // scroll asks again.
        signOut();
        // With no session, the next page is refused and the inbox shows the server's own text as
        // the toast.
        scrollToEnd(inbox.listView);
        waitFor(() -> "Please sign in first".equals(ShadowToast.getTextOfLatestToast()));
        waitForTask(() -> inbox.loadTask);
        assertEquals(View.VISIBLE, inbox.listView.getVisibility());
        tapLastRow(inbox.listView);
        waitForTask(() -> inbox.loadTask);
        signIn("alice", "secret");
        scrollToEnd(inbox.listView);
        // The inbox counts pages with pageIndex; page 1 holds only the 21st and oldest
        // conversation, and the footer is gone since nothing remains.
        waitFor(() -> inbox.pageIndex == 1);
        assertEquals(21, inbox.adapter.getCount());
        assertEquals("Meet up on Saturday?", inbox.adapter.getItem(20).title);
        assertEquals(0, inbox.listView.getFooterViewsCount());

        shadowOf(activity).clickMenuItem(R.id.menu_refresh); // after the last page, a refresh pages again
        waitForTask(() -> inbox.loadTask);
        scrollToEnd(inbox.listView);
        waitFor(() -> inbox.pageIndex == 1);
        // The count stays 21, so the refresh replaced the rows instead of appending them again.
        assertEquals(21, inbox.adapter.getCount());
    }

    @Test
    public void guestInboxShowsTheServersMessage() throws Exception {
        MainActivity activity = startMain();
        tapBar(activity, 7);
        ForumConversationBoxFragment inbox = (ForumConversationBoxFragment) content(activity);
        waitForTask(() -> inbox.loadTask);
        // A guest's inbox shows the server's refusal text and the empty view.
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, inbox.emptyView.getVisibility());
    }
}
