package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.smashoid.android.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stub.ForumServer;

/**
 * Runs the app under Robolectric against the stand-in forum server at the settings' address,
 * with the server's data loaded afresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    static ForumServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            String url = RuntimeEnvironment.getApplication().getString(R.string.forum_url);
            server = ForumServer.start(Uri.parse(url).getPort());
        }
        server.reset();
    }

    /**
     * Lets background tasks and the main looper run until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
