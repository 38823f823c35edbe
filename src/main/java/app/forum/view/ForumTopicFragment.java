/*
 * Shows one forum module's topics as a paged list, with subscribed forums ahead of them in the
 * subscribed mode, and picks what to fetch by a display mode taken from the fragment arguments.
 * onActivityCreated reads the arguments, sets up the list with an optional spacer header and a
 * loading footer, and starts a TopicLoadTask. Scrolling to the footer starts the next page while
 * hasMore is true and no load is running. Refresh, the refresh menu item and a new-topic result
 * clear the adapter and reset page to -1. Each task fetches off the UI thread, and its
 * onPostExecute turns TopicInfo and ForumInfo results into ForumListItem rows that TopicAdapter
 * draws, while taps go to the host's OnTopicSelectedListener or to child fragments.
 */
package app.forum.view;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.smashoid.android.R;

import app.api.ForumClient;
import app.common.BackgroundTask;
import app.common.ColorAdjuster;
import app.common.MenuIconTint;
import app.config.Constants.DisplayMode;
import app.config.Constants.ScreenType;
import app.data.model.ForumInfo;
import app.data.model.ForumListItem;
import app.data.model.ForumListItem.ItemType;
import app.data.model.ForumSession;
import app.data.model.TopicInfo;
import app.util.ColorUtils;
import app.util.DateHelper;
import app.util.DisplayUtils;
import app.util.ErrorLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public final Handler handler = new Handler();
    /**
     * The current or most recent load; null only before the first one, and onScroll starts a new
     * page only when this exists and has FINISHED, so loads never overlap.
     */
    public TopicLoadTask loadTask;
    public long moduleId;
    public com.appyet.data.Module module;
    public String forumId;
    public ForumSession session;
    public MultiSwipeRefreshLayout swipeLayout;
    public TextView emptyView;
    public TopicAdapter topicAdapter;
    public ObservableListView listView;
    public MenuItem searchMenuItem = null;
    public DisplayMode displayMode;
    public OnTopicSelectedListener listener;
    /**
     * Becomes false once a page returns fewer than pageSize topics, or when the mode is unpaged. A
     * reload from page 0 after the last page sets it again.
     */
    public boolean hasMore = true;
    /**
     * True from the start of a load until it ends.
     */
    public boolean loadingMore = false;
    /**
     * Index of the last page merged into the adapter; -1 means none, so the next load asks for
     * page + 1 = 0. Every reload path sets it back to -1.
     */
    public int page = -1;
    /**
     * Sent as the page size on paged fetches; a page shorter than this ends paging, e.g. 13 topics
     * against 20 sets hasMore to false.
     */
    public int pageSize = 20;
    public int loadCount = 0;
    public String searchQuery;
    public SearchView searchView;
    public String userName;
    public String userId;
    /**
     * Set in onCreateOptionsMenu, true only in Browse mode; the scroll callback shows or hides the
     * FAB only while it is true.
     */
    public boolean showFab = false;
    public FloatingActionButton fab;
    public View footerView;
    public View headerView;
    /**
     * Number of header rows in front of the adapter's items: 1 when the spacer header is added,
     * else 0. A list position minus this is an adapter index, e.g. list position 3 with a header
     * is adapter item 2.
     */
    public int headerCount;

    public ForumTopicFragment() {
    }

    /**
     * Resolves the theme's actionBarSize attribute through the activity's styled attributes and
     * returns it in pixels, or -1 when the attribute has no value; the TypedArray is recycled once
     * read.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] actionBarSizeTextAttr = new int[]{com.just.agentweb.R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeTextAttr);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * ListView keeps child views only for rows on screen, indexed from the first visible one, so a
     * list position (header counted) maps to child pos - first, e.g. first 10 and pos 12 gives
     * child 2. Off-screen positions give null.
     */
    public final View getItemView(int pos) {
        try {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();

            if ((pos >= first) && (pos <= last)) {
                return listView.getChildAt(pos - first);
            }
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
        return null;
    }

    /**
     * Skips the fade once the fragment's view is gone; otherwise ProgressHideListener sets the bar
     * to GONE when the fade ends.
     */
    public final void fadeOutProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    /**
     * Looks up the cached forum and, if it is known, replaces the parent fragment's child content
     * with either a topic list for it or a browser of its sub-forums. Unknown forums are ignored.
     */
    public void openForumOrTopicList(Long moduleId, String forumId, String refForumId) {
        try {
            ForumSession session = appContext.forumManager.getSession(moduleId);
            ForumInfo forumInfo = appContext.forumManager.getForum(moduleId, forumId);
            if (forumInfo == null) return;

            // a forum that is the parent of another forum holds sub-forums
            boolean hasSubForums = false;
            if (!forumInfo.isCategory) {
                // Every forum in the session is scanned for one whose parentId is this forum's id;
                // categories skip the scan.
                for (ForumInfo i : session.forums) {
                    if (i.parentId.equals(forumId)) {
                        hasSubForums = true;
                        break;
                    }
                }
            }

            // A topic list is opened for a plain forum with no children, or when refForumId ==
            // forumId holds; openForum passes "-1" as the reference.
            if (!forumInfo.isCategory && !hasSubForums || refForumId == forumId) {
                // open forum topic list
                Fragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                // These keys are the ones onActivityCreated reads, and Browse mode makes the new
                // fragment fetch this forum's topics, with pinned and announced topics on its
                // first page.
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                fragment.setArguments(args);

                // Insert the fragment by replacing any existing fragment
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            } else {
                // browse the sub-forums
                Fragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                // The browse fragment is given its own key names, "ForumId" and "ModuleId", not
                // the ARG_ keys used for topic lists.
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);

                // Insert the fragment by replacing any existing fragment
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }

        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    /**
     * Takes an adapter index, already reduced by headerCount in the click listener.
     */
    public final void openForum(int position) {
        try {
            ForumListItem i = topicAdapter.getItem(position);
            openForumOrTopicList(moduleId, i.forumId, "-1");
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    /**
     * Stores the chosen row in the shared forumState before calling the listener, so the receiver
     * can read the full item; forum rows and missing rows are ignored.
     */
    public final void openTopic(int position) {
        try {
            ForumListItem i = topicAdapter.getItem(position);
            if (i == null) return;
            if (i.type != ItemType.Topic) return;

            appContext.forumState.selectedItem = i;
            listener.onTopicSelected(moduleId, i.forumId, i.topicId);
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    /**
     * Called from onCreateOptionsMenu only when the host is MainActivity; binds the host
     * activity's searchable config when the service exists and routes submit and close to this
     * fragment.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    /**
     * Takes a list position and removes the header offset itself. The shared text is the title, a
     * blank line and the topic URL built from the session, with the title also as the subject;
     * Errors are logged apart from Exceptions.
     */
    public final void shareTopic(int position) {
        try {
            ForumListItem i = topicAdapter.getItem(position - headerCount);
            if (i == null) return;
            if (i.type != ItemType.Topic) return;

            String url = ForumClient.buildTopicUrl(session, i.topicId, i.title, i.forumId, i.isAnnouncement);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, i.title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, i.title + "\n\n" + url);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        } catch (Exception e) {
            ErrorLog.logException(e);
        } catch (Error e) {
            ErrorLog.logError(e);
        }
    }

    /**
     * Paired with fadeOutProgressBar at the end of each task; a missing view makes the exception
     * path log instead.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    /**
     * The context menu was opened on this row, so its view is on screen. The subscribe icon is
     * switched to the expected new state before the task runs; SubscribeToggleTask flips the
     * item's flag and undoes it with a redraw if the call fails.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumListItem item = topicAdapter.getItem(position - headerCount);
            if (item.isSubscribed) {
                ((ImageView) getItemView(position).findViewById(R.id.subscribe_icon)).setVisibility(View.GONE);
            } else {
                ((ImageView) getItemView(position).findViewById(R.id.subscribe_icon)).setVisibility(View.VISIBLE);
            }

            SubscribeToggleTask task = new SubscribeToggleTask(position);
            task.execute();
        } catch (Exception e) {
            ErrorLog.logException(e);
        } catch (Error e) {
            ErrorLog.logError(e);
        }
    }

    /**
     * Subscribes or unsubscribes the topic at a list position (counting the header), depending on
     * its current flag.
     */
    public class SubscribeToggleTask extends BackgroundTask<Void, Void, ForumClient.ActionResult> {
        /**
         * Resolved on the UI thread in onPreExecute and then shared by the background step and
         * onPostExecute.
         */
        public ForumListItem item;
        public int position;

        public SubscribeToggleTask(int position) {
            this.position = position;
        }

        /**
         * The progress bar is shown first; a row that is missing or not a topic makes the task
         * request cancellation without interrupting.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
            try {
                item = topicAdapter.getItem(position - headerCount);
                if (item == null || item.type != ItemType.Topic) {
                    cancel(false);
                    return;
                }
            } catch (Exception e) {
                ErrorLog.logException(e);
            }
        }

        @Override
        public ForumClient.ActionResult doInBackground(Void... params) {
            try {
                if (item.isSubscribed) {
                    item.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception e) {
                ErrorLog.logException(e);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumClient.ActionResult result) {
            fadeOutProgressBar();

            if (result == null || !result.success) {
                // The flag flipped in doInBackground goes back, and the row shows the kept state.
                item.isSubscribed = !item.isSubscribed;
                topicAdapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Loads one page for the current display mode, reading page, pageSize, displayMode, session
     * and the user and search fields of the fragment, then merges the results into the adapter on
     * the UI thread. Each load is a new instance.
     */
    public class TopicLoadTask extends BackgroundTask<Void, Void, Boolean> {
        public List<TopicInfo> pinnedTopics;
        public List<TopicInfo> announcedTopics;
        public List<TopicInfo> topics;
        public List<ForumInfo> forums;
        /**
         * Set only by the unpaged StartedBy and RepliedBy modes, from the result's message.
         */
        public String errorMessage;
        /**
         * Stays true except in the two unpaged modes, where it takes the result's success flag;
         * false sends onPostExecute down its early exit that shows errorMessage.
         */
        public boolean moreAvailable = true;

        public TopicLoadTask() {
        }

        @Override
        public void onPreExecute() {
            // Set before anything else so onScroll cannot start a second load while this one runs.
            loadingMore = true;

            // A reload from page 0 pages again, with the footer back if the last page removed it.
            // A refused unpaged list keeps its footer, so the footer itself is checked.
            if (page == -1 && listView.getFooterViewsCount() == 0) {
                hasMore = true;
                listView.addFooterView(footerView, null, false);
            }

            // The central spinner appears only when no rows are shown; later pages rely on the
            // footer row instead.
            if (topicAdapter == null || topicAdapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // The page asked for; the page field itself is advanced only in onPostExecute
                // after success, e.g. page -1 asks for 0.
                int pageIndex = page + 1;

                // Forum config and login token are fetched lazily on first need, and the client is
                // initialised with the auth and callback URLs before the token is loaded.
                if (session.forumConfig == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }

                if (session.loginToken == null) {
                    if (!appContext.forumManager.isClientReady()) {
                        String authUrl = appContext.urlHelper.getAuthUrl(session);
                        String callbackUrl = appContext.urlHelper.getCallbackUrl(session);
                        appContext.forumManager.initClient(authUrl, callbackUrl);
                    }
                    appContext.forumManager.loadLoginToken(moduleId);
                }

                if (displayMode == DisplayMode.Browse) {
                    // The first Browse page makes three calls, with the "TOP", "ANN" and ""
                    // filters; the first two are merged into the front of the list in
                    // onPostExecute.
                    if (pageIndex == 0) {
                        pinnedTopics = appContext.forumManager.getTopics(moduleId, forumId, pageIndex, pageSize, "TOP");
                        announcedTopics = appContext.forumManager.getTopics(moduleId, forumId, pageIndex, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, pageIndex, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, pageIndex, pageSize);

                    // Only the first Subscribed page syncs and reads subscribed forums, which
                    // become forum rows ahead of the topics.
                    if (pageIndex == 0) {
                        appContext.forumManager.syncSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, pageIndex, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, pageIndex, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, pageIndex, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // These two modes fetch the whole list in one call with no page arguments, so
                    // hasMore is cleared here and the footer is removed in onPostExecute.
                    ForumClient.ListResult res = appContext.forumManager.getStartedTopics(moduleId, userName, userId);
                    if (res != null) {
                        topics = res.data;
                        moreAvailable = res.success;
                        errorMessage = res.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ForumClient.ListResult res = appContext.forumManager.getRepliedTopics(moduleId, userName, userId);
                    if (res != null) {
                        topics = res.data;
                        moreAvailable = res.success;
                        errorMessage = res.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    // The query comes from ARG_SEARCH_QUERY in the arguments.
                    topics = appContext.forumManager.searchTopics(moduleId, pageIndex, pageSize, searchQuery);
                }
            } catch (Exception e) {
                ErrorLog.logException(e);
                return false;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }


        @Override
        public void onPostExecute(Boolean result) {
            try {
                // A detached fragment cannot use its views or resources, so results arriving then
                // are dropped.
                if (!isAdded()) return;

                // Failure of an unpaged mode: the page is not advanced, nothing is merged, and the
                // list or empty view is chosen by whether rows already exist.
                if (!moreAvailable) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (topicAdapter != null && topicAdapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    loadingMore = false;
                    fadeOutProgressBar();
                    return;
                }

                if (result != null && result == true) {
                    // When there are neither topics nor forums, the empty view is shown if the list
                    // holds no rows yet, and the page counter is not advanced, so the next attempt
                    // asks for the same page again.
                    if (topics == null && forums == null) {
                        boolean empty = topicAdapter == null || topicAdapter.getCount() == 0;
                        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
                        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
                        loadingMore = false;
                        fadeOutProgressBar();
                        return;
                    }

                    // Advances the page only after a successful fetch, so after the first load the
                    // page goes from -1 to 0, and the page-0 checks below mean "this was the first
                    // page".
                    page++;

                    // insert pinned and announced topics to the top
                    if (page == 0) {
                        if (pinnedTopics != null && pinnedTopics.size() > 0) {
                            for (TopicInfo topic : pinnedTopics) {
                                if (topic.isDeleted) continue;
                                topic.isSticky = true;
                                topics.add(0, topic);
                            }
                        }

                        if (announcedTopics != null && announcedTopics.size() > 0) {
                            for (TopicInfo topic : announcedTopics) {
                                if (topic.isDeleted) continue;
                                topic.isAnnouncement = true;
                                topics.add(0, topic);
                            }
                        }
                    }

                    // Forum rows go first, then topic rows, in one batch for the adapter.
                    List<ForumListItem> items = new ArrayList<ForumListItem>();

                    if (forums != null && forums.size() > 0) {
                        for (ForumInfo forum : forums) {
                            ForumListItem i = new ForumListItem();
                            i.type = ItemType.Forum;
                            i.forumId = forum.forumId;
                            i.forumTitle = forum.title;
                            i.forumDescription = forum.description;
                            i.isUnread = forum.isUnread;
                            i.forumLogoUrl = forum.logoUrl;
                            items.add(i);
                        }
                    }

                    for (TopicInfo topic : topics) {
                        // Every topic field is copied to a ForumListItem, the adapter's row model;
                        // later changes such as the subscribe flag are made on these items.
                        ForumListItem i = new ForumListItem();

                        i.type = ItemType.Topic;
                        i.forumId = topic.forumId;
                        i.topicId = topic.topicId;
                        i.title = topic.title;
                        i.isSticky = topic.isSticky;
                        i.isAnnouncement = topic.isAnnouncement;
                        i.isClosed = topic.isClosed;
                        i.isDeleted = topic.isDeleted;
                        i.replyCount = topic.replyCount;
                        i.isUnread = topic.isUnread;
                        i.viewCount = topic.viewCount;
                        i.authorName = topic.authorName;
                        i.authorDisplayName = topic.authorDisplayName;
                        i.authorLoginName = topic.authorLoginName;
                        i.likeCount = topic.likeCount;
                        i.lastReplyTime = topic.lastReplyTime;
                        i.postTime = topic.postTime;
                        i.shortContent = topic.shortContent;
                        i.avatarUrl = topic.avatarUrl;
                        i.isSubscribed = topic.isSubscribed;
                        i.showForumName = topic.showForumName;
                        i.parentForumName = topic.parentForumName;
                        i.isApproved = topic.isApproved;
                        i.canRename = topic.canRename;
                        i.canMove = topic.canMove;
                        i.canClose = topic.canClose;
                        i.canStick = topic.canStick;
                        i.prefix = topic.prefix;
                        items.add(i);
                    }

                    // Assign adapter to ListView
                    if (topicAdapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            topicAdapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                        } else {
                            topicAdapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(topicAdapter);
                    } else {
                        topicAdapter.addAll(items);
                        // Reattaches the adapter when the list view was rebuilt without one.
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(topicAdapter);
                        }
                    }

                    // A full page keeps paging on, so a page of exactly pageSize leads to one more
                    // request; an empty page then has 0 < 20 and ends it.
                    if (topics.size() < pageSize) {
                        hasMore = false;
                    }

                    //remove footer if no more
                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }

                    if (topicAdapter == null || topicAdapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // scroll to top
                    if (page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }

                    loadingMore = false;
                    fadeOutProgressBar();
                } else {
                    // The background step threw; existing rows are kept and the page is not
                    // advanced, so the next attempt asks for the same page.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    boolean empty = topicAdapter == null || topicAdapter.getCount() == 0;
                    listView.setVisibility(empty ? View.GONE : View.VISIBLE);
                    emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
                    loadingMore = false;
                    fadeOutProgressBar();
                }

            } catch (Exception e) {
                ErrorLog.logException(e);
            }
        }
    }

    /**
     * Draws two row kinds in one list, keyed on the item's ItemType ordinal, with a ViewHolder
     * cached in each row's tag.
     */
    public class TopicAdapter extends ArrayAdapter<ForumListItem> {
        public ApplicationContext appContext;
        public int itemLayoutId;
        public LayoutInflater inflater;

        /**
         * The layout id passed to ArrayAdapter is not what getView inflates; itemLayoutId is the
         * topic card, while forum rows choose their layout by theme.
         */
        public TopicAdapter(Context context, int layoutResourceId, List<ForumListItem> objects, int itemLayoutId) {
            super(context, layoutResourceId, objects);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.itemLayoutId = itemLayoutId;
            this.inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // ListView needs every type index below this count, so the ItemType ordinals used by
            // rows must be 0 or 1.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return topicAdapter.getItem(position).type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == ItemType.Forum.ordinal()) // Forum
            {
                try {
                    ViewHolder holder = null;
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme())
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        else
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);

                        holder = new ViewHolder();

                        // Forum rows fill only the icon and title fields of the shared holder.
                        holder.forumIcon = (ImageView) convertView.findViewById(com.just.agentweb.R.id.icon);
                        holder.forumNameView = (TextView) convertView.findViewById(com.just.agentweb.R.id.title);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumListItem item = topicAdapter.getItem(position);

                    // assign holder
                    holder.forumNameView.setText(item.forumTitle);

                    // When the server tracks unread state and the user is signed in, read forums
                    // use the muted footer colour and unread ones the title colour; otherwise
                    // every forum uses the title colour.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (session.supportsUnread() && session.isLoggedIn() && !item.isUnread) {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (session.supportsUnread() && session.isLoggedIn() && !item.isUnread) {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                } catch (Exception e) {
                    ErrorLog.logException(e);
                }
            } else // Topic
            {
                try {
                    ViewHolder holder = null;
                    if (convertView == null) {
                        convertView = inflater.inflate(itemLayoutId, null, false);

                        holder = new ViewHolder();

                        holder.titleView = (TextView) convertView.findViewById(R.id.topictitle);
                        holder.replyCountView = (TextView) convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_icon);
                        holder.breaker = (ImageView) convertView.findViewById(R.id.breaker);
                        holder.likeCountView = (TextView) convertView.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) convertView.findViewById(R.id.like_icon);
                        holder.breaker3 = (ImageView) convertView.findViewById(R.id.breaker3);
                        holder.viewCountView = (TextView) convertView.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) convertView.findViewById(R.id.view_icon);
                        holder.breaker2 = (ImageView) convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) convertView.findViewById(R.id.subscribe_icon);
                        holder.authorView = (TextView) convertView.findViewById(R.id.topicauthor);
                        holder.shortContentView = (TextView) convertView.findViewById(R.id.shortcontent);
                        holder.timeView = (TextView) convertView.findViewById(R.id.topictime);
                        holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) convertView.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = (ImageView) convertView.findViewById(R.id.topic_ann);
                        holder.closedIcon = (ImageView) convertView.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitleView = (TextView) convertView.findViewById(R.id.forumtitle);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumListItem item = topicAdapter.getItem(position);

                    // Same read-state colouring as forum rows, applied to the topic title only.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (session.supportsUnread() && session.isLoggedIn() && !item.isUnread) {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (session.supportsUnread() && session.isLoggedIn() && !item.isUnread) {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // The strike-through flag is set or cleared on every bind because recycled
                    // views keep paint flags from their last row.
                    if (item.isDeleted) {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.titleView.setText(item.title);

                    if (appContext.themeManager.isDarkTheme()) {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // Author falls back from name to display name to login name, and an empty
                    // string if all are null.
                    String author = (item.authorName == null) ? item.authorDisplayName : item.authorName;
                    author = (author == null) ? item.authorLoginName : author;
                    if (author == null) holder.authorView.setText("");
                    else holder.authorView.setText(author);

                    // Counts of zero or less hide both the number and its icon.
                    if (item.viewCount > 0) {
                        holder.viewCountView.setText(String.valueOf(item.viewCount));
                        holder.viewCountView.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCountView.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCountView.setText(String.valueOf(item.replyCount));
                        holder.replyCountView.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCountView.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item.likeCount > 0) {
                        holder.likeCountView.setText(String.valueOf(item.likeCount));
                        holder.likeCountView.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCountView.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // Shows the last reply time, else the post time: time only if it falls on
                    // today, else a date, both in the device time zone. The view stays visible
                    // even when empty, so it counts toward the separators below.
                    Date date = (item.lastReplyTime == null) ? item.postTime : item.lastReplyTime;
                    if (date != null) {
                        holder.timeView.setVisibility(View.VISIBLE);
                        if (DateHelper.isSameDay(date, new Date()))
                            holder.timeView.setText(DateHelper.formatTime(appContext, date, TimeZone.getDefault()));
                        else
                            holder.timeView.setText(DateHelper.formatDate(appContext, date, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContentView.setText(item.shortContent);
                        holder.shortContentView.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContentView.setVisibility(View.GONE);
                    }

                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(item.avatarUrl);
                        holder.avatarView.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                        }

                    }

                    if (item.isClosed) {
                        holder.closedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closedIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // Separators are derived from the visibilities just set: three visible items
                    // show both, reply and view without time show breaker only, any other pair
                    // shows breaker2 only, and one or none show no separator.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);
                    int itemCount = 0;

                    if (holder.replyCountView.getVisibility() == View.VISIBLE) {
                        itemCount += 1;
                    }

                    if (holder.viewCountView.getVisibility() == View.VISIBLE) {
                        itemCount += 1;
                    }

                    if (holder.timeView.getVisibility() == View.VISIBLE) {
                        itemCount += 1;
                    }

                    if (itemCount == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (itemCount == 2) {
                        if (holder.replyCountView.getVisibility() == View.VISIBLE && holder.viewCountView.getVisibility() == View.VISIBLE && holder.timeView.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // Follows the flag that toggleSubscribe and SubscribeToggleTask change.
                    if (item.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ErrorLog.logException(e);
                }
            }
            return convertView;
        }
    }

    /**
     * One holder class serves both row kinds; forum rows use only forumIcon and forumNameView,
     * topic rows the rest.
     */
    public class ViewHolder {
        public TextView titleView, authorView, replyCountView, likeCountView, viewCountView, shortContentView, timeView, forumTitleView, forumNameView;
        public ImageView replyIcon, breaker, likeIcon, breaker3, viewIcon, breaker2, subscribeIcon, stickyIcon, announcementIcon, closedIcon, forumIcon;
        public SimpleDraweeView avatarView;
        public RelativeLayout forumTitleLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    /**
     * Sets up pull-to-refresh only; list setup waits for onActivityCreated, which needs the
     * arguments and session.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup refresh listener which triggers new data loading
        swipeLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The pull spinner sits below the action bar plus 50dp, so it appears under the bars that
        // overlay the list.
        final int progressAt = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);
        swipeLayout.setProgressViewOffset(false,
                progressAt + progressBarStartMargin,
                progressAt + progressBarEndMargin);

        // Both the list and the empty view can start a pull, so refresh works whether or not rows
        // exist.
        swipeLayout.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme())
            swipeLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        else
            swipeLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");

            module = appContext.moduleManager.getModule(moduleId);
            session = appContext.forumManager.getSession(moduleId);
            // With no display mode in the arguments no fetch branch matches and the load ends with
            // no topics.
            displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

            if (args.containsKey("ARG_FORUM_ID")) {
                forumId = args.getString("ARG_FORUM_ID");
            }

            View rootView = getView();

            emptyView = (TextView) rootView.findViewById(R.id.empty);
            listView = (ObservableListView) rootView.findViewById(R.id.list);
            headerCount = 0;

            // Hosts with overlaid bars get a spacer header of action-bar height plus 54dp (50 + 4)
            // under MainActivity or plus 4dp under ForumSearchActivity, which sets headerCount to
            // 1.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int toolbarHeight;
                if (getActivity() instanceof MainActivity)
                    toolbarHeight = 50;
                else
                    toolbarHeight = 0;
                toolbarHeight += 4;

                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, toolbarHeight)));
                headerView.setMinimumHeight(getActionBarHeight());
                // A clickable header takes its own taps, so they do not reach the item click
                // listener.
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            listView.setScrollViewCallbacks(this);

            fab = (FloatingActionButton) rootView.findViewById(R.id.float_action_button);
            try {
                // FAB colours are parsed from the theme's colour string, pressed one darkened by
                // 0.2; a parse failure is logged and the defaults kept.
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
                fab.setColorPressed(ColorAdjuster.darken(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.2d));
            } catch (Exception e) {
                ErrorLog.logException(e);
            }

            // showFab is false at this point on a new instance; onCreateOptionsMenu sets it by
            // display mode and shows or hides the FAB again.
            if (showFab) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guests are sent to sign-in; signed-in users open the new-topic screen with
                    // request code 4, which onActivityResult uses to reload.
                    if (!session.isLoggedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both stay hidden until the first load decides between rows and the empty message.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The clicked item is read at the list position, which counts the header, and
                    // then the header offset is removed before the lookup by index.
                    if (((ForumListItem) parent.getItemAtPosition(position)).type == ItemType.Forum) {
                        openForum(position - headerCount);
                    } else {
                        openTopic(position - headerCount);
                    }
                }
            });

            // setup scroll event
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView list, int scrollState) {
                    // do nothing
                }

                @Override
                public void onScroll(AbsListView list, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0
                            && ((firstVisibleItem + visibleItemCount) == totalItemCount) && !loadingMore) {
                        if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadTask = new TopicLoadTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // add footer to ListView
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // restore view
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (topicAdapter != null) {
                        if (topicAdapter.getCount() > 0) {
                            listView.setAdapter(topicAdapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(topicAdapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(topicAdapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: start loading page 0.
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            int searchMode = appContext.uiConfig.getSearchMode();
            if (searchMode == 1) {
                searchMenuItem.setVisible(true);
            }

            if (!session.isLoggedIn() && !session.allowsGuestSearch()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
            MenuItem newThreadMenuItem = menu.findItem(R.id.menu_new_thread);

            // New topic is offered only in Browse mode, which has a forumId to post into; the FAB
            // follows the same rule.
            newThreadMenuItem.setVisible(displayMode == DisplayMode.Browse);

            showFab = displayMode == DisplayMode.Browse;
            if (showFab) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            // Icons are tinted white when white contrasts with the action bar background, else
            // grey.
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshMenu.setIcon(R.drawable.refresh);
                MenuIconTint.apply(appContext, refreshMenu, com.just.agentweb.R.color.white);

                newThreadMenuItem.setIcon(R.drawable.pencil_outline);
                MenuIconTint.apply(appContext, newThreadMenuItem, com.just.agentweb.R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTint.apply(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                refreshMenu.setIcon(R.drawable.refresh);
                MenuIconTint.apply(appContext, refreshMenu, R.color.grey600);

                newThreadMenuItem.setIcon(R.drawable.pencil_outline);
                MenuIconTint.apply(appContext, newThreadMenuItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTint.apply(appContext, searchMenuItem, R.color.grey600);
            }

            // Subscribing is offered per row through the context menu, so the options-menu entry
            // is hidden.
            menu.findItem(R.id.menu_toggle_subscribe).setVisible(false);

        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_new_thread) {
            if (!session.isLoggedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        } else if (id == R.id.menu_refresh) {
            if (loadTask == null || (loadTask.getStatus() == BackgroundTask.Status.FINISHED)) {
                if (displayMode == DisplayMode.Subscribed) {
                    appContext.forumManager.clearSubscriptionCache(moduleId);
                }
                if (topicAdapter != null) {
                    topicAdapter.clear();
                    topicAdapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The refresh item is enabled again each time the menu is prepared.
        MenuItem menuItem = menu.findItem(R.id.menu_refresh);
        menuItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        Intent intent = new Intent(appContext,
                ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", s);
        appContext.startActivity(intent);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();

        appContext.screenTracker.setCurrentScreen(ScreenType.FeedArticleView);

        TextView tv = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (tv != null) {
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            int searchMode = appContext.uiConfig.getSearchMode();
            if (searchMode == 2) {
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        setMenuVisibility(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4 && resultCode == 1) {
            if (topicAdapter != null) {
                topicAdapter.clear();
                topicAdapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    /**
     * A view animation does not change visibility, so the bar is set to GONE when the fade ends,
     * else it would show again.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Receives topic taps with the module, forum and topic ids; the full row is in
     * forumState.selectedItem.
     */
    public interface OnTopicSelectedListener {
        public void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
            }
        }, 1000);

        if (loadTask == null || (loadTask.getStatus() == BackgroundTask.Status.FINISHED)) {
            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumManager.clearSubscriptionCache(moduleId);
            }

            if (topicAdapter != null) {
                topicAdapter.clear();
                topicAdapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

            ForumListItem item = topicAdapter.getItem(adapterMenuInfo.position - headerCount);
            String title = item.title;
            if (title != null) {
                menu.setHeaderTitle(title);
            }
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem toggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);

            if (!session.isLoggedIn()) {
                toggleSubscribe.setVisible(false);
            }
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!getUserVisibleHint()) {
            return false;
        }
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                // Both handlers take the raw list position and remove the header offset
                // themselves.
                toggleSubscribe(info.position);
            } else if (item.getItemId() == R.id.menu_share) {
                shareTopic(info.position);
            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {

            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {

            } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {

            } else {
                // Unknown items go to the default handling; the three jump items fall through to
                // returning true.
                return super.onContextItemSelected(item);
            }

            return true;
        } catch (Exception e) {
            ErrorLog.logException(e);
        }

        return super.onContextItemSelected(item);
    }


    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (showFab && !fab.isHidden()) {
                fab.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (showFab && fab.isHidden()) {
                fab.show(true);
            }
        }

        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);
                    appContext.bottomBar.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);
                    appContext.bottomBar.show();
                }
            }
        }
    }
}
