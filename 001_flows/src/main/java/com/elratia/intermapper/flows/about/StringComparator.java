package com.elratia.intermapper.flows.about;

import java.text.Collator;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * This comparator uses a natural ordering algorithm with some
 * modifications.  If an object is passed that is
 * not a java.lang.String, then toString() is called on it to get
 * something that can be compared.  null values are of course
 * supported, with nulls sorting last.
 *
 */
public class StringComparator implements Comparator<Object> {
    /**
     * Shared instance. The comparator has no per-instance fields; it only uses the static
     * separator cache below.
     */
    public static final StringComparator INSTANCE = new StringComparator();

    /**
     * Grouping separator cached for lastLocale. A value of 0 means nothing is cached yet, so the
     * next call looks it up again.
     */
    private static char lastSeparator;
    private static Locale lastLocale;

    /**
     * Nulls sort after everything, and a toString() that returns null is handled the same way. Two
     * nulls, or the same reference twice, give 0.
     */
    @Override
    public int compare(Object obj1, Object obj2) {
        int res = 0;

        // Got to cope with possible nulls here.
        if (obj1 == null) {
            if (obj2 != null) {
                res = 1;
            }
        } else if (obj2 == null) {
            res = -1;
        } else if (obj1 != obj2) {
            final String s1 = obj1.toString();
            final String s2 = obj2.toString();
            // Since the object's are not the same and not null, do the
            // comparison here.
            if (s1 == null) {
                if (s2 != null) {
                    res = 1;
                }
            } else if (s2 == null) {
                res = -1;
            } else {
                final char c1[] = s1.toCharArray();
                final char c2[] = s2.toCharArray();

                res = compare(c1, 0, c1.length, c2, 0, c2.length);
            }
        }

        return res;
    }

    /**
     * Hook for subclasses to change how the extracted character ranges are compared.
     */
    protected int compare(char[] a, int aStart, int aEnd, char[] b, int bStart,
            int bEnd) {
        return localizedNaturalCompare(a, aStart, aEnd, b, bStart, bEnd);
    }

    /**
     * The cache is rebuilt whenever Locale.getDefault() changes, and a cached separator of 0 is
     * never reused.
     */
    protected static char getGroupingSeparator() {
        char c = 0;

        final Locale defaultLocale = Locale.getDefault();
        if (defaultLocale.equals(lastLocale) && lastSeparator > 0) {
            c = lastSeparator;
        } else {
            lastLocale = defaultLocale;
            c = lastSeparator = new DecimalFormatSymbols()
                    .getGroupingSeparator();
        }

        return c;
    }

    /**
     * Past the end this returns 0, which every loop here reads as end of input. A real '\0' inside
     * the data reads the same way.
     */
    protected static char getChar(char[] c, int index, int end) {
        return ((index < end) ? c[index] : 0);
    }

    /**
     * Above 255 any Unicode digit counts; below that, only ASCII digits do. The grouping separator
     * also counts, so with ',' as separator "1,000" is one five-character run and sorts after
     * "999".
     */
    protected static boolean isNumber(char c, char groupSeparator) {
        return (c > 255 ? Character.isDigit(c) : (c >= '0' && c <= '9'))
                || (c == groupSeparator);
    }

    /**
     * This class assumes that ascii(0) is a character less than all other
     * characters.
     */
    protected static int compareRight(char[] a, int aStart, int aEnd, char[] b,
            int bStart, int bEnd, int[] indices) {
        // Compares two digit runs. The longer run wins; for equal lengths the first differing
        // digit, held in bias, decides. "123" vs "45" gives 1, and "12" vs "19" gives -1. When the
        // result is 0, indices point at the first non-digit in each run.
        int result = 0;
        int bias = 0;
        boolean aNotDigit, bNotDigit;
        char aChar, bChar;
        final char groupingSeparator = getGroupingSeparator();

        int aIndex = aStart;
        int bIndex = bStart;

        // The longest run of digits wins.  That aside, the greatest
        // value wins, but we can't know that separately from the length
        // of the run of digits, so we need to keep track of which is
        // the greatest value while looking for the longest run of digits.
        while (result == 0) {
            aChar = getChar(a, aIndex, aEnd);
            bChar = getChar(b, bIndex, bEnd);

            aNotDigit = !isNumber(aChar, groupingSeparator);
            bNotDigit = !isNumber(bChar, groupingSeparator);

            if (aNotDigit) {
                if (bNotDigit) {
                    // Same length: the first differing digit decides.
                    result = bias;
                    break;
                }

                result = -1;
            } else if (bNotDigit) {
                result = 1;
            } else if (aChar < bChar) {
                if (bias == 0) {
                    bias = -1;
                }
            } else if (aChar > bChar) {
                if (bias == 0) {
                    bias = +1;
                }
            } else if (aChar == 0 || bChar == 0) {
                result = bias;
                break;
            }

            aIndex++;
            bIndex++;
        }

        // The caller resumes from these positions only when the runs were equal.
        indices[0] = aIndex;
        indices[1] = bIndex;

        return result;
    }

    private static int localizedNaturalCompare(char[] a, int aStart, int aEnd,
            char[] b, int bStart, int bEnd) {
        int result = 0;

        // Same convention as compare(Object, Object): a null array sorts last.
        if (a == null || b == null) {
            if (a == null) {
                result = 1;
            } else {
                result = -1;
            }
        } else {
            char aChar = 0, bChar = 0;
            int aNumZeros = 0, bNumZeros = 0;
            int aNumSpaces = 0, bNumSpaces = 0;
            final char groupingSeparator = getGroupingSeparator();
            final int[] indices = new int[2];
            final Collator collator = Collator.getInstance();
            int aIndex = aStart;
            int bIndex = bStart;

            if (collator != null) {
                // SECONDARY strength ignores case but still separates accented letters. Without a
                // collator, single characters are compared instead.
                collator.setStrength(Collator.SECONDARY);
            }

            while (result == 0) {
                // Cue up the characters if we're not at the end.
                aNumSpaces = 0;
                bNumSpaces = 0;
                aChar = getChar(a, aIndex, aEnd);
                bChar = getChar(b, bIndex, bEnd);

                // Whitespace runs are skipped and counted. The counts matter only when both
                // strings end or before two non-digit characters.
                for (; aChar > 0 && Character.isWhitespace(aChar); aChar = getChar(
                        a, aIndex, aEnd)) {
                    ++aNumSpaces;
                    ++aIndex;
                }
                for (; bChar > 0 && Character.isWhitespace(bChar); bChar = getChar(
                        b, bIndex, bEnd)) {
                    ++bNumSpaces;
                    ++bIndex;
                }
                if (aChar == 0 && bChar == 0) {
                    // Both ended: more trailing whitespace sorts later, then the longer range.
                    // "pic4" sorts before "pic 4" because the digits tie and the lengths are 4 and
                    // 5.
                    result = aNumSpaces - bNumSpaces;
                    if (result == 0) {
                        result = aEnd - bEnd;
                    }
                    break;
                }

                // Zero counts are reset on every pass; they only break a tie between equal digit
                // runs.
                bNumZeros = 0;
                aNumZeros = 0;

                // Skip leading zeros, counting them.
                for (; aChar == '0'; aChar = getChar(a, aIndex, aEnd)) {
                    ++aNumZeros;
                    ++aIndex;
                }
                for (; bChar == '0'; bChar = getChar(b, bIndex, bEnd)) {
                    ++bNumZeros;
                    ++bIndex;
                }

                // There are leading zeros -- and if, at the end of this,
                // the next character is not a digit, we want to reinterpret
                // these zeros as a character, which will end up with '0'
                // having a value less than any other character (including
                // ascii(1)).
                if (aNumZeros > 0) {
                    // Zeros that end the string leave aChar as '0', so the number branch still
                    // runs, on an empty run past the zeros.
                    if (aChar == 0) {
                        // The zeros are at the end.
                        aChar = '0';
                    } else if (!isNumber(aChar, groupingSeparator)) {
                        // We jumped over a '0' so we need to back up until
                        // aIndex is over the '0'.
                        aChar = '0';
                        // Stepping back one leaves the final zero to be read as the number 0, so
                        // "000def" still has a digit run before 'd'.
                        aIndex--;
                        aNumZeros--;
                    }
                }
                if (bNumZeros > 0) {
                    if (bChar == 0) {
                        // The zeros are at the end.
                        bChar = '0';
                    } else if (!isNumber(bChar, groupingSeparator)) {
                        // We jumped over a '0' so we need to back up until
                        // bIndex is over the '0'.
                        bChar = '0';
                        bIndex--;
                        bNumZeros--;
                    }
                }

                if (isNumber(aChar, groupingSeparator)) {
                    if (isNumber(bChar, groupingSeparator)) {
                        result = compareRight(a, aIndex, aEnd, b, bIndex, bEnd,
                                indices);
                        if (result == 0) {
                            // Using the leading zero count to determine
                            // which string has the greatest value has a side
                            // effect -- we lose a little bit on subsequent
                            // compares because the zeros will be ignored
                            // in compareRight(). The numbers might as well
                            // be equivalent at that point, since we use
                            // compareRight() to win the point.
                            // Why bother including it at all?  If two strings
                            // differ, then the leading zero counts will differ
                            // but otherwise not. If they both differ by a zero
                            // count and a number amount, then the leading zero
                            // count arbitrarily sorts those strings.
                            result = aNumZeros - bNumZeros;
                            if (result == 0) {
                                // The point to continue examining the string
                                // is here.
                                aIndex = indices[0] - 1;
                                bIndex = indices[1] - 1;
                            }
                        }
                    } else {
                        // a[aIndex] == digit and b[bIndex] == non-digit, thus a < b
                        if (bChar != 0) {
                            // Digits sort before any other character. When b has ended, the
                            // positive character code makes a, the longer string, sort after.
                            result = -1;
                        } else {
                            // Compare the two values -- guaranteed that one is not a digit here 
                            result = aChar;
                        }
                    }
                } else {
                    // Non-digit against digit sorts after. If a has ended instead, the code falls
                    // through to the character difference below, which is negative.
                    if (aChar != 0 && isNumber(bChar, groupingSeparator)) {
                        // a[aIndex] == non-digit and b[bIndex] == digit, thus a > b
                        result = 1;
                        continue;
                    }

                    // Before two non-digit characters, more preceding whitespace sorts first: "pic
                    // x" comes before "pic x".
                    if (bChar > 0 && aChar > 0 && bNumSpaces != aNumSpaces) {
                        result = bNumSpaces - aNumSpaces;
                        continue;
                    }

                    // Now compare the characters to see which one sorts first. 
                    // Do so in a locale-convenient manner. 
                    if (Character.isLetter(aChar) && Character.isLetter(bChar)
                            && collator != null) {
                        // Go ahead and try collation.
                        int aWordStart = aIndex;
                        // Whole letter runs are collated as words, so "z" sorts before "zz"
                        // whatever follows.
                        int bWordStart = bIndex;
                        int aLen = 0;
                        int bLen = 0;
                        while (Character.isLetter(aChar)) {
                            ++aLen;
                            ++aIndex;
                            aChar = getChar(a, aIndex, aEnd);
                        }
                        while (Character.isLetter(bChar)) {
                            ++bLen;
                            ++bIndex;
                            bChar = getChar(b, bIndex, bEnd);
                        }
                        result = collator.compare(new String(a, aWordStart, aLen),
                                new String(b, bWordStart, bLen));
                        // On a tie, the indices step back so the closing increment leaves them on
                        // the first non-letter, which the next pass examines.
                        if (result == 0) {
                            // The last character didn't match. 
                            aIndex--;
                            bIndex--;
                        }
                    } else {
                        // Non-letters compare by lower-cased code. Against an ended string (0),
                        // the ended one sorts first.
                        result = Character.toLowerCase(aChar)
                                - Character.toLowerCase(bChar);
                    }
                }

                ++aIndex;
                ++bIndex;
            }
        }

        return result;
    }

    /**
     * Self-test: sources must be listed in their expected sorted order; a mismatch exits with
     * status 1.
     */
    public static void main(String[] args) {
        final String sources[] = {
                "0", "00", "000", "000def", "1-1", "1-001", "1-2", "1-02",
                "1-20", "01", "01-1", "01-01", "01-02", "01-3", "2", "02",
                "0002", "10-20", "900", "9000", "[Vlan-Unaware]", "abc", "def",
                "default", "fred", "jane", "p i c 5 ", "pic01", "pic2",
                "pic02", "pic02a", "pic3", "pic4", "pic 4", "pic 4 else",
                "pic 5", "pic 5", "pic 5 something", "pic05", "pic 6",
                "pic   7", "pic100", "pic100a", "pic120", "pic121", "pic02000",
                "pics", "tom", "Untitled", "Untitled 5", "v3177a78",
                "v3177a88", "v3177c88", "v3177c88", "Vlan 2", "x2-g8",
                "x2-y7", "x2-y08", "x8-y8", "x28-23", "x28-24", "z z z", "z zz",
                "zz z", "zzz", };

        // Copied first because Arrays.asList is backed by sources, so the shuffle reorders sources
        // itself.
        final String copyOfSources[] = new String[sources.length];
        System.arraycopy(sources, 0, copyOfSources, 0, sources.length);
        final List<String> shuffled = Arrays.asList(sources);
        Collections.shuffle(shuffled);
        System.out.println("Shuffled: " + shuffled);
        final Object[] targets = shuffled.toArray();
        Arrays.sort(targets, StringComparator.INSTANCE);
        System.out.println("Sorted:   " + Arrays.asList(targets));
        if (!Arrays.equals(copyOfSources, targets)) {
            System.out.println("!=");
            System.out.println("Original: " + Arrays.asList(copyOfSources));
            System.exit(1);
        }
    }
}
