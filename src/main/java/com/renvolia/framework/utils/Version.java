package com.renvolia.framework.utils;

/**
 * A dotted version such as "9.15.499.1711", compared part by part as numbers; missing parts count
 * as 0, so "9.15" equals "9.15.0". Non-digits inside a part are ignored.
 */
public class Version implements Comparable<Version> {

    private final String[] parts;

    public Version(String version) {
        if (version == null) {
            throw new IllegalArgumentException("Version can not be null");
        }
        parts = version.trim().split("\\.");
    }

    private long part(int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    @Override
    public int compareTo(Version that) {
        int length = Math.max(parts.length, that.parts.length);
        for (int i = 0; i < length; i++) {
            int c = Long.compare(part(i), that.part(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
