/*
 * Keeps one budget's date and currency locales, persisted as language and country strings in the
 * budget's key-value table. Each locale is cached in a field after the first read. Getters load
 * lazily inside a database transaction, and setters update the field and the stored strings
 * together inside one. The constructor first pulls any of the four legacy keys out of shared
 * preferences.
 */
package com.fenmerio.ynab.core.backend;

import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.KeyValueTable;
import com.fenmerio.ynab.core.util.Logger;

import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Helper class for storing locale settings.
 */
public class LocalePrefs {
    private final KeyValueTable keyValueStore;
    private final BudgetDatabase budgetData;

    private Locale dateLocale;
    private Locale currencyLocale;

    LocalePrefs(BudgetDatabase budgetData) {
        this.budgetData = budgetData;

        // The key-value store is bound to this budget's session once and reused by every load and
        // save.
        this.keyValueStore = KeyValueTable.forSession(this.budgetData);

        // Move old locale preferences to the database; afterwards they are lazily retrieved from the database
        PrefsMigrator.migrateKeys(AppPrefs.INSTANCE.getPrefs(), this.budgetData, new String[]{
                "dateLocaleLang",
                "dateLocaleCountry",
                "curLocaleLang",
                "curLocaleCountry"
        });
    }

    private Locale loadCurrencyLocale() {
        String currencyLang = keyValueStore.getString("curLocaleLang");
        String currencyCountry = keyValueStore.getString("curLocaleCountry");
        Locale currencyLocale;
        // Both parts must be present; e.g. a stored language with no country yields null rather
        // than a partial locale.
        if (currencyLang != null && currencyCountry != null) {
            Logger.debug("Currency locale: " + currencyLang + "_" + currencyCountry);
            currencyLocale = new Locale(currencyLang, currencyCountry);
        } else {
            Logger.error("Currency locale not found in persistent storage");
            currencyLocale = null;
        }

        return currencyLocale;
    }

    private void saveCurrencyLocale(String language, String country) {
        keyValueStore.putString("curLocaleLang", language);
        keyValueStore.putString("curLocaleCountry", country);
    }

    private void loadDateLocale() {
        String dateLang = keyValueStore.getString("dateLocaleLang");
        String dateCountry = keyValueStore.getString("dateLocaleCountry");
        if (dateLang == null || dateCountry == null) {
            // Unlike the currency locale, a missing date locale is a hard error.
            throw new IllegalStateException("Date locale not found in persistent storage");
        }
        dateLocale = new Locale(dateLang, dateCountry);
        Logger.debug("Date locale: " + dateLang + "_" + dateCountry);
    }

    private void saveDateLocale(String language, String country) {
        keyValueStore.putString("dateLocaleLang", language);
        keyValueStore.putString("dateLocaleCountry", country);
    }

    public void setDateLocale(final Locale dateLocale) {
        budgetData.runInTransaction(new Runnable() {
            @Override
            public void run() {
                LocalePrefs.this.dateLocale = dateLocale;
                // Only language and country are saved, so any variant on the passed locale is lost
                // once the cache is rebuilt from storage.
                saveDateLocale(dateLocale.getLanguage(), dateLocale.getCountry());
            }
        });
    }

    public Locale getDateLocale() {
        return budgetData.callInTransaction(new Callable<Locale>() {
            @Override
            public Locale call() {
                if (dateLocale == null) {
                    loadDateLocale();
                }
                return dateLocale;
            }
        });
    }

    /**
     * currencyLocale must be non-null, since getLanguage is called on it inside the transaction.
     */
    public void setCurrencyLocale(final Locale currencyLocale) {
        budgetData.runInTransaction(new Runnable() {
            @Override
            public void run() {
                LocalePrefs.this.currencyLocale = currencyLocale;
                saveCurrencyLocale(currencyLocale.getLanguage(), currencyLocale.getCountry());
            }
        });
    }

    public Locale getCurrencyLocale() {
        return budgetData.callInTransaction(new Callable<Locale>() {
            @Override
            public Locale call() {
                if (currencyLocale == null) {
                    // A null result is not cached, so while no currency locale is stored, each
                    // call queries the table again.
                    currencyLocale = loadCurrencyLocale();
                }
                return currencyLocale;
            }
        });
    }
}
