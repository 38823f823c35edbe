package app.data.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One forum module's connection: its address, the forum's config, the signed-in user and the
 * forum tree once loaded.
 */
public class ForumSession {
    public long moduleId;
    public String url;
    public Map<String, Object> forumConfig;
    public String loginToken;
    public String userName;
    public String userId;
    public List<ForumInfo> forums = new ArrayList<ForumInfo>();

    public boolean isLoggedIn() {
        return loginToken != null;
    }

    public boolean supportsUnread() {
        return forumConfig != null && Boolean.TRUE.equals(forumConfig.get("unread"));
    }

    public boolean allowsGuestSearch() {
        return forumConfig != null && Boolean.TRUE.equals(forumConfig.get("guest_search"));
    }
}
