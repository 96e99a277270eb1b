/*
 * Finds the places nearest to a location from the rows of a cursor, keeps only the closest row for
 * each place key and returns them sorted nearest first. findNearest computes each row's distance
 * with Location.distanceBetween and wraps it in a NearbyPlace. It deduplicates the places in a
 * HashMap keyed by place key, then sorts the survivors with DistanceComparator. NearbyPlace can be
 * written to a Parcel and rebuilt from one through its CREATOR, so results can be passed between
 * Android components.
 */
package com.fenmerio.ynab.core.location;

import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

public class NearbyPlaces {

    /**
     * The field order in writeToParcel must match the Parcel constructor: distance, name,
     * placeKey, locationGuid.
     */
    public static class NearbyPlace implements Parcelable {
        public final double distance;
        public final String name;
        public final String placeKey;
        public final String locationGuid;

        public NearbyPlace(final String name, final String placeKey, final String locationGuid, final float distanceInMeters) {
            this.name = name;
            this.placeKey = placeKey;
            this.locationGuid = locationGuid;
            // The float distance in meters is widened to double, so it is written and read back as
            // a double in the Parcel.
            this.distance = distanceInMeters;
        }

        public int describeContents() {
            return 0;
        }
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(distance);
            dest.writeString(name);
            dest.writeString(placeKey);
            dest.writeString(locationGuid);
        }

        /**
         * Android rebuilds parcelled NearbyPlace objects through this static CREATOR field;
         * createFromParcel and newArray just delegate to the typed helpers below.
         */
        public final static Parcelable.Creator CREATOR
                = new Parcelable.Creator() {
            public Object createFromParcel(Parcel in) {
                return fromParcel(in);
            }
            public Object[] newArray(int size) {
                return newPlaceArray(size);
            }
            public NearbyPlace fromParcel(Parcel in) {
                return new NearbyPlace(in);
            }
            public NearbyPlace[] newPlaceArray(int size) {
                return new NearbyPlace[size];
            }
        };

        public NearbyPlace(final Parcel in) {
            distance = in.readDouble();
            name = in.readString();
            placeKey = in.readString();
            locationGuid = in.readString();
        }

        public String toString() {
            // Uses two decimals in the default locale, so a distance of 12.3456 prints as "name @
            // 12.35m", or with a comma in locales that use one.
            return name + " @ " + String.format("%.2f", distance) + "m";
        }
    }

    /**
     * Cursor columns: 0 name, 1 latitude, 2 longitude, 3 place key, 4 locationGuid. Reads from the
     * current position and leaves the cursor past the end. Returns one entry per place key,
     * nearest first.
     */
    public static NearbyPlace[] findNearest(final Location l, final Cursor c) {
        HashMap<String, NearbyPlace> filtered = new HashMap<String, NearbyPlace>();
        while (c.moveToNext()) {
            // distanceBetween writes the distance in meters into index 0 of this one-element
            // array, and only that slot is read.
            float[] results = new float[1];
            Location.distanceBetween(l.getLatitude(), l.getLongitude(), c.getDouble(1), c.getDouble(2), results);
            NearbyPlace p = new NearbyPlace(
              c.getString(0),
              c.getString(3),
              c.getString(4),
              results[0]
            );
            // When two rows share a place key, the closer one is kept and on an equal distance the
            // first row read stays. For example, rows at 80 m and then 30 m for the same key leave
            // the 30 m entry.
            if (filtered.containsKey(p.placeKey)) {
                NearbyPlace old = filtered.get(p.placeKey);
                if (old.distance > p.distance) {
                    filtered.put(p.placeKey, p);
                }
            }
            else {
                filtered.put(p.placeKey, p);
            }
        }

        // HashMap values come in no fixed order, so the sort below is what makes the result
        // nearest first. An empty cursor yields an empty array.
        Collection allValues = filtered.values();
        NearbyPlace[] array = new NearbyPlace[allValues.size()];
        allValues.toArray(array);

        Arrays.sort(array, new DistanceComparator());
        return array;
    }

    public static class DistanceComparator implements Comparator {
        public int compare(Object p1, Object p2) {
            return compareDistance((NearbyPlace)p1, (NearbyPlace)p2);
        }

        public int compareDistance(NearbyPlace p1, NearbyPlace p2) {
            if (p1.distance < p2.distance) { //Ascending
                return -1;
            }
            if (p1.distance > p2.distance) {
                return 1;
            }
            // If either distance is NaN, both comparisons are false, so the pair counts as equal.
            return 0;
        }
    }

}
