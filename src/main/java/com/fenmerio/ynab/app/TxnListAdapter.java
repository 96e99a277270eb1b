/*
 * Binds rows of a transaction cursor to list items, using column positions supplied by the caller
 * so that queries with different layouts can share it. Each new view gets a cached holder in its
 * tag. bindView fills that holder from the current row, shows a section heading when the group
 * column differs from the previous row, styles the amount and picks the status and flag icons. The
 * amount styler is built in onBudgetLoaded and must exist before any row is bound.
 */
package com.fenmerio.ynab.app;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.app.AmountStyler;
import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.app.ColorScheme;
import com.fenmerio.ynab.core.app.transaction.TransactionWithSplits;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.database.CategoryTable;
import com.fenmerio.ynab.core.database.ColorLabels;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter to bind transaction-list data to list items.
 */
public class TxnListAdapter extends BudgetAwareCursorAdapter  {

    private final int layoutId;

    private final int groupColumn, payeeColumn, amountColumn, statusColumn, flagColumn, bottomLeftColumn,
            bottomRightColumn;

    /**
     * Maps the status column's value to an icon for 0, 1 and 2 only. The status column must hold
     * one of these, because the looked-up value is unboxed to an int when the icon is set.
     */
    private static final Map<Integer, Integer> iconResources;

    static {
        Map<String, Integer> cm = new HashMap<String, Integer>();

        Map<Integer, Integer> labelIconsTemp = new HashMap<Integer, Integer>();
        labelIconsTemp.put(0, R.drawable.uncleared);
        labelIconsTemp.put(1, R.drawable.cleared);
        labelIconsTemp.put(2, R.drawable.lock_green);

        iconResources = Collections.unmodifiableMap(labelIconsTemp);
    }

    private final LayoutInflater inflater;

    /**
     * Created in onBudgetLoaded from the manager's current budget and the application context.
     */
    private AmountStyler amountBinder;

    @Override
    protected void onBudgetLoaded(BudgetBase budget) {

        amountBinder = new AmountStyler(BudgetApplication.getAppContext(), BudgetManager.INSTANCE.getCurrentBudget(),
        new ColorScheme(R.color.txn_list_positive, R.color.txn_list_zero, R.color.txn_list_negative));
    }

    /**
     * The column arguments are cursor indices, not names, so they must follow the column order of
     * the caller's query.
     */
    public TxnListAdapter(Context ctx, BudgetBase budget, Cursor cursor, final int groupCol, final
    int payeeCol, final int amountCol, final int statusCol, final int bottomLeftCol, final int bottomRightCol, final int flagCol) {
        super(ctx, cursor);

        layoutId = R.layout.txn_list_item;

        this.groupColumn = groupCol;
        this.payeeColumn = payeeCol;
        this.amountColumn = amountCol;
        this.statusColumn = statusCol;
        this.bottomLeftColumn = bottomLeftCol;
        this.bottomRightColumn = bottomRightCol;
        this.flagColumn = flagCol;

        inflater= LayoutInflater.from(ctx);

        initBudget(budget);
    }

    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent; the holder kept in the tag saves repeated view lookups when
        // the view is recycled.
        View view = inflater.inflate(layoutId, null);
        view.setTag(new TxnViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context ctx, Cursor cursor) {

        TxnViewHolder holder = (TxnViewHolder) view.getTag();

        Resources resources = ctx.getResources();

        // Read the row's values from the cursor
        holder.rowSelection.readFromCursor(cursor);

        // Set up the section heading
        holder.sectionHeading.setVisibility(View.GONE);

        // The heading is hidden first because views are recycled, then shown only where this row's
        // group value differs from the row above. For example, group values A, A, B show headings
        // on rows 0 and 2. A null group value never shows one.
        String title = cursor.getString(groupColumn);

        if (title != null) {
            String previous = null;

            // Peeks at the previous row, then steps forward again so the reads below see this row.
            if (cursor.getPosition() > 0 && cursor.moveToPrevious()) {
                previous = cursor.getString(groupColumn);
                cursor.moveToNext();
            }

            if (previous == null || !previous.equals(title)) {
                holder.title.setText(title);
                holder.sectionHeading.setVisibility(View.VISIBLE);
            }
        }

        // Bind amount
        amountBinder.setAmount(holder.amount, cursor.getLong(amountColumn));

        // Bind payee, then the left and right bottom strings
        String payee = cursor.getString(payeeColumn);
        // Both branches set the color because a recycled view may still carry the other one.
        if (TextUtils.isEmpty(payee)) {
            holder.payee.setText("No payee set");
            holder.payee.setTextColor(ctx.getResources().getColor(R.color
            .txn_list_value_light));
        } else {
            holder.payee.setText(payee);
            holder.payee.setTextColor(ctx.getResources().getColor(R.color
            .txn_list_value_normal));
        }

        holder.bottomRight.setText(CategoryTable.extractCategoryName(cursor.getString(bottomRightColumn)));
        holder.bottomLeft.setText(cursor.getString(bottomLeftColumn));

        holder.statusCleared.setImageResource(iconResources.get(cursor.getInt(statusColumn)));

        // A flag of 0 or NULL hides the icon. Any other value is mapped from its number to a color
        // label name and then to a drawable. INVISIBLE keeps the icon's space so rows stay
        // aligned.
        boolean flagVisible = false;
        if (!cursor.isNull(flagColumn)) {
            int flagValue = cursor.getInt(flagColumn);

            if (flagValue != 0) {
                int resId = FlagMaps.selectedFlagDrawablesByName.get(ColorLabels.nameByValue.get(flagValue));
                holder.statusFlag.setImageResource(resId);
                flagVisible = true;
            }
        }

        holder.statusFlag.setVisibility(flagVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Caches the row's views and a TransactionWithSplits that is refilled from the cursor on every
     * bind.
     */
    private class TxnViewHolder {

        final View sectionHeading;
        final TextView title, payee, amount, bottomLeft, bottomRight;

        final ImageView statusCleared, statusFlag;

        final TransactionWithSplits rowSelection;

        TxnViewHolder(View rootView) {
            sectionHeading = rootView.findViewById(R.id.section_heading);
            title = (TextView) rootView.findViewById(android.R.id.title);
            statusCleared = (ImageView) rootView.findViewById(R.id.status_cleared);
            payee = (TextView) rootView.findViewById(R.id.payee);

            amount = (TextView) rootView.findViewById(R.id.amount);

            bottomLeft = (TextView) rootView.findViewById(R.id.bottom_left);
            bottomRight = (TextView) rootView.findViewById(R.id.bottom_right);

            statusFlag = (ImageView) rootView.findViewById(R.id.status_flag);

            rowSelection = new TransactionWithSplits();
        }
    }

}
