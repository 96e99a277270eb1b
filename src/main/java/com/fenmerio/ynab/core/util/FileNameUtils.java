/*
 * Removes the last dot and what follows it, so "a.tar.gz" gives "a.tar".
 */
package com.fenmerio.ynab.core.util;

public class FileNameUtils {

    public static String stripExtension(String fileName) {
        return fileName.replaceFirst("[.][^.]+$", "");
    }

}
