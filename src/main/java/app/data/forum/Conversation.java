package app.data.forum;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
    public String id;
    public String title;
    /**
     * The starter's user id, a key of participants.
     */
    public String author;
    public Date time;
    /**
     * User id to a map with "username" (bytes) and an optional "icon_url", as the server sends it.
     */
    public HashMap participants;
}
