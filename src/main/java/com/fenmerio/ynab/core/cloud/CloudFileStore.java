/*
 * Contract for a file store addressed by File paths, so callers can create, overwrite, read,
 * stream, list and delete files without knowing which backend holds them. Failures surface as
 * DbxException or IOException.
 */
package com.fenmerio.ynab.core.cloud;

import com.dropbox.core.DbxException;
import com.fenmerio.ynab.core.backend.BudgetFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Common interface for file storage
 */
public interface CloudFileStore {

    File createFile(File file, String content) throws DbxException, IOException;

    void writeText(File file, String content) throws DbxException, IOException;

    String readText(File file) throws DbxException, IOException;

    InputStream openInputStream(File entry) throws DbxException, FileNotFoundException;

    /**
     * Both implementations shown match filterByNameEndsWith against the entry name's suffix and
     * treat null as no filter.
     */
    List<File> listFiles(File dir, String filterByNameEndsWith) throws DbxException;

    List<BudgetFile> listFolders(File dir, String filterByNameEndsWith) throws DbxException;

    /**
     * The implementations shown return null when no matching entry is found.
     */
    BudgetFile getFileInfo(File file);

    void deleteFile(File file) throws DbxException;
}
