/*
 * Callbacks MainActivityInteractor uses to report a partner profile, from either a refresh or a
 * plain fetch.
 */
package com.misalio.interactors.contracts;

import com.misalio.model.Profile;

public interface MainActivityInteractorContract extends BaseInteractorContract{
    void onRefreshed(Profile partnerProfile);
    void onPartnerProfileReceived(Profile partnerProfile);
}
