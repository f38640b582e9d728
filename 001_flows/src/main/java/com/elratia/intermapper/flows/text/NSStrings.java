package com.elratia.intermapper.flows.text;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class NSStrings {

    public static int NEVER = 0;
    public static int INFO = 1;
    public static int DEBUG = 5;
    public static int ALWAYS = 10;

    /**
     * Mutable and shared by all callers. At the default INFO, debug(String) messages at DEBUG (5)
     * and the level-8 "true" traces stay silent. Set it to 5 to see mismatches, or to 8 or more to
     * see both.
     */
    public static int DEBUG_LEVEL = INFO;

    /**
     * This function takes a String as the key and returns its value
     * from the "docs.default" resource bundle. If the bundle or key
     * is missing, the given string itself is returned.
     *
     * @param string        The key to lookup the string value in a
     *                      Resource file.
     * @param package_file  Ignored; the "default" bundle is always used.
     * @param trans_comment The comment to go along with the translation
     * @return String
     */
    public static String get(String string, String package_file, String trans_comment) {
        // The argument is overwritten, so every lookup uses the "docs.default" bundle for the
        // default locale.
        package_file = "default";
        ResourceBundle myResources = null;

        try {
            myResources = ResourceBundle.getBundle("docs." + package_file);
            return myResources.getString(string);
        } catch (MissingResourceException ex) {
            // A missing bundle or key returns the key itself, so untranslated text shows in the
            // source language instead of failing.
            return string;
        }
    }

    /**
     * Marker method for translatable strings. (This does not actually do anything)
     */
    public static void MarkThisLine(String comment) {
    }

    /**
     * Looks up the plural form of a string for the given number, falling back
     * to the singular or plural string passed in.
     */
    public static String getPlural(String singularString, String pluralString, long number, String package_file, String trans_comment) {
        package_file = "default";
        ResourceBundle myResources = null;
        int rule, num;

        try {
            myResources = ResourceBundle.getBundle("docs." + package_file);

            // getRule returns only 0, 1 or 2.
            rule = getRule(myResources.getLocale());
            num = getNumber(rule, number);

            // The key is the singular text plus the form index. For example, "file" with 3 under
            // rule 1 looks up "file[1]".
            return myResources.getString(singularString + "[" + num + "]");

        } catch (Exception ex) {
            // Any failure, a missing key included, falls back on the exact count. Only 1 gets the
            // singular, so 0 and -1 take the plural.
            if (number == 1) {
                return singularString;
            }
            return pluralString;
        }
    }

    /**
     * Double variant of getPlural; the number is truncated to a long.
     */
    public static String getPlural(String singularString, String pluralString, double number, String package_file, String trans_comment) {
        /** Call the original function which takes longs */
        return getPlural(singularString, pluralString, (long) number, package_file, trans_comment);
    }

    /**
     * Returns the plural rule for the locale's language.
     */
    private static int getRule(Locale locale) {
        String lang = locale.getLanguage();
        if (lang.equalsIgnoreCase("ja") || lang.equalsIgnoreCase("zh")) {
            /** Japanese and Chinese have no plural forms */
            return 0;
        } else if (lang.equalsIgnoreCase("fr")) {
            /** French has rule 2 */
            return 2;
        } else {
            /** All other languages have rule 1 */
            return 1;
        }
    }

    /**
     * Returns the plural form index for the number under the given rule.
     */
    private static int getNumber(int rule, long number) {
        switch (rule) {
            case 0:
                /** Japanese and Chinese have no plural form */
                return 0;
            case 1:
            default:
                // Only exactly 1 is singular; 0 and negatives take form 1.
                return (number == 1) ? 0 : 1;
            // 0 and 1 both give form 0, and 2 gives form 1.
            case 2:
                /** French has rule 2 */
                return (number == 1 || number == 0) ? 0 : 1;
            // Six forms: 0→5, 1→0, 2→1, 3..10→2, 11..99→3, 100 and up→4. Negatives fall into form
            // 2.
            case 12:
                if (number == 0) {
                    return 5;
                }
                if (number == 1) {
                    return 0;
                }
                if (number == 2) {
                    return 1;
                }
                if (number <= 10) {
                    return 2;
                }
                if (number < 100) {
                    return 3;
                }
                return 4;
        }
    }

    /**
     * Same method as debug except it uses the DEBUG level.
     *
     * @param string The string you printing to standard out
     */
    public static void debug(String string) {
        debug(string, DEBUG);
    }

    /**
     * This method will print out the debug statement to standard out if
     * DEBUG_LEVEL is at least the given level.
     *
     * @param string The string you printing to standard out
     * @param level  The level associated with the type of debug
     *               messaging.
     */
    public static void debug(String string, int level) {
        // Prints when the set level reaches the message level, so a higher DEBUG_LEVEL prints
        // more. A message at NEVER (0) prints whenever DEBUG_LEVEL is 0 or above.
        if (NSStrings.DEBUG_LEVEL >= level) {
            System.out.println(string);
        }
    }

    /**
     * This method is to be used for testing purposes. This function
     * is to assist in showing true and false for boolean calculations.
     * The assumption is that some sort of debugging method is active.
     */
    public static boolean testString(String next, String string) {
        boolean equal = false;

        // Two nulls count as equal and a single null as unequal. Non-null strings compare ignoring
        // case.
        if ((next == null) && (string == null)) {
            debug("true", 8);
            return true;
        } else if ((next != null) && (string != null)) {
            if (next.equalsIgnoreCase(string)) {
                debug("true", 8);
                return true;
            } else {
                debug("false");
                return equal;
            }
        } else {
            debug("false");
            return false;
        }
    }

    public static boolean testInt(int one, int two) {

        if (one == two) {
            debug("true", 8);
            return true;
        } else {
            debug("false");
            return false;
        }
    }
}
