/*
 * Holds one set of settings and server status values, mostly as private fields behind plain
 * getters and setters. Database size, host colour and port colour are kept as strings fetched
 * through NSStrings and are turned back into integer codes by comparing against those same
 * strings, so setters and getters must use the same lookups. A packed build number is decoded into
 * short text, stored second counts are shown as approximate minutes, hours or days, and a
 * pipe-separated info string is split into OS, platform and node name. Server IP strings and raw
 * byte arrays are kept in copied vectors, and a selection index picks one byte array.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Vector;

public class Configuration
{
	//dbSize
	public static final int DB_SIZE_NOCHANGE = 0;
	public static final int DB_SIZE_TINY = 1;
	public static final int DB_SIZE_SMALL = 2;
	public static final int DB_SIZE_MEDIUM = 3;
	public static final int DB_SIZE_LARGE = 4;
	public static final int DB_SIZE_VERYLARGE = 5;
	/**
	 * The size codes skip 6 and 7; the second constructor turns such codes into the huge string,
	 * while setDbSize turns them into the no-change string.
	 */
	public static final int DB_SIZE_HUGE = 8;
	public static final int DB_SIZE_VERYHUGE = 9;
	public static final int DB_SIZE_SUPERHUGE = 10;

	//license types
	public static final int LIC_TEST = 0;
	public static final int LIC_DEMO = 1;
	public static final int LIC_EVALUATION = 2;
	public static final int LIC_NFR = 3;
	/**
	 * License codes 4 and 6 have no constant, and getLicenseString reports them, like any other
	 * unknown code, as Demo.
	 */
	public static final int LIC_STANDARD = 5;
	public static final int LIC_FREE = 7;

	//license type strings
	public static final String LIC_TEST_STR = "Test";
	public static final String LIC_DEMO_STR = "Demo";
	public static final String LIC_EVALUATION_STR = "Trial";
	public static final String LIC_NFR_STR = "NFR (Not For Resale)";
	public static final String LIC_STANDARD_STR = "Full";
	public static final String LIC_FREE_STR = "Free";

	public boolean sendConfig2 = false;
	public boolean sendConfig1 = false;

	private String regKey;
	private String userName;
	/**
	 * Holds a LIC_ code; getLicenseType turns it into its text.
	 */
	private int licenseType;
	private int daysLeft;
	private int sunsetDays;
	/**
	 * Seconds since the epoch; getExpirationDate scales it to the milliseconds that java.util.Date
	 * expects.
	 */
	private long expiration_date;
	/**
	 * Colours are stored as the strings from getStringByValue or getStringByContrast, not as
	 * codes.
	 */
	private String portColor;
	private String hostColor;
	private String dbPath;
	/**
	 * Held as the size string rather than its code; getDbSize recovers the code by matching
	 * against the size strings.
	 */
	private String dbSize;
	private long dbMaxSize; //max of dbsize
	private long dbCurrentSize;
	private long dbTimeSpan; //time span of the data in db, in seconds
	private int dbTimeInMem; //time span of the data in mem, in seconds.
	private long memCacheSize;
	private int numQThreads;
	private int connTrackSize;
	private int storageInterval;
	private int netflowPort;
	private int sFlowPort;
	private int maxExporters;

	/**
	 * Packed value that getFormattedBuildNumber decodes.
	 */
	private int currentBuild;

	/**
	 * Ordered from fewest messages to most; toNumber gives each level a number and fromNumber maps
	 * number bands back, so every level survives a round trip.
	 */
	public enum DebugLevel
	{
		CRITICAL, DEFAULT, HIGH, MEDIUM, LOW, INFO;

		public static DebugLevel fromNumber(int num)
		{
			// Bands include their upper bound: 12 or less is CRITICAL, 13 to 18 DEFAULT, 19 to 24
			// HIGH, 25 to 34 MEDIUM, 35 to 44 LOW and above 44 INFO; for example 25 gives MEDIUM,
			// the same band as toNumber's 30.
			if (num <= 12)
				return DebugLevel.CRITICAL;
			if (num <= 18)
				return DebugLevel.DEFAULT;
			if (num <= 24)
				return DebugLevel.HIGH;
			if (num <= 34)
				return DebugLevel.MEDIUM;
			if (num <= 44)
				return DebugLevel.LOW;
			return DebugLevel.INFO;
		}

		public String toString()
		{
			// Display text is looked up through NSStrings on each call, and INFO takes the default
			// branch.
			switch (this)
			{
				case CRITICAL:
					return NSStrings.get("Critical Messages Only", "default", "");
				case DEFAULT:
					return NSStrings.get("Default Debug Level", "default", "");
				case HIGH:
					return NSStrings.get("High-Priority and Up", "default", "");
				case MEDIUM:
					return NSStrings.get("Medium-Priority and Up", "default", "");
				case LOW:
					return NSStrings.get("Low-Priority and Up", "default", "");
				default:
					return NSStrings.get("All Messages", "default", "");
			}
		}

		public int toNumber()
		{
			switch (this)
			{
				case CRITICAL:
					return 10;
				case DEFAULT:
					return 15;
				case HIGH:
					return 20;
				case MEDIUM:
					return 30;
				case LOW:
					return 40;
				case INFO:
					return 50;
			}
			// Every constant has a case above, so this line only exists because Java needs a
			// return after a switch with no default.
			return 15;
		}
	}

	public int getCurrentBuild()
	{
		return currentBuild;
	}

	public void setCurrentBuild(int currentBuild)
	{
		this.currentBuild = currentBuild;
	}

	/**
	 * Build number is packed as year (bits 12+), month (bits 8-11),
	 * day (bits 3-7) and build index (bits 0-2).
	 */
	public String getFormattedBuildNumber()
	{
		// Example: a build value of 0x1AC2B gives year 0x1A, month 0xC, day 5 and index 3,
		// formatted as 1AC053; year and month are written in hex with no padding, day as two
		// decimal digits and index as one digit.
		int year = currentBuild >> 12 & 0xffff;
		int month = currentBuild >> 8 & 0xf;
		int day = currentBuild >> 3 & 0x1f;
		int buildno = currentBuild & 7;
		StringBuffer buf = new StringBuffer();
		buf.append(Integer.toHexString(year).toUpperCase());
		buf.append(Integer.toHexString(month).toUpperCase());
		buf.append(String.format("%02d", day));
		buf.append(String.format("%d", buildno));
		return buf.toString();
	}

	public int getMaxExporters()
	{
		return maxExporters;
	}

	public void setMaxExporters(int maxExporters)
	{
		this.maxExporters = maxExporters;
	}

	public void setTimeinMem(int secs)
	{
		dbTimeInMem = secs;
	}

	public int getTimeinMem()
	{
		return dbTimeInMem;
	}

	/**
	 * Defaults are port colour by value (code 2), host colour by contrast (code 1), medium size
	 * and empty key and user name; fields not set here keep Java's zero values, so the license
	 * type reads as Test until it is set.
	 */
	public Configuration()
	{
		portColor = getStringByValue();
		hostColor = getStringByContrast();
		dbPath = "./SESSIONDB";
		dbSize = getStringMedium();
		regKey = "";
		userName = "";
		memCacheSize = 100000;
		numQThreads = 3;
		connTrackSize = 8192;
		storageInterval = 20;
		netflowPort = 2055;
		sFlowPort = 6343;
	}

	public String getStringTiny()
	{
		return NSStrings.get("tiny", "default", "database sizes");
	}

	public String getStringSmall()
	{
		return NSStrings.get("small", "default", "database sizes");
	}

	public String getStringMedium()
	{
		return NSStrings.get("medium", "default", "database sizes");
	}

	public String getStringLarge()
	{
		return NSStrings.get("large", "default", "database sizes");
	}

	public String getStringVeryLarge()
	{
		return NSStrings.get("very large", "default", "database sizes");
	}

	public String getStringHuge()
	{
		return NSStrings.get("huge", "default", "database sizes");
	}

	public String getStringVeryHuge()
	{
		return NSStrings.get("very huge", "default", "database sizes");
	}

	public String getStringSuperHuge()
	{
		return NSStrings.get("super huge", "default", "database sizes");
	}

	public String getStringNoChange()
	{
		return NSStrings.get("no change", "default", "database sizes");
	}

	public String getStringByContrast()
	{
		return NSStrings.get("by contrast", "default", "host and port display");
	}

	public String getStringByValue()
	{
		return NSStrings.get("by value", "default", "host and port display");
	}

	public Configuration(int portColor, int hostColor, String dbPath, int dbSize, long memcache,
	                     int threads, int tablesize, int interval, int netflowPort, int sFlowPort,
	                     String regkey, String user)
	{
		// A colour code of 1 means by contrast and any other value means by value, the same rule
		// that setPortColor and setHostColor use.
		this.portColor = portColor == 1 ? getStringByContrast() : getStringByValue();
		this.hostColor = hostColor == 1 ? getStringByContrast() : getStringByValue();
		this.dbPath = dbPath;
		// Codes outside the defined set fall to the huge string here, whereas setDbSize stores no
		// change for them.
		switch (dbSize)
		{
			case DB_SIZE_NOCHANGE:
				this.dbSize = getStringNoChange();
				break;
			case DB_SIZE_TINY:
				this.dbSize = getStringTiny();
				break;
			case DB_SIZE_SMALL:
				this.dbSize = getStringSmall();
				break;
			case DB_SIZE_MEDIUM:
				this.dbSize = getStringMedium();
				break;
			case DB_SIZE_LARGE:
				this.dbSize = getStringLarge();
				break;
			case DB_SIZE_VERYLARGE:
				this.dbSize = getStringVeryLarge();
				break;
			case DB_SIZE_HUGE:
				this.dbSize = getStringHuge();
				break;
			case DB_SIZE_VERYHUGE:
				this.dbSize = getStringVeryHuge();
				break;
			case DB_SIZE_SUPERHUGE:
				this.dbSize = getStringSuperHuge();
				break;
			default:
				this.dbSize = getStringHuge();
				break;
		}
		regKey = regkey;
		userName = user;
		memCacheSize = memcache;
		numQThreads = threads;
		connTrackSize = tablesize;
		storageInterval = interval;
		this.netflowPort = netflowPort;
		this.sFlowPort = sFlowPort;
	}

	public String getDbPath()
	{
		return dbPath;
	}

	public void setDbPath(String dbPath)
	{
		this.dbPath = dbPath;
	}

	public int getDbSize()
	{
		// Matching ignores case and runs in the listed order; a string that matches none, such as
		// the no-change string, gives DB_SIZE_NOCHANGE.
		if (dbSize.equalsIgnoreCase(getStringTiny()))
			return DB_SIZE_TINY;
		else if (dbSize.equalsIgnoreCase(getStringSmall()))
			return DB_SIZE_SMALL;
		else if (dbSize.equalsIgnoreCase(getStringMedium()))
			return DB_SIZE_MEDIUM;
		else if (dbSize.equalsIgnoreCase(getStringLarge()))
			return DB_SIZE_LARGE;
		else if (dbSize.equalsIgnoreCase(getStringVeryLarge()))
			return DB_SIZE_VERYLARGE;
		else if (dbSize.equalsIgnoreCase(getStringHuge()))
			return DB_SIZE_HUGE;
		else if (dbSize.equalsIgnoreCase(getStringVeryHuge()))
			return DB_SIZE_VERYHUGE;
		else if (dbSize.equalsIgnoreCase(getStringSuperHuge()))
			return DB_SIZE_SUPERHUGE;
		else
			return DB_SIZE_NOCHANGE;
	}

	public void setDbSize(int dbSize)
	{
		// Starting from the no-change string means an undefined code such as 6 is stored as no
		// change, so getDbSize afterwards returns 0.
		String dbsizestr = getStringNoChange();
		switch (dbSize)
		{
			case DB_SIZE_NOCHANGE:
				dbsizestr = getStringNoChange();
				break;
			case DB_SIZE_TINY:
				dbsizestr = getStringTiny();
				break;
			case DB_SIZE_SMALL:
				dbsizestr = getStringSmall();
				break;
			case DB_SIZE_MEDIUM:
				dbsizestr = getStringMedium();
				break;
			case DB_SIZE_LARGE:
				dbsizestr = getStringLarge();
				break;
			case DB_SIZE_VERYLARGE:
				dbsizestr = getStringVeryLarge();
				break;
			case DB_SIZE_HUGE:
				dbsizestr = getStringHuge();
				break;
			case DB_SIZE_VERYHUGE:
				dbsizestr = getStringVeryHuge();
				break;
			case DB_SIZE_SUPERHUGE:
				dbsizestr = getStringSuperHuge();
				break;
			default:
				break;
		}
		this.dbSize = dbsizestr;
	}

	public int getHostColor()
	{
		// The comparison is exact and case-sensitive: only the by-contrast string yields 1, and
		// every other stored string yields 2. The stored string must not be null, because equals
		// is called on it.
		return hostColor.equals(getStringByContrast()) ? 1 : 2;
	}

	/**
	 * Stores the string as given, without checking it against the two lookup strings; getHostColor
	 * then decides the code by comparison.
	 */
	public void setHostColor(String hostColor)
	{
		this.hostColor = hostColor;
	}

	public void setHostColor(int hostColor)
	{
		this.hostColor = hostColor == 1 ? getStringByContrast() : getStringByValue();
	}

	public long getMemCacheSize()
	{
		return memCacheSize;
	}

	public void setMemCacheSize(long memCacheSize)
	{
		this.memCacheSize = memCacheSize;
	}

	public int getNetflowPort()
	{
		return netflowPort;
	}

	public int getsFlowPort()
	{
		return sFlowPort;
	}

	public void setNetflowPort(int netflowPort)
	{
		this.netflowPort = netflowPort;
	}

	public void setsFlowPort(int sFlowPort)
	{
		this.sFlowPort = sFlowPort;
	}

	public int getNumQThreads()
	{
		return numQThreads;
	}

	public void setNumQThreads(int numQThreads)
	{
		this.numQThreads = numQThreads;
	}

	public int getPortColor()
	{
		// Same rule as getHostColor: 1 for the by-contrast string, 2 for anything else.
		return portColor.equals(getStringByContrast()) ? 1 : 2;
	}

	public void setPortColor(String portColor)
	{
		this.portColor = portColor;
	}

	public void setPortColor(int portColor)
	{
		this.portColor = portColor == 1 ? getStringByContrast() : getStringByValue();
	}

	public String getRegKey()
	{
		return regKey;
	}

	public void setRegKey(String regKey)
	{
		this.regKey = regKey;
	}

	public int getStorageInterval()
	{
		return storageInterval;
	}

	public void setStorageInterval(int storageInterval)
	{
		this.storageInterval = storageInterval;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public int getConnTrackSize()
	{
		return connTrackSize;
	}

	public void setConnTrackSize(int connTrackSize)
	{
		this.connTrackSize = connTrackSize;
	}

	public int getDaysLeft()
	{
		return daysLeft;
	}

	public void setDaysLeft(int daysLeft)
	{
		this.daysLeft = daysLeft;
	}

	public void setExpirationDate(long t)
	{
		expiration_date = t;
	}

	public long getExpirationLong()
	{
		return expiration_date;
	}

	public Date getExpirationDate()
	{
		// The stored value is in seconds and Date takes milliseconds, so 86400 becomes 86400000,
		// one day after the epoch.
		Date d = new Date(expiration_date * 1000);
		return d;
	}

	public long getDbCurrentSize()
	{
		return dbCurrentSize;
	}

	public void setDbCurrentSize(long dbCurrentSize)
	{
		this.dbCurrentSize = dbCurrentSize;
	}

	public long getDbMaxSize()
	{
		return dbMaxSize;
	}

	public void setDbMaxSize(long dbMaxSize)
	{
		this.dbMaxSize = dbMaxSize;
	}

	public String getStringMinutes(long n)
	{
		// getPlural chooses the singular or plural pattern from n, and MessageFormat then puts n
		// into {0}; as a Number it is formatted with the default locale's number format, so large
		// counts may carry grouping separators.
		String result = NSStrings.getPlural("{0} minute", "{0} minutes", n, "default", "");
		return MessageFormat.format(result, n);
	}

	public String getStringHours(long n)
	{
		String result = NSStrings.getPlural("{0} hour", "{0} hours", n, "default", "");
		return MessageFormat.format(result, n);
	}

	public String getStringDays(long n)
	{
		String result = NSStrings.getPlural("{0} day", "{0} days", n, "default", "");
		return MessageFormat.format(result, n);
	}

	public String getDbTimeSpan()
	{
		// Divides as doubles, so d is zero only when dbTimeSpan is zero; that case returns the
		// zero-minute text without the leading space and tilde that approximate results get.
		double d = dbTimeSpan / 86400.0;
		// Whole days truncated toward zero: 200000 seconds is about 2.31 days and reports 2 days.
		long dl = (long) d;
		if (d == 0)
			return getStringMinutes(0);
		else if (d < 1)
		{
			// Under a day the value is tried in hours and then in minutes: 5400 seconds is 1.5
			// hours and reports 1 hour, and 30 seconds is 0.5 minutes, which is not zero, so it
			// returns the approximate text for 0 minutes.
			d = dbTimeSpan / 3600.0;
			dl = (long) d;
			if (d < 1)
			{
				d = dbTimeSpan / 60.0;
				dl = (long) d;
				if (d == 0)
					return getStringMinutes(0);
				else
					return " ~" + getStringMinutes(dl);
			}
			else
				return " ~" + getStringHours(dl);
		}
		else
			return " ~" + getStringDays(dl);
	}

	public String getDbTimeInMem()
	{
		// Unlike getDbTimeSpan, this divides int by int, so each quotient is already truncated
		// before it becomes a double.
		double d = dbTimeInMem / 86400;
		long dl = (long) d;
		if (d < 1)
		{
			d = dbTimeInMem / 3600;
			dl = (long) d;
			if (d < 1)
			{
				// Any value under 60 seconds, negatives included, gives a minute quotient of 0 or
				// less, and the method then returns the database time span text instead; 90
				// seconds gives 1 minute, but 45 seconds gives getDbTimeSpan's result.
				d = dbTimeInMem / 60;
				dl = (long) d;
				if (d <= 0)
					return getDbTimeSpan();
				else
					return " ~" + getStringMinutes(dl);
			}
			else
				return " ~" + getStringHours(dl);
		}
		else
			return " ~" + getStringDays(dl);
	}

	public void setDbTimeSpan(long dbTimeSpan)
	{
		this.dbTimeSpan = dbTimeSpan;
	}

	public String getLicenseType()
	{
		return getLicenseString(licenseType);
	}

	/**
	 * Return the string representation of a license type enum value.
	 *
	 * @param license The enum value
	 * @return The string Companion should show for a license of that type.
	 */
	public static String getLicenseString(int license)
	{
		String licensetype = "";
		// Codes without a case, such as 4 or 6, fall to the Demo text, so a Demo result does not
		// prove the stored code was LIC_DEMO.
		switch (license)
		{
			case LIC_DEMO:
				licensetype = LIC_DEMO_STR;
				break;
			case LIC_STANDARD:
				licensetype = LIC_STANDARD_STR;
				break;
			case LIC_TEST:
				licensetype = LIC_TEST_STR;
				break;
			case LIC_EVALUATION:
				licensetype = LIC_EVALUATION_STR;
				break;
			case LIC_NFR:
				licensetype = LIC_NFR_STR;
				break;
			case LIC_FREE:
				licensetype = LIC_FREE_STR;
				break;
			default:
				licensetype = LIC_DEMO_STR;
				break;
		}

		return licensetype;
	}

	public int getLicenseTypeInt()
	{
		return licenseType;
	}

	public void setLicenseType(int licenseType)
	{
		this.licenseType = licenseType;
	}

	public int getSunsetDays()
	{
		return sunsetDays;
	}

	public void setSunsetDays(int sunsetDays)
	{
		this.sunsetDays = sunsetDays;
	}

	private int uptime;

	public int getUptime()
	{
		return uptime;
	}

	public void setUptime(int secs)
	{
		uptime = secs;
	}

	private int total_ram;

	public int getTotalRam()
	{
		return total_ram;
	}

	public void setTotalRam(int total)
	{
		total_ram = total;
	}

	private int used_ram;

	public int getUsedRam()
	{
		return used_ram;
	}

	public void setUsedRam(int used)
	{
		used_ram = used;
	}

	private String info;

	public String getInfo()
	{
		return info;
	}

	public void setInfo(String i)
	{
		info = i;
	}

	/**
	 * Return the node name associated with the following server stats
	 */
	public String getNodeName()
	{
		String nodename = "";

		// Returns an empty string for null info, for info with no pipe, or when there are fewer
		// than four fields; for A|B|C|D the node name is D.
		if (info == null)
			return "";

		if (!info.contains("|"))
			return "";

		// String.split drops trailing empty fields, so A|B|C| yields only three parts and the node
		// name comes back empty.
		String[] parts = info.split("[|]");
		if (parts.length >= 4)
			nodename = parts[3];
		else
			return "";

		return nodename;
	}

	/**
	 * Return the OS and version associated with the following server stats
	 */
	public String getOS()
	{
		String os = "";

		if (info == null)
			return "";

		if (!info.contains("|"))
			return "";

		String[] parts = info.split("[|]");
		// Three fields are required even though only the first two are used; A|B|C gives the OS
		// text "A B".
		if (parts.length >= 3)
			os = parts[0] + " " + parts[1];
		else
			return "";

		return os;
	}

	/**
	 * Return the platform associated with the following server stats
	 */
	public String getPlatform()
	{
		String platform = "";

		if (info == null)
			return "";

		if (!info.contains("|"))
			return "";

		String[] parts = info.split("[|]");
		// The platform is the third field, C in A|B|C|D.
		if (parts.length >= 3)
			platform = parts[2];
		else
			return "";

		return platform;
	}

	private int cpu_load;

	public int getCPULoad()
	{
		return cpu_load;
	}

	public void setCPULoad(int load)
	{
		cpu_load = load;
	}

	private int m_bitCount = 0;

	public void setBitCount(int bitCount)
	{
		// Zero is stored as 32, so after any call the count is never 0; before the first call the
		// field still holds 0.
		if (bitCount == 0)
			m_bitCount = 32;
		else
			m_bitCount = bitCount;
	}

	public int getBitCount()
	{
		return m_bitCount;
	}

	private Vector<String> serverIPList = null;

	public void clearIPList()
	{
		// The stored vector is a private copy, so clearing it does not touch the caller's list or
		// any copy handed out by getIPList; afterwards getIPList returns null rather than an empty
		// vector.
		if (serverIPList == null)
			return;

		serverIPList.clear();
		serverIPList = null;
	}

	public void setIPList(Vector<String> list)
	{
		// A null list is ignored and keeps whatever list was stored before; clearIPList is the way
		// to drop it.
		if (list == null)
			return;

		// clone copies the vector but not its elements, which is enough here because Strings
		// cannot change.
		serverIPList = (Vector<String>) list.clone();
	}

	private int serverSelection = 0;

	public void selectServerIP(int index)
	{
		// The index is not checked here; getServerSelectionByteArray checks it against the byte
		// list and returns null when it is out of range.
		serverSelection = index;
	}

	public Vector<String> getIPList()
	{
		if (serverIPList == null)
			return null;

		// A copy is returned, so callers cannot change the stored list through it.
		return (Vector<String>) serverIPList.clone();
	}

	public int getServerSelection()
	{
		return serverSelection;
	}

	Vector<byte[]> m_originalByteList = null;

	public void setOriginalBytes(Vector<byte[]> originalList)
	{
		// The clone is shallow: the vector is new, but the byte arrays are the caller's own
		// objects, so changes to them show through the getters below.
		if (originalList == null)
			m_originalByteList = null;
		else
			m_originalByteList = (Vector<byte[]>) originalList.clone();
	}

	public byte[] getServerSelectionByteArray()
	{
		if (m_originalByteList == null)
			return null;
		// Returns the stored array itself, not a copy; a negative or too-large selection, or no
		// list at all, gives null.
		if ((serverSelection >= 0) && (serverSelection < m_originalByteList.size()))
			return m_originalByteList.get(serverSelection);
		else
			return null;
	}

	public byte[] getServerSelectionByteArray(int num)
	{
		if (m_originalByteList == null)
			return null;
		if ((num >= 0) && (num < m_originalByteList.size()))
			return m_originalByteList.get(num);
		else
			return null;
	}

	/**
	 * Starts at DEFAULT, whose number is 15.
	 */
	private DebugLevel debugLevel = DebugLevel.DEFAULT;

	public void setDebugLevel(DebugLevel debugLevel)
	{
		this.debugLevel = debugLevel;
	}

	public DebugLevel getDebugLevel()
	{
		return debugLevel;
	}
}
