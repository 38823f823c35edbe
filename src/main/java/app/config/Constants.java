/*
 * Holds the topic list modes and screen types that screens share.
 */
package app.config;

public class Constants {
    public enum DisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    public enum ScreenType {
        FeedArticleView
    }
}
