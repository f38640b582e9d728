package com.elratia.intermapper.flows.text;

public class NSVersion {
	
    /**
     * Held as strings; getVersion joins major and minor with a dot.
     */
    private static String major_version = "5";
    private static String minor_version = "8";
    
    /**
     * Returns the version as "major.minor".
     */
    public static String getVersion()
    {
    	// The instance exists only to reach the instance getters. The result is "5.8".
    	NSVersion nsv = new NSVersion();
        String ver = new String(nsv.getMajorVersion() + "." + nsv.getMinorVersion());
        return ver;
    }
    
    /** 
     * this will return a String that is just the first number of the version number.
     */
    public String getMajorVersion()
    {
    	String major = new String (major_version);
    	return major;
    }
    
    /** 
     * this will return a String that is the minor number of this version. 
     */
    public String getMinorVersion()
    {
       	String minor = new String (minor_version);
    	return minor;
    }
}
