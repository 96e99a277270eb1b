/*
 * Converts between decimal amounts and whole minor units, using the fraction digits of the
 * locale's currency unless the override table names that locale.
 */
package com.fenmerio.ynab.core.database;

import com.fenmerio.ynab.core.util.CurrencyResolver;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class CurrencyFormatter {
	private final String tag = getClass().getSimpleName();
	private final int fractionDigits;
	/**
	 * Keyed by Locale.toString, so language and country must both match exactly, as in es_CR.
	 */
	private static final Map<String, Integer> overrides = new HashMap<>();
	
	static {
		// Locales whose fraction digits override the currency default
		overrides.put("es_CR", 2);
	}
	
	public CurrencyFormatter(Locale locale) {
		final Currency currency = CurrencyResolver.getCurrency(locale);
		
		if (overrides.containsKey(locale.toString())) {
			fractionDigits = overrides.get(locale.toString());
		} else {
			fractionDigits = currency.getDefaultFractionDigits();
		}
	}
	
	public BigDecimal withScale(BigDecimal value) {
		// Ties round toward zero: with 2 digits, 1.005 becomes 1.00 while 1.006 becomes 1.01.
		return value.setScale(fractionDigits, BigDecimal.ROUND_HALF_DOWN);
	}
	
	public BigDecimal fromUnits(long value) {
		// Example: 12345 units with 2 fraction digits gives 123.45; with 0 digits it stays 12345.
		return new BigDecimal(value).movePointLeft(fractionDigits);
	}
	
	public BigDecimal parse(String value) {
		// Throws NumberFormatException on text BigDecimal cannot parse.
		return withScale(new BigDecimal(value));
	}
	
	public int getFractionDigits() {
		return fractionDigits;
	}
}
