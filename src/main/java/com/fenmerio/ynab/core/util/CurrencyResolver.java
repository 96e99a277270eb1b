/*
 * Looks up the currency of a locale's country; when the locale has no valid country, it logs the
 * error and falls back to US dollars.
 */
package com.fenmerio.ynab.core.util;

import java.util.Currency;
import java.util.Locale;

public class CurrencyResolver
{
  public static Currency getCurrency(Locale locale)
  {
    try {
      return Currency.getInstance(locale);
    } catch (IllegalArgumentException iae) {
      Logger.error("Invalid country for currency, falling back on USD", iae);
    }
    return Currency.getInstance("USD");
  }
}
