/*
 * Asks the user whether to move to a newer app, then either opens its store listing or continues
 * into the normal app flow. Both answers first record in the shared preferences that the prompt
 * was shown. The prompt fragment is added only on a fresh start; after recreation, the fragment
 * manager restores it.
 */
package com.fenmerio.ynab.app.setup;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmerio.ynab.app.AppNavigator;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.navigation.NavigationSequence;
import com.fenmerio.ynab.core.backend.AppPrefs;

public class NewAppUpgradeActivity extends FragmentActivity {
    /**
     * Casts its host to NewAppUpgradeActivity, so it only works inside that activity; each button
     * calls one of the two package-private handlers.
     */
    public static class UpgradePromptFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_new_app_upgrade, container, false);
            root.findViewById(R.id.button_yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((NewAppUpgradeActivity) getActivity()).openPlayStore();
                }
            });
            root.findViewById(R.id.button_no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((NewAppUpgradeActivity) getActivity()).skipUpgrade();
                }
            });
            return root;
        }
    }

    private void markUpgradePromptShown() {
        // Both choices write this flag before leaving. apply() saves it asynchronously, so leaving
        // the screen does not wait for the write.
        AppPrefs.INSTANCE.getPrefs().edit().putBoolean("appUpgradePromptShown", true).apply();
    }

    void openPlayStore() {
        markUpgradePromptShown();
        // The store scheme needs an app that handles it. Without one, ActivityNotFoundException is
        // caught and the web listing is opened instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.fenmerio.evergreen.app")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.fenmerio.evergreen.app")));
        }
        // Finishes only after starting the store, so going back from the listing does not return
        // to this prompt.
        finish();
    }

    void skipUpgrade() {
        markUpgradePromptShown();
        // Unlike openPlayStore, this path does not call finish() here; leaving the screen is left
        // to the navigation sequence.
        NavigationSequence.create(this, AppNavigator.class).navigateDefault();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        // On recreation the fragment manager restores the existing prompt; adding another would
        // stack two copies in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new UpgradePromptFragment()).commit();
        }
    }
}
