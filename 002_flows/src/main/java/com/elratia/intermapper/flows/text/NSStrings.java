package com.elratia.intermapper.flows.text;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JToggleButton;

/**
 *
 * Loads strings from a language specific resource
 *
 */
public class NSStrings {

    public static int NEVER = 0;
    public static int INFO = 1;
    public static int DEBUG = 5;
    public static int ALWAYS = 10;


    // default level should be info
    public static int DEBUG_LEVEL = INFO;

    /**
     * Every lookup reads the single "docs.default" bundle, whatever package_file is passed. A key
     * missing from that bundle comes back as the key text itself, so callers always get a non-null
     * string.
     */
    public static String get(String string, String package_file, String trans_comment) {

        // to avoid clashes between different language files within the same
        // package (e.g. Strings.properties and LocalizedStrings.properties,
        // all strings are to be found in a single file.
        package_file = "default";

        ResourceBundle myResources = null;

        try {
            myResources = ResourceBundle.getBundle("docs." + package_file);
            return myResources.getString(string);

        } catch (MissingResourceException ex) {
            // A missing bundle or a missing key both end here. Untranslated text is shown exactly
            // as the caller wrote it.
            return string;
        }

    }

    public static void MarkThisLine(String comment) {
        // does nothing
    }

    // ---------------------------------------------------------------------------
    // default is english
    // the form index is an int, from 0 to 5.
    // if it is 0, the singular string is to be used.
    // if it is 1, the plural string is to be used
    // (except for japanese, where there is no plural).
    // other numbers are for languages where *six* forms
    // matter.
    // legal values are actually 0 to 5, but we leave some
    // that aren't yet significant, and can be used later.
    // ---------------------------------------------------------------------------
    public static String getPlural(String singularString, String pluralString,
            long number, String package_file, String trans_comment) {

        // to avoid clashes between different language files within the same
        // package (e.g. Strings.properties and LocalizedStrings.properties,
        // all strings are to be found in a single file.
        package_file = "default";

        ResourceBundle myResources = null;

        try {
            myResources = ResourceBundle.getBundle("docs.default");
            int rule = getRule(myResources.getLocale());
            int num = getNumber(rule, number);
            // The bundle key is the singular text plus the form index in brackets. For example,
            // "file" with form 1 looks up "file[1]".
            return myResources.getString(singularString + "[" + num + "]");
        } catch (Exception ex) {

            // Any failure (no bundle, no indexed key) falls back to the English rule. Only exactly
            // 1 takes the singular, so 0 and negative counts use the plural.
            if (number == 1) {
                return singularString;
            } else {
                return pluralString;
            }
        }
    }

    public static String getPlural(String singularString, String pluralString,
            double number, String package_file, String trans_comment) {
        // The cast truncates toward zero, so 1.9 counts as 1 (singular) and 0.5 counts as 0.
        return getPlural(singularString, pluralString, (long) number, package_file, trans_comment);
    }

    // ---------------------------------------------------------------------------
    // determine the language rule
    // ---------------------------------------------------------------------------
    private static int getRule(Locale locale) {
        String lang = locale.getLanguage();
        // Japanese and Chinese always use form 0. French uses its own rule. Every other language
        // uses the English-style rule 1.
        if (lang.equalsIgnoreCase("ja") || lang.equalsIgnoreCase("zh")) {
            return 0;
        } else if (lang.equalsIgnoreCase("fr")) {
            return 2;
        }
        return 1;
    }

    // ---------------------------------------------------------------------------
    // determine which form (map rule to language) should it return
    // ---------------------------------------------------------------------------
    private static int getNumber(int rule, long number) {

        switch (rule) {

            case 0: {
                return 0;
            }

            /* French has a slightly different rule.  */
            case 2: {
                // In French, 0 and 1 both take form 0, so 0 items uses the singular, unlike the
                // default rule.
                return (number == 0 || number == 1) ? 0 : 1;
            }

            case 12: {
                /* Six forms.  */
                return (number == 0) ? 5 : (number == 1) ? 0 : (number == 2) ? 1 : (number <= 10) ? 2 : (number < 100) ? 3 : 4;
            }

            default:
                // Only a count of exactly 1 gives form 0. Counts of 0, 2 or more, and negatives
                // give form 1.
                return number == 1 ? 0 : 1;
        }

    }

    public static void debug(String string) {
        debug(string, DEBUG);
    }

    public static void debug(String string, int level) {
        // Prints only when the configured level is at least the message level. With the default
        // INFO (1), debug(string) at DEBUG (5) and level-8 messages stay silent.
        if (DEBUG_LEVEL >= level) {
            System.out.println(string);
        }
    }

    public static boolean testString(String next, String string) {
        boolean equal = false;

        // Two nulls compare as equal. One null never equals a string.
        if (next == null && string == null) {
            debug("true", 8);
            return true;
        }

        if (next == null || string == null) {
            debug("false");
            return false;
        }

        // The comparison ignores case, so "Abc" matches "ABC".
        if (next.equalsIgnoreCase(string)) {
            debug("true", 8);
            return true;
        } else {
            debug("false");
            return equal;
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



    /**
     * Both structures are touched only inside the two synchronized methods below, which lock on
     * the class. threadIDs gains one entry per distinct thread that asks for an icon and is never
     * trimmed.
     */
    static Map<String,ImageIcon> imageIconMap = new HashMap<String,ImageIcon>();
    static List<Long> threadIDs = new ArrayList<Long>();

    /**
     * Looks up a cached icon. The first thread seen uses the plain path
     * as key; every other thread only sees icons stored under the path
     * with its own thread id appended.
     */
    private static synchronized ImageIcon getIconFromCache(String path, long threadId) {
        if (path == null || path.isEmpty())
            return null;
        // Registering happens even on a cache miss. Whichever thread first asks for any icon
        // becomes entry 0 and owns the plain-path keys.
        if (threadIDs.indexOf(threadId) < 0) {
            threadIDs.add(threadId);
        }
        if (imageIconMap.size() > 0) {
            // the first thread uses the plain "path" key,
            // any other thread uses "path" followed by its threadID
            if (    threadIDs.size() == 0 ||
                    threadId == threadIDs.get(0)) {
                // test only "path" key
                if (imageIconMap.containsKey(path)) {
                    return imageIconMap.get(path);
                }

            } else {
                //test "path" append with  threadID
                String searchPath = path + threadId;
                if (imageIconMap.containsKey(searchPath)) {
                    return imageIconMap.get(searchPath);
                }
            }
        }
        return null;
    }
    private static synchronized void StoreImageIcon(String path, ImageIcon icon, long threadId) {
        if (path == null || path.isEmpty())
            return;
        if (icon == null)
            return;
        // The key scheme must match getIconFromCache exactly. Otherwise a stored icon is never
        // found again and is reloaded on every call.
        if (    threadIDs.size() == 0 ||
                threadId == threadIDs.get(0)) {
            imageIconMap.put(path, icon);
        } else {
            // other threads append their threadID to path to identify them
            String searchPath = path + threadId;
            imageIconMap.put(searchPath, icon);
        }
    }

    /**
     *
     * This is the default centralized method for loading an image icon for our components
     *
     * Note: This returns null if the icon wasn't found
     *
     * @param clazz This should be the class invoking the loading of the icon. This allows for us to traverse the various packages
     *                  and also allows for different icons per class.
     * @param path Filename, relative to clazz.
     * @return the loaded icon, or null
     */
    public static ImageIcon getImageIcon(Class clazz, String path) {
        ImageIcon icon = null;
        boolean hadException = false;
        // A null class or an empty path skips loading. It still reaches the "Failed" message below
        // and returns null.
        if (clazz != null && path != null && !path.isEmpty()) {

            long threadId = Thread.currentThread().getId();

            // from cache ?
            icon = getIconFromCache(clazz.getName() + ":" + path, threadId);
            if (icon == null) {
                // don't bomb... allow failure of getResource() without throwing
                try {
                    // getResource resolves a relative path against clazz's package, so the same
                    // name can give different icons for different classes.
                    URL imageUrl = clazz.getResource(path);

                    if (imageUrl != null) {
                        icon = new ImageIcon(imageUrl);
                        if (icon != null) {
                            StoreImageIcon(clazz.getName() + ":" + path, icon, threadId);
                        }
                    }

                } catch (Exception exp) {
                    hadException = true;
                    String msg = exp.getLocalizedMessage();
                    System.err.println("Failed in getting icon: " + path + ", cause: " + msg);
                }
            }
        }

        // The message prints once per failure. It is the detailed one when an exception occurred,
        // otherwise this plain one.
        if (icon == null && hadException == false)
            System.err.println("Failed in getting icon: " + path);

        return icon;
    }

    /**
     *
     * Set the icon for any JLabel we need
     *
     * @param label  JLabel that is expecting a ImageIcon
     * @param clazz
     * @param path
     *
     * Note: this returns a reference to the icon just set
     */
    public static ImageIcon setCompIcon(JLabel label, String path, Class clazz) {
        if (label == null || path == null || path.isEmpty() || label.getClass() == null)
            return null;

        ImageIcon icon = null;

        // The caller's class is tried first, then the label's own class. The label keeps its
        // current icon when neither finds the file.
        if (clazz != null)
            icon = getImageIcon(clazz, path);

        // perhaps class 'clazz' w/ path failed, try the label's own class
        if (icon == null)
            icon = getImageIcon(label.getClass(), path);

        if (icon != null) {
            label.setIcon(icon);
            return icon;
        }
        return null;
    }

    /**
     * @see setCompIcon(JLabel label, String path, Class clazz)
     * @param button
     * @param path
     * @param clazz
     */
    public static ImageIcon setCompIcon(JButton button, String path, Class clazz) {
        if (button == null || path == null || path.isEmpty() || button.getClass() == null)
            return null;

        ImageIcon icon = null;

        if (clazz != null)
            icon = getImageIcon(clazz, path);

        // perhaps class 'clazz' w/ path failed, try the button's own class
        if (icon == null)
            icon = getImageIcon(button.getClass(), path);

        if (icon != null) {
            button.setIcon(icon);
            return icon;
        }
        return null;
    }


    /**
     * @see setCompIcon(JLabel label, String path, Class clazz)
     * @param button
     * @param path
     * @param clazz
     */
    public static ImageIcon setCompIcon(JToggleButton button, String path, Class clazz) {
        if (button == null || path == null || path.isEmpty() || button.getClass() == null)
            return null;

        ImageIcon icon = null;

        if (clazz != null)
            icon = getImageIcon(clazz, path);

        // perhaps class 'clazz' w/ path failed, try the button's own class
        if (icon == null)
            icon = getImageIcon(button.getClass(), path);

        if (icon != null) {
            button.setIcon(icon);
            return icon;
        }
        return null;
    }

    /**
     * @see setCompIcon(JLabel label, String path, Class clazz)
     * @param menu
     * @param path
     * @param clazz
     */
    public static ImageIcon setCompIcon(JMenu menu, String path, Class clazz) {
        if (menu == null || path == null || path.isEmpty() || menu.getClass() == null)
            return null;

        ImageIcon icon = null;

        if (clazz != null)
            icon = getImageIcon(clazz, path);

        // perhaps class 'clazz' w/ path failed, try the menu's own class
        if (icon == null)
            icon = getImageIcon(menu.getClass(), path);

        if (icon != null) {
            menu.setIcon(icon);
            return icon;
        }
        return null;
    }
}
