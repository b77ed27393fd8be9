/*
 * Shows a wifi-style signal icon, picked directly or from a 0–1 strength by taking the first level
 * whose threshold the value reaches.
 */
package com.misalio.custom_views;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.misalio.R;

public class SignalView extends AppCompatImageView {

    public enum SignalStrength {
        FULL(R.drawable.ic_wifi_3, 0.4F),
        MEDIUM(R.drawable.ic_wifi_2, 0.2F),
        LOW(R.drawable.ic_wifi_1, 0.01F),
        /**
         * NONE has the default threshold of 0; it is shown at construction.
         */
        NONE(R.drawable.ic_wifi_0);

        @DrawableRes
        public int image;
        public float treshold;

        SignalStrength(@DrawableRes int image, float treshold) {
            this.image = image;
            this.treshold = treshold;
        }

        SignalStrength(@DrawableRes int image) {
            this.image = image;
        }
    }

    public SignalView(Context context) {
        super(context);
        init();
    }

    public SignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSignalStrength(SignalStrength.NONE);
    }

    public void setSignalStrength(SignalStrength signalStrength) {
        setImageResource(signalStrength.image);
    }

    public void setSignalStrength(@FloatRange(from = 0.0, to = 1.0) float strength) {
        // Levels are tried in declaration order, highest threshold first: 0.3 skips FULL at 0.4
        // and picks MEDIUM, while 0.005 misses LOW at 0.01 and matches NONE at 0. Only negative
        // input falls through to the fallback below.
        for (SignalStrength signalStrength : SignalStrength.values()) {
            if (strength >= signalStrength.treshold) {
                setSignalStrength(signalStrength);
                return;
            }
        }
        setSignalStrength(SignalStrength.NONE);
    }
}
