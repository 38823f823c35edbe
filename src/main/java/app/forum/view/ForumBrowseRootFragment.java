/*
 * Places a forum browsing screen as a child fragment inside this container. onCreateView reads the
 * module id from the "ModuleId" argument. onActivityCreated runs after onCreateView, so the
 * runnable it posts sees that id when it builds the child. The child is added under a fixed tag,
 * and the runnable skips creation when a child with that tag already exists. onResume registers a
 * FragmentCallback for this fragment with the hosting MainActivity.
 */
package app.forum.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.callback.FragmentCallback;
import app.util.ErrorLog;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.smashoid.android.R;

public class ForumBrowseRootFragment extends Fragment 
{
	public ApplicationContext appContext;
	public long moduleId;
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try
		{
			// Posting the transaction defers it to a later pass of the main looper instead of
			// committing inside the lifecycle callback.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					// The fragment may have been detached before the posted runnable runs, and its
					// child manager must not be used then.
					if (!isAdded()) return;
					Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
					// The tag lookup keeps a restored or already-added child from being replaced
					// by a second copy.
					if (fragment == null)
					{
						fragment = new ForumBrowseFragment();
						Bundle arguments = new Bundle();
						arguments.putLong("ModuleId", moduleId);
						fragment.setArguments(arguments);
						fragment.setRetainInstance(true);
						FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
						transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
					    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					    transaction.commit();
					}
				}}, 0);
		}
		catch (Exception ex)
		{
			ErrorLog.logException(ex);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }
      
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Bundle.getLong returns 0 when the key is missing, but a null arguments bundle throws
		// here.
		moduleId = getArguments().getLong("ModuleId");
		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
        try
        {    
	        setMenuVisibility(true);
	        ((MainActivity)getActivity()).setFragmentCallback(new FragmentCallback((MainActivity)getActivity(), this));
        }
        catch (Exception ex)
        {
        	ErrorLog.logException(ex);
        }
	}
}
