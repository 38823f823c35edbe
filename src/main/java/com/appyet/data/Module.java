package com.appyet.data;

/**
 * A module of the app; a forum module's url is the forum's address.
 */
public class Module {
    public long id;
    public String name;
    public String url;
}
