/*
 * Table of exception cases that each carry an int. addEntry wraps a class and its value in an
 * IntValueEntry, registers it with addCase and returns this for chaining.
 */
package com.fenmerio.ynab.core.cloud;

public class IntValueStore extends ExceptionCaseTable<IntValueStore.IntValueEntry> {

    protected IntValueStore addEntry(Class<?> cls, int flag) {
        addCase(new IntValueEntry(cls, flag));
        return this;
    }

    public static class IntValueEntry extends ExceptionCaseTable.ExceptionCase {

        public final int value;

        private IntValueEntry(Class<?> cls, int value) {
            super(cls);
            this.value = value;
        }
    }
}
