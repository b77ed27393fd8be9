/*
 * Base view contract declaring the error callback the other contracts inherit.
 */
package com.misalio.presenters.contracts;

public interface BasePresenterContract {
    void onError(Throwable e);
}
