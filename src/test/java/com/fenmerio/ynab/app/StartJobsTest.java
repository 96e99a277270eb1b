/*
 * Robolectric tests follow the app from its launcher through the upgrade prompt, setup, linking
 * the fake cloud and unlinking, checking at each step which screen is started next. The launcher
 * waits out a splash of about two seconds before routing on the startup state, so startApp
 * advances the main looper past it and returns the class it chose. The helpers are package-private
 * statics that read the application's app-wide queue of started activities rather than one
 * activity's, and restart also clears state held in memory while keeping files and prefs.
 */
package com.fenmerio.ynab.app;

import static com.fenmerio.ynab.TestApp.app;
import static com.fenmerio.ynab.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.fenmerio.ynab.TestApp;
import com.fenmerio.ynab.TestNewUIApp;
import com.fenmerio.ynab.app.cloud.budgetpicker.BudgetPickerActivity;
import com.fenmerio.ynab.app.cloud.budgetpicker.NoBudgetsActivity;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.setup.DropboxAuthFailedFragment;
import com.fenmerio.ynab.app.setup.LegacySyncFragment;
import com.fenmerio.ynab.app.setup.LinkDropboxFragment;
import com.fenmerio.ynab.app.setup.NewAppUpgradeActivity;
import com.fenmerio.ynab.app.setup.SetupActivity;
import com.fenmerio.ynab.app.wifi.WifiSyncActivity;
import com.fenmerio.ynab.core.AppResources;
import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.backend.AppPrefs;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.cloud.fake.FakeAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/**
 * Start, upgrade prompt, setup with the fake cloud link, and unlink (J1-J5).
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /** Starts the app's process over on the same files and prefs, as after the process was killed. */
    static void restart() throws Exception {
        // The test app's process state is reset, then BudgetApplication's private openBudgets map
        // is emptied by reflection so no budget object from before survives.
        TestNewUIApp.resetProcessState(app());
        ((Map<?, ?>) field(BudgetApplication.class, "openBudgets").get(app())).clear();
        // The last budget is reopened as at a fresh start, and idle lets its posted work finish.
        BudgetManager.INSTANCE.restoreLastBudget(app());
        idle();
        // The empty loops drain the queues of started services and activities, so a later
        // nextStarted sees only what happens after the restart.
        while (shadowOf(app()).getNextStartedService() != null) {
        }
        while (shadowOf(app()).getNextStartedActivity() != null) {
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, private ones included;
        // setAccessible lets the test read them.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Intent nextStarted() {
        // Removes and returns an activity intent from the app-wide queue, or null when it is
        // empty.
        return shadowOf(app()).getNextStartedActivity();
    }

    static String nextStartedClass() {
        Intent next = nextStarted();
        // Null passes through so tests can assert that nothing was started.
        return next == null ? null : next.getComponent().getClassName();
    }

    static Fragment shown(FragmentActivity activity) {
        // Idle first so pending fragment transactions are committed before the container's
        // fragment is read.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void click(Activity activity, int id) {
        // The click runs the listener at once; idle then runs what it posted, such as fragment
        // transactions.
        activity.findViewById(id).performClick();
        idle();
    }

    /** Starts the app at its launcher and lets the splash pass; returns the screen it went to. */
    static String startApp() {
        // setup runs create, start and resume; the splash waits on delayed work, so the clock is
        // advanced two seconds, after which the launcher must have finished and the class it
        // started is returned, or null.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(start.get().isFinishing());
        return nextStartedClass();
    }

    static void promptShown() {
        // Marks the upgrade prompt as already shown, so the next start routes past it; commit
        // writes it at once.
        AppPrefs.INSTANCE.getPrefs().edit().putBoolean("appUpgradePromptShown", true).commit();
    }

    @Test
    public void freshInstallShowsSplashThenUpgradePrompt() {
        // A fresh install's startup state is the upgrade prompt before anything runs.
        assertEquals(NewUIApp.StartupState.NEW_APP_UPGRADE_PROMPT, NewUIApp.getInstance().getStartupState());
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        // At 1900 ms nothing has started; 100 ms more, 2000 ms in all, starts the prompt, so the
        // splash lasts more than 1.9 and at most 2 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(NewAppUpgradeActivity.class.getName(), nextStartedClass());
        assertTrue(start.get().isFinishing());
    }

    @Test
    public void startRoutesBySetupLinkAndBudget() throws Exception {
        // Each startApp builds a new launcher that routes afresh: no link goes to setup, a linked
        // cloud with no budget to the picker, and an imported budget to the overview.
        promptShown();
        assertEquals(SetupActivity.class.getName(), startApp());
        TestApp.linkFakeCloud();
        assertEquals(BudgetPickerActivity.class.getName(), startApp());
        TestApp.importSampleBudget();
        assertEquals(OverviewActivity.class.getName(), startApp());
        // A cloud budget counts only while the cloud is linked.
        app().getSharedPreferences("fakeAuthenticatorSettings", 0).edit().clear().commit();
        assertEquals(SetupActivity.class.getName(), startApp());
    }

    @Test
    public void upgradePromptYesOpensStoreAndStopsAsking() {
        // The prompt is built directly, without the launcher; Yes opens a store page by package id
        // and finishes the prompt.
        NewAppUpgradeActivity prompt = Robolectric.buildActivity(NewAppUpgradeActivity.class).setup().get();
        click(prompt, R.id.button_yes);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.fenmerio.evergreen.app", store.getDataString());
        assertTrue(prompt.isFinishing());
        // The state moves on to needing the cloud link, so a later start does not ask again.
        assertEquals(NewUIApp.StartupState.NEEDS_DROPBOX_AUTH, NewUIApp.getInstance().getStartupState());
    }

    @Test
    public void upgradePromptNoContinuesAndStopsAsking() {
        NewAppUpgradeActivity prompt = Robolectric.buildActivity(NewAppUpgradeActivity.class).setup().get();
        // No goes straight to setup, and the later startApp also lands in setup, showing the
        // prompt was marked as shown.
        click(prompt, R.id.button_no);
        assertEquals(SetupActivity.class.getName(), nextStartedClass());
        assertTrue(prompt.isFinishing());
        assertEquals(SetupActivity.class.getName(), startApp());
    }

    /**
     * Opens setup with the prompt handled and answers yes on the welcome step, which must show the
     * link fragment; the controller is returned so link can pause and resume it.
     */
    private ActivityController<SetupActivity> setupAtLink() {
        promptShown();
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
        click(setup.get(), R.id.button_yes);
        assertTrue(shown(setup.get()) instanceof LinkDropboxFragment);
        return setup;
    }

    /** Taps Link, answers on the fake auth screen and comes back to setup. */
    private void link(ActivityController<SetupActivity> setup, int answer) {
        // The link button starts the fake auth screen; setup is paused and stopped as when
        // covered, the fake screen is built from the same intent and answered, then setup goes
        // through restart, start and resume so its return path runs.
        click(setup.get(), R.id.button_link_dropbox);
        Intent auth = nextStarted();
        assertEquals(FakeAuthActivity.class.getName(), auth.getComponent().getClassName());
        setup.pause().stop();
        FakeAuthActivity fake = Robolectric.buildActivity(FakeAuthActivity.class, auth).setup().get();
        click(fake, answer);
        assertTrue(fake.isFinishing());
        setup.restart().start().resume();
        idle();
    }

    @Test
    public void linkAllowedGoesToPicker() {
        ActivityController<SetupActivity> setup = setupAtLink();
        // Allow links the app, and setup, back in front, starts the budget picker and finishes.
        link(setup, AppResources.IdRes.button_allow);
        assertTrue(NewUIApp.getInstance().isDropboxLinked());
        assertEquals(BudgetPickerActivity.class.getName(), nextStartedClass());
        assertTrue(setup.get().isFinishing());
    }

    @Test
    public void linkDeniedShowsAuthFailedWithTryAgain() {
        ActivityController<SetupActivity> setup = setupAtLink();
        // Deny leaves the app unlinked and starts nothing; setup shows the failure fragment, whose
        // try-again button brings the link fragment back.
        link(setup, AppResources.IdRes.button_deny);
        assertFalse(NewUIApp.getInstance().isDropboxLinked());
        assertNull(nextStarted());
        assertTrue(shown(setup.get()) instanceof DropboxAuthFailedFragment);
        click(setup.get(), R.id.button_try_again);
        assertTrue(shown(setup.get()) instanceof LinkDropboxFragment);
    }

    @Test
    public void noDesktopAndLegacyBranches() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // No on the welcome shows the no-desktop notice, and Got it returns to the welcome.
        click(setup, R.id.button_no);
        assertTrue(shown(setup) instanceof SetupActivity.NoDesktopFragment);
        click(setup, R.id.button_got_it);
        assertTrue(shown(setup) instanceof SetupActivity.WelcomeFragment);
        click(setup, R.id.button_yes);
        // After yes, the legacy button shows the legacy fragment and cloud sync goes back to
        // linking; legacy then continue starts the Wi-Fi sync screen and ends setup.
        click(setup, R.id.button_legacy_sync);
        assertTrue(shown(setup) instanceof LegacySyncFragment);
        click(setup, R.id.button_cloud_sync);
        assertTrue(shown(setup) instanceof LinkDropboxFragment);
        click(setup, R.id.button_legacy_sync);
        click(setup, R.id.button_continue);
        assertEquals(WifiSyncActivity.class.getName(), nextStartedClass());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void unlinkClearsLinkAndRestartsAtSetup() {
        link(setupAtLink(), AppResources.IdRes.button_allow);
        // Discards the picker intent left by link so the later checks see only what unlinking
        // starts.
        nextStarted();
        NoBudgetsActivity noBudgets = Robolectric.buildActivity(NoBudgetsActivity.class).setup().get();
        // Unlink on the no-budgets screen clears the link and starts the launcher again rather
        // than setup itself.
        click(noBudgets, R.id.button_unlink);
        assertFalse(NewUIApp.getInstance().isDropboxLinked());
        Intent restart = nextStarted();
        assertNotNull(restart);
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(SetupActivity.class.getName(), startApp());
        // The earlier Allow does not link again
        setupAtLink();
        // setupAtLink stops at the link fragment without tapping Link, so only a leftover auth
        // answer could link the app here; there is none, and nothing starts.
        assertFalse(NewUIApp.getInstance().isDropboxLinked());
        assertNull(nextStarted());
    }
}
