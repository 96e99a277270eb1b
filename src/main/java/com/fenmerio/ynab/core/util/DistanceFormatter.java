package com.fenmerio.ynab.core.util;

import java.util.Locale;

/**
 * Formats a distance given in meters, using feet and miles in countries that use imperial units.
 */

public class DistanceFormatter {

    public static final String formatDistance(final double meters) {
        // Depends on the device default locale's two-letter country code.
        String locationCode = Locale.getDefault().getCountry();
        // these countries use imperial units.
        boolean useImperial = locationCode.equals("US") || locationCode.equals("LR") || locationCode.equals("MM");

        return useImperial ? formatImperial(meters) : formatMetric(meters);
    }

    private final static String formatMetric(final double meters) {
        // Above 1000 m it rounds to whole km: 1499 m gives 1 km and 1500 m gives 2 km.
        return meters > 1000f ? String.format("%,d km", Math.round(meters / 1000d)) : String.format("%,d m", Math.round(meters));
    }

    private final static String formatImperial(final double meters) {
        // 3.28 ft per meter and 5280 ft per mile: 2000 m gives 6560 ft, shown as 1.24 mi.
        long feet = Math.round(3.28d * meters);
        Logger.debug("feet" + feet);

        if (feet > 5280) {
            float miles = feet / 5280f;
            Logger.debug("miles:" + miles);
            return String.format("%,.2f mi", miles);
        }
        return String.format("%,d ft", feet);
    }

}
