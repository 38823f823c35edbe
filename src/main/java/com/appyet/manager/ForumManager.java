/*
 * Holds one ForumSession per module and sends every forum request through a new ForumClient built
 * on that session. getSession creates a session on first use, taking the module's address from
 * ModuleManager and the saved token from SharedPreferences, so requests carry the stored login.
 * signIn writes the new token to preferences, reloads it onto the session, then drops the cached
 * subscribed forums so they are fetched again for the new user. getForum searches the forum tree
 * that loadForums or syncSubscribedForums stores on the session.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.ForumClient;
import app.api.SignInClient;
import app.data.forum.ConversationList;
import app.data.model.ForumInfo;
import app.data.model.ForumSession;
import app.data.model.TopicInfo;
import app.service.result.ServiceResult;
import com.appyet.context.ApplicationContext;

/**
 * The forum modules' sessions and every server call the screens make. Calls that return a plain
 * list throw when the server refuses; the others carry the server's message.
 */
public class ForumManager {
    public ApplicationContext appContext;
    /**
     * Keyed by module id; entries are added in getSession and not removed in this class.
     */
    public Map<Long, ForumSession> sessions = new HashMap<Long, ForumSession>();
    /**
     * Subscribed forums per module, fetched once until clearSubscriptionCache.
     */
    public Map<Long, List<ForumInfo>> subscribedForums = new HashMap<Long, List<ForumInfo>>();
    /**
     * Null until initClient runs, which is what isClientReady tests.
     */
    public SignInClient signInClient;

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Synchronized so that concurrent callers for one module share a single session. The session
     * is put in the map before loadLoginToken runs, because loadLoginToken calls getSession again;
     * that inner call finds the stored session instead of creating another.
     */
    public synchronized ForumSession getSession(long moduleId) {
        ForumSession session = sessions.get(moduleId);
        if (session == null) {
            session = new ForumSession();
            session.moduleId = moduleId;
            session.url = appContext.moduleManager.getModule(moduleId).url;
            sessions.put(moduleId, session);
            loadLoginToken(moduleId);
        }
        return session;
    }

    public ForumClient getClient(long moduleId) throws Exception {
        // A new client is built for each request on the shared session object.
        return new ForumClient(getSession(moduleId));
    }

    /**
     * Looks in the forum tree already loaded; makes no call.
     */
    public ForumInfo getForum(long moduleId, String forumId) {
        // Linear scan of the loaded tree; before any tree is loaded it is empty and the result is
        // null, as it is for a null forumId.
        for (ForumInfo forum : getSession(moduleId).forums) {
            if (forum.forumId.equals(forumId)) return forum;
        }
        return null;
    }

    public ServiceResult<List<ForumInfo>> loadForums(long moduleId) throws Exception {
        ServiceResult<Map<String, Object>> answer = getClient(moduleId).call("get_forums");
        // The result takes its status from the answer. Only on success are the parsed forums
        // stored on the session and returned as data, so a failed call leaves the cached tree as
        // it was.
        ServiceResult<List<ForumInfo>> result = ForumClient.status(new ServiceResult<List<ForumInfo>>(), answer);
        if (answer.success) result.data = getSession(moduleId).forums = ForumClient.toForums(answer.data.get("forums"));
        return result;
    }

    public void loadForumConfig(long moduleId) throws Exception {
        // The config is stored on the session rather than returned.
        getSession(moduleId).forumConfig = getClient(moduleId).require("get_config");
    }

    public boolean isClientReady() {
        return signInClient != null;
    }

    public void initClient(String authUrl, String callbackUrl) {
        signInClient = new SignInClient(authUrl, callbackUrl);
    }

    public SharedPreferences getPreferences(long moduleId) {
        // One private preferences file per module, e.g. module 1 uses forum_1, the file the tests
        // clear to sign out.
        return appContext.getSharedPreferences("forum_" + moduleId, Context.MODE_PRIVATE);
    }

    /**
     * Puts the token saved at sign-in (and the user's name and id) on the session.
     */
    public void loadLoginToken(long moduleId) {
        // Runs for a new session once it is stored, and again after signIn writes new values.
        // Absent keys set the fields to null, which is how clearing the file turns the member back
        // into a guest.
        ForumSession session = getSession(moduleId);
        SharedPreferences preferences = getPreferences(moduleId);
        session.loginToken = preferences.getString("token", null);
        session.userName = preferences.getString("user_name", null);
        session.userId = preferences.getString("user_id", null);
    }

    public ForumClient.ActionResult signIn(long moduleId, String userName, String password) throws Exception {
        // login takes the user name and password as positional parameters.
        ForumClient.ActionResult result = getClient(moduleId).action("login", userName, password);
        if (result.success) {
            Map<String, Object> answer = (Map<String, Object>) result.data;
            // The server's token, username and user_id fields are saved under the keys
            // loadLoginToken reads, which it does on the next line.
            getPreferences(moduleId).edit().putString("token", (String) answer.get("token"))
                    .putString("user_name", (String) answer.get("username"))
                    .putString("user_id", (String) answer.get("user_id")).commit();
            loadLoginToken(moduleId);
            // The cached subscribed forums belonged to the previous user, so they are dropped and
            // the next syncSubscribedForums fetches them again.
            clearSubscriptionCache(moduleId);
        }
        return result;
    }

    /**
     * mode "TOP" gives the pinned topics, "ANN" the announcements and "" the others.
     */
    public List<TopicInfo> getTopics(long moduleId, String forumId, int page, int size, String mode) throws Exception {
        // forumId, page, size and mode go out as positional parameters of get_topics.
        return getClient(moduleId).getTopics("get_topics", forumId, page, size, mode);
    }

    public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int size) throws Exception {
        return getClient(moduleId).getTopics("get_subscribed_topics", page, size);
    }

    /**
     * Fetches the subscribed forums unless cached, and the forum tree if not yet known, so that
     * getForum finds a tapped forum.
     */
    public void syncSubscribedForums(long moduleId) throws Exception {
        // A cached list skips all requests, even when it is empty; only a missing entry (null)
        // leads to a fetch.
        if (subscribedForums.get(moduleId) != null) return;
        ForumClient client = getClient(moduleId);
        // The tree is fetched only while empty, so one already loaded by loadForums is reused.
        if (getSession(moduleId).forums.isEmpty()) getSession(moduleId).forums = client.getForums("get_forums");
        subscribedForums.put(moduleId, client.getForums("get_subscribed_forums"));
    }

    public List<ForumInfo> getSubscribedForums(long moduleId) {
        // Null until syncSubscribedForums has run for the module, or after clearSubscriptionCache.
        return subscribedForums.get(moduleId);
    }

    public void clearSubscriptionCache(long moduleId) {
        subscribedForums.remove(moduleId);
    }

    public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int size, String userName, String userId) throws Exception {
        // A null userId goes out as an empty string.
        return getClient(moduleId).getTopics("get_participated_topics", page, size, userId == null ? "" : userId);
    }

    public List<TopicInfo> getUnreadTopics(long moduleId, int page, int size) throws Exception {
        return getClient(moduleId).getTopics("get_unread_topics", page, size);
    }

    public List<TopicInfo> getTimelineTopics(long moduleId, int page, int size) throws Exception {
        return getClient(moduleId).getTopics("get_latest_topics", page, size);
    }

    public ForumClient.ListResult getStartedTopics(long moduleId, String userName, String userId) throws Exception {
        // Nulls become empty strings, so both positional parameters are sent.
        return getClient(moduleId).getListResult("get_user_topics", userName == null ? "" : userName, userId == null ? "" : userId);
    }

    public ForumClient.ListResult getRepliedTopics(long moduleId, String userName, String userId) throws Exception {
        return getClient(moduleId).getListResult("get_user_replies", userName == null ? "" : userName, userId == null ? "" : userId);
    }

    public List<TopicInfo> searchTopics(long moduleId, int page, int size, String query) throws Exception {
        // Here the query comes before page and size, unlike the other list calls.
        return getClient(moduleId).getTopics("search_topics", query, page, size);
    }

    public ForumClient.ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return getClient(moduleId).action("subscribe_topic", topicId);
    }

    public ForumClient.ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return getClient(moduleId).action("unsubscribe_topic", topicId);
    }

    public ServiceResult<ConversationList> getConversations(long moduleId, int page, int size) throws Exception {
        return getClient(moduleId).getConversations(page, size);
    }

    public ForumClient.ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        return getClient(moduleId).action("new_topic", forumId, subject, body);
    }

    public ForumClient.ActionResult newConversation(long moduleId, String recipient, String subject, String body) throws Exception {
        // Recipient, subject and body are sent in that order; an unknown recipient comes back as
        // an unsuccessful result carrying the server's message, "No such user" in the tests.
        return getClient(moduleId).action("new_conversation", recipient, subject, body);
    }
}
