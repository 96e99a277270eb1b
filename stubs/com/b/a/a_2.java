package com.b.a;

import android.util.Log;

/**
 * Stand-in for the remote crash reporter, which no served package provides. It is written from
 * its callers (RemoteBugReporter.reportRemoteBug, ImportTask), under the name they use: a static
 * call that takes a caught throwable. Here the throwable is only logged; nothing is sent anywhere.
 */
public class a_2 {

    private a_2() {
    }

    public static void a(Throwable throwable) {
        Log.w("RemoteBugReport", "Caught exception", throwable);
    }
}
