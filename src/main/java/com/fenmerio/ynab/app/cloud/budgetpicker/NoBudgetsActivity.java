/*
 * Shows the no-budgets screen through a NoBudgetsFragment and answers its buttons. Try again opens
 * a fresh BudgetPickerActivity and finishes this one. Get help either sends an error report or
 * opens the help page, depending on the exception carried in the launching intent.
 */
package com.fenmerio.ynab.app.cloud.budgetpicker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.cloud.CloudErrorMappings;
import com.fenmerio.ynab.core.util.SupportMailer;

public class NoBudgetsActivity extends FragmentActivity implements NoBudgetsListener {
    /**
     * Null when the launching intent has no exception extra.
     */
    private Exception exception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_budgets);

        if (savedInstanceState == null) {
            // The fragment manager restores the fragment on recreation, so it is added only the
            // first time.
            getSupportFragmentManager().beginTransaction().add(R.id.container, new NoBudgetsFragment()).commit();
        }

        Intent intent = getIntent();
        exception = (Exception) intent.getSerializableExtra("com.fenmerio.ynab.intent.extra.EXCEPTION");
    }

    @Override
    public void onTryAgain() {
        startActivity(new Intent(this, BudgetPickerActivity.class));
        // Finishing removes this screen, so going back from the new picker does not return here.
        finish();
    }

    @Override
    public void onGetHelp() {
        // The flag on the matching entry chooses between sending an error report and
        // opening the help page.
        if (CloudErrorMappings.buildSendErrorReportCases().findCase(exception).flag) {
            SupportMailer.sendErrorReport(this, exception);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    getResources().getString(R.string.help_uri))));
        }
    }
}
