/*
 * Collects a four-digit passcode from a keypad fragment and either checks it against the stored
 * one or, in setup mode, asks for it twice and returns it as the activity result. Setup mode
 * applies when the launching intent has no original-activity extra; otherwise that extra holds the
 * intent to start after a correct entry. acceptValue draws one filled circle per typed digit and,
 * at four digits, hands the value to onPasscodeEntered after a short delay.
 */
package com.fenmerio.ynab.app.passcode;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmerio.ynab.app.KeypadFragment;
import com.fenmerio.ynab.app.NewUIApp;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.util.Logger;

public class PasscodeEntryActivity extends FragmentActivity implements KeypadFragment.KeypadListener {

    /**
     * One image per digit: a circle for typed digits, a dash for empty ones.
     */
    private ImageView digitViews[] = new ImageView[4];

    private Drawable dashDrawable;
    private Drawable circleDrawable;
    private KeypadFragment keypad;
    private TextView hintView;
    /**
     * Holds the first setup entry until the confirming one; null means the next entry is the
     * first.
     */
    private String firstEntry=null;

    private boolean isPasscodeSetup()
    {
        return !getIntent().hasExtra("com.fenmerio.ynab.intent.extra.ORIGINAL_ACTIVITY");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode_entry);
        dashDrawable = getResources().getDrawable(R.drawable.passcode_dash);
        circleDrawable = getResources().getDrawable(R.drawable.passcode_circle);
        keypad = (KeypadFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_keypad);

        hintView = (TextView) findViewById(R.id.hint);
        digitViews[0] = (ImageView) findViewById(R.id.digit_0);
        digitViews[1] = (ImageView) findViewById(R.id.digit_1);
        digitViews[2] = (ImageView) findViewById(R.id.digit_2);
        digitViews[3] = (ImageView) findViewById(R.id.digit_3);

        clearDigitsFrom(0);
    }

    private void onPasscodeEntered(String enteredPasscode) {
        Logger.debug("Passcode entered");

        if (!isPasscodeSetup())
        {
            // Verification requires a stored passcode; a missing one throws instead of allowing
            // entry.
            String actualPasscode = PasscodeStore.loadPasscode();
            if (actualPasscode == null)
            {
                throw new IllegalStateException("Stored password not found");
            }

            if (actualPasscode.equals(enteredPasscode))
            {
                // On a match the tracker is unlocked, the saved intent is started and this screen
                // finishes.
                NewUIApp.getInstance().getActivityTracker().unlock();
                Intent postPasscodeActivity = getIntent().getParcelableExtra("com.fenmerio.ynab.intent.extra.ORIGINAL_ACTIVITY");
                Logger.verbose("Proceeding to original destination: " + postPasscodeActivity);
                startActivity(postPasscodeActivity);
                finish();
            }
            else
            {
                // A wrong code clears the digits and keypad for another try.
                showHint("Try again");
            }
        }
        else
        {
            if (firstEntry == null)
            {
                firstEntry = enteredPasscode;
                showHint("Re-enter new passcode");
            }
            else {
                // A matching second entry is returned with RESULT_OK; a mismatch shows a toast and
                // returns RESULT_CANCELED. Either way the activity finishes and firstEntry is
                // reset.
                if (enteredPasscode.equals(firstEntry)) {
                    Intent intent = new Intent();
                    intent.putExtra("com.youneedabuget.ynab.intent.extra.PASSCODE_VALUE", enteredPasscode);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(this, "Passcodes didn't match", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }

                firstEntry = null;
            }
        }
    }

    private void showHint(String hint) {
        // Clearing both the dashes and the keypad value makes the next entry start empty.
        clearDigitsFrom(0);
        hintView.setText(hint);
        keypad.clearValue();
    }

    private void clearDigitsFrom(int index) {
        for (int clearIndex = index; clearIndex < 4; clearIndex++) {
            digitViews[clearIndex].setImageDrawable(dashDrawable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        keypad.notifyListener();
    }

    @Override
    public boolean acceptValue(final String value) {
        // Returning false refuses a fifth digit, capping entry at four.
        if (value.length() > 4) {
            return false;
        }

        for (int index = 0; index < value.length(); index++) {
            digitViews[index].setImageDrawable(circleDrawable);
        }
        clearDigitsFrom(value.length());

        if (value.length() == 4) {
            // The delay lets the fourth circle be drawn before the code is checked.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onPasscodeEntered(value);
                }
            }, 500);
        }

        return true;
    }

    /**
     * Entry completes on the fourth digit, so submit has no role here.
     */
    @Override
    public void onSubmit() {
        // Nothing
    }
}
