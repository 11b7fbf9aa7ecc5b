/*
 * isDayMode returns false unconditionally, so callers always take the non-day branch.
 */
package com.renrevex.app.utils;

public class NightModeUtil {

    public static boolean isDayMode() {
        return false;
    }

}
