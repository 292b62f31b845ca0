package com.galbeto.kafe.Models;

/**
 * One row of a visitors list: the user, whose viewDate and distance come with the list.
 */
public class VisitorItem {

    private User user;

    public VisitorItem(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
