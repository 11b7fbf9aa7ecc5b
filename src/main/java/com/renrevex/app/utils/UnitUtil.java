/*
 * Static float conversions between imperial and metric units by fixed factors, plus rounding to a
 * set number of decimals.
 */
package com.renrevex.app.utils;

import java.math.BigDecimal;

public class UnitUtil {


    public static float foot_cm(float feet) {
        return feet * 30.48f;
    }

    public static float cm_foot(float cm) {
        return cm * 0.0328084f;
    }

    public static float mile_km(float mile) {
        return mile * 1.609344f;
    }

    public static float km_mile(float km) {
        return km * 0.6213712f;
    }

    public static float pound_kg(float pound) {
        return pound * 0.4535924f;
    }

    public static float kg_pound(float kg) {
        return kg * 2.2046225f;
    }

    /**
     * Rounds half-up to savePoint decimals through BigDecimal: 1.25f with savePoint 1 gives 1.3,
     * and 123f with savePoint -1 gives 120.
     */
    public static float format_unit(float feed, int savePoint) {
        BigDecimal bg = new BigDecimal(feed);
        return bg.setScale(savePoint, BigDecimal.ROUND_HALF_UP).floatValue();
    }

}
