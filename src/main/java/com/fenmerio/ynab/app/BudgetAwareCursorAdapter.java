/*
 * Remembers the currency locale and the device-locale flag used for the last formatting, so that
 * subclasses rebuild their formatters only when one of the two changes. initBudget records both
 * values and calls onBudgetLoaded once. onBudgetChanged compares fresh values against the stored
 * ones and, on any difference, calls the hook, refreshes the list, and stores the new values.
 */
package com.fenmerio.ynab.app;

import android.content.Context;
import android.database.Cursor;

import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.backend.BudgetBase;

import java.util.Locale;

/**
 * Base for adapters whose formatting depends on the budget's currency locale and the device-locale
 * setting.
 */
public abstract class BudgetAwareCursorAdapter extends android.support.v4.widget.CursorAdapter {

    /**
     * Null until initBudget runs, and a fresh locale never equals null, so an onBudgetChanged call
     * before initBudget always reloads.
     */
    private Locale locale;
    private boolean usingDeviceLocale;

    public BudgetAwareCursorAdapter( final Context context, final Cursor cursor ) {

        super( context, cursor, 0 );
    }

    public void onBudgetChanged( final BudgetBase budget ) {

        final Locale locale = budget.getCurrencyLocale();
        final boolean usingDeviceLocale = BudgetApplication.getInstance().getFormatters().isUsingDeviceLocale();
        if( !locale.equals( this.locale ) || usingDeviceLocale != this.usingDeviceLocale ) {
            onBudgetLoaded( budget );
            notifyDataSetChanged();
            this.locale = locale;
            this.usingDeviceLocale = usingDeviceLocale;
        }
    }

    protected void initBudget( final BudgetBase budget ) {

        locale = budget.getCurrencyLocale();
        usingDeviceLocale = BudgetApplication.getInstance().getFormatters().isUsingDeviceLocale();
        onBudgetLoaded( budget );
    }

    protected abstract void onBudgetLoaded( final BudgetBase budget );
}
