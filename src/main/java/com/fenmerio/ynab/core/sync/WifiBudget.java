/*
 * Defines a budget type named wifi. Instances are opened through the application's openBudget with
 * a private factory, and each one holds an ExportSource bound to itself for building transaction
 * exports.
 */
package com.fenmerio.ynab.core.sync;

import android.content.Context;

import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.backend.BudgetBase;

public class WifiBudget extends BudgetBase {
    public static WifiBudget open(String id) {
        // The result is cast to WifiBudget, so whatever openBudget returns for this id must be of
        // this type.
        BudgetApplication application = BudgetApplication.getInstance();
        // Creation goes through openBudget with the factory rather than constructing an
        // instance directly.
        return (WifiBudget) application.openBudget(new WifiBudgetFactory(), id);
    }

    /**
     * The context is unused. The name is combined with "wifi" through makeBudgetId before opening.
     */
    public static WifiBudget openWifiBudget(String budgetName, Context context) {
        return open(BudgetBase.makeBudgetId(budgetName, "wifi"));
    }

    /**
     * Gives openBudget a way to build instances, since the constructor is private.
     */
    private static class WifiBudgetFactory implements BudgetFactory {
        @Override
        public BudgetBase create(Context context, String id) {
            return createWifiBudget(context, id);
        }

        public WifiBudget createWifiBudget(Context context, String id) {
            return new WifiBudget(context, id);
        }
    }

    /**
     * Built with the budget itself; ExportSource only stores the reference here and reads the
     * database later, in export.
     */
    private final ExportSource exportSource = new ExportSource(this);

    private WifiBudget(Context context, String id) {
        super(context, id);
    }

    @Override
    public boolean isCloudBacked() {
        return true;
    }

    @Override
    public String getDisplayName() {
        return "Wi-Fi";
    }

    @Override
    public void setActive(Context context) {
        super.setActive(context);
    }

    @Override
    public void onOpen(Context context) {
    }

    @Override
    public void onClose(Context context) {
    }

    @Override
    public String getTypeName() {
        return "wifi";
    }

    /**
     * Package-private, so only classes in the sync package can reach the exporter.
     */
    ExportSource getExportSource() {
        return exportSource;
    }
}
