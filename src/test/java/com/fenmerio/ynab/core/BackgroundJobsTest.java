/*
 * Robolectric tests for three background behaviours: the monthly rollover alarm, the notification
 * counting unsynced transactions, and the Get help action on the no-budgets screen. The rollover
 * and notification tests start from a freshly imported sample budget and change its database
 * directly. The rollover tests zero the Groceries balance and check whether a rollover restores
 * it, using the stored rollover date that the handler compares against. The two help tests share
 * one helper that opens the screen with an error, taps the button and returns the intent that was
 * started.
 */
package com.fenmerio.ynab.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.fenmerio.ynab.TestApp;
import com.fenmerio.ynab.app.StartActivity;
import com.fenmerio.ynab.app.cloud.budgetpicker.NoBudgetsActivity;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.MonthlyRolloverHandler;
import com.fenmerio.ynab.core.cloud.CloudDataException;
import com.fenmerio.ynab.core.database.KeyValueTable;
import com.fenmerio.ynab.core.database.QueryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

/**
 * J32 monthly rollover, J33 unsynced notification, J34 support mail.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /** J32: the alarm set at start fires at the next month on the app's clock; its broadcast recalculates the balances. */
    @Test
    public void rolloverAlarmRecalculatesCategoryBalances() throws Exception {
        // The rollover alarm is looked for among the alarms already scheduled once the sample
        // budget has been imported.
        BudgetBase budget = TestApp.importSampleBudget();
        ShadowAlarmManager alarms = shadowOf(TestApp.app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm rollover = null;
        // Only broadcast alarms count, so the service alarm used by the sync is skipped; if
        // several broadcasts were scheduled, the last one found is kept.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).isBroadcast()) {
                rollover = alarm;
            }
        }
        assertNotNull(rollover);
        assertEquals("com.fenmerio.action.MONTHLY_ROLLOVER", shadowOf(rollover.operation).getSavedIntent().getAction());
        assertEquals(AlarmManager.RTC, rollover.type);
        // The alarm is set in real time: the app's clock (2026-12-16) plus its offset to now.
        long offset = System.currentTimeMillis() - BudgetApplication.getAlarmScheduler().getCurrentMillis();
        long nextMonth = new DateTime("2027-01-01 00:00:00").getMilliseconds(TimeZone.getDefault());
        // The one-second tolerance covers the time between scheduling the alarm and reading the
        // clocks here.
        assertTrue(Math.abs(rollover.triggerAtTime - offset - nextMonth) < 1000);

        // Backdating the stored rollover date by a month makes the handler treat today as a new
        // date; otherwise the once-per-date rule would skip the recalculation.
        KeyValueTable.forSession(budget.getBudgetData()).putString("lastRolloverTimestamp", "2026-11-16");
        // Zeroing Groceries gives a visible effect: only a real recalculation brings the balance
        // back to 42765.
        budget.getDatabase().execSQL("UPDATE categoryTable SET currentBal = 0 WHERE name = 'Groceries'");
        alarms.fireAlarm(rollover);
        // Idling runs the receiver on the main looper, which shows the toast checked next.
        TestApp.idle();
        assertEquals("Recalculating category balances for the new month's budget", ShadowToast.getTextOfLatestToast());
        // The recalculation finishes off the main thread, so this polls up to 500 times at 10 ms,
        // about five seconds, until the stored date reaches the app's date.
        for (int i = 0; i < 500 && !"2026-12-16".equals(lastRollover(budget)); i++) {
            Thread.sleep(10);
        }
        assertEquals("2026-12-16", lastRollover(budget));
        assertEquals(42765, groceries(budget));
    }

    /** J32 rule: the recalculation runs once per date. */
    @Test
    public void rolloverRunsOncePerDate() throws Exception {
        BudgetBase budget = TestApp.importSampleBudget();
        // Right after import the stored date already equals the app's date.
        assertEquals("2026-12-16", lastRollover(budget));
        budget.getDatabase().execSQL("UPDATE categoryTable SET currentBal = 0 WHERE name = 'Groceries'");
        // Calling the handler directly on that same date must change nothing, so the zeroed
        // balance stays at 0.
        new MonthlyRolloverHandler().performRollover(TestApp.app(), budget.getBudgetData());
        assertEquals(0, groceries(budget));
    }

    /** J33: the notification counts the unsynced transactions and goes once a sync leaves none. */
    @Test
    public void unsyncedNotificationFollowsTheCount() throws Exception {
        BudgetBase budget = TestApp.importSampleBudget();
        NotificationManager notifications = TestApp.app().getSystemService(NotificationManager.class);
        // No notification with id 0 exists while every imported transaction is synced.
        assertNull(shadowOf(notifications).getNotification(0));

        // Only the notifyChanged call makes the app recount; the raw SQL update alone raises no
        // change event.
        budget.getDatabase().execSQL("UPDATE txnTable SET synced = 0 WHERE _id IN (1, 2)");
        budget.getBudgetData().notifyChanged();
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("Pocket Ledger", shadowOf(shown).getContentTitle());
        assertEquals("2 unsynced transactions", shadowOf(shown).getContentText());
        // The notification's number field carries the same count as its text.
        assertEquals(2, shown.number);
        assertEquals(StartActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // With one unsynced transaction left, the text switches to the singular form.
        budget.getDatabase().execSQL("UPDATE txnTable SET synced = 1 WHERE _id = 2");
        budget.getBudgetData().notifyChanged();
        assertEquals("1 unsynced transaction", shadowOf(shadowOf(notifications).getNotification(0)).getContentText());

        ShadowAlarmManager alarms = shadowOf(TestApp.app().getSystemService(AlarmManager.class));
        // Firing each service alarm and then running the started services performs the sync, after
        // which no unsynced transactions remain and the notification is removed.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).isService()) {
                alarms.fireAlarm(alarm);
            }
        }
        TestApp.runStartedServices();
        assertNull(shadowOf(notifications).getNotification(0));
    }

    /** J34: get help on the no-budgets screen mails support with the version in the subject and the log attached. */
    @Test
    public void getHelpMailsSupportWithTheLog() throws Exception {
        Intent chooser = getHelp(new CloudDataException("No budgets at all!"));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send email with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual mail intent in its EXTRA_INTENT extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mailto URI holds only the recipient; the subject and the body travel as extras.
        assertEquals("support@company.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Support request (version 1.0)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("CloudDataException: No budgets at all!"));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("log.txt", log.getLastPathSegment());
        // The attachment is read back from the URI's file path as UTF-8 and must contain both a
        // stack trace section and a log section.
        String attached = new String(Files.readAllBytes(new File(log.getPath()).toPath()), "UTF-8");
        assertTrue(attached.startsWith("FULL STACK TRACE"));
        assertTrue(attached.contains("LOG DATA"));
    }

    /** J34 branch: a network error opens the help page instead of a mail. */
    @Test
    public void getHelpOnANetworkErrorOpensTheHelpPage() throws Exception {
        // A network exception takes the other branch, so no mail chooser is built.
        Intent help = getHelp(new com.dropbox.core.NetworkIOException(new IOException("offline")));
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(TestApp.app().getString(R.string.help_uri), help.getDataString());
    }

    /** Opens the no-budgets screen as the budget picker does, with the error, and taps Get help. */
    private Intent getHelp(Exception error) {
        Intent intent = new Intent(TestApp.app(), NoBudgetsActivity.class);
        // The error travels as a serializable extra under the key the screen reads.
        intent.putExtra("com.fenmerio.ynab.intent.extra.EXCEPTION", error);
        // setup drives the activity through create, start and resume, so the button exists before
        // it is clicked.
        ActivityController<NoBudgetsActivity> screen = Robolectric.buildActivity(NoBudgetsActivity.class, intent).setup();
        screen.get().findViewById(R.id.button_get_help).performClick();
        // Returns the intent the click started, or null if nothing was started.
        return shadowOf(screen.get()).getNextStartedActivity();
    }

    /**
     * The rollover date is stored as a plain string in the budget's key-value table.
     */
    private static String lastRollover(BudgetBase budget) {
        return KeyValueTable.forSession(budget.getBudgetData()).getString("lastRolloverTimestamp");
    }

    /**
     * Reads the Groceries balance with a parameterized query.
     */
    private static long groceries(BudgetBase budget) {
        return QueryHelper.queryInteger(budget.getBudgetData(),
                "SELECT currentBal FROM categoryTable WHERE name = ?", new String[] {"Groceries"});
    }
}
