/*
 * Holds the summary of one flow exporter (its address, version, accept state, report dates and
 * flow totals) together with a list of per-interface entries for display as expandable table rows.
 * addInterface sends interface 0 to the exporter's own totals and tag, and adds or updates any
 * other number in the list, which it re-sorts by interface number after each call. The row-count
 * methods and the position-based accessors share one numbering: position 0 is the exporter row
 * itself and positions 1..n are the interfaces in ascending number order. Version codes are
 * checked by isSFlow and isASA, and getExporterIdString combines address and version into one
 * label.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class ExporterListData
{
    private int m_type;
    private int m_accept;
    private InetAddress m_exporter_id;
    private InetAddress m_destination = null;
    private String m_commString = null;
    private short m_version;
    private Date m_first_report;
    private Date m_lastReport;
    private int m_totalFlows;
    private int m_flowavg;
    private int m_iface;
    private String m_tag;
    /**
     * Display state only; getNumRows reads it to decide whether the interface rows are counted.
     */
    private boolean m_isExpanded = false;

    private int m_desiredRate = 0;
    private int m_actualRate = 0;

    public static final int ACCEPT_YES = 0;
    public static final int ACCEPT_NO = 1;
    public static final int ACCEPT_SAMPLE = 2;

    /**
     * Kept sorted by ascending interface number; addInterface never stores interface 0 here.
     */
    private Vector<InterfaceListData> interfaces = null;

    public ExporterListData(int type, int accept, InetAddress exporter_id, short version, Date first_report, Date last_report, int total_flows, int flowavg, int iface, String tag)
    {
        interfaces = new Vector<InterfaceListData>();
        m_type = type;
        m_accept = accept;
        m_exporter_id = exporter_id;
        m_version = version;
        m_first_report = first_report;
        m_lastReport = last_report;
        m_totalFlows = total_flows;
        m_flowavg = flowavg;
        m_iface = iface;
        m_tag = tag;
    }

    /**
     * Tags passed here are stored as given, without the sanitizing and length limit applied by
     * setTag and setInterfaceTag.
     */
    public void addInterface(int total_flows, int flowavg, int iface, String tag)
    {
        // Interface 0 stands for the exporter as a whole, so its counters overwrite this object's
        // totals rather than adding a list entry.
        if (iface == 0)
        {
            m_totalFlows = total_flows;
            m_flowavg = flowavg;
            m_tag = new String(tag);
        } else
        {
            // An existing entry with the same number is updated in place, so the list holds at
            // most one entry per interface number when filled through this method.
            InterfaceListData ild = getInterfaceByNumber(iface);
            if (ild == null)
            {
                interfaces.add(new InterfaceListData(total_flows, flowavg, iface, tag));
            } else
            {
                ild.setTag(tag);
                ild.setTotalFlows(total_flows);
                ild.setFlowAvg(flowavg);
            }
        }

        // Sorting after every insert keeps positions used by getInterfaceByOrder in number order,
        // e.g. adding 7 then 3 gives position 1 = interface 3, position 2 = interface 7.
        sortInterfaces();
    }

    public void sortInterfaces()
    {
        if (null == interfaces)
            return;
        if (interfaces.size() < 2)
            return;
        // Ascending by interface number; comparing with < and > avoids the overflow a
        // subtraction-based compare could hit on extreme values.
        Collections.sort(interfaces, new Comparator<InterfaceListData>()
        {
            @Override
            public int compare(InterfaceListData o1, InterfaceListData o2)
            {
                if (o1.getInterfaceNumber() < o2.getInterfaceNumber())
                    return -1;
                if (o1.getInterfaceNumber() > o2.getInterfaceNumber())
                    return 1;
                return 0;
            }
        });

    }

    /**
     * Pipe-separated as type|accept|address|version|first report|last report|total flows|flow
     * average; destination, tag and interfaces are not included.
     */
    public String toString()
    {
        String s = new String(m_type + "|" + m_accept + "|" + m_exporter_id.getHostAddress() + "|" + m_version + "|" + m_first_report.toString() + "|" + m_lastReport.toString() + "|" + m_totalFlows + "|" + m_flowavg);
        return s;
    }

    public boolean isExpanded()
    {
        return m_isExpanded;
    }

    public void expand(boolean expand)
    {
        m_isExpanded = expand;
    }

    /**
     * A collapsed exporter takes one row; expanded, it takes one plus one per interface, e.g. 3
     * interfaces give 4 rows.
     */
    public int getNumRows()
    {
        if (m_isExpanded == false)
        {
            // We're not expanded
            return 1;
        } else
        {
            // We're expanded: one row for the exporter plus one per interface
            if (interfaces == null)
                return 1;
            return (1 + interfaces.size());
        }
    }

    /**
     * Same count as getNumRows(), but for the caller's expanded flag instead of the stored one, so
     * a row count can be computed for either state.
     */
    public int getNumRows(boolean isExpanded)
    {
        if (isExpanded == false)
        {
            // We're not expanded
            return 1;
        } else
        {
            // We're expanded: one row for the exporter plus one per interface
            if (interfaces == null)
                return 1;
            return (1 + interfaces.size());
        }
    }

    public int countInterfaces()
    {
        if (interfaces == null)
            return 0;
        return interfaces.size();
    }

    public int getAccept()
    {
        return m_accept;
    }

    public synchronized InetAddress getExporterId()
    {
        return m_exporter_id;
    }

    public Date getFirstReport()
    {
        return m_first_report;
    }

    public int getFlowAvg()
    {
        return m_flowavg;
    }

    public void setFlowAvg(int flowAvg)
    {
        m_flowavg = flowAvg;
    }

    public int getNumInterfaces()
    {
        if (interfaces == null)
            return 0;
        return interfaces.size();
    }

    public int getInterface()
    {
        return m_iface;
    }

    public Date getLastReport()
    {
        return m_lastReport;
    }

    public void setLastReport(Date lastReport)
    {
        m_lastReport = lastReport;
    }

    public int getTotalFlows()
    {
        return m_totalFlows;
    }

    public void setTotalFlows(int totalFlows)
    {
        m_totalFlows = totalFlows;
    }

    public int getType()
    {
        return m_type;
    }

    public short getVersion()
    {
        return m_version;
    }

    /**
     * The cast keeps only the low 16 bits, so an int outside the short range wraps, e.g. 65541
     * becomes 5.
     */
    public void setVersion(int ver)
    {
        m_version = (short) ver;
    }

    /**
     * Stores 1 for true and 0 for false, the encoding getAccepted reads back.
     */
    public void setAccept(boolean b)
    {
        if (b)
            m_accept = 1;
        else
            m_accept = 0;
    }

    /**
     * True only when the stored value is exactly 1; any other value, including 2, reads as false.
     */
    public boolean getAccepted()
    {
        if (m_accept == 1)
            return true;
        return false;
    }

    public String toStringVersion()
    {
        return StringRoutines.toStringExporterVersion(m_version);
    }

    public int getDesiredRate()
    {
        return m_desiredRate;
    }

    public int getActualRate()
    {
        return m_actualRate;
    }

    /**
     * A negative argument leaves that rate unchanged, e.g. setRates(-1, 50) updates only the
     * actual rate.
     */
    public void setRates(int desired, int actual)
    {
        if (desired > -1)
            m_desiredRate = desired;
        if (actual > -1)
            m_actualRate = actual;
    }

    /**
     * Never returns null, so callers can display the result directly.
     */
    public String getTag()
    {
        if (m_tag == null)
            return "";
        return m_tag;
    }

    /**
     * The input is sanitized first, then anything longer than 100 characters is cut to its first
     * 99; a null result from Sanitize is stored as is.
     */
    public void setTag(String s)
    {
        String tag = StringRoutines.Sanitize(s);
        if (tag != null && tag.length() > 100)
            m_tag = new String(tag.substring(0, 99));
        else
            m_tag = tag;
    }

    public boolean hasInterface(int iface)
    {
        if (interfaces == null)
            return false;

        if (interfaces.size() < 1)
            return false;

        Enumeration<InterfaceListData> e = interfaces.elements();
        while (e.hasMoreElements())
        {
            InterfaceListData i = e.nextElement();
            if (i.getInterfaceNumber() == iface)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Linear search by interface number, not by position; returns null when the list is empty or
     * has no match.
     */
    public InterfaceListData getInterfaceByNumber(int iface)
    {
        if (interfaces == null)
            return null;

        if (interfaces.size() < 1)
            return null;

        Enumeration<InterfaceListData> e = interfaces.elements();
        while (e.hasMoreElements())
        {
            InterfaceListData i = e.nextElement();
            if (i.getInterfaceNumber() == iface)
            {
                return i;
            }
        }

        return null;
    }

    /**
     * Positions are 1-based because position 0 is the exporter row; 0 or a position past the end
     * yields null, e.g. with 2 interfaces, positions 1 and 2 return entries and 3 returns null.
     */
    InterfaceListData getInterfaceByOrder(int index)
    {

        if (interfaces == null)
            return null;
        if (index == 0)
            return null;

        if (interfaces.size() < index)
            return null;

        return interfaces.elementAt(index - 1);
    }

    public int getInterfaceTotalFlows(int num)
    {
        InterfaceListData iface = getInterfaceByOrder(num);
        if (iface == null)
            return 0;
        return iface.getTotalFlows();
    }

    public int getInterfaceNumber(int num)
    {
        InterfaceListData iface = getInterfaceByOrder(num);
        if (iface == null)
            return -1;
        return iface.getInterfaceNumber();
    }

    /**
     * The return type is Object, so both the -1 fallback and the average are boxed as Integer.
     */
    public Object getInterfaceFlowAvg(int num)
    {
        InterfaceListData iface = getInterfaceByOrder(num);
        if (iface == null)
            return -1;
        return iface.getFlowAvg();
    }

    /**
     * Unlike setTag, the length limit is applied before sanitizing, so the stored tag is at most
     * 99 characters only if Sanitize does not lengthen it.
     */
    public void setInterfaceTag(int num, String newTag)
    {
        InterfaceListData iface = getInterfaceByOrder(num);
        if (iface == null)
            return;
        String tag;
        if (newTag != null && newTag.length() > 100)
            tag = new String(newTag.substring(0, 99));
        else
            tag = newTag;
        iface.setTag(StringRoutines.Sanitize(tag));
    }

    public String getInterfaceTag(int num)
    {
        InterfaceListData iface = getInterfaceByOrder(num);
        if (iface == null)
            return "";
        return iface.getTag();
    }

    public synchronized String getExporterIdString()
    {
        if (m_exporter_id != null)
        {
            return new String(m_exporter_id.getHostAddress() + ":" + m_version);
        } else
        {
            return NSStrings.get("NULL EXPORTER", "default", "");
        }
    }

    public void addDestination(InetAddress dest_id)
    {
        m_destination = dest_id;
    }

    public InetAddress getDestination()
    {
        return m_destination;
    }

    public void setCommString(String cs)
    {
        m_commString = cs;
    }

    public String getCommString()
    {
        return m_commString;
    }

    /**
     * True only for version codes 16 through 21; every other code, including those used by isASA,
     * returns false.
     */
    public boolean isSFlow()
    {
        switch (m_version)
        {
            case 0x0010: // 16
            case 0x0011: // 17
            case 0x0012: // 18
            case 0x0013: // 19
            case 0x0014: // 20
            case 0x0015: // 21
                return true; 
            default:
                return false;
        }
    }
    
    /**
     * True only for version code 41.
     */
    public boolean isASA()
    {
        if (m_version == 41)
        {                       
            return true;
        }
            
        return false;
    }
    
    
}
