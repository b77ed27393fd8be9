package com.misalio.model;

/**
 * filter is package-private, so only subclasses in this package can implement it.
 */
public abstract class EventFilterObservable {
    /**
     * Method called when new event arrives to characteristic notification
     *
     * @param event event data
     */
    abstract void filter(byte[] event);
}
