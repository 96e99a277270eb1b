/*
 * Holds a version vector: for each device id, the highest data-file version known from that
 * device. Instances are immutable, so putVersion, addVersion and merge each copy the map, change
 * the copy and return a new Knowledge. The vector travels as text of the form
 * "id-version,id-version". toString writes it, the String constructor reads it back, and the Gson
 * serializer and deserializer use the same text. Comparison and dominance first fill ids missing
 * on one side with version 0, so vectors over different device sets can be compared.
 */
package com.fenmerio.ynab.core.cloud;

import com.fenmerio.ynab.core.util.Logger;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public final class Knowledge {

    /**
     * Puts shorter keys first and breaks ties lexicographically, so "B", "AB", "AA" sort as "B",
     * "AA", "AB". Keys that are not Strings fail the cast.
     */
    public static class KeyLengthComparator implements Comparator {

        @Override
        public int compare(Object key1, Object key2) {
            return compareKeys((String)key1, (String)key2);
        }

        public int compareKeys(String key1, String key2) {
            return key1.length() > key2.length() ? 1 : key1.length() < key2.length() ? -1 : key1.compareTo(key2);
        }
    }

    public static class KnowledgeComparator implements Comparator {

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareKnowledge((Knowledge)arg0, (Knowledge)arg1);
        }

        /**
         * Both sides are filled to the same key set, then the first key whose versions differ
         * decides, in the filled copy's iteration order. This is lexicographic, not dominance:
         * {A:1, B:5} against {A:2} gives -1 from A, even though B is higher.
         */
        public int compareKnowledge(Knowledge arg0, Knowledge arg1) {

            // Auto-extend both so that we can correctly handle the case where key is missing on one side
            Knowledge expandedArg0 = arg0.fillMissing(arg1);
            Knowledge expandedArg1 = arg1.fillMissing(arg0);

            for (Map.Entry<String, Integer> knowledge : expandedArg1.versions.entrySet()) {

                // if arg0[i] < arg1[i], arg0 < arg1 - return -1
                if (expandedArg0.compareEntry(knowledge) < 0) {
                    return -1;
                }

                // if arg0[i] > arg1[i], arg0 > arg1 - return 1
                if (expandedArg0.compareEntry(knowledge) > 0) {
                    return 1;
                }
            }

            return 0;
        }
    }

    public static class KnowledgeDeserializer implements com.google.gson.JsonDeserializer {

        @Override
        public Object deserialize(com.google.gson.JsonElement json, Type typeOfT, com.google.gson.JsonDeserializationContext context) {
            return fromJson(json, typeOfT, context);
        }

        /**
         * Returns null instead of failing when the string holds no valid entry, so a field read
         * from bad JSON ends up null.
         */
        public Knowledge fromJson(com.google.gson.JsonElement json, Type typeOfT, com.google.gson.JsonDeserializationContext context) {

            Knowledge parsed;
            try {
                parsed = new Knowledge(json.getAsJsonPrimitive().getAsString());
            } catch (CloudException e) {
                e.printStackTrace();
                parsed = null;
            }
            return parsed;
        }
    }

    /**
     * Precondition: the entry's key must be in this map, or unboxing the null lookup throws. The
     * comparator calls this only on copies that fillMissing has extended.
     */
    private int compareEntry(Map.Entry<String, Integer> knowledge) {
        Integer myValue = versions.get(knowledge.getKey());

        // if arg0[i] < arg1[i], arg0 < arg1 - return -1
        if (myValue < knowledge.getValue()) {
            return -1;
        }

        // if arg0[i] > arg1[i], arg0 > arg1 - return 1
        if (myValue > knowledge.getValue()) {
            return 1;
        }

        return 0;
    }

    private final Map<String, Integer> versions;

    /**
     * Wraps the map without copying it. Every caller here builds a fresh map and doesn't touch it
     * afterwards.
     */
    private Knowledge(final Map<String, Integer> versions) {
        this.versions = Collections.unmodifiableMap(versions);
    }

    public Knowledge() {
        this.versions = emptyVersions();
    }

    /**
     * Splits on "," and then on "-". "A-3,B-7,junk,C-x" yields {A:3, B:7}: "junk" is skipped
     * silently and "C-x" is logged. An id containing "-" splits into more than two pieces and is
     * skipped as well. Throws CloudException when no valid entry remains.
     */
    public Knowledge(String encoded) throws CloudException {
        final Map<String, Integer> versions = newSortedMap();
        String[] parts = encoded.split(",");
        for (String part : parts) {
            String[] subPart = part.split("-");
            if (subPart.length == 2) {
                try {
                    int version = Integer.parseInt(subPart[1]);
                    versions.put(subPart[0], version);
                }
                catch (NumberFormatException ex) {
                    Logger.error("Invalid knowledge version: " + subPart[1]);
                }
            }
        }
        if (versions.size() == 0) {
            throw new CloudException("Knowledge string contains no valid entries: <" + encoded + ">");
        }
        this.versions = Collections.unmodifiableMap(versions);
    }

    public Knowledge(String deviceId, int dataFileVersion) {
        final Map<String, Integer> versions = newSortedMap();
        versions.put(deviceId, dataFileVersion);
        this.versions = Collections.unmodifiableMap(versions);
    }

    private Map<String, Integer> newSortedMap() {
        return new TreeMap<String, Integer>(new KeyLengthComparator());
    }

    private Map<String, Integer> emptyVersions() {
        return Collections.unmodifiableMap(newSortedMap());
    }

    /**
     * Returns a mutable copy that the update methods edit before wrapping it in a new instance.
     */
    private Map<String, Integer> copyVersions() {
        return new TreeMap<String, Integer>(this.versions);
    }

    /**
     * Keeps this object's values and adds each id known only to fillWith at version 0. Neither
     * input changes.
     */
    private Knowledge fillMissing(Knowledge fillWith) {

        Map<String, Integer> expanded = copyVersions();

        // add any missing entries, setting unknown version to 0
        for (Map.Entry<String, Integer> fillData : fillWith.versions.entrySet()) {

            if (!expanded.containsKey(fillData.getKey())) {
                expanded.put(fillData.getKey(), 0);
            }
        }
        return new Knowledge(expanded);
    }

    /**
     * Refuses to move a device backwards: with A at 5, adding A-4 throws IllegalStateException,
     * while A-5 or A-6 succeeds. putVersion skips this check.
     */
    public Knowledge addVersion(String deviceId, int dataFileVersion) {

        // error checking
        if (this.versions.containsKey(deviceId)) {

            int prevKnownVersion = this.versions.get(deviceId);
            if (prevKnownVersion > dataFileVersion) {
                throw new IllegalStateException(
                        "Trying to add older version " + dataFileVersion +
                                ", already got " + prevKnownVersion +
                                " for device " + deviceId
                );
            }
        }

        return putVersion(deviceId, dataFileVersion);
    }

    public Knowledge putVersion(String deviceId, int dataFileVersion) {

        Map<String, Integer> updatedVersions = copyVersions();
        updatedVersions.put(deviceId, dataFileVersion);

        return new Knowledge(updatedVersions);
    }

    /**
     * Takes the per-device maximum over the union of ids: {A:3, B:1} merged with {A:2, C:4} gives
     * {A:3, B:1, C:4}.
     */
    public Knowledge merge(Knowledge otherKnowledge) {

        Map<String, Integer> updatedVersions = copyVersions();

        for (Map.Entry<String, Integer> versionEntry : otherKnowledge.versions.entrySet()) {

            String deviceId = versionEntry.getKey();
            int newVersion = versionEntry.getValue();

            int maxVersion;
            if (this.versions.containsKey(deviceId)) {

                maxVersion = this.versions.get(deviceId);
            }
            else {

                maxVersion = newVersion;
            }

            if (newVersion > maxVersion) {
                maxVersion = newVersion;
            }

            updatedVersions.put(deviceId, maxVersion);
        }

        return new Knowledge(updatedVersions);
    }

    /**
     * True when, for every id the other vector has, this one's version is at least as high, with
     * ids missing here counted as 0. {A:3} dominates {A:2} but not {A:3, B:1}, and any vector
     * dominates an empty one.
     */
    public boolean dominates(Knowledge otherKnowledge) {

        Knowledge missingFilledKnowledge = fillMissing(otherKnowledge);

        // given any x, if mine.x < theirs.x, this knowledge doesn't dominate the other!
        for (Map.Entry<String, Integer> knowledgeEntry : missingFilledKnowledge.versions.entrySet()) {

            String knowledgeDevice = knowledgeEntry.getKey();
            Integer knowledgeVersion = knowledgeEntry.getValue();

            if (otherKnowledge.versions.containsKey(knowledgeDevice)) {

                Integer theirVersion = otherKnowledge.versions.get(knowledgeDevice);
                if (knowledgeVersion < theirVersion) {

                    return false;
                }
            }
        }

        return true;

    }


    /**
     * Returns the unmodifiable view, so callers can't change this instance through it.
     */
    public Map<String, Integer> getVersions() {
        return versions;
    }

    /**
     * Returns the latest known version for the specified device, or 0 if no version is known.
     */
    public int getVersion(String deviceId) {

        int dataFileVersion;
        if (this.versions.containsKey(deviceId)) {

            dataFileVersion = this.versions.get(deviceId);
        }
        else {

            // Device isn't registered, so we don't have any version data
            dataFileVersion = 0;
        }
        return dataFileVersion;
    }

    @Override
    public String toString() {
        // Entries appear in the map's iteration order. An empty vector prints a placeholder with
        // no "-" pair, which the String constructor would reject.
        StringBuilder encoded = null;
        for (Map.Entry<String, Integer> entry : versions.entrySet()) {

            if (encoded == null) {
                encoded = new StringBuilder();
            }
            else {

                encoded.append(",");
            }
            encoded.append(entry.getKey() + "-" + entry.getValue());
        }
        return encoded == null ? "[empty knowledge]" : encoded.toString();
    }

    /**
     * Writes, as a JSON string, the same "id-version" text that the deserializer parses.
     */
    public static class KnowledgeSerializer implements com.google.gson.JsonSerializer<Knowledge> {

        @Override
        public com.google.gson.JsonElement serialize(Knowledge knowledge, Type type, com.google.gson.JsonSerializationContext jsonSerializationContext) {
            return new com.google.gson.JsonPrimitive(knowledge.toString());
        }
    }
}
