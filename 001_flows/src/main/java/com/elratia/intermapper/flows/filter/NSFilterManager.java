/*
 * Keeps an undo/redo history of flow filters: one current filter, a past stack for going back and
 * a future stack for going forward. Most edit methods first call copyFilter, which pushes the
 * current filter onto the past stack, makes a new object built from it the current one, and clears
 * the future stack; the edit then applies to that new current filter. goBack and goForward move
 * the current filter between the two stacks. When current is null, getCurrentFilter builds a fresh
 * filter and empty stacks, so calls after construction with null or after destroy still work.
 */
package com.elratia.intermapper.flows.filter;

import com.elratia.intermapper.flows.NSNavigationStatus;

import java.net.InetAddress;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Stack;

public class NSFilterManager {

    private NSFilterObject current;
    private Stack<NSFilterObject> pastStack;
    private int pastBuffer;

    private Stack<NSFilterObject> futureStack;
    private int futureBuffer;

    /**
     * Size limit for the history, set to 10; pushPast checks it against the past stack alone and
     * pushFuture against both stacks together.
     */
    private int totalStack;
    /**
     * Exporter count given to filters that have no exporter selected; it starts at -1 until
     * setNumExporters is called.
     */
    private int m_numEx;

    public NSFilterManager(NSFilterObject initialFilter) {
        // The stacks are created only when a starting filter is given; with null, the first
        // getCurrentFilter call creates them through newFilter.
        current = (initialFilter != null ? new NSFilterObject(initialFilter) : null);
        futureBuffer = 0;
        pastBuffer = 0;

        if (initialFilter == null) {
            futureStack = null;
            pastStack = null;
        } else {
            pastStack = new Stack<NSFilterObject>();
            futureStack = new Stack<NSFilterObject>();
        }

        totalStack = 10;
        m_numEx = -1;
    }

    public NSFilterManager() {
        this(null);
    }

    /**
     * Clears and drops every filter; the next getCurrentFilter call starts over with an empty
     * history.
     */
    public void destroy() {
        if (current != null) {
            current.clear();
            current = null;
        }

        if (pastStack != null) {
            pastStack.clear();
            pastStack = null;
            pastBuffer = 0;
        }

        if (futureStack != null) {
            futureStack.clear();
            futureStack = null;
            futureBuffer = 0;
        }
    }

    public NSFilterObject getCurrentFilter() {
        if (current == null)
            newFilter();
        return current;
    }

    /**
     * Replaces both stacks with empty ones, so any earlier history is lost.
     */
    public void newFilter() {
        current = new NSFilterObject();
        current.setExporterNum(m_numEx);
        pastStack = new Stack<NSFilterObject>();
        futureStack = new Stack<NSFilterObject>();
    }

    private void pushPast(NSFilterObject filter) {
        // Stack index 0 is the bottom, so remove(0) drops the oldest entry: with 10 past filters,
        // pushing an eleventh clears the first one and the size stays 10.
        if (pastStack.size() >= totalStack && pastStack.size() > 0) {
            NSFilterObject oldTree = pastStack.remove(0);
            oldTree.clear();
            oldTree = null;
        }

        pastStack.push(filter);
    }

    private void pushFuture(NSFilterObject filter) {
        // Here the bottom of the future stack is the filter farthest forward. With 7 past and 3
        // future filters, the next push evicts that entry first; an empty future stack is never
        // trimmed.
        if ((pastStack.size() + futureStack.size()) >= totalStack && futureStack.size() > 0) {
            NSFilterObject old = futureStack.remove(0);
            old.clear();
            old = null;
        }

        futureStack.push(filter);
    }

    public boolean goBack() {
        if (pastStack == null || pastStack.empty())
            return false;

        // The filter taken from the past becomes current, and the one it replaces goes onto the
        // future stack so goForward can return to it.
        NSFilterObject filterBuffer = pastStack.pop();
        pastBuffer--;
        pushFuture(current);
        futureBuffer++;
        current = filterBuffer;

        return true;
    }

    public boolean goForward() {
        if (futureStack == null || futureStack.empty())
            return false;

        NSFilterObject filterBuffer = futureStack.pop();
        pushPast(current);
        current = filterBuffer;

        // The result tells whether another forward step remains, not whether this one moved: with
        // one future filter, the move happens and false is returned.
        if (futureStack.empty())
            return false;
        return true;
    }

    public boolean backBufferNotEmpty() {
        return pastStack != null && !(pastStack.empty());
    }

    public boolean forwardBufferNotEmpty() {
        return futureStack != null && !(futureStack.empty());
    }

    public boolean copyFilter() {
        // SWAP CURRENT INTO STACK
        // COPY CURRENT INTO NEW CURRENT
        NSFilterObject newfilter = new NSFilterObject(getCurrentFilter());
        // The old current object itself goes into the history, so later edits touch only the new
        // current filter. Its exporter number is 1 when an exporter is set, otherwise m_numEx.
        pushPast(getCurrentFilter());
        current = newfilter;
        current.setExporterNum(current.getExporter() != null ? 1 : m_numEx);

        // CLEAR ANY FURTHER FUTURES
        futureStack.clear();

        return true;
    }

    public boolean clearPortAndProto() {
        // Each clear method adds its own history step through copyFilter.
        copyFilter();
        getCurrentFilter().removePort();
        getCurrentFilter().removeProtocol();
        return true;
    }

    public boolean clearHosts() {
        copyFilter();
        getCurrentFilter().removeHost();
        return true;
    }

    public boolean clearVLAN() {
        copyFilter();
        getCurrentFilter().removeVlan();
        return true;
    }

    public void selectSession(int serverPort, String serverip, int protocol) {
        // copyFilter, clearHosts and clearPortAndProto each push a step, so one session selection
        // adds three past entries; a single goBack returns to the state with hosts removed but
        // port, protocol and session untouched.
        copyFilter();
        clearHosts();
        clearPortAndProto();
        getCurrentFilter().setSession(serverip, serverPort, protocol);
    }

    public void selectPort(int portNum, int protocol, boolean includeProtocol) {
        copyFilter();
        boolean portEquals = true;
        // A negative port means "not equal": -80 sets port 80 and excludes it, and the same flag
        // applies to the protocol. A negative protocol, as "80/!UDP" gives, excludes the protocol.
        if (portNum < 0) {
            portEquals = false;
            portNum = portNum * -1;
        }
        getCurrentFilter().removePort();
        getCurrentFilter().setPort(portNum, portEquals);
        getCurrentFilter().removeProtocol();
        // When includeProtocol is false the protocol stays removed and no new protocol is set.
        if (includeProtocol)
            getCurrentFilter().setProtocol(Math.abs(protocol), portEquals && protocol >= 0);
    }

    public void selectVlan(NSNavigationStatus.VlanSelection vlan) {
        copyFilter();
        getCurrentFilter().removeVlan();
        if (vlan != null)
            getCurrentFilter().setVlan(vlan.vlan, vlan.include);
    }

    public void selectProtocol(int proto) {
        copyFilter();
        boolean protoEquals = true;
        if (proto < 0) {
            proto = proto * -1;
            protoEquals = false;
        }
        // Choosing a protocol also drops any port condition; -6 selects protocol 6 as excluded.
        getCurrentFilter().removePort();
        getCurrentFilter().removeProtocol();
        getCurrentFilter().setProtocol(proto, protoEquals);
    }

    public void selectHost(String hostAddress) {
        selectHost(hostAddress, true);
    }

    /**
     * With doCopy false the current filter is edited in place and no history step is recorded.
     */
    public void selectHost(String hostAddress, boolean doCopy) {
        if (doCopy)
            copyFilter();
        getCurrentFilter().removeHost();

        getCurrentFilter().removeHost();

        if (hostAddress.contains("!")) {
            hostAddress = hostAddress.replace('!', ' ');
            getCurrentFilter().setHost(hostAddress.trim(), false);
        } else {
            getCurrentFilter().setHost(hostAddress, true);
        }
    }

    public void setStart(GregorianCalendar start) {
        // getCurrentFilter is evaluated before the argument, so current is not null when getEnd is
        // read. setStart, setEnd and both setTime methods change the filter in place with no
        // history step; changeTime is the form that records one.
        getCurrentFilter().setTime(start, current.getEnd());
    }

    public void setEnd(GregorianCalendar end) {
        getCurrentFilter().setTime(current.getStart(), end);
    }

    public void setTime(GregorianCalendar start, GregorianCalendar end) {
        getCurrentFilter().setTime(start, end);
    }

    public void changeTime(GregorianCalendar start, GregorianCalendar end) {
        copyFilter();
        setTime(start, end);
    }

    public void changeTime(Date start, Date end) {
        // Records a history step, then setTime(Date, Date) converts both dates to calendars and
        // applies them.
        copyFilter();
        setTime(start, end);
        GregorianCalendar gcstart = new GregorianCalendar();
        GregorianCalendar gcend = new GregorianCalendar();
        gcstart.setTime(start);
        gcend.setTime(end);

    }

    public void setTime(Date start, Date end) {
        GregorianCalendar gcstart = new GregorianCalendar();
        GregorianCalendar gcend = new GregorianCalendar();
        gcstart.setTime(start);
        gcend.setTime(end);

        getCurrentFilter().setTime(gcstart, gcend);
    }

    public void changeDirection(byte dir) {
        // only the three known direction codes are accepted
        if (dir != 3 && dir != 2 && dir != 1)
            return;

        // The direction check comes before copyFilter, so an unknown code leaves both the filter
        // and the history unchanged.
        copyFilter();
        getCurrentFilter().setDirection(dir);
    }

    public void setExporterInterface(InetAddress value, short version, int iface, String exTag, String ifaceTag) {
        InetAddress item = getCurrentFilter().getExporter();
        int oldIface = getCurrentFilter().getInterface();
        short oldVer = getCurrentFilter().getExporterVersion();

        // No history step is made when both exporters are null, or when the exporter, interface
        // and version all match; a non-null current exporter with a null value still proceeds and
        // clears it.
        if (item == null && value == null) {
            return;
        } else if (item != null) {
            if (item.equals(value) && oldIface == iface && version == oldVer) {
                return;
            }
        }

        copyFilter();

        if (value != null)
            getCurrentFilter().setExporterNum(1);
        else
            getCurrentFilter().setExporterNum(m_numEx);

        getCurrentFilter().setExporter(value, exTag);
        getCurrentFilter().setInterface(iface, ifaceTag);
        getCurrentFilter().setExporterVersion(version);
    }

    public void setExporterInterface(InetAddress value, Integer integerIface, boolean doCopy, String exTag,
            String ifaceTag) {
        InetAddress item = getCurrentFilter().getExporter();
        // shortValue wraps values outside the short range, so 70000 becomes 4464 before the
        // comparison and assignment.
        int iface = integerIface.shortValue();
        int oldIface = getCurrentFilter().getInterface();

        if (item == null && value == null) {
            return;
        } else if (item != null) {
            // Unlike the other overload, the version is not compared and is always reset to 0
            // below.
            if (item.equals(value) && oldIface == iface) {
                return;
            }
        }

        if (doCopy)
            copyFilter();

        if (value != null)
            getCurrentFilter().setExporterNum(1);
        else
            getCurrentFilter().setExporterNum(m_numEx);

        getCurrentFilter().setExporter(value, exTag);
        getCurrentFilter().setInterface(iface, ifaceTag);
        getCurrentFilter().setExporterVersion((short) 0);
    }

    /**
     * Only stores the count; the current filter keeps its old value until updateNumExporters runs
     * or a later copy or new filter without an exporter picks it up.
     */
    public void setNumExporters(int numEx) {
        m_numEx = numEx;
    }

    public int getNumExporters() {
        return m_numEx;
    }

    public boolean updateNumExporters() {
        // Applies m_numEx even when an exporter is selected, unlike copyFilter, which uses 1 in
        // that case.
        getCurrentFilter().setExporterNum(m_numEx);
        return true;
    }

}
