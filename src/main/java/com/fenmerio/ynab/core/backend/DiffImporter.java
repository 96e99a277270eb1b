/*
 * Fetches the budget's cloud diff files, orders them by the version knowledge encoded in their
 * file names, and applies each one through BudgetImporter. A diff is dropped when local knowledge
 * already covers its end, and it is skipped as a broken chain when local knowledge does not yet
 * cover its start. Each diff is applied in its own database transaction, and local knowledge is
 * then reloaded so that the next diff can chain onto it.
 */
package com.fenmerio.ynab.core.backend;

import android.content.Context;

import com.dropbox.core.DbxException;
import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.cloud.CloudBudget;
import com.fenmerio.ynab.core.cloud.CloudErrorMappings;
import com.fenmerio.ynab.core.cloud.CloudException;
import com.fenmerio.ynab.core.cloud.Knowledge;
import com.fenmerio.ynab.core.cloud.VersionVectorStore;
import com.fenmerio.ynab.core.util.FileNameUtils;
import com.fenmerio.ynab.core.util.Logger;

import java.io.File;
import java.io.StringReader;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class DiffImporter {

    /**
     * Reports how many diffs were applied and whether any was skipped because its start knowledge
     * was not yet held locally.
     */
    public class ImportResult {
        public final int importedCount;
        public final boolean brokenChainFound;

        public ImportResult(int anImportedCount, boolean aBrokenChainFound) {
            importedCount = anImportedCount;
            brokenChainFound = aBrokenChainFound;
        }
    }

    /**
     * Orders by start knowledge, then by end knowledge; inside the TreeSet, two diffs that are
     * equal on both collapse into a single entry.
     */
    static class DiffComparator implements Comparator {
        private final Knowledge.KnowledgeComparator versionComparator = new Knowledge.KnowledgeComparator();

        @Override
        public int compare(Object o1, Object o2) {
            return compareDiffFiles((DiffFile) o1, (DiffFile) o2);
        }

        public int compareDiffFiles(DiffFile file1, DiffFile file2) {
            int compareResult = versionComparator.compareKnowledge(file1.startKnowledge, file2.startKnowledge);
            return compareResult == 0
                    ? versionComparator.compareKnowledge(file1.endKnowledge, file2.endKnowledge) : compareResult;
        }
    }

    private class DiffFile {

        final File file;
        final Knowledge startKnowledge;
        final Knowledge endKnowledge;

        /**
         * Expects a stripped name of the form "<start>_<end>", the shape DiffExporter writes; any
         * other number of underscore-separated parts throws.
         */
        DiffFile(File aFile) throws CloudException {
            file = aFile;
            String[] versions = FileNameUtils.stripExtension(file.getName()).split("_");
            if (versions.length != 2) {
                throw new CloudException("Diff filename not in expected format: " + file.getName());
            }
            startKnowledge = new Knowledge(versions[0]);
            // Merging in the start makes the end knowledge cover everything the start did; in
            // names written by DiffExporter the end half holds only the writing device's entry.
            endKnowledge = new Knowledge(versions[1]).merge(startKnowledge);
        }
    }

    public ImportResult importDiffs(Context aContext, BudgetBase aBudget, CloudBudget aCloudBudget) throws DbxException {
        int importCount = 0;
        List<File> diffs = aCloudBudget.listDiffFiles();
        SortedSet<DiffFile> orderedDiffs = new TreeSet<DiffFile>(new DiffComparator());
        Knowledge systemKnowledge = VersionVectorStore.loadVersionVector(aBudget.getBudgetData());
        String shortDeviceId = aCloudBudget.getDevice().getShortDeviceId();

        for (File f : diffs) {
            try {
                DiffFile diff = new DiffFile(f);
                // Diffs whose end is already dominated bring nothing new and are dropped before
                // sorting; files with unparsable names are logged and skipped.
                if (!systemKnowledge.dominates(diff.endKnowledge)) {
                    orderedDiffs.add(diff);
                }
            } catch (Exception e) {
                Logger.error("Skipping diff file", e);
            }
        }
        boolean brokenChainFound = false;
        for (DiffFile diff : orderedDiffs) {
            try {
                if (!systemKnowledge.dominates(diff.startKnowledge)) {
                    Logger.warn("Broken chain: skipping " + diff.file.getName() + " as we don't dominate its start knowledge with " + systemKnowledge);
                    brokenChainFound = true;
                    continue;
                }
                String fileContents = BudgetApplication.getCloudStorage().getClient().readText(diff.file);
                StringReader sr = new StringReader(fileContents);
                aBudget.getDatabase().beginTransaction();
                try {
                    BudgetImporter importer = new BudgetImporter(aContext, aBudget);
                    importer.importDiffBudget(sr);
                    aBudget.getCloudSync().importVersion(shortDeviceId);
                    importCount++;
                    aBudget.getDatabase().setTransactionSuccessful();
                    // Reloading after each diff lets a later diff whose start depends on this one
                    // pass the dominance check in the same run.
                    systemKnowledge = VersionVectorStore.loadVersionVector(aBudget.getBudgetData());
                } catch (Exception e) {
                    Logger.error("Failed to parse:\n" + fileContents);
                    throw e;
                } finally {
                    aBudget.getDatabase().endTransaction();
                    sr.close();
                }
            } catch (Exception e) {
                // A failure rolls back only this diff, because setTransactionSuccessful was not
                // reached, and is reported; the loop then continues with the next diff.
                Logger.error("Failed to parse diff file " + diff.file.getName() + ": " + e);
                e.printStackTrace();
                CloudErrorMappings.buildRemoteBugReportCases().reportRemoteBug(aContext, e);
            }
        }
        return new ImportResult(importCount, brokenChainFound);
    }
}
