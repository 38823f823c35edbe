/*
 * Launches MainActivity against the test forum server and waits until its list shows at least one
 * forum. It then prints the activity title and each listed forum's title and description.
 */
package app;

import android.widget.ListView;

import app.data.model.ForumInfo;
import com.appyet.activity.MainActivity;
import com.smashoid.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: the stand-in forum server, then MainActivity under Robolectric,
 * printing the forums its first screen lists.
 */
public class AppStart extends ForumTestBase {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The adapter is absent until the first load has set it up, so the checks cover a null
        // list and a null adapter before counting.
        waitFor(() -> {
            ListView list = activity.findViewById(R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        ListView list = activity.findViewById(R.id.list);
        System.out.println("MainActivity started: " + activity.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ForumInfo forum = (ForumInfo) list.getAdapter().getItem(i);
            System.out.println("  " + forum.title + " - " + forum.description);
        }
    }
}
