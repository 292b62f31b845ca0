package com.galbeto.kafe.Models;

/**
 * One row of a likes list: the user, whose likeDate and distance come with the list.
 */
public class LikeItem {

    private User user;

    public LikeItem(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
