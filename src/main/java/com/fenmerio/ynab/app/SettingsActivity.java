/*
 * Shows the general preferences screen and wires up its entries: a passcode switch, a sync-method
 * list, a review entry that views a URL taken from the formatters, and a version summary. Turning
 * the passcode switch on starts passcode entry, and onActivityResult stores the value that comes
 * back; turning it off clears the stored passcode. The sync-method list is reset in onResume from
 * the type of the current budget. A change the user makes sends them to setup, the budget picker,
 * Wi-Fi sync or budget loading, depending on the chosen method and the existing state.
 */
package com.fenmerio.ynab.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;

import com.fenmerio.ynab.app.cloud.BudgetLoadingActivity;
import com.fenmerio.ynab.app.cloud.budgetpicker.BudgetPickerActivity;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.passcode.PasscodeEntryActivity;
import com.fenmerio.ynab.app.passcode.PasscodeStore;
import com.fenmerio.ynab.app.setup.SetupActivity;
import com.fenmerio.ynab.app.wifi.WifiSyncActivity;
import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetFile;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.cloud.DropboxBudget;
import com.fenmerio.ynab.core.util.Logger;
import com.fenmerio.ynab.core.sync.WifiBudget;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {

    private SwitchPreference passcodePreference;
    private ListPreference syncMethodPreference;

    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );
        setContentView( R.layout.activity_settings );
        setupPreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so after returning from a screen this activity started, the list
        // shows the sync method of whichever budget is now current.
        refreshSyncMethod();
    }

    private void setupPreferences() {

        addPreferencesFromResource( R.xml.pref_general );

        bindSyncMethodPreference();

        findPreference( "review" ).setIntent( new Intent( Intent.ACTION_VIEW,
              Uri.parse( BudgetApplication.getInstance().getFormatters().getMarketUrl( this ) ) ) );

        passcodePreference = ( SwitchPreference ) findPreference( "usePasscode" );
        passcodePreference.setOnPreferenceChangeListener( passcodeListener );
        // Set from the stored passcode rather than the saved preference, so the switch reflects
        // whether a passcode actually exists.
        passcodePreference.setChecked( PasscodeStore.hasPasscode() );

        try {
            // The summary shows the versionName from this package's own package info.
            findPreference( "version" ).setSummary( getPackageManager().getPackageInfo( getPackageName
                  (), 0 ).versionName );
        }
        catch( PackageManager.NameNotFoundException ex ) {
            /* This won't happen because we're looking for our own package! */
        }
    }

    @Override
    public boolean onIsMultiPane() {
        return false;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        // Passcode entry is the only activity started for a result, and it uses request code 0, so
        // any other code throws.
        if( requestCode != 0 ) {
            throw new IllegalArgumentException( "Unexpected activity result requestCode: " + requestCode );
        }

        // On success the returned extra is stored; otherwise the switch is turned back off, since
        // the change listener had already let it turn on.
        if( resultCode == Activity.RESULT_OK ) {
            PasscodeStore.storePasscode( data.getStringExtra( "com.youneedabuget.ynab.intent.extra.PASSCODE_VALUE" ) );
        }
        else {
            Logger.verbose( "No password received" );
            passcodePreference.setChecked( false );
        }
    }

    private final Preference.OnPreferenceChangeListener passcodeListener = new Preference
          .OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange( Preference preference, Object newValue ) {

            final boolean existingValue = ( ( SwitchPreference ) preference ).isChecked();
            final boolean requestedValue = ( Boolean ) newValue;

            // Acts only on a real change, then always returns true so the switch flips at once; a
            // cancelled entry is undone in onActivityResult.
            if( requestedValue != existingValue ) {

                if( requestedValue ) {
                    startActivityForResult( new Intent( SettingsActivity.this,
                          PasscodeEntryActivity.class ), 0 );
                }
                else {
                    PasscodeStore.clearPasscode();
                }
            }

            return true;
        }
    };

    private void bindSyncMethodPreference() {

        syncMethodPreference = ( ListPreference )findPreference( "sync_method" );
        syncMethodPreference.setOnPreferenceChangeListener( syncMethodListener );
    }

    private void refreshSyncMethod() {

        // Stays empty when no budget is loaded, and any current budget that is not a DropboxBudget
        // counts as Wi-Fi.
        String currentValue = "";
        final BudgetBase budget = BudgetManager.INSTANCE.getCurrentBudget();
        if( budget != null ) {

            if( budget instanceof DropboxBudget ) {
                currentValue = getString( R.string.sync_method_value_dropbox );
            }
            else {
                currentValue = getString( R.string.sync_method_value_wifi );
            }
        }

        // The value is set before the listener is called by hand, so newValue equals the current
        // value and the call only refreshes the summary without starting an activity.
        syncMethodPreference.setValue( currentValue );
        syncMethodListener.onPreferenceChange( syncMethodPreference, currentValue );
    }

    private final Preference.OnPreferenceChangeListener syncMethodListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange( Preference preference, Object newValue ) {

            final ListPreference listPreference = ( ( ListPreference ) preference );
            final String newStringValue = newValue.toString();
            final String currentStringValue = listPreference.getValue();

            int index = listPreference.findIndexOfValue( newStringValue );
            // The summary shows the label of the matching entry, and an index of -1 clears it.
            preference.setSummary( index >= 0 ? listPreference.getEntries()[index] : null );

            if( !newStringValue.equals( currentStringValue ) ) {

                final Intent intent = new Intent();

                if( newStringValue.equals( getString( R.string.sync_method_value_dropbox ) ) ) {

                    // An unlinked cloud provider sends the user to setup with the welcome skipped,
                    // and a linked one sends them straight to the budget picker.
                    if( !BudgetApplication.getCloudStorage().getProvider().isLinked() ) {
                        intent.setClass( SettingsActivity.this, SetupActivity.class );
                        intent.putExtra( "com.fenmerio.ynab.intent.extra.SKIP_WELCOME", true );
                    }
                    else {
                        intent.setClass( SettingsActivity.this, BudgetPickerActivity.class );
                    }
                }
                else {
                    // Only the first listed Wi-Fi budget is considered.
                    final List<BudgetFile> budgets = BudgetManager.INSTANCE.listBudgets( "wifi" );
                    if( budgets.size() > 0 ) {

                        final BudgetFile budget = budgets.get( 0 );
                        final WifiBudget db = WifiBudget.openWifiBudget( budget.getDisplayName(),
                              SettingsActivity.this );

                        // A sync timestamp of 0 is treated as a database that was never imported,
                        // so the user goes back to Wi-Fi sync instead of loading it.
                        if( db.getSyncTimestamp() != 0L ) {
                            Logger.debug( "Wi-fi budget has been successfully imported" );
                            intent.setClass( SettingsActivity.this, BudgetLoadingActivity.class );
                            intent.putExtra( "budget", budget );
                        }
                        else {
                            Logger.warn( "Wi-fi budget database exists, but has not been " +
                                  "successfully imported" );
                            intent.setClass( SettingsActivity.this, WifiSyncActivity.class );
                        }
                    }
                    else {
                        intent.setClass( SettingsActivity.this, WifiSyncActivity.class );
                    }
                }

                startActivity( intent );
            }

            // Returns true so the list stores the chosen value, even when a screen was started.
            return true;
        }
    };
}
