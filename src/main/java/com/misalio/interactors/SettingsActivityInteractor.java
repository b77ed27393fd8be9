/*
 * Carries out settings-screen actions through ParseDataManager: unpairing, photo upload, and name
 * and development-mode changes. It reports outcomes to the contract. Only unpairing sets explicit
 * schedulers; the other actions run wherever ParseDataManager's observables and callbacks deliver.
 * Every callback checks the contract for null, so nothing is delivered after destroy.
 */
package com.misalio.interactors;

import android.graphics.Bitmap;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;
import com.misalio.ParseDataManager;
import com.misalio.interactors.contracts.SettingsActivityInteractorContract;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingsActivityInteractor extends BaseInteractor<SettingsActivityInteractorContract>{
    public SettingsActivityInteractor(SettingsActivityInteractorContract contract) {
        super(contract);
    }

    /**
     * Work runs on the io scheduler and results are observed on the Android main thread, so
     * contract callbacks can touch views.
     */
    public void unpairPartners() {
        ParseDataManager.getInstance().unpairPartners()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUnpairCompleted, this::onUnpairFailed);
    }

    /**
     * Uses a Parse SaveCallback instead of an observable; a null ParseException means the upload
     * succeeded.
     */
    public void updateProfilePhoto(final Bitmap bitmap) {
        ParseDataManager.getInstance().uploadPhoto(bitmap, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (contract != null) {
                    // After a successful upload the user profile is fetched again and its photo is
                    // passed on. The contract therefore receives the stored ParseFile rather than
                    // the local bitmap.
                    if (e == null) {
                        ParseDataManager.getInstance().getUserProfile()
                                .subscribe(userProfile -> onPhotoUpdated(userProfile.getPhoto()),
                                        SettingsActivityInteractor.this::onError);
                    } else {
                        contract.onUpdatePhotoFailed();
                    }
                }
            }
        });
    }

    /**
     * Only a failure to fetch the profile reaches the contract; the outcome of saveInBackground is
     * not passed on.
     */
    public void changeDevelopmentMode(boolean state) {
        ParseDataManager.getInstance().getUserProfile()
                .subscribe(profile -> profile.setDevelopmentMode(state).saveInBackground(),
                this::onError);
    }

    /**
     * Follows the same pattern as changeDevelopmentMode: the setter returns the profile, which is
     * then saved in the background with no result callback.
     */
    public void updateProfileName(String newName) {
        ParseDataManager.getInstance().getUserProfile()
                .subscribe(profile -> profile.setName(newName).saveInBackground(),
                this::onError);
    }

    private void onUnpairCompleted() {
        if (contract != null) {
            contract.onUnpairCompleted();
        }
    }

    private void onUnpairFailed(Throwable t){
        if (contract != null) {
            contract.onUnpairFailed(t);
        }
    }

    private void onPhotoUpdated(ParseFile photo) {
        if (contract != null) {
            contract.onPhotoUpdated(photo);
        }
    }

    private void onError(Throwable t) {
        if (contract != null) {
            contract.onError(t);
        }
    }
}
