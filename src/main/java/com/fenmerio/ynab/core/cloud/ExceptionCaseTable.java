package com.fenmerio.ynab.core.cloud;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Returns info about how to proceed depending on exception thrown.
 * Dropbox has its own exception hierarchy and we also just have the core java
 * exceptions which need to be handled.
 */
public abstract class ExceptionCaseTable<GenericCase extends ExceptionCaseTable.ExceptionCase> {

    public static abstract class ExceptionCase {
        final Class<?> exceptionClass;
        final int matchCode;
        final boolean requiresCodeMatch;

        protected ExceptionCase(Class<?> exceptionClass) {
            this.exceptionClass = exceptionClass;
            this.matchCode = -1;
            this.requiresCodeMatch = false;
        }
    }

    /**
     * Cases are checked in insertion order, and the first match wins.
     */
    private final List<GenericCase> cases = new LinkedList<>();

    protected GenericCase findCase(Exception exception, Integer errorCode) {
        for (Iterator<GenericCase> it = cases.listIterator(); it.hasNext(); ) {
            GenericCase exceptionCase = it.next();
            // isInstance also matches subclasses, so specific cases must be added before general
            // ones such as Exception.
            if (exceptionCase.exceptionClass.isInstance(exception)) {
                // A case that needs an error code never matches when errorCode is null.
                if (!exceptionCase.requiresCodeMatch
                        || (errorCode != null && errorCode == exceptionCase.matchCode))
                    return exceptionCase;
            }
        }

        // Reached only when no case matches. A catch-all Exception case prevents this.
        throw new RuntimeException(
                "Should never get here. Did you forget to add a catch all exception case? See findCase()");
    }

    public GenericCase findCase(Exception exception) {
        return findCase(exception, null);
    }

    public void addCase(GenericCase theCase) {
        cases.add(theCase);
    }
}
