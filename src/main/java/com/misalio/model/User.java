/*
 * Parse user subclass mapped to the built-in _User class; isLoggedIn is true whenever a current
 * user is cached.
 */
package com.misalio.model;

import com.parse.ParseClassName;
import com.parse.ParseUser;

@ParseClassName("_User")
public class User extends ParseUser {

    public static boolean isLoggedIn() {
        return getCurrent() != null;
    }
    public static User getCurrent() {
        return (User) getCurrentUser();
    }
}
