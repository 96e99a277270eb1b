package com.fenmerio.ynab.core.app;

/**
 * Three values picked by the sign of an amount. Depending on the caller they are color resource
 * ids or resolved colors.
 */
public final class ColorScheme {
    public final int positiveColor;
    public final int zeroColor;
    public final int negativeColor;

    /**
     * @param pColor color for positive amounts
     * @param zColor color for zero amounts
     * @param nColor color for negative amounts
     */
    public ColorScheme(int pColor, int zColor, int nColor) {
        positiveColor = pColor;
        zeroColor = zColor;
        negativeColor = nColor;
    }
}
