/*
 * Robolectric tests drive the settings screen through its own list rows and dialogs and check what
 * it starts or stores: the version and review link, switching the sync method between Dropbox and
 * Wi-Fi with its three destinations, the locale, location and memo switches as seen in the
 * overview and the transaction editor, and turning the passcode lock on and off. Each test imports
 * the sample budget first, then opens screens through start, which records each controller in
 * screens. Helpers click a preference by its adapter position, pick from the sync-method dialog,
 * type digits on the passcode keypad and hand the entry screen's result back to settings by hand.
 */
package com.fenmerio.ynab.app;

import static com.fenmerio.ynab.app.OverviewJobsTest.row;
import static com.fenmerio.ynab.app.OverviewJobsTest.texts;
import static com.fenmerio.ynab.app.OverviewJobsTest.waitFor;
import static com.fenmerio.ynab.app.OverviewJobsTest.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmerio.ynab.TestApp;
import com.fenmerio.ynab.app.cloud.BudgetLoadingActivity;
import com.fenmerio.ynab.app.cloud.budgetpicker.BudgetPickerActivity;
import com.fenmerio.ynab.app.edit.PayeeChooserFragment;
import com.fenmerio.ynab.app.edit.TxnEntryActivity;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.passcode.PasscodeEntryActivity;
import com.fenmerio.ynab.app.passcode.PasscodeStore;
import com.fenmerio.ynab.app.setup.SetupActivity;
import com.fenmerio.ynab.app.wifi.WifiSyncActivity;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * J30 settings and J31 passcode lock, on the imported sample budget.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Every controller built through start, kept so the passcode test can pause and stop all open
     * screens before it builds a fresh overview, which must then be sent to the lock screen.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Captured when the test instance is built, before any test changes the default; restoreLocale
     * puts it back so the German default set by switchesTakeEffectWhereRead does not carry into
     * later tests in the same JVM.
     */
    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    /** J30: version, store review link, and the sync method shown and switched to Wi-Fi. */
    @Test
    public void settingsShowVersionReviewAndSyncMethod() throws Exception {
        TestApp.importSampleBudget();
        SettingsActivity settings = openSettings();
        // The test build reports 1.0 as its version, shown as the summary of the version row.
        assertEquals("1.0", settings.findPreference("version").getSummary());

        // Tapping review must start a VIEW intent, which is read from the settings activity's own
        // queue of started intents.
        click(settings, "review");
        Intent review = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        // Robolectric's package has no signing certificate, which the app takes for the Amazon build.
        assertEquals("amzn://apps/android?p=com.fenmerio.ynab.app.market", review.getDataString());

        // The sample budget syncs through Dropbox, so the summary names it before any change;
        // choosing Wi-Fi from there starts the Wi-Fi sync screen directly.
        assertEquals("Dropbox", settings.findPreference("sync_method").getSummary());
        chooseSyncMethod(settings, "Wi-Fi");
        assertEquals(WifiSyncActivity.class.getName(), nextStarted(settings));
    }

    /** J30 branches: from a Wi-Fi budget, Dropbox goes to the picker when linked and to setup (skipping welcome) when not. */
    @Test
    public void switchingToDropboxGoesToPickerOrSetup() throws Exception {
        // The overview tests' helper loads the sample as a Wi-Fi budget, which the summary check
        // below confirms; idle first runs the work it posted to the main thread.
        OverviewJobsTest.loadAsWifiBudget(TestApp.importSampleBudget());
        TestApp.idle();
        SettingsActivity settings = openSettings();
        assertEquals("Wi-Fi", settings.findPreference("sync_method").getSummary());
        // The fake cloud is linked at this point, so choosing Dropbox leads to the budget picker.
        chooseSyncMethod(settings, "Dropbox");
        assertEquals(BudgetPickerActivity.class.getName(), nextStarted(settings));

        // Clearing the fake authenticator's connected flag unlinks the cloud; commit writes it at
        // once, before the new settings screen below is built.
        TestApp.app().getSharedPreferences("fakeAuthenticatorSettings", 0).edit().putBoolean("connected", false).commit();
        settings = openSettings();
        chooseSyncMethod(settings, "Dropbox");
        Intent setup = shadowOf(settings).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        // The default of false passed here makes a missing SKIP_WELCOME extra fail the check.
        assertTrue(setup.getBooleanExtra("com.fenmerio.ynab.intent.extra.SKIP_WELCOME", false));
    }

    /** J30 branch: a Wi-Fi budget imported before is loaded again rather than synced. */
    @Test
    public void switchingToAnImportedWifiBudgetLoadsIt() throws Exception {
        BudgetBase sample = TestApp.importSampleBudget();
        BudgetBase wifi = OverviewJobsTest.loadAsWifiBudget(sample);
        // Syncing the Wi-Fi copy leaves it on disk as a budget already imported.
        wifi.syncNow();
        // Loading the original sample again by its budget id makes it current, so choosing Wi-Fi
        // must find the earlier Wi-Fi budget rather than start a sync.
        BudgetManager.INSTANCE.loadBudget(TestApp.app(), new File(sample.getBudgetId()));
        TestApp.idle();
        SettingsActivity settings = openSettings();
        chooseSyncMethod(settings, "Wi-Fi");
        Intent load = shadowOf(settings).getNextStartedActivity();
        // The loading screen is started instead of the Wi-Fi sync screen, with the stored budget
        // attached under the budget extra.
        assertEquals(BudgetLoadingActivity.class.getName(), load.getComponent().getClassName());
        assertNotNull(load.getParcelableExtra("budget"));
    }

    /** J30: the device-locale switch reformats the lists; the location and memo switches act in the editor. */
    @Test
    public void switchesTakeEffectWhereRead() throws Exception {
        TestApp.importSampleBudget();
        // The default locale is German before the overview is built; with useDeviceLocale still
        // off, the first row keeps the US format $1,200.00.
        Locale.setDefault(Locale.GERMANY);
        ActivityController<OverviewActivity> overviewScreen = Robolectric.buildActivity(OverviewActivity.class).setup();
        screens.add(overviewScreen);
        OverviewActivity overview = overviewScreen.get();
        // The expected string shows texts joining a row's text views with |, here section,
        // category and amount.
        ListFragment categories = waitForList(overview, CategoryListFragment.class, 5);
        assertEquals("Monthly Bills|Rent|$1,200.00", texts(row(categories, 0)));
        TxnEntryActivity editor = openEditor(overview);
        // With useGps off the editor adds no nearby-payees fragment, and with autoPopMemo off
        // choosing Landlord leaves the memo empty.
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("nearbyPayeesFragment"));
        assertEquals("", chooseLandlord(editor));

        SettingsActivity settings = openSettings();
        // Each click toggles one switch preference found by its key; the checks above show all
        // three start off.
        click(settings, "useDeviceLocale");
        click(settings, "useGps");
        click(settings, "autoPopMemo");

        // The open category list is not rebuilt, so the same row is polled until it shows German
        // grouping and decimal marks; startsWith leaves room for any text after the amount.
        waitFor("amounts in the device locale", () -> texts(row(categories, 0)).startsWith("Monthly Bills|Rent|1.200,00"));
        // A fresh editor, opened after the switches changed, now adds the nearby-payees fragment
        // and fills the memo November rent when Landlord is picked.
        editor = openEditor(overview);
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("nearbyPayeesFragment"));
        assertEquals("November rent", chooseLandlord(editor));

        // A Swedish budget's crowns shown in another locale lose their symbol where it is left out
        String plain = new com.fenmerio.ynab.core.app.CurrencyFormatter(overview, new Locale("sv", "SE"), Locale.US)
                .formatWithoutSymbol(new BigDecimal("1234.5"));
        // plain is the assertion message so a failure shows the formatted text; only digits, dots
        // and commas may remain, with no currency symbol.
        assertTrue(plain, plain.matches("[0-9.,]+"));
    }

    /** J31: on asks twice; then the app opens on the passcode screen, a wrong code says try again, the right one goes on. */
    @Test
    public void passcodeLocksTheAppUntilTheRightCode() throws Exception {
        TestApp.importSampleBudget();
        SettingsActivity settings = openSettings();
        // Switching the passcode on starts the entry screen for a result instead of setting a code
        // at once; setPasscode completes that flow.
        click(settings, "usePasscode");
        setPasscode(settings, "1234", "1234");
        assertTrue(((SwitchPreference) settings.findPreference("usePasscode")).isChecked());
        // The stored code is the one typed twice.
        assertEquals("1234", PasscodeStore.loadPasscode());

        // Every open screen, settings included, is paused and stopped before the overview is built
        // again; that new overview then finishes at once and starts the lock screen.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop();
        }
        ActivityController<OverviewActivity> overview = Robolectric.buildActivity(OverviewActivity.class).setup();
        screens.add(overview);
        assertTrue(overview.get().isFinishing());
        // The lock intent is read from the new overview's shadow, since the overview itself
        // started it.
        Intent lock = shadowOf(overview.get()).getNextStartedActivity();
        assertEquals(PasscodeEntryActivity.class.getName(), lock.getComponent().getClassName());

        // The lock screen is built from the very intent the overview sent, which is how, per the
        // checks below, it starts the overview again once unlocked.
        PasscodeEntryActivity entry = start(PasscodeEntryActivity.class, lock);
        // A wrong four-digit code keeps the screen open and changes its hint; type advances the
        // clock so the check has run.
        type(entry, "0000");
        assertEquals("Try again", ((TextView) entry.findViewById(R.id.hint)).getText().toString());
        assertFalse(entry.isFinishing());
        type(entry, "1234");
        assertTrue(entry.isFinishing());
        Intent original = shadowOf(entry).getNextStartedActivity();
        assertEquals(OverviewActivity.class.getName(), original.getComponent().getClassName());
        // The overview started by the unlock stays open, showing the app counts as unlocked.
        assertFalse(start(OverviewActivity.class, original).isFinishing());
    }

    /** J31 branches: a mismatch turns the switch off with a message; switching it off clears the passcode. */
    @Test
    public void passcodeMismatchOrSwitchOffLeavesNoPasscode() throws Exception {
        TestApp.importSampleBudget();
        SettingsActivity settings = openSettings();
        SwitchPreference usePasscode = (SwitchPreference) settings.findPreference("usePasscode");
        click(settings, "usePasscode");
        // The two entries differ, so the flow ends with a toast, the switch back off and no stored
        // code.
        setPasscode(settings, "1234", "5678");
        assertEquals("Passcodes didn't match", ShadowToast.getTextOfLatestToast());
        assertFalse(usePasscode.isChecked());
        assertFalse(PasscodeStore.hasPasscode());

        // On again with matching codes stores one; the next click turns the switch off, and the
        // test enters no code for that, yet the stored code must be gone.
        click(settings, "usePasscode");
        setPasscode(settings, "2468", "2468");
        assertTrue(PasscodeStore.hasPasscode());
        click(settings, "usePasscode");
        assertFalse(usePasscode.isChecked());
        assertFalse(PasscodeStore.hasPasscode());
    }

    /**
     * setup runs create, start and resume; the controller goes into screens and idle runs work
     * posted during start-up before the test reads the screen.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        TestApp.idle();
        return screen.get();
    }

    private SettingsActivity openSettings() {
        // An explicit intent to the settings class, so each call builds a new settings screen.
        return start(SettingsActivity.class, new Intent(TestApp.app(), SettingsActivity.class));
    }

    /** Taps the settings row of the given preference. */
    private static void click(SettingsActivity settings, String key) {
        // The adapter's items are the Preference objects, so rows are matched by identity with the
        // preference for that key; performItemClick with a null view still hands the position and
        // id to the list's listener.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                TestApp.idle();
                return;
            }
        }
        // A key with no row in the visible list fails the test here.
        throw new AssertionError("No row for " + key);
    }

    private static void chooseSyncMethod(SettingsActivity settings, String label) {
        // The sync method row opens a list dialog whose items are compared by toString with the
        // label, so the label must match exactly, Wi-Fi with its hyphen included.
        click(settings, "sync_method");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(items.getAdapter().getItem(i).toString())) {
                // Clicking through the dialog's shadow calls its item listener as a tap would.
                shadowOf(dialog).clickOnItem(i);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("No sync method " + label);
    }

    /** Enters the code twice on the passcode screen the switch opened and hands its result back. */
    private void setPasscode(SettingsActivity settings, String first, String second) {
        // The switch started the entry for a result; its intent builds the entry and is later
        // passed to receiveResult so settings can match the result to its request.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        PasscodeEntryActivity entry = start(PasscodeEntryActivity.class, request.intent);
        type(entry, first);
        // After the first code the hint asks for it again, showing the first entry was taken.
        assertEquals("Re-enter new passcode", ((TextView) entry.findViewById(R.id.hint)).getText().toString());
        type(entry, second);
        // The entry finishes after the second code in both the matching and the mismatching tests.
        assertTrue(entry.isFinishing());
        // The finished entry's result code and intent are delivered to settings by hand, since
        // Robolectric does not pass results between activities itself.
        shadowOf(settings).receiveResult(request.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        TestApp.idle();
    }

    /** Types on the keypad, then lets the half-second check run. */
    static void type(Activity screen, String digits) {
        for (char digit : digits.toCharArray()) {
            // Each key of the keypad fragment carries its digit as its tag.
            screen.findViewById(R.id.fragment_keypad).findViewWithTag(String.valueOf(digit)).performClick();
        }
        // Advancing the main looper's clock by 500 ms, not just idling it, is what lets the
        // delayed check fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private TxnEntryActivity openEditor(OverviewActivity overview) throws Exception {
        // The add button starts the editor for a result, and the editor is built from that
        // request's intent so it gets the extras the overview sent.
        overview.findViewById(R.id.add_transaction).performClick();
        ShadowActivity.IntentForResult request = shadowOf(overview).getNextStartedActivityForResult();
        return start(TxnEntryActivity.class, request.intent);
    }

    /** Picks the payee Landlord in the editor; returns the memo then shown. */
    private static String chooseLandlord(TxnEntryActivity editor) throws Exception {
        // Tapping the payee row opens the chooser under the tag payeeFragment; the wait needs both
        // the fragment's type and at least one list item, since the list fills after the click
        // returns.
        editor.findViewById(R.id.payee_click_target).performClick();
        TestApp.idle();
        waitFor("the payee list", () -> editor.getSupportFragmentManager().findFragmentByTag("payeeFragment") instanceof PayeeChooserFragment
                && ((ListFragment) editor.getSupportFragmentManager().findFragmentByTag("payeeFragment")).getListAdapter().getCount() > 0);
        ListFragment payees = (ListFragment) editor.getSupportFragmentManager().findFragmentByTag("payeeFragment");
        ListView list = payees.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row view is built from the adapter and its texts searched for Landlord, since
            // the rows are matched by what they show.
            if (texts(list.getAdapter().getView(i, null, list)).contains("Landlord")) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                TestApp.idle();
                // Read after idle, so the memo holds whatever the editor filled in from the pick.
                return ((TextView) editor.findViewById(R.id.memo_value)).getText().toString();
            }
        }
        throw new AssertionError("No payee Landlord");
    }

    private static String nextStarted(Activity screen) {
        // Takes the next intent the given activity started off its queue; with none started the
        // chained call throws NullPointerException.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }
}
