/*
 * Error callback shared by all interactor contracts, since BaseInteractor requires its contract
 * type to extend it.
 */
package com.misalio.interactors.contracts;

public interface BaseInteractorContract {
    void onError(Throwable t);
}
