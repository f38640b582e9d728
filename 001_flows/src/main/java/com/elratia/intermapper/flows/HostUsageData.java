/*
 * Immutable record of one host's traffic totals (total, received, sent, client and server bytes,
 * plus packets, flows and a percentage), set once by the constructor and read through getters. The
 * only value set after construction is the legend color assigned by setColor.
 */
package com.elratia.intermapper.flows;

import java.awt.Color;
import java.net.InetAddress;

public class HostUsageData
{
    private int m_type;
    private int m_reserved;
    private InetAddress m_address;
    private long m_total_bytes;
    private int m_percentage;
    private long m_recv_bytes;
    private long m_sent_bytes;
    private long m_server_bytes;
    private long m_client_bytes;
    /**
     * Stays null until setColor is called, so getColor returns null for a host with no assigned
     * color.
     */
    private LegendColor m_color;

    private long m_packets;
    private long m_flows;

    public HostUsageData(
            int type
            , InetAddress ip
            , long total
            , int percent
            , long recv
            , long sent
            , long client
            , long server
            , long packets
            , long flows
            )
    {
        m_type = type;
        m_address = ip;
        m_total_bytes = total;
        m_percentage = percent;
        m_recv_bytes = recv;
        m_sent_bytes = sent;
        m_client_bytes = client;
        m_server_bytes = server;

        m_packets = packets;
        m_flows = flows;
    }

    /**
     * LegendColor is returned as a java.awt.Color, so callers get only the Color interface.
     */
    public Color getColor()
    {
        return m_color;
    }

    public void setColor(int r, int g, int b)
    {
        // Each call replaces the previous color with a new object.
        m_color = new LegendColor(r, g, b);
    }

    public InetAddress getHostAddress()
    {
        return m_address;
    }

    public long getClientBytes()
    {
        return m_client_bytes;
    }

    public int getPercentage()
    {
        return m_percentage;
    }

    public long getPackets() {
        return m_packets;
    }
    
    public long getFlows() {
        return m_flows;
    }
    
    public long getRecvBytes()
    {
        return m_recv_bytes;
    }

    public int getReserved()
    {
        return m_reserved;
    }

    public long getSentBytes()
    {
        return m_sent_bytes;
    }

    public long getServerBytes()
    {
        return m_server_bytes;
    }

    public long getTotalBytes()
    {
        return m_total_bytes;
    }

    public int getType()
    {
        return m_type;
    }

    /**
     * Pipe-separated as type|address|total|percentage|received|sent|client|server; packets, flows,
     * the reserved value and the color are not included.
     */
    public String toString()
    {
        return new String  (
                m_type
                + "|" + m_address.getHostAddress()
                + "|" + m_total_bytes
                + "|" + m_percentage
                + "|" + m_recv_bytes
                + "|" + m_sent_bytes
                + "|" + m_client_bytes
                + "|" + m_server_bytes
                );
    }
}
