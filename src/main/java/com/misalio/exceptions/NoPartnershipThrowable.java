package com.misalio.exceptions;

/**
 * Exception
 * thrown when user has no partnership
 */
public class NoPartnershipThrowable extends NoPartnerThrowable{

    /**
     * Inherits the parent constructor, so creating it also clears cached partner data.
     */
    @Override
    public String getMessage() {
        return "User has no partnership!";
    }
}
