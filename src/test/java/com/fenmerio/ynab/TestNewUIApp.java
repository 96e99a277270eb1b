package com.fenmerio.ynab;

import android.preference.PreferenceManager;

import com.fenmerio.ynab.app.NewUIApp;
import com.fenmerio.ynab.core.app.UnsyncedNotifier;
import com.fenmerio.ynab.core.backend.AppPrefs;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.cloud.fake.FakeAuthActivity;
import com.fenmerio.ynab.core.device.DeviceIdentity;
import com.fenmerio.ynab.core.location.LocationHelper;
import com.fenmerio.ynab.core.sync.SyncFragment;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.List;

/**
 * NewUIApp as a new process starts it. Robolectric makes a new app for each test but keeps the
 * app's static singletons, so what they hold from an earlier test is reset before NewUIApp starts.
 * robolectric.properties names this class as the tests' application.
 */
public class TestNewUIApp extends NewUIApp {

    @Override
    public void onCreate() {
        if (NewUIApp.getInstance() != null) {
            resetProcessState(this);
        }
        super.onCreate();
    }

    /** Drops what the app's singletons hold, as the end of the process does. */
    public static void resetProcessState(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        set(AppPrefs.class, AppPrefs.INSTANCE, "prefs", prefs);
        set(BudgetManager.class, BudgetManager.INSTANCE, "currentBudget", null);
        set(BudgetManager.class, BudgetManager.INSTANCE, "restored", false);
        ((List<?>) get(BudgetManager.INSTANCE, "budgetListeners")).clear();
        ((List<?>) get(BudgetManager.INSTANCE, "deferredListeners")).clear();
        prefs.registerOnSharedPreferenceChangeListener(
                (SharedPreferences.OnSharedPreferenceChangeListener) get(BudgetManager.INSTANCE, "prefsListener"));
        set(UnsyncedNotifier.class, UnsyncedNotifier.INSTANCE, "budget", null);
        set(LocationHelper.class, null, "instance", null);
        set(DeviceIdentity.class, null, "instance", null);
        set(SyncFragment.class, null, "password", null);
        FakeAuthActivity.allowed = false;
    }

    private static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> type, Object owner, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
