/*
 * Stands in for the Dropbox consent screen. It shows allow and deny buttons and records the answer
 * in the static allowed field, which the fake account reads in completeLink.
 */
package com.fenmerio.ynab.core.cloud.fake;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.fenmerio.ynab.core.AppResources;

/**
 * An activity to simulate Dropbox auth flow
 */
public class FakeAuthActivity extends Activity {

    /**
     * Static so FakeCloudAccount.completeLink can read the choice after this activity has finished.
     */
    public static boolean allowed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_fake_auth);

        // Reset on each launch, so denying or leaving the screen any other way leaves allowed
        // false.
        allowed = false;

        findViewById(AppResources.IdRes.button_allow).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Set before finish so the choice is already in place when the caller
                        // resumes.
                        allowed = true;
                        finish();
                    }
                });

        findViewById(AppResources.IdRes.button_deny).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
    }
}
