/*
 * Drives the cloud sync of an imported sample budget end to end under Robolectric, with the fake
 * cloud tree stored under the app's files folder. Each test imports the sample, changes files in
 * that tree or in the app, then runs the sync by firing the scheduled sync alarm and its started
 * services. It checks the results in the budget's database, the device files, the alarm and the
 * notifications. The helpers at the end find the sync alarm, read and write the cloud files, and
 * run single-value SQL queries against the budget database.
 */
package com.fenmerio.ynab.core.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;

import com.fenmerio.ynab.TestApp;
import com.fenmerio.ynab.app.OverviewActivity;
import com.fenmerio.ynab.app.cloud.BudgetLoadingActivity;
import com.fenmerio.ynab.app.edit.TxnEntryActivity;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.database.KeyValueTable;
import com.fenmerio.ynab.core.database.ScheduledTxnTable;
import com.fenmerio.ynab.core.sync.WifiBudget;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hirondelle.date4j.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Cloud diff sync (J10), scheduled transactions (J11), the read-only budget (J12) and the repeated
 * sync-failure notice (J13), on the fake cloud account with the sample tree.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncJobsTest {
    /**
     * Relative to the app's files folder, as cloudFile resolves it; the phone's device file and
     * diff folder both live under this data folder.
     */
    private static final String DATA = "Dropbox/My Budget~1A2B3C4D.ynab4/data1~4E2A9C71/";
    /**
     * Folder of the device whose GUID writeDesktopDiff gives as short id A; diffs written here
     * arrive as the desktop's.
     */
    private static final String DESKTOP = DATA + "5B3E9C2D-7A41-4F08-B6D2-91E4C7A03F58/";

    @Test
    public void savesAndPullToRefreshSyncDiffsWithTheCloud() throws Exception {
        DropboxBudget budget = (DropboxBudget) TestApp.importSampleBudget();
        // Importing the sample budget is what schedules the sync alarm, so it must already exist
        // here.
        ScheduledAlarm alarm = syncAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // The alarm's PendingIntent carries the SYNC action and the budget id, which is how the
        // sync knows which budget to work on.
        Intent sync = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.fenmerio.ynab.SYNC", sync.getAction());
        assertEquals(budget.getBudgetId(), sync.getStringExtra("com.fenmerio.ynab.intent.extra.BUDGET_ID"));

        // A save on the phone is exported 5 s later as a diff in this device's folder
        File myFolder = cloudFile(DATA + device("B").get("deviceGUID").getAsString());
        // Counted before the save so the check below can require exactly one new diff.
        int diffCount = myFolder.list().length;
        Activity entry = edit(budget, "B1C2D3E4-F5A6-4B7C-8D9E-0F1A2B3C4D08");
        ((EditText) entry.findViewById(R.id.memo_value)).setText("Pizza with friends");
        entry.findViewById(R.id.save_transaction_floating).performClick();
        // The save finishes off the main thread, so this polls up to 250 × 20 ms = 5 s, idling
        // between sleeps, until the editor closes.
        for (int i = 0; i < 250 && !entry.isFinishing(); i++) {
            Thread.sleep(20);
            TestApp.idle();
        }
        assertTrue(entry.isFinishing());
        // The export waits 5 s after a save, so the main looper is advanced that far before the
        // sync service it starts is run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestApp.runStartedServices();
        assertEquals(diffCount + 1, myFolder.list().length);
        // Diff file names are not predicted; any file in the folder that holds the new memo counts
        // as the export.
        boolean exported = false;
        for (File diff : myFolder.listFiles()) {
            exported |= read(diff).contains("Pizza with friends");
        }
        assertTrue(exported);

        // The desktop's new diff comes in on pull-to-refresh
        writeDesktopDiff("{\"entityId\":\"B1C2D3E4-F5A6-4B7C-8D9E-0F1A2B3C4D09\",\"entityType\":\"transaction\",\"entityVersion\":\"A-14\","
                + "\"accountId\":\"3F6A2B1C-0D4E-4A5B-9C8D-1E2F3A4B5C01\",\"payeeId\":\"9E8D7C6B-5A49-4B3C-8D2E-1F0A9B8C7D03\","
                + "\"categoryId\":\"7C1D2E3F-4A5B-4C6D-8E7F-9A0B1C2D3E21\",\"date\":\"2026-12-14\",\"amount\":-10.0,\"cleared\":\"Uncleared\",\"accepted\":true}");
        SwipeRefreshLayout refresh = show(OverviewActivity.class, null).findViewById(R.id.pull_to_refresh);
        // setRefreshing(true) only shows the spinner and does not notify the listener, so the
        // private mListener is read by reflection and called as a real swipe would.
        refresh.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        TestApp.runStartedServices();
        // The spinner is cleared on the main thread after the sync, hence this short idle before
        // checking it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertFalse(refresh.isRefreshing());
        // txnId returns -1 when no row matches, so a positive id proves the desktop's transaction
        // was inserted.
        assertTrue(txnId(budget, "B1C2D3E4-F5A6-4B7C-8D9E-0F1A2B3C4D09") > 0);
        // Balances are stored in hundredths: the diff's -10.0 counts as -1000, just as the -20.0
        // schedule in the next test becomes -2000.
        assertEquals(200415L, queryLong(budget, "SELECT currentBal FROM accountTable WHERE name = 'Checking'"));
        assertEquals(41765L, queryLong(budget, "SELECT currentBal FROM categoryTable WHERE name = 'Groceries'"));
        // The phone's published knowledge now starts with A-14, the end version of the desktop
        // diff it just took in.
        assertTrue(device("B").get("knowledge").getAsString().startsWith("A-14,B-"));
        assertEquals(TestApp.app().getString(com.fenmerio.ynab.core.R.string.cloud_diff_sync_sync_success),
                KeyValueTable.forSession(budget.getBudgetData()).getString("CLOUD_SYNC_DISPLAY"));
        // A completed sync leaves the sync alarm scheduled.
        assertNotNull(syncAlarm());

        // No sync alarm for a budget that is not a cloud budget
        BudgetManager.INSTANCE.loadBudget(TestApp.app(), new File(WifiBudget.openWifiBudget("Wi-Fi", TestApp.app()).getBudgetId()));
        assertNull(syncAlarm());
    }

    @Test
    public void dueSchedulesAreEnteredOnceOnImportAndSync() throws Exception {
        DropboxBudget budget = (DropboxBudget) TestApp.importSampleBudget();
        // The sample's monthly phone bill, due 2026-12-01, was entered at import; it now falls due 2027-01-01
        String phone = "D4C3B2A1-0F9E-4D8C-B7A6-5F4E3D2C1B01";
        // In LIKE the "_" is itself a wildcard, so the pattern matches the schedule guid followed
        // by at least one character, that is, each entry made from it.
        assertEquals(1L, queryLong(budget, "SELECT count(*) FROM txnTable WHERE guid LIKE ?", phone + "_%"));
        // Entries made from a schedule start out not accepted.
        assertEquals(0L, queryLong(budget, "SELECT accepted FROM txnTable WHERE guid = ?", phone + "_2026-12-01_0"));
        // The entry date is the day after 2026-12-15, which the comment below calls yesterday.
        assertEquals("2026-12-16", queryString(budget, "SELECT dateEnteredFromSchedule FROM txnTable WHERE guid = ?", phone + "_2026-12-01_0"));
        // Entering the 2026-12-01 occurrence moved the monthly schedule on by one month.
        assertEquals("2027-01-01", queryString(budget, "SELECT date FROM scheduledTxnTable WHERE guid = ?", phone));

        // A one-time schedule due yesterday arrives from the desktop: one entry, and none more on the next sync
        writeDesktopDiff("{\"entityId\":\"E5F6A7B8-0000-4000-8000-000000000001\",\"entityType\":\"scheduledTransaction\","
                + "\"entityVersion\":\"A-14\",\"accountId\":\"3F6A2B1C-0D4E-4A5B-9C8D-1E2F3A4B5C01\","
                + "\"payeeId\":\"9E8D7C6B-5A49-4B3C-8D2E-1F0A9B8C7D03\",\"categoryId\":\"7C1D2E3F-4A5B-4C6D-8E7F-9A0B1C2D3E21\","
                + "\"date\":\"2026-12-15\",\"frequency\":\"Once\",\"twiceAMonthStartDay\":0,\"amount\":-20.0,\"cleared\":\"Uncleared\"}");
        String once = "E5F6A7B8-0000-4000-8000-000000000001";
        // The count is checked after both syncs, so a second sync that entered the one-time
        // schedule again would fail on run 1.
        for (int run = 0; run < 2; run++) {
            fireSyncAlarm();
            assertEquals(1L, queryLong(budget, "SELECT count(*) FROM txnTable WHERE guid LIKE ?", once + "_%"));
        }
        assertEquals(0L, queryLong(budget, "SELECT accepted FROM txnTable WHERE guid = ?", once + "_2026-12-15_0"));
        // -20.0 from the diff is stored as -2000 hundredths.
        assertEquals(-2000L, queryLong(budget, "SELECT amount FROM txnTable WHERE guid = ?", once + "_2026-12-15_0"));
    }

    @Test
    public void frequenciesMoveTheScheduleDate() {
        String[][] cases = {
                // frequency, twiceAMonthStartDay, from, next: weeks count as days, a missing day is the
                // month's last, and twice a month alternates the start day and 15 days later
                {"Once", "0", "2026-12-16", "2026-12-16"},
                {"EveryOtherWeek", "0", "2026-12-16", "2026-12-30"},
                {"Monthly", "0", "2027-01-31", "2027-02-28"},
                {"Yearly", "0", "2028-02-29", "2029-02-28"},
                {"TwiceAMonth", "10", "2027-03-10", "2027-03-25"},
                {"TwiceAMonth", "10", "2027-03-25", "2027-04-10"},
                {"TwiceAMonth", "15", "2027-02-15", "2027-02-28"},
                {"TwiceAMonth", "15", "2027-02-28", "2027-03-15"},
        };
        for (String[] c : cases) {
            // The message names the frequency, start day and from date, so a failure points at its
            // row; e.g. Monthly from 2027-01-31 has no 31 February and lands on 2027-02-28.
            assertEquals(c[0] + " " + c[1] + " from " + c[2], new DateTime(c[3]),
                    ScheduledTxnTable.applyFrequency(new DateTime(c[2]), c[0], Integer.parseInt(c[1])));
        }
        // An unknown frequency name and start days 0 and 16 must be rejected, while 10 and 15 pass
        // in the cases above.
        for (String[] bad : new String[][]{{"Fortnightly", "0"}, {"TwiceAMonth", "0"}, {"TwiceAMonth", "16"}}) {
            try {
                ScheduledTxnTable.applyFrequency(new DateTime("2026-12-16"), bad[0], Integer.parseInt(bad[1]));
                // AssertionError is not an IllegalArgumentException, so it escapes the empty catch
                // and fails the test.
                throw new AssertionError(bad[0] + " " + bad[1] + " accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void cloudInconsistencyMakesTheBudgetReadOnlyUntilAFullImport() throws Exception {
        DropboxBudget budget = (DropboxBudget) TestApp.importSampleBudget();
        // The device file in the cloud no longer holds the knowledge this device published
        JsonObject device = device("B");
        // A-13,B-1 differs from the knowledge the phone last published, which the next sync
        // detects.
        device.addProperty("knowledge", "A-13,B-1");
        Files.write(cloudFile(DATA + "Devices/B.ydevice").toPath(), device.toString().getBytes(StandardCharsets.UTF_8));
        fireSyncAlarm();

        // Flags are 2 here and 1 for the data-format case in the next test, so the value tells the
        // two causes apart.
        assertEquals(2, budget.getEditModeManager().getReadOnlyFlags());
        assertFalse(budget.isCloudBacked());
        // Id 1 is the notification used for both full-import-required causes.
        Notification notice = notifications().getNotification(1);
        assertEquals("Cloud data changed, full import required", notice.tickerText.toString());
        assertEquals("Local budget inconsistent with cloud", notice.extras.getString(Notification.EXTRA_TITLE));

        // Add, save and delete each offer the re-import instead
        OverviewActivity overview = show(OverviewActivity.class, null);
        overview.findViewById(R.id.add_transaction).performClick();
        assertReimportDialog();
        // The dialog's positive button is what starts the re-import.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        Intent reimport = shadowOf(overview).getNextStartedActivity();
        assertEquals(BudgetLoadingActivity.class.getName(), reimport.getComponent().getClassName());
        // filterEquals ignores extras, so this checks that the dialog and the notification open
        // the same action and component.
        assertTrue(reimport.filterEquals(shadowOf(notice.contentIntent).getSavedIntent()));
        TxnEntryActivity editor = edit(budget, "B1C2D3E4-F5A6-4B7C-8D9E-0F1A2B3C4D08");
        // The dialog is reset before each click so a dialog left by the previous button cannot
        // satisfy the check.
        for (int button : new int[]{R.id.save_transaction_floating, R.id.delete_transaction}) {
            ShadowAlertDialog.reset();
            editor.findViewById(button).performClick();
            assertReimportDialog();
        }

        // The loading screen is started with the very intent the dialog produced; running its
        // started services performs the full import.
        BudgetLoadingActivity loading = show(BudgetLoadingActivity.class, reimport);
        TestApp.runStartedServices();
        assertEquals(0, budget.getEditModeManager().getReadOnlyFlags());
        assertFalse(budget.getEditModeManager().isReadOnly());
        assertTrue(budget.isCloudBacked());
        // A completed full import cancels the notification.
        assertNull(notifications().getNotification(1));
        assertEquals(OverviewActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        ShadowAlertDialog.reset();
        overview.findViewById(R.id.add_transaction).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Once writable again, add opens the editor for a result instead of showing the dialog.
        assertEquals(TxnEntryActivity.class.getName(), shadowOf(overview).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void dataVersionNewerThanFullyKnownMakesTheBudgetReadOnly() throws Exception {
        DropboxBudget budget = (DropboxBudget) TestApp.importSampleBudget();
        // As left by an app that fully knew data format 4.1 only, after importing 4.2 data
        budget.getDatabase().beginTransaction();
        budget.getCloudSync().setStringCounter("currentDataVersion", "4.1");
        budget.getDatabase().setTransactionSuccessful();
        budget.getDatabase().endTransaction();
        // Reloading the budget compares the stored 4.1 with the 4.2 data and makes the budget
        // read-only on that check alone.
        BudgetManager.INSTANCE.restoreLastBudget(TestApp.app());
        TestApp.idle();

        assertEquals(1, budget.getEditModeManager().getReadOnlyFlags());
        assertEquals("Data format changed, full import required", notifications().getNotification(1).tickerText.toString());
    }

    @Test
    public void tenSyncFailuresInARowPostANoticeThatAnImportingSyncClears() throws Exception {
        DropboxBudget budget = (DropboxBudget) TestApp.importSampleBudget();
        // Hiding Budget.ymeta makes every sync fail until it is renamed back.
        File meta = cloudFile("Dropbox/My Budget~1A2B3C4D.ynab4/Budget.ymeta");
        File hidden = new File(meta.getParentFile(), "hidden");
        assertTrue(meta.renameTo(hidden));
        // The notice must be absent before each of the first ten syncs and the failure count must
        // rise by one each time, so it appears on exactly the tenth.
        for (int failure = 1; failure <= 10; failure++) {
            assertNull(notifications().getNotification(2));
            fireSyncAlarm();
            assertEquals(failure, budget.getSyncStatus().getExceptionCount());
        }
        Notification notice = notifications().getNotification(2);
        assertEquals(TestApp.app().getString(com.fenmerio.ynab.core.R.string.cloud_diff_sync_notification_title),
                notice.extras.getString(Notification.EXTRA_TITLE));
        // Unlike the inconsistency case, repeated failures keep the budget cloud-backed.
        assertTrue(budget.isCloudBacked());

        assertTrue(hidden.renameTo(meta));
        // A tombstone for an existing transaction gives the next sync a diff to import.
        writeDesktopDiff("{\"entityId\":\"B1C2D3E4-F5A6-4B7C-8D9E-0F1A2B3C4D08\",\"entityType\":\"transaction\","
                + "\"entityVersion\":\"A-14\",\"isTombstone\":true}");
        fireSyncAlarm();
        assertNull(notifications().getNotification(2));
        // One successful sync resets the failure count to 0 as well as clearing the notice.
        assertEquals(0, budget.getSyncStatus().getExceptionCount());
    }

    /**
     * Checks the dialog by title only, since every add, save or delete blocked by the read-only
     * state shows the same one.
     */
    private static void assertReimportDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Full import required", shadowOf(dialog).getTitle().toString());
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * setup() takes the activity through create, start and resume, and the idle then lets posted
     * work finish.
     */
    private <T extends Activity> T show(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestApp.idle();
        return activity;
    }

    /** Opens the editor on a transaction, as a tap in a transaction list does. */
    private TxnEntryActivity edit(DropboxBudget budget, String guid) {
        // The editor finds the transaction by its database _id, so it is looked up from the guid
        // first; -1 is passed if the guid is missing.
        return show(TxnEntryActivity.class, new Intent(TestApp.app(), TxnEntryActivity.class)
                .putExtra("com.fenmerio.ynab.intent.extra.TRANSACTION_ID", txnId(budget, guid)));
    }

    /**
     * Returns the first scheduled alarm whose saved intent has the SYNC action, or null when none
     * is scheduled.
     */
    private static ScheduledAlarm syncAlarm() {
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) TestApp.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if ("com.fenmerio.ynab.SYNC".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Lets the sync alarm go off and runs the sync it starts. */
    private static void fireSyncAlarm() throws Exception {
        // Throws NullPointerException when no sync alarm is scheduled; started services are run so
        // the sync completes before this returns.
        syncAlarm().operation.send();
        TestApp.runStartedServices();
    }

    private static File cloudFile(String path) {
        return new File(TestApp.app().getFilesDir(), path);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Parses the cloud device file of the given short id, such as B for the phone.
     */
    private static JsonObject device(String shortId) throws Exception {
        return JsonParser.parseString(read(cloudFile(DATA + "Devices/" + shortId + ".ydevice"))).getAsJsonObject();
    }

    /** The desktop (device A) publishes its next diff, A-13 to A-14, holding the given items. */
    private static void writeDesktopDiff(String items) throws Exception {
        // The file name is always A-13_A-14.ydiff, so a second call in one test would overwrite
        // the first diff; the dataVersion of 4.2 matches the imported sample.
        Files.write(cloudFile(DESKTOP + "A-13_A-14.ydiff").toPath(), ("{\"budgetDataGUID\":\"data1~4E2A9C71\","
                + "\"deviceGUID\":\"5B3E9C2D-7A41-4F08-B6D2-91E4C7A03F58\",\"shortDeviceId\":\"A\",\"startVersion\":\"A-13\","
                + "\"endVersion\":\"A-14\",\"dataVersion\":\"4.2\",\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns -1 when no transaction has the guid.
     */
    private static long txnId(DropboxBudget budget, String guid) {
        return queryLong(budget, "SELECT _id FROM txnTable WHERE guid = ?", guid);
    }

    /**
     * Returns null when the query yields no row; the cursor is closed in every case.
     */
    private static String queryString(DropboxBudget budget, String sql, String... args) {
        Cursor c = budget.getDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Returns -1 when the query yields no row, so a stored -1 cannot be told apart from a missing
     * row.
     */
    private static long queryLong(DropboxBudget budget, String sql, String... args) {
        Cursor c = budget.getDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }
}
