/*
 * Starts linking the cloud storage provider and reports the outcome to the host's
 * DropboxAuthListener. The link button starts the provider's link flow, which leaves this screen.
 * When the fragment resumes, the link is completed and its result checked. A second button
 * bypasses the cloud step and asks for legacy sync.
 */
package com.fenmerio.ynab.app.setup;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.app.BudgetApplication;

public class LinkDropboxFragment extends Fragment {
    private DropboxAuthListener dropboxCallback = null;
    /**
     * Set only by the link button, so the failure callback fires only after the user has actually
     * tried to link.
     */
    private boolean linkRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setup_link_dropbox, container, false);
        root.findViewById(R.id.button_link_dropbox)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        linkRequested = true;
                        // Starting the link flow takes the user away from this screen; the result
                        // is read in onResume when the fragment comes back.
                        BudgetApplication.getCloudStorage().getProvider().startLink(getActivity());
                    }
                });

        root.findViewById(R.id.button_legacy_sync)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        dropboxCallback.onLegacySyncChosen();
                    }
                });

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dropboxCallback = (DropboxAuthListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dropboxCallback = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one before any attempt. If the provider is
        // already linked, the host is told straight away. onAttach always runs before onResume, so
        // dropboxCallback is set here.
        BudgetApplication.getCloudStorage().getProvider().completeLink();
        if (BudgetApplication.getCloudStorage().getProvider().isLinked()) {
            dropboxCallback.onDropboxAuthenticated();
        } else {
            // An unlinked provider on the first display is the normal state, so it shows no
            // failure screen. Example: the first resume has linkRequested false and stays silent.
            // After the button is tapped and the user returns without linking, the failure
            // callback fires.
            if (linkRequested) {
                dropboxCallback.onDropboxNotAuthenticated();
            }
        }
    }
}
