/*
 * Checks the overview screen on the imported sample budget: its category list, account and
 * all-transaction lists, their summary panels and the options menu. Tests open the activity, then
 * poll with `waitFor` and `waitForList` until a list fragment of the wanted type shows an exact
 * row count. `row` renders a fresh row view each call, and `texts` flattens its visible text into
 * one "|"-joined string for comparison. Several tests edit the budget's database directly and call
 * `notifyChanged`, which the screen answers by reloading. Repeated `row` calls inside `waitFor`
 * therefore see the new data.
 */
package com.fenmerio.ynab.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmerio.ynab.TestApp;
import com.fenmerio.ynab.app.cloud.budgetpicker.BudgetPickerActivity;
import com.fenmerio.ynab.app.edit.AccountChooserFragment;
import com.fenmerio.ynab.app.edit.TxnEntryActivity;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.wifi.WifiSyncActivity;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * J26–J29: the overview's category list, transaction lists, summaries and menu, on the imported
 * sample budget.
 */
@RunWith(RobolectricTestRunner.class)
public class OverviewJobsTest {

    /** J26: master headings, balances coloured by sign; a database change reloads the list. */
    @Test
    public void categoryListShowsBalancesBySignAndReloadsOnChange() throws Exception {
        BudgetBase budget = TestApp.importSampleBudget();
        // The list has five rows, one per category. A master heading shows only inside the first
        // row of its group, as rows 0 and 3 show.
        OverviewActivity overview = open();
        ListFragment list = waitForList(overview, CategoryListFragment.class, 5);
        assertEquals("Monthly Bills|Rent|$1,200.00", texts(row(list, 0)));
        assertEquals("Utilities|$160.00", texts(row(list, 2)));
        assertEquals("Everyday Expenses|Groceries|$427.65", texts(row(list, 3)));
        TextView rent = (TextView) row(list, 0).findViewById(R.id.balance);
        assertEquals(color(R.color.budget_overview_positive), rent.getCurrentTextColor());

        // Balances are stored in hundredths, so -5000 shows as "-$50.00". The negative value
        // switches both the text colour and the background drawable.
        budget.getDatabase().execSQL("UPDATE categoryTable SET currentBal = -5000 WHERE name = 'Restaurants'");
        // Without this call the list would not reload, and the wait below would time out.
        budget.getBudgetData().notifyChanged();

        waitFor("the list to reload", () -> texts(row(list, 4)).equals("Restaurants|-$50.00"));
        TextView restaurants = (TextView) row(list, 4).findViewById(R.id.balance);
        assertEquals(color(R.color.budget_overview_negative), restaurants.getCurrentTextColor());
        assertEquals(R.drawable.budget_overview_item_background_negative,
                shadowOf(restaurants.getBackground()).getCreatedFromResId());
    }

    /** J27 and J28 for a category: a tap lists its transactions (split parts included) under its month summary. */
    @Test
    public void categoryTapListsItsTransactionsUnderItsSummary() throws Exception {
        TestApp.importSampleBudget();
        OverviewActivity overview = open();
        // Row 3 is Groceries. Tapping it swaps the container's fragment for a transaction list
        // with that category's two entries.
        tap(waitForList(overview, CategoryListFragment.class, 5), 3);

        ListFragment list = waitForList(overview, TxnListFragment.class, 2);
        assertEquals("2026-12-02|Corner Grocery|-$62.35|Checking", texts(row(list, 0)));
        // The second entry is a split part, so it carries its own memo text ("Food") before the
        // account name.
        assertEquals("2026-11-05|Corner Grocery|-$110.00|Food|Checking", texts(row(list, 1)));
        // The summary adds up as 190.00 carried from Nov + 300.00 funded − 62.35 spent = 427.65,
        // which matches the category's balance in the list.
        waitFor("the category summary", () -> summary(overview).equals(
                "From Nov|$190.00|Funded in Dec|$300.00|Spent in Dec|-$62.35|Remaining:|$427.65"));

        overview.onBackPressed();
        waitForList(overview, CategoryListFragment.class, 5);
        // Back on the category list, the summary container shows no visible text at all.
        assertEquals("", summary(overview));
    }

    /** J27 and J28 for one account, reached through the Accounts menu; back returns to the accounts. */
    @Test
    public void accountsMenuListsOneAccountUnderItsBalances() throws Exception {
        BudgetBase budget = TestApp.importSampleBudget();
        OverviewActivity overview = open();
        shadowOf(overview).clickMenuItem(R.id.action_accounts);
        // The chooser lists three entries, and row 0 opens the first account's register with seven
        // transactions.
        tap(waitForList(overview, AccountChooserFragment.class, 3), 0);

        ListFragment list = waitForList(overview, TxnListFragment.class, 7);
        // The working balance is cleared + uncleared: 2,150.00 − 135.85 = 2,014.15.
        waitFor("the account summary", () -> summary(overview).equals(
                "Cleared Balance|$2,150.00|Uncleared Balance|-$135.85|Working Balance:|$2,014.15"));
        assertEquals("2026-12-03|Pizza Place|-$28.50|Added on the desktop|Restaurants", texts(row(list, 0)));
        // A transfer row shows the other account as its payee and shows no category.
        assertEquals("2026-11-10|Transfer : Savings|-$500.00", texts(row(list, 3)));
        assertEquals("2026-11-01|Acme Corp|$4,000.00|Paycheck|Available this month", texts(row(list, 6)));
        assertEquals(R.drawable.uncleared, iconOf(row(list, 0), R.id.status_cleared));
        assertEquals(R.drawable.cleared, iconOf(row(list, 6), R.id.status_cleared));
        assertEquals(color(R.color.txn_list_negative), amountColor(row(list, 0)));
        assertEquals(color(R.color.txn_list_positive), amountColor(row(list, 6)));
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.status_flag).getVisibility());

        // The first row's item id is the transaction's `_id`. Clearing its payee and setting flag
        // 1 should reload the row with the "No payee set" placeholder in the light colour and the
        // red flag shown.
        budget.getDatabase().execSQL("UPDATE txnTable SET payeeId = NULL, flag = 1 WHERE _id = ?",
                new Object[] {list.getListAdapter().getItemId(0)});
        budget.getBudgetData().notifyChanged();
        waitFor("the list to reload", () -> texts(row(list, 0)).contains("No payee set"));
        TextView payee = (TextView) row(list, 0).findViewById(R.id.payee);
        assertEquals(color(R.color.txn_list_value_light), payee.getCurrentTextColor());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.status_flag).getVisibility());
        assertEquals(R.drawable.flag_red_selected, iconOf(row(list, 0), R.id.status_flag));

        // The first back returns to the chooser with the all-accounts summary and "Account" as the
        // title. A second back returns to the categories and restores the activity title.
        overview.onBackPressed();
        waitForList(overview, AccountChooserFragment.class, 3);
        waitFor("the all-accounts summary", () -> summary(overview).startsWith("Assets|"));
        assertEquals("Account", overview.getActionBar().getTitle());
        overview.onBackPressed();
        waitForList(overview, CategoryListFragment.class, 5);
        assertEquals(overview.getTitle(), overview.getActionBar().getTitle());
    }

    /** J27 and J28 for all accounts: every account's transactions, newest first; a tap opens the editor. */
    @Test
    public void allTransactionsListsEveryAccountAndTapOpensEditor() throws Exception {
        TestApp.importSampleBudget();
        OverviewActivity overview = open();
        shadowOf(overview).clickMenuItem(R.id.action_all_transactions);

        // The all-transactions list merges the accounts into nine rows.
        ListFragment list = waitForList(overview, TxnListFragment.class, 9);
        waitFor("the all-accounts summary", () -> summary(overview).equals(
                "Assets|$5,014.15|Debts|$0.00|Net Worth:|$5,014.15"));
        assertEquals("2026-12-03|Pizza Place|-$28.50|Checking|Restaurants", texts(row(list, 0)));
        long id = list.getListAdapter().getItemId(1);
        tap(list, 1);

        ShadowActivity.IntentForResult editor = shadowOf(overview).getNextStartedActivityForResult();
        assertEquals(TxnEntryActivity.class.getName(), editor.intent.getComponent().getClassName());
        // -1 is the default, so a missing extra fails the comparison with the tapped row's id.
        assertEquals(id, editor.intent.getLongExtra("com.fenmerio.ynab.intent.extra.TRANSACTION_ID", -1));
    }

    /** J29: the menu follows the budget type: switch budget for a cloud budget, Wi-Fi sync for a Wi-Fi one. */
    @Test
    public void menuOffersTheCurrentBudgetsActions() throws Exception {
        BudgetBase sample = TestApp.importSampleBudget();
        OverviewActivity overview = open();
        Menu menu = menuOf(overview);
        // The sample was imported from the cloud, so switching budgets is offered, while Wi-Fi
        // sync and developer options stay hidden.
        assertTrue(menu.findItem(R.id.action_switch_budget).isVisible());
        assertFalse(menu.findItem(R.id.action_wifi_sync).isVisible());
        assertFalse(menu.findItem(R.id.developer_options).isVisible());
        shadowOf(overview).clickMenuItem(R.id.action_switch_budget);
        assertEquals(BudgetPickerActivity.class.getName(), nextStarted(overview));
        shadowOf(overview).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted(overview));

        // Loading the Wi-Fi copy makes it the current budget, and the menu is rebuilt afterwards
        // to see the swapped items.
        loadAsWifiBudget(sample);
        TestApp.idle();
        menu = menuOf(overview);
        assertFalse(menu.findItem(R.id.action_switch_budget).isVisible());
        assertTrue(menu.findItem(R.id.action_wifi_sync).isVisible());
        shadowOf(overview).clickMenuItem(R.id.action_wifi_sync);
        assertEquals(WifiSyncActivity.class.getName(), nextStarted(overview));
    }

    private OverviewActivity open() {
        ActivityController<OverviewActivity> overview = Robolectric.buildActivity(OverviewActivity.class).setup();
        TestApp.idle();
        return overview.get();
    }

    /** Makes the imported sample a Wi-Fi budget as well (its database under the Wi-Fi budget's name) and loads that. */
    static BudgetBase loadAsWifiBudget(BudgetBase sample) throws Exception {
        // The id is built from the name "Wi-Fi" and the type "wifi". The sample's database file is
        // copied under that id, so loading the id opens the same data as a Wi-Fi budget.
        String wifiId = BudgetBase.makeBudgetId("Wi-Fi", "wifi");
        Files.copy(TestApp.app().getDatabasePath(sample.getBudgetId()).toPath(),
                TestApp.app().getDatabasePath(wifiId).toPath());
        return BudgetManager.INSTANCE.loadBudget(TestApp.app(), new File(wifiId));
    }

    /** The options menu as the window builds it: the activity inflates it into an empty menu. */
    private static Menu menuOf(OverviewActivity overview) {
        // A fresh menu is used each time, so item visibility reflects the budget current at the
        // moment of the call, not an earlier one.
        Menu menu = new RoboMenu(overview);
        overview.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String nextStarted(OverviewActivity overview) {
        return shadowOf(overview).getNextStartedActivity().getComponent().getClassName();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls up to 1000 times, idling the app before each check and sleeping 10 ms after a
        // miss. It fails with a message naming what never happened.
        for (int i = 0; i < 1000; i++) {
            TestApp.idle();
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException notYet) {
                // views or rows not there yet
            }
            Thread.sleep(10);
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits until the list container holds a fragment of the given type showing the given number of rows. */
    static ListFragment waitForList(OverviewActivity overview, Class<?> type, int rows) throws Exception {
        waitFor(rows + " rows in " + type.getSimpleName(), () -> {
            ListFragment f = (ListFragment) overview.getSupportFragmentManager().findFragmentById(R.id.list_container);
            // The count must match exactly, so a list that is still loading or holds stale rows
            // keeps the wait going.
            return type.isInstance(f) && f.getListAdapter() != null && f.getListAdapter().getCount() == rows;
        });
        return (ListFragment) overview.getSupportFragmentManager().findFragmentById(R.id.list_container);
    }

    static void tap(ListFragment list, int position) {
        ListView view = list.getListView();
        // The view child is found by subtracting the first visible position, because list children
        // are indexed on screen, not by adapter position.
        view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position,
                view.getItemIdAtPosition(position));
        TestApp.idle();
    }

    static View row(ListFragment list, int position) {
        // Passing no recycled view makes the adapter build a new row from its current data on
        // every call.
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    /** The visible non-empty texts under a view, in layout order, joined by "|". */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        // Each text is appended with a leading "|", so the first character is dropped. For
        // example, "|Utilities|$160.00" becomes "Utilities|$160.00".
        return out.length() == 0 ? "" : out.substring(1);
    }

    private static void collect(View view, StringBuilder out) {
        // Any view not `VISIBLE`, including `INVISIBLE`, hides its whole subtree from the result.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('|').append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String summary(OverviewActivity overview) {
        return texts(overview.findViewById(R.id.summary_container));
    }

    private static int iconOf(View row, int id) {
        // Returns the resource id the drawable was created from, as recorded by Robolectric's
        // shadow, so icons can be compared by resource.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int amountColor(View row) {
        return ((TextView) row.findViewById(R.id.amount)).getCurrentTextColor();
    }

    static int color(int res) {
        // Resolves the colour resource to its ARGB value, the form `getCurrentTextColor` returns.
        return TestApp.app().getResources().getColor(res);
    }
}
