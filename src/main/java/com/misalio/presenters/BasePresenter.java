/*
 * Base for presenters that hold a view contract and an interactor; subclasses supply the
 * interactor by overriding getInteractor.
 */
package com.misalio.presenters;

import com.misalio.interactors.BaseInteractor;
import com.misalio.presenters.contracts.BasePresenterContract;

public abstract class BasePresenter<C extends BasePresenterContract, I extends BaseInteractor> {

    C contract;
    I interactor;

    BasePresenter(C contract) {
        this.contract = contract;
        // getInteractor runs inside this constructor, before subclass fields are initialised, so
        // overrides must not rely on subclass state. The default returns null.
        this.interactor = getInteractor();
    }

    public I getInteractor() {
        return null;
    }

    public void init() {
        // do nothing
    }

    public void dispose() {
        if (interactor != null) {
            interactor.dispose();
        }
    }

    /**
     * Nulls both references after tearing down the interactor, so subclasses must guard against a
     * null contract afterwards.
     */
    public void destroy() {
        if (interactor != null) {
            interactor.destroy();
        }
        contract = null;
        interactor = null;
    }
}
