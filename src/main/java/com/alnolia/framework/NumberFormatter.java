/*
 * Formats whole numbers with grouping for a locale taken from a Context, defaulting to US, and
 * checks strings against the platform email pattern.
 */
package com.alnolia.framework;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Patterns;

import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatter {
    private static Locale LOCALE;

    public static String formatNumber(long number) {
        // Until setLocale runs, the US locale is used, for example 1234567 becomes "1,234,567".
        if (LOCALE == null)
            LOCALE = Locale.US;
        NumberFormat nf = NumberFormat.getInstance(LOCALE);
        // Fractional digits are capped at zero, although a long input never has any.
        nf.setMaximumFractionDigits(0);
        return nf.format(number);
    }

    public static void setLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        LOCALE = config.locale;
    }

    static public final boolean isValidEmail(CharSequence target) {
        // Empty or null input is rejected before matching, so an empty string is never a valid
        // address.
        return !TextUtils.isEmpty(target)
                && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
