/*
 * Supplies a version label by joining two fixed static parts with a dot; the static getVersion
 * creates an instance only to call the instance getters.
 */
package com.elratia.intermapper.flows.text;

public class NSVersion
{

	private static String	major_version	= "6";
	private static String	minor_version	= "5";

	public static String getVersion()
	{
		NSVersion nsv = new NSVersion();

		// With the current values this yields "6.5".
		String ver = new String(nsv.getMajorVersion() + "." + nsv.getMinorVersion());
		return (ver);
	}

	public String getMajorVersion()
	{

		String major = new String(major_version);
		return (major);

	}

	public String getMinorVersion()
	{

		String minor = new String(minor_version);
		return (minor);

	}

}
