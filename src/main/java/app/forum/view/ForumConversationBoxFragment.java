/*
 * Shows a paged, scrollable list of forum conversations for one module, fetched in the background
 * with a ConversationLoadTask. onActivityCreated wires up the list and starts the first load, or
 * reuses the adapter when an earlier load on this instance has already finished. Each task
 * requests page pageIndex + 1 of pageSize rows and, on success, appends the rows, advances
 * pageIndex and drops the loading footer once a short page arrives. Scrolling to the last row
 * loads the next page. Refresh, and a success result from the new-conversation screen, reset
 * pageIndex to -1 and reload from page 0. Tapping a row stores the conversation in the shared
 * forumState and hands its id to the host activity.
 */
package app.forum.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.common.BackgroundTask;
import app.common.MenuIconTint;
import app.data.forum.Conversation;
import app.data.forum.ConversationList;
import app.data.model.ForumSession;
import app.service.result.ServiceResult;
import app.util.ColorUtils;
import app.util.DateHelper;
import app.util.DisplayUtils;
import app.util.ErrorLog;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.smashoid.android.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment 
{
	public ApplicationContext appContext;
	/**
	 * Index of the last page that loaded successfully; -1 means none yet, so the next request is
	 * page 0.
	 */
	public int pageIndex = -1;
	public int pageSize = 20;
	/**
	 * Goes false once a page shorter than pageSize arrives; this stops scroll-triggered loads and
	 * leads to the footer being removed.
	 */
	public boolean hasMoreItems = true;
	public boolean loading = false;
	public long moduleId;
	public ForumSession forumModule;
	/**
	 * Null until the first load starts; the scroll listener and the refresh item only start a new
	 * task when this one has FINISHED.
	 */
	public ConversationLoadTask loadTask;
	public TextView emptyView;
	public ListView listView;
	public ConversationAdapter adapter;
	/**
	 * Inflated only if more pages are expected when the view is set up; onPreExecute may add it
	 * back on a reload.
	 */
	public View footerView;
	/**
	 * Set in onAttach from the host activity, which must implement the interface.
	 */
	public OnConversationSelectedListener listener;

	// The container Activity must implement this interface so the frag can deliver messages
    public interface OnConversationSelectedListener 
    {
        public void onConversationSelected(Long moduleId, String conversationId);
    }
    
	/**
	 * Resolves the actionBarSize attribute through the activity's styled attributes and returns it
	 * in pixels, or -1 when it does not resolve; recycle returns the TypedArray to the framework.
	 */
	public int getActionBarHeight() {
	    int actionBarHeight = 0;
		final TypedValue tv = new TypedValue();
	    final int[] actionBarSizeTypedArrayIndices = {com.just.agentweb.R.attr.actionBarSize};
	    final TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeTypedArrayIndices);
	    actionBarHeight = a.getDimensionPixelSize(0, -1);
	    a.recycle();
	    return actionBarHeight;
	}
    
    /**
     * A view animation does not change the view's visibility, so without setting GONE at the end
     * the bar would show again once the fade finishes.
     */
    public class ProgressHideListener implements Animation.AnimationListener{

		public ProgressBar progressBar;

	    public ProgressHideListener(ProgressBar progressBar){
	        this.progressBar = progressBar;
	    }

	    @Override
	    public void onAnimationEnd(Animation animation) {
	        progressBar.setVisibility(View.GONE);

	    }

	    @Override
	    public void onAnimationRepeat(Animation animation) {}

	    @Override
	    public void onAnimationStart(Animation animation) {}
	}
    
    public final void fadeOutProgress()
    {
		try
		{
	       	View rootView = getView();
	       	// getView is null when there is no view, for example after the task finishes late; the
	       	// fade is skipped then.
	       	if (rootView != null)
			{
				ProgressBar progress = (ProgressBar)rootView.findViewById(R.id.progress);
				
		    	Animation animFadein = AnimationUtils.loadAnimation(getActivity(),
		                R.anim.fade_out_fast);
		    	
		    	animFadein.setAnimationListener(new ProgressHideListener(progress)); 
		        
		    	progress.startAnimation(animFadein);
			}
		}
		catch (Exception ex)
		{
			ErrorLog.logException(ex);
		}
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View rootView = getView();

		try {
			((AppCompatActivity) getActivity()).getSupportActionBar()
					.setDisplayHomeAsUpEnabled(true);
			((AppCompatActivity) getActivity())
					.getSupportActionBar().setHomeButtonEnabled(true); 

			// A missing key yields module id 0; the session fetched here is checked later for
			// login before starting a new conversation.
			moduleId = getArguments().getLong("ARG_MODULE_ID");
			forumModule = appContext.forumManager.getSession(moduleId);
			
			emptyView = (TextView) rootView.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView = (ListView) rootView.findViewById(R.id.list);
			listView.setVisibility(View.GONE);
			
			// A header row as tall as the action bar plus 2 dp pushes the first conversation down.
			// Because it takes list position 0, every click position is one more than the adapter
			// index.
			View paddingView = new View(getActivity());
	        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2.0f));
	        paddingView.setLayoutParams(params);
	        paddingView.setMinimumHeight(getActionBarHeight());
	        paddingView.setClickable(true);
	        listView.addHeaderView(paddingView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	            	openConversation(position);
	            }

	        });
			
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

				    // Fires when the last list row, footer included, is on screen. With a header,
				    // 20 rows and a footer (22 in total), firstVisibleItem 14 and visibleItemCount
				    // 8 sum to 22 and trigger a load.
				    if (hasMoreItems && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount))
				    {
				    	// A task that is still running blocks a second request for the same page.
				    	if (!loading && loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED)
				    	{
				    		loadTask = new ConversationLoadTask();
							loadTask.execute();
				    	}
				    }
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
				}
			});
			
			//get the footer view and attach to the listview 
			if (hasMoreItems)
			{
	            LayoutInflater inflater = LayoutInflater.from(getActivity());
	            footerView=(View)inflater.inflate(R.layout.footer_loading,listView, false);
	            listView.addFooterView(footerView, null, false);
			}

			// A non-null task means this fragment instance has already started a load, as when
			// only its view is rebuilt. A finished task means the adapter already holds its rows,
			// so it is reattached without refetching. A running task will set the adapter itself
			// in onPostExecute.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {		
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		}
		catch (Exception ex)
		{
			ErrorLog.logException(ex);
		}
	}

	public final void openConversation(int position) {
		int i = position;
		// Subtracts the header: tapping the first conversation gives position 1 and adapter item
		// 0.
		Conversation feed = adapter.getItem(i - 1);
		// The selection is stored before the listener is called, so whatever the host opens can
		// read it from forumState.
		appContext.forumState.selectedConversation = feed;
		listener.onConversationSelected(moduleId, feed.id);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 8 matches the new-conversation launch in onOptionsItemSelected. Result code
		// 1 clears the rows and reloads from page 0.
		if (requestCode == 8 && resultCode == 1)
		{
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			pageIndex = -1;
			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
	}
	
	public final void showProgress()
	{
		try
		{
			// With no view, getView returns null, and the resulting exception is caught and
			// logged.
			ProgressBar progress = (ProgressBar)getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		}
		catch (Exception ex)
		{
			ErrorLog.logException(ex);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// A host without the interface fails attachment with a ClassCastException that carries
			// the activity's description.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
		// be invoked.
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity()
				.getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
		
		try
		{
			MenuItem sync = menu.findItem(R.id.menu_refresh);
			MenuItem newThread = menu.findItem(R.id.menu_new_conversation);
	
			// Icons are tinted white when white contrasts with the action bar background,
			// otherwise grey600.
			if (ColorUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE)
			{
				sync.setIcon(R.drawable.refresh);
				MenuIconTint.apply(appContext, sync, com.just.agentweb.R.color.white);
				newThread.setIcon(R.drawable.pencil_outline);
				MenuIconTint.apply(appContext, newThread, com.just.agentweb.R.color.white);
			}
			else
			{
				sync.setIcon(R.drawable.refresh);
				MenuIconTint.apply(appContext, sync, R.color.grey600);
				newThread.setIcon(R.drawable.pencil_outline);
				MenuIconTint.apply(appContext, newThread, R.color.grey600);
			}
		}
		catch (Exception ex)
		{
			ErrorLog.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Refresh is ignored while a load runs; otherwise it empties the list and restarts
			// paging from page 0.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				pageIndex = -1;
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
			break;
		case R.id.menu_new_conversation:
			// Signed-out users get the sign-in screen, started without a result. Signed-in users
			// get the composer with request code 8, so a successful post triggers a reload.
			if (!forumModule.isLoggedIn())
			{
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				startActivityForResult(intent, 8);
			}
			break;
		}

		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
			
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Holds a row's subviews in the row's tag, so findViewById only runs when a row is first
	 * inflated.
	 */
	public class ViewHolder {
		public TextView titleView;
		public TextView authorView;
		public TextView contentView;
		public TextView timeView;
		public SimpleDraweeView avatarView;
	}
    
    public class ConversationLoadTask extends BackgroundTask<Void, Void, ServiceResult<ConversationList>> {

        @Override
        public void onPreExecute() {
			// A reload from page 0 pages again, with the footer back if the last page removed it.
			if (pageIndex == -1 && !hasMoreItems) {
				hasMoreItems = true;
				listView.addFooterView(footerView, null, false);
			}
			emptyView.setVisibility(View.GONE);
			// showProgress only makes the bar visible; fadeOutProgress in onPostExecute hides it
			// again.
			showProgress();
        }

        @Override
        public ServiceResult<ConversationList> doInBackground(Void... params) {
        	
        	try
        	{
                // Reads pageIndex without changing it: after two successful pages pageIndex is 1,
                // so page 2 is requested. Only onPostExecute advances it.
                int page = pageIndex + 1;
                
                return appContext.forumManager.getConversations(moduleId, page, pageSize);
        	}
        	catch (Exception ex)
        	{
        		ErrorLog.logException(ex);
        	}
        	
        	// A null result sends onPostExecute into the failure branch, which shows the generic
        	// error message.
        	return null;
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPostExecute(ServiceResult<ConversationList> result) {
        	
        	// The task can outlive the fragment; once it is detached, getString, getActivity and
        	// the views are no longer usable.
        	if (!isAdded()) return;
        	
            if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
            	pageIndex++;
            	            	
            	// The first successful page creates the adapter around the returned list, with a
            	// card layout chosen by the theme. Later pages are appended with addAll.
            	if (adapter == null)
            	{
	            	if (appContext.themeManager.isDarkTheme()) {
	            		adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
	    			} else {
	    				adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
	    			}
	    			listView.setAdapter(adapter);
            	}
            	else
            	{
        			adapter.addAll(result.data.conversations);
        			
        			// Covers a list that lost its adapter, for example after the view was rebuilt.
        			if (listView.getAdapter() == null)
        			{
        				listView.setAdapter(adapter);
        			}
            	}
    			
            	// With pageSize 20, a page of 7 ends paging. A full page of 20 keeps paging, and
            	// the following request, returning 0 rows, ends it.
            	if (result.data.conversations.size() < pageSize)
    			{
    				// final page
    				hasMoreItems = false;    				
    			}
            	
            	if (!hasMoreItems)
    			{
        			//remove the footer if loaded all items
        			listView.removeFooterView(footerView); 
    			}                

    			// The list is hidden and the empty text shown only when no rows are loaded at all.
    			if (adapter == null || adapter.getCount() == 0) {
    				listView.setVisibility(View.GONE);
    				emptyView.setVisibility(View.VISIBLE);
    			} else {
    				listView.setVisibility(View.VISIBLE);
    				emptyView.setVisibility(View.GONE);
    			}
    			// On the first page the list is positioned at the first row below the header.
    			if (pageIndex == 0) {
    				listView.setSelectionAfterHeaderView();
    			}
    			
    			loading = false;
    			
    			fadeOutProgress();
            } else {
            	// Failure leaves pageIndex unchanged, so a later request repeats the same page.
            	// Rows already loaded stay. The server message is shown when it is non-empty,
            	// otherwise a generic one.
            	boolean empty = adapter == null || adapter.getCount() == 0;
            	listView.setVisibility(empty ? View.GONE : View.VISIBLE);
				emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
				
				String message = "";
				if (result != null && result.message != null && result.message.length() > 0)
				{
					message = result.message;
				}
				else
				{
					message = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
            
            // Runs on both branches, so the progress bar is faded out after failures too.
            fadeOutProgress();
        }

    }
	
	/**
	 * ArrayAdapter whose getView reads rows from items and inflates layoutRes, which holds the
	 * theme's card layout rather than the resource passed to the superclass.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {

		public LayoutInflater inflater;
		public ApplicationContext appContext;
		public List<Conversation> items;
		public int layoutRes;

		public ConversationAdapter(Context context, int layoutRes,
				List<Conversation> items, int cardRes) {
			super(context, layoutRes, items);
			this.appContext = (ApplicationContext) context
					.getApplicationContext();
			this.items = items;
			this.layoutRes = cardRes;
			inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View row = convertView;
			try {

				// Only a fresh row is inflated and given a holder; a recycled convertView already
				// carries one in its tag.
				if (row == null) {
					row = inflater.inflate(layoutRes, null, false);

					ViewHolder holder = new ViewHolder();

					holder.authorView = (TextView) row
							.findViewById(R.id.conversationauthor);
					holder.timeView = (TextView) row
							.findViewById(R.id.conversationtime);
					holder.titleView = (TextView) row
							.findViewById(R.id.conversationtitle);
					holder.contentView = (TextView) row
							.findViewById(R.id.shortcontent);
					holder.avatarView = (SimpleDraweeView) row
							.findViewById(R.id.usericon);

					row.setTag(holder);
				}

				Conversation item = items.get(position);
				ViewHolder holder = (ViewHolder) row.getTag();

				String authorName = null;	
				String iconUrl = null;
				// participants maps author names to user-info maps; "icon_url" is read as a String
				// and "username" as bytes, decoded with the platform default charset.
				HashMap senderInfo = item.participants;
				if (senderInfo != null) {
					if (senderInfo.containsKey(item.author))
					{
						HashMap userInfo = (HashMap) item.participants.get(item.author);
						if (userInfo.containsKey("icon_url"))
						{
							iconUrl = (String) userInfo.get("icon_url");
						}
						if (userInfo.containsKey("username"))
						{
							authorName = new String((byte[]) userInfo.get("username"));
						}
					}

					// A non-empty icon URL loads through a Fresco controller that replaces the
					// view's old one. Without a URL, or without participants, the theme's default
					// avatar is shown.
					if (iconUrl != null && iconUrl.length() > 0)
					{
						Uri uri = Uri.parse(iconUrl);
						DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true)
								.setOldController(holder.avatarView.getController()).build();
						holder.avatarView.setController(controller);
					} 
					else
					{
						if (appContext.themeManager.isDarkTheme()) {
							holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.avatarView.setImageResource(R.drawable.default_avatar_light);
						}	
					}
				} else if (appContext.themeManager.isDarkTheme()) {
					holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
				} else {
					holder.avatarView.setImageResource(R.drawable.default_avatar_light);
				}
				
				// Falls back to the raw author value when participants has no username for it.
				if (authorName == null)
				{
					authorName = item.author;
				}
				holder.authorView.setText(authorName);
									
				Date now = new Date();
				Date time = item.time;		
				// A time on today's date shows as a clock time, any other as a date, both in the
				// device's default time zone.
				if (time != null) {	
					holder.timeView.setVisibility(View.VISIBLE);
					if (DateHelper.isSameDay(time, now)) {
						holder.timeView.setText(DateHelper.formatTime(appContext, time, TimeZone.getDefault()));
		    		} else {
		    			holder.timeView.setText(DateHelper.formatDate(appContext, time, TimeZone.getDefault()));
		    		}
				} else {
					// A missing time leaves the view visible with blank text.
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
				}
				
				String title = item.title;
				// Null or empty titles hide the title view, and non-empty ones show it again,
				// since a recycled row may have hidden it.
				if (title != null && title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(item.title);
				} else {
					holder.titleView.setVisibility(View.GONE);			
				}
			} catch (Exception ex) {
				// Any exception is logged, and the row is returned bound only as far as it got.
				ErrorLog.logException(ex);
			}
			return row;
		}
	}
}
