/*
 * Shows one level of a module's forum tree and moves down it on a tap. ForumLoadTask loads the
 * forum config when the session lacks it, then the forum list, and keeps only the forums whose
 * parentId equals this fragment's forumId. showForums binds those to ForumAdapter. openForum
 * checks the session's forum list for children of the tapped forum and pushes the next screen
 * through the parent fragment's child manager. forums and loadTask live on the instance rather
 * than the view, so a recreated view reuses them.
 */
package app.forum.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.common.BackgroundTask;
import app.config.Constants.DisplayMode;
import app.data.model.ForumInfo;
import app.service.result.ServiceResult;
import app.util.ErrorLog;
import com.appyet.context.ApplicationContext;
import com.smashoid.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the child forums of the "ForumId" argument, or the top level without it. A category or a
 * forum with sub-forums opens another ForumBrowseFragment, a plain forum its topic list; both
 * replace forum_browse_root_frame of the parent fragment, on its back stack.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public List<ForumInfo> forums;
    public ListView listView;
    public TextView emptyView;
    /**
     * Set once and never cleared, so a view recreated while the load still runs does not start a
     * second one.
     */
    public ForumLoadTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        moduleId = getArguments().getLong("ModuleId");
        // A missing ForumId reads as "-1", the parentId of top-level forums, so the filter in
        // onPostExecute then keeps the top level.
        forumId = getArguments().getString("ForumId", "-1");
        boolean dark = appContext.themeManager.isDarkTheme();
        view.setBackgroundColor(getResources().getColor(dark ? R.color.main_background_dark : R.color.main_background_light));
        listView = (ListView) view.findViewById(R.id.list);
        emptyView = (TextView) view.findViewById(R.id.empty);
        emptyView.setTextColor(getResources().getColor(dark ? R.color.main_text_dark : R.color.main_text_light));
        emptyView.setVisibility(View.GONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes forums directly, which holds because the adapter is built on
                // that same list.
                openForum(forums.get(position));
            }
        });
        // A fragment back from the back stack keeps its forums.
        if (forums != null) {
            showForums();
        } else if (loadTask == null) {
            loadTask = new ForumLoadTask();
            loadTask.execute();
        }
    }

    /**
     * Hides the progress indicator, binds the filtered list and shows the empty text only when
     * this level has no forums.
     */
    public final void showForums() {
        getView().findViewById(R.id.progress).setVisibility(View.GONE);
        listView.setAdapter(new ForumAdapter(appContext, forums));
        emptyView.setVisibility(forums.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public final void openForum(ForumInfo forum) {
        boolean hasSubForums = false;
        // Scans the session's forum list rather than this level's filtered rows, since children of
        // the tapped forum are not among those rows. For example, tapping forum "5" finds a child
        // when any forum has parentId "5".
        for (ForumInfo i : appContext.forumManager.getSession(moduleId).forums) {
            if (i.parentId.equals(forum.forumId)) hasSubForums = true;
        }
        Fragment fragment;
        Bundle args = new Bundle();
        String tag;
        // A category always opens another browse level, even with no children. The two screens
        // read different argument keys, so each branch fills its own.
        if (forum.isCategory || hasSubForums) {
            fragment = new ForumBrowseFragment();
            args.putString("ForumId", forum.forumId);
            args.putLong("ModuleId", moduleId);
            tag = "ForumBrowseFragment";
        } else {
            fragment = new ForumTopicFragment();
            args.putString("ARG_FORUM_ID", forum.forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            tag = "ForumTopicFragment";
        }
        fragment.setArguments(args);
        // Runs on the parent fragment's manager, so the new screen lands in that parent's
        // forum_browse_root_frame and Back pops it there, not inside this fragment.
        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.forum_browse_root_frame, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    public class ForumLoadTask extends BackgroundTask<Void, Void, ServiceResult<List<ForumInfo>>> {
        @Override
        public ServiceResult<List<ForumInfo>> doInBackground(Void... params) {
            try {
                // The config is loaded only when missing, so deeper levels skip that call.
                if (appContext.forumManager.getSession(moduleId).forumConfig == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }
                return appContext.forumManager.loadForums(moduleId);
            } catch (Exception e) {
                ErrorLog.logException(e);
                return null;
            }
        }

        @Override
        public void onPostExecute(ServiceResult<List<ForumInfo>> result) {
            // The load can finish after the fragment is gone; without this check getView and
            // getString would run on a detached fragment.
            if (!isAdded()) return;
            if (result != null && result.success) {
                forums = new ArrayList<ForumInfo>();
                for (ForumInfo forum : result.data) {
                    // With forumId "-1" only top-level forums pass; with "3" only forums whose
                    // parentId is "3".
                    if (forum.parentId.equals(forumId)) forums.add(forum);
                }
                showForums();
            } else {
                getView().findViewById(R.id.progress).setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // The server's text is shown when there is one; otherwise the standard error
                // message is shown.
                String message = result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class ForumAdapter extends ArrayAdapter<ForumInfo> {
        public ForumAdapter(Context context, List<ForumInfo> forums) {
            super(context, R.layout.forum_browse_item_card_light, forums);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean dark = appContext.themeManager.isDarkTheme();
            if (convertView == null) {
                // A recycled row keeps the card layout it was first inflated with, so a theme
                // change reaches only newly inflated rows. The title colour is set again on every
                // call.
                convertView = LayoutInflater.from(getContext()).inflate(dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(getItem(position).title);
            title.setTextColor(getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title));
            return convertView;
        }
    }
}
