/*
 * Wraps a forum module's XML-RPC endpoint in typed results. call puts the session's current login
 * token before the request's parameters and turns the answer struct into a ServiceResult. require,
 * getTopics and getForums build on call and throw when the server refuses. getListResult, action
 * and getConversations instead hand the refusal back through status. toTopics, toForums and toDate
 * map the server's structs and second counts into model objects, and loginToken is read again on
 * every call, so a token set on the session later goes out with the next request.
 */
package app.api;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.forum.Conversation;
import app.data.forum.ConversationList;
import app.data.model.ForumInfo;
import app.data.model.ForumSession;
import app.data.model.TopicInfo;
import app.service.result.ServiceResult;
import de.timroes.axmlrpc.XMLRPCClient;

/**
 * Speaks XML-RPC with a module's forum at {session.url}xmlrpc. Every call sends the session's
 * login token first ("" for a guest); the answer is a struct whose "result" and "result_text" tell
 * whether the server did it and, if not, why.
 */
public class ForumClient {
    /**
     * Carries a call's status with the whole answer struct as data, as action fills it.
     */
    public static class ActionResult extends ServiceResult<Object> {
    }

    /**
     * Carries the topics of a list call; data stays null when the server refuses, because
     * getListResult parses only on success.
     */
    public static class ListResult extends ServiceResult<List<TopicInfo>> {
    }

    public ForumSession session;
    /**
     * The endpoint is fixed at construction from session.url, so changing the url afterwards does
     * not move this client.
     */
    public XMLRPCClient client;

    public ForumClient(ForumSession session) throws IOException {
        this.session = session;
        // The server writes strings without a <string> tag.
        client = new XMLRPCClient(new URL(session.url + "xmlrpc"), XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
    }

    /**
     * The topic's web address on the session's forum.
     */
    public static String buildTopicUrl(ForumSession session, String topicId, String title, String forumId, boolean isAnnouncement) {
        return session.url + "viewtopic?f=" + forumId + "&t=" + topicId;
    }

    /**
     * The caller's params are shifted one slot right behind the token: call("get_conversations",
     * 1, 20) sends ["tok", 1, 20], or ["", 1, 20] without a token. success is true only for a
     * Boolean TRUE "result", so a missing key counts as a refusal. data keeps the whole struct in
     * both cases.
     */
    public ServiceResult<Map<String, Object>> call(String method, Object... params) throws Exception {
        Object[] args = new Object[params.length + 1];
        args[0] = session.loginToken == null ? "" : session.loginToken;
        System.arraycopy(params, 0, args, 1, params.length);
        Map<String, Object> answer = (Map<String, Object>) client.call(method, args);
        ServiceResult<Map<String, Object>> result = new ServiceResult<Map<String, Object>>();
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = (String) answer.get("result_text");
        result.data = answer;
        return result;
    }

    /**
     * The struct of a call the server did; a refusal throws with the server's message.
     */
    public Map<String, Object> require(String method, Object... params) throws Exception {
        ServiceResult<Map<String, Object>> result = call(method, params);
        if (!result.success) throw new IOException(result.message);
        return result.data;
    }

    /**
     * Unlike getListResult, a refusal throws here; the topics come from the answer's "topics"
     * array.
     */
    public List<TopicInfo> getTopics(String method, Object... params) throws Exception {
        return toTopics(require(method, params).get("topics"));
    }

    /**
     * status copies success and message, and "topics" is parsed only on success, so a refused
     * answer that lacks that key is never read.
     */
    public ListResult getListResult(String method, Object... params) throws Exception {
        ServiceResult<Map<String, Object>> result = call(method, params);
        ListResult list = status(new ListResult(), result);
        if (result.success) list.data = toTopics(result.data.get("topics"));
        return list;
    }

    /**
     * The whole answer stays as data even on a refusal, so callers can still read any extra keys
     * the server sent.
     */
    public ActionResult action(String method, Object... params) throws Exception {
        ServiceResult<Map<String, Object>> result = call(method, params);
        ActionResult action = status(new ActionResult(), result);
        action.data = result.data;
        return action;
    }

    /**
     * Only the token is sent, with no further params; a refusal throws with the server's message.
     */
    public List<ForumInfo> getForums(String method) throws Exception {
        return toForums(require(method).get("forums"));
    }

    /**
     * page and size follow the token as the method's two params. On a refusal data stays null. On
     * success each struct of "conversations" becomes a Conversation, in the server's order.
     */
    public ServiceResult<ConversationList> getConversations(int page, int size) throws Exception {
        ServiceResult<Map<String, Object>> result = call("get_conversations", page, size);
        ServiceResult<ConversationList> list = status(new ServiceResult<ConversationList>(), result);
        if (!result.success) return list;
        list.data = new ConversationList();
        list.data.conversations = new ArrayList<Conversation>();
        for (Object o : (Object[]) result.data.get("conversations")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Conversation c = new Conversation();
            c.id = (String) m.get("conv_id");
            c.title = (String) m.get("title");
            c.author = (String) m.get("author_id");
            c.time = toDate(m.get("time"));
            c.participants = (HashMap) m.get("participants");
            list.data.conversations.add(c);
        }
        return list;
    }

    /**
     * Copies only success and message and returns target, so a typed subclass can be filled in one
     * expression; data is left to the caller.
     */
    public static <R extends ServiceResult<?>> R status(R target, ServiceResult<?> from) {
        target.success = from.success;
        target.message = from.message;
        return target;
    }

    /**
     * Maps each struct of the array in order. The flags are true only for a Boolean TRUE value, so
     * a missing key reads as false.
     */
    public static List<ForumInfo> toForums(Object array) {
        List<ForumInfo> forums = new ArrayList<ForumInfo>();
        for (Object o : (Object[]) array) {
            Map<String, Object> m = (Map<String, Object>) o;
            ForumInfo f = new ForumInfo();
            f.forumId = (String) m.get("forum_id");
            f.parentId = (String) m.get("parent_id");
            f.title = (String) m.get("title");
            f.description = (String) m.get("description");
            f.logoUrl = (String) m.get("logo_url");
            f.isCategory = Boolean.TRUE.equals(m.get("is_category"));
            f.isUnread = Boolean.TRUE.equals(m.get("new_post"));
            forums.add(f);
        }
        return forums;
    }

    /**
     * A mutable list, so that page 0 can put pinned and announced topics on top.
     */
    public static List<TopicInfo> toTopics(Object array) {
        List<TopicInfo> topics = new ArrayList<TopicInfo>();
        for (Object o : (Object[]) array) {
            Map<String, Object> m = (Map<String, Object>) o;
            TopicInfo t = new TopicInfo();
            t.topicId = (String) m.get("topic_id");
            t.forumId = (String) m.get("forum_id");
            t.title = (String) m.get("title");
            t.authorName = (String) m.get("author_name");
            t.shortContent = (String) m.get("short_content");
            t.isClosed = Boolean.TRUE.equals(m.get("is_closed"));
            t.isUnread = Boolean.TRUE.equals(m.get("new_post"));
            t.isSubscribed = Boolean.TRUE.equals(m.get("is_subscribed"));
            // The counts arrive as Integer and are unboxed into the int fields.
            t.replyCount = (Integer) m.get("reply_count");
            t.viewCount = (Integer) m.get("view_count");
            t.likeCount = (Integer) m.get("like_count");
            t.postTime = toDate(m.get("post_time"));
            t.lastReplyTime = toDate(m.get("last_reply_time"));
            topics.add(t);
        }
        return topics;
    }

    /**
     * Times travel as seconds since 1970; 0 means none.
     */
    public static Date toDate(Object seconds) {
        // Multiplying by 1000L makes the product a long, because an int product would overflow
        // past about 2147483 seconds. For example, 1000000000 becomes 1000000000000 ms.
        int s = (Integer) seconds;
        return s == 0 ? null : new Date(s * 1000L);
    }
}
