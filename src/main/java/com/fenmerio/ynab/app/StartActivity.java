/*
 * Shows the start screen, then after a two-second delay registers a deferred budget listener. When
 * that listener is called, the app navigator's default step picks the next screen from the startup
 * state.
 */
package com.fenmerio.ynab.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.navigation.NavigationSequence;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;

public class StartActivity extends Activity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_start );

        // Show the start screen for two seconds, then navigate on once a budget is available.

        new Handler().postDelayed(
            new Runnable() {

                @Override
                public void run() {

                    // The Handler is created here in onCreate on the main thread, so this runnable
                    // and the registration it makes run on that thread too.
                    BudgetManager.INSTANCE.addDeferredListener(
                        new BudgetManager.BudgetListener() {

                            @Override
                            public void onBudgetChanged( BudgetBase budget ) {
                                NavigationSequence.create( StartActivity.this, AppNavigator.class ).navigateDefault();
                            }
                        } );
                }
            },
            2000L );
    }

}
