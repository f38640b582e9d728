/*
 * Converts raw values into display text. Sanitize keeps only the characters that isAllowed accepts
 * and trims the result. toStringProtocol turns a protocol number into a name, and
 * toStringExporterVersion turns an exporter version byte into a label; both fall back to plain
 * numeric text.
 */
package com.elratia.intermapper.flows;

public class StringRoutines
{

	/**
	 * Null input returns null, and an empty or whitespace-only string returns "". Otherwise each
	 * character is tested with isAllowed, and the kept characters are joined and trimmed. For
	 * example, "a\tb\\c " loses the tab (a control character), the backslash and the trailing
	 * space, giving "abc".
	 */
	public static final String Sanitize(String str)
	{
		if(str == null)
			return null;
		else if(str.equalsIgnoreCase(""))
			return "";
		
		String temp = "";
		if(str.trim().equalsIgnoreCase(""))
			return "";

		char ch;
		for(int i = 0; i < str.length(); i++)
		{
			ch = str.charAt(i);
			if(isAllowed(ch))
			{
				if(ch == '\'')
					temp += "\'";
				else
					temp += ch;
			}
		}
		return temp.trim();
	}

	public static final String toStringProtocol(int nProtocol)
	{
		// Any number without a case, such as 7 or 255, falls through to its decimal digits.
		switch (nProtocol)
		{
			case 0:
				return "IP";
			case 1:
				return "ICMP";
			case 2:
				return "IGMP";
			case 3:
				return "GGP";
			case 4:
				return "IP-ENCAP";
			case 5:
				return "ST";
			case 6:
				return "TCP";
			case 8:
				return "EGP";
			case 9:
				return "IGP";
			case 12:
				return "PUP";
			case 17:
				return "UDP";
			case 20:
				return "HMP";
			case 22:
				return "XNS-IDP";
			case 27:
				return "RDP";
			case 29:
				return "ISO-TP4";
			case 36:
				return "XTP";
			case 37:
				return "DDP";
			case 38:
				return "IDPR-CMTP";
			case 41:
				return "IPV6";
			case 43:
				return "IPV6-ROUTE";
			case 44:
				return "IPV6-FRAG";
			case 45:
				return "IDRP";
			case 46:
				return "RSVP";
			case 47:
				return "GRE";
			case 50:
				return "IPSEC-ESP";
			case 51:
				return "IPSEC-AH";
			case 57:
				return "SKIP";
			case 58:
				return "IPV6-ICMP";
			case 59:
				return "IPV6-NONXT";
			case 60:
				return "IPV6-OPTS";
			case 73:
				return "RSPF CPHB";
			case 81:
				return "VMTP";
			case 88:
				return "EIGRP";
			case 89:
				return "OSPFIGP";
			case 93:
				return "AX.25";
			case 94:
				return "IPIP";
			case 97:
				return "ETHERIP";
			case 98:
				return "ENCAP";
			case 103:
				return "PIM";
			case 108:
				return "IPCOMP";
			case 112:
				return "VRRP";
			case 115:
				return "L2TP";
			case 124:
				return "ISIS";
			case 132:
				return "SCTP";
			case 133:
				return "FC";
		}
		
		return Integer.toString(nProtocol);
	}

	/**
	 * The order of the checks decides the outcome. Undefined and ISO control characters are
	 * rejected first. Any Unicode letter or digit, for example 'é' or '٣', is then accepted before
	 * the punctuation rules are reached.
	 */
	public static final boolean isAllowed(char ch)
	{

		// Criteria: Disallow undefined characters
		if(!Character.isDefined(ch)) 
			return false;

		// Criteria: Disallow control characters
		if(Character.isISOControl(ch)) 
			return false;
		
		if(Character.isLetterOrDigit(ch)) 
			return true;

		// Criteria: Disallow the back-slash character ever.
		if(ch == '\\') {
			return false;
		}

		// Criteria: Allow the single quote character.
		if(ch == '\'') 
			return true;
		
		// Criteria: For the remaining characters restrict them to this small set of safe characters.
		switch(ch)
		{							 
			case ' ':
			case '@':
			case '!':
			case '$':
			case '&':
			case '\'':
			case '?':
			case '/':
			case ',':
			case ';':
			case '+':
			case '-':
			case '.':
			case '(':
			case ')':
			case '_':
			case '#':
			case ':':
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * Adding 256 to a negative value undoes sign extension from a byte, so -128 becomes 128 and
	 * yields "NetFlow 10".
	 */
	public static String toStringExporterVersion(int version)
	{
		int FLOWVERS_V9_CUSTOMER_DEFINED_BASE = 42;
		int FLOWVERS_V10_CUSTOMER_DEFINED_BASE = 128;

		if(version < 0) version += 256;
	      
		switch(version)
		{
			case 1: return "NetFlow " + version;
			case 5: return "NetFlow " + version;
			case 9: return "NetFlow " + version;
			case 10: return "NetFlow " + version;
			case 16: return "SFlow " + "?";
			case 18: return "SFlow " + "2";
			case 20: return "SFlow " + "4";
			case 21: return "SFlow " + "5";
			case 41:  return "ASA/NSEL";
			case 42:  return "ASA/NSEL " + "2";
			case 128: return "NetFlow 10";
		}

		// Values strictly between 42 and 128 are reported relative to 42. For example, 50 gives
		// "V9 Custom 8".
		if(version > FLOWVERS_V9_CUSTOMER_DEFINED_BASE && version < FLOWVERS_V10_CUSTOMER_DEFINED_BASE)
			return "V9 Custom " + (version - FLOWVERS_V9_CUSTOMER_DEFINED_BASE);
		
		// Values from 129 to 255 are reported relative to 128. For example, 200 gives "V10 Custom
		// 72".
		if(version > FLOWVERS_V10_CUSTOMER_DEFINED_BASE && version <= 255)
			return "V10 Custom " + (version - FLOWVERS_V10_CUSTOMER_DEFINED_BASE);
		
		// Anything left over, such as 2 or 300, is shown as "- (2)" or "- (300)".
		return "- (" + version + ")";
	}
	
}
