package com.fenmerio.ynab.app;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenmerio.ynab.app.edit.PayeeChooserFragment;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.database.TransferHelper;
import com.fenmerio.ynab.core.util.DistanceFormatter;

/**
 * Payee rows. Rows with a non-null distance column show a distance or a forget button. Rows
 * without one get first-letter section headings instead.
 */
public class PayeeListAdapter extends BudgetAwareCursorAdapter {
    private class PayeeViewHolder {
        final View sectionHeading;
        final TextView titleText;
        final TextView nameText;
        final TextView distanceText;
        final View forgetButton;

        PayeeViewHolder(View view) {
            sectionHeading = view.findViewById(R.id.section_heading);
            titleText = (TextView) view.findViewById(android.R.id.title);
            nameText = (TextView) view.findViewById(R.id.name);
            distanceText = (TextView) view.findViewById(R.id.distance);
            forgetButton = view.findViewById(R.id.forget);
            forgetButton.setOnClickListener(forgetClickListener);
        }
    }

    /**
     * The button's tag holds the location guid. The list item is assumed to be the button's
     * grandparent in the layout.
     */
    private final View.OnClickListener forgetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View listItem = (View) v.getParent().getParent();
            chooser.removeNearbyPayee(listItem, (String) v.getTag());
        }
    };

    private final int payeeColumn;
    /**
     * Fixed column positions, unlike payeeColumn, which is passed in.
     */
    private final int distanceColumn = 4;
    private final int locationGuidColumn = 5;

    /**
     * When true, rows with a distance show the forget button in place of the distance.
     */
    private boolean showingForgetButtons = false;

    private final int itemLayout;
    private final PayeeChooserFragment chooser;

    @Override
    protected void onBudgetLoaded(BudgetBase backend) {
    }

    public PayeeListAdapter(Context context, BudgetBase backend, Cursor cursor, int itemLayoutId,
                              int payeeColumnIndex, PayeeChooserFragment chooser) {
        super(context, cursor);
        itemLayout = itemLayoutId;
        payeeColumn = payeeColumnIndex;
        inflater = LayoutInflater.from(context);
        this.chooser = chooser;
        initBudget(backend);
    }

    private final LayoutInflater inflater;

    /**
     * Transfer payees share one heading. Other payees are grouped by their first letter or digit,
     * uppercased. If there is none, the first character is used: "  7-Eleven" gives "7", "#$%"
     * gives "#" and an empty name gives "".
     */
    private String sectionKey(Cursor cursor) {
        String payee = cursor.getString(payeeColumn);
        if (!payee.startsWith(TransferHelper.PREFIX)) {
            for (char c : payee.toCharArray()) {
                if (Character.isLetterOrDigit(c)) {
                    return String.valueOf(Character.toUpperCase(c));
                }
            }
            return payee.substring(0, Math.min(1, payee.length())).toUpperCase();
        } else {
            return mContext.getResources().getString(R.string.payee_list_heading_transfer);
        }
    }

    /**
     * Forces a rebind so the new mode applies to visible rows.
     */
    public void setShowingForgetButtons(boolean showingForgetButtons) {
        this.showingForgetButtons = showingForgetButtons;
        this.notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = inflater.inflate(itemLayout, null);
        view.setTag(new PayeeViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        PayeeViewHolder holder = (PayeeViewHolder) view.getTag();
        holder.sectionHeading.setVisibility(View.GONE);
        // Headings are considered only for rows without a distance. The previous row's key is
        // computed whatever that row's distance.
        if (cursor.isNull(distanceColumn)) {
            final String sectionKey = sectionKey(cursor);
            if (sectionKey != null) {
                String prevSectionKey = null;
                if ((cursor.getPosition() > 0) && (cursor.moveToPrevious())) {
                    prevSectionKey = sectionKey(cursor);
                    cursor.moveToNext();
                }
                if ((prevSectionKey == null) || (!prevSectionKey.equals(sectionKey))) {
                    holder.titleText.setText(sectionKey);
                    holder.sectionHeading.setVisibility(View.VISIBLE);
                }
            }
        }
        holder.nameText.setText(cursor.getString(payeeColumn));
        if (!cursor.isNull(distanceColumn)) {
            if (showingForgetButtons) {
                holder.distanceText.setVisibility(View.INVISIBLE);
                holder.forgetButton.setVisibility(View.VISIBLE);
            } else {
                holder.forgetButton.setVisibility(View.INVISIBLE);
                holder.distanceText.setVisibility(View.VISIBLE);
                holder.distanceText.setText(DistanceFormatter.formatDistance(cursor.getDouble(distanceColumn)));
            }
            // The tag is set even while the button is hidden, so toggling showingForgetButtons needs
            // no requery.
            holder.forgetButton.setTag(cursor.getString(locationGuidColumn));
        } else {
            holder.forgetButton.setVisibility(View.INVISIBLE);
            holder.distanceText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns the payee name rather than the cursor.
        Cursor row = (Cursor) super.getItem(position);
        return row.getString(payeeColumn);
    }
}
