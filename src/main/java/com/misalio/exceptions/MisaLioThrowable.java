/*
 * Throwable that holds a string resource id instead of text. getMessageId returns that id so the
 * text can be looked up in Android resources.
 */
package com.misalio.exceptions;

import android.support.annotation.StringRes;

/**
 * Just message container
 */
public class MisaLioThrowable extends Throwable{
    @StringRes private int message;

    public MisaLioThrowable(@StringRes int message) {
        this.message = message;
    }

    @StringRes
    public int getMessageId() {
        return message;
    }
}
