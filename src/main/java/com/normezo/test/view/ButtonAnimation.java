package com.normezo.test.view;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * 按键将进行闪烁处理
 */
public class ButtonAnimation extends Animation {

    public static Animation buildAnim() {
        Animation mAnimation;
        mAnimation = new AlphaAnimation(0.3f, 1.0f);
        mAnimation.setDuration(300);
        // Ten repeats with REVERSE give eleven 300 ms fades between 0.3 and 1.0 alpha, about 3.3 s
        // of blinking.
        mAnimation.setRepeatCount(10);
        mAnimation.setRepeatMode(Animation.REVERSE);

        return mAnimation;
    }

}
