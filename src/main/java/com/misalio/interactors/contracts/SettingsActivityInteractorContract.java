/*
 * Callbacks SettingsActivityInteractor uses to report photo upload results, unpairing results and
 * their failures.
 */
package com.misalio.interactors.contracts;

import com.parse.ParseFile;

public interface SettingsActivityInteractorContract extends BaseInteractorContract {
    void onUpdatePhotoFailed();
    void onUnpairCompleted();
    void onUnpairFailed(Throwable t);
    void onPhotoUpdated(ParseFile photo);
}
