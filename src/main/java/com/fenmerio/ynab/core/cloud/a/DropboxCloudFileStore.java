package com.fenmerio.ynab.core.cloud.a;

import com.dropbox.core.e.b.ac;
import com.dropbox.core.e.b.ao;
import com.dropbox.core.e.b.k;
import com.dropbox.core.e.b.m;
import com.dropbox.core.e.b.y;
import com.dropbox.core.i;
import com.fenmerio.ynab.core.backend.BudgetFile;
import com.fenmerio.ynab.core.cloud.CloudFileStore;
import com.fenmerio.ynab.core.util.Logger;
import com.fenmerio.ynab.core.util.TextUtils2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A Dropbox API wrapper
 */
class DropboxCloudFileStore implements CloudFileStore {

    private final DropboxCloudAccount owner;

    /**
     * Every request goes through owner.getFilesClient(), so any pending token migration happens
     * first.
     */
    private com.dropbox.core.e.b.b_2 getClient() {
        return owner.getFilesClient();
    }

    DropboxCloudFileStore(DropboxCloudAccount cloudAccount) {
        this.owner = cloudAccount;
    }

    private static byte[] toUtf8Bytes(String input) {
        return input.getBytes(TextUtils2.UTF8);
    }

    private BudgetFile toFileEntry(m dropBoxFolder) {
        return new BudgetFile(
                new File(dropBoxFolder.b()), BudgetFile.BudgetLocationType.REMOTE, 0);
    }

    /**
     * The cast throws ClassCastException when the path's metadata is not a k, such as a folder.
     */
    private com.dropbox.core.h<k> getMetadata(File dbxPath) throws i {
        // two calls to dropbox: look up the file, then download it by path and revision
        k initialMetadata =
                (k) getClient().b(toRemotePath(dbxPath));
        com.dropbox.core.h<k> metadata =
                getClient().a(initialMetadata.b(), initialMetadata.c());

        return metadata;
    }

    private String toRemotePath(File f) {
        // the root directory is passed as an empty path
        String absolutePath = f.getAbsolutePath();
        // For example, new File("/") gives "" and new File("/Budgets") gives "/Budgets".
        return absolutePath.equals("/") ? "" : absolutePath;
    }

    @Override
    public File createFile(File dir, String fileName) {
        // Uploads the UTF-8 bytes of fileName as content at dir's path. The returned path is taken
        // from the upload's metadata, not from dir.
        k uploaded = getClient()
                .e(toRemotePath(dir))
                .a(ao.a)
                .a(true)
                .a(new ByteArrayInputStream(toUtf8Bytes(fileName)));
        return new File(uploaded.b());
    }

    @Override
    public void writeText(File file, String content) {
        // Same upload as createFile, but with ao.b and without a(true).
        getClient()
                .e(toRemotePath(file))
                .a(ao.b)
                .a(new ByteArrayInputStream(toUtf8Bytes(content)));
    }

    @Override
    public String readText(File file) throws i, IOException {
        // Holds the whole download in memory and decodes it as UTF-8, the encoding used on upload.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        getMetadata(file).a(baos);
        return baos.toString("UTF-8");
    }

    @Override
    public InputStream openInputStream(File entry) throws i {
        // The caller owns the returned stream and must close it.
        com.dropbox.core.h<k> metadata = getMetadata(entry);
        BufferedInputStream inputStream = new BufferedInputStream(metadata.a());
        return inputStream;
    }

    @Override
    public List<File> listFiles2(File dir, String filterByNameEndsWith) throws i {
        List<File> entries = new ArrayList<>();

        // Follows further pages with d(result.b()) until result.c() is false. Only k entries are
        // kept, matched on a() and returned as b().
        y result = getClient().c(toRemotePath(dir));
        while (true) {
            for (ac entry : result.a()) {
                if (entry instanceof k) {
                    k file = (k) entry;
                    if (filterByNameEndsWith == null || file.a().endsWith(filterByNameEndsWith)) {
                        entries.add(new File(file.b()));
                    }
                }
            }

            if (!result.c()) {
                break;
            }

            result = getClient().d(result.b());
        }

        return entries;
    }

    @Override
    public List<BudgetFile> listFolders(File dir, String filterByNameEndsWith) throws i {
        List<BudgetFile> entries = new ArrayList<>();

        // Same paging as listFiles2, but only m entries are kept.
        y result = getClient().c(toRemotePath(dir));
        while (true) {
            for (ac entry : result.a()) {
                if (entry instanceof m) {
                    m file = (m) entry;
                    if (filterByNameEndsWith == null || file.a().endsWith(filterByNameEndsWith)) {
                        entries.add(toFileEntry(file));
                    }
                }
            }

            if (!result.c()) {
                break;
            }

            result = getClient().d(result.b());
        }

        return entries;
    }

    @Override
    public BudgetFile getFileInfo(File entry) {
        // Any exception is logged and yields null, as does metadata that is not an m.
        try {
            ac metadata = getClient().b(toRemotePath(entry));
            if (metadata instanceof m) {
                return toFileEntry((m) metadata);
            }
        } catch (Exception e) {
            Logger.error("Failed to verify budget " + entry.getPath(), e);
        }

        return null;
    }

    @Override
    public void deleteFile(File file) throws i {
        getClient().a(file.getPath());
    }
}
