/*
 * Implements the cloud file store on local disk by mapping each logical path into a Dropbox folder
 * under the app's files directory. The constructor first copies the bundled Dropbox assets into
 * that folder, so later calls see the shipped content plus whatever earlier calls wrote. Every
 * read, write, listing and delete goes through resolvePath. Listings return logical paths rather
 * than local ones, so their results can be passed straight back into other calls.
 */
package com.fenmerio.ynab.core.cloud.fake;

import android.content.Context;
import android.content.res.AssetManager;

import com.fenmerio.ynab.core.backend.BudgetFile;
import com.fenmerio.ynab.core.cloud.CloudFileStore;
import com.fenmerio.ynab.core.util.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A local filesystem wrapper used for testing.
 */
public class FakeCloudFileStore implements CloudFileStore {

    private final Context context;

    private File getRootDir() {
        return context.getFilesDir();
    }

    /**
     * A logical path such as /Budgets/A becomes filesDir/Dropbox/Budgets/A, because File(File,
     * String) treats the leading slash as relative to the parent. That is the same folder where
     * unpackAssets places the assets.
     */
    private File resolvePath(File dbxFile) {
        File dropboxFolder = new File(getRootDir(), "Dropbox");
        return new File(dropboxFolder, dbxFile.getPath());
    }

    /**
     * Iterate over assets dir structure, and copy all the files/dirs inside the application data
     * directory
     *
     * @param path asset path, relative to /assets
     */
    private void unpackAssets(String path) {
        AssetManager assetManager = context.getAssets();
        try {
            // try for list
            String[] list = assetManager.list(path);
            // An empty or null listing is taken to mean a plain file, and the thrown exception
            // sends it to copyAsset in the catch.
            if (list == null || list.length == 0) {
                // might not be a directory
                throw new IOException();
            }
            // Each directory is made before recursing so its children can be written into it.
            new File(getRootDir(), path).mkdirs();
            for (String filePath : list) {
                unpackAssets(path + '/' + filePath);
            }
        } catch (IOException e) {
            copyAsset(path);
        }
    }

    /**
     * Copy a single asset to the app data folder
     *
     * @param path path of the asset, relative to /assets
     */
    private void copyAsset(final String path) {
        InputStream in = null;
        BufferedOutputStream out = null;
        File targetFile = new File(getRootDir(), path);
        // Existing files are never overwritten, so data written by earlier runs survives a new
        // construction.
        if (!targetFile.exists()) {
            try {
                // Some asset managers list nested files by their relative path, so the parent
                // folder may not have been made yet.
                targetFile.getParentFile().mkdirs();
                in = context.getAssets().open(path);
                out = new BufferedOutputStream(new FileOutputStream(targetFile), 20 * 1024);
                byte[] buf = new byte[20 * 1024];
                // Copies in 20 KiB chunks until read returns -1 at the end of the stream.
                int length = in.read(buf);
                while (length != -1) {
                    out.write(buf, 0, length);
                    length = in.read(buf);
                }
            } catch (IOException e) {
                // A failed copy is only logged, which can leave the target missing or partial.
                Logger.error("Copy failed", e);
            } finally {
                // Each stream is closed in its own try so that a failure closing one still lets
                // the other close.
                if (out != null)
                    try {
                        out.close();
                    } catch (IOException e) {
                        Logger.error("Cleanup failed", e);
                    }
                if (in != null)
                    try {
                        in.close();
                    } catch (IOException e) {
                        Logger.error("Cleanup failed", e);
                    }
            }
        }
    }

    private static BudgetFile toFileEntry(File file) {
        return new BudgetFile(
                file, BudgetFile.BudgetLocationType.REMOTE, 0);
    }

    private static String readStream(InputStream inputStream) {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token. An empty stream has no token and yields an empty string.
        Scanner s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
        String text = s.hasNext() ? s.next() : "";
        // Closing the scanner closes the stream too.
        s.close();
        return text;
    }

    public FakeCloudFileStore(Context context) {
        this.context = context;

        long startTime = System.currentTimeMillis();
        // Runs on every construction, but copyAsset skips files already present.
        unpackAssets("Dropbox");
        Logger.info(String.format(
                "Unpacking assets took %.2f seconds",
                (System.currentTimeMillis() - startTime) / 1000.00));
    }

    @Override
    public File createFile(File file, String content) throws IOException {
        // While the path exists, "_" is appended to the name and the check repeats. For example,
        // with /B and /B_ taken, /B__ is created.
        File fullPath = resolvePath(file);
        if (fullPath.exists()) {
            // retry with a sibling name carrying a "_" suffix
            return createFile(new File(file.getParent(),
                    file.getName() + "_"), content);
        }
        // Returns the logical path actually written, which may carry added underscores.
        writeText(file, content);
        return file;
    }

    @Override
    public void writeText(File file, String content) throws IOException {
        File localFile = resolvePath(file);
        BufferedWriter writer = null;
        try {
            // Parent folders are made first so that a write into a new subfolder succeeds.
            localFile.getParentFile().mkdirs();
            // FileWriter encodes with the platform default charset, while readText decodes as
            // UTF-8.
            writer = new BufferedWriter(new FileWriter(localFile));
            writer.write(content);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public String readText(File file) throws FileNotFoundException {
        // A missing file throws FileNotFoundException from openInputStream.
        return readStream(openInputStream(file));
    }

    @Override
    public InputStream openInputStream(File entry) throws FileNotFoundException {
        return new FileInputStream(resolvePath(entry));
    }

    @Override
    public List<File> listFiles(File dir, String filterByNameEndsWith) {
        List<File> resultFiles = new ArrayList<>();
        // A missing path or a non-directory makes listFiles return null, which gives an empty
        // list. Subfolders are returned along with files.
        File[] entries = resolvePath(dir).listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (filterByNameEndsWith == null || entry.getName().endsWith(filterByNameEndsWith)) {
                    resultFiles.add(new File(dir, entry.getName()));
                }
            }
        }
        return resultFiles;
    }

    @Override
    public List<BudgetFile> listFolders(File dir, String filterByNameEndsWith) {
        List<BudgetFile> resultFiles = new ArrayList<>();
        String[] entries = resolvePath(dir).list(
                new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // Here dir is the resolved local folder that File.list passes in, so the
                        // directory check runs against disk.
                        return new File(dir, filename).isDirectory();
                    }
                }
        );
        if (entries != null) {
            for (String subDir : entries) {
                if (filterByNameEndsWith == null || subDir.endsWith(filterByNameEndsWith)) {
                    resultFiles.add(toFileEntry(new File(dir, subDir)));
                }
            }
        }
        return resultFiles;
    }

    @Override
    public BudgetFile getFileInfo(File file) {
        // Any existing path, whether a file or a folder, yields a REMOTE entry for the logical
        // path.
        return resolvePath(file).exists() ? toFileEntry(file) : null;
    }

    @Override
    public void deleteFile(File file) {
        // The result of delete is ignored, so a missing file or a non-empty folder is left as it
        // is without any error.
        resolvePath(file).delete();
    }
}
