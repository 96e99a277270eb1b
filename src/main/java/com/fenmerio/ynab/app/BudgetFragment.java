/*
 * Base list fragment that waits for a budget from the budget manager before querying it, and
 * listens only between onStart and onStop. The first budget delivered is stored and passed to
 * onBudgetLoaded, and then loader 0 is started with the subclass's buildQuery. A different budget
 * restarts that loader, while the same budget only makes the adapter reformat. Finished cursors
 * are swapped into the adapter, so the subclass must set the adapter before loads finish or a
 * budget is delivered again. The handler type H is looked up by reflection in onAttach.
 */
package com.fenmerio.ynab.app;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;

import com.fenmerio.ynab.core.app.DatabaseCursorLoader;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.database.ArgsHolder;
import com.fenmerio.ynab.app.ui.FragmentHelper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class BudgetFragment<A extends BudgetAwareCursorAdapter, H>
        extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    protected H listener;
    protected A adapter;
    protected BudgetBase budget;

    @Override
    public void onAttach( Activity activity ) {

        super.onAttach( activity );
        // Takes the second type argument of the direct superclass, so the concrete class must
        // extend BudgetFragment directly with concrete type arguments; otherwise the
        // ParameterizedType cast throws.
        final Type[] actualTypeArgs = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments();
        //noinspection unchecked
        this.listener = ( H ) FragmentHelper.findHandler( this, ( Class ) actualTypeArgs[1] );
    }

    @Override
    public void onDetach() {

        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onStart() {

        super.onStart();
        BudgetManager.INSTANCE.addBudgetListener( budgetListener );
    }

    @Override
    public void onStop() {

        super.onStop();
        BudgetManager.INSTANCE.removeBudgetListener( budgetListener );
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader( final int id, final Bundle args ) {

        // Queries this.budget, so it relies on the listener having stored a budget before
        // initLoader or restartLoader is called.
        ArgsHolder query = buildQuery();

        return new DatabaseCursorLoader(
            getActivity(),
            budget.getBudgetData(),
            query.text,
            query.args
        );
    }

    @Override
    public void onLoadFinished( final android.support.v4.content.Loader<Cursor> loader, final Cursor data ) {

        adapter.swapCursor( data );
    }

    @Override
    public void onLoaderReset( final android.support.v4.content.Loader<Cursor> loader ) {

        adapter.swapCursor( null );
    }

    protected void onBudgetLoaded( BudgetBase budget ) {

    }

    protected void onBudgetChanged( BudgetBase budget ) {

    }

    protected abstract ArgsHolder buildQuery();

    private BudgetManager.BudgetListener budgetListener = new BudgetManager.BudgetListener() {

        @Override
        public void onBudgetChanged( BudgetBase budget ) {

            // First delivery: the budget is stored before the loader starts, because
            // onCreateLoader reads it.
            if( BudgetFragment.this.budget == null ) {
                BudgetFragment.this.budget = budget;
                BudgetFragment.this.onBudgetLoaded( budget );
                getLoaderManager().initLoader( 0, null, BudgetFragment.this );
            }
            else if( budget == BudgetFragment.this.budget ) {
                BudgetFragment.this.adapter.onBudgetChanged( budget );
            }
            else {
                // Different budget: swap it in, pass id 0 to restartLoader rather than initLoader, then let the adapter
                // reformat.
                BudgetFragment.this.budget = budget;
                getLoaderManager().restartLoader( 0, null, BudgetFragment.this );
                BudgetFragment.this.adapter.onBudgetChanged( budget );
            }

            // The subclass hook runs after every delivery, including the first, where it follows
            // onBudgetLoaded.
            BudgetFragment.this.onBudgetChanged( budget );
        }
    };
}
