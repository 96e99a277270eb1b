package com.fenmerio.ynab.core.cloud.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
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
    private com.dropbox.core.v2.files.DbxUserFilesRequests getClient() throws DbxException {
        return owner.getFilesClient();
    }

    DropboxCloudFileStore(DropboxCloudAccount cloudAccount) {
        this.owner = cloudAccount;
    }

    private static byte[] toUtf8Bytes(String input) {
        return input.getBytes(TextUtils2.UTF8);
    }

    private BudgetFile toFileEntry(FolderMetadata dropBoxFolder) {
        return new BudgetFile(
                new File(dropBoxFolder.getPathDisplay()), BudgetFile.BudgetLocationType.REMOTE, 0);
    }

    /**
     * The cast throws ClassCastException when the path's metadata is not a FileMetadata, such as a
     * folder.
     */
    private com.dropbox.core.DbxDownloader<FileMetadata> openDownloader(File dbxPath) throws DbxException {
        // two calls to dropbox: look up the file, then download it by path and revision
        FileMetadata initialMetadata =
                (FileMetadata) getClient().getMetadata(toRemotePath(dbxPath));
        return getClient().download(initialMetadata.getPathDisplay(), initialMetadata.getRev());
    }

    private String toRemotePath(File f) {
        // the root directory is passed as an empty path
        String absolutePath = f.getAbsolutePath();
        // For example, new File("/") gives "" and new File("/Budgets") gives "/Budgets".
        return absolutePath.equals("/") ? "" : absolutePath;
    }

    @Override
    public File createFile(File file, String content) throws DbxException, IOException {
        // Uploads the UTF-8 bytes of content at file's path. The returned path is taken from the
        // upload's metadata, not from file.
        FileMetadata uploaded = getClient()
                .uploadBuilder(toRemotePath(file))
                .withMode(WriteMode.ADD)
                .withAutorename(true)
                .uploadAndFinish(new ByteArrayInputStream(toUtf8Bytes(content)));
        return new File(uploaded.getPathDisplay());
    }

    @Override
    public void writeText(File file, String content) throws DbxException, IOException {
        // Same upload as createFile, but with WriteMode.OVERWRITE and without withAutorename(true).
        getClient()
                .uploadBuilder(toRemotePath(file))
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(new ByteArrayInputStream(toUtf8Bytes(content)));
    }

    @Override
    public String readText(File file) throws DbxException, IOException {
        // Holds the whole download in memory and decodes it as UTF-8, the encoding used on upload.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        openDownloader(file).download(baos);
        return baos.toString("UTF-8");
    }

    @Override
    public InputStream openInputStream(File entry) throws DbxException {
        // The caller owns the returned stream and must close it.
        return new BufferedInputStream(openDownloader(entry).getInputStream());
    }

    @Override
    public List<File> listFiles(File dir, String filterByNameEndsWith) throws DbxException {
        List<File> entries = new ArrayList<>();

        // Follows further pages with listFolderContinue(result.getCursor()) until
        // result.getHasMore() is false. Only FileMetadata entries are kept, matched on getName() and
        // returned as getPathDisplay().
        ListFolderResult result = getClient().listFolder(toRemotePath(dir));
        while (true) {
            for (Metadata entry : result.getEntries()) {
                if (entry instanceof FileMetadata) {
                    FileMetadata file = (FileMetadata) entry;
                    if (filterByNameEndsWith == null || file.getName().endsWith(filterByNameEndsWith)) {
                        entries.add(new File(file.getPathDisplay()));
                    }
                }
            }

            if (!result.getHasMore()) {
                break;
            }

            result = getClient().listFolderContinue(result.getCursor());
        }

        return entries;
    }

    @Override
    public List<BudgetFile> listFolders(File dir, String filterByNameEndsWith) throws DbxException {
        List<BudgetFile> entries = new ArrayList<>();

        // Same paging as listFiles, but only FolderMetadata entries are kept.
        ListFolderResult result = getClient().listFolder(toRemotePath(dir));
        while (true) {
            for (Metadata entry : result.getEntries()) {
                if (entry instanceof FolderMetadata) {
                    FolderMetadata folder = (FolderMetadata) entry;
                    if (filterByNameEndsWith == null || folder.getName().endsWith(filterByNameEndsWith)) {
                        entries.add(toFileEntry(folder));
                    }
                }
            }

            if (!result.getHasMore()) {
                break;
            }

            result = getClient().listFolderContinue(result.getCursor());
        }

        return entries;
    }

    @Override
    public BudgetFile getFileInfo(File entry) {
        // Any exception is logged and yields null, as does metadata that is not a FolderMetadata.
        try {
            Metadata metadata = getClient().getMetadata(toRemotePath(entry));
            if (metadata instanceof FolderMetadata) {
                return toFileEntry((FolderMetadata) metadata);
            }
        } catch (Exception e) {
            Logger.error("Failed to verify budget " + entry.getPath(), e);
        }

        return null;
    }

    @Override
    public void deleteFile(File file) throws DbxException {
        getClient().delete(file.getPath());
    }
}
