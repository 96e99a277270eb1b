/*
 * Hosts the screens for entering or editing one transaction: the entry form, choosers for account,
 * category and payee, and the split editors, all placed in one container. Edits land in a shared
 * transaction state. Two bit masks decide which fields the user may change (editableFields) and
 * which may still be filled in automatically from payee history, the last used account or nearby
 * places (suggestibleFields). Nothing is loaded until the budget backend reports in; that callback
 * applies the intent's account, category or existing transaction and adds the entry form. Saving
 * and deleting go through a separate fragment, which reports back through onSaveFinished or
 * onSaveError.
 */
package com.fenmerio.ynab.app.edit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.fenmerio.ynab.app.ItemChosenListener;
import com.fenmerio.ynab.app.ItemSelectionListener;
import com.fenmerio.ynab.app.PayeeChooserListener;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.ui.BudgetDialogs;
import com.fenmerio.ynab.app.ui.KeyboardUtils;
import com.fenmerio.ynab.core.app.transaction.SaveTransactionTask;
import com.fenmerio.ynab.core.app.transaction.Split;
import com.fenmerio.ynab.core.app.transaction.TransactionUtils;
import com.fenmerio.ynab.core.app.transaction.TransactionWithSplits;
import com.fenmerio.ynab.core.backend.AppPrefs;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.cloud.DropboxBudget;
import com.fenmerio.ynab.core.location.NearbyPlaces;
import com.fenmerio.ynab.core.database.CategoryTable;
import com.fenmerio.ynab.core.util.Logger;
import com.fenmerio.ynab.core.sync.WifiBudget;

import java.util.ArrayList;
import java.util.Arrays;

public class TxnEntryActivity extends FragmentActivity implements ItemSelectionListener, ItemChosenListener
	, CategoryChooserListener, NearbyPayeesListener, EditHost, TxnSaveListener, PayeeChooserListener
{

	/**
	 * Fields not checked here are reached through txnState at the time of each call. finishSplitEditing
	 * swaps this reference out.
	 */
	private TransactionWithSplits txnState;		// The current transaction editing
	/**
	 * Only in use between startSplitEditing and finishSplitEditing; onSaveInstanceState stores it
	 * too, so a split edit in progress survives re-creation.
	 */
	private TransactionWithSplits splitTxnState;		// Copy of the transaction used while editing splits
	/**
	 * Filled by onNearbyPayeesLoaded and passed to the payee chooser; hasLocation checks it to see
	 * whether a payee already has a stored location.
	 */
	private ArrayList<NearbyPlaces.NearbyPlace> nearbyPlaces = new ArrayList<NearbyPlaces.NearbyPlace>();	// Nearby places, used to suggest a payee.
	/**
	 * Looked up by tag in onCreate before a new one is made, so a re-created activity reuses the
	 * existing save fragment.
	 */
	private TxnSaveFragment saveFragment;

	/**
	 * Both masks start at -1, all bits set, so every field counts as editable and suggestible
	 * until the code narrows them. The bits used here are 1 amount, 2 category, 4 memo, 0x10
	 * account, 0x20 check number, 0x200 payee and 0x400 type.
	 */
	private int editableFields = -1;
	private int suggestibleFields = -1;
	private boolean useGps, autoPopMemo;
	private Location location;
	private BudgetBase backend;
	/**
	 * Set by every user edit; canSave and canDelete read it to decide what a persisted transaction
	 * allows.
	 */
	private boolean txnStateChanged;
	private NearbyPayeesFragment nearbyPayeesFragment;

	private TxnEntryFragment entryFragment() {
		return (TxnEntryFragment) getSupportFragmentManager().findFragmentByTag("entryFragment");
	}

	private TxnSplitFragment splitFragment() {
		return (TxnSplitFragment) getSupportFragmentManager().findFragmentByTag("splitFragment");
	}

	private SplitDetailFragment splitDetailFragment() {
		return (SplitDetailFragment) getSupportFragmentManager().findFragmentByTag("splitDetailFragment");
	}

	/**
	 * Each chooser or split screen replaces the container and goes on the back stack, so back or
	 * popBackStack returns to the previous screen with the reverse slide.
	 */
	private void replaceFragment(final Fragment frag, final String tag) {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.parent_container, frag, tag)
                .addToBackStack(null)
                .commit();
	}

	/**
	 * A field is suggestible only while its bit is set in both masks; with editableFields at 0, as
	 * for a synced transaction on a WifiBudget backend, nothing is.
	 */
	public boolean isSuggestible(final int flags) {
		return (suggestibleFields & editableFields & flags) != 0;
	}

	@Override
	public boolean hasRight(final int flags) {
		return (editableFields & flags) != 0;
	}

	@Override
	public boolean canSave() {
		// A new transaction can always be saved. A persisted one only once something has changed.
		return TransactionUtils.isPersisted(txnState) ? txnStateChanged : true;
	}

	/**
	 * Deletion needs a stored transaction, at least one editable field and no unsaved edits.
	 */
	@Override
	public boolean canDelete() {
		return TransactionUtils.isPersisted(txnState) && editableFields != 0 && !txnStateChanged;
	}

	/**
	 * After the payee is set, the account, the category and, when autoPopMemo is on, the memo are
	 * looked up from that payee's history; each is written only if its own bit is still
	 * suggestible.
	 */
	private void applyPayee(final String payee) {
		txnState.setPayee(payee);
		applyAccountIfSuggestible(TransactionUtils.findAccountIdByPayee(backend.getBudgetData(), payee));
		applyCategoryIfSuggestible(TransactionUtils.findCategoryIdByPayee(backend.getBudgetData(), payee));
		if(autoPopMemo)
			applyMemoIfSuggestible(TransactionUtils.findLastMemoByPayee(backend.getBudgetData(), payee));
	}

	/**
	 * Clearing the payee bit after the user's choice keeps later nearby-place results from
	 * replacing it.
	 */
	private void applyPayeeOverride(final String payee) {
		applyPayee(payee);
		suggestibleFields &= ~0x200;
	}

	private void applyPayeeIfSuggestible(final String payee) {
		if(isSuggestible(512)) {
			applyPayee(payee);
		}
	}

	/**
	 * Clearing the account bit keeps onBudgetChanged from replacing this choice with the budget's
	 * last used account.
	 */
	private void setAccount(final long accountId) {
		txnState.setAccountId(accountId);
		suggestibleFields &= ~0x10;
	}

	private void applyAccountIfSuggestible(final long accountId) {
		if(isSuggestible(16))
			txnState.setAccountId(accountId);
	}

	private void setCategory(final long categoryId) {
		txnState.setCategoryId(categoryId);
		updateOutflowFlag(categoryId);
	}

	/**
	 * Clearing bit 2 stops a later payee choice from suggesting a different category.
	 */
	private void setCategoryOverride(final long categoryId) {
		setCategory(categoryId);
		suggestibleFields &= ~2;
	}

	private void applyCategoryIfSuggestible(final long categoryId) {
		if(isSuggestible(2))
			setCategory(categoryId);
	}

	/**
	 * Unless onTypeChanged has cleared the type bit, an income category gives type 0 and any other
	 * category gives type 1.
	 */
	private void updateOutflowFlag(final long categoryId) {
		if(isSuggestible(1024))
			txnState.setType(CategoryTable.getInstance().isIncomeCategory(backend.getBudgetData(), categoryId)
				? 0
				: 1
			);
	}

	private void applyMemoIfSuggestible(String memo) {
		if(isSuggestible(4))
			txnState.setMemo(memo);
	}

	/**
	 * Skipped when the form is absent, as before the budget loads, or not resumed, as while a
	 * chooser covers it.
	 */
	private void refreshEntryFragment() {
		TxnEntryFragment fragment = entryFragment();
		if(fragment != null && fragment.isResumed())
			fragment.refreshView();
	}

	private void startSplitEditing() {
		// Split editing works on a copy, so leaving it with back leaves txnState untouched. Only
		// finishSplitEditing adopts the copy.
		splitTxnState = TransactionWithSplits.copy(txnState);
		replaceFragment(new TxnSplitFragment(), "splitFragment");
	}

	@Override
	public void onFieldLocked(final String fieldName) {
		new AlertDialog.Builder(this)
			.setTitle("Reconciled transaction")
			.setMessage(String.format(getResources().getString(R.string.reconciled_message), fieldName))
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
						/* do nothing */
				}
			}).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_txn_entry);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		txnState = new TransactionWithSplits();
		splitTxnState = new TransactionWithSplits();
		useGps = AppPrefs.INSTANCE.getPrefs().getBoolean("useGps", false);
		autoPopMemo = AppPrefs.INSTANCE.getPrefs().getBoolean("autoPopMemo", false);
		FragmentManager fragMan = getSupportFragmentManager();

		// pendingBackendLoad makes the first budget callback read the intent extras and add the
		// entry form; a re-created activity gets the form back from the fragment manager, so the
		// flag stays false.
		if(savedInstanceState == null) {
			pendingBackendLoad = true;
			txnStateChanged = false;
		}
		else {
			txnState.restoreState(savedInstanceState.getBundle("txnState"));
			splitTxnState.restoreState(savedInstanceState.getBundle("splitEditingTxnState"));
			suggestibleFields = savedInstanceState.getInt("suggestibleFields");
			editableFields = savedInstanceState.getInt("editableFields");
			txnStateChanged = savedInstanceState.getBoolean("txnStateChanged");
			location = savedInstanceState.getParcelable("location");
		}

		saveFragment = (TxnSaveFragment) fragMan.findFragmentByTag("saveFragment");
		if(saveFragment == null) {
			saveFragment = new TxnSaveFragment();
			fragMan.beginTransaction().add(saveFragment, "saveFragment").commit();
		}

		// Like the save fragment, it is looked up by tag first, so re-creation does not add a
		// second one.
		if(useGps) {
			nearbyPayeesFragment = (NearbyPayeesFragment) fragMan.findFragmentByTag("nearbyPayeesFragment");
			if(nearbyPayeesFragment == null) {
				nearbyPayeesFragment = new NearbyPayeesFragment();
				fragMan.beginTransaction().add(nearbyPayeesFragment, "nearbyPayeesFragment").commit();
			}
		}

		BudgetManager.INSTANCE.addBudgetListener(backendListener);
		findViewById(R.id.parent_container).addOnLayoutChangeListener(layoutChangeListener);
	}

	private boolean pendingBackendLoad = false;
	private BudgetManager.BudgetListener backendListener = new BudgetManager.BudgetListener() {
		// Runs on every budget change. Only the first call after a fresh start applies the intent:
		// an account id fixes the account, a category id fixes the category, and a transaction id
		// loads that transaction with every suggestion bit cleared. Editing is then narrowed to
		// what the loaded transaction permits, or to nothing when it is synced on a WifiBudget
		// backend.
		@Override
		public void onBudgetChanged(final BudgetBase newBackend) {
			backend = newBackend;
			if(pendingBackendLoad) {
				long accountId = getIntent().getLongExtra("com.fenmerio.ynab.intent.extra.ACCOUNT_ID", -1);
				if(accountId != -1) {
					setAccount(accountId);
				}

				long categoryId = getIntent().getLongExtra("com.fenmerio.ynab.intent.extra.CATEGORY_ID", -1);
				if(categoryId != -1) {
					setCategoryOverride(categoryId);
				}

				long txnId = getIntent().getLongExtra("com.fenmerio.ynab.intent.extra.TRANSACTION_ID", -1);
				if(txnId != -1) {
					suggestibleFields = 0;
					txnState.loadWithParent(backend.getBudgetData(), txnId);
					// eliminate any disabled fields
					editableFields = editableFields & txnState.getEditableFields();
					// We don't allow editing of synced transactions
					if(backend instanceof WifiBudget) {
						if(txnState.isSynced())
							editableFields = 0;
					}
				}

				// The entry form is told whether the transaction is new, that is, not yet
				// persisted.
				getSupportFragmentManager().beginTransaction().add(R.id.parent_container
					, TxnEntryFragment.newInstance(!TransactionUtils.isPersisted(txnState)), "entryFragment"
				).commit();

				pendingBackendLoad = false;
			}

			// On every change the budget's last used account fills in the account, unless the
			// account bit is no longer suggestible, as after setAccount or after loading an
			// existing transaction.
			long defaultAccountId = backend.getBudgetSummary().getLastAccountId();
			applyAccountIfSuggestible(defaultAccountId);
            refreshEntryFragment();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BudgetManager.INSTANCE.removeBudgetListener(backendListener);
	}

	/**
	 * Keys match those read back in onCreate; the location is kept so that a save after
	 * re-creation can still send it.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle txnBundle = new Bundle();
		txnState.saveState(txnBundle);
		outState.putBundle("txnState", txnBundle);
		txnBundle = new Bundle();
		splitTxnState.saveState(txnBundle);
		outState.putBundle("splitEditingTxnState", txnBundle);
		outState.putInt("editableFields", editableFields);
		outState.putInt("suggestibleFields", suggestibleFields);
		outState.putBoolean("txnStateChanged", txnStateChanged);
		outState.putParcelable("location", location);
	}

	/**
	 * Up is treated as back after the keyboard is hidden, so it follows the same child back stack
	 * rule as the back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				KeyboardUtils.hideKeyboard(this);
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The keypad opens only with the amount right. Without it, a dialog explains the lock only
	 * when the cleared state is 2, and any other case does nothing.
	 */
	@Override
	public void onAmountClicked() {
		if(hasRight(1)) {
			KeyboardUtils.hideKeyboard(this);
			entryFragment().showAmountKeypad(true);
		}
		else if(txnState.getCleared() == 2) {
			// No sir! Can't edit that one!
			onFieldLocked("amount");
		}
	}

	@Override
	public void onAmountDone() {
		// Hide the amount entry.
		entryFragment().hideAmountKeypad();
	}


	/**
	 * Only a cloud-backed budget saves; otherwise the reimport dialog appears and nothing is
	 * saved. The progress dialog is dismissed in onSaveFinished or onSaveError.
	 */
	@Override
	public void onSaveClicked() {
		if(backend.isCloudBacked()) {
			DeleteTransactionDialogs.SavingProgressFragment progress = new DeleteTransactionDialogs.SavingProgressFragment();
			progress.show(getSupportFragmentManager(), "progressFragment");
			// The location is sent only when hasLocation() holds, so it is stored just for a payee
			// without a stored location.
			saveFragment.saveTransaction(backend, txnState, (hasLocation() ? location : null));
		}
		else {
			BudgetDialogs.showReimportDialog(this, (DropboxBudget) backend);
		}
	}

	/**
	 * Uses the same cloud check as saving; the delete dialog gets the save fragment and this
	 * activity.
	 */
	@Override
	public void onDeleteClicked() {
		if(backend.isCloudBacked()) {
			DeleteTransactionDialogs.showDeleteDialog(saveFragment, backend, txnState, this);
		}
		else {
			BudgetDialogs.showReimportDialog(this, (DropboxBudget) backend);
		}
	}

	/**
	 * A transaction that already has splits opens split editing instead of the single-category
	 * chooser.
	 */
	@Override
	public void onCategoryClicked() {
		if(txnState.hasSplits())
			startSplitEditing();
		else
			replaceFragment(CategoryChooserFragment.newInstance(true, null), "categoryFragment");
	}

	@Override
	public void onSplit() {
		startSplitEditing();
	}

	@Override
	public void onPayeeClicked() {
		replaceFragment(PayeeChooserFragment.newInstance(nearbyPlaces, txnState.getAccountId()), "payeeFragment");
	}

	/**
	 * Each hand edit clears that field's suggestion bit, so a later payee choice cannot overwrite
	 * it, and marks the transaction changed.
	 */
	@Override
	public void onMemoChanged() {
		suggestibleFields &= ~4;
		txnStateChanged = true;
	}

	@Override
	public void onCheckNumberChanged() {
		suggestibleFields &= ~0x20;
		txnStateChanged = true;
	}

	/**
	 * Clearing the type bit stops later category changes from deriving the type; the form is
	 * refreshed to show the new type.
	 */
	@Override
	public void onTypeChanged() {
		suggestibleFields &= ~0x400;
		txnStateChanged = true;
		refreshEntryFragment();
	}

	/**
	 * Passing no split and -1 gives the chooser its Account title and, unless an account has id
	 * -1, leaves no account out.
	 */
	@Override
	public void onAccountClicked() {
		if(hasRight(16)) {
			replaceFragment(AccountChooserFragment.newInstance(null, -1), "accountFragment");
		}
		else if(txnState.getCleared() == 2) {
			// No sir! Can't edit that one!
			onFieldLocked("account");
		}
	}

	@Override
	public TransactionWithSplits getTransaction() {
		return txnState;
	}

	/**
	 * Returns the working copy used by the split screens, not txnState.
	 */
	@Override
	public TransactionWithSplits getTransactionWithSplits() {
		return splitTxnState;
	}

	@Override
	public boolean hasLocation() {
		// True if we have a location, GPS is on, the payee is editable,
		//	we are not already persisted, the payee is not empty
		//	and no location is stored for that payee yet
		return location != null && useGps
			&& (editableFields & 0x200) != 0
			&& !TransactionUtils.isPersisted(txnState)
			&& !TextUtils.isEmpty(txnState.getPayee())
			&& !TransactionUtils.isLocationStored(txnState.getPayee(), nearbyPlaces);
	}

	/**
	 * The result goes back to the calling activity, and the screen slides out downward.
	 */
	@Override
	public void onSaveFinished(final SaveTransactionTask.SaveResult result) {
		DeleteTransactionDialogs.dismissProgress(this);
		Intent intent = new Intent();
		intent.putExtra("com.fenmerio.ynab.intent.extra.TRANSACTION_SAVE_RESULT", result);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(0, R.anim.slide_out_bottom);
	}

	/**
	 * The screen stays open with its edits, so the user can try again.
	 */
	@Override
	public void onSaveError(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		Logger.error(message);
		DeleteTransactionDialogs.dismissProgress(this);
	}

	/**
	 * Also reached through onTransactionChanged, finishSplitEditing and onNearbyPayeesLoaded to
	 * mark a change and redraw the form.
	 */
	@Override
	public void onAmountChanged() {
		txnStateChanged = true;
		refreshEntryFragment();
	}

	@Override
	public void onTransactionChanged() {
		onAmountChanged();
	}

	@Override
	public void onBackPressed() {
		TxnEntryFragment fragment = entryFragment();
		// While getChildFragmentManager().getBackStackEntryCount() is positive, back calls getChildFragmentManager().popBackStack() and stays on this screen.
		if(fragment != null && fragment.isResumed() && fragment.getChildFragmentManager().getBackStackEntryCount() > 0 ) {
			fragment.getChildFragmentManager().popBackStack();
		}
		else
			super.onBackPressed();
	}

	// Split methods
	@Override
	public void finishSplitEditing() {
		// The working copy becomes the transaction, and a fresh empty copy takes its place. The
		// split marker category, found or created by its guid, is then set on the new state and
		// fixed against suggestions, so it must come after the swap. Popping the whole back stack
		// returns to the entry form, which was added without a back stack entry.
		txnState = splitTxnState;
		splitTxnState = new TransactionWithSplits();
		setCategoryOverride(CategoryTable.getInstance().findOrCreateByGuid(backend.getBudgetData(), "Category/__Split__"));
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		onAmountChanged();
	}

	private SplitDetailFragment.SplitListener splitListener = new SplitDetailFragment.SplitListener() {
		// Adds the finished split to the working copy and returns to the previous screen.
		@Override
		public void onSave(final Split split) {
			Logger.verbose("Received split:\n" + split);
			splitTxnState.addSplit(split);
			getSupportFragmentManager().popBackStack();
		}

		@Override
		public void onCategoryClick(final Split split) {
			replaceFragment(CategoryChooserFragment.newInstance(false, split), "categoryFragment");
		}

		// The split's own account is left out of the transfer targets.
		@Override
		public void onTransferClick(final Split split) {
			replaceFragment(AccountChooserFragment.newInstance(split, split.getAccountId()), "accountFragment");
		}
	};

	@Override
	public SplitDetailFragment.SplitListener getSplitListener() {
		return splitListener;
	}

	/**
	 * Opens the split detail screen for the given split.
	 */
	@Override
	public void pickCategory(final Split tempSplit) {
		replaceFragment(SplitDetailFragment.newInstance(tempSplit), "splitDetailFragment");
	}

	private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
		// A shrinking container is taken as the soft keyboard opening and a growing one as it
		// closing; for example, a height going from 1200 to 700 pixels counts as shrank. Equal
		// heights change nothing, and each fragment reacts only while it is resumed.
		@Override
		public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom
			, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
			boolean shrank = false, grew = false;
			int height = bottom - top;
			int oldHeight = oldBottom - oldTop;
			if(height < oldHeight)
				shrank = true;
			else if(height > oldHeight)
				grew = true;

			// Give both fragments the chance to react
			TxnEntryFragment entryFrag = entryFragment();
			if( entryFrag != null && entryFrag.isResumed() ) {
				if( shrank ) {
					entryFrag.setKeypadShown();
				} else if( grew ) {
					entryFrag.setKeypadHidden();
				}
			}
			SplitDetailFragment splitFrag = splitDetailFragment();
			if( splitFrag != null && splitFrag.isResumed() ) {
				if( shrank ) {
					splitFrag.showFixedButton();
				} else if( grew ) {
					splitFrag.showFloatingButton();
				}
			}

		}
	};

	// A category was chosen, either for a split or for the whole transaction
	@Override
	public void onItemChosen(final long categoryId, final String categoryName, final Split tempSplit) {
		// The chooser is popped first. A split list on hand means the choice is for a split: its
		// category is set, its transfer account is cleared to -1 when that category does not
		// affect balances, and the split is stored in the working copy. Otherwise the category is
		// fixed for the whole transaction and any splits are marked deleted.
		txnStateChanged = true;
		getSupportFragmentManager().popBackStack();
		TxnSplitFragment splitFragment = splitFragment();
		if( splitFragment != null ) {
			tempSplit.setCategoryId(categoryId);
			if(!tempSplit.affectsBalances(backend.getBudgetData())) {
				tempSplit.setTransferAccountId(-1);
			}
			splitTxnState.addSplit(tempSplit);
			splitFragment.refreshSplits();
		} else {
			setCategoryOverride(categoryId);
			txnState.markSplitsDeleted();
		}
	}

	@Override
	public void onItemSelected(final long accountId, final String accountName, final Split tempSplit) {
		// Makes the same split-or-transaction choice as onItemChosen: a split gets the account as
		// its transfer target, and the transaction gets it as its own fixed account.
		txnStateChanged = true;
		getSupportFragmentManager().popBackStack();
		TxnSplitFragment splitFragment = splitFragment();
		if( splitFragment != null ) {
			tempSplit.setTransferAccountId(accountId);
			splitTxnState.addSplit(tempSplit);
			splitFragment.refreshSplits();
		} else {
			setAccount(accountId);
		}
	}

	@Override
	public void onPayeeChosen(final String newPayee) {
		// We will be setting a payee here
		txnStateChanged = true;
		// Overrides payee suggestions and, through applyPayee, may fill the account, category and
		// memo from the payee's history.
		applyPayeeOverride(newPayee);
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onNearbyPayeeRemoved(final NearbyPlaces.NearbyPlace selected) {
		// The place leaves the local list, so hasLocation and the payee chooser no longer see it,
		// and a task deletes its stored location.
		nearbyPlaces.remove(selected);
		// Delete the stored location of the selected place
		DeletePayeeLocationTask task = new DeletePayeeLocationTask(backend, selected.locationGuid);
		task.execute();
	}

	// We asynchronously retrieved our location!
	@Override
	public void onLocationReady(final Location newLocation) {
		// A location is kept only while the payee can still be suggested; once the user has picked
		// a payee it is ignored.
		if(isSuggestible(512)) {
			location = newLocation;
			this.refreshEntryFragment();
		}
	}

	// Stop using location for this transaction
	@Override
	public void onRemoveLocationClicked() {
		Logger.debug("Removing location");
		// With no location hasLocation is false, so the save sends none.
		location = null;
	}

	@Override
	public void onNearbyPayeesLoaded(final NearbyPlaces.NearbyPlace[] places) {
		// The list is replaced, not merged. The first place becomes the payee only while the payee
		// bit is still suggestible and the list is not empty, and that counts as a change.
		nearbyPlaces.clear();
		nearbyPlaces.addAll(Arrays.asList(places));
		if(isSuggestible(512) && places.length > 0) {
			applyPayeeIfSuggestible(places[0].name);
			onAmountChanged();
		}
	}

}
