/*
 * Writes a batch of edited or deleted transactions, with their splits and mirrored transfer rows,
 * into the budget SQLite database and returns the ids of categories the change touches. save()
 * takes each item in its own database transaction, records affected categories from both memory
 * and the stored rows, then either deletes the item's tree or validates and writes it. A write
 * fills two TransactionValues, one for the row and one for the other side of a transfer, then
 * updates or inserts each and recomputes any parent split total. The current item, the split
 * category id and the affected-id set are fields shared by all helpers.
 */
package com.fenmerio.ynab.core.backend;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;

import com.fenmerio.ynab.core.AppResources;
import com.fenmerio.ynab.core.app.transaction.Split;
import com.fenmerio.ynab.core.app.transaction.Transaction;
import com.fenmerio.ynab.core.app.transaction.TransactionWithSplits;
import com.fenmerio.ynab.core.cloud.SyncVersionStore;
import com.fenmerio.ynab.core.database.AccountTable;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.CategoryTable;
import com.fenmerio.ynab.core.database.PayeeLocationsTable;
import com.fenmerio.ynab.core.database.PayeeTable;
import com.fenmerio.ynab.core.database.QueryHelper;
import com.fenmerio.ynab.core.database.SyncMarker;
import com.fenmerio.ynab.core.database.TransactionValues;
import com.fenmerio.ynab.core.database.TransferHelper;
import com.fenmerio.ynab.core.database.TxnTable;
import com.fenmerio.ynab.core.util.Logger;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransactionSaver {
  /**
   * Filled across every item of the batch; save returns this same set object.
   */
  private final Set<Long> affectedIds = new HashSet<>();
  /**
   * The item save is working on. Helpers read check number, flag, cleared, date, payee, account
   * and schedule date from here even while saving one of its splits; amount, memo, category,
   * parent and guid come from the Transaction passed in.
   */
  private TransactionWithSplits transaction;
  private long splitCategoryId;
  private final BudgetDatabase db;
  private final List<TransactionWithSplits> transactions;
  /**
   * 0 deletes, 1 saves; any other value makes save throw IllegalArgumentException.
   */
  private final int action;
  /**
   * May be null; when set, every saved row, splits included, records the payee at this position.
   */
  private final Location location;
  private final SyncVersionStore versionStore;
  private Context context;

  public class ValidationException extends Exception {
    public ValidationException(String reason) {
      super(reason);
    }
  }

  public TransactionSaver(Context context, List<TransactionWithSplits> transactions, int action, Location location, BudgetBase budget) {
    this.context = context;
    this.transactions = transactions;
    this.action = action;
    this.location = location;
    this.versionStore = budget.getCloudSync();
    this.db = budget.getBudgetData();
  }

  /**
   * Ids of zero or below are ignored, so unsaved rows and absent counterparts are skipped. The
   * counterpart is found before anything is marked, and recursion over live children removes
   * splits along with their own transfers.
   */
  private void deleteTransactionTree(BudgetDatabase db, long txnId) {
    if (txnId <= 0) {
      return;
    }

    long transfer = TransferHelper.findTransferTxnId(db, txnId);

    Logger.verbose("Deleting txn " + txnId);
    // Marking before updateParentOf matters: the parent total sums only rows with deleted = 0, so
    // this row drops out of it.
    markDeleted(txnId);
    updateParentOf(txnId);

    if (transfer > 0) {
      Logger.verbose("Deleting other side " + transfer);
      markDeleted(transfer);
      updateParentOf(transfer);
    }

    List<Long> children = findChildIds(db, txnId);
    for (Long child : children) {
      deleteTransactionTree(db, child);
    }
  }

  private void markDeleted(long txn) {
    SyncMarker.markDeleted(db, TxnTable.getInstance(), txn, versionStore);
  }

  /**
   * Categories of both kept and removed splits are recorded before the delete runs.
   */
  private void deleteWithSplits(long txnId) {
    for (Split split : transaction.getSplits()) {
      addSplitAffected(split);
    }
    for (Split split : transaction.getDeletedSplits()) {
      addSplitAffected(split);
    }
    deleteTransactionTree(db, txnId);
  }

  /**
   * Checks run before any write, so a rejected item leaves no rows behind. The parent is saved
   * first because its id, new from insert or existing, becomes each split's parentId.
   */
  private void saveWithSplits() throws ValidationException {
    if (transaction.getSplitCount() > 0 && transaction.getUnallocatedAmount() != 0) {
      throw new ValidationException("Amount not fully assigned to categories");
    }

    long transfer = findTransferAccountId(transaction.getPayee());

    if (transfer > 0 && transaction.getSplitCount() > 0) {
      throw new ValidationException("Transfers cannot be split");
    }

    long txnId = saveTransaction(transaction, transfer);

    // Splits inherit the parent's account and may carry their own transfer.
    for (Split split : transaction.getSplits()) {
      split.setParentId(txnId);
      split.setAccountId(transaction.getAccountId());
      addSplitAffected(split);
      saveTransaction(split, split.getTransferAccountId(db));
    }
    for (Split split : transaction.getDeletedSplits()) {
      addSplitAffected(split);
      deleteTransactionTree(db, split.getTxnId());
    }
  }

  /**
   * Both value sets are always built, but the transfer one is written only when a counterpart
   * exists or is needed. Each call consumes two version ids.
   */
  private long saveTransaction(Transaction transaction, long transfer) throws ValidationException {
    TransactionValues tv = new TransactionValues();
    TransactionValues transferFields = new TransactionValues();

    setAmounts(tv, transferFields, transaction);
    setMemos(tv, transferFields, transaction);
    setVersions(tv, transferFields);
    markUnsynced(tv, transferFields);
    setAcceptedFlags(tv, transferFields);
    setDateFromSchedule(tv, transferFields);

    setDate(tv, transferFields);
    setPayeeOrTransfer(tv, transferFields);

    tv.setCheckNo(this.transaction.getCheckNo());
    tv.setFlag(this.transaction.getFlagId());
    tv.setCleared(this.transaction.getCleared());
    tv.setParentId(transaction.getParentId());

    long txnId = transaction.getTxnId();
    long transferTxnId = TransferHelper.findTransferTxnId(db, txnId);
    boolean hasTransfer = transfer > 0;

    setAccountFields(tv, transferFields, transfer);
    setCategories(tv, transferFields, transaction, hasTransfer);
    setGuids(tv, transaction, txnId, transferFields, transferTxnId, hasTransfer);

    // A transfer keeps no children, so existing ones are deleted; when the row stops being a
    // transfer, the old counterpart is kept but flagged deleted.
    if (hasTransfer) {
      List<Long> children = findChildIds(db, txnId);
      for (long child : children) {
        deleteTransactionTree(db, child);
      }
    } else if (transferTxnId > 0) {
      transferFields.setDeleted(true);
    }

    // A positive id updates the stored row; otherwise insert returns the new id used by the caller
    // for splits.
    if (txnId > 0) {
      tv.update(db, txnId);
    } else {
      txnId = tv.insert(db);
    }
    // With no transfer, the id becomes -1; findParentId then finds no row and returns -1, which
    // updateParentAmount ignores.
    if (transferTxnId > 0) {
      transferFields.update(db, transferTxnId);
    } else if (hasTransfer) {
      transferTxnId = transferFields.insert(db);
    } else {
      transferTxnId = -1;
    }
    updateParentOf(txnId);
    updateParentOf(transferTxnId);
    if (location != null) {
      PayeeLocationsTable.insertLocation(db.getDatabase(),
          versionStore,
          this.transaction.getPayee(),
          location.getLatitude(),
          location.getLongitude(), false);
    }
    return txnId;
  }

  /**
   * Returns -1 when no row has this id.
   */
  private long findParentId(BudgetDatabase db, long txnId) {
    return QueryHelper.queryLongOrDefault(db, "SELECT parentId FROM txnTable WHERE _id = ?", new String[]{Long.toString(txnId)}, -1L);
  }

  /**
   * Only live children are returned, so already deleted splits are not walked again.
   */
  private List<Long> findChildIds(BudgetDatabase db, long parentId) {
    List<Long> childIds = new ArrayList<>();
    String args = Long.toString(parentId);

    String sql = "SELECT _id FROM txnTable WHERE parentId = ? AND deleted = 0";
    Cursor result = db.getDatabase().rawQuery(sql, new String[]{args});
    try {
      while (result.moveToNext()) {
        childIds.add(result.getLong(0));
      }
    } finally {
      result.close();
    }
    return childIds;
  }

  /**
   * A null stripped name means the payee is not a transfer and -1 is returned; a transfer to an
   * unknown or inactive account is rejected.
   */
  private long findTransferAccountId(String payeeName) throws ValidationException {
    long transfer = -1;
    String accountName = TransferHelper.stripPrefix(payeeName);
    if (accountName != null) {
      transfer = AccountTable.getInstance().findActiveIdByName(db.getDatabase(), accountName);
      if (transfer < 0)
        throw new ValidationException("Transfer account not found");
    }
    return transfer;
  }

  /**
   * The two sides point at each other's account; a non-transfer row has its target cleared.
   */
  private void setAccountFields(TransactionValues tv, TransactionValues transferFields, long transfer) throws ValidationException {
    if (transaction.getAccountId() <= 0)
      throw new ValidationException("No account specified");

    if (transaction.getAccountId() == transfer)
      throw new ValidationException(context.getString(AppResources.StringRes.transfer_to_self));

    tv.setAccountId(transaction.getAccountId());
    if (transfer > 0) {
      tv.setTargetAccountId(db, transfer);
      transferFields.setAccountId(transfer);
      transferFields.setTargetAccountId(db, transaction.getAccountId());
    } else {
      tv.setTargetAccountFromGuid(db, null);
    }
  }

  private void addAffected(long categoryId) {
    // no counting categoryless or __Split__ category
    if (categoryId > 0 && categoryId != splitCategoryId) {
      affectedIds.add(categoryId);
    }
  }

  /**
   * Adds the in-memory category plus the stored categories of the row and its counterpart, so a
   * category changed by the edit is counted under both its old and new value. The local variable
   * hides the field.
   */
  private void addAffectedCategories(long txnId, long transferTxnId) {
    addAffected(transaction.getCategoryId());
    TransactionWithSplits transaction = new TransactionWithSplits();
    transaction.loadTransaction(db, txnId);
    addAffected(transaction.getCategoryId());
    transaction = new TransactionWithSplits();
    transaction.loadTransaction(db, transferTxnId);
    addAffected(transaction.getCategoryId());
  }

  /**
   * Same as addAffectedCategories, for one split and its stored counterpart.
   */
  private void addSplitAffected(Split split) {
    long txnId = split.getTxnId();
    long transferTxnId = TransferHelper.findTransferTxnId(db, txnId);

    addAffected(split.getCategoryId());
    Split otherSplit = new Split();
    otherSplit.loadSplit(db, TxnTable.getInstance(), txnId);
    addAffected(otherSplit.getCategoryId());
    otherSplit = new Split();
    otherSplit.loadSplit(db, TxnTable.getInstance(), transferTxnId);
    addAffected(otherSplit.getCategoryId());
  }

  /**
   * Type 1 books the amount as outflow here and inflow on the other side; otherwise the reverse.
   * For example 500 with type 1 sets tv outflow 500 and transfer amount 500. A
   * NumberFormatException from reading the amount becomes a validation failure.
   */
  private void setAmounts(TransactionValues tv, TransactionValues transferFields, Transaction transaction) throws ValidationException {
    long amount;
    try {
      amount = transaction.getAbsAmount();
      if (transaction.getType() == 1) {
        tv.setOutflow(amount);
        transferFields.setAmount(amount);
      } else {
        tv.setAmount(amount);
        transferFields.setOutflow(amount);
      }
    } catch (NumberFormatException e) {
      throw new ValidationException("No amount specified");
    }
  }

  /**
   * A transaction that does not affect balances has any category dropped to -1; one that does must
   * have a positive category. Each side stores the category only when its own account is on
   * budget.
   */
  private void setCategories(TransactionValues tv, TransactionValues transferFields, Transaction transaction, boolean hasTransfer) throws ValidationException {
    long categoryId = transaction.getCategoryId();
    if (!transaction.affectsBalances(db)) {
      if (categoryId > 0) {
        Logger.warn("Category wrongly included in transaction - suppressing");
        categoryId = -1;
      }
    } else if (categoryId <= 0) {
      throw new ValidationException("No category specified");
    }
    if (AccountTable.getInstance().isOnBudget(db.getDatabase(), transaction.getAccountId())) {
      tv.setCategoryId(db, categoryId);
    }
    if (hasTransfer && AccountTable.getInstance().isOnBudget(db.getDatabase(), transaction.getTransferAccountId(db))) {
      transferFields.setCategoryId(db, categoryId);
    }
  }

  private void setDate(TransactionValues tv, TransactionValues transferFields) {
    tv.setDate(transaction.getYear(), transaction.getDisplayMonth(), transaction.getDay());
    transferFields.setDate(transaction.getYear(), transaction.getDisplayMonth(), transaction.getDay());
  }

  /**
   * Guid order of preference: the one stored for the existing id, then the one the transaction
   * carries, then a fresh one from the version store. The transfer side follows the same order,
   * and each row then stores the other's guid.
   */
  private void setGuids(TransactionValues tv, Transaction transaction, long txnId, TransactionValues transferFields, long transferTxnId, boolean hasTransfer) {
    String guid = TxnTable.getInstance().findGuidById(db, txnId);
    if (guid == null)
      guid = transaction.getGuid();
    if (guid == null)
      guid = versionStore.generateDeviceId();
    tv.setGuid(guid);
    if (hasTransfer) {
      String transferGuid = TxnTable.getInstance().findGuidById(db, transferTxnId);
      if (transferGuid == null)
        transferGuid = transaction.getOtherSideGuid();
      if (transferGuid == null)
        transferGuid = versionStore.generateDeviceId();
      transferFields.setGuid(transferGuid);
      transferFields.setTransferGuid(guid);
      tv.setTransferGuid(transferGuid);
    } else {
      tv.setTransferGuid(null);
    }
  }

  private void setMemos(TransactionValues tv, TransactionValues transferFields, Transaction transaction) {
    String memo = transaction.getMemo();
    tv.setMemo(memo);
    transferFields.setMemo(memo);
  }

  /**
   * The counterpart's payee names the source account after a "Transfer : " prefix, so each side
   * reads as a transfer to the other. An empty payee clears the row's payee.
   */
  private void setPayeeOrTransfer(TransactionValues tv, TransactionValues transferFields) {
    String payeeOrTransfer = this.transaction.getPayee();
    if (!TextUtils.isEmpty(payeeOrTransfer)) {
      tv.setPayeeId(PayeeTable.getOrCreatePayee(db, versionStore, payeeOrTransfer));
      String transferText =
          "Transfer : " + AccountTable.getInstance().getNameById(db.getDatabase(), this.transaction.getAccountId());
      transferFields.setPayeeFromName(db, transferText);
    } else {
      tv.setPayeeFromName(db, null);
    }
  }

  private void markUnsynced(TransactionValues tv, TransactionValues transferFields) {
    tv.setSynced(false);
    transferFields.setSynced(false);
  }

  /**
   * The counterpart is always accepted; the row itself follows the item.
   */
  private void setAcceptedFlags(TransactionValues tv, TransactionValues transferFields) {
    tv.setAccepted(transaction.isAccepted());
    transferFields.setAccepted(true);
  }

  private void setDateFromSchedule(TransactionValues tv, TransactionValues transferFields) {
    DateTime dateFromSchedule = transaction.getDateEnteredFromSchedule();
    if (dateFromSchedule != null) {
      String dateString = dateFromSchedule.format("YYYY-MM-DD");
      tv.setDateEnteredFromSchedule(dateString);
      transferFields.setDateEnteredFromSchedule(dateString);
    }
  }

  /**
   * Each side gets its own version id, taken one after the other.
   */
  private void setVersions(TransactionValues tv, TransactionValues transferFields) {
    tv.setVersion(versionStore.nextDeviceVersionId());
    transferFields.setVersion(versionStore.nextDeviceVersionId());
  }

  /**
   * The parent's amount becomes the sum of its live children; children of 300 and 200 give 500,
   * and a parent with none left gets 0.
   */
  private void updateParentAmount(long parentTxnId) {
    if (parentTxnId > 0) {
      long amount = 0;
      TransactionValues tv = new TransactionValues();
      Cursor sum = db.getDatabase().rawQuery("SELECT amount FROM txnTable WHERE parentId=? AND deleted=0", new String[]{Long.toString(parentTxnId)});
      while (sum.moveToNext()) {
        amount += sum.getLong(0);
      }
      sum.close();
      tv.setAmount(amount);
      tv.update(db, parentTxnId);
    }
  }

  private void updateParentOf(long txnId) {
    updateParentAmount(findParentId(db, txnId));
  }

  /**
   * Each item commits on its own. A ValidationException rolls back only the failing item, leaves
   * earlier ones committed, stops the loop and propagates to the caller.
   */
  public Set<Long> save() throws ValidationException {
    long txnId;
    long transferTxnId;

    SQLiteDatabase database = db.getDatabase();

    for (TransactionWithSplits item : transactions) {
      this.transaction = item;
      // endTransaction in the finally block commits only when setTransactionSuccessful was
      // reached.
      database.beginTransaction();

      try {
        txnId = this.transaction.getTxnId();
        transferTxnId = TransferHelper.findTransferTxnId(db, txnId);

        // Looked up before addAffectedCategories so that addAffected can skip the split category
        // from the first item on.
        splitCategoryId = CategoryTable.getInstance().findIdByGuid(database, "Category/__Split__");
        // Runs before the delete or save so the stored rows still hold their old categories.
        addAffectedCategories(txnId, transferTxnId);
        switch (action) {
          case 0: { // delete
            deleteWithSplits(txnId);
            break;
          }

          case 1: { // save
            Logger.debug("Saving transaction...");
            this.transaction.dump();
            saveWithSplits();
            break;
          }
          default:
            throw new IllegalArgumentException("Unknown action: " + action);
        }
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    }
    return affectedIds;
  }
}
