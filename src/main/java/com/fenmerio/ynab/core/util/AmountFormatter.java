/*
 * Formats an amount as a currency string, using the format the application-wide formatters build
 * for the given budget.
 */
package com.fenmerio.ynab.core.util;

import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.backend.BudgetBase;

import java.math.BigDecimal;

public class AmountFormatter {
    public static String formatAmount(BigDecimal amount, BudgetBase budget) {
        return BudgetApplication.getInstance().getFormatters()
                .createCurrencyFormat(budget).format(amount);
    }
}
