/*
 * Lets the user set a transaction's type and absolute amount. A radio group picks income or
 * expense, and a nested KeypadFragment feeds typed amounts into acceptValue. Both paths write
 * straight into the shared transaction and then tell the EditHost. refreshView pushes the stored
 * type back into the radio group with notifyHost off.
 */
package com.fenmerio.ynab.app.edit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.fenmerio.ynab.app.KeypadFragment;
import com.fenmerio.ynab.app.market.R;

public class AmountFragment extends BaseEditFragment implements RadioGroup.OnCheckedChangeListener,
        KeypadFragment.KeypadListener {

    // region View fields
    private RadioGroup typeGroup;
    // endregion View fields

    static android.support.v4.app.Fragment newInstance() {
        AmountFragment f = new AmountFragment();
        return f;
    }

    @Override
    void refreshView() {

        // check() below fires onCheckedChanged synchronously; with the flag off, that callback
        // still sets the type but skips host.onTypeChanged.
        notifyHost = false;


        // Type 0 maps to the income button and every other value to expense, matching the 0 and 1
        // that onCheckedChanged writes.
        int id = transaction.getType() == 0 ? R.id.type_income : R.id.type_expense;
        if (id != typeGroup.getCheckedRadioButtonId())
            typeGroup.check(id);

        notifyHost = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_txn_amount, container, false);
        typeGroup = (RadioGroup) rootView.findViewById(R.id.txn_type_group);

        // Without this right the listener is never attached and each touchable button is disabled,
        // so the type can be shown but not changed.
        if (host.hasRight(1024)) {
            typeGroup.setOnCheckedChangeListener(this);
        }
        else {
            for (View view : typeGroup.getTouchables()) {
                view.setEnabled(false);
            }
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On recreation the child fragment manager restores the keypad itself; adding it again
        // would stack a second keypad in the container.
        if (savedInstanceState == null) {
            KeypadFragment keypadFragment = KeypadFragment.newInstance("", R.layout.submit_button_next);
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.hold, R.anim.hold, R.anim.hold, R.anim.hold)
                    .add(R.id.container_keypad, keypadFragment)
                    .commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshView();
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.type_expense)
            transaction.setType(1);
        else
            transaction.setType(0);

        if (notifyHost) {
            host.onTypeChanged();
        }
    }

    @Override
    public boolean acceptValue(String inputAmount) {
        if (host.hasRight(1)) {
            // Empty input means zero. Text that Long cannot parse, such as "12a", returns false
            // and leaves the amount unchanged, while "1250" stores 1250.
            if (TextUtils.isEmpty(inputAmount)) {
                transaction.setAbsAmount(0L);
            } else {
                try {
                    transaction.setAbsAmount(Long.valueOf(inputAmount));
                } catch (NumberFormatException nfe) {
                    return false;
                }
            }
            if (notifyHost)
                host.onAmountChanged();
            return true;
        }
        return false;
    }

    @Override
    public void onSubmit() {
        host.onAmountDone();
    }
}
