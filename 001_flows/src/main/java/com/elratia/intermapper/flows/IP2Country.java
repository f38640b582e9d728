/*
 * Maps IPv4 addresses to country records loaded from the bundled CSV resource, and supplies
 * country names and flag icons by country code. The constructor feeds each CSV line to CountryDB,
 * which parses it into a CountryDBElement range and records the code-to-name pair in the map
 * shared with this class. It then calls finalizeDatabase, which cuts the rows into eight slices
 * and keeps each slice's first start address as a threshold. getCountry walks those thresholds in
 * a three-level comparison tree and scans only the chosen slice. Names and flags come from the
 * shared map and from classpath images keyed by the lowercased code.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.ImageIcon;

public class IP2Country {
	/**
	 * The leading slashes make these paths start at the classpath root; a flag resource is folder
	 * + lowercased code + suffix, so code "FR" gives /icons/cflags/fr.png.
	 */
	private static String flag_path = "/icons/cflags/";
	private static String small_flag_path = "/icons/cflags_small/";
	private static String suffix = ".png";

	private static String csv_file = "/docs/ip2country.csv";

	/**
	 * Shared with CountryDB, which adds one code-to-name pair per CSV row; a later row with the
	 * same code overwrites the earlier name.
	 */
	private HashMap<String, String> countryLookup;

	private CountryDB database;

	public IP2Country() {
		countryLookup = new HashMap<String, String>();
		// The "--" key matches the code of an empty CountryDBElement, so a failed lookup still has
		// an entry here.
		countryLookup.put("--", NSStrings.get("(Cannot Determine Country)", "default", ""));
		database = new CountryDB(countryLookup);

		try {
			InputStream inp;
			BufferedReader br;

			inp = getClass().getResourceAsStream(csv_file);
			// Without the resource, finalizeDatabase never runs: all slices stay empty and every
			// split stays 0, so lookups fall through to m_List8 and return an empty "--" element.
			if (inp == null) {
				return;
			}
			br = new BufferedReader(new InputStreamReader(inp));

			String line = br.readLine();
			while (null != line) {
				database.addCountry(line);
				line = br.readLine();
			}
			inp.close();
			database.finalizeDatabase();

		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}

	/**
	 * Never returns null; an unknown, null or non-IPv4 address yields an element whose code is
	 * "--".
	 */
	public CountryDBElement getCountry(InetAddress ip) {
		return database.getCountryFor(ip);
	}

	public String getCountryName(String code) {
		String name = countryLookup.get(code);
		if (name != null) {

			// Names are trimmed before the NSStrings lookup; a code absent from the map returns ""
			// rather than null.
			return NSStrings.get(name.trim(), "country", "");
		}
		return "";
	}

	public ImageIcon getFlag(String code) {
		URL path;
		ImageIcon icon;

		// code must be non-null; a missing image falls back to none.png, and if that is missing
		// too the result is null.
		path = getClass().getResource(flag_path + code.toLowerCase() + suffix);
		if (path == null) {
			path = getClass().getResource(flag_path + "none" + suffix);
		}

		if (path != null) {
			icon = new ImageIcon(path);
		} else {
			icon = null;
		}

		if (icon != null) {
			icon.setDescription(getCountryName(code));
		}

		return (icon);
	}

	public ImageIcon getSmallFlag(String code) {
		URL path;
		ImageIcon icon;

		// Same lookup and fallback as getFlag, but in the small-flag folder.
		path = getClass().getResource(small_flag_path + code.toLowerCase() + suffix);
		if (path == null) {
			path = getClass().getResource(small_flag_path + "none" + suffix);
		}

		if (path != null) {
			icon = new ImageIcon(path);
		} else {
			icon = null;
		}

		if (icon != null) {
			icon.setDescription(getCountryName(code));
		}

		return (icon);
	}

	/**
	 * Built in two phases: addCountry for every row, then finalizeDatabase exactly once. After
	 * that, countries is null, so a further addCountry would throw.
	 */
	private class CountryDB {
		private Vector<CountryDBElement> countries;
		private HashMap<String, String> m_names;

		/**
		 * Thresholds compared against in getCountryFor; all stay 0 until finalizeDatabase sets
		 * them.
		 */
		private long split1 = 0;
		private long split2 = 0;
		private long split3 = 0;
		private long split4 = 0;
		private long split5 = 0;
		private long split6 = 0;
		private long split7 = 0;
		private Vector<CountryDBElement> m_List1 = null;
		private Vector<CountryDBElement> m_List2 = null;
		private Vector<CountryDBElement> m_List3 = null;
		private Vector<CountryDBElement> m_List4 = null;
		private Vector<CountryDBElement> m_List5 = null;
		private Vector<CountryDBElement> m_List6 = null;
		private Vector<CountryDBElement> m_List7 = null;
		private Vector<CountryDBElement> m_List8 = null;

		public CountryDB(HashMap<String, String> map) {
			super();
			countries = new Vector<CountryDBElement>();
			m_names = map;
			m_List1 = new Vector<CountryDBElement>();
			m_List2 = new Vector<CountryDBElement>();
			m_List3 = new Vector<CountryDBElement>();
			m_List4 = new Vector<CountryDBElement>();
			m_List5 = new Vector<CountryDBElement>();
			m_List6 = new Vector<CountryDBElement>();
			m_List7 = new Vector<CountryDBElement>();
			m_List8 = new Vector<CountryDBElement>();
		}

		// This takes a line, and populates the current CountryDB object.
		public void addCountry(String s) {

			if (s != null) {
				CountryDBElement e = new CountryDBElement(s, m_names);

				countries.add(e);
			}
		}

		/**
		 * Each of the first seven slices gets size/8 rows and m_List8 takes the remainder; with
		 * 100 rows, size/8 = 12, so m_List1 holds rows 0–11, m_List7 holds rows 72–83 and m_List8
		 * holds rows 84–99. The tree only finds the right slice if the CSV rows are sorted by
		 * start address.
		 */
		public void finalizeDatabase() {
			int size = countries.size();

			// Populate each list for searching
			for (int i = 0; i < size; i++) {
				if (i < (size) / 8) {
					m_List1.add(countries.elementAt(i));
				} else if (i < 2 * ((size) / 8)) {
					m_List2.add(countries.elementAt(i));
				} else if (i < 3 * ((size) / 8)) {
					m_List3.add(countries.elementAt(i));
				} else if (i < 4 * ((size) / 8)) {
					m_List4.add(countries.elementAt(i));
				} else if (i < 5 * ((size) / 8)) {
					m_List5.add(countries.elementAt(i));
				} else if (i < 6 * ((size) / 8)) {
					m_List6.add(countries.elementAt(i));
				} else if (i < 7 * ((size) / 8)) {
					m_List7.add(countries.elementAt(i));
				} else {
					m_List8.add(countries.elementAt(i));
				}

			}

			// mark the splits
			split4 = m_List2.elementAt(0).ip_begin;
			// Each split is the first start address of a slice: split1 opens m_List5 (the
			// midpoint), split2 and split3 open m_List3 and m_List7 (the quarter points), and
			// split4 to split7 open the other even-numbered slices.
			split2 = m_List3.elementAt(0).ip_begin;
			split5 = m_List4.elementAt(0).ip_begin;
			split1 = m_List5.elementAt(0).ip_begin;
			split6 = m_List6.elementAt(0).ip_begin;
			split3 = m_List7.elementAt(0).ip_begin;
			split7 = m_List8.elementAt(0).ip_begin;

			countries.clear();
			countries = null;
		}

		public CountryDBElement getCountryFor(InetAddress ip) {

			long the_ip = IP2Long(ip);

			Vector<CountryDBElement> vec = null;

			// An address at or above a split goes right; for example, one with split2 <= ip <
			// split5 lands in m_List3.
			if (the_ip < split1) {
				if (the_ip < split2) {
					if (the_ip < split4) {
						vec = m_List1;
					} else {
						vec = m_List2;
					}
				} else if (the_ip < split5) {
					vec = m_List3;
				} else {
					vec = m_List4;
				}
			} else if (the_ip < split3) {
				if (the_ip < split6) {
					vec = m_List5;
				} else {
					vec = m_List6;
				}
			} else if (the_ip < split7) {
				vec = m_List7;
			} else {
				vec = m_List8;
			}

			if (vec == null) {
				CountryDBElement country = new CountryDBElement();
				return country;
			}

			// Linear scan of one slice; the first range that contains the address wins.
			for (int i = 0; i < vec.size(); i++) {
				CountryDBElement element = vec.get(i);
				if (element.isWithinRange(the_ip)) {

					return element;
				}
			}

			CountryDBElement country = new CountryDBElement();
			return country;
		}

		private long IP2Long(InetAddress ip) {

			if (ip == null) {
				return 0;
			}
			String ipstr = ip.getHostAddress();
			String[] octets = ipstr.split("\\.");
			long result = 0;
			if (octets.length == 4) {
				result = 16777216 * Long.parseLong(octets[0]) + 65536 * Long.parseLong(octets[1])
						+ 256 * Long.parseLong(octets[2]) + Long.parseLong(octets[3]);
			}
			return (result);
		}

	}

	public class CountryDBElement {
		private long ip_begin;
		private long ip_end;

		private char c1 = '-';
		private char c2 = '-';

		public CountryDBElement(String s, HashMap<String, String> directory) {

			// Fields are split on ,", and quotes are turned into spaces and then trimmed. Part 0
			// is the start, part 1 the end, part 2 the code and part 4 the name; part 3 is
			// ignored. So "1","5","AB","x","Name" gives range 1–5 and code AB.
			String[] parts = s.split(",\"");

			ip_begin = Long.parseLong(parts[0].replace('"', ' ').trim());
			ip_end = Long.parseLong(parts[1].replace('"', ' ').trim());

			String code = new String(parts[2].replace('"', ' ').trim());
			String name = new String(parts[4].replace('"', ' ').trim());

			// fill in codes
			if (code.length() >= 2) {
				// A code shorter than two characters leaves both characters as '-', so
				// getCountryCode reports "--".
				c1 = code.charAt(0);
				c2 = code.charAt(1);
			}

			// fill in map
			directory.put(code, name);

		}

		/**
		 * Used for misses: the range stays 0–0 and the code reads "--".
		 */
		public CountryDBElement() {
		}

		public boolean isWithinRange(long l) {
			// Both bounds are inclusive.
			if (l >= ip_begin && l <= ip_end) {
				return true;
			} else {
				return false;
			}
		}

		public String getCountryCode() {
			// Trimmed and uppercased, so "ab" from the CSV is reported as "AB".
			String code = "" + c1 + c2;
			return code.trim().toUpperCase();
		}

	}
}
