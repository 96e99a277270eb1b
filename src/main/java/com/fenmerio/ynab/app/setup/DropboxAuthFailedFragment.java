/*
 * Shows the screen reached after a Dropbox link attempt fails and lets the user start over: the
 * host activity is taken as the retry listener on attach, and the try-again button forwards its
 * click to it.
 */
package com.fenmerio.ynab.app.setup;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmerio.ynab.app.market.R;

public class DropboxAuthFailedFragment extends Fragment {
    private DropboxRetryListener retryListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement DropboxRetryListener, or this cast throws
        // ClassCastException when the fragment attaches.
        retryListener = (DropboxRetryListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a finished activity; clicks only arrive
        // while attached.
        retryListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setup_dropbox_auth_failed, container, false);
        View buttonTryAgain = root.findViewById(R.id.button_try_again);
        // If the layout has no try-again button, nothing is wired and the screen offers no retry.
        if (buttonTryAgain != null) {
            buttonTryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryListener.onRetryRequested();
                }
            });
        }
        return root;
    }
}
