/*
 * Event carrying an online flag; the presenter forwards it to the view's user connection
 * indicator.
 */
package com.misalio.model;

public class UserStatusEvent {

    private boolean online;

    public UserStatusEvent(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }
}
