/*
 * Table of exception cases that each carry a boolean. addEntry wraps a class and its flag in a
 * BooleanFlagEntry, registers it with addCase and returns this so calls can be chained.
 */
package com.fenmerio.ynab.core.cloud;

public class BooleanFlagStore extends ExceptionCaseTable<BooleanFlagStore.BooleanFlagEntry> {

    protected BooleanFlagStore addEntry(Class<?> cls, boolean flag) {
        addCase(new BooleanFlagEntry(cls, flag));
        return this;
    }

    public static class BooleanFlagEntry extends ExceptionCaseTable.ExceptionCase {

        public final boolean flag;

        private BooleanFlagEntry(Class<?> cls, boolean flag) {
            super(cls);
            this.flag = flag;
        }
    }
}
