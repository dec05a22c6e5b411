/*
 * Linear interpolation, for example evaluate(0.5f, 10, 30) returns 10 + 0.5 * 20 = 20.
 */
package com.beldevio.main.slidinglib.util;

public abstract class SideNavUtils {

    public static float evaluate(float fraction, float startValue, float endValue) {
        return startValue + fraction * (endValue - startValue);
    }
}
