/*
 * Builds the SQL and its single bind argument for a category picker. It selects live categories
 * whose name starts with the typed text, with each category's balance, its count of unsynced
 * transactions, and its master category's name, guid, order and summed balance. When no text is
 * typed, pinned categories are added a second time in a block flagged pinned = 1 that sorts ahead
 * of everything else. Income categories can also be appended under the label 'Income'. The result
 * is an ArgsHolder pairing the SQL with the pattern bound to ?1.
 */
package com.fenmerio.ynab.core.app;

import android.text.TextUtils;

import com.fenmerio.ynab.core.database.ArgsHolder;

/**
 * Various queries relating to category selection.
 *
 */
public class CategoryQueries {
    /**
     * Both SQL strings are built once, when the class loads, from the same template text via
     * String.format; only the three slots differ between them.
     */
    public static class CategoryQuery {
        /**
         * Here %1$s reads c.pinSequence, %2$s adds the filter c.pinSequence IS NOT NULL and %3$s
         * sets pinned to 1, so this branch returns only pinned categories, each tagged to sort
         * first. The WHERE tests m.name and m.deleted, and SQL comparisons with NULL are not true,
         * so categories without a master row drop out despite the LEFT JOIN. Only the optional
         * income branch returns categories with no master.
         */
        private final static String pinnedSql = String.format(
                "SELECT     c._id                           AS _id,                    c.name                          AS name,                   c.currentBal                    AS currentBal,             %1$s                            AS pinSequence,            " +
                        "(SELECT     COUNT(t.synced)                         FROM       txnTable t                              WHERE      t.synced = 0                                       AND t.categoryId = c._id                           AND t.deleted = 0                       )  AS unsynced,               m.name                          AS mname,                  m.guid                          AS mguid,                  m.sequence                      AS msequence,              " +
                        "(SELECT     SUM(currentBal)                         FROM       categoryTable cc                        WHERE      cc.masterCategoryId = c.masterCategoryId       AND m.deleted  = 0                                 AND cc.deleted = 0)  AS mbalance,               c.sequence                      AS csequence,              %3$s                            AS pinned       " +
                        "FROM       categoryTable c                                            LEFT JOIN masterCategoryTable m                                ON c.masterCategoryId = m._id               WHERE      m.name != '__Hidden__'                                 AND (m.guid != 'MasterCategory/__Hidden__' OR m.guid IS NULL)        AND m.deleted = 0                                          AND c.deleted = 0                                          %2$s                                                 AND c.name LIKE ?1",
                " c.pinSequence ",
                " AND c.pinSequence IS NOT NULL ",
                "1"
        );

        /**
         * Same template with pinSequence NULL, no pin filter and pinned = 0. It therefore returns
         * every matching category, pinned ones included.
         */
        private final static String unpinnedSql = String.format(
                "SELECT     c._id                           AS _id,                    c.name                          AS name,                   c.currentBal                    AS currentBal,             %1$s                            AS pinSequence,            " +
                        "(SELECT     COUNT(t.synced)                         FROM       txnTable t                              WHERE      t.synced = 0                                       AND t.categoryId = c._id                           AND t.deleted = 0                       )  AS unsynced,               m.name                          AS mname,                  m.guid                          AS mguid,                  m.sequence                      AS msequence,              " +
                        "(SELECT     SUM(currentBal)                         FROM       categoryTable cc                        WHERE      cc.masterCategoryId = c.masterCategoryId       AND m.deleted  = 0                                 AND cc.deleted = 0)  AS mbalance,               c.sequence                      AS csequence,              %3$s                            AS pinned       " +
                        "FROM       categoryTable c                                            LEFT JOIN masterCategoryTable m                                ON c.masterCategoryId = m._id               WHERE      m.name != '__Hidden__'                                 AND (m.guid != 'MasterCategory/__Hidden__' OR m.guid IS NULL)        AND m.deleted = 0                                          AND c.deleted = 0                                          %2$s                                                 AND c.name LIKE ?1",

                " NULL ",
                "",
                "0"
        );

        public static ArgsHolder buildQuery(boolean showIncome, CharSequence constraint) {
            // The default pattern % makes LIKE ?1 match every name.
            String pattern = "%";
            if (constraint != null) {
                // Whitespace is trimmed and % appended, so 'Gro ' becomes 'Gro%', a prefix match.
                // A % or _ typed by the user keeps its LIKE wildcard meaning.
                pattern = constraint.toString().trim() + "%";
            }

            // TextUtils.isEmpty is true for both null and "". A constraint made only of spaces is
            // not empty, so it hides the pinned block even though its trimmed pattern is just %.
            boolean includePinned = TextUtils.isEmpty(constraint);
            final StringBuilder sb = new StringBuilder(unpinnedSql);
            if (includePinned) {
                // UNION ALL keeps duplicates, which is what lets a pinned category appear both
                // here and in the unpinned block. Every branch must yield the same 11 columns in
                // the same order.
                sb.append(" UNION ALL " + pinnedSql);
            }
            if (showIncome) {
                // Income rows carry NULL balances and counts, the literal master name 'Income' and
                // msequence -1, so they sort ahead of master categories with a higher sequence.
                sb.append(" UNION ALL " +
                        "SELECT     c._id                           AS _id,                    c.name                          AS name,                   NULL                            AS currentBal,             NULL                            AS pinSequence,            NULL                            AS unsynced,               'Income'                        AS mname,                  NULL                            AS mguid,                  -1                              AS msequence,              NULL                            AS mbalance,               c.sequence                      AS csequence,              0                               AS pinned       " +
                        "FROM       categoryTable c                                 WHERE      c.masterCategoryId IS NULL                             AND c.sequence > 0                                   AND c.name LIKE ?1");
            }
            // This ORDER BY applies to the whole compound query: the pinned block (1) comes first,
            // then rows sort by pinSequence, master sequence and category sequence. Within pinned
            // = 0 every pinSequence is NULL, so it does not change the order there.
            sb.append(" ORDER BY pinned DESC, pinSequence,msequence,csequence");
            // Every branch uses the numbered parameter ?1, so one argument binds all of its
            // occurrences.
            return new ArgsHolder(sb.toString(), new String[]{pattern});
        }
    }
}
