/*
 * Runs first-time setup as a series of fragments that replace each other in one container. Welcome
 * leads to Dropbox linking, or to a "no desktop" note that loops back to Welcome. From linking,
 * the user can go on to the app, reach a retry screen on failure, or move to legacy sync, which
 * offers Wi-Fi sync or a return to cloud linking. Each child fragment gets its listener by casting
 * this activity, which is why it implements all three listener interfaces.
 */
package com.fenmerio.ynab.app.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.navigation.NavigationSequence;
import com.fenmerio.ynab.app.wifi.WifiSyncActivity;
import com.fenmerio.ynab.core.util.Logger;

/**
 * Every transition goes through replaceFragment, so setup state is held only by which fragment
 * sits in the container.
 */
public class SetupActivity extends FragmentActivity implements DropboxRetryListener, DropboxAuthListener, SyncChoiceListener {
    public static class WelcomeFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_setup_welcome, container, false);
            View buttonYes = root.findViewById(R.id.button_yes);
            if (buttonYes != null) {
                buttonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SetupActivity) getActivity()).onWelcomeYes();
                    }
                });
            }
            View buttonNo = root.findViewById(R.id.button_no);
            if (buttonNo != null) {
                buttonNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SetupActivity) getActivity()).onWelcomeNo();
                    }
                });
            }
            return root;
        }
    }

    public static class NoDesktopFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_setup_no_desktop, container, false);
            View buttonGotit = root.findViewById(R.id.button_got_it);
            if (buttonGotit != null) {
                buttonGotit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SetupActivity) getActivity()).onNoDesktopGotIt();
                    }
                });
            }
            return root;
        }
    }

    /**
     * Nothing is added to the back stack, so Back leaves the activity instead of stepping to the
     * previous setup screen.
     */
    private void replaceFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    private void showLinkDropbox() {
        replaceFragment(new LinkDropboxFragment());
    }

    private void showLegacySync() {
        replaceFragment(new LegacySyncFragment());
    }

    private void showNoDesktop() {
        replaceFragment(new NoDesktopFragment());
    }

    private void showWelcome() {
        replaceFragment(new WelcomeFragment());
    }

    /**
     * Returns the user to Welcome, which closes the Welcome → No → Got it loop.
     */
    private void onNoDesktopGotIt() {
        showWelcome();
    }

    public void onWelcomeNo() {
        showNoDesktop();
    }

    public void onWelcomeYes() {
        showLinkDropbox();
    }

    @Override
    public void onRetryRequested() {
        // Retrying builds a new LinkDropboxFragment, so its linkRequested starts false again until
        // the user taps link.
        showLinkDropbox();
    }

    @Override
    public void onDropboxAuthenticated() {
        Logger.debug("Dropbox authenticated OK");
        // Continues with the navigation sequence carried in this activity's intent rather than a
        // fixed target. This does not finish the activity.
        NavigationSequence.fromIntent(this).navigateDefault();
    }

    @Override
    public void onDropboxNotAuthenticated() {
        Logger.error("Oops, not authenticated");
        // Failure swaps in the retry screen; its retry goes back through onRetryRequested to a new
        // link screen.
        replaceFragment(new DropboxAuthFailedFragment());
    }

    @Override
    public void onLegacySyncChosen() {
        showLegacySync();
    }

    @Override
    public void onCloudSyncChosen() {
        // Going from the legacy screen back to cloud sync shows the link screen again, not
        // Welcome.
        showLinkDropbox();
    }

    @Override
    public void onWifiSyncChosen() {
        // Finishing after the start removes setup from the task, so Back on the Wi-Fi screen does
        // not return here.
        startActivity(new Intent(this, WifiSyncActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        // The extra lets callers skip Welcome and open the link screen directly. The fragment is
        // built on every create, but it is only used on a fresh start.
        Fragment startingFragment =
                getIntent().getBooleanExtra("com.fenmerio.ynab.intent.extra.SKIP_WELCOME", false)
                        ? new LinkDropboxFragment()
                        : new WelcomeFragment();

        // After recreation the manager restores whichever fragment was current, so the starting
        // fragment is dropped.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, startingFragment).commit();
        }
    }
}
