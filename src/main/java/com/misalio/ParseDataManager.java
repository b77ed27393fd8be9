/*
 * Keeps the signed-in user's profile, partnership and partner profile in process-wide fields and
 * wraps Parse background calls in RxJava Singles and Completables. The getters form a chain:
 * getPartnerProfile needs getPartnership, which needs getUserProfile, and each level returns its
 * cached field unless asked to refresh. Pairing and unpairing change the cached objects locally,
 * then save them one after another. Login, sign-up, photo upload, heart-rate rows, push channels
 * and the last-online time all work on the cached user profile. logout clears the three fields so
 * that later getters fetch from the server again.
 */
package com.misalio;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.misalio.callbacks.CustomParseCallback;
import com.misalio.exceptions.NoPartnerThrowable;
import com.misalio.exceptions.NoPartnershipThrowable;
import com.misalio.exceptions.NoProfileThrowable;
import com.misalio.exceptions.MisaLioThrowable;
import com.misalio.model.Bpm;
import com.misalio.model.OAD;
import com.misalio.model.Partnership;
import com.misalio.model.Profile;
import com.misalio.model.User;
import com.misalio.model.UserStatusEvent;
import com.misalio.utils.RxBus;
import com.misalio.utils.TimeDateUtils;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import rx.Completable;
import rx.CompletableSubscriber;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ParseDataManager {

    /**
     * Created eagerly, so every caller shares the same three cached fields below.
     */
    private static final ParseDataManager INSTANCE = new ParseDataManager();

    public static ParseDataManager getInstance() {
        return INSTANCE;
    }

    private static final String TABLE_PROFILE = "Profile";

    /**
     * A null field means not loaded yet; logout sets all three back to null, and unpairing clears
     * partnerProfile and partnership.
     */
    private Profile userProfile;
    private Profile partnerProfile;
    private Partnership partnership;

    public Single<Profile> getUserProfile() {
        return getUserProfile(false);
    }

    /**
     * With refresh true the cache is bypassed and replaced. A successful fetch also subscribes the
     * installation to the channel "profile_" plus the profile's objectId. Any lookup failure
     * reaches the subscriber as NoProfileThrowable, and the original exception is dropped.
     */
    public Single<Profile> getUserProfile(boolean refresh) {
        return Single.<Profile>create(subscriber -> {
            if (userProfile != null && !refresh) {
                subscriber.onSuccess(userProfile);
            } else {
                getProfile(ParseUser.getCurrentUser(), new CustomParseCallback<>(profile -> {
                    setUserProfile(profile);
                    subscribeToPushNotificationChannel(profile.getObjectId());
                    subscriber.onSuccess(profile);
                }, e -> subscriber.onError(new NoProfileThrowable())));
            }
        }).compose(singleApiScheduler());
    }

    public void setUserProfile(Profile profile) {
        this.userProfile = profile;
    }

    public Single<Partnership> getPartnership() {
        return getPartnership(false);
    }

    /**
     * The refresh flag is passed down to getUserProfile, so a refresh reloads the user profile as
     * well. The profile holds only a pointer to its partnership, which fetchInBackground fills in.
     * A missing pointer and a failed fetch both end as NoPartnershipThrowable, while profile
     * errors pass through unchanged.
     */
    public Single<Partnership> getPartnership(boolean refresh) {
        return Single.<Partnership>create(subscriber -> {
            if (this.partnership != null && !refresh) {
                subscriber.onSuccess(partnership);
            } else {
                getUserProfile(refresh).subscribe(profile -> {
                    if (profile.getPartnership() != null) {
                        profile.getPartnership()
                                .fetchInBackground(new CustomParseCallback<Partnership>(partnership -> {
                                    setPartnership(partnership);
                                    subscriber.onSuccess(partnership);
                                }, e -> subscriber.onError(new NoPartnershipThrowable())));
                    } else {
                        subscriber.onError(new NoPartnershipThrowable());
                    }
                }, subscriber::onError);
            }
        }).compose(singleApiScheduler());
    }

    public void setPartnership(Partnership partnership) {
        this.partnership = partnership;
    }

    public Single<Profile> getPartnerProfile() {
        return getPartnerProfile(false);
    }

    /**
     * Reads the userProfile field to tell the two sides apart; getPartnership sets that field when
     * it loads the user profile. A partnership missing either side counts as having no partner.
     */
    public Single<Profile> getPartnerProfile(boolean refresh) {
        return Single.<Profile>create(subscriber -> {
            if (this.partnerProfile != null && !refresh) {
                subscriber.onSuccess(partnerProfile);
            } else {
                getPartnership(refresh).subscribe(partnership -> {
                    if (partnership.getProfile1() != null && partnership.getProfile2() != null) {
                        // The partner is whichever profile of the partnership is not the current user's
                        Profile partner = TextUtils.equals(partnership.getProfile1().getObjectId(), userProfile.getObjectId())
                                ? partnership.getProfile2()
                                : partnership.getProfile1();
                        partner.fetchInBackground(new CustomParseCallback<Profile>(profile -> {
                            setPartnerProfile(profile);
                            subscriber.onSuccess(profile);
                        }, e -> subscriber.onError(new NoPartnerThrowable())));
                    } else {
                        subscriber.onError(new NoPartnerThrowable());
                    }
                }, subscriber::onError);
            }
        }).compose(singleApiScheduler());
    }

    /**
     * Fetches the cached partner again to catch changes made on the partner's side. If the partner
     * no longer points to a partnership, for example after the partner unpaired, the result is
     * NoPartnerThrowable and the cache keeps the old value. Unlike the getters, this Single is not
     * composed with singleApiScheduler.
     */
    public Single<Profile> updatePartnerProfile() {
        return Single.create(subscriber -> {
            getPartnerProfile(false).subscribe(profile -> {
                profile.fetchInBackground(new CustomParseCallback<Profile>(updatedProfile -> {
                    if (updatedProfile.getPartnership() == null) {
                        subscriber.onError(new NoPartnerThrowable());
                    } else {
                        setPartnerProfile(updatedProfile);
                        subscriber.onSuccess(updatedProfile);
                    }
                }, e -> subscriber.onError(new NoPartnerThrowable())));
            }, subscriber::onError);
        });
    }

    public void setPartnerProfile(Profile profile) {
        this.partnerProfile = profile;
    }

    /**
     * The email is lowercased to match how registerWithEmail stores it. The Completable finishes
     * only after the user profile is cached, so callers can use the profile getters at once; a
     * missing profile arrives as NoProfileThrowable.
     */
    public Completable loginWithEmail(String email, String password) {
        return Completable
                .<Void>create(subscriber -> {
                    User.logInInBackground(email.toLowerCase(),
                            password,
                            (user, e) -> {
                                if (e == null) {
                                    getUserProfile().subscribe(profile -> subscriber.onCompleted(),
                                            subscriber::onError);
                                } else {
                                    subscriber.onError(e);
                                }
                            });
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The lowercased email serves as both username and email. After sign-up, createProfile saves
     * the profile and calls saveCallback itself; on sign-up failure saveCallback gets the error
     * directly.
     */
    public void registerWithEmail(String name, String email, String password, SaveCallback saveCallback) {
        email = email.toLowerCase();

        User user = new User();
        user.setEmail(email);
        user.setUsername(email);
        user.setPassword(password);
        user.signUpInBackground(e -> {
            if (e == null) {
                createProfile(name, saveCallback);
            } else {
                saveCallback.done(e);
            }
        });
    }

    public void resetPasswordWithEmail(String email, RequestPasswordResetCallback callback) {
        User.requestPasswordResetInBackground(email.toLowerCase(), callback);
    }

    /**
     * These checks run when the method is called, not on subscription, and the second one reads
     * userProfile. TextUtils.isEmpty also treats null as empty. The code is compared with the
     * user's own objectId, ignoring case.
     */
    public Completable pairPartners(String partnerCode) {
        return TextUtils.isEmpty(partnerCode)
                ? Completable.error(new MisaLioThrowable(R.string.error_no_partners_code))
                : TextUtils.equals(partnerCode.toUpperCase(), userProfile.getObjectId().toUpperCase())
                ? Completable.error(new MisaLioThrowable(R.string.error_cannot_marry_yourself))
                : Completable.<Void>create(subscriber -> {
                    fetchProfileWithCode(partnerCode).subscribe(profile -> {
                        connectWithProfile(profile, subscriber);
                    }, subscriber::onError);
                });
    }

    /**
     * A null profile means fetchProfileWithCode found no match. Statement order matters here:
     * createPartnership assigns the partnership field that the next two lines pass on, and all
     * three calls change the objects at once, while their saves start only on subscription. The
     * saves run in sequence: the partnership first, then the partner, then the user's own profile.
     * If one save fails, the later ones do not run. partnerProfile is cached only after the
     * partner's save succeeds.
     */
    private void connectWithProfile(Profile otherPersonProfile, CompletableSubscriber subscriber) {
        if (otherPersonProfile == null) {
            subscriber.onError(new MisaLioThrowable(R.string.error_no_user_with_that_invitation_code));
        } else if (otherPersonProfile.getPartnership() != null) {
            subscriber.onError(new MisaLioThrowable(R.string.error_user_already_have_a_partner));
        } else {
            Completable rCompletableCreatePartnership = createPartnership(userProfile, otherPersonProfile);
            Completable rCompletableSetPartnershipToPartner = setPartnership(otherPersonProfile, partnership)
                    .doOnCompleted(() -> partnerProfile = otherPersonProfile);
            Completable rCompletableSetPartnershipToMyProfile = setPartnership(userProfile, partnership);

            Completable.concat(rCompletableCreatePartnership, rCompletableSetPartnershipToPartner, rCompletableSetPartnershipToMyProfile)
                    .subscribe(subscriber);
        }
    }

    public Single<Profile> fetchProfileWithCode(String code) {
        // Matches on the "code" field; include("partnership") fills in the partnership pointer so
        // that connectWithProfile can see it. If several profiles match, the first one is used.
        ParseQuery<Profile> query = new ParseQuery<>(Profile.class);
        query.whereEqualTo("code", code);
        query.include("partnership");

        return Single.create(subscriber -> {
            query.findInBackground((list, e) -> {
                if (e == null) {
                    if (list != null && !list.isEmpty()) {
                        subscriber.onSuccess(list.get(0));
                    } else {
                        // Succeeds with null instead of failing, so callers must treat null as "no
                        // such code".
                        subscriber.onSuccess(null);
                    }
                } else {
                    subscriber.onError(e);
                }
            });
        });
    }

    public Single<OAD> fetchLatestFirmwareInfo() {
        ParseQuery<OAD> query = new ParseQuery<>(OAD.class);
        // Picks the first OAD row flagged as latest. Any query error, including an empty result
        // reported by getFirstInBackground, goes to onError.
        query.whereEqualTo("isLatestVersion", true);

        return Single.create(subscriber -> query.getFirstInBackground((object, e) -> {
            if (e == null) {
                subscriber.onSuccess(object);
            } else {
                subscriber.onError(e);
            }
        }));
    }

    public Completable unpairPartners() {
        // With no cached partner there is nothing to undo.
        if (partnerProfile == null) {
            return Completable.complete();
        } else {
            // Both removePartnership calls clear the local pointers right here. The saves then run
            // in order: own profile, partner profile, then the partnership's divorcedAt date. The
            // partnership row is kept and dated, not deleted, and each cache field is cleared only
            // after its save succeeds.
            Completable rCompletableRemovePartnershipFromMyProfile =
                    removePartnership(userProfile);

            Completable rCompletableRemovePartnershipFromPartner =
                    removePartnership(partnerProfile)
                            .doOnCompleted(() -> partnerProfile = null);

            Completable rCompletableSetDivorcedDate =
                    setDivorcedDate(partnership)
                            .doOnCompleted(() -> partnership = null);

            return Completable.concat(
                    rCompletableRemovePartnershipFromMyProfile,
                    rCompletableRemovePartnershipFromPartner,
                    rCompletableSetDivorcedDate);
        }
    }

    /**
     * Like the three helpers below, this one changes the object at once and returns a Completable
     * that saves it only when subscribed.
     */
    private Completable removePartnership(Profile profile) {
        profile.removePartnership();
        return getSaveCompletable(profile);
    }

    private Completable createPartnership(Profile profile1, Profile profile2) {
        partnership = new Partnership(profile1, profile2);
        return getSaveCompletable(partnership);
    }

    private Completable setPartnership(Profile profile, Partnership partnership) {
        profile.setPartnership(partnership);
        return getSaveCompletable(profile);
    }

    private Completable setDivorcedDate(Partnership partnership) {
        partnership.setDivorcedAt(Calendar.getInstance().getTime());
        return getSaveCompletable(partnership);
    }

    /**
     * Turns a Parse save into a Completable that finishes on success and fails with the save
     * error.
     */
    private Completable getSaveCompletable(ParseObject object) {
        return Completable.create(subscriber -> object.saveInBackground(
                new CustomParseCallback<>(
                        () -> subscriber.onCompleted(),
                        subscriber::onError)));
    }

    /**
     * Creates a local profile for the current user if none is cached, which is the case right
     * after sign-up. It saves twice, first the name and then the generated code. saveCallback gets
     * the result of the second save, or the first save's error.
     */
    public void createProfile(String name, SaveCallback saveCallback) {
        if (userProfile == null) {
            setUserProfile(new Profile(User.getCurrent()));
        }

        userProfile.setName(name).saveInBackground(e -> {
            if (e != null) {
                saveCallback.done(e);
            } else {
                userProfile.generateCode().saveInBackground(saveCallback);
            }
        });
    }

    /**
     * Compresses to JPEG at full quality. The photo is attached to the profile only after the file
     * upload succeeds, so a failed upload leaves the profile unchanged.
     */
    public void uploadPhoto(Bitmap bitmap, SaveCallback saveCallback) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] image = stream.toByteArray();

        final ParseFile file = new ParseFile("profilePhoto.jpg", image);
        file.saveInBackground((SaveCallback) e -> {
            if (e != null) {
                saveCallback.done(e);
            } else {
                updateProfilePhoto(file, saveCallback);
            }
        });
    }

    /**
     * Needs userProfile to be loaded.
     */
    public void updateProfilePhoto(ParseFile file, SaveCallback saveCallback) {
        userProfile.setPhoto(file).saveInBackground(saveCallback);
    }

    /**
     * Queries the Profile class by its user pointer and passes the first match, or the query
     * error, to callback.
     */
    public void getProfile(ParseUser user, CustomParseCallback<Profile> callback) throws RuntimeException {
        ParseQuery<Profile> query = new ParseQuery<>(TABLE_PROFILE);
        query.whereEqualTo("user", user);
        query.getFirstInBackground(callback);
    }

    public void subscribeToPushNotificationChannel(String profileId) {
        if (profileId != null) {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            // addUnique keeps the channel from being listed twice when the profile is loaded
            // again. The save runs without a callback.
            installation.addUnique("channels", "profile_" + profileId);
            installation.saveInBackground();
        }
    }

    public void unsubscribeFromPushNotificationChannel() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Removes the whole channels field, not just the profile channel.
        installation.remove("channels");
        installation.saveInBackground();
    }

    public void sendUserBpm(int currentBpm) {
        // Each call adds a new Bpm row owned by the current user's profile; the save has no
        // callback.
        Bpm latestHeartRate = new Bpm(currentBpm, userProfile);
        latestHeartRate.saveInBackground();
    }

    public Single<Bpm> getLatestBpm(Profile partnerProfile) {
        ParseQuery<Bpm> query = new ParseQuery<>(Bpm.class);
        // Works for any profile given; sorting by createdAt newest-first makes the first row the
        // latest reading.
        query.whereEqualTo("owner", partnerProfile);
        query.orderByDescending("createdAt");

        return Single.create(subscriber -> {
            query.getFirstInBackground(new CustomParseCallback<Bpm>(
                    subscriber::onSuccess,
                    subscriber::onError));
        });
    }

    public void updateLastOnline() {
        if (userProfile != null) {
            userProfile.setLastOnline(TimeDateUtils.getCurrentDateInUtcTimeZone());
            // Posts a UserStatusEvent on RxBus whose flag tells whether the save succeeded.
            userProfile.saveInBackground(e -> RxBus.getInstance().send(new UserStatusEvent(e == null)));
        }
    }

    public void logout() {
        // Cleared first so that the next getter calls fetch from the server and do not return the
        // previous user's data.
        userProfile = null;
        partnerProfile = null;
        partnership = null;
        ParseUser.logOutInBackground();

        // Saved after logout, without the session it revokes: a save still carrying that session
        // would be refused and leave the channels on the installation.
        unsubscribeFromPushNotificationChannel();
    }

    <T> Single.Transformer<T, T> singleApiScheduler() {
        // Subscribes on the io scheduler and delivers results on the Android main thread.
        return observable -> observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
