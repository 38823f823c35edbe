package app.data.model;

public class ForumInfo {
    public String forumId;
    /**
     * "-1" for a forum at the top level.
     */
    public String parentId;
    public String title;
    public String description;
    public String logoUrl;
    public boolean isCategory;
    public boolean isUnread;
}
