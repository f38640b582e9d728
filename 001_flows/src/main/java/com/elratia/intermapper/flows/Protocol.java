/*
 * Maps IP protocol numbers to short upper-case names and back; numbers without a name are rendered
 * as "PR" plus the number, or as the bare number. toIntProtocol finds a number by scanning 0 to
 * 255 through toStringProtocol, so the two directions stay consistent and a name such as "PR200"
 * parses back to its number.
 */
package com.elratia.intermapper.flows;

public class Protocol {

	/**
	 * Case-insensitive reverse lookup that returns -1 when nothing in 0–255 matches. For example,
	 * "tcp" gives 6 and "PR200" gives 200, but "200" and "PR6" give -1, because the scan compares
	 * only the non-raw names. A null argument throws NullPointerException on the first comparison.
	 */
	static public int toIntProtocol(String protocol) {
		//iterate from 0 to 255 and compare
		for (int i = 0 ; i <= 255; i++) {
			String tmp  = toStringProtocol(i, false);
			if (protocol.equalsIgnoreCase(tmp)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * '!' characters become spaces before trimming, so a leading negation such as "!udp" still
	 * counts as a protocol.
	 */
	static public boolean isProtocol(String inString) {
		inString = inString.replace('!', ' ');
		inString=inString.trim();
		if (toIntProtocol(inString) < 0) {
			return false;
		}
		return true;
	}
	
	public static String toStringProtocol(int protocol) {
		return toStringProtocol(protocol, false);
	}
	
	/**
	 * rawDisplay affects only numbers without a name: 200 gives "PR200" normally and "200" raw,
	 * while 17 gives "UDP" either way. Negative numbers fall to the default branch too, so -1
	 * gives "PR-1".
	 */
	public static String toStringProtocol(int protocol,
			boolean rawDisplay) {
		String retVal = "";
		switch (protocol) {
		case 0: {
			retVal = "IP";
			break;
		}
		case 1: {
			retVal = "ICMP";
			break;
		}
		case 2: {
			retVal = "IGMP";
			break;
		}
		case 3: {
			retVal = "GGP";
			break;
		}
		case 4: {
			retVal = "IP-ENCAP";
			break;
		}
		case 5: {
			retVal = "ST";
			break;
		}
		case 6: {
			retVal = "TCP";
			break;
		}
		case 7: {
			retVal = "CBT";
			break;
		}
		case 8: {
			retVal = "EGP";
			break;
		}
		case 9: {
			retVal = "IGP";
			break;
		}
		case 12: {
			retVal = "PUP";
			break;
		}
		case 17: {
			retVal = "UDP";
			break;
		}
		case 20: {
			retVal = "HMP";
			break;
		}
		case 22: {
			retVal = "XNS-IDP";
			break;
		}
		case 27: {
			retVal = "RDP";
			break;
		}
		case 29: {
			retVal = "ISO-TP4";
			break;
		}
		case 36: {
			retVal = "XTP";
			break;
		}
		case 37: {
			retVal = "DDP";
			break;
		}
		case 38: {
			retVal = "IDPR-CMTP";
			break;
		}
		case 41: {
			retVal = "IPV6";
			break;
		}
		case 43: {
			retVal = "IPV6-ROUTE";
			break;
		}
		case 44: {
			retVal = "IPV6-FRAG";
			break;
		}
		case 45: {
			retVal = "IDRP";
			break;
		}
		case 46: {
			retVal = "RSVP";
			break;
		}
		case 47: {
			retVal = "GRE";
			break;
		}
		case 50: {
			retVal = "IPSEC-ESP";
			break;
		}
		case 51: {
			retVal = "IPSEC-AH";
			break;
		}
		case 57: {
			retVal = "SKIP";
			break;
		}
		case 58: {
			retVal = "IPV6-ICMP";
			break;
		}
		case 59: {
			retVal = "IPV6-NONXT";
			break;
		}
		case 60: {
			retVal = "IPV6-OPTS";
			break;
		}
		case 73: {
			// This name contains a space, so toIntProtocol finds it only when the space is kept in
			// the query.
			retVal = "RSPF CPHB";
			break;
		}
		case 81: {
			retVal = "VMTP";
			break;
		}
		case 88: {
			retVal = "EIGRP";
			break;
		}
		case 89: {
			retVal = "OSPFIGP";
			break;
		}
		case 93: {
			retVal = "AX.25";
			break;
		}
		case 94: {
			retVal = "IPIP";
			break;
		}
		case 97: {
			retVal = "ETHERIP";
			break;
		}
		case 98: {
			retVal = "ENCAP";
			break;
		}
		case 103: {
			retVal = "PIM";
			break;
		}
		case 108: {
			retVal = "IPCOMP";
			break;
		}
		case 112: {
			retVal = "VRRP";
			break;
		}
		case 115: {
			retVal = "L2TP";
			break;
		}
		case 124: {
			retVal = "ISIS";
			break;
		}
		case 132: {
			retVal = "SCTP";
			break;
		}
		case 133: {
			retVal = "FC";
			break;
		}
		default: {
		    if(!rawDisplay)
			{
				retVal = "PR" + Integer.toString(protocol);
			}else{
			    retVal = Integer.toString(protocol);
			}
		}
		}
		return retVal;
	}
}
