/*
 * Holds one VLAN's traffic totals (bytes, percent, packets, flows) with a legend color set
 * afterwards, and formats a one-line label; VLAN number -1 marks an aggregate entry for other
 * VLANs.
 */
package com.elratia.intermapper.flows.vlan;

import com.elratia.intermapper.flows.LegendColor;
import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Color;

public class VlanData {

	/**
	 * Stays -1 only when the constructor is passed -1, which marks the aggregate row.
	 */
	private short m_vlan = -1;
	private long m_totalBytes;
	private int m_percentTotal;
	private long m_totalPackets;
	private long m_totalFlows;
	private LegendColor m_color;

	public VlanData(short number, long totalbytes, int percent, long totalPackets, long totalFlows) {
		m_vlan = number;
		m_totalBytes = totalbytes;
		m_percentTotal = percent;
		m_totalPackets = totalPackets;
		m_totalFlows = totalFlows;
	}


	//getters
	public short getNumber() { 
		return m_vlan;
	}
	public long getTotalBytes(){
		return m_totalBytes;
	}
	public int getPercent(){
		return m_percentTotal;
	}
	public long getTotalPackets() {
		return m_totalPackets;
	}
	public long getTotalFlows(){
		return m_totalFlows;
	}  
	/**
	 * Null until setColor has been called.
	 */
	public Color getColor() {
		return m_color;
	}
	
	//Setters
	public void setColor(int r, int g, int b) {
		// If LegendColor rejects the components by throwing, black (0, 0, 0) is stored instead.
		try {
			m_color = new LegendColor(r, g, b);
		}
		catch (Exception e) {
			m_color = new LegendColor(0, 0, 0);
		}
	}
	
	public String toString(){
		// The aggregate row has no single VLAN number, so its label omits it.
		if(m_vlan == -1){
			return new String(NSStrings.get("Other VLAN numbers", "default", "" ) + ": " + m_totalBytes + " B (" + m_percentTotal + "%)");
		}
		else {
			return new String(NSStrings.get("VLAN", "default", "" ) + ": " + m_vlan  + ": " + m_totalBytes + " B (" + m_percentTotal + "%)");
		}
	}
}
