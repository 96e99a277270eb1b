package com.fenmerio.ynab.core.cloud;

import android.content.Context;

/**
 * Operations each cloud sync backend supplies to its callers.
 */
public interface CloudBackend {

    void initialize(Context context);

    void syncIfNeeded(Context context);

    boolean hasPendingChanges();

    CloudFileStore getStorage();

    void clearState();
}
