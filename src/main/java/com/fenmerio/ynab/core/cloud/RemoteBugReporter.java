/*
 * Table of exception cases that each decide whether an exception is pushed remotely.
 * reportRemoteBug takes the case findCase returns for the exception and passes the exception to
 * com.b.a.a_2.a only when that case's pushBugs is true. In both cases it logs the exception
 * message as a warning.
 */
package com.fenmerio.ynab.core.cloud;

import android.content.Context;

import com.fenmerio.ynab.core.util.Logger;

public class RemoteBugReporter extends ExceptionCaseTable<RemoteBugReporter.BugPushEntry> {

    protected RemoteBugReporter addEntry(Class<?> cls, boolean push) {
        addCase(new BugPushEntry(cls, push));
        return this;
    }

    public void reportRemoteBug(Context context, Exception e) {
        if (findCase(e).pushBugs) {
            Logger.verbose("pushing remote bug:" + e.getMessage());
            com.b.a.a_2.a(e);
        } else {
            Logger.debug("ignoring remote bug push");
        }
        Logger.warn(e.getMessage());
    }

    protected static class BugPushEntry extends ExceptionCaseTable.ExceptionCase {

        public final boolean pushBugs;

        private BugPushEntry(Class<?> cls, boolean pushBugs) {
            super(cls);
            this.pushBugs = pushBugs;
        }
    }
}
