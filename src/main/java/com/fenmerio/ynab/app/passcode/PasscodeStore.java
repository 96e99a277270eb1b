/*
 * Saves, removes, tests for and reads one passcode string in the app's shared preferences under a
 * single fixed key.
 */
package com.fenmerio.ynab.app.passcode;

import com.fenmerio.ynab.core.backend.AppPrefs;
import com.fenmerio.ynab.core.util.Logger;

public class PasscodeStore {

    public static void storePasscode(String passcode) {
        Logger.verbose("Storing passcode");
        // commit writes before returning; its success result is ignored.
        AppPrefs.INSTANCE.getPrefs().edit()
                .putString("com.youneedabuget.ynab.intent.extra.PASSCODE_VALUE", passcode)
                .commit();
    }

    public static void clearPasscode() {
        Logger.verbose("Clearing stored passcode");
        AppPrefs.INSTANCE.getPrefs().edit()
                .remove("com.youneedabuget.ynab.intent.extra.PASSCODE_VALUE")
                .commit();
    }

    public static boolean hasPasscode() {
        return AppPrefs.INSTANCE.getPrefs().contains("com.youneedabuget.ynab.intent.extra.PASSCODE_VALUE");
    }

    public static String loadPasscode() {
        // Returns null when nothing is stored, which PasscodeEntryActivity treats as an error when
        // verifying.
        return AppPrefs.INSTANCE.getPrefs().getString("com.youneedabuget.ynab.intent.extra.PASSCODE_VALUE", null);
    }

}
