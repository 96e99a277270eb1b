/*
 * Builds an XML transaction export from the budget database. buildExport queries every unsynced,
 * undeleted top-level transaction, and for each row a chain of append helpers writes one element
 * per column into a shared StringBuilder, reading fixed column indices. Split transactions get
 * their children from a second query in appendSubTransactions, which reuses the same helpers with
 * extra indentation. Transfer pairs are linked by a numeric transferKey kept in a map and counter
 * that buildExport resets at the start of each export, so keys only have meaning within one export
 * string.
 */
package com.fenmerio.ynab.core.sync;

import android.database.Cursor;
import android.text.TextUtils;

import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.ClearedStatus;
import com.fenmerio.ynab.core.util.Logger;

import java.util.HashMap;
import java.util.Map;

class ExportSource {
    private final String tag = "Ledgerly " + getClass().getSimpleName();
    private final BudgetBase budget;
    /**
     * Maps the escaped guid of the first-seen half of a transfer to its key; entries are never
     * removed during an export, so later rows can still look them up.
     */
    private final Map<String, Integer> transferKeys = new HashMap<String, Integer>();
    /**
     * Next key to hand out; buildExport sets it to 1, so the first transfer gets key 1, the next
     * 2, and so on.
     */
    private int transferKeyCounter;

    ExportSource(BudgetBase budget) {
        this.budget = budget;
    }

    /**
     * HTML-encodes the column's string so characters such as < and & cannot break the XML; every
     * free-text value and guid written by this class passes through here.
     */
    private String escape(Cursor budgetCursor, int column) {
        return TextUtils.htmlEncode(budgetCursor.getString(column));
    }

    /**
     * The sign of the amount picks the element and the absolute value is formatted. For example,
     * -1500 gives inflow 0 and outflow fromUnits(1500). A zero or null amount writes "0" in
     * both.
     */
    private void appendAmounts(StringBuilder sb, Cursor budgetCursor, int amountColumn, boolean isSubTransaction) {
        // A null amount is treated as 0, which writes 0 in both elements.
        long amount = budgetCursor.isNull(amountColumn) ? 0l : budgetCursor.getLong(amountColumn);
        // Formatting the absolute value lets the element name carry the sign, so no minus sign
        // appears in the output.
        Object formattedAmount = budget.createCurrencyFormatter().fromUnits(Math.abs(amount));
        // Sub-transaction elements get four extra spaces so they sit inside subTransaction, which
        // is indented eight spaces.
        if (isSubTransaction) {
            sb.append("    ");
        }
        sb.append("      <inflow>" + (amount > 0 ? formattedAmount : "0") + "</inflow>\n");
        if (isSubTransaction) {
            sb.append("    ");
        }
        sb.append("      <outflow>" + (amount >= 0 ? "0" : formattedAmount) + "</outflow>\n");
    }

    private void appendMemo(StringBuilder sb, Cursor budgetCursor, int memoColumn, boolean isSubTransaction) {
        // A null value leaves the element out entirely rather than writing it empty; date,
        // account, payee, check number and target account follow the same pattern.
        if (!budgetCursor.isNull(memoColumn)) {
            if (isSubTransaction) {
                sb.append("    ");
            }
            sb.append("      <memo>" + escape(budgetCursor, memoColumn) + "</memo>\n");
        }
    }

    private void appendCheckNumber(StringBuilder sb, Cursor budgetCursor, int checkNumberColumn) {
        if (!budgetCursor.isNull(checkNumberColumn)) {
            sb.append("      <checkNumber>" + escape(budgetCursor, checkNumberColumn) + "</checkNumber>\n");
        }
    }

    private void appendCleared(StringBuilder sb, Cursor budgetCursor, int clearedColumn) {
        // A null status is written as Uncleared; otherwise the stored integer is turned into a
        // name through ClearedStatus.statusToName.
        sb.append("      <cleared>" + (budgetCursor.isNull(clearedColumn) ? "Uncleared" : ClearedStatus.statusToName.get(budgetCursor.getInt(clearedColumn))) + "</cleared>\n");
    }

    private void appendFlag(StringBuilder sb, Cursor budgetCursor, int flagColumn) {
        if (!budgetCursor.isNull(flagColumn)) {
            String data = "";
            // Values 1 through 6 map to colour names; any other non-null value still writes a flag
            // element, with empty content.
            switch (budgetCursor.getInt(flagColumn)) {
                case 1:
                    data = "Red";
                    break;
                case 2:
                    data = "Blue";
                    break;
                case 3:
                    data = "Yellow";
                    break;
                case 4:
                    data = "Green";
                    break;
                case 5:
                    data = "Purple";
                    break;
                case 6:
                    data = "Orange";
                    break;
            }
            sb.append("      <flag>" + data + "</flag>\n");
        }
    }

    private void appendDate(StringBuilder sb, Cursor budgetCursor, int dateColumn) {
        if (!budgetCursor.isNull(dateColumn)) {
            sb.append("      <date>" + escape(budgetCursor, dateColumn) + "</date>\n");
        }
    }

    private void appendAccount(StringBuilder sb, Cursor budgetCursor, int accountNameColumn) {
        if (!budgetCursor.isNull(accountNameColumn)) {
            sb.append("      <account>" + escape(budgetCursor, accountNameColumn) + "</account>\n");
        }
    }

    private void appendTargetAccount(StringBuilder sb, Cursor budgetCursor, int targetAccountNameColumn, boolean isSubTransaction) {
        if (!budgetCursor.isNull(targetAccountNameColumn)) {
            if (isSubTransaction) {
                sb.append("    ");
            }
            sb.append("      <targetAccount>" + escape(budgetCursor, targetAccountNameColumn) + "</targetAccount>\n");
        }
    }

    private void appendTransferKey(StringBuilder sb, Cursor budgetCursor, int guidColumn, int transferGuidColumn, boolean isSubTransaction) {
        // The first half of a transfer stores a new key under its own guid;
        // the other half finds that key through its transferGuid.
        if (!budgetCursor.isNull(guidColumn) && !budgetCursor.isNull(transferGuidColumn)) {
            if (isSubTransaction) {
                sb.append("    ");
            }

            String guid = escape(budgetCursor, guidColumn);
            String transferGuid = escape(budgetCursor, transferGuidColumn);

            int transferKey;
            // Example: row A with guid g1 and transferGuid g2 comes first, finds no key under g2,
            // takes key 1 and stores it under g1; later row B with guid g2 and transferGuid g1
            // finds key 1 under g1, so both rows write 1.
            if (transferKeys.containsKey(transferGuid)) {
                transferKey = transferKeys.get(transferGuid);
                Logger.verbose("Transfer guid " + transferGuid + " matched to transferKey " + transferKey);
            } else {
                // Post-increment hands out the current value and advances the counter for the next
                // unmatched transfer.
                transferKey = transferKeyCounter++;
                transferKeys.put(guid, transferKey);
                Logger.verbose("Transfer guid " + guid + " stored with transferKey " + transferKey);
            }

            sb.append("      <transferKey>" + transferKey + "</transferKey>\n");
        }
    }

    private void appendPayee(StringBuilder sb, Cursor budgetCursor, int payeeNameColumn) {
        if (!budgetCursor.isNull(payeeNameColumn)) {
            sb.append("      <payee>" + escape(budgetCursor, payeeNameColumn) + "</payee>\n");
        }
    }

    private void appendCategory(StringBuilder sb, Cursor budgetCursor, int categoryNameColumn, int masterCategoryNameColumn, int categoryGuidColumn, boolean isSubTransaction) {
        // Nothing is written when the category name is null, even if a category guid is present.
        if (!budgetCursor.isNull(categoryNameColumn)) {
            if (isSubTransaction) {
                sb.append("    ");
            }
            sb.append("      <category>");
            // When present, the master category name comes first, followed by a colon, giving
            // Master:Category.
            if (!budgetCursor.isNull(masterCategoryNameColumn)) {
                sb.append(escape(budgetCursor, masterCategoryNameColumn) + ":");
            }

            String categoryData = null;
            if (!budgetCursor.isNull(categoryGuidColumn)) {
                String categoryDataGuid = escape(budgetCursor, categoryGuidColumn);
                // Three reserved guids replace the category name with a fixed token while keeping
                // any master prefix; for example, the guid Category/__DeferredIncome__ under
                // master X writes X:__PrimaryIncome__.
                if (categoryDataGuid.equals("Category/__Split__")) {
                    categoryData = "__Split__";
                } else if (categoryDataGuid.equals("Category/__ImmediateIncome__")) {
                    categoryData = "__SupplementalIncome__";
                } else if (categoryDataGuid.equals("Category/__DeferredIncome__")) {
                    categoryData = "__PrimaryIncome__";
                }
            }

            sb.append(categoryData == null ? escape(budgetCursor, categoryNameColumn) : categoryData);
            sb.append("</category>\n");
        }
    }

    /**
     * Queries the passed database rather than the budget field. The subTransactions wrapper is
     * always written, and stays empty when the id is null or no children match.
     */
    private void appendSubTransactions(StringBuilder sb, BudgetDatabase budget, Cursor budgetCursor, int idColumn) {
        sb.append("      <subTransactions>\n");

        if (!budgetCursor.isNull(idColumn)) {
            long txnId = budgetCursor.getLong(idColumn);
            // Selects undeleted children whose parentId equals the given transaction id, which is
            // bound as a parameter; the order of this SELECT list fixes the column indices used in
            // the loop below.
            Cursor subCursor = budget.getDatabase().rawQuery(
                    "SELECT DISTINCT " +
                            "  t.amount, " +
                            "  t.memo, " +
                            "  categoryTable.name AS categoryName, " +
                            "  masterCategoryTable.name AS masterCategoryName, " +
                            "  categoryTable.guid AS categoryGuid, " +
                            "  t.guid, " +
                            "  t.transferGuid, " +
                            "  targAccountTable.name AS targAccountName " +
                    "FROM " +
                            "  txnTable t " +
                            "  LEFT JOIN txnTable AS parentTxnTable " +
                            "  ON t.parentId " +
                            "  = parentTxnTable._id " +
                            "  LEFT JOIN categoryTable " +
                            "               ON t.categoryId = categoryTable._id " +
                            "  LEFT JOIN accountTable AS targAccountTable " +
                            "  ON t.targAccountId = targAccountTable._id " +
                            "  LEFT JOIN masterCategoryTable " +
                            "               ON categoryTable.masterCategoryId " +
                            "  = masterCategoryTable._id " +
                        "WHERE " +
                            "  t.parentId = ? AND t.deleted = 0",
                    new String[] { Long.toString(txnId) }
            );

            // The finally closes the child cursor even if appending throws, before control returns
            // to the outer loop.
            try {
                while (subCursor.moveToNext()) {
                    sb.append("        <subTransaction>\n");

                    // Children get only amount, memo, category, transfer key and target account;
                    // date, payee, account, cleared status and flag are written for the parent
                    // only.
                    appendAmounts(sb, subCursor, 0, true);
                    appendMemo(sb, subCursor, 1, true);
                    appendCategory(sb, subCursor, 2, 3, 4, true);
                    appendTransferKey(sb, subCursor, 5, 6, true);
                    appendTargetAccount(sb, subCursor, 7, true);

                    sb.append("        </subTransaction>\n");
                }
            } finally {
                subCursor.close();
            }
        }

        sb.append("      </subTransactions>\n");
    }

    private String buildExport(BudgetDatabase budget) {
        StringBuilder sb = new StringBuilder();

        // Append the schema version.
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<transactionExport>\n");
        sb.append("  <version>1.2</version>\n");
        sb.append("  <transactions>\n");

        // Resetting here makes each export number its transfers from 1 and drop pairings left over
        // from an earlier export on the same instance.
        transferKeyCounter = 1;
        transferKeys.clear();

        Cursor budgetCursor = null;

        try {
            // Only top-level rows that are neither synced nor deleted are taken; children are
            // fetched per parent through appendSubTransactions.
            budgetCursor = budget.getDatabase().rawQuery(
                    "SELECT " +
                        "  t.amount, " +
                        "  t.date, " +
                        "  t.memo, " +
                        "  t.checkNo, " +
                        "  t.cleared, " +
                        "  t.flag, " +
                        "  t.guid, " +
                        "  t.transferGuid, " +
                        "  accountTable.name AS accountName, " +
                        "  payeeTable.name AS payeeName, " +
                        "  categoryTable.name AS categoryName, " +
                        "  masterCategoryTable.name AS masterCategoryName, " +
                        "  targAccountTable.name AS targAccountName, " +
                        "  t._id, " +
                        "  categoryTable.guid AS categoryGuid " +
                    "FROM " +
                        "  txnTable t " +
                        "  LEFT JOIN accountTable " +
                        "                      ON t.accountId " +
                        "                      = accountTable._id " +
                        "  LEFT JOIN payeeTable " +
                        "                        ON t.payeeId " +
                        "                        = payeeTable._id " +
                        "  LEFT JOIN accountTable AS targAccountTable " +
                        "  ON t.targAccountId " +
                        "                  = targAccountTable._id " +
                        "  LEFT JOIN categoryTable " +
                        "                      ON t.categoryId " +
                        "                     = categoryTable._id " +
                        "  LEFT JOIN masterCategoryTable " +
                        "               ON categoryTable.masterCategoryId " +
                        "  = masterCategoryTable._id " +
                    "WHERE " +
                        "  t.synced=0 AND t.deleted=0 AND t.parentId IS NULL",
                    null
            );

            // The helper calls use fixed column indices that must match the SELECT list above; for
            // example, the transaction id is index 13 and the category guid index 14.
            while (budgetCursor.moveToNext()) {

                sb.append("    <transaction>\n");

                appendAmounts(sb, budgetCursor, 0, false);
                appendDate(sb, budgetCursor, 1);
                appendMemo(sb, budgetCursor, 2, false);
                appendCheckNumber(sb, budgetCursor, 3);
                appendCleared(sb, budgetCursor, 4);
                appendFlag(sb, budgetCursor, 5);
                appendTransferKey(sb, budgetCursor, 6, 7, false);
                appendAccount(sb, budgetCursor, 8);
                appendPayee(sb, budgetCursor, 9);
                appendCategory(sb, budgetCursor, 10, 11, 14, false);
                // Runs for every transaction, so each one carries a subTransactions element,
                // possibly empty, placed before its targetAccount.
                appendSubTransactions(sb, budget, budgetCursor, 13);
                appendTargetAccount(sb, budgetCursor, 12, false);

                sb.append("    </transaction>\n");
            }
        } finally {
            // budgetCursor stays null if rawQuery throws, hence the check before closing.
            if (budgetCursor != null) {
                budgetCursor.close();
            }
        }

        sb.append("  </transactions>\n");
        sb.append("</transactionExport>");

        // The whole XML document is logged at verbose level before it is returned.
        Logger.verbose(sb.toString());

        return sb.toString();
    }

    /**
     * Package-private entry point that exports from the database the owning budget returns through
     * getBudgetData.
     */
    String export() {
        return buildExport(budget.getBudgetData());
    }
}
