/*
 * Lists the budget's visible, non-deleted accounts so the user can pick one, either as the account
 * of a whole transaction or as the transfer target of a split. The split and an account id to
 * leave out travel in the fragment arguments and are read back in onCreate. They then set the
 * title, the query and the value handed to the listener on a click. The list adapter is built once
 * the budget loads, over the rows that buildQuery describes.
 */
package com.fenmerio.ynab.app.edit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenmerio.ynab.app.AccountSectionAdapter;
import com.fenmerio.ynab.app.BudgetFragment;
import com.fenmerio.ynab.app.ItemSelectionListener;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.app.ColorScheme;
import com.fenmerio.ynab.core.app.transaction.Split;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.database.ArgsHolder;

public class AccountChooserFragment extends BudgetFragment<AccountSectionAdapter, ItemSelectionListener> {
	private Split subTxn;
	private long excludeAccountId;

	/**
	 * A null split means the whole transaction's account is being chosen; the bundle keeps both
	 * values when the fragment is re-created.
	 */
	public static Fragment newInstance(Split subTxn, long excludeId) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("subTxn", subTxn);
		bundle.putLong("excludeAccountId", excludeId);

		Fragment frag = new AccountChooserFragment();
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		subTxn = getArguments().getParcelable("subTxn");
		excludeAccountId = getArguments().getLong("excludeAccountId");
	}

	@Override
	protected void onBudgetLoaded(final BudgetBase newBackend) {
		super.onBudgetLoaded(newBackend);
		adapter = new AccountSectionAdapter(getActivity(), newBackend, null,
			R.layout.category_or_account_list_item, 4, 1, 2, 5,
			new ColorScheme(R.color.budget_overview_positive, R.color.budget_overview_zero, R.color.account_chooser_negative),
			null, null, null);
		setListAdapter( adapter );
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container
		, final Bundle savedInstanceState) {
		// The shared chooser layout has a filter row that this list does not use, so it is hidden.
		View view = inflater.inflate(R.layout.fragment_generic_chooser, container, false);
		View filterContainer = view.findViewById(R.id.filter_container);
		filterContainer.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle(subTxn == null ? "Account" : "Transfer");
	}

	/**
	 * The row id is the account _id from the query, and the item is cast to a String to serve as
	 * the account name; the split, possibly null, goes back so the listener can tell a split's
	 * transfer target from the transaction's own account.
	 */
	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);
		String name = (String) adapter.getItem(position);
		listener.onItemSelected(id, name, subTxn);
	}

	/**
	 * Rows hold _id, name, current balance, the count of this account's unsynced, non-deleted
	 * transactions, the onBudget flag, and the summed balance of all visible accounts sharing that
	 * flag. On-budget accounts come first, each group in sequence order. The bound id is left out
	 * of the list; with -1, as passed for a whole transaction, no row is dropped unless an account
	 * has that id.
	 */
	@Override
	protected ArgsHolder buildQuery() {
		return new ArgsHolder("SELECT accountTable._id,name,currentBal, (SELECT COUNT(synced) FROM txnTable WHERE synced=0 AND deleted=0 AND accountId = accountTable._id), onBudget, (SELECT SUM(currentBal) FROM accountTable myAccountTable WHERE myAccountTable.onBudget = accountTable.onBudget AND hidden = 0 AND deleted = 0) FROM accountTable WHERE hidden = 0 AND deleted = 0 AND _id != ? ORDER BY onBudget DESC, sequence ASC"
			, new String[]{ String.valueOf(excludeAccountId)});
	}
}
