/*
 * Exercises the budget picker, the no-budgets screen, budget loading and budget switching against
 * the fake cloud's folder on disk, which the tests change directly with `copyBudget` and `delete`
 * before or between screen steps. `openPicker` and `waitForLists` drive the picker until its data
 * fragment reports ready, and `rows` and `pick` read and tap its list. Each picked row hands back
 * a `BudgetLoadingActivity` intent that a test then builds itself. `setUp` links the fake cloud
 * before each test, so the cloud root must exist before any helper resolves a path under it.
 */
package com.fenmerio.ynab.app;

import static com.fenmerio.ynab.TestApp.app;
import static com.fenmerio.ynab.app.StartJobsTest.click;
import static com.fenmerio.ynab.app.StartJobsTest.nextStarted;
import static com.fenmerio.ynab.app.StartJobsTest.nextStartedClass;
import static com.fenmerio.ynab.app.StartJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmerio.ynab.TestApp;
import com.fenmerio.ynab.app.cloud.BudgetLoadingActivity;
import com.fenmerio.ynab.app.cloud.budgetpicker.BudgetPickerActivity;
import com.fenmerio.ynab.app.cloud.budgetpicker.NoBudgetsActivity;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.cloud.ImportFullRequest;
import com.fenmerio.ynab.core.cloud.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Budget picker, no budgets, budget load, restore and switch (J6-J9), on the fake cloud's sample
 * tree.
 */
@RunWith(RobolectricTestRunner.class)
public class BudgetJobsTest {

    @Before
    public void setUp() throws Exception {
        StartJobsTest.promptShown();
        TestApp.linkFakeCloud();
    }

    /** The fake cloud's folder on disk, unpacked from the assets. */
    private static File cloud(String path) {
        // The client is fetched only for its side effect and its result is dropped, so the fake
        // cloud is in place before a path under the files directory's "Dropbox" folder is
        // returned.
        NewUIApp.getCloudStorage().getClient();
        return new File(new File(app().getFilesDir(), "Dropbox"), path);
    }

    private static void copyBudget(String name) throws Exception {
        // Copies the sample budget's whole tree to a sibling folder named after the given budget,
        // so the cloud lists one more budget with the same contents.
        Path from = cloud(TestApp.SAMPLE_BUDGET).toPath();
        Path to = cloud("/" + name + "~5E6F7A8B.ynab4").toPath();
        // `Files.walk` yields the root first and parents before children. The root relativizes to
        // an empty path, so copying it creates the target folder, and every later file lands in a
        // folder that already exists.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, to.resolve(from.relativize(path).toString()));
            }
        }
    }

    private static void delete(File file) throws Exception {
        // Reverse path order puts each child before its parent, so every folder is already empty
        // when its turn to be deleted comes.
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /** Idles the main looper, letting background loaders finish, until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round advances the main looper by 100 ms of virtual time and sleeps 10 ms of real
        // time, for at most 500 rounds. The final assertion turns a timeout into a test failure.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static Intent navigationIntent(Class<? extends Activity> screen) {
        // The extra names `AppNavigator` as the navigation sequence, the one the picker gets when
        // opened from setup.
        return new Intent(app(), screen).putExtra("NavigationSequenceType", AppNavigator.class.getName());
    }

    private static SwipeRefreshLayout spinner(Activity picker) {
        return (SwipeRefreshLayout) picker.findViewById(R.id.pull_to_refresh);
    }

    /** Opens the picker as setup does and waits until both the cloud and the local list are in. */
    private static BudgetPickerActivity openPicker() throws Exception {
        // `setup()` runs create, start and resume. The services the picker starts are then run by
        // hand, because nothing else executes them under the test runner.
        BudgetPickerActivity picker = Robolectric.buildActivity(BudgetPickerActivity.class,
                navigationIntent(BudgetPickerActivity.class)).setup().get();
        TestApp.runStartedServices();
        waitForLists(picker);
        return picker;
    }

    private static void waitForLists(BudgetPickerActivity picker) throws Exception {
        // The picker's list data lives in a fragment found by tag, and its private `isReady` is
        // called through reflection to know when both lists have arrived.
        Object data = picker.getFragmentManager().findFragmentByTag("budgetListDataFragment");
        Method ready = data.getClass().getDeclaredMethod("isReady");
        ready.setAccessible(true);
        // A finishing picker also ends the wait, because an empty cloud sends it on to the
        // no-budgets screen without the lists ever becoming ready.
        waitFor(() -> picker.isFinishing() || (Boolean) ready.invoke(data));
        // Extra idle time lets the list and the spinner catch up with the loaded data before the
        // refresh spinner is checked to have stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(!picker.isFinishing() && spinner(picker).isRefreshing());
    }

    /** The picker's rows: name, "cloud" or "cached", "modified" when it shows its time, "selected" when marked. */
    private static List<String> rows(Activity picker) {
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is rendered fresh with no recycled view, and its flags are appended in a
            // fixed order. For example, the current cached budget reads "My Budget cached modified
            // selected".
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.name)).getText()
                    + (row.findViewById(R.id.location_remote).getVisibility() == View.VISIBLE ? " cloud" : "")
                    + (row.findViewById(R.id.location_cached).getVisibility() == View.VISIBLE ? " cached" : "")
                    + (row.findViewById(R.id.modified).getVisibility() == View.VISIBLE ? " modified" : "")
                    + (row.findViewById(R.id.selected).getVisibility() == View.VISIBLE ? " selected" : ""));
        }
        return rows;
    }

    /** Taps the picker's row of that budget; returns the screen it opens, with its intent. */
    private static Intent pick(Activity picker, String name) {
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched on the adapter item's `toString()`, and every matching row gets a
            // click. The next started activity must then be the loading screen, or the assertion
            // fails.
            if (list.getAdapter().getItem(i).toString().equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Intent loading = nextStarted();
        assertEquals(BudgetLoadingActivity.class.getName(), loading.getComponent().getClassName());
        return loading;
    }

    private static List<String> categories(OverviewActivity overview) throws Exception {
        ListView list = (ListView) overview.findViewById(R.id.list_container).findViewById(android.R.id.list);
        // The overview's list fills in the background, so the adapter is polled until it has at
        // least one row before the items are read as category names.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    @Test
    public void pickerListsCloudAndCachedBudgetsMarksCurrentAndRefreshesOnPull() throws Exception {
        // The import makes "My Budget" the current, cached budget, while "Household" exists only
        // in the cloud. That is why only the first row is cached and selected.
        TestApp.importSampleBudget();
        copyBudget("Household");
        BudgetPickerActivity picker = openPicker();
        assertEquals(List.of("My Budget cached modified selected", "Household cloud"), rows(picker));

        copyBudget("Trip");
        // The refresh listener is read out of the layout's private field and called directly, the
        // same call a finished pull gesture makes.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(spinner(picker))).onRefresh();
        // Peeking first shows that the refresh asked for a `GET_BUDGETS` service call before it is
        // run.
        assertEquals("com.fenmerio.ynab.GET_BUDGETS", shadowOf(app()).peekNextStartedService().getAction());
        TestApp.runStartedServices();
        waitForLists(picker);
        assertEquals(List.of("My Budget cached modified selected", "Household cloud", "Trip cloud"), rows(picker));

        // A budget gone from the cloud leaves the list on the next refresh
        delete(cloud("/Household~5E6F7A8B.ynab4"));
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(spinner(picker))).onRefresh();
        TestApp.runStartedServices();
        waitForLists(picker);
        assertEquals(List.of("My Budget cached modified selected", "Trip cloud"), rows(picker));

        // A request with no extras at all still gets its answer
        app().startService(new Intent(app(), SyncService.class).setAction("com.fenmerio.ynab.GET_BUDGETS"));
        // No assertion follows: the test fails only if handling the bare request throws.
        TestApp.runStartedServices();
    }

    @Test
    public void emptyCloudShowsNoBudgetsWithTryAgainAndHelp() throws Exception {
        // Removing the sample budget and the root settings file leaves the fake cloud empty, so
        // the picker finishes itself and starts `NoBudgetsActivity`.
        delete(cloud(TestApp.SAMPLE_BUDGET));
        cloud(".ynabSettings.yroot").delete();
        BudgetPickerActivity picker = openPicker();
        assertTrue(picker.isFinishing());
        Intent next = nextStarted();
        assertEquals(NoBudgetsActivity.class.getName(), next.getComponent().getClassName());

        NoBudgetsActivity noBudgets = Robolectric.buildActivity(NoBudgetsActivity.class, next).setup().get();
        click(noBudgets, R.id.button_get_help);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        click(noBudgets, R.id.button_try_again);
        assertEquals(BudgetPickerActivity.class.getName(), nextStartedClass());
        assertTrue(noBudgets.isFinishing());
    }

    @Test
    public void pickingCloudBudgetImportsItAndOpensOverview() throws Exception {
        // One month's budget names a category the file doesn't hold
        Path full = cloud(TestApp.SAMPLE_BUDGET + "/data1~4E2A9C71/5B3E9C2D-7A41-4F08-B6D2-91E4C7A03F58/Budget.yfull").toPath();
        // The replacement keeps the matched array opening through `$0` and inserts an entry for
        // category "X" as its first element. The orphan query below then proves the import left no
        // budget row pointing at a missing category.
        Files.writeString(full, Files.readString(full).replaceFirst("\"monthlySubCategoryBudgets\":\\[",
                "$0{\"entityId\":\"MCB/2026-11/X\",\"entityType\":\"monthlyCategoryBudget\",\"entityVersion\":\"A-4\",\"categoryId\":\"X\",\"budgeted\":5.0},"));
        // Only the cloud copy exists, so picking it makes the loading screen start an
        // `IMPORT_FULL` service, which the test peeks at and then runs.
        Intent loadingIntent = pick(openPicker(), "My Budget");
        BudgetLoadingActivity loading =
                Robolectric.buildActivity(BudgetLoadingActivity.class, loadingIntent).setup().get();
        assertEquals("My Budget", loading.getActionBar().getTitle());
        assertTrue(shown(loading) instanceof BudgetLoadingActivity.LoadingFragment);
        assertEquals("com.fenmerio.ynab.IMPORT_FULL", shadowOf(app()).peekNextStartedService().getAction());
        TestApp.runStartedServices();

        assertEquals("My Budget", BudgetManager.INSTANCE.getCurrentBudget().getDisplayName());
        assertTrue(loading.isFinishing());
        Intent next = nextStarted();
        assertEquals(OverviewActivity.class.getName(), next.getComponent().getClassName());
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class, next).setup().get();
        assertTrue(categories(overview).containsAll(
                List.of("Rent", "Phone", "Utilities", "Groceries", "Restaurants")));
        Cursor orphans = overview.backend.getDatabase().rawQuery(
                "SELECT count(*) FROM monthlyBudgetTable WHERE categoryId NOT IN (SELECT _id FROM categoryTable)", null);
        orphans.moveToFirst();
        assertEquals(0, orphans.getInt(0));
        orphans.close();
    }

    @Test
    public void brokenBudgetFolderShowsLoadFailedWithTryAgain() throws Exception {
        Intent loadingIntent = pick(openPicker(), "My Budget");
        // The data folder is removed after the pick but before the loading screen exists, so the
        // import it starts finds a broken budget folder.
        delete(cloud(TestApp.SAMPLE_BUDGET + "/data1~4E2A9C71"));
        BudgetLoadingActivity loading =
                Robolectric.buildActivity(BudgetLoadingActivity.class, loadingIntent).setup().get();
        TestApp.runStartedServices();

        assertTrue(shown(loading) instanceof BudgetLoadingActivity.LoadFailedFragment);
        assertNull(BudgetManager.INSTANCE.getCurrentBudget());
        click(loading, R.id.button_try_again);
        assertEquals(BudgetPickerActivity.class.getName(), nextStartedClass());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void cachedBudgetThatFailsToLoadInTheBackgroundShowsLoadFailed() throws Exception {
        TestApp.importSampleBudget();
        // The database file is named after the budget id. It is overwritten after the pick, so the
        // cached budget appears fine in the picker but cannot be opened.
        File database = app().getDatabasePath(BudgetManager.INSTANCE.getCurrentBudget().getBudgetId());
        Intent loadingIntent = pick(openPicker(), "My Budget");
        Files.writeString(database.toPath(), "not a database");
        ActivityController<BudgetLoadingActivity> loading =
                Robolectric.buildActivity(BudgetLoadingActivity.class, loadingIntent).create().start();
        loading.saveInstanceState(new Bundle()).stop();
        waitFor(() -> shown(loading.get()) instanceof BudgetLoadingActivity.LoadFailedFragment);
    }

    @Test
    public void newStartReopensLastBudget() throws Exception {
        String budgetId = TestApp.importSampleBudget().getBudgetId();
        // After a restart the manager must reopen the same budget id by itself, and starting the
        // app must lead straight to the overview.
        StartJobsTest.restart();
        BudgetBase restored = BudgetManager.INSTANCE.getCurrentBudget();
        assertNotNull(restored);
        assertEquals(budgetId, restored.getBudgetId());
        assertEquals(OverviewActivity.class.getName(), StartJobsTest.startApp());
    }

    @Test
    public void switchingBudgetsMovesPickerMarkAndOverview() throws Exception {
        copyBudget("Household");
        // "Household" is imported first and the sample last, so the sample is the current budget
        // when the overview opens, and both appear cached in the picker.
        new ImportFullRequest(null, "/Household~5E6F7A8B.ynab4").start(app());
        TestApp.runStartedServices();
        BudgetBase myBudget = TestApp.importSampleBudget();
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        categories(overview);
        assertEquals(myBudget, overview.backend);

        BudgetPickerActivity picker = openPicker();
        assertEquals(List.of("Household cached modified", "My Budget cached modified selected"), rows(picker));
        Intent loadingIntent = pick(picker, "Household");
        // A listener that adds another while it is told of the switch
        BudgetManager.BudgetListener late = budget -> { };
        // This listener registers another listener while it is being told of the switch. The
        // switch must still finish and reach the picker and the overview although the listener set
        // grows during notification.
        BudgetManager.INSTANCE.addBudgetListener(budget -> BudgetManager.INSTANCE.addBudgetListener(late));
        Robolectric.buildActivity(BudgetLoadingActivity.class, loadingIntent).setup();
        // The test polls until the loading screen has started its next activity, which happens
        // only after the switch has finished.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);

        assertEquals(List.of("Household cached modified selected", "My Budget cached modified"), rows(picker));
        // The overview already on screen follows the switch, so its backend now has Household's
        // name and is no longer the sample budget object.
        assertEquals("Household", overview.backend.getDisplayName());
        assertFalse(myBudget == BudgetManager.INSTANCE.getCurrentBudget());
    }
}
