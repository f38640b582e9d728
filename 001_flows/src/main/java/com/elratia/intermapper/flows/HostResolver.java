/*
 * Looks up host names for IP addresses on a cached thread pool, keeps up to 1000 results, and asks
 * every registered Swing table model to redraw when a lookup finishes. getHostName is the entry
 * point: it returns the cached name, or queues a lookup through addAddress and returns the address
 * text meanwhile. m_working stops duplicate lookups for the same address while one is pending, and
 * each worker removes its own address when it stores the result. Lookups can be turned off through
 * setEnabled, with the starting value read from the IMFLOWS_resolve_host preference, defaulting to
 * on.
 */
package com.elratia.intermapper.flows;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Resolves IP addresses to host names in the background and refreshes the registered table models when a name is found.
 */
public class HostResolver
{
    private Map<InetAddress, String> m_resolved; // The Resolved address store
    /**
     * Stops a second lookup from being queued for an address already in flight. An entry is
     * cleared once its name arrives.
     */
    private Vector<InetAddress> m_working;          // Addresses currently being resolved
    /**
     * Read by worker threads after a lookup and filled from the caller's thread, so a Vector is
     * used for its per-call locking.
     */
    private Vector<AbstractTableModel> m_tablemodels;
    private boolean run;
    private ExecutorService m_pool;
    private boolean resolveHosts = true;

    public HostResolver(NSRegistry reg)
    {
        NSPreferences prefs = new NSPreferences();
        resolveHosts = prefs.getBoolean("IMFLOWS_resolve_host", true); // If a preference exists, it takes priority.
        

        // Access goes through a synchronized wrapper because workers write results from pool
        // threads while getHostName reads on the caller's thread.
        m_resolved = Collections.synchronizedMap(new LinkedHashMap<InetAddress, String>()
        {
            static final long serialVersionUID = 1;
            private static final int MAX_ENTRIES = 1000;

            // The map keeps insertion order, so once a put makes the size 1001, the earliest
            // inserted address is evicted and will be looked up again on its next request.
            protected boolean removeEldestEntry(Map.Entry eldest)
            {
                return size() > MAX_ENTRIES;
            }
        });

        m_pool = Executors.newCachedThreadPool();
        m_working = new Vector<InetAddress>();
        m_tablemodels = new Vector<AbstractTableModel>();
    }

    public synchronized void setEnabled(boolean enabled)
    {
        resolveHosts = enabled;
    }

    public synchronized boolean isEnabled()
    {
        return resolveHosts;
    }

    public synchronized void addAddress(InetAddress addr)
    {
        if (addr == null)
            return;
        // A worker can store its result before this method adds the address to m_working, leaving
        // a stale entry; clearing it here whenever the name is already known keeps m_working from
        // growing.
        if (m_resolved.containsKey(addr))
        { // Remove it from m_working if the name is resolved
            m_working.remove(addr);
            return;
        }

        if (m_working.contains(addr))
            return;

        Runnable r = new AddressResolve(addr, m_resolved);
        m_pool.execute(r);
        m_working.add(addr);
    }

    public synchronized void addTableModel(AbstractTableModel m)
    {
        m_tablemodels.add(m);
    }

    /**
     * Returns the formatted address unless lookups are enabled and a name is cached; an uncached
     * address starts a lookup, and the table refresh brings the name in on a later call.
     */
    public synchronized String getHostName(InetAddress addr)
    {
        String s = InetAddress2.toString(addr);
        if (resolveHosts)
        {
            if (m_resolved.containsKey(addr))
            {
            	 s = m_resolved.get(addr);
            } else
            {
                addAddress(addr);
            }
        }

        return s;
    }

    private class AddressResolve implements Runnable
    {
        private InetAddress m_addr = null;
        private Map<InetAddress, String> m_results = null;

        public AddressResolve(InetAddress a, Map<InetAddress, String> h)
        {
            m_addr = a;
            m_results = h;
            run = true;
        }

        public void run()
        {
            if (run)
            {
                if (m_addr == null)
                    return;
                // The name found by reverse lookup is resolved forward and back again, so the
                // stored name comes from the address that name maps to; if that fails, the first
                // reverse result is kept.
                String name = m_addr.getCanonicalHostName();

                try
                {
                    name = InetAddress.getByName(InetAddress.getByName(name).getHostAddress()).getCanonicalHostName();

                } catch (UnknownHostException e)
                {
                    name = m_addr.getCanonicalHostName();
                }

                // InetAddress text has the form "host/address"; equal halves mean the lookup
                // returned only the literal address, so the formatted address is stored instead.
                String new_name = m_addr.toString();
                String[] splits = new_name.split("/");
                if (splits[0].equals(splits[1]))
                {
                    // IP Address supplied, no reverse DNS
                    // There was no ptr record
                    name = InetAddress2.toString(m_addr);
                }
                // The result is stored before the address leaves m_working, so a concurrent
                // addAddress sees it as either pending or resolved and does not queue it again.
                m_results.put(m_addr, name);
                m_working.remove(m_addr);
                Runnable r = new Thread()
                {
                    public void run()
                    {
                        for (int i = 0; i < m_tablemodels.size(); i++)
                            ((AbstractTableModel) m_tablemodels.get(i)).fireTableDataChanged();
                    }
                };

                // Swing models must be changed on the event dispatch thread, so the refresh of
                // every registered model is handed off there instead of running on the pool
                // thread.
                SwingUtilities.invokeLater(r);
            }
        }
    }
}
