/*
 * One topic as toTopics maps it from a server struct; any field toTopics leaves unset keeps its
 * default of false, zero or null.
 */
package app.data.model;

import java.util.Date;

public class TopicInfo {
    public String forumId, topicId, title, authorName, authorDisplayName, authorLoginName, shortContent, avatarUrl, parentForumName, prefix;
    public boolean isSticky, isAnnouncement, isClosed, isDeleted, isUnread, isSubscribed, showForumName, isApproved, canRename, canMove, canClose, canStick;
    public int replyCount, viewCount, likeCount;
    public Date lastReplyTime, postTime;
}
