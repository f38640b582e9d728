package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;

/**
 * Maps the first octet of an IPv4 address to a whois server, loaded from a CSV resource on the
 * classpath.
 */
public class IP2Authority {
	
	private boolean whoisAvailable;
	
	private static String csv_file = "/docs/ip2authority.csv";
	
	// whois server for one first-octet block.
	public class Block {
		public String whois = "whois.internic.net";
		
		/**
		 * Only the whois server is kept. prefix and designation are accepted but not stored.
		 */
		public Block(int prefix, String designation, String whois) {
			// keep the default whois.internic.net in case this is missing or blank.
			if (whois != null && !whois.equalsIgnoreCase(""))
				this.whois = whois;
		}
	}
	
	// table of all known first octet designations.
	private Block [] database;
	
	public IP2Authority() {
		// initialize database.
		initBlockDB();
		whoisAvailable = false;
		
		try {
			//resource stream read in.
			InputStream inp = this.getClass().getResourceAsStream(csv_file);
			// if null then exit.
			if (inp == null) return;
			
			BufferedReader br = new BufferedReader
							(new InputStreamReader(inp));

			String line = br.readLine();
	
			while (line!=null) {
				// A later line for the same prefix overwrites the earlier Block.
				setBlock(line);
				line = br.readLine();	
			}
			inp.close();
			
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}

		// fill in array entries for any missing integers.
		for (int i=0; i < 256; i++) {
			// Fill every index from 0 to 255 so that getAuthority(int) finds a Block for any
			// in-range prefix.
			if (database [i] == null)
				database[i] = new Block
				(i, NSStrings.get("UNDEFINED",
					"default", ""), "whois.internic.net");
		}
		// CSV file is loaded. so should work.
		whoisAvailable = true;
	}
	
	// process the line into component parts
	// and initialize the db with the block.
	private void setBlock(String line) {
		
		// break into parts.
		String parts[] = line.split(",");

		// make sure at least 4 entries. If not read next line.
		if (parts.length < 4) return;
		// set prefix, designation, whois
		// with quote characters removed.
		int prefix = 0;
		try {
			// The first field may be in "n/len" form. Only n is used, so "\"012/8\"" yields 12.
			String pref[] = parts[0].split("/");
			
			prefix = Integer.parseInt
						(pref[0].replace('"', ' ').trim());
		} catch (NumberFormatException ex) {
			// not a valid int value. abandon this one.
			return;
		}
		// Field 2 is skipped: field 1 is the designation and field 3 the whois server.
		String designation = 
			new String (parts[1].replace('"',' ').trim());
		String whois      = 
			new String (parts[3].replace('"', ' ').trim());
				
		// initialize the block.
		if (prefix >= 0 && prefix <= 255)
			database [prefix] = new Block
					(prefix, designation, whois);
		else 
			return;
	}
		
	private void initBlockDB() {
		database = new Block[256];
		// start every index with the default server so a missing CSV still leaves a usable table.
		for (int i=0; i < 256; i++)
			database[i] = new Block
			(i, NSStrings.get("UNDEFINED",
				"default", ""), "whois.internic.net");
	}
	
	// returns the whois server for the address's first octet.
	public String getAuthority(InetAddress address) {
		
		if (address == null) return "";
		
		byte numbers[] = address.getAddress();

		// Addresses longer than four bytes, such as IPv6, always get the default server.
		if (numbers.length > 4) return "whois.internic.net";
		
		int prefix = (int) numbers[0];
		
		// Java bytes are signed, so an octet of 192 arrives as -64 and is mapped back to 192.
		if (prefix < 0) prefix += 256;
		
		return getAuthority(prefix);
	}
	
	public String getAuthority (int prefix) {
		
		if (prefix >= 0 && prefix <= 255) {
			Block thisBlock = database[prefix];
			return thisBlock.whois; 
		} else
			return "whois.internic.net";
	}

	public boolean getWhoisAvailable() {
		return whoisAvailable;
	}

}
