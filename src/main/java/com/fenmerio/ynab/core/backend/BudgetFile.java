/*
 * Represents one budget, either a local file or a remote path, together with a last-modified time
 * and, for a local budget, an optional remote budget it is linked to. Instances are passed between
 * Android components as Parcelables. writeToParcel writes the path, the location type, the
 * timestamp and then the nested remote source, and the Parcel constructor reads them back in that
 * same order, so the two must change together. The display name is derived from the path, with a
 * different rule for remote and local budgets.
 */
package com.fenmerio.ynab.core.backend;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.cloud.CloudBudget;

import java.io.File;

public class BudgetFile implements Parcelable {
    public enum BudgetLocationType { REMOTE, LOCAL };
    private final File file;
    private final BudgetLocationType locationType;
    /**
     * Not final because it is set after construction; setRemoteSource only lets a LOCAL budget
     * hold a REMOTE source or null.
     */
    private BudgetFile remoteSource;
    private final long lastModified;

    public static BudgetFile ofLocalFile(File f) {
        // The timestamp is read from the file when the object is built, and java.io.File reports 0
        // for a file that does not exist.
        return new BudgetFile(f, BudgetLocationType.LOCAL, f.lastModified());
    }

    public BudgetFile(File file, BudgetLocationType locationType, long lastModified) {
        this.file = file;
        this.locationType = locationType;
        this.lastModified = lastModified;
        this.remoteSource = null;
    }

    public BudgetFile(Parcel source) {
        this.file = new File(source.readString());
        this.locationType = (BudgetLocationType) source.readSerializable();
        this.lastModified = source.readLong();
        // The app class loader is passed so readParcelable can resolve the nested BudgetFile; a
        // null written by writeParcelable reads back as null.
        this.remoteSource = source.readParcelable(BudgetApplication.getAppContext().getClassLoader());
    }

    public void setRemoteSource(BudgetFile remoteSource) {
        if (this.locationType == BudgetLocationType.REMOTE) {
            throw new RuntimeException("Can't set a remote source on a remote budget");
        } else if (remoteSource != null && remoteSource.getLocationType() != BudgetLocationType.REMOTE) {
            throw new RuntimeException("Can't set a local budget as a remote source");
        }

        this.remoteSource = remoteSource;
    }

    public BudgetFile getRemoteSource() {
        return remoteSource;
    }

    public BudgetLocationType getLocationType() {
        return locationType;
    }

    public File getFile() {
        return file;
    }

    public String getDisplayName() {
        return (locationType == BudgetLocationType.REMOTE) ?
                CloudBudget.budgetNameFromPath(file.getPath()) : BudgetBase.getBudgetNameFromId(file.getName());
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.file.getPath());
        dest.writeSerializable(this.locationType);
        dest.writeLong(this.lastModified);
        // The remote source is written recursively as a nested Parcelable, using the same layout
        // as its parent.
        dest.writeParcelable(this.remoteSource, 0);
    }

    /**
     * Raw Creator: the two helpers only narrow the return types to BudgetFile.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return parseBudgetFile(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newBudgetFileArray(size);
        }

        public BudgetFile parseBudgetFile(Parcel source) {
            return new BudgetFile(source);
        }

        public BudgetFile[] newBudgetFileArray(int size) {
            return new BudgetFile[size];
        }
    };
}
