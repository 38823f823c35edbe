package app.callback;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/**
 * Lets MainActivity's Back pop the screen that a root fragment opened in its child frame.
 */
public class FragmentCallback {
    public MainActivity activity;
    public Fragment fragment;

    public FragmentCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * True when a child screen was popped, so the activity stays.
     */
    public boolean onBackPressed() {
        if (!fragment.isAdded() || fragment.getChildFragmentManager().getBackStackEntryCount() == 0) return false;
        fragment.getChildFragmentManager().popBackStack();
        return true;
    }
}
