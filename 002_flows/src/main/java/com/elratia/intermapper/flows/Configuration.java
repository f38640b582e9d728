/*
 * Holds a set of configuration and status values: database sizing, listener ports, cache and
 * thread settings, license data, host status figures, a server IP list with a selected index, and
 * a debug level. Database size and host and port colours are stored as localized display text from
 * NSStrings, so their integer getters work by comparing the stored text against freshly looked-up
 * strings in the current language. License type and user name depend on each other: an evaluation
 * license whose user name contains SUBSCRIPTION_TAG becomes a subscription license, whichever of
 * the two setters runs last. The server selection index is only resolved against the byte list
 * given to setOriginalBytes.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Holds configuration and status values.
 *
 */
public class Configuration {

    // database sizes
    public static final int DB_SIZE_NOCHANGE = 0;
    public static final int DB_SIZE_TINY = 1;
    public static final int DB_SIZE_SMALL = 2;
    public static final int DB_SIZE_MEDIUM = 3;
    public static final int DB_SIZE_LARGE = 4;
    public static final int DB_SIZE_VERYLARGE = 5;
    /**
     * Codes 6 and 7 are not defined: setDbSize stores "no change" for them, and the second
     * constructor stores "huge".
     */
    public static final int DB_SIZE_HUGE = 8;
    public static final int DB_SIZE_VERYHUGE = 9;
    public static final int DB_SIZE_SUPERHUGE = 10;
    // license types
    public static final int LIC_TEST = 0;
    public static final int LIC_DEMO = 1;
    public static final int LIC_EVALUATION = 2;
    public static final int LIC_NFR = 3;
    /**
     * License codes 4 and 6 are not defined; getLicenseString reports them, and any other unknown
     * code, as Demo.
     */
    public static final int LIC_STANDARD = 5;
    public static final int LIC_FREE = 7;
    public static final int LIC_SUBSCRIPTION = 8;

    // license type names
    public static final String LIC_TEST_STR = "Test";
    public static final String LIC_DEMO_STR = "Demo";
    public static final String LIC_EVALUATION_STR = "Trial";
    public static final String LIC_NFR_STR = "NFR (Not For Resale)";
    public static final String LIC_STANDARD_STR = "Full";
    public static final String LIC_FREE_STR = "Free";
    public static final String LIC_SUBSCRIPTION_STR = "Subscription";

    /**
     * setUserName and setLicenseType look for this text anywhere in the user name to turn an
     * evaluation license into a subscription license.
     */
    public static final String SUBSCRIPTION_TAG = "(Subscription)";

    /**
     * Constants are declared in ascending order of their toNumber values, from 10 up to 50.
     */
    public static enum DebugLevel {
        CRITICAL,
        DEFAULT,
        HIGH,
        MEDIUM,
        LOW,
        INFO;

        /**
         * Buckets any integer by upper bounds of 12, 18, 24, 34 and 44; zero and negative values
         * land in CRITICAL. Each toNumber value falls inside its own bucket (for example 15 gives
         * DEFAULT and 30 gives MEDIUM), so fromNumber(x.toNumber()) returns x for every constant.
         */
        public static DebugLevel fromNumber(int num) {
            if(num <= 12) { // lower than here is the lowest level
                return CRITICAL;
            }
            if(num <= 18) {
                return DEFAULT;
            }
            if(num <= 24) {
                return HIGH;
            }
            if(num <= 34) {
                return MEDIUM;
            }
            if(num <= 44) {
                return LOW;
            }
            // anything higher in the high range will be shown as DebugLevel.INFO
            return INFO;
        }

        /**
         * Returns a localized label looked up through NSStrings on each call, so the text follows
         * the current language.
         */
        @Override
        public String toString() {
            switch(this) {
                case CRITICAL:
                    return NSStrings.get("Critical Messages Only", "default", "");
                case HIGH:
                    return NSStrings.get("High-Priority and Up", "default", "");
                case MEDIUM:
                    return NSStrings.get("Medium-Priority and Up", "default", "");
                case LOW:
                    return NSStrings.get("Low-Priority and Up", "default", "");
                case INFO:
                    return NSStrings.get("All Messages", "default", "");
                case DEFAULT:
                default:
                    return NSStrings.get("Default Debug Level", "default", "");
            }
        }

        /**
         * Each returned value lies inside the range that fromNumber maps back to the same
         * constant.
         */
        public int toNumber() {
            switch(this) {
                case CRITICAL: // crit
                    return 10;
                case HIGH: // high
                    return 20;
                case MEDIUM: // med
                    return 30;
                case LOW: // low
                    return 40;
                case INFO: // info
                    return 50;
                case DEFAULT:
                default:
                    return 15;
            }
        }
    };

    public boolean sendConfig2 = false;
    public boolean sendConfig1 = false;
    private String regKey;
    private String userName;
    private int licenseType;
    private int daysLeft;
    private int sunsetDays;
    /**
     * Seconds since the epoch; getExpirationDate multiplies by 1000 to build a Date.
     */
    private long expiration_date;
    /**
     * Holds the localized "by contrast" or "by value" text rather than a code; getPortColor turns
     * it back into 1 or 2.
     */
    private String portColor;
    private String hostColor;
    private String dbPath;
    /**
     * Holds localized size text rather than a code; getDbSize maps it back to a DB_SIZE_ constant.
     */
    private String dbSize;
    private long dbMaxSize;
    private long dbCurrentSize;
    /**
     * Span in seconds, formatted by getDbTimeSpan.
     */
    private long dbTimeSpan;
    /**
     * Duration in seconds, formatted by getDbTimeInMem.
     */
    private int dbTimeInMem;
    private long memCacheSize;
    private int numQThreads;
    private int connTrackSize;
    private int storageInterval;
    private int netflowPort;
    private int sFlowPort;
    private int maxExporters;
    private int currentBuild;
    private DebugLevel debugLevel = DebugLevel.DEFAULT;
    /**
     * Null means no list has been set; getIPList then returns null.
     */
    private Vector<String> serverIPList = null;
    /**
     * Index used by getServerSelectionByteArray() to pick an entry of m_originalByteList; it is
     * not range-checked when set.
     */
    private int serverSelection = 0;
    Vector<byte[]> m_originalByteList = null; // Keeps the byte representation for each IP selected.
    private int uptime;
    private int total_ram;
    private int used_ram;
    private int cpu_load;
    private int m_bitCount = 0; // address bit count; setBitCount stores 0 as 32
    private String info; // pipe-separated OS, platform and node name fields

    private boolean buildIsPure = false; // if the build is pure, we're showing the pure build number, not a formatted one

    public int getCurrentBuild() {
        return currentBuild;
    }

    /**
     * The top bit is a flag and not part of the number: if it is set, buildIsPure is switched on,
     * and a later call without the bit does not switch it off.
     */
    public void setCurrentBuild(int currentBuild) {
        if( (currentBuild & 0x80000000) != 0) {
            buildIsPure = true;
        }
        // Masking off the flag bit keeps the stored build number non-negative.
        this.currentBuild = currentBuild & 0x7FFFFFFF;
    }

    /**
     * Unless the build is marked pure, unpacks bit fields: bits 12 to 27 hold the year field, bits
     * 8 to 11 the month, bits 3 to 7 the day and bits 0 to 2 a build count. For example, a year
     * field of 0x1A, a month of 12, a day of 7 and a count of 2 give "1AC072".
     */
    public String getFormattedBuildNumber() {
        // just show the normal build number
        if(buildIsPure) {
            return String.valueOf(currentBuild);
        }
        int year = (currentBuild >> 12) & 0xFFFF;
        int month = (currentBuild >> 8) & 0x0F;
        int day = (currentBuild >> 3) & 0x1F;
        int buildno = currentBuild & 0x07;

        StringBuffer buf = new StringBuffer();
        // Year and month are written in upper-case hex, while the day is zero-padded decimal and
        // the count is plain decimal, so the parts run together without separators.
        buf.append(Integer.toHexString(year).toUpperCase());
        buf.append(Integer.toHexString(month).toUpperCase());
        buf.append(String.format("%02d", day));
        buf.append(String.format("%d", buildno));

        return buf.toString();
    }

    public int getMaxExporters() {
        return maxExporters;
    }

    public void setMaxExporters(int maxExporters) {
        this.maxExporters = maxExporters;
    }

    public void setTimeinMem(int secs) {
        this.dbTimeInMem = secs;
    }

    public int getTimeinMem() {
        return this.dbTimeInMem;
    }

    /**
     * Default values; the two ports are the usual NetFlow and sFlow collector ports, and the
     * database size starts at the localized "medium" text.
     */
    public Configuration() {
        this.portColor = getStringByValue(); // by value
        this.hostColor = getStringByContrast(); // by contrast
        this.dbPath = "./SESSIONDB";
        this.dbSize = this.getStringMedium(); // medium
        this.regKey = "";
        this.userName = "";
        this.memCacheSize = 100000;
        this.numQThreads = 3;
        this.connTrackSize = 8192;
        this.storageInterval = 20;
        this.netflowPort = 2055;
        this.sFlowPort = 6343;
    }

    public String getStringTiny() {
        return NSStrings.get("tiny", "default", "database sizes");
    }
    public String getStringSmall() {
        return NSStrings.get("small", "default", "database sizes");
    }
    public String getStringMedium() {
        return NSStrings.get("medium", "default", "database sizes");
    }
    public String getStringLarge() {
        return NSStrings.get("large", "default", "database sizes");
    }
    public String getStringVeryLarge() {
        return NSStrings.get("very large", "default", "database sizes");
    }
    public String getStringHuge() {
        return NSStrings.get("huge", "default", "database sizes");
    }
    public String getStringVeryHuge() {
        return NSStrings.get("very huge", "default", "database sizes");
    }
    public String getStringSuperHuge() {
        return NSStrings.get("super huge", "default", "database sizes");
    }
    public String getStringNoChange() {
        return NSStrings.get("no change", "default", "database sizes");
    }
    public String getStringByContrast() {
        return NSStrings.get("by contrast", "default", "host and port display");
    }
    public String getStringByValue(){
        return NSStrings.get("by value", "default", "host and port display");
    }

    /**
     * Colour codes use 1 for "by contrast" and any other value for "by value"; dbSize takes a
     * DB_SIZE_ code, and regkey and user are stored unchanged.
     */
    public Configuration(int portColor, int hostColor, String dbPath, int dbSize, long memcache, int threads,
                         int tablesize, int interval, int netflowPort, int sFlowPort, String regkey, String user) {
        this.portColor = (portColor == 1) ? this.getStringByContrast(): this.getStringByValue(); // Contrast : By Value
        this.hostColor = (hostColor == 1) ? this.getStringByContrast() : this.getStringByValue(); // Contrast : By Value
        this.dbPath = dbPath;

        switch(dbSize) {
            case DB_SIZE_NOCHANGE:
                this.dbSize = this.getStringNoChange();
                break;
                case DB_SIZE_TINY:
                    this.dbSize = this.getStringTiny();
                break;
            case DB_SIZE_SMALL:
                this.dbSize = this.getStringSmall();
                break;
            case DB_SIZE_MEDIUM:
                this.dbSize = this.getStringMedium();
                break;
            case DB_SIZE_LARGE:
                this.dbSize = this.getStringLarge();
                break;
            case DB_SIZE_VERYLARGE:
                this.dbSize = this.getStringVeryLarge();
                break;
            case DB_SIZE_HUGE:
                this.dbSize = this.getStringHuge();
                break;
            case DB_SIZE_VERYHUGE:
                this.dbSize = this.getStringVeryHuge();
                break;
            case DB_SIZE_SUPERHUGE:
                this.dbSize = this.getStringSuperHuge();
                break;
            // An unknown size code is stored as "huge", while setDbSize stores "no change" in the
            // same case.
            default:
                this.dbSize = this.getStringHuge();
        }

        this.regKey = regkey;
        this.userName = user;
        this.memCacheSize = memcache;
        this.numQThreads = threads;
        this.connTrackSize = tablesize;
        this.storageInterval = interval;
        this.netflowPort = netflowPort;
        this.sFlowPort = sFlowPort;
    }

    public String getDbPath() {
        return dbPath;
    }

    public void setDbPath(String dbPath) {
        this.dbPath = dbPath;
    }

    /**
     * Matches the stored text case-insensitively against each localized size string. Text that
     * matches none of them, including "no change" or text stored under a different language, gives
     * 0, which is DB_SIZE_NOCHANGE.
     */
    public int getDbSize() {
        if (this.dbSize.equalsIgnoreCase(this.getStringTiny())) {
            return DB_SIZE_TINY;
        } else if (this.dbSize.equalsIgnoreCase(this.getStringSmall())) {
            return DB_SIZE_SMALL;
        } else if (this.dbSize.equalsIgnoreCase(this.getStringMedium())) {
            return DB_SIZE_MEDIUM;
        } else if (this.dbSize.equalsIgnoreCase(this.getStringLarge())) {
            return DB_SIZE_LARGE;
        } else if (this.dbSize.equalsIgnoreCase(this.getStringVeryLarge())) {
            return DB_SIZE_VERYLARGE;
        } else if (this.dbSize.equalsIgnoreCase(this.getStringHuge())) {
            return DB_SIZE_HUGE;
        } else if (this.dbSize.equalsIgnoreCase(this.getStringVeryHuge())) {
            return DB_SIZE_VERYHUGE;
        } else if (this.dbSize.equalsIgnoreCase(this.getStringSuperHuge())) {
            return DB_SIZE_SUPERHUGE;
        }

        return 0;
    }

    /**
     * Starts from "no change", so a code outside the defined set ends up stored as "no change".
     */
    public void setDbSize(int dbSize) {
        String dbsizestr = this.getStringNoChange();

        switch(dbSize) {
            case DB_SIZE_NOCHANGE:
                dbsizestr = this.getStringNoChange();
                break;
                case DB_SIZE_TINY:
                    dbsizestr = this.getStringTiny();
                break;
            case DB_SIZE_SMALL:
                dbsizestr = this.getStringSmall();
                break;
            case DB_SIZE_MEDIUM:
                dbsizestr = this.getStringMedium();
                break;
            case DB_SIZE_LARGE:
                dbsizestr = this.getStringLarge();
                break;
            case DB_SIZE_VERYLARGE:
                dbsizestr = this.getStringVeryLarge();
                break;
            case DB_SIZE_HUGE:
                dbsizestr = this.getStringHuge();
                break;
            case DB_SIZE_VERYHUGE:
                dbsizestr = this.getStringVeryHuge();
                break;
            case DB_SIZE_SUPERHUGE:
                dbsizestr = this.getStringSuperHuge();
                break;
            default:
                break;
        }

        this.dbSize = dbsizestr;
    }

    /**
     * Returns 1 only when the stored text equals the current "by contrast" string exactly;
     * anything else, including text set through setHostColor(String), reads back as 2.
     */
    public int getHostColor() {
        return this.hostColor.equals(this.getStringByContrast()) ? 1 : 2;
    }

    /**
     * Used when all we have is the identifier
     * @param hostColor
     */
    public void setHostColor(String hostColor) {
        // Stored as given with no check, so text that is not the current "by contrast" string
        // reads back as 2 from getHostColor.
        this.hostColor = hostColor;
    }

    /**
     * 1 selects "by contrast"; every other value selects "by value".
     */
    public void setHostColor(int hostColor) {
        // we set hostColor here based on the String identifiers
        this.hostColor = (hostColor == 1) ?  this.getStringByContrast(): this.getStringByValue();
    }

    public long getMemCacheSize() {
        return memCacheSize;
    }

    public void setMemCacheSize(long memCacheSize) {
        this.memCacheSize = memCacheSize;
    }

    public int getNetflowPort() {
        return this.netflowPort;
    }

    public int getsFlowPort() {
        return this.sFlowPort;
    }

    public void setNetflowPort(int netflowPort) {
        this.netflowPort = netflowPort;
    }

    public void setsFlowPort(int sFlowPort) {
        this.sFlowPort = sFlowPort;
    }

    public int getNumQThreads() {
        return numQThreads;
    }

    public void setNumQThreads(int numQThreads) {
        this.numQThreads = numQThreads;
    }

    public int getPortColor() {
        return this.portColor.equals(this.getStringByContrast()) ? 1 : 2;
    }

    /**
     * Stored as given; getPortColor reads back 1 only for the exact current "by contrast" text.
     */
    public void setPortColor(String portColor) {
        this.portColor = portColor;
    }

    public void setPortColor(int portColor) {
        // we set portColor here based on the String identifiers
        this.portColor = (portColor == 1) ? this.getStringByContrast() : this.getStringByValue();
    }

    public String getRegKey() {
        return regKey;
    }

    public void setRegKey(String regKey) {
        this.regKey = regKey;
    }

    public int getStorageInterval() {
        return storageInterval;
    }

    public void setStorageInterval(int storageInterval) {
        this.storageInterval = storageInterval;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String user) {
        // an evaluation license whose user name carries the subscription tag is a subscription license
        if(licenseType == LIC_EVALUATION) {
            // user must be non-null while the license is evaluation. If the license type is set
            // after the user name, setLicenseType makes the same check, so the order of the two
            // calls does not change the outcome.
            if(user.indexOf(SUBSCRIPTION_TAG) >= 0)
                licenseType = LIC_SUBSCRIPTION;
        }
        this.userName = user;
    }

    public int getConnTrackSize() {
        return connTrackSize;
    }

    public void setConnTrackSize(int connTrackSize) {
        this.connTrackSize = connTrackSize;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }

    public void setExpirationDate(long expirationDate) {
        expiration_date = expirationDate;
    }

    public long getExpirationLong() {
        return expiration_date;
    }

    /**
     * Builds a new Date on each call from the stored seconds times 1000 milliseconds.
     */
    public Date getExpirationDate() {
        Date d = new Date(expiration_date * 1000);
        return d;
    }

    public long getDbCurrentSize() {
        return dbCurrentSize;
    }

    public void setDbCurrentSize(long dbCurrentSize) {
        this.dbCurrentSize = dbCurrentSize;
    }


    public long getDbMaxSize() {
        return dbMaxSize;
    }

    public void setDbMaxSize(long dbMaxSize) {
        this.dbMaxSize = dbMaxSize;
    }

    /**
     * NSStrings picks the singular or plural pattern from n, then MessageFormat puts n into {0}
     * using the locale's number format, so large values can come out with grouping separators.
     */
    public String getStringMinutes(long n) {
        String result = NSStrings.getPlural("{0} minute", "{0} minutes", n, "default", "");
        return MessageFormat.format(result, n);
    }
    public String getStringHours(long n) {
        String result = NSStrings.getPlural("{0} hour", "{0} hours", n, "default", "");
        return MessageFormat.format(result, n);
    }
    public String getStringDays(long n) {
        String result = NSStrings.getPlural("{0} day", "{0} days", n, "default", "");
        return MessageFormat.format(result, n);
    }

    /**
     * Chooses the largest unit that reaches at least 1 and truncates toward zero: 172800 seconds
     * give " ~2 days" and 5400 give " ~1 hour". Only a span of exactly zero returns the plain
     * zero-minutes text, without the leading " ~".
     */
    public String getDbTimeSpan() {
        double d = dbTimeSpan / 86400.0; //(1 day)
        long dl = (long) d;
        if (d == 0) {
            return getStringMinutes(0L);
        }
        if (d < 1) {
            d = dbTimeSpan / 3600.0; //(1 hour)
            dl = (long) d;
            if (d < 1) {
                d = dbTimeSpan / 60.0;
                dl = (long) d;
                if (d == 0) {
                    return getStringMinutes(0L);
                }

                // Spans under a minute reach here with a fraction of a minute, so 30 seconds give
                // " ~0 minutes".
                return " ~" + getStringMinutes(dl);
            } else {
                return " ~" + getStringHours(dl);
            }
        } else {
            return " ~" + getStringDays(dl);
        }
    }

    /**
     * Divides integers before widening to double, so each d is already a whole number: 7200 gives
     * 7200/86400 = 0, then 7200/3600 = 2, so the result is " ~2 hours".
     */
    public String getDbTimeInMem() {
        double d = dbTimeInMem / 86400; //(1 day)
        long dl = (long) d;
        if (d < 1) {
            d = dbTimeInMem / 3600; //(1 hour)
            dl = (long) d;
            if (d < 1) {
                d = dbTimeInMem / 60;
                dl = (long) d;
                // A time in memory below 60 seconds, zero or negative falls back to the text for
                // dbTimeSpan.
                if (d <= 0) {
                    return this.getDbTimeSpan();
                }
                return " ~" + getStringMinutes(dl);
            } else {
                return " ~" + getStringHours(dl);
            }
        } else {
            return " ~" + getStringDays(dl);
        }
    }

    public void setDbTimeSpan(long dbTimeSpan) {
        this.dbTimeSpan = dbTimeSpan;
    }

    public String getLicenseType() {
        return getLicenseString(licenseType);
    }

    /**
     * Static so it can name a license code without an instance; unmapped codes fall back to the
     * Demo name.
     */
    public static String getLicenseString(int license) {
        switch(license) {
            case LIC_TEST:
                return LIC_TEST_STR;
            case LIC_DEMO:
                return LIC_DEMO_STR;
            case LIC_EVALUATION:
                return LIC_EVALUATION_STR;
            case LIC_NFR:
                return LIC_NFR_STR;
            case LIC_STANDARD:
                return LIC_STANDARD_STR;
            case LIC_FREE:
                return LIC_FREE_STR;
            case LIC_SUBSCRIPTION:
                return LIC_SUBSCRIPTION_STR;
            default:
                return LIC_DEMO_STR;
        }
    }

    public int getLicenseTypeInt() {
        return this.licenseType;
    }

    /**
     * Reads userName, so the user name must be non-null when licType is LIC_EVALUATION; the
     * default constructor sets it to an empty string.
     */
    public void setLicenseType(int licType) {
        // an evaluation license whose user name carries the subscription tag is a subscription license
        if(licType == LIC_EVALUATION && userName.indexOf(SUBSCRIPTION_TAG) >= 0) {
            licenseType = LIC_SUBSCRIPTION;
        }
        else {
            licenseType = licType;
        }
    }

    public int getSunsetDays() {
        return this.sunsetDays;
    }

    public void setSunsetDays(int sunsetDays) {
        this.sunsetDays = sunsetDays;
    }

    /**
     * Seconds, as passed to setUptime.
     */
    public int getUptime() {
        return this.uptime;
    }

    public void setUptime(int secs) {
        this.uptime = secs;
    }

    public int getTotalRam() {
        return this.total_ram;
    }

    public void setTotalRam(int total) {
        this.total_ram = total;
    }

    public int getUsedRam() {
        return this.used_ram;
    }

    public void setUsedRam(int used) {
        this.used_ram = used;
    }

    public String getInfo() {
        return this.info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Parses the node name from the info string
     * @return {@code String} containing the node name
     */
    public String getNodeName() {
        String nodename = "";
        String[] parts;
        // if empty, we return nothing
        if(this.info == null) {
            return "";
        }
        // we need at least one "|"
        if(!(this.info.contains("|"))) {
            return "";
        }
        // The pipe is wrapped in a character class because split takes a regex. Trailing empty
        // fields are dropped, so "a|b|c|" gives three parts and no node name.
        parts = this.info.split("[|]");
        // the node name is the fourth field
        if(parts.length >= 4) {
            nodename = parts[3];
        }
        else {
            return "";
        }

        return nodename;
    }

    /**
     * Splits the info string to get the OS information
     * @return {@code String} containing the OS information
     */
    public String getOS() {
        String os = "";
        String[] parts;
        // if empty, we return nothing
        if(this.info == null) {
            return "";
        }
        // we need at least one "|"
        if(!(this.info.contains("|"))) {
            return "";
        }
        // Requires three fields even though only the first two are joined with a space.
        parts = this.info.split("[|]");
        // we need a minimum of 3 parts
        if(parts.length >= 3) {
            // the first two fields make up the OS
            os = parts[0] + " " + parts[1];
        }
        else {
            return "";
        }

        return os;
    }

    /**
     * Gets the platform substring from the info string
     * @return {@code String} containing the platform information
     */
    public String getPlatform() {
        String platform = "";
        String[] parts;
        // return empty string instead of null
        if(this.info == null) {
            return "";
        }
        // this should have at least one "|" in it
        if(!(this.info.contains("|"))) {
            return "";
        }
        // The platform is the third pipe-separated field; fewer than three fields give an empty
        // string.
        parts = this.info.split("[|]");
        if(parts.length >= 3) {
            platform = parts[2];
        }
        else {
            return "";
        }

        return platform;
    }

    public int getCPULoad() {
        return this.cpu_load;
    }

    public void setCPULoad(int load) {
        this.cpu_load = load;
    }

    /**
     * A count of 0 is stored as 32; other values, including negative ones, are stored unchanged.
     */
    public void setBitCount(int bitCount) {
        if(bitCount == 0) {
            this.m_bitCount = 32;  // Set default to 32.
        } else {
            this.m_bitCount = bitCount;
        }
    }

    public int getBitCount() {
        return this.m_bitCount;
    }

    /**
     * Empties the list and then drops it, so getIPList returns null until setIPList runs again.
     */
    public void clearIPList() {
        if (this.serverIPList == null) {
            return;
        }

        this.serverIPList.clear();
        this.serverIPList = null;
    }

    /**
     * A null argument keeps whatever list is already held; only clearIPList removes it.
     */
    public void setIPList(Vector<String> list) {
        if (list == null) {
            return;
        }

        // The Vector is copied, so later changes to the caller's list do not reach this object;
        // the String elements are shared.
        this.serverIPList = (Vector<String>)list.clone();
    }

    /**
     * Any int is accepted; getServerSelectionByteArray() returns null when the index lies outside
     * the byte list.
     */
    public void selectServerIP(int index) {
        this.serverSelection = index;
    }

    /**
     * Returns a copy, so callers cannot change the stored list through the result.
     */
    public Vector<String> getIPList() {
        if (this.serverIPList == null) {
            return null;
        }

        return (Vector<String>)this.serverIPList.clone();
    }

    public int getServerSelection() {
        return this.serverSelection;
    }

    /**
     * Unlike setIPList, a null argument here clears the stored list.
     */
    public void setOriginalBytes(Vector<byte[]> originalList) {
        if (originalList == null) {
            this.m_originalByteList = null;
            return;
        }

        // Vector.clone copies only the list, so the byte arrays are shared with the caller and
        // changes to them show through.
        this.m_originalByteList = (Vector<byte[]>)originalList.clone();
    }

    /**
     * Returns null when no byte list is set or serverSelection is out of range; the returned array
     * is the stored one, not a copy.
     */
    public byte[] getServerSelectionByteArray() {
        if(this.m_originalByteList == null) {
            return null;
        }
        if(this.serverSelection >= 0 && serverSelection < this.m_originalByteList.size()) {
            return this.m_originalByteList.get(this.serverSelection);
        }
        else {
            return null;
        }
    }

    /**
     * fetches array given index
     * @param num
     * @return byte[]
     */
    public byte[] getServerSelectionByteArray(int num) {
        // Same bounds rule as the no-argument form, but uses num and ignores serverSelection.
        if(this.m_originalByteList == null) {
            return null;
        }
        if(num >= 0 && num < this.m_originalByteList.size()) {
            return this.m_originalByteList.get(num);
        }
        else {
            return null;
        }
    }

    public void setDebugLevel(DebugLevel debugLevel) {
        this.debugLevel = debugLevel;
    }

    public DebugLevel getDebugLevel() {
        return this.debugLevel;
    }
}
