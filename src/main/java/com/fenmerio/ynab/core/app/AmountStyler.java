package com.fenmerio.ynab.core.app;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.fenmerio.ynab.core.backend.BudgetBase;

import java.math.BigDecimal;

/**
 * Writes a formatted amount into a TextView and colors it, or a separate view, by the amount's
 * sign.
 */
public class AmountStyler {
    private final ColorScheme colors;
    private final ColorScheme backgrounds;
    private final CurrencyFormatter formatter;
    private final com.fenmerio.ynab.core.database.CurrencyFormatter numberFormatter;

    /**
     * @param context context used to resolve the color resources
     */
    public AmountStyler(Context context, BudgetBase budget, ColorScheme textColors) {
        this(context, budget, textColors, null);
    }

    /**
     * Same as the basic version, but also takes background resources which are
     * applied to the text view when no separate background view is given.
     *
     * @param context context used to resolve the color resources
     */
    public AmountStyler(Context context, BudgetBase budget, ColorScheme textColors, ColorScheme backgroundColors) {
        // Text colors are resolved to ARGB once here. The background scheme keeps raw resource ids
        // because those go to setBackgroundResource.
        Resources r = context.getResources();
        colors = new ColorScheme(
                r.getColor(textColors.positiveColor),
                r.getColor(textColors.zeroColor),
                r.getColor(textColors.negativeColor));
        backgrounds = backgroundColors;

        formatter = BudgetApplication.getInstance().getFormatters().createCurrencyFormat(budget);
        // Converts stored integer units into the BigDecimal that the formatter expects.
        numberFormatter = budget.createCurrencyFormatter();
    }

    /**
     * Sets the text and the color (or background color, if appropriate)
     *
     * @param v     the text view to update
     * @param bg    the background view to update, or null to set the text color
     * @param value the amount to display.
     * @param styled whether to format the amount with CurrencyFormatter.format() or just
     *               CurrencyFormatter.formatWithoutSymbol()
     */
    private void applyAmount(TextView v, View bg, BigDecimal value, boolean styled) {
        v.setText(styled ? formatter.format(value) : formatter.formatWithoutSymbol(value));
        // When a separate background view is given, the text color and the text view's background
        // are left as they are. Only bg is tinted.
        if (bg != null) {
            // signum is -1, 0 or 1. Zero in any scale, such as 0.00, falls to the default branch
            // and gets zeroColor.
            switch (value.signum()) {
                case -1:
                    bg.setBackgroundColor(colors.negativeColor);
                    break;
                case 1:
                    bg.setBackgroundColor(colors.positiveColor);
                    break;
                default:
                    bg.setBackgroundColor(colors.zeroColor);
                    break;
            }
        } else {
            // Set the text color
            switch (value.signum()) {
                case -1:
                    v.setTextColor(colors.negativeColor);
                    // Without a background scheme, the text view's existing background stays
                    // untouched.
                    if (backgrounds != null) {
                        v.setBackgroundResource(backgrounds.negativeColor);
                    }
                    break;
                case 1:
                    v.setTextColor(colors.positiveColor);
                    if (backgrounds != null) {
                        v.setBackgroundResource(backgrounds.positiveColor);
                    }
                    break;
                default:
                    v.setTextColor(colors.zeroColor);
                    if (backgrounds != null) {
                        v.setBackgroundResource(backgrounds.zeroColor);
                    }
                    break;
            }
        }
    }

    /**
     * Method that updates the given TextView with a given amount.
     *  @param v     TextView to change
     * @param value an amount.
     */
    public void setAmount(TextView v, long value) {
        // value is in the budget's stored units, and fromUnits turns it into a decimal amount
        // before formatting.
        applyAmount(v, null, numberFormatter.fromUnits(value), true);
    }

    /**
     * Method that updates the given TextView/background View with a given amount.
     *  @param v  TextView to change
     * @param bg view whose background color shows the sign of the amount
     * @param value an amount.
     */
    public void setAmount(TextView v, View bg, long value) {
        applyAmount(v, bg, numberFormatter.fromUnits(value), true);
    }
}
