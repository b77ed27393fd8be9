/*
 * Forwards the main screen's partner-profile requests to ParseDataManager and passes each result
 * or error to the contract. A result is dropped if destroy has already cleared the contract.
 */
package com.misalio.interactors;

import com.misalio.interactors.contracts.MainActivityInteractorContract;
import com.misalio.model.Profile;

public class MainActivityInteractor extends BaseInteractor<MainActivityInteractorContract>{
    public MainActivityInteractor(MainActivityInteractorContract contract) {
        super(contract);
    }

    /**
     * No scheduler is set here, so results arrive on whatever thread the data manager's observable
     * emits on.
     */
    public void getPartnerProfile() {
        dataManager.updatePartnerProfile()
                .subscribe(this::onPartnerProfileReceived, this::onError);
    }

    /**
     * Uses getPartnerProfile(true) rather than updatePartnerProfile, and reports success through
     * onRefreshed instead of onPartnerProfileReceived.
     */
    public void refreshUserAndPartnership() {
        dataManager.getPartnerProfile(true)
                .subscribe(this::onRefreshed, this::onError);
    }

    private void onRefreshed(Profile partnerProfile) {
        if (contract != null) {
            contract.onRefreshed(partnerProfile);
        }
    }

    private void onError(Throwable t) {
        if (contract != null) {
            contract.onError(t);
        }
    }

    private void onPartnerProfileReceived(Profile partnerProfile) {
        if (contract != null) {
            contract.onPartnerProfileReceived(partnerProfile);
        }
    }
}
