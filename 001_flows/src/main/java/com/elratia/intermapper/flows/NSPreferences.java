package com.elratia.intermapper.flows;

import java.util.prefs.Preferences;

/**
 * Stores various preferences through java.util.prefs for retrieval in the future.
 *
 */
public class NSPreferences {
	/**
	 * Every key is stored under an "IMFLOWS/" prefix. Callers pass bare names, and get, put,
	 * getInt and getBoolean add the prefix.
	 */
	private Preferences prefs = Preferences.userNodeForPackage(NSPreferences.class);

	/**
	 * A key "name:sub" reads the value stored under name as a "k=v;k2=v2" list. It returns the
	 * entry whose key matches sub, ignoring case, or def if none matches. With "x=1;y=2" stored
	 * under name, get("name:y", d) returns "2".
	 */
	public String get(String key, String def){
		key = "IMFLOWS/" + key;
		if(!key.contains(":")){
			return(prefs.get(key, def));
		}
		else{
			String[] subkeys = key.split(":");
			if(subkeys.length > 1) {
				String value = prefs.get(subkeys[0],def);
				//string is key=value;key2=value2, etc.
				String[] subvalues = value.split(";");
				String retval = def;
				for(int i=0; i<subvalues.length; i++){
					String[] parts = subvalues[i].split("=");
					//parts[0] is the key, parts[1] is the value
					if(parts[0].equalsIgnoreCase(subkeys[1])){
						//We found the right key, return it
						retval = parts[1];
						break;
					}
				}
				return(retval);
			}
			else{
				return(def);
			}
		}
	}
	/**
	 * A key with ':' updates the matching entry in the list or appends "sub=value". A key without
	 * ':' has a single split part and is stored as the plain value.
	 */
	public void put(String key, String value){
		key = "IMFLOWS/" + key;
		if(!key.contains(":")){
			prefs.put(key, value);
		}
		//This section assumes validity of syntax. Never should be invalid
		String[] subkeys = key.split(":");
		if(subkeys.length > 1){
			if(!exists(subkeys[0])){
				//Key does not exist, just send in our combined string
				prefs.put(subkeys[0], subkeys[1] + "=" + value);
			}
			else{
				//We know key exists. Find it! If not found in the loop, append to the end
				String newVal = "";
				String val = prefs.get(subkeys[0], "");
				String[] subval = val.split(";");
				boolean found = false;
				for(int i=0;i<subval.length;i++){
					if(i > 0){
						newVal = newVal + ";";
					}
					String[] parts = subval[i].split("=");
					//parts[0] is the key, parts[1] is the value
					if(parts[0].equalsIgnoreCase(subkeys[1])){
						//We found a match, swap out the value
						newVal = newVal + parts[0] + "=" + value;
						found = true;
					}
					else{
						//Not a match, just preserve
						newVal = newVal + subval[i];
					}
				}
				if(!found){
					//We did not find a match, add 1
					newVal = newVal + ";" + subkeys[1] + "=" + value;
				}
				prefs.put(subkeys[0],newVal);
			}
		}
		else{
			prefs.put(subkeys[0], value);
		}
	}
	/**
	 * Takes the full key, with the "IMFLOWS/" prefix already applied. The long marker string is
	 * the default, so a stored value equal to it, ignoring case, counts as absent.
	 */
	public boolean exists(String key){
		String def = "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
		String val = prefs.get(key, def);
		if(val.equalsIgnoreCase(def)){
			return(false);
		}
		else{
			return(true);
		}
	}
	public int getInt(String key, int def){
		return(prefs.getInt("IMFLOWS/" + key, def));
	}
	public boolean getBoolean(String key, boolean def){
		return(prefs.getBoolean("IMFLOWS/" + key, def));
	}
}
