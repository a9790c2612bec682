package com.taltetro.am4aib.util;

import android.content.Context;

import java.util.Currency;
import java.util.Locale;

/**
 * The currency shown after amounts.
 */
public class CurrencyUtil {

    /**
     * The symbol of the currency of the context's locale, e.g. "₹" for en_IN or "$" for en_US. A
     * locale without a country has no currency, and gives an empty text.
     */
    public static String getCurrency(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        try {
            return Currency.getInstance(locale).getSymbol(locale);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
