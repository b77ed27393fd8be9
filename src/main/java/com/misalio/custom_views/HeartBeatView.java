/*
 * Frame that inflates a heart image and pulses it with a loaded animation whose speed follows a
 * heart rate. performHeartBeatsAt starts the pulse if needed and rescales its duration by the
 * ratio of the new beat period to the previous one, kept in the duration field. stopAnimation lets
 * the current run finish and drops the animation, so the next start reloads it.
 */
package com.misalio.custom_views;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.misalio.R;
import com.misalio.databinding.ViewHeartBeatBinding;

public class HeartBeatView extends FrameLayout {

    private ViewHeartBeatBinding binding;
    private Animation animation;
    private long duration;

    public HeartBeatView(@NonNull Context context) {
        super(context);
        init();
    }

    public HeartBeatView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        binding = DataBindingUtil.inflate(LayoutInflater.from(getContext()),
                R.layout.view_heart_beat, this, true);
    }

    public void performHeartBeatsAt(int bpm) {
        if (bpm > 0) {
            startAnimation();
            // Beat period in ms: 120 bpm gives 500. The first call after a start compares it with
            // the 1000 set there, scaling by 0.5, so the 500 ms animation becomes 250, half the
            // period; a later call at 60 bpm scales by 2, back to 500.
            long duration = (long) ((60.0F / bpm) * 1000);
            float scale = (float) duration / this.duration;
            this.duration = duration;
            animation.scaleCurrentDuration(scale);
        } else stopAnimation();
    }

    public void startAnimation() {
        if (animation == null || !animation.hasStarted()) {
            duration = 1000;
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.pulser);
            animation.setAnimationListener(new HeartAnimationListener());
            animation.setDuration(duration / 2);
            binding.ivHeart.startAnimation(animation);
        }
    }

    public void stopAnimation() {
        if (animation != null) {
            animation.setRepeatCount(1);
            animation = null;
        }
    }

    private class HeartAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            binding.ivHeart.setImageResource(R.drawable.ic_heart_red);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            binding.ivHeart.setImageResource(R.drawable.ic_heart);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
