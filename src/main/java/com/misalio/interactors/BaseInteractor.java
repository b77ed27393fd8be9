/*
 * Base for interactors that hold a typed callback contract and the shared ParseDataManager
 * singleton; subclasses report results through the contract.
 */
package com.misalio.interactors;

import com.misalio.ParseDataManager;
import com.misalio.interactors.contracts.BaseInteractorContract;

public class BaseInteractor<C extends BaseInteractorContract>{
    C contract;
    ParseDataManager dataManager;

    BaseInteractor(C contract) {
        this.contract = contract;
        dataManager = ParseDataManager.getInstance();
    }

    public void dispose() {
        // dispose subscription if needed
    }

    /**
     * Nulls both references. Subclass callbacks check the contract for null, so any result
     * arriving after this is dropped.
     */
    public void destroy() {
        contract = null;
        dataManager = null;
    }
}
