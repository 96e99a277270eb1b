/*
 * Chooses the locales for a budget's currency formatter and works out which app store a build
 * belongs to, so it can return a matching market link. getMarketUrl relies on getStore, which
 * checks the debuggable flag first and then the package's signing certificates.
 * createCurrencyFormat reads the locale preference through isUsingDeviceLocale.
 */
package com.fenmerio.ynab.core.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.fenmerio.ynab.core.backend.AppPrefs;
import com.fenmerio.ynab.core.backend.BudgetBase;

import java.util.Locale;

public class StoreHelper {

    private enum Store {
        GOOGLE,
        AMAZON
    }

    /**
     * Reads the shared "useDeviceLocale" preference, which is false when it has never been set.
     */
    public boolean isUsingDeviceLocale() {
        return AppPrefs.INSTANCE.getPrefs().getBoolean("useDeviceLocale", false);
    }

    /**
     * Create a currency formatter for the given budget.
     *
     * @param budget The budget containing the currency to use. Must not be null.
     * @return a budget formatter in the correct locale.
     */
    public CurrencyFormatter createCurrencyFormat(BudgetBase budget) {
        // Fails early with IllegalStateException rather than passing a null locale on to the
        // formatter.
        if (budget.getCurrencyLocale() == null) {
            throw new IllegalStateException("Budget currency is null");
        }

        // The budget's currency locale is always the first locale. The second is the device
        // default when the preference is on, and otherwise the budget's locale again.
        return new CurrencyFormatter(
                BudgetApplication.getAppContext(),
                budget.getCurrencyLocale(),
                (isUsingDeviceLocale()) ? Locale.getDefault() : budget.getCurrencyLocale());
    }

    /**
     * Debuggable builds always count as GOOGLE, so the signature lookup below runs only for
     * non-debuggable builds.
     */
    private Store getStore(Context context) {
        boolean debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debug) {
            return Store.GOOGLE;
        }

        // The hash of the last signing certificate decides which store the build came from
        int sig = 1;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                sig = signature.hashCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the one listed hash maps to GOOGLE. Any other hash goes to AMAZON, and so does the
        // case where the lookup threw and sig kept its starting value of 1.
        switch (sig) {
            case 503695892:
                return Store.GOOGLE;
            default:
                return Store.AMAZON;
        }
    }

    /**
     * AMAZON gets the amzn scheme and every other store gets the market scheme, with the same
     * package id in both.
     */
    public String getMarketUrl(Context context) {
        switch (getStore(context)) {
            case AMAZON:
                return "amzn://apps/android?p=com.fenmerio.ynab.app.market";
            case GOOGLE:
            default:
                return "market://details?id=com.fenmerio.ynab.app.market";
        }
    }
}
