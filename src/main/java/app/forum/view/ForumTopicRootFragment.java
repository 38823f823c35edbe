/*
 * Acts as the root container of a topic list screen. It creates the inner topic fragment once and
 * registers with MainActivity on resume, so Back pops this fragment's child screens before
 * leaving.
 */
package app.forum.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.callback.FragmentCallback;
import com.appyet.activity.MainActivity;
import com.smashoid.android.R;

/**
 * Hosts a ForumTopicFragment (with this fragment's arguments) in forum_topic_root_frame. Forums it
 * opens replace it there, or, with sub-forums, go into forum_browse_root_frame around it, on top.
 */
public class ForumTopicRootFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tag check keeps a restored child instead of adding a second one when the view is
        // recreated.
        if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume, because showScreen clears the callback whenever a bottom bar
        // switch replaces the root.
        setMenuVisibility(true);
        ((MainActivity) getActivity()).setFragmentCallback(new FragmentCallback((MainActivity) getActivity(), this));
    }
}
