package app.api;

/**
 * Stand-in for the forum's outside sign-in client, which can't be had here. It only keeps the
 * addresses it was set up with; user name and password are checked by the forum server itself.
 */
public class SignInClient {
    public String authUrl;
    public String callbackUrl;

    public SignInClient(String authUrl, String callbackUrl) {
        this.authUrl = authUrl;
        this.callbackUrl = callbackUrl;
    }
}
