/*
 * Tests the Wi-Fi sync screen and its HTTP server on port 5250, with the test acting as the
 * desktop. Wi-Fi is faked through Robolectric shadows so that the screen shows the loopback
 * address. Requests go to that address with Basic auth, user "mYnab" and the passcode as password.
 * Finished imports are seen through the WIFI_BUDGET_IMPORTED local broadcasts, which
 * importReceiver collects into imported. Every screen opened through show is kept in screens.
 * After each test those screens are torn down and the test waits until port 5250 can be bound
 * again, so the next test's server can listen on it.
 */
package com.fenmerio.ynab.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmerio.ynab.TestApp;
import com.fenmerio.ynab.app.OverviewActivity;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.wifi.WifiSyncActivity;
import com.fenmerio.ynab.core.app.transaction.TransactionWithSplits;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.backend.TransactionSaver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wi-Fi sync with the desktop (J14): the screen shows the address and passcode while SyncServer
 * serves port 5250; the test talks to it over the loopback address as the desktop would.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSyncJobsTest {
    /**
     * Every controller opened through show, so closeScreens can take each screen down to destroy.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Import broadcasts in arrival order; awaitImport counts these and reads the latest one.
     */
    private final List<Intent> imported = new ArrayList<>();
    /**
     * Registered only in the first test; unregistering it in closeScreens when it was never
     * registered finds nothing to remove.
     */
    private final BroadcastReceiver importReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            imported.add(intent);
        }
    };

    @Test
    public void desktopFetchesUnsyncedRowsAndPostsItsBudget() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The faked connection reports the loopback address, so the address the screen shows can
        // also be reached by the test.
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        WifiManager wifi = (WifiManager) TestApp.app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf((ConnectivityManager) TestApp.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LocalBroadcastManager.getInstance(TestApp.app()).registerReceiver(importReceiver,
                new IntentFilter("com.fenmerio.ynab.intent.action.WIFI_BUDGET_IMPORTED"));

        WifiSyncActivity screen = show(WifiSyncActivity.class, null);
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), text(screen, R.id.wifi_ip_address));
        // The user is fixed and the password is the passcode as shown on screen.
        String login = "mYnab:" + text(screen, R.id.wifi_passcode);
        // Four characters from a set without l, I, O, 0 and 1, so the passcode cannot be misread
        // when typed.
        assertTrue(text(screen, R.id.wifi_passcode).matches("[a-km-zA-HJ-NP-Z2-9]{4}"));
        // The server starts in the background, so requests must wait until port 5250 accepts a
        // connection.
        waitForServer();

        // An XML budget from the desktop becomes the Wi-Fi budget
        assertTrue(request("POST", "/", login, part("syncFile.ynab3", read(getClass().getResourceAsStream("budget.ynab3.xml"))))
                .startsWith("200 <html><body><h1>You have been served"));
        awaitImport(screen, 1);
        WifiBudget budget = (WifiBudget) BudgetManager.INSTANCE.getCurrentBudget();
        // Imported rows are marked synced = 1; -1250 is the amount in hundredths.
        assertEquals(-1250L, queryLong(budget, "SELECT amount FROM txnTable WHERE memo = 'Apples' AND synced = 1"));
        assertEquals(OverviewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The phone's unsynced entry is what the desktop fetches
        TransactionWithSplits pears = new TransactionWithSplits();
        pears.setAccountId(queryLong(budget, "SELECT _id FROM accountTable WHERE name = 'Wallet'"));
        pears.setCategoryId(queryLong(budget, "SELECT _id FROM categoryTable WHERE name = 'Produce'"));
        pears.setPayee("Farm Stand");
        pears.setSignedAmount(-400);
        pears.setMemo("Pears");
        new TransactionSaver(TestApp.app(), Collections.singletonList(pears), 1, null, budget).save();
        // A split line deleted on the phone is not exported
        budget.getDatabase().execSQL("INSERT INTO txnTable (parentId, amount, memo, deleted, synced) SELECT _id, -100, 'Plums', 1, 0 FROM txnTable WHERE memo = 'Pears'");
        String export = request("GET", "/export.xml", login, null);
        assertTrue(export, export.startsWith("200 <?xml") && export.contains("<transactionExport>"));
        assertTrue(export.contains("<outflow>4.00</outflow>") && export.contains("<memo>Pears</memo>")
                && export.contains("<payee>Farm Stand</payee>") && export.contains("<category>Everyday:Produce</category>"));
        assertFalse(export.contains("Apples") || export.contains("Plums"));

        // The desktop's JSON budget comes back: imported, nothing left to export, shown on the overview
        assertTrue(request("POST", "/", login, part("syncFile.ynab4", read(TestApp.app().getAssets()
                .open("Dropbox/My Budget~1A2B3C4D.ynab4/data1~4E2A9C71/5B3E9C2D-7A41-4F08-B6D2-91E4C7A03F58/Budget.yfull"))))
                .startsWith("200 "));
        awaitImport(screen, 2);
        assertEquals("Import Succeeded!", ShadowToast.getTextOfLatestToast());
        // The second import reuses the current Wi-Fi budget's id instead of creating a new budget.
        assertEquals(budget.getBudgetId(), imported.get(1).getStringExtra("com.fenmerio.ynab.intent.extra.BUDGET_ID"));
        assertEquals(budget, BudgetManager.INSTANCE.getCurrentBudget());
        // After the import no transaction remains to export, so Pears now counts as synced.
        assertFalse(request("GET", "/export.xml", login, null).contains("<transaction>"));
        // The overview is opened with the intent the sync screen started.
        OverviewActivity overview = show(OverviewActivity.class, shadowOf(screen).getNextStartedActivity());
        ListView categories = overview.findViewById(android.R.id.list);
        // Polls up to 250 × 20 ms = 5 s for the list adapter to load its rows.
        for (int i = 0; i < 250 && (categories.getAdapter() == null || categories.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            TestApp.idle();
        }
        assertTrue(shownTexts(categories).contains("Groceries"));
    }

    @Test
    public void withoutWifiNoAddressShowsAndTheServerRefusesBadRequests() throws Exception {
        shadowOf((ConnectivityManager) TestApp.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        WifiSyncActivity screen = show(WifiSyncActivity.class, null);
        // Without a connected Wi-Fi network both fields show "-" and a dialog explains the missing
        // address.
        assertEquals("-", text(screen, R.id.wifi_ip_address));
        assertEquals("-", text(screen, R.id.wifi_passcode));
        assertEquals("IP address not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        waitForServer();

        // The passcode is not on screen here, so it is read from the fragment tagged
        // "syncFragment"; the server still checks it.
        String password = ((SyncFragment) screen.getSupportFragmentManager().findFragmentByTag("syncFragment")).getPassword();
        String login = "mYnab:" + password;
        // No Authorization header returns 401 with a Basic realm challenge; the next two requests
        // get 401 for a wrong password and a wrong user.
        assertTrue(request("GET", "/export.xml", null, null).startsWith("401 Basic realm="));
        assertTrue(request("GET", "/export.xml", "mYnab:x" + password, null).startsWith("401 "));
        assertTrue(request("GET", "/export.xml", "desktop:" + password, null).startsWith("401 "));
        assertTrue(request("GET", "/budget.xml", login, null).startsWith("404 "));
        // A file whose name is neither ynab3 nor ynab4, here notes.txt, is refused with 400.
        assertTrue(request("POST", "/", login, part("notes.txt", "hello".getBytes(StandardCharsets.UTF_8))).startsWith("400 "));
    }

    @After
    public void closeScreens() throws Exception {
        LocalBroadcastManager.getInstance(TestApp.app()).unregisterReceiver(importReceiver);
        for (ActivityController<?> screen : screens) {
            // Destroying each screen is what makes the server stop.
            screen.pause().stop().destroy();
        }
        // The server lets go of port 5250 within its 3 s accept timeout
        for (int i = 0; ; i++) {
            try (ServerSocket free = new ServerSocket(5250)) {
                return;
            } catch (IOException held) {
                if (i == 200) {
                    throw held;
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * Like a plain build-and-setup, but the controller is kept so closeScreens can destroy the
     * screen.
     */
    private <T extends android.app.Activity> T show(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        TestApp.idle();
        return controller.get();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Collects the text of every TextView under the view, depth first, so a check can look for a
     * label without knowing its position.
     */
    private static List<String> shownTexts(android.view.View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Waits for the posted budget to be imported: the screen gets the result and closes. */
    private void awaitImport(WifiSyncActivity screen, int count) throws Exception {
        for (int i = 0; i < 1000 && imported.size() < count; i++) {
            Thread.sleep(20);
            TestApp.idle();
        }
        assertEquals(count, imported.size());
        assertTrue(imported.get(count - 1).getBooleanExtra("com.fenmerio.ynab.intent.extra.BACKGROUND_OP_RESULT", false));
        assertTrue(screen.isFinishing());
    }

    /**
     * Up to 100 connection attempts, each with a 1 s connect timeout and 50 ms apart; the first
     * success returns.
     */
    private static void waitForServer() throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5250), 1000);
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        fail("SyncServer is not listening on 5250");
    }

    /** A multipart/form-data body holding one file, as the desktop posts its sync file. */
    private static byte[] part(String fileName, byte[] content) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--desktop\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n--desktop--\r\n".getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }

    /** Returns the status code, then the WWW-Authenticate header on a 401, else the body. */
    private static String request(String method, String path, String login, byte[] multipart) throws IOException {
        // Host and port match where SyncServer listens, and the connection goes through the
        // loopback address as the faked Wi-Fi reports it.
        HttpURLConnection connection = (HttpURLConnection) new URL("http",
                InetAddress.getLoopbackAddress().getHostAddress(), 5250, path).openConnection();
        connection.setConnectTimeout(5000);
        // The long read timeout covers a POST whose reply waits on an import.
        connection.setReadTimeout(20000);
        connection.setRequestMethod(method);
        if (login != null) {
            // NO_WRAP keeps the Base64 value free of line breaks, which would break the header.
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(login.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        if (multipart != null) {
            // Needed before getOutputStream so the body is sent with the method already set.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=desktop");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(multipart);
            }
        }
        try {
            int status = connection.getResponseCode();
            // For a 401 the challenge header is returned instead of any body, so callers can match
            // on "Basic realm=".
            if (status == 401) {
                return status + " " + connection.getHeaderField("WWW-Authenticate");
            }
            // getInputStream throws for error codes, so bodies of 4xx and 5xx come from
            // getErrorStream, which can be null and then reads as an empty string.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return status + " " + (in == null ? "" : new String(read(in), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The loop ends when read returns -1 at end of stream; the buffer is never empty, so read
        // never returns 0 here.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Returns -1 when the query yields no row; the cursor is closed in every case.
     */
    private static long queryLong(WifiBudget budget, String sql) {
        Cursor c = budget.getDatabase().rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }
}
