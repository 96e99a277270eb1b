package com.fenmerio.ynab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.cloud.ImportFullRequest;
import com.fenmerio.ynab.core.cloud.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * Test helpers: drive the app as Android would (started services run, main looper idled) on the
 * fake cloud account and its sample tree.
 */
public final class TestApp {
    public static final String SAMPLE_BUDGET = "/My Budget~1A2B3C4D.ynab4";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Links the fake cloud account, as FakeAuthActivity's Allow does. */
    public static void linkFakeCloud() {
        app().getSharedPreferences("fakeAuthenticatorSettings", Context.MODE_PRIVATE)
                .edit().putBoolean("connected", true).commit();
    }

    /** Runs every service the app started, in order, then idles the main looper. */
    public static void runStartedServices() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
            handle.invoke(service, intent);
            idle();
        }
    }

    /** Imports the sample budget from the fake cloud as the budget picker does; returns the current budget. */
    public static BudgetBase importSampleBudget() throws Exception {
        linkFakeCloud();
        new ImportFullRequest(null, SAMPLE_BUDGET).start(app());
        runStartedServices();
        return BudgetManager.INSTANCE.getCurrentBudget();
    }
}
