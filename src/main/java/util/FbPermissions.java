/*
 * Maps each Facebook graph permission to the scope string sent in a permission request, and builds
 * lists of those strings for requests.
 */
package util;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Represents the Facebook permission to query social graph.
 */
public enum FbPermissions {
    USER_SUBSCRIPTIONS("user_subscriptions"),
    FRIENDS_SUBSCRIPTIONS("friends_subscriptions"),
    READ_STREAM("read_stream"),
    USER_LIKES("user_likes"),
    FRIENDS_LIKES("friends_likes");

    /**
     * Exact scope string Facebook expects, set once by the constructor.
     */
    private String permission;


    private FbPermissions(String permission) {
        this.permission = permission;
    }

    public String asString() {
        return permission;
    }

    /**
     * Builds a new mutable list of all five scope strings on each call, so a caller can change it
     * without affecting later callers.
     */
    public static List<String> requiredPermissionListOfString() {
        return Lists.newArrayList(USER_SUBSCRIPTIONS.asString(), FRIENDS_SUBSCRIPTIONS.asString(), USER_LIKES.asString(), FRIENDS_LIKES.asString(), READ_STREAM.asString());
    }

    /**
     * Return the permission List including optional permission
     */
    public static List<String> permissionListOfStringIncludeOptional() {
       return Lists.newArrayList(USER_SUBSCRIPTIONS.asString(), FRIENDS_SUBSCRIPTIONS.asString(), USER_LIKES.asString(), FRIENDS_LIKES.asString(), READ_STREAM.asString());
    }


}
