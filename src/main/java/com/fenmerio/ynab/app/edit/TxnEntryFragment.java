/*
 * Shows one transaction's fields as a scrolling form, fills the widgets from the transaction
 * record in refreshView, and writes user edits back to that record while telling host what
 * changed. The boolean notifyHost separates these two directions: refreshView turns it off while
 * it fills the widgets, onResume turns it on, and onPause turns it off after saveInputs has copied
 * the memo, check number and cleared state. The amount keypad is an AmountFragment that
 * showAmountKeypad adds under the tag "amountFragment" and hideAmountKeypad removes.
 * setKeypadShown and setKeypadHidden decide which of the two save buttons is visible. Rights
 * checked through host.hasRight in onCreateView decide which fields get listeners and which are
 * disabled.
 */
package com.fenmerio.ynab.app.edit;

import android.animation.LayoutTransition;
import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.fenmerio.ynab.app.FlagMaps;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.ui.Fonts;
import com.fenmerio.ynab.app.ui.ScreenUtils;
import com.fenmerio.ynab.core.app.TextSpanFormatter;
import com.fenmerio.ynab.core.app.transaction.TransactionUtils;
import com.fenmerio.ynab.core.database.AccountTable;
import com.fenmerio.ynab.core.util.TextUtils2;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Wrapper around both the field list and the amount fragment.
 */
public class TxnEntryFragment extends BaseEditFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * While the keypad is shown, its touch listener is replaced by one that consumes every event,
     * which stops scrolling; hideAmountKeypad removes it.
     */
    private ScrollView scrollView;
    private TextView amountText;

    private TextView dateText;
    private EditText memoEdit;
    private EditText checkNumberEdit;
    private Switch clearedSwitch;
    private TextView categoryText;
    private View categoryClickTarget;
    private View deleteButton;
    private TextView accountText;
    private ImageView removeLocationButton;
    private ViewGroup payeeContainer;
    private TextView payeeText;
    private RadioGroup flagGroup;
    private View saveFloatingButton;
    private View saveFixedButton;

    /**
     * Read from the "showAmount" argument in onCreate and cleared once onActivityCreated has
     * opened the keypad, so this instance opens it at most once that way.
     */
    private boolean showAmount;
    /**
     * Set only by setKeypadShown and setKeypadHidden; updateButtonVisibility uses it to choose
     * between the fixed and the floating save button.
     */
    private boolean keypadVisible;
    /**
     * LONG style in the default locale; refreshView formats the transaction date with it.
     */
    private final java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(DateFormat.LONG);

    /**
     * Refreshes the keypad only if a fragment is found under the "amountFragment" tag and isResumed()
     * holds for it. With no keypad shown, this does nothing.
     */
    private void refreshAmountFragment() {
        BaseEditFragment fragment = (BaseEditFragment) getFragmentManager().findFragmentByTag("amountFragment");
        if (fragment != null && fragment.isResumed()) {
            fragment.refreshView();
        }
    }

    /**
     * When host.canSave() is true, exactly one save button is visible: the floating one with the
     * keypad hidden, the fixed one with it shown. INVISIBLE rather than GONE keeps the space they
     * take in the layout.
     */
    private void updateButtonVisibility() {
        deleteButton.setVisibility(host.canDelete() ? View.VISIBLE : View.INVISIBLE);
        saveFloatingButton.setVisibility(
                host.canSave() && !keypadVisible ? View.VISIBLE : View.INVISIBLE);
        saveFixedButton.setVisibility(
                host.canSave() && keypadVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Whitespace is normalized only here, for saveInputs; memoWatcher stores the raw text while
     * the user types.
     */
    private String getMemoText() {
        return TextUtils2.normalizeWhitespace(memoEdit.getText().toString());
    }

    private String getCheckNumberText() {
        return TextUtils2.normalizeWhitespace(checkNumberEdit.getText().toString());
    }

    /**
     * Copies the editable fields into the transaction; onPause and the start of each onClick call
     * it, so typed text is stored before the host acts.
     */
    private void saveInputs() {
        transaction.setMemo(getMemoText());
        transaction.setCheckNo(getCheckNumberText());

        // A cleared value of 2 is left untouched here because the switch can only express 0 or 1;
        // only a user toggle in onCheckedChanged replaces it.
        if (transaction.getCleared() != 2) {
            boolean cleared = clearedSwitch.isChecked();
            transaction.setCleared(cleared ? 1 : 0);
        }
    }

    /**
     * Makes the amount field fill the screen above the keypad. For example, a 1920 px screen with
     * an 800 px keypad background gives a 1120 px field. It uses the screen height, not the
     * container's, so it can run before layout.
     */
    private void sizeAmountField() {
        int keypadHeight = getResources().getDimensionPixelSize(R.dimen.txn_keypad_background_height);
        ViewGroup.LayoutParams layoutParams = amountText.getLayoutParams();
        layoutParams.height = ScreenUtils.getScreenHeight(getActivity()) - keypadHeight;
        amountText.setLayoutParams(layoutParams);
    }

    @Override
    void refreshView() {
        // Nothing is bound until a record exists. In that case notifyHost is left as it
        // was.
        if (budget == null) {
            return;
        }

        // Listeners notify the host only while notifyHost is true. It stays false while the
        // fields below are set, so these updates are not reported as edits.
        notifyHost = false;

        // With no formatter yet, the amount text keeps its previous value while the other fields
        // are still bound.
        if (formatter != null) {
            amountText.setText(formatAmount(formatter, transaction.getAbsAmount()));
        }
        // Type 1 gets the negative colour and every other type the positive one; the amount shown
        // is the absolute value either way.
        int colorId = transaction.getType() == 1 ?
                R.color.adam_txn_entry_amount_negative :
                R.color.adam_txn_entry_amount_positive;
        amountText.setTextColor(getResources().getColor(colorId));

        // Disable transitions while the layout changes
        payeeContainer.setLayoutTransition(null);

        removeLocationButton.setVisibility(host.hasLocation() ? View.VISIBLE : View.GONE);
        payeeText.setText(transaction.getPayee());
        CategoryFieldBinder.bindCategoryField(getActivity(), transaction,
                categoryText, categoryClickTarget, budget);

        TextSpanFormatter.setFormattedName(
                budget.getBudgetData(), transaction.getAccountId(),
                AccountTable.getInstance(), accountText, null, null);

        // The Date constructor counts years from 1900 and months from 0, so the stored 0-based
        // month passes through unchanged and only the year is shifted.
        Date d = new Date(transaction.getYear() - 1900, transaction.getMonth(), transaction.getDay());
        dateText.setText(dateFormat.format(d));

        memoEdit.setText(transaction.getMemo());
        checkNumberEdit.setText(transaction.getCheckNo());
        // Any non-zero cleared value, including 2, shows as checked; the switch listener does not
        // rewrite it because notifyHost is false.
        clearedSwitch.setChecked(transaction.getCleared() != 0);

        int flagId = transaction.getFlagId();
        // Translates the stored flag code into a radio button id; onCheckedChanged maps back with
        // flagCodesById. When that listener is registered, check() fires it, and it writes the
        // same code back without notifying the host.
        int id = FlagMaps.flagIdsByCode.get(flagId);
        flagGroup.check(id);

        updateButtonVisibility();

        // Keeps a visible keypad in step with the amount just bound.
        refreshAmountFragment();

        // Set to true whenever a record was bound, even if notifications were off before the call,
        // such as after onPause.
        notifyHost = true;
    }

    /**
     * Scrolls the form to the top and blocks scrolling by consuming every touch. The
     * AmountFragment is added only when none is found under its tag, so repeated calls do not
     * stack keypads; animated chooses the slide-in from the bottom.
     */
    void showAmountKeypad(boolean animated) {
        scrollView.smoothScrollTo(0, 0);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        android.support.v4.app.FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag("amountFragment") == null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            if (animated) {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.hold);
            }
            fragmentTransaction.add(R.id.parent_container, AmountFragment.newInstance(), "amountFragment");
            fragmentTransaction.commit();
        }
    }

    /**
     * Restores scrolling first, then removes the keypad with a slide-out; with no keypad present,
     * only the touch listener is cleared. keypadVisible is not changed here.
     */
    void hideAmountKeypad() {
        scrollView.setOnTouchListener(null);
        android.support.v4.app.FragmentManager fm = getFragmentManager();
        android.support.v4.app.Fragment fragment = fm.findFragmentByTag("amountFragment");
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.hold, R.anim.slide_out_bottom)
                    .remove(fragment)
                    .commit();
        }
    }

    /**
     * With showAmount true, the keypad opens without animation when onActivityCreated() runs.
     */
    public static android.support.v4.app.Fragment newInstance(boolean showAmount) {
        android.support.v4.app.Fragment f = new TxnEntryFragment();
        Bundle args = new Bundle();
        args.putBoolean("showAmount", showAmount);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments bundle that newInstance sets; a fragment created without it fails
        // here.
        showAmount = getArguments().getBoolean("showAmount");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_txn_entry, container, false);

        scrollView = (ScrollView) view.findViewById(R.id.txn_entry_scrollview);

        amountText = (TextView) view.findViewById(R.id.amount);
        amountText.setTypeface(Fonts.robotoThin);
        // Needs the activity for the screen height, which is available by onCreateView.
        sizeAmountField();
        // Taps on the amount go only to the host; this listener does not open the keypad itself.
        amountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onAmountClicked();
            }
        });

        dateText = (TextView) view.findViewById(R.id.date_value);
        memoEdit = (EditText) view.findViewById(R.id.memo_value);
        checkNumberEdit = (EditText) view.findViewById(R.id.check_value);
        clearedSwitch = (Switch) view.findViewById(R.id.cleared_value);
        categoryText = (TextView) view.findViewById(R.id.category_value);
        categoryClickTarget = view.findViewById(R.id.category_click_target);
        accountText = (TextView) view.findViewById(R.id.account_value);
        payeeContainer = (ViewGroup) view.findViewById(R.id.payee_value_container);
        payeeText = (TextView) view.findViewById(R.id.payee_value);
        flagGroup = (RadioGroup) view.findViewById(R.id.flag_group);
        removeLocationButton = (ImageView) view.findViewById(R.id.button_remove_location);
        removeLocationButton.setOnClickListener(this);

        // Clickable fields
        if (host.hasRight(512)) {
            view.findViewById(R.id.payee_click_target).setOnClickListener(this);
        }
        if (host.hasRight(2)) {
            view.findViewById(R.id.category_click_target).setOnClickListener(this);
        }
        view.findViewById(R.id.account_click_target).setOnClickListener(this);
        view.findViewById(R.id.date_click_target).setOnClickListener(this);

        // Wire up listeners or disable controls:
        if (host.hasRight(64)) {
            // With the right, toggles reach onCheckedChanged; without it, the switch is disabled
            // and only shows the bound value.
            clearedSwitch.setOnCheckedChangeListener(this);
        } else {
            clearedSwitch.setEnabled(false);
        }

        if (host.hasRight(128)) {
            flagGroup.setOnCheckedChangeListener(this);
        } else {
            // Disabling the group alone would leave its buttons active, so each touchable child is
            // disabled to keep the flag from changing.
            ArrayList<View> touchables = flagGroup.getTouchables();
            for (View v : touchables) {
                v.setEnabled(false);
            }
        }

        if (host.hasRight(4)) {
            // Memo and check number edits reach the transaction and host only through these
            // watchers, so a field without the right is disabled rather than left editable.
            memoEdit.addTextChangedListener(memoWatcher);
        } else {
            memoEdit.setEnabled(false);
        }

        if (host.hasRight(32)) {
            checkNumberEdit.addTextChangedListener(checkNumberWatcher);
        } else {
            checkNumberEdit.setEnabled(false);
        }

        deleteButton = view.findViewById(R.id.delete_transaction);
        deleteButton.setOnClickListener(this);
        TextView deleteText = (TextView) deleteButton.findViewById(R.id.delete_transaction_text);
        deleteText.setTypeface(Fonts.robotoLight);

        // Both save buttons share one case in onClick; updateButtonVisibility shows at most one of
        // them.
        saveFloatingButton = view.findViewById(R.id.save_transaction_floating);
        saveFloatingButton.setOnClickListener(this);
        TextView saveText = (TextView) saveFloatingButton.findViewById(R.id.save_transaction_text);
        saveText.setTypeface(Fonts.robotoLight);

        saveFixedButton = view.findViewById(R.id.save_transaction_fixed);
        saveFixedButton.setOnClickListener(this);
        TextView saveFixedText = (TextView) saveFixedButton.findViewById(R.id.save_transaction_text);
        saveFixedText.setTypeface(Fonts.robotoLight);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The keypad opens without animation on first display. The flag is then cleared so a later
        // onActivityCreated on this instance does not reopen it.
        if (showAmount) {
            showAmountKeypad(false);
            showAmount = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar ab = getActivity().getActionBar();
        // The title tells apart editing a persisted transaction and adding a new one.
        ab.setTitle(TransactionUtils.isPersisted(transaction) ?
                R.string.title_edit_transaction : R.string.title_add_transaction);
        // Host notifications stay on from here until onPause().
        notifyHost = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Inputs are saved before notifications stop; saveInputs writes the transaction directly
        // and does not depend on notifyHost.
        saveInputs();
        notifyHost = false;
    }

    @Override
    public void onClick(View view) {
        // Save other changes first. Harmless if they didn't change.
        saveInputs();

        switch (view.getId()) {
            case R.id.payee_click_target:
                host.onPayeeClicked();
                break;
            case R.id.category_click_target:
                host.onCategoryClicked();
                break;

            case R.id.account_click_target:
                host.onAccountClicked();
                break;

            case R.id.date_click_target:
                // Date taps are ignored while notifications are off, such as before onResume or
                // after onPause.
                if (!notifyHost) {
                    return;
                }
                // The picker is shown on the child fragment manager, so its getParentFragment()
                // returns this fragment for setDate. Without the right, only a cleared value of 2
                // produces the locked-field callback; otherwise the tap does nothing.
                if (host.hasRight(256)) {
                    TxnEntryFragment.DatePickerFragment.newInstance(transaction.getYear(),
                            transaction.getMonth(), transaction.getDay()).
                            show(getChildFragmentManager(), "datePicker");
                } else if (transaction.getCleared() == 2) {
                    host.onFieldLocked("date");
                }
                break;

            case R.id.save_transaction_fixed:
            case R.id.save_transaction_floating:
                host.onSaveClicked();
                break;
            case R.id.delete_transaction:
                host.onDeleteClicked();
                break;
            case R.id.button_remove_location:
                // The layout transition is turned on only for this removal so the payee row
                // animates; refreshView sets it back to null before it binds again.
                payeeContainer.setLayoutTransition(new LayoutTransition());
                removeLocationButton.setVisibility(View.GONE);
                host.onRemoveLocationClicked();
                break;
            default:
                // Only views registered with this listener in onCreateView are expected here; any
                // other id is rejected.
                throw new IllegalStateException("Unknown view");
        }
    }

    /**
     * refreshView leaves notifyHost true unless the record is null, so the host is normally
     * notified.
     */
    private void setDate(int year, int month, int dayOfMonth) {
        // refreshView shows the new date before the host hears of the change.
        transaction.setYear(year);
        transaction.setMonth(month);
        transaction.setDay(dayOfMonth);
        refreshView();
        if (notifyHost) {
            host.onTransactionChanged();
        }
    }

    /**
     * Shows a DatePickerDialog seeded from its arguments and reports the chosen date to its parent
     * TxnEntryFragment; it must be shown from that fragment's child fragment manager.
     */
    public static class DatePickerFragment extends android.support.v4.app.DialogFragment
            implements android.content.DialogInterface.OnClickListener {
        /**
         * The values are kept in the arguments bundle so they survive the dialog fragment being
         * recreated; the month is 0-based, as stored in the transaction.
         */
        static DatePickerFragment newInstance(int year, int month, int dayOfMonth) {
            Bundle b = new Bundle();
            b.putInt("year", year);
            b.putInt("month", month);
            b.putInt("day", dayOfMonth);
            DatePickerFragment f = new DatePickerFragment();
            f.setArguments(b);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle b = getArguments();
            // No date-set listener is passed; the result is read from the picker when a button is
            // clicked.
            DatePickerDialog dialog = new DatePickerDialog(
                    getActivity(), null,
                    b.getInt("year"),
                    b.getInt("month"),
                    b.getInt("day"));
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            // Both buttons route to this fragment's onClick. Cancelling with back or a touch
            // outside calls no button listener, so the date stays as it was.
            dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    "Done", this);
            dialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    "", this);
            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // The casts require a DatePickerDialog and that getParentFragment() is a TxnEntryFragment. The month
            // is passed on 0-based.
            DatePicker picker = ((DatePickerDialog) dialogInterface).getDatePicker();
            ((TxnEntryFragment) getParentFragment()).setDate(
                    picker.getYear(),
                    picker.getMonth(),
                    picker.getDayOfMonth());
        }
    }

    /**
     * While notifications are on, stores the raw memo text on every change; during refreshView's
     * setText, only the button update runs.
     */
    private final TextWatcher memoWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void afterTextChanged(Editable editable) {
            if (notifyHost) {
                transaction.setMemo(editable.toString());
                host.onMemoChanged();
            }
            updateButtonVisibility();
        }
    };

    /**
     * Same pattern as memoWatcher, for the check number.
     */
    private final TextWatcher checkNumberWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void afterTextChanged(Editable editable) {
            if (notifyHost) {
                transaction.setCheckNo(editable.toString());
                host.onCheckNumberChanged();
            }
            updateButtonVisibility();
        }
    };

    /**
     * The flag code is written even when notifyHost is false, as during refreshView's check();
     * only the host call is held back.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        transaction.setFlagId(FlagMaps.flagCodesById.get(checkedId));
        if (notifyHost) {
            host.onTransactionChanged();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // The switch state is read instead of the parameter. A change by the user turns any earlier
        // cleared value, including 2, into 0 or 1; refreshView's setChecked writes nothing.
        if (notifyHost) {
            transaction.setCleared(clearedSwitch.isChecked() ? 1 : 0);
            host.onTransactionChanged();
        }
    }

    /**
     * Switches the visible save button back to the floating one.
     */
    public void setKeypadHidden() {
        keypadVisible = false;
        updateButtonVisibility();
    }

    /**
     * Shows the fixed save button in place of the floating one.
     */
    public void setKeypadShown() {
        keypadVisible = true;
        updateButtonVisibility();
    }

}
