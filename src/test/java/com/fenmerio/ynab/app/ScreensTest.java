/*
 * Opens each screen in turn on the sample budget imported in `setUp`, and checks that it stays up
 * and builds its views. `open` builds and resumes the activity and idles it. It then asserts that
 * the activity is not finishing, that its content view has a child, and that each fragment with a
 * container has a view. Support fragments are checked recursively through their child fragment
 * managers. `firstRow` polls a list until it has rows and renders the first one, so list-based
 * screens are also checked for rendering data.
 */
package com.fenmerio.ynab.app;

import static com.fenmerio.ynab.TestApp.app;
import static com.fenmerio.ynab.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmerio.ynab.TestApp;
import com.fenmerio.ynab.app.cloud.BudgetLoadingActivity;
import com.fenmerio.ynab.app.cloud.budgetpicker.BudgetPickerActivity;
import com.fenmerio.ynab.app.cloud.budgetpicker.NoBudgetsActivity;
import com.fenmerio.ynab.app.edit.TxnEntryActivity;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.passcode.PasscodeEntryActivity;
import com.fenmerio.ynab.app.setup.NewAppUpgradeActivity;
import com.fenmerio.ynab.app.setup.SetupActivity;
import com.fenmerio.ynab.app.wifi.WifiSyncActivity;
import com.fenmerio.ynab.core.backend.BudgetFile;
import com.fenmerio.ynab.core.cloud.fake.FakeAuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * Opens every screen the manifest lists, with the extras it needs, on a loaded sample budget: each
 * screen's layout and the layouts of the fragments it shows inflate.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        TestApp.importSampleBudget();
    }

    /** Opens the screen; it stays up with its layout, and every fragment it shows has its view. */
    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        // The intent may be null, and screens built that way must still open.
        return open(Robolectric.buildActivity(screen, intent)).get();
    }

    private static <T extends Activity> ActivityController<T> open(ActivityController<T> controller) {
        Activity activity = controller.setup().get();
        Class<?> screen = activity.getClass();
        idle();
        // Each message names the screen, so a failure points to the one that closed or stayed
        // empty.
        assertFalse(screen.getSimpleName(), activity.isFinishing());
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertTrue(screen.getSimpleName(), content.getChildCount() > 0);
        if (activity instanceof FragmentActivity) {
            // Support fragments are walked recursively, including nested child fragments.
            // Framework fragments are checked at the top level only.
            assertViews(((FragmentActivity) activity).getSupportFragmentManager().getFragments());
        } else {
            for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
                // Fragments with id 0 were added without a container and have no view, so only
                // those with an id must have built one.
                assertTrue(fragment.toString(), fragment.getId() == 0 || fragment.getView() != null);
            }
        }
        return controller;
    }

    private static void assertViews(List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            assertTrue(fragment.toString(), fragment.getId() == 0 || fragment.getView() != null);
            assertViews(fragment.getChildFragmentManager().getFragments());
        }
    }

    /** Waits for the screen's list to load, then renders its first row. */
    private static View firstRow(Activity activity, int container) throws Exception {
        ListView list = (ListView) activity.findViewById(container).findViewById(android.R.id.list);
        // Waits up to 500 rounds of 100 ms looper time plus 10 ms of sleep for the adapter to be
        // set and non-empty.
        for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void everyScreenOpensWithItsLayouts() throws Exception {
        open(StartActivity.class, null);
        Activity overview = open(OverviewActivity.class, null);
        assertNotNull(((TextView) firstRow(overview, R.id.list_container).findViewById(R.id.name)).getText());
        open(SettingsActivity.class, null);
        Activity entry = open(TxnEntryActivity.class, null);
        assertNotNull(entry.findViewById(R.id.txn_entry_scrollview));
        assertNotNull(entry.findViewById(R.id.container_keypad));
        // The loading screen needs a `budget` extra. It gets a remote `BudgetFile` for the sample
        // path.
        open(BudgetLoadingActivity.class, new Intent().putExtra("budget",
                new BudgetFile(new File(TestApp.SAMPLE_BUDGET), BudgetFile.BudgetLocationType.REMOTE, 0)));
        Activity picker = open(BudgetPickerActivity.class, null);
        // The picker's budget request is run here so its list can fill. Its first row is then the
        // sample budget.
        TestApp.runStartedServices();
        assertEquals("My Budget", ((TextView) firstRow(picker, R.id.container).findViewById(R.id.name)).getText());
        open(NoBudgetsActivity.class, null);
        assertNotNull(open(PasscodeEntryActivity.class, null).findViewById(R.id.digit_3));
        open(SetupActivity.class, null);
        open(NewAppUpgradeActivity.class, null);
        // The controller is kept so the Wi-Fi screen can be taken through pause, stop and destroy.
        // Its teardown then runs too, and any exception there fails the test.
        ActivityController<WifiSyncActivity> wifi = open(Robolectric.buildActivity(WifiSyncActivity.class));
        assertNotNull(wifi.get().findViewById(R.id.wifi_passcode));
        wifi.pause().stop().destroy();
        open(FakeAuthActivity.class, null);
    }
}
