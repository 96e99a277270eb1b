/*
 * Streams a budget XML export through a SAX handler and writes accounts, payees, master and sub
 * categories, monthly budgets and transactions into the budget's database. The handler keeps one
 * reusable value object per record kind plus a few in-progress flags. startElement opens a record,
 * and endElement routes each closing field to whichever record is open, checking them in a fixed
 * order. Sub-categories wait for their enclosing master category to close, and monthly
 * sub-category budgets wait for their month to close. After parsing, parse runs the
 * imported-amount conversion over the whole budget, so amounts are stored through
 * setImportedAmount during the import and converted only at the end.
 */
package com.fenmerio.ynab.core.backend;

import android.content.Context;

import com.fenmerio.ynab.core.database.AccountTable;
import com.fenmerio.ynab.core.database.AccountValues;
import com.fenmerio.ynab.core.database.PayeeValues;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.CategoryTable;
import com.fenmerio.ynab.core.database.ImportedAmountMigration;
import com.fenmerio.ynab.core.database.MasterCategoryTable;
import com.fenmerio.ynab.core.database.MonthlyBudgetValues;
import com.fenmerio.ynab.core.database.MasterCategoryValues;
import com.fenmerio.ynab.core.database.PayeeTable;
import com.fenmerio.ynab.core.database.TransactionValues;
import com.fenmerio.ynab.core.database.TransferPairer;
import com.fenmerio.ynab.core.cloud.SyncVersionStore;
import com.fenmerio.ynab.core.util.Logger;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class BudgetXmlImporter implements ContentParser {
    private final String tag = "YNAB " + this.getClass().getSimpleName();
    /**
     * Database session shared with the handler; every insert and lookup during the import goes
     * through it.
     */
    final BudgetDatabase dataSession;
    private final BudgetBase budget;
    /**
     * Supplies device guids for transactions, payees and sub-categories, and version ids for
     * transactions and payees.
     */
    private final SyncVersionStore idSource;
    private final XMLReader xmlReader;
    /**
     * Set only when the closing BudgetVO element is seen; parse uses it to decide whether a parse
     * error is thrown or ignored.
     */
    private boolean budgetCompleted;

    public BudgetXmlImporter(Context context, BudgetBase budget) throws ParserConfigurationException, SAXException {
        dataSession = budget.getBudgetData();
        this.budget = budget;
        idSource = budget.getCloudSync();
        budgetCompleted = false;

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Namespace awareness makes the parser fill in localName, which every element comparison
        // in the handler relies on; without it localName can be empty and nothing would match.
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();
        xmlReader = sp.getXMLReader();
        // External entities resolve to nothing, so an imported file cannot pull in other content
        xmlReader.setEntityResolver(new EntityResolver() {

            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        xmlReader.setContentHandler(new BudgetXmlHandler());
    }

    /**
     * Parses the budget XML from the given reader into the budget data, then converts the imported amounts.
     *
     * @param in reader over the budget XML
     */
    @Override
    public void parse(Reader in) throws IOException, SAXException {
        try {
            InputSource source = new InputSource(in);
            source.setEncoding("utf-8");
            xmlReader.parse(source);
        } catch (Exception e) {
            // Errors after the budget element has been read completely are ignored
            if (!budgetCompleted) {
                // For example, a version element below 1.5 throws before BudgetVO closes, so the
                // SAXException reaches the caller and the amount conversion below is skipped.
                throw e;
            }
        }

        // Reached after a clean parse or after an error that came once the budget had closed, so
        // conversion runs over whatever was stored.
        ImportedAmountMigration.convertAllImportedAmounts(budget);
    }

    /**
     * Keeps the state of the record being read between SAX callbacks and writes each record to the
     * database when its closing element arrives.
     */
    class BudgetXmlHandler extends DefaultHandler {

        /**
         * True between the start and end of a TransactionVO; while set, every closing element is
         * dispatched through handlers and no other branch of endElement runs.
         */
        boolean inTransaction;
        /**
         * Reused for every transaction: filled by the handlers, then inserted and cleared when
         * TransactionVO closes.
         */
        TransactionValues transaction;
        /**
         * Sub-transactions of the open transaction in document order, inserted after the parent so
         * they can take its row id.
         */
        final ArrayList<TransactionValues> subTransactions;
        /**
         * Non-null only inside a SubTransactionVO; handlers that check it write to the
         * sub-transaction instead of the parent.
         */
        TransactionValues currentSubTransaction;
        private final MasterCategoryValues masterCategory;
        private final MasterCategoryTable masterCategoryStore;
        private final CategoryTable subCategoryStore;
        /**
         * Sub-categories read since the last master category closed; they get their master id only
         * when the enclosing MasterCategoryVO closes.
         */
        private final ArrayList<CategoryTable.CategoryValues> pendingSubCategories;
        /**
         * One sequence counter shared by master and sub categories and never reset, so ordering
         * spans the whole file.
         */
        private int sortIndex;
        private final PayeeTable payeeLookup;
        private final PayeeValues payee;
        private final AccountTable accountStore;
        private final AccountValues account;
        /**
         * Monthly sub-category budgets of the open month, held until the month's date is known
         * when MonthlyBudgetVO closes.
         */
        private final ArrayList<MonthlyBudgetValues> monthlyBudgets;
        private MonthlyBudgetValues currentMonthlyBudget;
        private boolean inMonthlyBudget;
        private CategoryTable.CategoryValues currentSubCategory;
        private boolean inPayee;
        private boolean inAccount;
        private boolean inMasterCategory;
        /**
         * Character data of the current leaf element; cleared when a non-record element starts and
         * appended to by characters.
         */
        final StringBuffer text;
        /**
         * Field actions keyed by local element name, consulted only inside a transaction.
         */
        private final Map<String, ElementAction> handlers;
        private long subCategoryId;
        final TransferPairer transferLinker;
        /**
         * Month text of the open monthly budget, applied to all of its buffered sub-category
         * budgets.
         */
        private String month;

        public BudgetXmlHandler() {

            transaction = new TransactionValues();
            subTransactions = new ArrayList<TransactionValues>();

            masterCategory = new MasterCategoryValues();
            masterCategoryStore = MasterCategoryTable.getInstance();
            subCategoryStore = CategoryTable.getInstance();
            pendingSubCategories = new ArrayList<>();
            sortIndex = 0;

            payeeLookup = PayeeTable.getInstance();
            payee = new PayeeValues();

            accountStore = AccountTable.getInstance();
            account = new AccountValues();

            monthlyBudgets = new ArrayList<>();
            text = new StringBuffer();

            handlers = createHandlers();

            transferLinker = new TransferPairer(dataSession.getDatabase());
        }

        /**
         * Splits the trimmed text on underscores and builds a locale only from exactly two parts:
         * "en_US" gives language en and country US, while "en" or "de_DE_x" give null, which
         * callers log as a warning.
         */
        private Locale parseLocale(StringBuffer text) {
            final String[] locale = text.toString().trim().split("_");
            final Locale result;
            if (locale.length == 2) {
                result = new Locale(locale[0], locale[1]);
            } else {
                result = null;
            }
            return result;
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            // A transaction gets its guid and version at its start, so the transferKey action can
            // read the parent guid before the transaction closes.
            if (localName.equals("data.vos.TransactionVO")) {
                inTransaction = true;
                transaction.setGuid(idSource.generateDeviceId());
                transaction.setVersion(idSource.nextDeviceVersionId());
            } else if (localName.equals("data.vos.SubTransactionVO")) {
                // A SubTransactionVO outside a transaction is ignored.
                if (inTransaction) {
                    currentSubTransaction = new TransactionValues();
                    subTransactions.add(currentSubTransaction);
                }

            } else if (localName.equals("data.vos.PayeeVO")) {
                inPayee = true;
                payee.setGuid(idSource.generateDeviceId());
                payee.setVersion(idSource.nextDeviceVersionId());
            } else if (localName.equals("data.vos.AccountVO")) {
                inAccount = true;
            } else if (localName.equals("data.vos.MonthlyBudgetVO")) {
                inMonthlyBudget = true;
            } else if (localName.equals("data.vos.MonthlySubCategoryBudgetVO")) {
                // Each sub-category budget gets a new object, kept in the list until its month
                // closes.
                currentMonthlyBudget = new MonthlyBudgetValues();
                monthlyBudgets.add(currentMonthlyBudget);
            } else if (localName.equals("data.vos.MasterCategoryVO")) {
                inMasterCategory = true;
            } else if (localName.equals("data.vos.SubCategoryVO")) {
                // Sub-categories get a new object and guid at start, but no version id, unlike
                // transactions and payees.
                currentSubCategory = new CategoryTable.CategoryValues();
                currentSubCategory.setGuid(idSource.generateDeviceId());
                pendingSubCategories.add(currentSubCategory);
            } else {
                // Only leaf elements reset the buffer; record elements leave it as is, and none of
                // the record-closing branches read text.
                text.setLength(0);
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            // Branch order matters: an open transaction takes precedence, and the open
            // sub-category and sub-category budget are checked before their enclosing master
            // category and month, so a shared field name such as name or note goes to the
            // innermost record.
            if (inTransaction) {
                final ElementAction handler = handlers.get(localName);
                if (handler != null) {
                    handler.handle();
                }
            } else if (inPayee) {
                if (localName.equals("name")) {
                    payee.setName(text.toString());
                } else if (localName.equals("enabled")) {
                    payee.setActive(text);
                } else if (localName.equals("data.vos.PayeeVO")) {
                    // The payee row is found or created by name, then overwritten with the
                    // collected values; clear readies the shared object for the next PayeeVO.
                    final long id = payeeLookup.findOrCreateByName(dataSession, payee.getName());
                    payee.update(dataSession, id);
                    payee.clear();
                    inPayee = false;
                }
            } else if (inAccount) {
                if (localName.equals("accountName")) {
                    account.setName(text.toString());
                } else if (localName.equals("startDate")) {
                    account.setStartDate(text.toString());
                } else if (localName.equals("hidden")) {
                    account.setHidden(text.toString());
                } else if (localName.equals("onBudget")) {
                    account.setOnBudget(text.toString());
                } else if (localName.equals("tabIndex")) {
                    account.setSequence(text.toString());
                } else if (localName.equals("data.vos.AccountVO")) {
                    // Same find-or-create-then-update pattern as payees, keyed on the account
                    // name.
                    final long id = accountStore.findOrCreateByName(dataSession, account.getName());
                    account.update(dataSession, id);
                    account.clear();
                    inAccount = false;
                }
            } else if (currentSubCategory != null) {
                if (localName.equals("name")) {
                    currentSubCategory.setName(text.toString());
                } else if (localName.equals("note")) {
                    currentSubCategory.setNote(dataSession, text.toString());
                } else if (localName.equals("data.vos.SubCategoryVO")) {
                    // A sub-category takes its sequence at its own close, before its master does;
                    // with the counter at 0 and a master whose two sub-categories close first, the
                    // subs get 0 and 1 and the master gets 2.
                    currentSubCategory.setSequence(sortIndex++);
                    currentSubCategory = null;
                }
            } else if (inMasterCategory) {
                if (localName.equals("name")) {
                    masterCategory.setName(text.toString());
                } else if (localName.equals("note")) {
                    masterCategory.setNote(dataSession, text.toString());
                } else if (localName.equals("data.vos.MasterCategoryVO")) {
                    final long mcid = masterCategoryStore.findOrCreateByName(dataSession, masterCategory.getName());
                    masterCategory.setSequence(sortIndex++);
                    masterCategory.update(dataSession, mcid);
                    // Each buffered sub-category is found or created under the master's name,
                    // linked to the master id and written; clearing afterwards keeps it from
                    // attaching to the next master.
                    if (!pendingSubCategories.isEmpty()) {
                        for (CategoryTable.CategoryValues pendingSubCategory : pendingSubCategories) {
                            subCategoryId = subCategoryStore.findOrCreateInGroup(dataSession, masterCategory.getName(), pendingSubCategory.getName());
                            pendingSubCategory.setMasterCategoryId(mcid);
                            pendingSubCategory.update(dataSession, subCategoryId);
                        }
                    }
                    pendingSubCategories.clear();
                    masterCategory.clear();
                    inMasterCategory = false;
                }
            } else if (currentMonthlyBudget != null) {
                if (localName.equals("categoryName")) {
                    currentMonthlyBudget.setCategory(dataSession, text.toString());
                } else if (localName.equals("budgeted")) {
                    currentMonthlyBudget.setImportedAmount(text.toString());
                } else if (localName.equals("overspendingHandling")) {
                    currentMonthlyBudget.setOverspendHandling(text.toString());
                } else if (localName.equals("data.vos.MonthlySubCategoryBudgetVO")) {
                    currentMonthlyBudget = null;
                }
            } else if (inMonthlyBudget) {
                if (localName.equals("month")) {
                    month = text.toString();
                } else if (localName.equals("data.vos.MonthlyBudgetVO")) {
                    // Every buffered budget takes the month read for this MonthlyBudgetVO and is
                    // inserted; the list is then cleared so the next month starts empty.
                    if (!monthlyBudgets.isEmpty()) {
                        for (MonthlyBudgetValues monthlyBudget : monthlyBudgets) {
                            monthlyBudget.setDate(month);
                            monthlyBudget.insert(dataSession);
                        }
                    }
                    monthlyBudgets.clear();
                    inMonthlyBudget = false;
                }
            } else if (localName.equals("dateLocale")) {
                final Locale locale = parseLocale(text);
                if (locale != null) {
                    budget.setDateLocale(locale);
                } else {
                    Logger.warn("Failed to parse date locale: " + text);
                }
            } else if (localName.equals("currencyLocale")) {
                final Locale locale = parseLocale(text);
                if (locale != null) {
                    budget.setCurrencyLocale(locale);
                    // Transactions read after this point are built on an object created after the
                    // currency locale was applied.
                    transaction = new TransactionValues();
                } else {
                    Logger.warn("Failed to parse currency locale: " + text);
                }
            } else if (localName.equals("version")) {
                // Non-numeric text makes parseFloat throw NumberFormatException; like the
                // SAXException below, it reaches the caller only if BudgetVO has not closed yet.
                // For example, "1.4" is rejected, while "1.5" and "1.6" pass.
                final float ver = Float.parseFloat(text.toString());
                Logger.debug("XML version: " + ver);
                if (ver < 1.5f) {
                    throw new SAXException("YNAB XML version " + ver + " too old");
                }
            } else if (localName.equals("data.vos.BudgetVO")) {
                // From here on parse swallows any later error instead of throwing it.
                budgetCompleted = true;
            }
        }

        /**
         * Maps the special names "__Split__", "__SupplementalIncome__" and "__PrimaryIncome__" to
         * categories looked up by guid. All other names are resolved as ordinary category names.
         */
        final void assignCategory(TransactionValues t, String categoryName) {
            if (categoryName.equals("__Split__")) {
                t.setCategoryFromGuid(dataSession, "Category/__Split__");
            } else if (categoryName.equals("__SupplementalIncome__")) {
                t.setCategoryFromGuid(dataSession, "Category/__ImmediateIncome__");
            } else if (categoryName.equals("__PrimaryIncome__")) {
                t.setCategoryFromGuid(dataSession, "Category/__DeferredIncome__");
            } else {
                t.setCategoryFromName(dataSession, categoryName);
            }
        }

        /**
         * Actions take no arguments and read the handler's shared text, transaction and
         * currentSubTransaction fields.
         */
        abstract class ElementAction {
            public abstract void handle();
        }

        private Map<String, ElementAction> createHandlers() {
            final Map<String, ElementAction> handlers = new HashMap<String, ElementAction>();
            // The account, cleared, date, payee and flag actions only write the parent;
            // sub-transactions inherit account, payee and date when the transaction closes.
            handlers.put("account", new ElementAction() {

                @Override
                public void handle() {
                    transaction.setAccountFromName(dataSession, text.toString());
                }
            });
            handlers.put("cleared", new ElementAction() {

                @Override
                public void handle() {
                    transaction.setClearedFromName(text.toString());
                }
            });
            handlers.put("memo", new ElementAction() {

                @Override
                public void handle() {
                    if (currentSubTransaction != null) {
                        currentSubTransaction.setMemo(text.toString());
                    } else {
                        transaction.setMemo(text.toString());
                    }
                }
            });
            handlers.put("checkNumber", new ElementAction() {

                @Override
                public void handle() {
                    if (currentSubTransaction != null) {
                        currentSubTransaction.setCheckNo(text.toString());
                    } else {
                        transaction.setCheckNo(text.toString());
                    }
                }
            });
            handlers.put("date", new ElementAction() {

                @Override
                public void handle() {
                    transaction.setDate(text.toString());
                }
            });
            handlers.put("payee", new ElementAction() {

                @Override
                public void handle() {
                    transaction.setPayeeFromName(dataSession, text.toString());
                }
            });
            handlers.put("flag", new ElementAction() {

                @Override
                public void handle() {
                    transaction.setFlagFromName(text.toString());
                }
            });
            handlers.put("outflow", new ElementAction() {

                @Override
                public void handle() {
                    final String value = text.toString();
                    // Outflows are stored as negative amounts by flipping the sign in the text:
                    // "12.50" becomes "-12.50" and "-3.00" becomes "3.00". Only the exact text "0"
                    // is skipped, so "0.00" is still stored, as "-0.00".
                    if (!value.equals("0")) {
                        final String negated;
                        if (value.charAt(0) == '-') {
                            negated = value.substring(1);
                        } else {
                            negated = "-" + value;
                        }
                        if (currentSubTransaction != null) {
                            currentSubTransaction.setImportedAmount(negated);
                        } else {
                            transaction.setImportedAmount(negated);
                        }
                    }
                }
            });
            handlers.put("inflow", new ElementAction() {

                @Override
                public void handle() {
                    final String value = text.toString();
                    // Inflows keep their sign; again only the exact text "0" is skipped.
                    if (!value.equals("0")) {
                        if (currentSubTransaction != null) {
                            currentSubTransaction.setImportedAmount(value);
                        } else {
                            transaction.setImportedAmount(value);
                        }
                    }
                }
            });
            handlers.put("category", new ElementAction() {

                @Override
                public void handle() {
                    // Category names go through assignCategory so the special split and income
                    // names map to their fixed guids for sub-transactions too.
                    if (currentSubTransaction != null) {
                        assignCategory(currentSubTransaction, text.toString());
                    } else {
                        assignCategory(transaction, text.toString());
                    }
                }
            });
            handlers.put("transferKey", new ElementAction() {

                @Override
                public void handle() {
                    final String transferKey = text.toString();
                    // The key is always the parent transaction's guid, even when the
                    // transferKey element belongs to a sub-transaction.
                    final String mainKey = transaction.getGuid();
                    // The record paired is the open sub-transaction if there is one, otherwise the
                    // parent.
                    final TransactionValues tran = currentSubTransaction != null ? currentSubTransaction : transaction;
                    transferLinker.pairTransfer(mainKey, transferKey, tran);
                }
            });
            handlers.put("targetAccount", new ElementAction() {

                @Override
                public void handle() {
                    if (currentSubTransaction != null) {
                        currentSubTransaction.setTargetAccountFromName(dataSession, text.toString());
                    } else {
                        transaction.setTargetAccountFromName(dataSession, text.toString());
                    }
                }
            });
            handlers.put("data.vos.SubTransactionVO", new ElementAction() {

                @Override
                public void handle() {
                    currentSubTransaction = null;
                }
            });
            handlers.put("data.vos.TransactionVO", new ElementAction() {

                @Override
                public void handle() {
                    // The parent is inserted first because its returned row id becomes each
                    // sub-transaction's parent id.
                    transaction.setSynced(true);
                    final long transactionId = transaction.insert(dataSession);
                    if (!subTransactions.isEmpty()) {
                        // Sub-transactions take the parent's account, payee and date as they stand
                        // at close, since those actions never write to sub-transactions.
                        final long acctId = transaction.getAccountId();
                        final long payeeId = transaction.getPayeeId();
                        final String transactionDate = transaction.getDate();
                        for (TransactionValues sub : subTransactions) {
                            sub.setParentId(transactionId);
                            sub.setAccountId(acctId);
                            sub.setPayeeId(payeeId);
                            sub.setDate(transactionDate);
                            sub.setSynced(true);
                            sub.insert(dataSession);
                        }
                    }
                    // All transaction state is reset so the next TransactionVO starts empty; its
                    // guid and version are assigned again when it starts.
                    inTransaction = false;
                    transaction.clear();
                    subTransactions.clear();
                    currentSubTransaction = null;
                }
            });
            return handlers;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Appends rather than replaces because a parser may deliver one element's text in
            // several chunks.
            text.append(ch, start, length);
        }

    }

}
