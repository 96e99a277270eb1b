/*
 * Offers the choice between Wi-Fi sync and cloud sync, passing each button click to the host
 * activity's SyncChoiceListener. The listener is bound in onAttach and cleared in onDetach, so
 * clicks only reach an attached host.
 */
package com.fenmerio.ynab.app.setup;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmerio.ynab.app.market.R;

public class LegacySyncFragment extends Fragment {
    private SyncChoiceListener syncListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SyncChoiceListener or attaching fails with
        // ClassCastException.
        syncListener = (SyncChoiceListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        syncListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setup_legacy_sync, container, false);
        // Unlike the other setup screens, there is no null check here, so the layout must contain
        // both buttons or onCreateView throws.
        root.findViewById(R.id.button_continue)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        // The continue button picks Wi-Fi sync; in SetupActivity this leaves setup
                        // for the Wi-Fi sync screen.
                        syncListener.onWifiSyncChosen();
                    }
                });
        root.findViewById(R.id.button_cloud_sync)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        syncListener.onCloudSyncChosen();
                    }
                });
        return root;
    }
}
