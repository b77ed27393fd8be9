package com.misalio.exceptions;

/**
 * Exception thrown when there is no profile for given user
 */
public class NoProfileThrowable extends Throwable {
    /**
     * Extends Throwable, so catch (Exception) blocks miss it.
     */
    @Override
    public String getMessage() {
        return "No profile found for given user!";
    }
}
