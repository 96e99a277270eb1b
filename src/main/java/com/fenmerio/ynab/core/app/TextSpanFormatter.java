/*
 * Looks up a name by id in a NamedTable and shows it in a TextView as prefix + name + suffix, each
 * part optionally carrying its own CharacterStyle.
 */
package com.fenmerio.ynab.core.app;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.widget.TextView;

import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.NamedTable;

public class TextSpanFormatter {

    /**
     * Inserts at position 0, so the span covers exactly the text just inserted, and callers must
     * add the parts in reverse order.
     */
    private static void insertStyled(SpannableStringBuilder ssb, CharSequence s, CharacterStyle style) {
        ssb.insert(0, s);
        if (!TextUtils.isEmpty(s)) {
            if (style != null) {
                ssb.setSpan(style, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    public static void setFormattedName(BudgetDatabase budgetDatabase, long id, NamedTable namedTable, TextView v,
                                        String prefix, String suffix,
                                        CharacterStyle prefixStyle,
                                        CharacterStyle nameStyle,
                                        CharacterStyle suffixStyle) {
        // An id of zero or below clears the view. A positive id whose lookup returns null leaves
        // the view's current text unchanged.
        if (id > 0) {
            String name = namedTable.getNameById(budgetDatabase.getDatabase(), id);
            if (name != null) {
                // A null prefix or suffix becomes an empty string, which insertStyled inserts
                // without a span.
                if (prefix == null) {
                    prefix = "";
                }
                if (suffix == null) {
                    suffix = "";
                }
                SpannableStringBuilder ssb = new SpannableStringBuilder("");
                // Order is suffix, then name, then prefix, because each insert at 0 pushes earlier
                // text to the right. Example: '(' + 'Rent' + ')' gives '(Rent)'.
                insertStyled(ssb, suffix, suffixStyle);
                insertStyled(ssb, name, nameStyle);
                insertStyled(ssb, prefix, prefixStyle);
                v.setText(ssb);
            }
        } else {
            v.setText("");
        }
    }

    public static void setFormattedName(BudgetDatabase budgetDatabase, long id, NamedTable namedTable, TextView v,
                                        String prefix, String suffix) {
        setFormattedName(budgetDatabase, id, namedTable, v, prefix, suffix, null, null, null);
    }
}
