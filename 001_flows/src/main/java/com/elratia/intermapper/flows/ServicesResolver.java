/*
 * Maps a port and protocol pair to a service name, caching the names added through addService in a
 * hashtable. When resolve misses, it asks the session link, if one is set, to resolve the pair and
 * returns "port/protocol" in the meantime.
 */
package com.elratia.intermapper.flows;

import java.util.Hashtable;

public class ServicesResolver {
	
	private static final int INITIAL_HASHTABLE_LENGTH = 1024;
	
	public ServicesResolver() {
		m_ports = new Hashtable<Integer, String>(INITIAL_HASHTABLE_LENGTH);	
	}
	
	public String resolve(int port, int proto) {
		String name = null;
		
		if (m_ports != null) {
			int portCode = port;
			// UDP (17) ports are keyed at port + 65536 and every other protocol at port + 131072,
			// so UDP 53 becomes 65589. Protocols other than UDP share one key range.
			if (proto == 17) {
				portCode += 65536;
			} else {
				portCode += 131072;
			}
			name = m_ports.get( new Integer(portCode));
		}
		
		if (name == null) {
			if (null != m_sessionComm) 
				{
				m_sessionComm.sendServiceResolve(port, proto);
				}	
			
			name =  port + "/" + StringRoutines.toStringProtocol(proto);
		}
		return name;
	}
	
	/**
	 * Keeps only the text before the first '/', so "domain/udp" is stored as "domain". It uses the
	 * same key scheme as resolve.
	 */
	public void addService(int port, int proto, String name) {
		

		// Remove everything beyond the / in the name, if it exists
		int pos = -1;
		if ( (pos = name.indexOf('/')) != -1) {
			name = new String((name.substring(0,pos)));
		}
		
		int portCode = port;
		if (proto == 17) {
			portCode += 65536;
		} else {
			portCode += 131072;
		}
		m_ports.put(portCode,name);
	}
	
	public void setSessionComm(SessionComm c)
	{
		m_sessionComm = c;
	}
	
	private Hashtable<Integer,String> m_ports = null;
	
	private SessionComm m_sessionComm = null;
}
