/*
 * Holds one flow session between a client and a server as reported by an exporter: the addresses,
 * ports, VLANs, interfaces, protocol, packet and byte counters for each direction, and the start
 * and last-update times. The constructor sets every value, and afterwards only the two overlap
 * flags can change. The rate getters divide the counters by the span from getSessionMS. The string
 * helpers format the two times and pass protocol and exporter-version codes to StringRoutines.
 */
package com.elratia.intermapper.flows;

import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SessionData {
	private InetAddress m_exporterIP;
	private InetAddress m_clientIP;
	private int m_clientPort;
	private int m_VLANin;
	private InetAddress m_serverIP;
	private int m_serverPort;
	private int m_VLANout;
	private int m_proto;
	private int m_state;

	private long m_clientPkt;
	private long m_clientBytes;

	private long m_serverPkt;
	private long m_serverBytes;

	private Date m_startTime;
	private Date m_lastUpdate;
	private int m_in_interface;
	private int m_out_interface;
	private int m_exporterVersion;
	/**
	 * Both flags start false and change only through setOverlapStart and setOverlapEnd; this class
	 * never reads them for its own logic.
	 */
	private boolean startOverlap = false;
	private boolean updateOverlap = false;

	public InetAddress getExporterIP() {
		return m_exporterIP;
	}

	public InetAddress getClientIP() {
		return m_clientIP;
	}

	public int getClientPort() {
		return m_clientPort;
	}

	public InetAddress getServerIP() {
		return m_serverIP;
	}

	public int getServerPort() {
		return m_serverPort;
	}

	public int getProto() {
		return m_proto;
	}

	public int getState() {
		return m_state;
	}

	public long getClientPkts() {
		return m_clientPkt;
	}

	public long getClientBytes() {
		return m_clientBytes;
	}

	public long getServerPkts() {
		return m_serverPkt;
	}

	public long getServerBytes() {
		return m_serverBytes;
	}

	/**
	 * Converts the session span to seconds as a double and divides by it. If the span is zero or
	 * negative, the raw count is returned instead. For example, 500 packets over 2500 ms gives
	 * 200.0, while equal start and update times give 500.0.
	 */
	public double getServerPktsPerSec() {
		long ms = getSessionMS();
		double sec = (ms / 1000.0);
		if (sec > 0)
			return ((double) getServerPkts()) / sec;

		return getServerPkts();
	}

	/**
	 * Same rule as getServerPktsPerSec, applied to the client packet count.
	 */
	public double getClientPktsPerSec() {
		long ms = getSessionMS();
		double sec = (ms / 1000.0);
		if (sec > 0)
			return ((double) getClientPkts()) / sec;

		return getClientPkts();
	}

	/**
	 * Same rule as getServerPktsPerSec, applied to server bytes.
	 */
	public double getServerBytesPerSec() {
		long ms = getSessionMS();
		double sec = (ms / 1000.0);
		if (sec > 0)
			return ((double) getServerBytes()) / sec;
		return getServerBytes();
	}

	/**
	 * Same rule as getServerPktsPerSec, applied to client bytes.
	 */
	public double getClientBytesPerSec() {
		long ms = getSessionMS();
		double sec = (ms / 1000.0);
		if (sec > 0)
			return ((double) getClientBytes()) / sec;
		return getClientBytes();
	}

	public Date getStartTime() {
		return m_startTime;
	}
	
	public Date getLastUpdate() {
		return m_lastUpdate;
	}
	
	public int getInputInterface() {
		return m_in_interface;
	}
	
	public int getOutputInterface() {
		return m_out_interface;
	}
	
	public int getInVLAN() {
		return m_VLANin;
	}
	
	/**
	 * Needs both dates to be non-null. The result is negative when lastUpdate is earlier than
	 * startTime, and the rate getters then fall back to the raw counts.
	 */
	public long getSessionMS() {		
		return m_lastUpdate.getTime() - m_startTime.getTime();
	}

	/**
	 * Stores the Date and InetAddress references as given, without copying them. The version is
	 * read only by toStringExporterVersion.
	 */
	public SessionData(InetAddress exporterIP, InetAddress clientIP,
			int clientPort,int VLANin, InetAddress serverIP, int serverPort,int VLANout,
			int proto, long clientPkt, long clientBytes, long serverPkt,
			long serverBytes, Date startTime, Date lastUpdate, int iface, int oface, int version) {

		m_exporterIP = exporterIP;
		m_clientIP = clientIP;
		m_clientPort = clientPort;
		m_VLANin = VLANin;
		m_serverIP = serverIP;
		m_serverPort = serverPort;
		m_VLANout=VLANout;
		m_proto = proto;            
		m_clientPkt = clientPkt;
		m_clientBytes = clientBytes;
		m_serverPkt = serverPkt;
		m_serverBytes = serverBytes;
		m_startTime = startTime;
		m_lastUpdate = lastUpdate;
		m_in_interface = iface;
		m_out_interface = oface;
		m_exporterVersion = version;
	}

	/**
	 * Leaves out the VLANs, interfaces and version. A ':' separates the exporter address from the
	 * client address. A null address or date throws here.
	 */
	public String toString() {
		String s = "";
		s += m_exporterIP.getHostAddress() + ":" + m_clientIP.getHostAddress()
				+ ":" + m_clientPort + " " + m_serverIP.getHostAddress() + ":"
				+ m_serverPort + " " + m_proto + " " + m_clientPkt + " "
				+ m_clientBytes + " " + m_serverPkt + " " + m_serverBytes
				+ " " + m_startTime.toString() + " "
				+ m_lastUpdate.toString();
		return s;
	}
	public String toStringProto() {
		return StringRoutines.toStringProtocol(m_proto);
	}
	
	String toStringExporterVersion() {
		return StringRoutines.toStringExporterVersion(m_exporterVersion);
	}

	
	/**
	 * Takes the date part from the locale's short date format and adds the time from the calendar
	 * in the default time zone. The time is a zero-padded 24-hour clock with milliseconds, for
	 * example " 14:05:09.007".
	 */
	private String toStringTime(Date d) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(d);
		
		DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT);
		String out = f.format(d);
		
		java.util.Formatter tf = new java.util.Formatter();
		tf.format(" %02d:%02d:%02d.%03d",cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND),cal.get(Calendar.MILLISECOND));
		
		out += tf;
		
		return out;
	}
	
	String toStringStartTime() {
		
		return toStringTime(m_startTime);
	}


	String toStringUpdateTime() {
		return toStringTime(m_lastUpdate);
	}

	public void setOverlapStart(boolean after) {
		startOverlap = after;
	}
	
	public void setOverlapEnd(boolean before){
		updateOverlap = before;
	}
	
	public boolean isOverlapStart(){
		return startOverlap;
	}
	
	public boolean isOverlapEnd(){
		return updateOverlap;
	}
	
	public int getOutVLAN() {
		return m_VLANout;
	}
}
