package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.forum.view.ForumBrowseFragment;
import app.forum.view.ForumTopicFragment;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumFormActivity;
import com.appyet.context.ApplicationContext;
import com.smashoid.android.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import stub.ForumServer;

/**
 * Runs the app under Robolectric against the stand-in forum server at the settings' address,
 * with the server's data loaded afresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    static ForumServer server;
    ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        if (server == null) {
            server = ForumServer.start(Uri.parse(app.getString(R.string.forum_url)).getPort());
        }
        server.reset();
    }

    void signIn(String user, String password) throws Exception {
        assertTrue(app.forumManager.signIn(1, user, password).success);
    }

    MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Lets background tasks, the main looper and its clock run until the condition holds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    static void waitForTask(Supplier<AsyncTask> task) throws InterruptedException {
        waitFor(() -> task.get() != null && task.get().getStatus() == AsyncTask.Status.FINISHED);
    }

    static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * The fragment in a root fragment's frame, the one on top.
     */
    static Fragment child(Fragment root, int frameId) {
        return root.getChildFragmentManager().findFragmentById(frameId);
    }

    static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.list);
    }

    static void tapBar(MainActivity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.bottom_bar_items)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps bottom bar item index and returns its topic list once loaded.
     */
    static ForumTopicFragment showTopics(MainActivity activity, int index) throws InterruptedException {
        tapBar(activity, index);
        waitFor(() -> content(activity).getView() != null && child(content(activity), R.id.forum_topic_root_frame) != null);
        ForumTopicFragment topics = (ForumTopicFragment) child(content(activity), R.id.forum_topic_root_frame);
        waitForTask(() -> topics.loadTask);
        return topics;
    }

    /**
     * Opens the forum General from the forum browser and returns its topic list once loaded.
     */
    static ForumTopicFragment openGeneral(MainActivity activity) throws InterruptedException {
        waitFor(() -> child(content(activity), R.id.forum_browse_root_frame) != null);
        ForumBrowseFragment forums = (ForumBrowseFragment) child(content(activity), R.id.forum_browse_root_frame);
        waitForTask(() -> forums.loadTask);
        list(forums).performItemClick(null, 0, 0);
        waitFor(() -> child(content(activity), R.id.forum_browse_root_frame) instanceof ForumTopicFragment);
        ForumTopicFragment topics = (ForumTopicFragment) child(content(activity), R.id.forum_browse_root_frame);
        waitForTask(() -> topics.loadTask);
        return topics;
    }

    /**
     * Fills a form's text fields in order and taps its button.
     */
    static void submit(ForumFormActivity form, String... values) {
        for (int i = 0; i < values.length; i++) ((TextView) form.findViewById(form.fieldIds[i])).setText(values[i]);
        form.findViewById(R.id.submit).performClick();
    }

    /**
     * Makes the member a guest again: the saved login is gone.
     */
    void signOut() {
        app.getSharedPreferences("forum_1", 0).edit().clear().commit();
        app.forumManager.loadLoginToken(1);
    }

    /**
     * Brings the end of the list into view: the last row is selected, as the footer takes none.
     */
    static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 2);
    }

    /**
     * Taps the list's last row, the loading footer once scrolled to the end, as a finger would.
     */
    static void tapLastRow(ListView list) {
        View row = list.getChildAt(list.getChildCount() - 1);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String titleAt(ForumTopicFragment topics, int index) {
        return topics.topicAdapter.getItem(index).title;
    }
}
