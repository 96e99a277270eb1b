/*
 * Binds category rows from a cursor into list items, putting a section heading above the first row
 * of each section and a styled balance on the right. The column positions come in through the
 * constructor, so they must match the query the cursor was built from. bindView styles balances
 * through amountStyler, which is only assigned in onBudgetLoaded, so balances can be drawn only
 * once a budget has loaded. getItem returns the category name rather than the cursor row.
 */
package com.fenmerio.ynab.app;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.app.AmountStyler;
import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.app.ColorScheme;
import com.fenmerio.ynab.core.backend.BudgetBase;

public class CategoryListAdapter extends BudgetAwareCursorAdapter {
    /**
     * Caches the row's subviews so bindView does not look them up again for every bind.
     */
    private class CategoryViewHolder {
        final View sectionHeading;
        final TextView titleText;
        final TextView nameText;
        final TextView balanceText;

        CategoryViewHolder(View view) {
            sectionHeading = view.findViewById(R.id.section_heading);
            titleText = (TextView) view.findViewById(android.R.id.title);
            nameText = (TextView) view.findViewById(R.id.name);
            balanceText = (TextView) view.findViewById(R.id.balance);
        }
    }

    private AmountStyler amountStyler;

    private final int itemLayout;
    private final ColorScheme amountColors;
    private final ColorScheme backgroundStyles;

    private final int sectionColumn;
    private final int nameColumn;
    private final int balanceColumn;
    private final int pinnedColumn;

    @Override
    protected void onBudgetLoaded(BudgetBase backend) {
        amountStyler = new AmountStyler(BudgetApplication.getAppContext(), backend, amountColors,
                backgroundStyles);
    }

    public CategoryListAdapter(Context context, BudgetBase backend, Cursor cursor, int itemLayoutId,
            int sectionColumnIndex, int nameColumnIndex, int balanceColumnIndex,
            int pinnedColumnIndex, ColorScheme amountColumnColors,
            ColorScheme backgroundColumnStyles) {
        super(context, cursor);
        itemLayout = itemLayoutId;
        sectionColumn = sectionColumnIndex;
        nameColumn = nameColumnIndex;
        balanceColumn = balanceColumnIndex;
        pinnedColumn = pinnedColumnIndex;
        amountColors = amountColumnColors;
        backgroundStyles = backgroundColumnStyles;
        inflater = LayoutInflater.from(context);
        initBudget(backend);
    }

    private final LayoutInflater inflater;

    /**
     * Rows whose pinned column is non-null all share the fixed "Pinned" heading. Other rows use
     * their section column, and a null value there means bindView shows no heading for that row.
     */
    private String sectionKey(Cursor cursor) {
        return cursor.isNull(pinnedColumn) ? cursor.getString(sectionColumn) : "Pinned";
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with no parent; the holder is stored in the view's tag, and bindView reads it
        // back from there.
        final View view = inflater.inflate(itemLayout, null);
        view.setTag(new CategoryViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CategoryViewHolder holder = (CategoryViewHolder) view.getTag();
        // Recycled views may still show a heading from an earlier row, so it is hidden first and
        // shown again only when needed.
        holder.sectionHeading.setVisibility(View.GONE);
        final String sectionKey = sectionKey(cursor);
        if (sectionKey != null) {
            String prevSectionKey = null;
            // Steps the shared cursor back one row to read that row's key, then forward again so
            // the name and balance reads below see the current row. Row 0 has no previous key, so
            // a first row with a key always gets a heading.
            if ((cursor.getPosition() > 0) && (cursor.moveToPrevious())) {
                prevSectionKey = sectionKey(cursor);
                cursor.moveToNext();
            }
            // A heading appears whenever the key differs from the row above. For keys "Bills",
            // "Bills", "Fun", headings go on rows 0 and 2.
            if ((prevSectionKey == null) || (!prevSectionKey.equals(sectionKey))) {
                holder.titleText.setText(sectionKey);
                holder.sectionHeading.setVisibility(View.VISIBLE);
            }
        }
        holder.nameText.setText(cursor.getString(nameColumn));
        // A null balance hides the balance view. Otherwise the long amount is formatted and
        // coloured by amountStyler.
        if (!cursor.isNull(balanceColumn)) {
            amountStyler.setAmount(holder.balanceText, cursor.getLong(balanceColumn));
            holder.balanceText.setVisibility(View.VISIBLE);
        } else {
            holder.balanceText.setVisibility(View.GONE);
        }
    }

    @Override
    public Object getItem(int position) {
        Cursor row = (Cursor) super.getItem(position);
        return row.getString(nameColumn);
    }
}
