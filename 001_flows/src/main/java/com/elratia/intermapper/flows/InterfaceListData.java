/*
 * Holds the figures for one interface (total flows, a flow average, the interface number and a
 * tag). toString gives the NSStrings text for "Interface", a space and the interface number.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

public class InterfaceListData {
	public InterfaceListData(int total_flows, int flowavg, int iface, String tag) {
		m_total_flows = total_flows;
		m_flowavg = flowavg;
		m_iface = iface;
		m_tag = new String(tag);
	}

	public int getTotalFlows() {
		return m_total_flows;
	}

	public int getFlowAvg() {
		return m_flowavg;
	}

	public int getInterfaceNumber() {
		return m_iface;
	}

	/**
	 * tag must be non-null, because it is copied with new String.
	 */
	public void setTag(String tag) {
		m_tag = new String(tag);
	}

	public String getTag() {
		return m_tag;
	}

	@Override
	public String toString() {

		return NSStrings.get("Interface", "default", "") + " " + m_iface;

	}

	private int m_total_flows, m_flowavg, m_iface;

	public void setTotalFlows(int total_flows) {
		m_total_flows = total_flows;
	}

	public void setFlowAvg(int flowavg) {
		m_flowavg = flowavg;
	}

	private String m_tag;
}
