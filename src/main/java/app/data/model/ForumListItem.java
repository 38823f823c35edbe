package app.data.model;

import java.util.Date;

/**
 * A row of the topic list: a forum (Subscribed mode) or a topic.
 */
public class ForumListItem {
    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String forumId, forumTitle, forumDescription, forumLogoUrl;
    public String topicId, title, authorName, authorDisplayName, authorLoginName, shortContent, avatarUrl, parentForumName, prefix;
    public boolean isSticky, isAnnouncement, isClosed, isDeleted, isUnread, isSubscribed, showForumName, isApproved, canRename, canMove, canClose, canStick;
    public int replyCount, viewCount, likeCount;
    public Date lastReplyTime, postTime;
}
