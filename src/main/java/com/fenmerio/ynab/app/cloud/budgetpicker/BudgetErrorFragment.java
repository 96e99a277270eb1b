/*
 * Base for budget error screens. It wires up to three buttons in whatever layout a subclass
 * inflates. Try-again and get-help taps go to the hosting activity through NoBudgetsListener, and
 * unlink goes straight to the cloud storage provider. The host activity must implement
 * NoBudgetsListener before onViewCreated runs, because onAttach casts it.
 */
package com.fenmerio.ynab.app.cloud.budgetpicker;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.app.BudgetApplication;

public abstract class BudgetErrorFragment extends Fragment {
    private NoBudgetsListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host activity does not implement NoBudgetsListener.
        listener = (NoBudgetsListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after it detaches.
        listener = null;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        Button tryAgainButton = (Button) rootView.findViewById(R.id.button_try_again);
        // Each button is optional. When a layout lacks this id, nothing is wired and nothing
        // fails.
        if (tryAgainButton != null) {
            tryAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onTryAgain();
                }
            });
        }

        Button unlinkButton = (Button) rootView.findViewById(R.id.button_unlink);
        if (unlinkButton != null) {
            unlinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlink goes to the provider with the application context, not through the
                    // host activity, so the host is not told of it here.
                    BudgetApplication.getCloudStorage().getProvider().unlink(BudgetApplication.getAppContext());
                }
            });
        }

        Button getHelpButton = (Button) rootView.findViewById(R.id.button_get_help);
        if (getHelpButton != null) {
            getHelpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onGetHelp();
                }
            });
        }
    }
}
