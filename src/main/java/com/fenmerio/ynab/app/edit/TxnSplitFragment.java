/*
 * Edits the splits of one transaction: each split gets a row in a vertical list, a keypad child
 * fragment writes amounts into whichever row's amount box has focus, and a header shows the amount
 * still unallocated. onActivityCreated fetches the shared TransactionWithSplits from the host,
 * then either adds a first split or rebuilds rows from the existing splits. refreshView later
 * walks the splits and finds each row by its tag, so every split must already have a row when it
 * runs. The last child of the split list stays in place, and rows are always inserted before it.
 * Submitting with a nonzero remainder shows a dialog instead of finishing.
 */
package com.fenmerio.ynab.app.edit;

import android.animation.LayoutTransition;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenmerio.ynab.app.KeypadFragment;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.app.AmountStyler;
import com.fenmerio.ynab.core.app.ColorScheme;
import com.fenmerio.ynab.core.app.TextSpanFormatter;
import com.fenmerio.ynab.core.app.transaction.Split;
import com.fenmerio.ynab.core.app.transaction.SplitDialog;
import com.fenmerio.ynab.core.app.transaction.TransactionWithSplits;
import com.fenmerio.ynab.core.database.AccountTable;
import com.fenmerio.ynab.core.database.CategoryTable;

public class TxnSplitFragment extends BaseEditFragment implements KeypadFragment.KeypadListener {
    /**
     * Colors for the unallocated-amount label, handed to an AmountStyler in refreshView.
     */
    private static final ColorScheme remainingColors = new ColorScheme(
            R.color.adam_split_remaining_text_positive,
            R.color.adam_split_remaining_text,
            R.color.adam_split_remaining_text_negative
    );
    /**
     * All three entries are the same color, so split amounts are drawn alike whichever entry the
     * styler picks.
     */
    private static final ColorScheme amountColors = new ColorScheme(
            R.color.adam_split_amount_text,
            R.color.adam_split_amount_text,
            R.color.adam_split_amount_text
    );

    /**
     * Taken from the activity in onCreateView and used for every split row.
     */
    private LayoutInflater inflater;
    /**
     * Both stylers are built lazily in refreshView, once the activity and budget exist.
     */
    private AmountStyler remainingFormatter;
    private AmountStyler amountFormatter;
    private LinearLayout splitList;
    private ScrollView splitScroll;
    private TextView remainingView;
    private View addAnotherButton;
    /**
     * Set in onActivityCreated; each focus change on an amount box resets it to zero.
     */
    private KeypadFragment keypad;

    /**
     * Shared with the host; each row's tag is one of its Split objects, and deleting a row also
     * removes that split from it.
     */
    private TransactionWithSplits splitTransaction;
    /**
     * Pixel sizes read in onCreate; focusPadding replaces only the left padding of a focused
     * amount.
     */
    private int normalPadding;
    private int focusPadding;

    /**
     * Shared by the negative and positive buttons of every row; both carry the row's Split as
     * their tag, so either button flips that split's type before everything is redrawn.
     */
    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Split split = (Split) v.getTag();
            split.toggleType();
            refreshView();
        }
    };

    /**
     * Backgrounds appear only while the amount box has focus: type 0 shows the positive one and
     * any other type the negative one. The split is read from the box's parent, so the box must
     * sit directly in the tagged row.
     */
    private void styleSplitRow(View amountBox) {
        View background_negative = amountBox.findViewById(R.id.background_negative);
        View background_positive = amountBox.findViewById(R.id.background_positive);
        View splitAmount = amountBox.findViewById(R.id.split_amount);
        if (amountBox.hasFocus()) {
            Split split = (Split) ((View) amountBox.getParent()).getTag();
            if (split.getType() == 0) {
                background_negative.setVisibility(View.GONE);
                background_positive.setVisibility(View.VISIBLE);
            } else {
                background_negative.setVisibility(View.VISIBLE);
                background_positive.setVisibility(View.GONE);
            }
            splitAmount.setPadding(focusPadding, normalPadding, normalPadding, normalPadding);
        } else {
            background_negative.setVisibility(View.GONE);
            background_positive.setVisibility(View.GONE);
            splitAmount.setPadding(normalPadding, normalPadding, normalPadding, normalPadding);
        }
    }

    /**
     * Inflates a row for one split, wires its delete, category, focus and sign handlers, moves
     * focus to its amount box and inserts it before the list's last child.
     */
    private void addSplitRow(Split split) {

        final View row = inflater.inflate(R.layout.split_item, null);
        // The tag lets refreshView and removeSplitRow map a row back to its split through
        // findViewWithTag and getTag.
        row.setTag(split);

        ImageButton deleteButton = (ImageButton) row.findViewById(R.id.split_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSplitRow(row);
                refreshView();
            }
        });

        TextView categoryView = (TextView) row.findViewById(R.id.split_category);
        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the split from the parent's tag, so the category view must be a direct
                // child of the row.
                Split split = (Split) ((View) v.getParent()).getTag();
                host.pickCategory(split);
            }
        });

        final View amountBox = row.findViewById(R.id.amount_box);
        amountBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus, so the old box loses its highlight, the
                // new one gains it, and typing starts from zero in the newly focused box.
                styleSplitRow(v);

                // Resets keypad to zero.
                keypad.setValue(String.valueOf(0));
            }
        });

        View negativeButton = amountBox.findViewById(R.id.button_negative);
        negativeButton.setOnClickListener(tagClickListener);
        negativeButton.setTag(split);

        View positiveButton = amountBox.findViewById(R.id.button_positive);
        positiveButton.setOnClickListener(tagClickListener);
        positiveButton.setTag(split);

        // Checked before addView, so a count above one means at least one split row already exists
        // besides the fixed last child. While transitions are disabled, as during refreshSplits,
        // later rows request no focus at all and the first row keeps it.
        if (splitList.getChildCount() > 1) {
            // Wait to set focus until the layout transition for the new row finishes.
            final LayoutTransition layoutTransition = splitList.getLayoutTransition();
            if (layoutTransition != null) {
                layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
                    @Override
                    public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                    }

                    @Override
                    public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                        amountBox.requestFocus();
                        // The listener removes itself so it fires only once.
                        layoutTransition.removeTransitionListener(this);
                    }
                });
            }
        } else {
            amountBox.requestFocus();
        }

        // Insert the row before the last view of splitList.
        splitList.addView(row, splitList.getChildCount() - 1);
    }

    /**
     * Rebuilds every row from the transaction's splits, keeping the list's last child.
     */
    void refreshSplits() {
        splitList.setLayoutTransition(null); // Disable layout transitions while a lot of rows are added;

        // Clear any existing rows, but skip the last view
        splitList.removeViews(0, splitList.getChildCount() - 1);

        for (Split split : splitTransaction.getSplits()) {
            addSplitRow(split);
        }

        splitList.setLayoutTransition(new LayoutTransition()); // Reenable layout transitions.
    }

    /**
     * Updates both model and view; callers then run refreshView so the remaining amount follows.
     */
    private void removeSplitRow(View row) {
        Split split = (Split) row.getTag();
        splitTransaction.removeSplit(split);
        splitList.removeView(row);
    }

    /**
     * New splits inherit the transaction's account. Later splits start with the current
     * unallocated amount, so if getUnallocatedAmount returns 40 the new split's signed amount is
     * 40. The first split instead copies the transaction's type.
     */
    private void addNewSplit() {
        Split newSplit = new Split();
        newSplit.setAccountId(splitTransaction.getAccountId());
        if (splitTransaction.getSplitCount() > 0) {
            newSplit.setSignedAmount(splitTransaction.getUnallocatedAmount());
        } else {
            newSplit.setType(splitTransaction.getType());
        }
        splitTransaction.addSplit(newSplit);

        addSplitRow(newSplit);
    }

    @Override
    void refreshView() {
        // Returns early while the base class's transaction is still null.
        if (transaction == null) {
            return;
        }

        if (remainingFormatter == null) {
            remainingFormatter = new AmountStyler(getActivity(), budget, remainingColors);
        }
        if (amountFormatter == null) {
            amountFormatter = new AmountStyler(getActivity(), budget, amountColors);
        }

        remainingFormatter.setAmount(remainingView, splitTransaction.getUnallocatedAmount());

        for (Split split : splitTransaction.getSplits()) {
            // findViewWithTag matches with equals on the tag, so this relies on each split having
            // a row from addSplitRow.
            View row = splitList.findViewWithTag(split);
            {
                TextView categoryView = (TextView) row.findViewById(R.id.split_category);
                // A category id above zero wins; otherwise a transfer account id above zero shows
                // that account's name; otherwise the label is blanked.
                if (split.getCategoryId() > 0) {
                    TextSpanFormatter.setFormattedName(budget.getBudgetData(), split.getCategoryId(), CategoryTable.getInstance(), categoryView, null, null);
                } else if (split.getTransferAccountId(budget.getBudgetData()) > 0) {
                    TextSpanFormatter.setFormattedName(budget.getBudgetData(), split.getTransferAccountId(budget.getBudgetData()), AccountTable.getInstance(), categoryView, null, null);
                } else {
                    categoryView.setText("");
                }
            }
            {
                TextView amountView = (TextView) row.findViewById(R.id.split_amount);
                amountFormatter.setAmount(amountView, split.getSignedAmount());
                // Reapplies focus styling because a sign toggle may have changed the split's type.
                styleSplitRow(row.findViewById(R.id.amount_box));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getDimension returns pixels as a float; the cast truncates the fraction.
        normalPadding = (int) getResources().getDimension(R.dimen.split_amount_padding_normal);
        focusPadding = (int) getResources().getDimension(R.dimen.split_amount_padding_focus);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_txn_split, container, false);
        remainingView = (TextView) view.findViewById(R.id.split_remaining);
        splitList = (LinearLayout) view.findViewById(R.id.split_list);
        splitScroll = (ScrollView) view.findViewById(R.id.split_scroll);
        this.inflater = getActivity().getLayoutInflater();

        addAnotherButton = view.findViewById(R.id.button_add_another);
        addAnotherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshing after adding makes the remaining label reflect the new split's
                // amount.
                addNewSplit();
                refreshView();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On recreation the child fragment manager has already restored the keypad, so it is
        // looked up instead of added a second time.
        if (savedInstanceState == null) {
            keypad = KeypadFragment.newInstance(String.valueOf(0), R.layout.submit_button_done);
            getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.hold, R.anim.hold, R.anim.hold, R.anim.hold)
                    .add(R.id.container_keypad, keypad).commit();
        } else {
            keypad = (KeypadFragment) getChildFragmentManager().findFragmentById(R.id.container_keypad);
        }

        splitTransaction = host.getTransactionWithSplits();
        // An empty transaction gets one split at once, so there is always a row to type into.
        if (splitTransaction.getSplitCount() == 0) {
            addNewSplit();
        } else {
            refreshSplits();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshView();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle("Splits");
    }

    @Override
    public boolean acceptValue(String value) {
        // The focused view is taken to be an amount box whose parent row carries the Split tag.
        // Keypad text is stored as an absolute amount, for example "250" becomes 250 and empty
        // becomes 0, with the sign left to the split's type. Non-numeric text returns false, and
        // with no focused view nothing changes.
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            Split split = (Split) ((View) focus.getParent()).getTag();
            if (TextUtils.isEmpty(value)) {
                split.setAbsAmount(0l);
            } else {
                try {
                    split.setAbsAmount(Long.valueOf(value));
                } catch (NumberFormatException ex) {
                    return false;
                }
            }
            refreshView();
        }
        return true;
    }

    @Override
    public void onSubmit() {
        // Only a zero remainder lets the host finish; otherwise the dialog's click handler redraws
        // the rows after the user's choice.
        if (splitTransaction.getUnallocatedAmount() != 0) {
            SplitDialog.showUnallocatedDialog(
                    getActivity(),
                    splitTransaction,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refreshView();
                        }
                    }
            );
        } else {
            host.finishSplitEditing();
        }
    }
}
