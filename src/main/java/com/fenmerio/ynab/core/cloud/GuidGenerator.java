/*
 * Supplies a new identifier string for DeviceGuid when none is stored.
 */
package com.fenmerio.ynab.core.cloud;

import android.content.Context;

public interface GuidGenerator {

    String generate(Context context);
}
