/*
 * Binds a cursor of accounts into list rows, where each row carries its own section heading that
 * is shown only on the first row of a run sharing the same section value. Column indexes and
 * colour schemes are fixed at construction. The balance stylers are built in onBudgetLoaded, which
 * the base class calls through initBudget at the end of the constructor and again whenever the
 * budget's locale settings change. newView inflates the row layout and caches its child views in a
 * holder, and bindView reads that holder back from the view tag.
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

public class AccountSectionAdapter extends BudgetAwareCursorAdapter {

    private final int layoutResource;
    /**
     * Column whose int value groups the rows; a value of 1 is labelled on-budget and any other
     * value off-budget, so the cursor must be sorted by this column for the headings to make
     * sense.
     */
    private final int sectionColumn;
    private final int nameColumn;
    private final int balanceColumn;
    /**
     * Read only on heading rows, so each section's total must be present at least on the first row
     * of that section.
     */
    private final int sectionBalanceColumn;
    private final ColorScheme itemBalanceColors;
    private final ColorScheme sectionBalanceColors;
    /**
     * Background schemes are used only together with their colour scheme, so a non-null background
     * with null colours is never applied.
     */
    private final ColorScheme itemBalanceBackgrounds;
    private final ColorScheme sectionBalanceBackgrounds;

    private final LayoutInflater inflater;
    private AmountStyler itemBalanceBinder;
    private AmountStyler sectionBalanceBinder;

    /**
     * Rebuilt for each budget. Null colours leave that binder null, and that balance is then
     * never written.
     */
    @Override
    protected void onBudgetLoaded( BudgetBase budget ) {

        if( itemBalanceColors != null ) {
            itemBalanceBinder = new AmountStyler( BudgetApplication.getAppContext(), budget,
                    itemBalanceColors, itemBalanceBackgrounds );
        }

        if( sectionBalanceColors != null ) {
            sectionBalanceBinder = new AmountStyler( BudgetApplication.getAppContext(), budget,
                    sectionBalanceColors, sectionBalanceBackgrounds );
        }
    }

    public AccountSectionAdapter(
            final Context context, final BudgetBase budget, final Cursor c,
            final int layoutResource,
            final int sectionColumn, final int nameColumn, final int balanceColumn, final int
            sectionBalanceColumn,
            final ColorScheme itemBalanceColors, final ColorScheme sectionBalanceColors,
            final ColorScheme itemBalanceBackgrounds, final ColorScheme sectionBalanceBackgrounds) {

        super( context, c );

        this.layoutResource = layoutResource;
        this.sectionColumn = sectionColumn;
        this.nameColumn = nameColumn;
        this.balanceColumn = balanceColumn;
        this.sectionBalanceColumn = sectionBalanceColumn;
        this.itemBalanceColors = itemBalanceColors;
        this.sectionBalanceColors = sectionBalanceColors;
        this.itemBalanceBackgrounds = itemBalanceBackgrounds;
        this.sectionBalanceBackgrounds = sectionBalanceBackgrounds;
        this.inflater = LayoutInflater.from( context );

        // Runs after every field is assigned, because onBudgetLoaded reads the colour fields and
        // would otherwise see them as null.
        initBudget( budget );
    }

    @Override
    public View newView( Context context, Cursor cursor, ViewGroup parent ) {

        // Inflated with a null parent, so the layout_ attributes on the layout's root are not
        // applied against the list.
        final View view = inflater.inflate( layoutResource, null );
        view.setTag( new AccountViewHolder( view ) );
        return view;
    }

    @Override
    public void bindView( View view, Context context, Cursor cursor ) {

        final AccountViewHolder holder = ( AccountViewHolder )view.getTag();
        // Reset first because rows are recycled, and a reused view that once showed a heading
        // would otherwise keep showing it.
        holder.sectionHeading.setVisibility( View.GONE );

        final int onBudget = cursor.getInt( sectionColumn );
        final Integer prevOnBudget;
        // Peeks at the previous row to compare sections, then moves back so the cursor stays on
        // the row being bound; at position 0, or if the move fails, prevOnBudget stays null and a
        // heading is forced. For rows with sections 1, 1, 0, headings appear on rows 0 and 2.
        if( cursor.getPosition() > 0 && cursor.moveToPrevious() ) {
            prevOnBudget = cursor.getInt( sectionColumn );
            cursor.moveToNext();
        }
        else {
            prevOnBudget = null;
        }

        // The comparison unboxes the Integer, so the null check has to come first.
        if( prevOnBudget == null || prevOnBudget != onBudget ) {

            holder.title.setText( onBudget == 1 ? "On-Budget Accounts" : "Off-Budget Accounts" );
            holder.sectionHeading.setVisibility( View.VISIBLE );

            // The section total is written only on heading rows; on other rows the heading is
            // hidden and its old text does not matter.
            if( sectionBalanceBinder != null ) {

                sectionBalanceBinder.setAmount(
                        holder.sectionBalance,
                        cursor.getLong( sectionBalanceColumn ) );
            }
        }

        holder.name.setText( cursor.getString( nameColumn ) );

        if( itemBalanceBinder != null ) {
            itemBalanceBinder.setAmount( holder.balance, cursor.getLong( balanceColumn ) );
        }
    }

    @Override
    public Object getItem( int position ) {

        // super.getItem positions the cursor at that row, and the row's account name is returned
        // instead of the cursor itself, so callers receive a String.
        Cursor cursor = ( Cursor )super.getItem( position );
        return cursor.getString( nameColumn );
    }

    /**
     * Caches the row's child views so that bindView does not search the view tree on every bind.
     */
    private class AccountViewHolder {

        final View sectionHeading;
        final TextView title;
        final TextView name;
        final TextView balance;
        final TextView sectionBalance;

        AccountViewHolder( View view ) {

            sectionHeading = view.findViewById( R.id.section_heading );
            title = (TextView) view.findViewById( android.R.id.title );
            name = (TextView) view.findViewById( R.id.name );
            balance = (TextView) view.findViewById( R.id.balance );
            sectionBalance = ( TextView ) view.findViewById( R.id.section_heading_balance );
        }
    }
}
