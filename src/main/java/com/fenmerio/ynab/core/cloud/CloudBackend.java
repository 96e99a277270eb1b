/*
 * Declares a cloud backend's linking lifecycle, link state and file storage access.
 */
package com.fenmerio.ynab.core.cloud;

import android.content.Context;

public interface CloudBackend {

    void startLink(Context context);

    void unlink(Context context);

    boolean isLinked();

    CloudFileStore getStorage();

    void completeLink();
}
