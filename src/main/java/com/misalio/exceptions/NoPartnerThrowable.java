package com.misalio.exceptions;

import com.misalio.ParseDataManager;

/**
 * Exception thrown when profile has no partner
 */
public class NoPartnerThrowable extends Throwable{

    /**
     * Constructing this has a side effect: cached partner profile and partnership are cleared.
     */
    public NoPartnerThrowable() {
        // Clear cached partner data
        ParseDataManager.getInstance().setPartnerProfile(null);
        ParseDataManager.getInstance().setPartnership(null);
    }

    @Override
    public String getMessage() {
        return "User has no partner!";
    }
}
