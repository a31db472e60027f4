/*
 * Builds a blinking fade animation for buttons.
 */
package com.normezo.test.view;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * 按键将进行闪烁处理
 */
public class ButtonAnimation extends Animation {

    public static Animation buildAnim() {
        Animation animation;
        animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(300);
        // Ten repeats give 11 passes of 300 ms, about 3.3 s, alternating between 0.3 and 1.0
        // alpha.
        animation.setRepeatCount(10);
        animation.setRepeatMode(Animation.REVERSE);

        return animation;
    }

}
