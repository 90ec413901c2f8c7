/*
 * Phone number checking and screen size helpers.
 */
package com.evrirel.takeouthorseman.utils;

import android.content.Context;
import android.content.res.Resources;

public class PhoneUtil {

    /**
     * A mainland mobile number: 11 digits starting with 1 and 3 to 9.
     */
    public static boolean isMobileNO(String mobile) {
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }

    public static int dip2px(float dp) {
        // Uses the system density, not a context's. Adding 0.5 rounds to the nearest pixel: 60 dp
        // at density 2.625 is 157.5, plus 0.5 gives 158.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
