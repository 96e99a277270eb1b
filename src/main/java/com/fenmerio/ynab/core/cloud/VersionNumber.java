/*
 * Parses dotted version strings such as "1.2.3" into integers and compares them part by part. Gson
 * adapters convert versions to and from JSON strings.
 */
package com.fenmerio.ynab.core.cloud;

import java.lang.reflect.Type;

public final class VersionNumber implements Comparable {
    private final String versionString;
    private final int[] parts;

    @Override
    public int compareTo(Object another) {
        VersionNumber o = (VersionNumber) another;
        return compareWith(o);
    }

    public VersionNumber(String versionString) {
        this.versionString = versionString;
        // Splitting "." gives no parts, because trailing empty strings are dropped, so it is
        // rejected here. An empty string gives one empty part, which then fails in parseInt with
        // NumberFormatException.
        String[] parts = versionString.split("\\.");
        if (parts.length < 1)
            throw new IllegalArgumentException("Invalid version number: " + versionString);
        this.parts = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            this.parts[i] = Integer.parseInt(parts[i]);
        }
    }

    boolean isSameMajor(VersionNumber other) {
        // Only the first part is compared, so 1.0 and 1.9.3 share a major version.
        return this.parts[0] == other.parts[0];
    }

    public int compareWith(VersionNumber other) {
        // compare numerically part by part, missing parts count as 0
        int count = Math.max(this.parts.length, other.parts.length);
        for (int i = 0; i < count; i++) {
            // For example, "1.2" and "1.2.0" compare as equal, and "1.10" against "1.9" returns 1
            // because 10 > 9 as integers.
            int mine = i < this.parts.length ? this.parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs)
                return mine < theirs ? -1 : 1;
        }
        return 0;
    }

    @Override
    public String toString() {
        // The original string is kept, so "1.02" prints as "1.02" even though it compares the same
        // as "1.2".
        return versionString;
    }


    public static class VersionNumberDeserializer implements com.google.gson.JsonDeserializer {
        @Override
        public VersionNumber deserialize(com.google.gson.JsonElement je, Type ty, com.google.gson.JsonDeserializationContext deserializationContext) {
            // Reads the JSON element as a primitive string, so a JSON number such as 1.5 is also
            // turned into the text "1.5" before parsing.
            return new VersionNumber(je.getAsJsonPrimitive().getAsString());
        }
    }

    public static class VersionNumberSerializer implements com.google.gson.JsonSerializer<VersionNumber> {
        @Override
        public com.google.gson.JsonElement serialize(VersionNumber versionNumber, Type type, com.google.gson.JsonSerializationContext jsonSerializationContext) {
            return new com.google.gson.JsonPrimitive(versionNumber.toString());
        }

    }
}
