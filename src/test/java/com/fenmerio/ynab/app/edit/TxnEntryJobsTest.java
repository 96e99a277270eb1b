/*
 * Robolectric tests drive the transaction editor from the overview on the sample budget: keypad
 * amounts, the payee, category and account choosers, splits, dates, memos, deleting, the locks on
 * reconciled rows and on synced rows of a Wi-Fi budget, nearby payees and the category balance
 * toasts shown after a save. Each test checks both the screen and the rows of the budget's
 * database through query, which flattens a result to a|b; text. The last tests run
 * SaveTransactionTask directly on hand-built transactions to check validation, transfer pairing
 * and splits. UI helpers click then idle, and waitFor polls for up to about five seconds, since
 * some lists and results appear only after real time passes.
 */
package com.fenmerio.ynab.app.edit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenmerio.ynab.TestApp;
import com.fenmerio.ynab.app.OverviewActivity;
import com.fenmerio.ynab.app.TxnListAdapter;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.app.transaction.SaveTransactionTask.SaveResult;
import com.fenmerio.ynab.core.app.transaction.SaveTransactionTask;
import com.fenmerio.ynab.core.app.transaction.Split;
import com.fenmerio.ynab.core.app.transaction.TransactionWithSplits;
import com.fenmerio.ynab.core.backend.AppPrefs;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.cloud.DropboxBudget;
import com.fenmerio.ynab.core.database.PayeeLocationsTable;
import com.fenmerio.ynab.core.sync.WifiBudget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Transaction entry, edit, delete, split, the choosers, nearby payees and the category toasts
 * (J15-J25), started from the overview on the sample budget; then the saver's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class TxnEntryJobsTest {

    /**
     * Intent extra under which the editor returns its SaveResult to the overview.
     */
    private static final String SAVE_RESULT = "com.fenmerio.ynab.intent.extra.TRANSACTION_SAVE_RESULT";

    /**
     * The budget every DB helper queries; syncedRowOfWifiBudgetIsReadOnly replaces it with a Wi-Fi
     * copy.
     */
    private BudgetBase budget;

    /**
     * The test JVM keeps the app's process-wide singletons from one test to the next, where a device
     * starts a new process: start them over on this test's fresh app, then import the sample budget.
     */
    @Before
    public void loadBudget() throws Exception {
        budget = TestApp.importSampleBudget();
    }

    // region UI helpers

    private static OverviewActivity overview() {
        // setup runs create through resume, then idle lets the overview load its lists.
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        TestApp.idle();
        return overview;
    }

    /** Starts the editor the overview asked for. */
    private static TxnEntryActivity openEditor(OverviewActivity overview) {
        // Built from the intent the overview started for a result, so the editor gets the same
        // extras it would get on a device.
        TxnEntryActivity a = Robolectric.buildActivity(TxnEntryActivity.class,
                shadowOf(overview).getNextStartedActivityForResult().intent).setup().get();
        TestApp.idle();
        return a;
    }

    /** "+ Add transaction" on the overview, an amount on the keypad, then the keypad's Next. */
    private static TxnEntryActivity newEntry(OverviewActivity overview, String... amountKeys) {
        click(overview, R.id.add_transaction);
        TxnEntryActivity a = openEditor(overview);
        // The keypad is open when the editor starts, so the keys go straight into the amount.
        keys(a, amountKeys);
        submitKeypad(a);
        return a;
    }

    private static void keys(Activity a, String... tags) {
        // Robolectric's getCurrentFocus reads a field of its own; a device reads the window's focus.
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        for (String tag : tags) {
            // Keys are found by tag anywhere in the window; del drops the last digit, so 1, 2, 3,
            // 5, del, 4 reads $12.34.
            a.getWindow().getDecorView().findViewWithTag(tag).performClick();
        }
        TestApp.idle();
    }

    private static void submitKeypad(Activity a) {
        ((ViewGroup) a.findViewById(R.id.keypad_submit_container)).getChildAt(0).performClick();
        TestApp.idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        TestApp.idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        TestApp.idle();
    }

    private static AlertDialog dialog() {
        // Only the most recently shown dialog, so each check must come right after the click that
        // opened it.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of a 10 ms sleep and an idle, about five seconds, then a last call so a
        // condition still false fails with timed out.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            TestApp.idle();
        }
        assertTrue("timed out", condition.call());
    }

    private static ListAdapter list(Activity a) {
        // Null when no view with the list id is on screen.
        ListView list = (ListView) a.findViewById(android.R.id.list);
        return list == null ? null : list.getAdapter();
    }

    /** The items of the list on screen, once it has some. */
    private static String items(Activity a) throws Exception {
        // Items are joined by toString with a comma and space, e.g. Rent, Restaurants for the
        // category filter Re.
        waitFor(() -> list(a) != null && list(a).getCount() > 0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list(a).getCount(); i++) {
            sb.append(i == 0 ? "" : ", ").append(list(a).getItem(i));
        }
        return sb.toString();
    }

    /** Waits for the list on screen to hold that item, and taps it. */
    private static void pick(Activity a, String item) throws Exception {
        // A one-element array holds the found position because the lambda cannot assign a local
        // variable.
        int[] pos = {-1};
        waitFor(() -> {
            for (int i = 0; list(a) != null && i < list(a).getCount(); i++) {
                // The wanted string's equals is called with the adapter item, so only string items
                // can match.
                if (item.equals(list(a).getItem(i))) {
                    pos[0] = i;
                    return true;
                }
            }
            return false;
        });
        ((ListView) a.findViewById(android.R.id.list)).performItemClick(null, pos[0], list(a).getItemId(pos[0]));
        TestApp.idle();
    }

    /** Shows Checking's transaction list on the overview; returns the position of the newest row with that column value. */
    private int checkingRow(OverviewActivity overview, int column, String value) throws Exception {
        // Calls the overview's selection callback directly with Checking's id and name, the third
        // argument null, instead of tapping the account.
        overview.onItemSelected(id("SELECT _id FROM accountTable WHERE name = 'Checking'"), "Checking", null);
        TestApp.idle();
        int[] pos = {-1};
        waitFor(() -> {
            // Waits until the list is a TxnListAdapter so the list shown before the switch is not
            // searched; items are cursor rows, and the column picks the field, 11 for payee name
            // and 1 for amount as used below.
            for (int i = 0; list(overview) instanceof TxnListAdapter && i < list(overview).getCount(); i++) {
                if (value.equals(((Cursor) list(overview).getItem(i)).getString(column))) {
                    pos[0] = i;
                    return true;
                }
            }
            return false;
        });
        return pos[0];
    }

    /** Taps the row of that payee in Checking's transaction list; returns the editor it opens. */
    private TxnEntryActivity openRow(OverviewActivity overview, String payee) throws Exception {
        // Column 11 of a transaction row holds the payee name.
        int pos = checkingRow(overview, 11, payee);
        ((ListView) overview.findViewById(android.R.id.list)).performItemClick(null, pos, list(overview).getItemId(pos));
        return openEditor(overview);
    }

    /** Taps the visible save button; waits for the editor to finish or toast an error. */
    private static void save(TxnEntryActivity a) throws Exception {
        View floating = a.findViewById(R.id.save_transaction_floating);
        (floating.getVisibility() == View.VISIBLE ? floating : a.findViewById(R.id.save_transaction_fixed)).performClick();
        // The wait ends on either outcome, so callers assert which one happened.
        waitFor(() -> a.isFinishing() || ShadowToast.getLatestToast() != null);
    }

    /** Types a name in the payee chooser and taps its "Create" row. */
    private static void createPayee(Activity a, String name) throws Exception {
        // Typing the name fills the filter, and the first child of the content container becomes
        // the Create row.
        type(a, R.id.filter, name);
        ViewGroup content = (ViewGroup) a.findViewById(R.id.content_container);
        waitFor(() -> content.getChildAt(0).getVisibility() == View.VISIBLE);
        // Runs of whitespace show as one space, so Zzz  Shop is offered as Zzz Shop.
        assertEquals("Create \"" + name.replaceAll("\\s+", " ") + "\" payee", ((TextView) content.getChildAt(0)).getText().toString());
        content.getChildAt(0).performClick();
        TestApp.idle();
    }

    // endregion

    // region DB helpers

    private String query(String sql, String... args) {
        // Columns are joined with | and each row ends with ;, and getString's null for SQL NULL
        // appends as the text null; no rows give the empty string.
        try (Cursor c = budget.getDatabase().rawQuery(sql, args)) {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                sb.append(";");
            }
            return sb.toString();
        }
    }

    private long id(String sql, String... args) {
        // The first column of the first row parsed as a number; an empty result splits to one
        // empty string and fails with NumberFormatException.
        return Long.parseLong(query(sql, args).split("[|;]")[0]);
    }

    /**
     * Rows on the day new entries are saved with, in insert order; payee and category are left
     * joins because a transfer side has no category and split rows no payee, both shown as null.
     */
    private static final String TODAYS_ROWS = "SELECT a.name, t.amount, p.name, c.name FROM txnTable t"
            + " JOIN accountTable a ON a._id = t.accountId LEFT JOIN payeeTable p ON p._id = t.payeeId"
            + " LEFT JOIN categoryTable c ON c._id = t.categoryId WHERE t.date = '2026-12-16' ORDER BY t._id";

    // endregion

    @Test
    public void addTransaction() throws Exception {
        OverviewActivity overview = overview();
        click(overview, R.id.add_transaction);
        TxnEntryActivity a = openEditor(overview);
        assertEquals("Add Transaction", a.getActionBar().getTitle());
        keys(a, "1", "2", "3", "5", "del", "4");
        assertEquals("$12.34", text(a, R.id.amount));
        submitKeypad(a);
        // Next closes the amount fragment, leaving the entry form.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("amountFragment"));
        click(a, R.id.payee_click_target);
        pick(a, "Corner Grocery");
        // Picking Corner Grocery fills its category Groceries, and the account starts as Checking.
        assertEquals("Groceries", text(a, R.id.category_value));
        assertEquals("Checking", text(a, R.id.account_value));
        click(a, R.id.category_click_target);
        pick(a, "Restaurants");
        click(a, R.id.account_click_target);
        pick(a, "Savings");
        save(a);
        assertTrue(a.isFinishing());
        // A successful save finishes with RESULT_OK and a SaveResult marked success under the
        // extra.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(((SaveResult) shadowOf(a).getResultIntent().getSerializableExtra(SAVE_RESULT)).success);
        // Amounts are signed cents, so the $12.34 outflow is -1234, stored in Savings, the account
        // chosen last.
        assertEquals("Savings|-1234|Corner Grocery|Restaurants;", query(TODAYS_ROWS));
        // The new row is unsynced, 0, and the Restaurants balance it joins reads 6916.
        assertEquals("0|6916;", query("SELECT t.synced, c.currentBal FROM txnTable t JOIN categoryTable c ON c._id = t.categoryId"
                + " WHERE t.date = '2026-12-16'"));
    }

    @Test
    public void addShowsErrorsAndGuardDialogs() throws Exception {
        OverviewActivity overview = overview();
        TxnEntryActivity a = newEntry(overview, "5", "0", "0");
        // With no payee and no category the save is refused with a toast, the editor stays open
        // and no row is written.
        save(a);
        assertEquals("No category specified", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals("", query(TODAYS_ROWS));

        // Hiding every account and notifying the budget data makes the add button show a dialog
        // instead of opening the editor.
        budget.getDatabase().execSQL("UPDATE accountTable SET hidden = 1");
        budget.getBudgetData().notifyChanged();
        TestApp.idle();
        click(overview, R.id.add_transaction);
        assertEquals("No accounts in budget", shadowOf(dialog()).getTitle().toString());
        ((DropboxBudget) budget).simulateFullImport(1);
        click(overview, R.id.add_transaction);
        assertEquals("Full import required", shadowOf(dialog()).getTitle().toString());
        // Neither dialog started the editor.
        assertNull(shadowOf(overview).getNextStartedActivityForResult());
    }

    @Test
    public void editTransaction() throws Exception {
        TxnEntryActivity a = openRow(overview(), "Pizza Place");
        assertEquals("Edit Transaction", a.getActionBar().getTitle());
        assertEquals("$28.50", text(a, R.id.amount));
        assertEquals("Restaurants", text(a, R.id.category_value));
        assertEquals("Added on the desktop", text(a, R.id.memo_value));
        // The invisible floating button makes save use the fixed one.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.save_transaction_floating).getVisibility());
        type(a, R.id.memo_value, "Team lunch");
        save(a);
        assertTrue(a.isFinishing());
        // The edit stores the new memo and sets synced back to 0, leaving the amount as it was.
        assertEquals("-2850|Team lunch|0;", query("SELECT amount, memo, synced FROM txnTable WHERE date = '2026-12-03'"));
    }

    @Test
    public void reconciledRowAsksBeforeAmountAccountOrDate() throws Exception {
        // cleared = 2 marks the row reconciled, which locks amount, account and date.
        budget.getDatabase().execSQL("UPDATE txnTable SET cleared = 2 WHERE date = '2026-12-03'");
        TxnEntryActivity a = openRow(overview(), "Pizza Place");
        int[] fields = {R.id.amount, R.id.account_click_target, R.id.date_click_target};
        String[] names = {"amount", "account", "date"};
        for (int i = 0; i < fields.length; i++) {
            click(a, fields[i]);
            assertEquals("Reconciled transaction", shadowOf(dialog()).getTitle().toString());
            assertEquals("This transaction is reconciled, so its " + names[i] + " cannot be changed.",
                    shadowOf(dialog()).getMessage().toString());
            dialog().dismiss();
        }
        // Each tap only showed the dialog; neither the amount nor the account chooser was added.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("amountFragment"));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("accountFragment"));
        // Delete on a reconciled row shows a warning first.
        click(a, R.id.delete_transaction);
        assertEquals("Warning", shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        type(a, R.id.memo_value, "Checked");
        save(a);
        // The memo still saves, while amount and cleared = 2 stay as they were.
        assertEquals("-2850|Checked|2;", query("SELECT amount, memo, cleared FROM txnTable WHERE date = '2026-12-03'"));
    }

    @Test
    public void syncedRowOfWifiBudgetIsReadOnly() throws Exception {
        File wifi = TestApp.app().getDatabasePath(BudgetBase.makeBudgetId("Wi-Fi", "wifi"));
        // VACUUM INTO copies the sample database into a file named for a Wi-Fi budget id, and
        // loading that file yields a WifiBudget over the same rows.
        budget.getDatabase().execSQL("VACUUM INTO '" + wifi.getPath() + "'");
        budget = BudgetManager.INSTANCE.loadBudget(TestApp.app(), wifi);
        assertTrue(budget instanceof WifiBudget);
        // The copied rows are synced, so the editor keeps amount and payee closed, disables memo
        // and cleared and hides delete.
        TxnEntryActivity a = openRow(overview(), "Pizza Place");
        click(a, R.id.amount);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("amountFragment"));
        click(a, R.id.payee_click_target);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("payeeFragment"));
        assertFalse(a.findViewById(R.id.memo_value).isEnabled());
        assertFalse(a.findViewById(R.id.cleared_value).isEnabled());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.delete_transaction).getVisibility());
    }

    @Test
    public void deleteTransferAfterOneCancel() throws Exception {
        TxnEntryActivity a = openRow(overview(), "Transfer : Savings");
        // Both sides of the transfer fall on that day, so this query sees the pair.
        String bothSides = "SELECT deleted, synced FROM txnTable WHERE date = '2026-11-10'";
        click(a, R.id.delete_transaction);
        assertEquals("Delete transaction", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        // Cancel leaves both sides undeleted and still synced.
        assertEquals("0|1;0|1;", query(bothSides));
        click(a, R.id.delete_transaction);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Confirming marks both sides deleted and unsynced instead of removing the rows.
        assertEquals("1|0;1|0;", query(bothSides));
    }

    @Test
    public void splitTransaction() throws Exception {
        // The keys enter $100.00.
        TxnEntryActivity a = newEntry(overview(), "1", "0", "0", "0", "0");
        click(a, R.id.category_click_target);
        // The split action sits in the category chooser's menu and switches to the split editor.
        shadowOf(a).clickMenuItem(R.id.action_split);
        TestApp.idle();
        assertEquals("Splits", a.getActionBar().getTitle());
        // The first split takes $60.00.
        keys(a, "6", "0", "0", "0");
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.split_list);
        rows.getChildAt(0).findViewById(R.id.split_category).performClick();
        TestApp.idle();
        click(a, R.id.category_click_target);
        pick(a, "Groceries");
        click(a, R.id.button_done_floating);
        click(a, R.id.button_add_another);
        rows = (ViewGroup) a.findViewById(R.id.split_list);
        // A tap on the new row's amount focuses it (Robolectric's window runs no layout transition).
        rows.getChildAt(1).findViewById(R.id.amount_box).requestFocus();
        keys(a, "3", "0", "0", "0");
        // $100.00 less $60.00 and $30.00 leaves $10.00 of the outflow unassigned, shown as
        // -$10.00.
        assertEquals("-$10.00", text(a, R.id.split_remaining));
        submitKeypad(a);
        // Next with money unassigned asks what to do; the neutral button would adjust the original
        // amount.
        assertEquals("How would you like to handle the unallocated -$10.00?", shadowOf(dialog()).getTitle().toString());
        assertEquals("Adjust original transaction", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The positive button spreads the remainder over the splits in proportion: 60 and 30
        // become 66.66 and 33.34, still adding up to 100.00.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        rows = (ViewGroup) a.findViewById(R.id.split_list);
        assertEquals("-$66.66", ((TextView) rows.getChildAt(0).findViewById(R.id.split_amount)).getText().toString());
        assertEquals("-$33.34", ((TextView) rows.getChildAt(1).findViewById(R.id.split_amount)).getText().toString());
        rows.getChildAt(1).findViewById(R.id.split_category).performClick();
        TestApp.idle();
        click(a, R.id.category_click_target);
        pick(a, "Restaurants");
        click(a, R.id.button_done_floating);
        submitKeypad(a);
        // The category field summarises the split as its count of categories.
        assertEquals("Split (2 categories)", text(a, R.id.category_value));
        save(a);
        assertTrue(a.isFinishing());
        // The parent row keeps the full amount with category Split, followed by one row per split,
        // none with a payee.
        assertEquals("Checking|-10000|null|Split;Checking|-6666|null|Groceries;Checking|-3334|null|Restaurants;", query(TODAYS_ROWS));
    }

    @Test
    public void categoryChooserSearchesAndPicks() throws Exception {
        TxnEntryActivity a = newEntry(overview(), "5", "0", "0");
        click(a, R.id.category_click_target);
        assertEquals("Category", a.getActionBar().getTitle());
        // The filter Re leaves two categories and shows the cancel button.
        type(a, R.id.filter, "Re");
        waitFor(() -> list(a).getCount() == 2);
        assertEquals("Rent, Restaurants", items(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.filter_cancel).getVisibility());
        pick(a, "Restaurants");
        assertEquals("Restaurants", text(a, R.id.category_value));
        click(a, R.id.category_click_target);
        // Choosing Available this month makes the entry income, which the type group shows once
        // the amount is opened.
        pick(a, "Available this month");
        click(a, R.id.amount);
        assertEquals(R.id.type_income, ((RadioGroup) a.findViewById(R.id.txn_type_group)).getCheckedRadioButtonId());
    }

    @Test
    public void payeeChooserCreatesPayeesAndTransfers() throws Exception {
        TxnEntryActivity a = newEntry(overview(), "2", "5", "0", "0");
        assertEquals("Checking", text(a, R.id.account_value));
        click(a, R.id.payee_click_target);
        assertEquals("Payee", a.getActionBar().getTitle());
        // Transfers to the other accounts come first, and the entry's own account, Checking, is
        // left out of them.
        String names = items(a);
        assertTrue(names, names.startsWith("Transfer : Brokerage, Transfer : Savings, Acme Corp, "));
        assertFalse(names, names.contains("Transfer : Checking"));
        createPayee(a, "Zzz  Shop");
        assertEquals("Zzz Shop", text(a, R.id.payee_value));

        click(a, R.id.account_click_target);
        pick(a, "Checking");
        click(a, R.id.payee_click_target);
        pick(a, "Transfer : Savings");
        // A transfer payee clears and disables the category.
        assertEquals("", text(a, R.id.category_value));
        assertFalse(a.findViewById(R.id.category_click_target).isEnabled());
        save(a);
        assertTrue(a.isFinishing());
        // The transfer is stored as two rows: the outflow in Checking and a matching inflow in
        // Savings whose payee points back to Checking.
        assertEquals("Checking|-2500|Transfer : Savings|null;Savings|2500|Transfer : Checking|null;", query(TODAYS_ROWS));
    }

    /** The rows of the list on screen: where a section starts its heading and total, then each name and balance. */
    private static String rows(Activity a) throws Exception {
        // Waits for the list to fill before building row views.
        items(a);
        ListView list = (ListView) a.findViewById(android.R.id.list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only the first row of a section shows its heading; the expected text shows both
            // heading balances empty.
            if (row.findViewById(R.id.section_heading).getVisibility() == View.VISIBLE) {
                sb.append("[").append(((TextView) row.findViewById(android.R.id.title)).getText()).append(" ")
                        .append(((TextView) row.findViewById(R.id.section_heading_balance)).getText()).append("] ");
            }
            sb.append(((TextView) row.findViewById(R.id.name)).getText()).append(" ")
                    .append(((TextView) row.findViewById(R.id.balance)).getText()).append("; ");
        }
        return sb.toString();
    }

    @Test
    public void accountChooserGroupsAccountsAndLeavesOutTransferSource() throws Exception {
        TxnEntryActivity a = newEntry(overview(), "5", "0", "0");
        click(a, R.id.account_click_target);
        assertEquals("Account", a.getActionBar().getTitle());
        // Accounts are grouped into on-budget and off-budget sections, each row with its balance.
        assertEquals("[On-Budget Accounts ] Checking $2,014.15; Savings $500.00; "
                + "[Off-Budget Accounts ] Brokerage $2,500.00; ", rows(a));
        pick(a, "Savings");
        assertEquals("Savings", text(a, R.id.account_value));

        // A split's transfer chooser is reached through the split's category; it lists the other
        // accounts and leaves out Savings, the entry's account.
        click(a, R.id.category_click_target);
        shadowOf(a).clickMenuItem(R.id.action_split);
        TestApp.idle();
        ((ViewGroup) a.findViewById(R.id.split_list)).getChildAt(0).findViewById(R.id.split_category).performClick();
        TestApp.idle();
        click(a, R.id.transfer_click_target);
        assertEquals("Transfer", a.getActionBar().getTitle());
        assertEquals("Checking, Brokerage", items(a));
        pick(a, "Brokerage");
        assertEquals("Brokerage", text(a, R.id.transfer_value));
    }

    @Test
    public void dateClearedFlagMemoAndCheckNumberAreStoredAndListed() throws Exception {
        OverviewActivity overview = overview();
        TxnEntryActivity a = newEntry(overview, "9", "9", "9");
        click(a, R.id.category_click_target);
        pick(a, "Groceries");
        click(a, R.id.date_click_target);
        TxnEntryFragment entry = (TxnEntryFragment) a.getSupportFragmentManager().findFragmentByTag("entryFragment");
        // The date picker is a dialog fragment inside the entry fragment; its month is zero-based,
        // so 11 is the twelfth month.
        DatePickerDialog picker = (DatePickerDialog)
                ((DialogFragment) entry.getChildFragmentManager().findFragmentByTag("datePicker")).getDialog();
        picker.getDatePicker().updateDate(2026, 11, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // Memo whitespace is trimmed and inner runs, tab included, collapse to one space; the
        // check number is trimmed too.
        type(a, R.id.memo_value, "  Lunch   with\tBob ");
        type(a, R.id.check_value, " 101 ");
        // One tap stores cleared 1, and the red flag is stored as flag 1.
        click(a, R.id.cleared_value);
        click(a, R.id.flag_red);
        assertEquals("December 4, 2026", text(a, R.id.date_value));
        save(a);
        assertEquals("-999|2026-12-04|Lunch with Bob|101|1|1;", query(
                "SELECT amount, date, memo, checkNo, cleared, flag FROM txnTable WHERE amount = -999"));

        // Column 1 of a transaction row is the amount, searched here as -999.
        int pos = checkingRow(overview, 1, "-999");
        ListView list = (ListView) overview.findViewById(android.R.id.list);
        // A row view built from the adapter shows the date as title, the memo bottom left and the
        // cleared and red flag icons, checked by the resource ids they were made from.
        View row = list.getAdapter().getView(pos, null, list);
        assertEquals("2026-12-04", ((TextView) row.findViewById(android.R.id.title)).getText().toString());
        assertEquals("Lunch with Bob", ((TextView) row.findViewById(R.id.bottom_left)).getText().toString());
        assertEquals(R.drawable.cleared, shadowOf(((ImageView) row.findViewById(R.id.status_cleared)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.flag_red_selected, shadowOf(((ImageView) row.findViewById(R.id.status_flag)).getDrawable()).getCreatedFromResId());
    }

    /**
     * A GPS location at a given latitude with a fixed longitude, timestamped with the current
     * time.
     */
    private static Location fix(double lat, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(-122.4);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The useGps setting on, GPS enabled with a last known fix. */
    private static ShadowLocationManager locationOn(Location lastKnown) {
        // The setting is committed before any editor opens.
        AppPrefs.INSTANCE.getPrefs().edit().putBoolean("useGps", true).commit();
        ShadowLocationManager gps = shadowOf((LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, lastKnown);
        return gps;
    }

    @Test
    public void payeeSavedAtAPlaceIsSuggestedThereNextTime() throws Exception {
        ShadowLocationManager gps = locationOn(fix(37.7749, 20));
        OverviewActivity overview = overview();
        TxnEntryActivity a = newEntry(overview, "4", "5", "0");
        click(a, R.id.payee_click_target);
        createPayee(a, "Coffee Bar");
        // The remove-location button shows a place was attached to the new payee.
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_remove_location).getVisibility());
        // A sharper fix 5 km away doesn't move the place
        gps.simulateLocation(fix(37.82, 15));
        TestApp.idle();
        click(a, R.id.account_click_target);
        pick(a, "Checking");
        click(a, R.id.category_click_target);
        pick(a, "Restaurants");
        save(a);
        assertTrue(a.isFinishing());
        String places = "SELECT p.name, l.lat, l.synced FROM payeeLocationsTable l JOIN payeeTable p ON p.guid = l.payeeGuid";
        // The stored latitude is the first location's, even though the save came after the sharper
        // one, so the place was taken when the payee was chosen.
        assertEquals("Coffee Bar|37.7749|0;", query(places));

        // The new location lies 0.000135 degrees of latitude from the stored place, about 15 m,
        // and a new entry fills Coffee Bar by itself.
        gps.simulateLocation(fix(37.774765, 5));
        TestApp.idle();
        TxnEntryActivity next = newEntry(overview, "3", "0", "0");
        waitFor(() -> "Coffee Bar".equals(text(next, R.id.payee_value)));
        click(next, R.id.payee_click_target);
        items(next);
        ListView list = (ListView) next.findViewById(android.R.id.list);
        // The chooser heads its list with a Near You section whose first row is Coffee Bar at 49
        // ft, the 15 m above.
        assertEquals("Near You", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.title)).getText().toString());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Coffee Bar", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("49 ft", ((TextView) row.findViewById(R.id.distance)).getText().toString());
        pick(next, "Coffee Bar");
        save(next);
        assertTrue(next.isFinishing());
        // Choosing the nearby payee again stores no second place and keeps the first latitude.
        assertEquals("Coffee Bar|37.7749|0;", query(places));
    }

    @Test
    public void editorBackFromTheBackgroundTakesTheNewPlace() throws Exception {
        ShadowLocationManager gps = locationOn(fix(37.7749, 20));
        OverviewActivity overview = overview();
        click(overview, R.id.add_transaction);
        ActivityController<TxnEntryActivity> editor = Robolectric.buildActivity(TxnEntryActivity.class,
                shadowOf(overview).getNextStartedActivityForResult().intent).setup();
        TxnEntryActivity a = editor.get();
        keys(a, "4", "5", "0");
        submitKeypad(a);
        editor.pause().stop();
        // This location arrives while the editor is stopped; after restart and resume the new
        // payee takes it, not the earlier one with 20 m accuracy.
        gps.simulateLocation(fix(37.8, 10));
        TestApp.idle();
        editor.restart().resume();
        TestApp.idle();
        click(a, R.id.payee_click_target);
        createPayee(a, "Coffee Bar");
        click(a, R.id.account_click_target);
        pick(a, "Checking");
        click(a, R.id.category_click_target);
        pick(a, "Restaurants");
        save(a);
        assertEquals("37.8;", query("SELECT lat FROM payeeLocationsTable"));
    }

    @Test
    public void forgottenPlaceIsNoLongerSuggested() throws Exception {
        locationOn(fix(37.7749, 20));
        OverviewActivity overview = overview();
        // The place is inserted inside a database transaction marked successful so it is
        // committed.
        budget.getDatabase().beginTransaction();
        PayeeLocationsTable.insertLocation(budget.getDatabase(), budget.getCloudSync(), "Corner Grocery", 37.7749, -122.4, true);
        budget.getDatabase().setTransactionSuccessful();
        budget.getDatabase().endTransaction();
        TxnEntryActivity a = newEntry(overview, "3", "0", "0");
        // A place at the current location fills the new entry's payee.
        assertEquals("Corner Grocery", text(a, R.id.payee_value));
        click(a, R.id.payee_click_target);
        items(a);
        // The section heading button enters an edit mode, labelled Done, that shows forget
        // buttons.
        click(a, R.id.section_heading_button);
        assertEquals("Done", text(a, R.id.section_heading_button));
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // The ListView needs a measure and layout pass before it has child views; child 0 is the
        // Near You header and child 1 the first payee below it.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        View forget = list.getChildAt(1).findViewById(R.id.forget);
        assertEquals(View.VISIBLE, forget.getVisibility());
        forget.performClick();
        // The looper clock is advanced 200 ms so delayed work posted by forget runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Forgetting marks the place deleted and unsynced rather than removing it.
        waitFor(() -> query("SELECT deleted, synced FROM payeeLocationsTable").equals("1|0;"));
        // With no place left the header is gone and the list starts at the transfers.
        assertEquals(0, list.getHeaderViewsCount());
        assertEquals("Transfer : Brokerage", list.getAdapter().getItem(0));

        TxnEntryActivity next = newEntry(overview, "3", "0", "0");
        assertEquals("", text(next, R.id.payee_value));
    }

    @Test
    public void categoryBalancesChangedBySaveAreToasted() throws Exception {
        // Restaurants is set to -$18.50 so the two toasts start from balances of opposite sign.
        budget.getDatabase().execSQL("UPDATE categoryTable SET currentBal = -1850 WHERE name = 'Restaurants'");
        OverviewActivity overview = overview();
        TxnEntryActivity a = openRow(overview, "Pizza Place");
        click(a, R.id.category_click_target);
        pick(a, "Phone");
        save(a);
        // The overview receives the editor's result by hand, which is what adds the toasts.
        shadowOf(overview).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        ViewGroup container = (ViewGroup) overview.findViewById(R.id.generic_list_container);
        // The two toasts are the last two children of the container, Phone then Restaurants.
        View phone = container.getChildAt(container.getChildCount() - 2);
        View restaurants = container.getChildAt(container.getChildCount() - 1);
        // Phone takes the $28.50 moved to it: 45.00 less 28.50 is 16.50.
        assertEquals("Phone: $45.00 -> $16.50", toastText(phone));
        assertEquals("Restaurants: -$18.50 -> $110.00", toastText(restaurants));
        // Each background follows its own old balance's sign
        assertEquals(TestApp.app().getColor(R.color.category_toast_amount_background_positive), toastColor(phone));
        assertEquals(TestApp.app().getColor(R.color.category_toast_amount_background_negative), toastColor(restaurants));
        // The add button is hidden while the toasts show; five seconds later the toasts are
        // removed and it shows again.
        assertEquals(View.GONE, overview.findViewById(R.id.add_transaction).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(phone.getParent());
        assertEquals(View.VISIBLE, overview.findViewById(R.id.add_transaction).getVisibility());
    }

    private static String toastText(View toast) {
        // Joins name, old and new balance as they are shown, e.g. Phone: $45.00 -> $16.50.
        return ((TextView) toast.findViewById(R.id.name)).getText() + " " + ((TextView) toast.findViewById(R.id.old_balance)).getText()
                + " -> " + ((TextView) toast.findViewById(R.id.new_balance)).getText();
    }

    private static int toastColor(View toast) {
        // The toast background is a GradientDrawable whose default color is read.
        return ((GradientDrawable) toast.getBackground()).getColor().getDefaultColor();
    }

    // region TransactionSaver's rules, through the task the editor's save fragment runs

    private TransactionWithSplits txn(String account, String payee, String category, long signedAmount) {
        TransactionWithSplits t = new TransactionWithSplits();
        // A null account or category becomes id -1, which the rejection cases below show the saver
        // takes as none.
        t.setAccountId(account == null ? -1 : id("SELECT _id FROM accountTable WHERE name = ?", account));
        t.setPayee(payee);
        t.setCategoryId(category == null ? -1 : category(category));
        // Signed cents, e.g. -10000 for a $100.00 outflow.
        t.setSignedAmount(signedAmount);
        return t;
    }

    private long category(String name) {
        return id("SELECT _id FROM categoryTable WHERE name = ?", name);
    }

    private static Split split(long categoryId, long signedAmount) {
        Split split = new Split();
        split.setCategoryId(categoryId);
        split.setSignedAmount(signedAmount);
        return split;
    }

    /** Saves (action 1) or deletes (0) as TxnSaveFragment does; returns the result it hands back. */
    private SaveResult run(TransactionWithSplits t, int action) throws Exception {
        SaveResult[] result = new SaveResult[1];
        // The task posts its SaveResult to a handler on the main looper; waitFor idles that looper
        // so handleMessage runs and fills the array.
        new SaveTransactionTask(TestApp.app(), t, action, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = (SaveResult) msg.obj;
            }
        }, null, budget).execute();
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void saverRejectsInvalidTransactionsAndStoresNothing() throws Exception {
        // Only -6000 of the -10000 is assigned to a split.
        TransactionWithSplits unassigned = txn("Checking", "Landlord", null, -10000);
        unassigned.addSplit(split(category("Rent"), -6000));
        // A transfer payee together with a split.
        TransactionWithSplits splitTransfer = txn("Checking", "Transfer : Savings", null, -10000);
        splitTransfer.addSplit(split(category("Rent"), -10000));
        Object[][] cases = {
                {txn(null, "Landlord", "Rent", -100), "No account specified"},
                {txn("Checking", "Landlord", null, -100), "No category specified"},
                {unassigned, "Amount not fully assigned to categories"},
                {splitTransfer, "Transfers cannot be split"},
                {txn("Checking", "Transfer : Nowhere", null, -100), "Transfer account not found"},
                {txn("Checking", "Transfer : Checking", null, -100), "An account cannot transfer to itself"},
        };
        // Transaction and payee counts before and after show that a refused save writes nothing,
        // not even a new payee.
        String counts = "SELECT COUNT(*), (SELECT COUNT(*) FROM payeeTable) FROM txnTable";
        String before = query(counts);
        for (Object[] c : cases) {
            SaveResult result = run((TransactionWithSplits) c[0], 1);
            assertFalse(result.success);
            assertEquals(c[1], result.errorMessage);
        }
        assertEquals(before, query(counts));
    }

    @Test
    public void transfersKeepBothSidesInStep() throws Exception {
        // A transfer payee with a category keeps the category on the Checking side and creates the
        // Brokerage side with none.
        assertTrue(run(txn("Checking", "Transfer : Brokerage", "Groceries", -10000), 1).success);
        assertEquals("Checking|-10000|Transfer : Brokerage|Groceries;Brokerage|10000|Transfer : Checking|null;", query(TODAYS_ROWS));

        TransactionWithSplits transfer = new TransactionWithSplits();
        // The existing Checking to Savings transfer is loaded by its outflow row.
        transfer.loadWithParent(budget.getBudgetData(), id("SELECT _id FROM txnTable WHERE date = '2026-11-10' AND amount < 0"));
        transfer.setPayee("Corner Grocery");
        transfer.setCategoryId(category("Groceries"));
        transfer.setSignedAmount(-10000);
        SaveResult result = run(transfer, 1);
        assertTrue(result.success);
        // Turning the transfer into a Groceries payment keeps the Checking row and marks the
        // Savings side deleted, both unsynced.
        assertEquals("Checking|-10000|Groceries|0|0;Savings|10000|null|1|0;", query("SELECT a.name, t.amount, c.name,"
                + " t.deleted, t.synced FROM txnTable t JOIN accountTable a ON a._id = t.accountId"
                + " LEFT JOIN categoryTable c ON c._id = t.categoryId WHERE t.date = '2026-11-10' ORDER BY t._id"));
        // Only Groceries changed: 327.65 to 227.65, down 100.00; movePointRight(2) turns the
        // dollar BigDecimals into cents text.
        assertEquals(1, result.details.length);
        assertEquals("Groceries 32765 22765", result.details[0].categoryName + " " + result.details[0].oldBalance.movePointRight(2)
                + " " + result.details[0].newBalance.movePointRight(2));
    }

    @Test
    public void splitsFollowTheirParent() throws Exception {
        String parentId = "" + id("SELECT _id FROM txnTable WHERE date = '2026-11-05' AND parentId IS NULL");
        String family = " FROM txnTable WHERE _id = ? OR parentId = ? ORDER BY _id";
        String balances = "SELECT name, currentBal FROM categoryTable WHERE name IN ('Groceries', 'Restaurants') ORDER BY name";
        TransactionWithSplits t = new TransactionWithSplits();
        // Loading a split row loads its parent with all its splits, so getTxnId is the parent's
        // id.
        t.loadWithParent(budget.getBudgetData(), id("SELECT _id FROM txnTable WHERE parentId = ? AND memo = 'Food'", parentId));
        assertEquals(parentId, "" + t.getTxnId());
        assertEquals(2, t.getSplitCount());
        // Iterates a copy because removeSplit changes the split list.
        for (Split split : new ArrayList<>(t.getSplits())) {
            if ("Food".equals(split.getMemo())) {
                split.setSignedAmount(-15000);
            } else {
                t.removeSplit(split);
            }
        }
        assertTrue(run(t, 1).success);
        // Parent and kept split both read -15000, and the removed split's row stays with deleted
        // 1.
        assertEquals("-15000|0;-15000|0;-4000|1;", query("SELECT amount, deleted" + family, parentId, parentId));
        assertEquals("Groceries|38765;Restaurants|12150;", query(balances));

        t.loadWithParent(budget.getBudgetData(), Long.parseLong(parentId));
        assertTrue(run(t, 0).success);
        assertEquals("1|0;1|0;1|0;", query("SELECT deleted, synced" + family, parentId, parentId));
        // Deleting the parent, action 0, marks all three rows deleted and unsynced; Groceries goes
        // from 38765 to 53765, the 15000 of the kept split given back, and Restaurants stays at
        // 12150.
        assertEquals("Groceries|53765;Restaurants|12150;", query(balances));
    }

    // endregion
}
