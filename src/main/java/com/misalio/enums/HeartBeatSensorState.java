/*
 * Maps each heart-beat sensor state to a string resource for its message and a display color. The
 * one-argument constructor defaults the color to white, so every current constant ends up white.
 */
package com.misalio.enums;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;

import com.misalio.R;

public enum HeartBeatSensorState {
    READING(R.string.sending_pulse_to_your_partner),
    PENDING(R.string.retrieving_pulse),
    NOT_TOUCHING(R.string.sensor_not_touching, Color.WHITE);

    @StringRes
    public int message;
    @ColorInt public int color;

    HeartBeatSensorState(@StringRes int message) {
        this(message, Color.WHITE);
    }

    HeartBeatSensorState(@StringRes int message, @ColorInt int color) {
        this.message = message;
        this.color = color;
    }
}
