package com.elratia.intermapper.flows;

import java.awt.Color;

public class ProtocolDistributionData{

	private int m_protocol;
	private int m_port;
	private long m_total_bytes;
	private int m_percentage;
	private int m_reserved;
	/**
	 * Null until setColor is called, so getColor returns null before then.
	 */
	private LegendColor m_color;
	
	/***
	 * Constructor
	 * @param proto	Protocol value
	 * @param port	Port value
	 * @param total	total number of bytes this protocol accounted for
	 * @param percent percent of total bytes for all protocols
	 * @param packets	total packets
	 * @param flows		total flows
	 */
	public ProtocolDistributionData(int proto, int port, long total, int percent,
			long packets, long flows) {
		m_protocol = proto;
		m_port = port;
		m_total_bytes = total;
		m_percentage = percent;
	}
	
	public Color getColor(){
	    return m_color;
	}
	
	public void setColor(int r, int g, int b){
	    m_color = new LegendColor(r,g,b);
	}

	/***
	 * Returns the percentage associated with this protocol
	 */
	public int getPercentage(){
		return m_percentage;
	}
	
	/**
	 * Pipe-separated with a trailing pipe, e.g. TCP port 80, 1024 bytes, 50% gives
	 * "6|80|1024|50|".
	 */
	@Override
	public String toString() {
		return new String(
							m_protocol + "|" + 
							m_port	+ "|" +
							m_total_bytes + "|" +
							m_percentage + "|");
	}
	
	public int getReserved(){
		return m_reserved;
	}
	
	public long getTotalBytes(){
		return m_total_bytes;
	}
	
	public int getPort(){
		return m_port;
	}
	/**
	 * Port 0 means no port, so the protocol name is shown instead, e.g. protocol 1 gives "ICMP".
	 */
	public String getPortName(){
		if(getPort()!=0){
			return Integer.toString(getPort());
		}
		else
			return Protocol.toStringProtocol(getProtocol());
	}
	public int getProtocol(){
		return m_protocol;
	}
	
	/** Only IP (0), TCP (6) and UDP (17) carry a port. */
	public boolean shouldHavePort(){
		if ((m_protocol==0) ||
			(m_protocol==6) ||
			(m_protocol==17))
			return true;
		else
			return false;
	}
		
}
