package com.appyet.manager;

import app.data.forum.Conversation;
import app.data.model.ForumListItem;

/**
 * What the forum screens selected last, for the screen they open next.
 */
public class ForumState {
    public ForumListItem selectedItem;
    public Conversation selectedConversation;
}
