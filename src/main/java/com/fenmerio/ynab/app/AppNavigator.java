/*
 * Defines the app's screen flow by registering, for each activity, the step that follows it. The
 * start screen and the upgrade screen share one step whose target is chosen when navigation
 * happens, from the application's startup state. Setup, budget picking and budget loading each
 * lead to one fixed next screen and finish themselves after navigating.
 */
package com.fenmerio.ynab.app;

import com.fenmerio.ynab.app.cloud.BudgetLoadingActivity;
import com.fenmerio.ynab.app.cloud.budgetpicker.BudgetPickerActivity;
import com.fenmerio.ynab.app.navigation.NavigationSequence;
import com.fenmerio.ynab.app.navigation.NavigationStep;
import com.fenmerio.ynab.app.setup.NewAppUpgradeActivity;
import com.fenmerio.ynab.app.setup.SetupActivity;

public class AppNavigator extends NavigationSequence {

    public AppNavigator() {
        super();

        NavigationStep startStep = new NavigationStep(
                new NavigationStep.StepProvider() {

                    @Override
                    public NavigationStep.StepTarget getTarget() {

                        // The startup state is read on every getTarget call rather than at
                        // construction, so the step follows whatever state holds at navigation
                        // time; any state not listed here gives a null target.
                        switch( NewUIApp.getInstance().getStartupState() ) {

                            case NEW_APP_UPGRADE_PROMPT:
                                return new NavigationStep.StepTarget( NewAppUpgradeActivity.class );

                            case NEEDS_DROPBOX_AUTH:
                                return new NavigationStep.StepTarget( SetupActivity.class );

                            case NO_BUDGET_LOADED:
                                return new NavigationStep.StepTarget( BudgetPickerActivity.class );

                            case BUDGET_LOADED:
                                return new NavigationStep.StepTarget( OverviewActivity.class );

                            default:
                                return null;
                        }
                    }
                },
                true );

        register( StartActivity.class, startStep );

        register( NewAppUpgradeActivity.class, startStep );

        // Fixed chain: setup leads to the budget picker, then to budget loading, then to the
        // overview.
        register( SetupActivity.class,
                NavigationStep.forActivity( BudgetPickerActivity.class ).finishAfterNavigate() );
        register( BudgetPickerActivity.class,
                NavigationStep.forActivity( BudgetLoadingActivity.class ).finishAfterNavigate() );
        register( BudgetLoadingActivity.class,
                NavigationStep.forActivity( OverviewActivity.class ).finishAfterNavigate() );
    }
}
