package com.fenmerio.ynab.core.app;

import android.content.Context;

import com.fenmerio.ynab.core.util.CurrencyResolver;
import com.fenmerio.ynab.core.util.Logger;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Formats amounts in the budget locale's currency, laid out by the display locale, with a fixed
 * number of fraction digits.
 */
public class CurrencyFormatter {
    private final NumberFormat numberFormat;
    private final String symbol;
    private final int fractionDigits;

    public CurrencyFormatter(Context context, Locale budgetLocale, Locale displayLocale)
    {
        // The currency always comes from the budget locale. displayLocale only affects separators,
        // symbol placement and symbol text.
        Currency currency = CurrencyResolver.getCurrency(budgetLocale);
        if (budgetLocale.equals(displayLocale)) {
            numberFormat = NumberFormat.getCurrencyInstance(budgetLocale);
        } else {
            numberFormat = NumberFormat.getCurrencyInstance(displayLocale);
            numberFormat.setCurrency(currency);
        }

        // For a Swedish budget locale, the separators are forced to comma for decimals and period
        // for grouping. This applies only when the format is a DecimalFormat.
        if (numberFormat instanceof DecimalFormat && budgetLocale.getCountry().equals("SE")) {
            DecimalFormat df = (DecimalFormat)numberFormat;
            DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
            dfs.setMonetaryDecimalSeparator(',');
            dfs.setGroupingSeparator('.');
            df.setDecimalFormatSymbols(dfs);
        }

        fractionDigits = new com.fenmerio.ynab.core.database.CurrencyFormatter(budgetLocale).getFractionDigits();
        // Setting min and max to the same value fixes the digits. With 2, an amount of 5 prints as
        // 5.00 and 5.005 is rounded.
        numberFormat.setMaximumFractionDigits(fractionDigits);
        numberFormat.setMinimumFractionDigits(fractionDigits);

        symbol = currency.getSymbol(displayLocale);
    }

    /**
     * Method that formats a number to a currency string.
     *
     * @param value the amount
     * @return a formatted string.
     */
    public String format(BigDecimal value) {
        try {
            // The sign is added by hand in front of the formatted absolute value, so -5 becomes
            // "-" plus the positive form, such as "-$5.00". A locale's own negative pattern is
            // never used.
            return (value.signum() == -1 ? "-" : "") + numberFormat.format(value.abs());
        } catch (IllegalArgumentException e) {
            Logger.error("Error formatting amount: ", e);
            Logger.error("Amount: " + value);
            Logger.error("Format max fraction digits: " + numberFormat.getMaximumFractionDigits());
            Logger.error("Format min fraction digits: " + numberFormat.getMinimumFractionDigits());
            Logger.error("Format currency: " + numberFormat.getCurrency());
            // The exception is logged with the format state and then rethrown unchanged.
            throw e;
        }
    }

    /**
     * Method that formats a number to a currency string, but removes the currency
     * symbol before returning.
     *
     * @param value the amount
     * @return a formatted string without the currency sign.
     */
    public String formatWithoutSymbol(BigDecimal value) {
        // Removes every occurrence of the symbol. Spaces that were next to it remain.
        return format(value).replace(symbol, "");
    }

    public int getFractionDigits() {
        return fractionDigits;
    }
}
