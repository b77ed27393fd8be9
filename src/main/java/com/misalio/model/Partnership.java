/*
 * Parse object linking two Profile records, with an optional divorce date that marks the link as
 * ended.
 */
package com.misalio.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

@ParseClassName("Partnership")
public class Partnership extends ParseObject {

    public Partnership() {}

    /**
     * Parse instantiates subclasses through the no-arg constructor above; this one fills both
     * profile pointers for a new, not yet saved partnership.
     */
    public Partnership(Profile profile1, Profile profile2) {
        put(KEY_PROFILE_1, profile1);
        put(KEY_PROFILE_2, profile2);
    }

    public static final String KEY_OBJECT_ID = "objectId";
    public static final String KEY_PROFILE_1 = "profile1";
    public static final String KEY_PROFILE_2 = "profile2";
    public static final String KEY_DIVORCED_AT = "divorcedAt";

    public Profile getProfile1() {
        return (Profile) get(KEY_PROFILE_1);
    }

    public Profile getProfile2() {
        return (Profile) get(KEY_PROFILE_2);
    }

    /**
     * The partnership counts as divorced as soon as any divorcedAt date is stored, whether that
     * date is past or future.
     */
    public boolean isDivorced() {
        return getDivorcedAt() != null;
    }

    public Date getDivorcedAt() {
        return getDate(KEY_DIVORCED_AT);
    }

    /**
     * Returns this so calls can be chained before saving.
     */
    public Partnership setDivorcedAt(Date date) {
        put(KEY_DIVORCED_AT, date);
        return this;
    }
}
