/*
 * Shows a battery icon chosen from a fixed set of drawables, either directly by level or by
 * mapping a 0–1 fraction onto the first level whose threshold it reaches.
 */
package com.misalio.custom_views;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.misalio.R;

public class BatteryView extends AppCompatImageView {

    public enum BatteryCapacity {
        CAPACITY_100(R.drawable.ic_battery_5, 0.8F),
        CAPACITY_80(R.drawable.ic_battery_4, 0.6F),
        CAPACITY_60(R.drawable.ic_battery_3, 0.4F),
        CAPACITY_40(R.drawable.ic_battery_2, 0.2F),
        CAPACITY_20(R.drawable.ic_battery_1, 0.05F),
        EMPTY(R.drawable.ic_battery_0, 0.0F),
        /**
         * NONE keeps image id 0 and the default threshold of 0; it is set at construction and is
         * the fallback below every threshold.
         */
        NONE(0);

        @DrawableRes
        public int image;
        public float treshold;

        BatteryCapacity(@DrawableRes int image, float treshold) {
            this.image = image;
            this.treshold = treshold;
        }

        BatteryCapacity(@DrawableRes int image) {
            this.image = image;
        }
    }

    public BatteryView(Context context) {
        super(context);
        init();
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBatteryCapacity(BatteryCapacity.NONE);
    }

    public void setBatteryCapacity(BatteryCapacity batteryCapacity) {
        setImageResource(batteryCapacity.image);
    }

    public void setBatteryCapacity(@FloatRange(from = 0.0, to = 1.0) float capacity) {
        // values() follows declaration order, so thresholds are tried from highest to lowest and
        // the first match wins: 0.5 skips 0.8 and 0.6 and picks CAPACITY_60. Any fraction of 0 or
        // more stops at EMPTY at the latest, so only negative input reaches the fallback below.
        for (BatteryCapacity batteryCapacity : BatteryCapacity.values()) {
            if (capacity >= batteryCapacity.treshold) {
                setBatteryCapacity(batteryCapacity);
                return;
            }
        }
        setBatteryCapacity(BatteryCapacity.NONE);
    }
}
