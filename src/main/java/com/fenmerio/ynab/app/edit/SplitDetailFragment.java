/*
 * Edits one split of a transaction: it shows the split's category and transfer account, keeps its
 * memo in an EditText, and reports clicks to a SplitListener taken from the EditHost activity.
 * onCreate takes the split from the arguments or from saved state. populate binds the views each
 * time BudgetManager reports a budget between onStart and onStop. The memo is copied back into the
 * split on pause and on every click, and the floating and fixed done buttons share one handler
 * with only one visible at a time.
 */
package com.fenmerio.ynab.app.edit;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.ui.Fonts;
import com.fenmerio.ynab.app.ui.KeyboardUtils;
import com.fenmerio.ynab.core.app.transaction.Split;
import com.fenmerio.ynab.core.app.TextSpanFormatter;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.database.AccountTable;
import com.fenmerio.ynab.core.util.TextUtils2;

public class SplitDetailFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    /**
     * Implemented by whatever the host returns from getSplitListener; each method receives this
     * fragment's own Split with the memo already saved into it.
     */
    interface SplitListener {
        public void onSave(Split split);
        public void onCategoryClick(Split split);
        public void onTransferClick(Split split);
    }

    private TextView categoryView;
    private View categoryTarget;
    private EditText memoField;
    private TextView transferView;
    private View floatingDoneButton;
    private View fixedDoneButton;
    /**
     * Chooses which done button updateDoneButtons shows; false, the default, shows the floating
     * one.
     */
    private boolean fixedButtonsShown;

    private Split subTransaction;
    protected BudgetBase budget;
    protected SplitListener listener;

    /**
     * The split is passed in the arguments under "subTxnState"; onCreate(Bundle) reads it back only when
     * there is no saved state.
     */
    static android.support.v4.app.Fragment newInstance(Split subTransaction) {
        SplitDetailFragment f = new SplitDetailFragment();

        Bundle args = new Bundle();
        args.putParcelable("subTxnState", subTransaction);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement EditHost, otherwise this cast throws ClassCastException.
        this.listener = ((EditHost) activity).getSplitListener();

    }

    private void populate() {
        // budget is only set by budgetListener, so nothing is bound until the first budget
        // update arrives.
        if (budget != null) {
            CategoryFieldBinder.bindCategoryField(getActivity(), subTransaction, categoryView, categoryTarget, budget);
            // The transfer account is looked up against the current budget data, so it is
            // refreshed on each budget update along with the category.
            long transferAccountId = subTransaction.getTransferAccountId(budget.getBudgetData());
            TextSpanFormatter.setFormattedName(budget.getBudgetData(), transferAccountId, AccountTable.getInstance(), transferView, null, null);

            memoField.setText(subTransaction.getMemo());
            updateDoneButtons();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore the split from saved state, else take it from the arguments
        if (savedInstanceState != null) {
            // Saved state wins over the arguments, so memo edits stored by onSaveInstanceState(Bundle) survive
            // recreation.
            subTransaction = new Split();
            subTransaction.restoreState(savedInstanceState);
        }
        else {
            subTransaction = getArguments().getParcelable("subTxnState");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_split_detail, container, false);

        memoField = (EditText) rootView.findViewById(R.id.memo_value);
        categoryView = (TextView) rootView.findViewById(R.id.category_value);
        transferView = (TextView) rootView.findViewById(R.id.transfer_value);

        categoryTarget = rootView.findViewById(R.id.category_click_target);
        categoryTarget.setOnClickListener(this);

        rootView.findViewById(R.id.transfer_click_target).setOnClickListener(this);

        floatingDoneButton = rootView.findViewById(R.id.button_done_floating);
        floatingDoneButton.setOnClickListener(this);
        // Both done layouts contain a save_transaction_text view; each is looked up inside its own
        // button so the two get the same typeface.
        TextView button = (TextView)floatingDoneButton.findViewById(R.id.save_transaction_text);
        button.setTypeface(Fonts.robotoLight);

        fixedDoneButton = rootView.findViewById(R.id.button_done_fixed);
        fixedDoneButton.setOnClickListener(this);
        button = (TextView)fixedDoneButton.findViewById(R.id.save_transaction_text);
        button.setTypeface(Fonts.robotoLight);

        return rootView;
    }

    private BudgetManager.BudgetListener budgetListener = new BudgetManager.BudgetListener() {
        @Override
        public void onBudgetChanged(BudgetBase newData) {
            budget = newData;
            populate();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is undone in onStop(); keep the two balanced so the listener does not keep
        // calling populate().
        BudgetManager.INSTANCE.addBudgetListener(budgetListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        android.support.v4.app.FragmentActivity activity = getActivity();
        // This runs on every resume, so the title is set again whenever the fragment returns to
        // the foreground.
        activity.getActionBar().setTitle("Split");
    }

    private String getMemoText() {
        String text = memoField.getText().toString();
        // The raw text goes through TextUtils2.normalizeWhitespace, so the split stores the
        // normalized form rather than exactly what was typed.
        return TextUtils2.normalizeWhitespace(text);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Copies the memo into the split whenever the fragment leaves the foreground, so edits are
        // kept even without pressing done.
        saveMemo();
    }

    @Override
    public void onStop() {
        super.onStop();
        BudgetManager.INSTANCE.removeBudgetListener(budgetListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    private void saveMemo() {
        String memo =getMemoText();
        subTransaction.setMemo(memo);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the split, including the memo last copied into it, for onCreate to read back with
        // restoreState.
        subTransaction.saveState(outState);
    }

    @Override
    public void onClick(View view) {
        // Saving first means every listener call below sees the memo currently in the field.
        saveMemo();
        switch (view.getId()) {
            case R.id.category_click_target:
                // listener is set to null in onDetach(); a click after that would throw
                // NullPointerException.
                listener.onCategoryClick(subTransaction);
                break;
            case R.id.transfer_click_target:
                listener.onTransferClick(subTransaction);
                break;
            case R.id.button_done_floating:
            case R.id.button_done_fixed:
                saveMemo();
                listener.onSave(subTransaction);
                KeyboardUtils.hideKeyboard(getActivity());
                break;
            // Only the four views registered in onCreateView use this handler, so any other id is
            // a wiring error.
            default:
                throw new IllegalStateException("Unknown view");
        }
    }

    private void updateDoneButtons() {
        // INVISIBLE rather than GONE keeps the hidden button's space in the layout; exactly one of
        // the two is visible for either flag value.
        floatingDoneButton.setVisibility(fixedButtonsShown ? View.INVISIBLE : View.VISIBLE);
        fixedDoneButton.setVisibility(fixedButtonsShown ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Both show methods call updateDoneButtons, which touches the button views, so onCreateView
     * must have run before either is called.
     */
    public void showFloatingButton() {
        fixedButtonsShown = false;
        updateDoneButtons();
    }

    public void showFixedButton() {
        fixedButtonsShown = true;
        updateDoneButtons();
    }

}
