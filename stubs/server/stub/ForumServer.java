/*
 * Builds an in-memory forum from a resource file and serves it over XML-RPC on the loopback
 * address. start loads the data and routes every method name to answer, which shares the instance
 * lock with reset. answer reads the token from the first parameter and handles guest-allowed calls
 * in its first switch. Member calls go to a second switch, which refuses them when the token is
 * unknown. Most topic lists are sorted by latest activity and, like conversations, sliced by page
 * and size parameters through page. Read and subscription state is kept as sets of a user id and
 * an item id joined by a colon.
 */
package stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Stand-in for the remote forum server, which can't be had here: a small in-memory forum that
 * answers the app's XML-RPC calls (app.api.ForumClient) on this machine only. Its state is loaded
 * from forum-data.txt and changed in memory by the calls; reset() loads it again.
 * Every call takes the login token first ("" for a guest) and answers a struct with "result" and,
 * when it refuses, "result_text".
 */
public class ForumServer {
    static class User { String id, name, password; }
    static class Forum { String id, parent, title, description; boolean category; }
    static class Topic { String id, forum, author, title, kind, content; boolean closed; int views, likes, time, lastTime; List<String> repliers = new ArrayList<>(); }
    static class Conv { String id, from, to, title; int time; }

    Map<String, Object> config;
    Map<String, User> users;
    List<Forum> forums;
    List<Topic> topics;
    List<Conv> convs;
    Set<String> read, subTopics, subForums;
    Map<String, User> tokens;
    WebServer webServer;

    public static ForumServer start(int port) throws Exception {
        ForumServer server = new ForumServer();
        server.reset();
        server.webServer = new WebServer(port, InetAddress.getLoopbackAddress());
        server.webServer.getXmlRpcServer().setHandlerMapping(name -> (XmlRpcHandler) request -> server.answer(request));
        server.webServer.start();
        return server;
    }

    public void stop() {
        webServer.shutdown();
    }

    public synchronized void reset() throws Exception {
        config = new HashMap<>(); users = new LinkedHashMap<>(); forums = new ArrayList<>(); topics = new ArrayList<>();
        convs = new ArrayList<>(); read = new HashSet<>(); subTopics = new HashSet<>(); subForums = new HashSet<>(); tokens = new HashMap<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(ForumServer.class.getResourceAsStream("/forum-data.txt"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "config": config.put(f[1], Boolean.valueOf(f[2])); break;
                case "user": { User u = new User(); u.id = f[1]; u.name = f[2]; u.password = f[3]; users.put(u.id, u); break; }
                case "forum": { Forum o = new Forum(); o.id = f[1]; o.parent = f[2]; o.title = f[3]; o.description = f[4]; o.category = f[5].equals("1"); forums.add(o); break; }
                case "topic": {
                    Topic t = new Topic(); t.id = f[1]; t.forum = f[2]; t.author = f[3]; t.title = f[4]; t.kind = f[5]; t.closed = f[6].equals("1");
                    t.views = Integer.parseInt(f[7]); t.likes = Integer.parseInt(f[8]); t.time = t.lastTime = seconds(f[9]); t.content = f[10]; topics.add(t); break;
                }
                case "reply": { Topic t = topic(f[1]); t.repliers.add(f[2]); t.lastTime = Math.max(t.lastTime, seconds(f[3])); break; }
                case "read": read.add(f[1] + ":" + f[2]); break;
                case "subtopic": subTopics.add(f[1] + ":" + f[2]); break;
                case "subforum": subForums.add(f[1] + ":" + f[2]); break;
                case "conv": { Conv c = new Conv(); c.id = f[1]; c.from = f[2]; c.to = f[3]; c.time = seconds(f[4]); c.title = f[5]; convs.add(c); break; }
            }
        }
    }

    static int seconds(String time) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return (int) (format.parse(time).getTime() / 1000);
    }

    Topic topic(String id) {
        for (Topic t : topics) if (t.id.equals(id)) return t;
        return null;
    }

    User userNamed(String name) {
        for (User u : users.values()) if (u.name.equalsIgnoreCase(name)) return u;
        return null;
    }

    synchronized Object answer(XmlRpcRequest request) throws XmlRpcException {
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) p[i] = request.getParameter(i);
        User me = tokens.get((String) p[0]);
        String method = request.getMethodName();
        switch (method) {
            case "get_config": return ok(new HashMap<>(config));
            case "get_forums": return forumList(f -> true, me);
            case "get_latest_topics": return topicList(t -> true, p, 1, me);
            case "get_topics": {
                String kind = p[4].toString().isEmpty() ? "N" : p[4].toString();
                return topicList(t -> t.forum.equals(p[1]) && t.kind.equals(kind), p, 2, me);
            }
            case "search_topics": {
                String[] words = p[1].toString().toLowerCase(Locale.ROOT).split("\\s+");
                return topicList(t -> {
                    for (String w : words) if (!(t.title + " " + t.content).toLowerCase(Locale.ROOT).contains(w)) return false;
                    return true;
                }, p, 2, me);
            }
            case "get_user_topics":
            case "get_user_replies": {
                User u = users.containsKey(p[2]) ? users.get(p[2]) : userNamed(p[1].toString());
                if (u == null) return refuse("No such user");
                Predicate<Topic> by = method.equals("get_user_topics") ? t -> t.author.equals(u.id) : t -> t.repliers.contains(u.id);
                return topicList(by, null, 0, me);
            }
            case "login": {
                User u = userNamed(p[1].toString());
                if (u == null || !u.password.equals(p[2])) return refuse("Wrong user name or password");
                String token = UUID.randomUUID().toString();
                tokens.put(token, u);
                Map<String, Object> r = ok(new HashMap<>());
                r.put("token", token); r.put("user_id", u.id); r.put("username", u.name);
                return r;
            }
        }
        // The rest is for members only.
        if (me == null) return refuse("Please sign in first");
        switch (method) {
            case "get_subscribed_topics": return topicList(t -> subTopics.contains(me.id + ":" + t.id), p, 1, me);
            case "get_subscribed_forums": return forumList(f -> subForums.contains(me.id + ":" + f.id), me);
            case "get_unread_topics": return topicList(t -> !read.contains(me.id + ":" + t.id), p, 1, me);
            case "get_participated_topics": {
                String id = p[3].toString().isEmpty() ? me.id : p[3].toString();
                return topicList(t -> t.author.equals(id) || t.repliers.contains(id), p, 1, me);
            }
            case "subscribe_topic":
            case "unsubscribe_topic": {
                if (topic(p[1].toString()) == null) return refuse("No such topic");
                if (method.equals("subscribe_topic")) subTopics.add(me.id + ":" + p[1]); else subTopics.remove(me.id + ":" + p[1]);
                return ok(new HashMap<>());
            }
            case "get_conversations": {
                List<Object> list = new ArrayList<>();
                List<Conv> mine = new ArrayList<>();
                for (Conv c : convs) if (c.from.equals(me.id) || c.to.equals(me.id)) mine.add(0, c); // the latest sent first among equal times
                mine.sort(Comparator.comparingInt((Conv c) -> c.time).reversed());
                for (Conv c : page(mine, p, 1)) {
                    Map<String, Object> participants = new HashMap<>();
                    for (String id : new String[]{c.from, c.to}) {
                        Map<String, Object> user = new HashMap<>();
                        user.put("username", users.get(id).name.getBytes(StandardCharsets.UTF_8));
                        participants.put(id, user);
                    }
                    Map<String, Object> m = new HashMap<>();
                    m.put("conv_id", c.id); m.put("title", c.title); m.put("author_id", c.from); m.put("time", c.time); m.put("participants", participants);
                    list.add(m);
                }
                Map<String, Object> r = ok(new HashMap<>());
                r.put("conversations", list);
                return r;
            }
            case "new_topic": {
                if (p[2].toString().trim().isEmpty()) return refuse("The subject is empty");
                Topic t = new Topic(); t.id = String.valueOf(topics.size() + 1); t.forum = p[1].toString(); t.author = me.id; t.title = p[2].toString();
                t.content = p[3].toString(); t.kind = "N"; t.time = t.lastTime = (int) (System.currentTimeMillis() / 1000);
                topics.add(t);
                Map<String, Object> r = ok(new HashMap<>());
                r.put("topic_id", t.id);
                return r;
            }
            case "new_conversation": {
                User to = userNamed(p[1].toString());
                if (to == null) return refuse("No such user");
                if (p[2].toString().trim().isEmpty()) return refuse("The subject is empty");
                Conv c = new Conv(); c.id = String.valueOf(convs.size() + 1); c.from = me.id; c.to = to.id; c.title = p[2].toString();
                c.time = (int) (System.currentTimeMillis() / 1000);
                convs.add(c);
                return ok(new HashMap<>());
            }
        }
        throw new XmlRpcException("No such method: " + method);
    }

    /**
     * The newest first; page and size are the parameters at index pageAt and pageAt + 1 (all when
     * params is null).
     */
    Map<String, Object> topicList(Predicate<Topic> filter, Object[] params, int pageAt, User me) {
        List<Topic> found = new ArrayList<>();
        for (Topic t : topics) if (filter.test(t)) found.add(t);
        found.sort(Comparator.comparingInt((Topic t) -> t.lastTime).reversed());
        List<Object> list = new ArrayList<>();
        for (Topic t : params == null ? found : page(found, params, pageAt)) {
            Map<String, Object> m = new HashMap<>();
            m.put("topic_id", t.id); m.put("forum_id", t.forum); m.put("title", t.title); m.put("author_name", users.get(t.author).name);
            m.put("short_content", t.content); m.put("is_closed", t.closed); m.put("reply_count", t.repliers.size()); m.put("view_count", t.views);
            m.put("like_count", t.likes); m.put("post_time", t.time); m.put("last_reply_time", t.repliers.isEmpty() ? 0 : t.lastTime);
            m.put("new_post", me != null && !read.contains(me.id + ":" + t.id));
            m.put("is_subscribed", me != null && subTopics.contains(me.id + ":" + t.id));
            list.add(m);
        }
        Map<String, Object> r = ok(new HashMap<>());
        r.put("topics", list);
        return r;
    }

    Map<String, Object> forumList(Predicate<Forum> filter, User me) {
        List<Object> list = new ArrayList<>();
        for (Forum f : forums) {
            if (!filter.test(f)) continue;
            boolean unread = false;
            for (Topic t : topics) if (me != null && t.forum.equals(f.id) && !read.contains(me.id + ":" + t.id)) unread = true;
            Map<String, Object> m = new HashMap<>();
            m.put("forum_id", f.id); m.put("parent_id", f.parent); m.put("title", f.title); m.put("description", f.description);
            m.put("is_category", f.category); m.put("logo_url", ""); m.put("new_post", unread);
            list.add(m);
        }
        Map<String, Object> r = ok(new HashMap<>());
        r.put("forums", list);
        return r;
    }

    static <T> List<T> page(List<T> all, Object[] params, int pageAt) {
        int page = (Integer) params[pageAt], size = (Integer) params[pageAt + 1];
        return all.subList(Math.min(all.size(), page * size), Math.min(all.size(), (page + 1) * size));
    }

    static Map<String, Object> ok(Map<String, Object> r) {
        r.put("result", true);
        return r;
    }

    static Map<String, Object> refuse(String message) {
        Map<String, Object> r = new HashMap<>();
        r.put("result", false);
        r.put("result_text", message);
        return r;
    }
}
