/*
 * Parses version text of the form major.minor, optionally followed by .update, a build letter and
 * a patch number, into numeric fields, and orders the results. The constructor calls parseVersion,
 * which builds a regex from BUILD_TYPES and passes it to matchRegex; the constructor then reads
 * the captured groups into the fields. Absent parts and text that does not match become 0 or a
 * null build. compareTo orders by major, minor, update, build rank and then patch, and equals and
 * hashCode use exactly those five fields, so timestamp, tag and the original text never affect
 * equality.
 */
package com.elratia.intermapper.flows.about;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents a product version.  The version can be comprised of up
 * to five fields: major, minor, update, build type and patch.  Only the
 * major and minor fields are required.
 *
 * This class is not thread safe -- it is expected that external
 * synchronization will be applied to this class if this condition
 * needs to be addressed.
 */
public class Version implements Comparable<Version> {
    /**
     * Array position is the build rank: d lowest, then a, b, f. These letters also form the regex
     * character class in parseVersion, so each entry must stay a single character.
     */
    private static final String BUILD_TYPES[] = { "d", "a", "b", "f" };

    public final int major;
    public final int minor;
    public final int update;
    public final int patch;
    public final String build;
    public final long timestamp;

    // The original version string, returned by toString().
    private final String string;
    /**
     * This is the only mutable field, and it is ignored by equals and hashCode.
     */
    private Object tag;

    public Version(String version, String tstamp) {
        String[] versionParts = null;
        int maj, min, upd, ptch;

        this.string = version;

        // A match always yields six entries: the whole match, then major, minor, update, build
        // letter and patch, with null for absent optional groups. For example, "2.1.3b4" gives
        // "2", "1", "3", "b", "4", while "1.0" leaves indexes 3 to 5 null.
        versionParts = parseVersion(version);

        if ((versionParts == null) || (versionParts.length < 2)) {
            maj = min = upd = ptch = 0;
            build = null;
        } else {
            String s = versionParts[1];

            if (s != null) {
                try {
                    // The group holds only digits, so parsing fails only when the value exceeds
                    // the int range, which falls back to 0.
                    maj = Integer.parseInt(s);
                } catch (NumberFormatException err) {
                    maj = 0;
                }
            } else {
                maj = 0;
            }

            if (versionParts.length > 2) {
                s = versionParts[2];

                if (s != null) {
                    try {
                        min = Integer.parseInt(s);
                    } catch (NumberFormatException err) {
                        min = 0;
                    }
                } else {
                    min = 0;
                }

                if (versionParts.length > 3) {
                    s = versionParts[3];

                    if (s != null) {
                        try {
                            upd = Integer.parseInt(s);
                        } catch (NumberFormatException err) {
                            upd = 0;
                        }
                    } else {
                        upd = 0;
                    }

                    // The regex class is case-sensitive, so build is null or one of the lowercase
                    // BUILD_TYPES letters.
                    build = versionParts.length > 4 ? versionParts[4] : null;

                    if (versionParts.length > 5) {
                        s = versionParts[5];

                        if (s != null) {
                            try {
                                ptch = Integer.parseInt(s);
                            } catch (NumberFormatException err) {
                                ptch = 0;
                            }
                        } else {
                            ptch = 0;
                        } 
                    } else {
                            ptch = 0;
                    }
                } else {
                    ptch = upd = 0;
                    build = null;
                }
            } else {
                min = upd = ptch = 0;
                build = null;
            }
        }
        
        long t;
        try {
            // Long.parseLong throws NumberFormatException for null or non-numeric text, so any
            // unusable timestamp ends up as -1.
            t = Long.parseLong(tstamp);
        } catch (NumberFormatException err) {
            t = -1;
        }

        major = maj;
        minor = min;
        update =  upd;
        patch = ptch;
        timestamp = t;
    }

    public Version(String version) {
        this(version, "-1");
    }

    public void setTag(Object t) {
        tag = t;
    }

    public Object getTag() {
        return tag;
    }

    @Override
    public int compareTo(Version version) {
        int comp;

        if (version != null) {
            comp = major - version.major;
            if (comp == 0) {
                comp = minor - version.minor;
                if (comp == 0) {
                    comp = update - version.update;
                    if (comp == 0) {
                        // Build rank is compared before patch, so "1.0.0b9" sorts before "1.0.0f1"
                        // even though its patch number is higher.
                        comp = compareBuilds(build, version.build);
                        if (comp == 0) {
                            comp = patch - version.patch;
                        }
                    }
                }
            }
        } else {
            // Any non-null version compares above null.
            comp = 100;
        }

        return comp;
    }

    public int compareTo(String version) {
        Version otherVersion;

        if (version == null) {
            otherVersion = null;
        } else {
            // Text that does not match compares as version 0.0 with no build.
            otherVersion = new Version(version);
        }

        return compareTo(otherVersion);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + major;
        result = prime * result + minor;
        result = prime * result + update;
        result = prime * result + ((build == null) ? 0 : build.hashCode());
        result = prime * result + patch;
        return result;
    }

    @Override
    public boolean equals(Object that) {
        // Because equality goes through compareTo, "1.0", "1.00" and "1.0.0" are all equal.
        // hashCode hashes the same parsed fields, so equal versions share a hash.
        return (that instanceof Version) && (compareTo((Version) that) == 0);
    }

    @Override
    public String toString() {
        return string;
    }

    protected int compareBuilds(String build1, String build2) {
        int cmp, index1, index2;

        // The values below are just indexes into the BUILD_TYPES array.
        if (build1 == null) {
            // A missing build gets index 4, ranking above every letter, so a plain release sorts
            // after its d, a, b and f builds.
            index1 = BUILD_TYPES.length;
        } else {
            index1 = BUILD_TYPES.length - 1;
            // The search runs backwards, so a string that is not in the list ends at -1 and ranks
            // below "d".
            while (index1 >= 0
                    && !build1.equalsIgnoreCase(BUILD_TYPES[index1])) {
                --index1;
            }
        }

        if (build2 == null) {
            index2 = BUILD_TYPES.length;
        } else {
            index2 = BUILD_TYPES.length - 1;
            while ((index2 >= 0)
                    && !build2.equalsIgnoreCase(BUILD_TYPES[index2])) {
                --index2;
            }
        }

        cmp = index1 - index2;
        if (cmp == 0) {
            // Only when both builds are null does StringComparator decide, and it returns 0 for
            // two nulls.
            if ((index1 == BUILD_TYPES.length) && (index2 == BUILD_TYPES.length)) {
                cmp = StringComparator.INSTANCE.compare(build1, build2);
            }
        }

        return cmp;
    }

    protected String[] parseVersion(String version) {
        final StringBuilder regexBuffer = new StringBuilder(60
                + BUILD_TYPES.length);
        regexBuffer.append("^\\s*(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:([");

        for (String element : BUILD_TYPES) {
            regexBuffer.append(element);
        }

        regexBuffer.append("]))?(?:(\\d+))?\\s*$");

        return matchRegex(version, new String(regexBuffer));
    }

    /**
     * matches() requires the whole string to fit the pattern, and the pattern is compiled again on
     * every call.
     */
    protected static String[] matchRegex(String version, String regex) {
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(version);

        String[] matches;

        if (matcher.matches()) {
            // groupCount excludes group 0, the whole match, hence the +1.
            final int numMatches = matcher.groupCount() + 1;

            matches = new String[numMatches];
            for (int i = 0; i < numMatches; i++) {
                matches[i] = matcher.group(i);
            }
        } else {
            matches = null;
        }

        return matches;
    }
}
