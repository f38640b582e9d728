/*
 * Formats an InetAddress as text, classifies its family and orders addresses, either through a
 * wrapped address or through static helpers. toString converts the signed bytes to 0–255 and lets
 * getType choose the form: a dotted quad for IPv4 and for IPv4-mapped IPv6 (taken from the last
 * four bytes), or colon hex for IPv6. A null address, or a family getType does not recognise,
 * gives the NSStrings "UNKNOWN" text.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.net.InetAddress;

public class InetAddress2 {
	InetAddress2() {
		m_addr = null;
	}

	InetAddress2(InetAddress addr) {
		m_addr = addr;
	}

	public InetAddress m_addr = null;

	@Override
	public String toString() {
		return toString(m_addr);
	}

	public static String toString(InetAddress addr) {
		String S = new String("");
		if (addr == null)
			return NSStrings.get("UNKNOWN", "default", "");

		byte[] ipb = addr.getAddress();
		int[] ip = new int[ipb.length];
		for (int i = 0; i < ipb.length; i++) {
			if (ipb[i] < 0) {
				ip[i] = ((int) ipb[i]) + 256;
			} else {
				ip[i] = (int) ipb[i];
			}
		}
		switch (getType(addr)) {
		case 4:
			S = new String(ip[0] + "." + ip[1] + "." + ip[2] + "." + ip[3]);
			break;
		case 6:
			// the first run of zero groups is collapsed to "::"
			int skippingZeros = 0;
			for (int i = 0; i < 16; i += 2) {
				int s = (int) ip[i];
				s <<= 8;
				s += (int) ip[i + 1];
				if (s == 0 && skippingZeros == 0 && i < 14) {
					if (i == 0)
						S += ":";
					skippingZeros = 1;
				}
				if (s != 0 && skippingZeros == 1) {
					S += ":";
					skippingZeros = 2;
				}
				if (skippingZeros == 1)
					continue;
				if (i < 14) {
					S += Integer.toHexString(s);
					S += ":";
				} else
					S += Integer.toHexString(s);
			}
			if (skippingZeros == 1)
				S += ":";
			break;
		case 46:
			S = new String(ip[12] + "." + ip[13] + "." + ip[14] + "." + ip[15]);
			break;
		default:

			S = NSStrings.get("UNKNOWN", "default", "");
		}
		return S;
	}

	public int getType() {
		return getType(m_addr);
	}

	/**
	 * Orders addresses for sorting: the shorter family (IPv4) first, then byte by byte, unsigned.
	 */
	public static int compare(InetAddress a1, InetAddress a2) {
		byte[] b1 = a1.getAddress();
		byte[] b2 = a2.getAddress();
		if (b1.length != b2.length)
			return b1.length < b2.length ? -1 : 1;
		for (int i = 0; i < b1.length; i++) {
			// Masking treats each byte as unsigned, so 0x80 sorts above 0x7F.
			int x = b1[i] & 0xFF, y = b2[i] & 0xFF;
			if (x != y)
				return x < y ? -1 : 1;
		}
		return 0;
	}

	// 4 = IPv4, 6 = IPv6, 46 = IPv4-mapped IPv6, 0 = unknown
	public static int getType(InetAddress addr) {
		if (addr == null)
			return 0;

		byte[] ip = addr.getAddress();
		if (ip.length == 4)
			return 4;
		if (ip.length == 16) {
			for (int i = 0; i < 10; i++) {
				if (ip[i] != 0)
					return 6;
			}
			// Mapped form: ten zero bytes followed by 0xFF 0xFF, which are -1 as signed Java
			// bytes.
			if (ip[10] == -1 && ip[11] == -1)
				return 46;
			return 6;
		}

		return 0;
	}
}
