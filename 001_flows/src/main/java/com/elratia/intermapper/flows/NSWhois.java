/*
 * Builds Swing panels that run WHOIS queries for a host name or IPv4 address and show the reply
 * next to the host, the server used and a country flag. whoisLookup picks a first server from the
 * query's suffix, its first octet or its resolved address using the shared IP2Authority table. It
 * reads that server's reply over TCP, follows any referral line in it, then queries the referred
 * or fallback server and appends that reply too. lookup builds a one-shot result panel, while
 * setupPane builds the reusable interactive pane returned by whoislookupPane and whoislookupFrame;
 * both start a new thread per query so the network call leaves the caller's thread free. The
 * country and authority tables are static and created by the first constructor call, so every
 * instance shares them.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Fetch WHOIS data from the correct NIC.
 *
 */

public class NSWhois extends JPanel {
	private static final long serialVersionUID = 1L;
    /**
     * Port for the first query in whoisLookup; the second query uses the local port variable
     * instead, which a referral line can change.
     */
    static final int     WHOIS_PORT  = 43;
    
    /**
     * Shared by all instances and created lazily by the constructor; the ip2countryLookup methods
     * and the flag and name lookups read it, so a constructor must have run first.
     */
    static IP2Country cdb;
    /**
     * Shared authority table: whoisLookup checks getWhoisAvailable on it before any network work
     * and asks it for the server of an address or first octet.
     */
    static IP2Authority authdb;
    /**
     * Query field of the interactive pane; setupPane creates it, and the Enter handler, Submit,
     * Clear and the frame's focus listener all read or write it.
     */
    private JTextField text;
    private JPanel lookupPane;
    
    public NSWhois() {
        if (cdb == null) cdb = new IP2Country();
        if (authdb == null) authdb = new IP2Authority();
        
        // Builds lookupPane once per instance, so whoislookupPane and whoislookupFrame hand back
        // the same pane and its state.
        setupPane();
    }
    
    /**
     * Lookup the whois for a given hostname/ip address.
     * Whois is performed with whatever information is thought to be sufficient.
     * If both address and hostname are null, then just a blank whois query panel will be shown.
     * @param hostname Hostname to lookup whois.  Should be a dns name.
     * @param ip IP Address to lookup whois.  Should be an ip address.
     * @return Whois panel with the info shown.
     */
    public JPanel lookup(final String hostname,final InetAddress ip) {
        // With nothing to look up, the interactive pane is returned instead of a result panel.
        if (hostname == null && ip == null) return whoislookupPane();
        
        final JPanel p = new JPanel();
        final JTextArea t = new JTextArea();
        final String m_hostname = hostname;
        final InetAddress m_ip = ip;
        final JLabel server = new JLabel(NSStrings.get("Whois Server:", "default",""));
        
        // The query runs on this thread so the caller gets the panel at once; the thread is
        // started only after the panel is assembled.
        final Thread r = new Thread() {
            @Override
			public void run() {
                String[] whois;
                // The hostname is preferred; the address text is queried only when no hostname was
                // given.
                if (m_hostname == null && m_ip != null) 
                    whois = whoisLookup(m_ip.getHostAddress());
                else 
                    whois = whoisLookup(m_hostname);
                
                // Index 0 of the whoisLookup result is the server name shown here; index 1 is the
                // reply text.
                if (server != null)
                    server.setText(NSStrings.get("Whois Server:", "default","") + " " + whois[0]);
                
                if (t != null)
                    t.setText(whois[1]);
            }
        };
        
        t.setEditable(false);
        t.setLineWrap(true);
        t.setText(NSStrings.get("Retrieving whois information...", "default",""));
        
        final JLabel host = new JLabel("");
        host.setMaximumSize(new Dimension(200,25));
        
        String h;
        if (hostname != null) 
            h = hostname + ((ip != null)? "("+ip.getHostAddress()+")" : "");
            else
                h = ip.getHostAddress();
        
            host.setText(NSStrings.get("Host:", "default","") + " " + h);
            
        IP2Country.CountryDBElement cc;
        // The address is preferred because it needs no resolution; a hostname is resolved, and a
        // failed resolution yields null.
        if (ip != null)
            cc = ip2countryLookup(ip);
        else
            cc = ip2countryLookup(hostname);
            
        JLabel country = new JLabel();
        country.setHorizontalTextPosition(SwingConstants.CENTER);
        country.setVerticalTextPosition(SwingConstants.BOTTOM);
        
        // With no country match the label stays empty; the icon is set only when the database has
        // a flag for the code.
        if (cc != null) {
            String code = cc.getCountryCode();
            if (cdb.getFlag(code) != null)
                country.setIcon(cdb.getFlag(code));
            country.setText(cdb.getCountryName(code));
        }
        
        p.setLayout(new BorderLayout());
        p.add(new JScrollPane(t),BorderLayout.CENTER);
        
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setAlignmentX(RIGHT_ALIGNMENT);
        toolbar.setPreferredSize(new Dimension(350,50));
        toolbar.setMaximumSize(new Dimension(350,50));
        
        JPanel summary = new JPanel();
        summary.setLayout(new BoxLayout(summary,BoxLayout.PAGE_AXIS));
        summary.add(host);summary.add(server);
        
        toolbar.add(summary);
        toolbar.add(Box.createGlue());
        toolbar.add(country);
        toolbar.add(Box.createRigidArea(new Dimension(5,5)));
        
        p.add(toolbar,BorderLayout.NORTH);
        p.setPreferredSize(new Dimension(550,480));
        
        // Started last, so the labels and text area it writes to are already inside the returned
        // panel.
        r.start();
        
        return p;
    }
    
    public JPanel whoislookupPane() {
        return lookupPane;
    }
    
    public JFrame whoislookupFrame() {
        JFrame f = new JFrame(NSStrings.get("Whois Information","default",
        "Menu title for consulting network tool 'whois'"));
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        f.getContentPane().add(lookupPane);
        // Each time the frame gains focus, the query field takes keyboard focus so the user can
        // type at once.
        f.addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                text.requestFocusInWindow();
            }
            public void windowLostFocus(WindowEvent e) {}
        });
        
        f.setSize(new Dimension(550,480));
        
        return f;
    }
    
    /**
     * Replaces lookupPane and the query field. The listeners capture the labels and text area
     * built in this call, so calling it again leaves panes already handed out wired to the old
     * components.
     */
    public void setupPane() {
        lookupPane = new JPanel();
        final JLabel server = new JLabel(NSStrings.get("Whois Server: ", "default",""));
        final JTextArea t = new JTextArea();
        t.setEditable(false);
        t.setLineWrap(true);
        final JLabel host = new JLabel(NSStrings.get("Host: ", "default",""));
        
        final JLabel country = new JLabel();
        country.setHorizontalTextPosition(SwingConstants.LEFT);
        // Placeholder flag loaded from the classpath; the Clear button restores it.
        country.setIcon(new ImageIcon(this.getClass().getResource("/icons/cflags/none.png")));
        country.setText(NSStrings.get("N/A","default",""));
        
        lookupPane.setLayout(new BorderLayout());
        lookupPane.add(new JScrollPane(t),BorderLayout.CENTER);
        
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setAlignmentX(RIGHT_ALIGNMENT);
        toolbar.setPreferredSize(new Dimension(300,50));
        
        JPanel summary = new JPanel();
        summary.setLayout(new BoxLayout(summary,BoxLayout.PAGE_AXIS));
        summary.add(host);summary.add(server);
        
        toolbar.add(summary);
        toolbar.add(Box.createGlue());
        toolbar.add(country);
        
        lookupPane.add(toolbar,BorderLayout.NORTH);
        
        JPanel control = new JPanel();
        text = new JTextField("",10);
        text.setFocusable(true);
        
        // Enter runs the same steps as Submit. It resets the labels, resolves the host for display
        // and looks up the country on the event thread, then fetches WHOIS on a new thread.
        text.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent k) {
                if (k.getKeyCode() != KeyEvent.VK_ENTER)
                    return;
                
                // Empty input is ignored, so no thread or network call starts.
                if (text.getText().equals(""))
                    return;
                
                final Thread r = new Thread() {
                    public void run() {
                        String[] r = whoisLookup(text.getText());
                        server.setText(NSStrings.get("Whois Server: ", "default","") + r[0]);
                        t.setText(r[1]);
                    }
                };
                
                t.setText("");
                server.setText(NSStrings.get("Whois Server: ", "default",""));
                host.setText(NSStrings.get("Host: ", "default",""));
                country.setText(NSStrings.get("N/A","default",""));
                
                // Resolved on the calling thread; an unresolvable name gives null, and the country
                // label keeps its N/A text.
                IP2Country.CountryDBElement cc = ip2countryLookup(text.getText());
                
                try {
                    // InetAddress's string form shows the name and the address separated by a
                    // slash; if resolution fails, the raw input is shown instead.
                    host.setText(NSStrings.get("Host: ", "default","") + 
                            InetAddress.getByName(text.getText()));
                }catch(UnknownHostException e1) {
                    host.setText(NSStrings.get("Host: ", "default","") + text.getText());
                }
                
                t.setText(NSStrings.get("Retrieving whois information...", "default",""));
                
                // The icon is not reset before a query, so a query with no country match keeps the
                // previous flag beside the N/A text.
                if (cc != null) {
                    String code = cc.getCountryCode();
                    country.setIcon(cdb.getFlag(code));
                    country.setText(cdb.getCountryName(code));
                }
                
                r.start();
            }
        });
        JButton submit = new JButton(NSStrings.get("Submit","default",""));
        submit.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                    if (text.getText().equals(""))
                            return;
                            
                    t.setText("");
                    server.setText(NSStrings.get("Whois Server: ", "default",""));
                    host.setText(NSStrings.get("Host: ", "default",""));
                    country.setText(NSStrings.get("N/A","default",""));
                    
                    // Differs from the Enter handler only in the host label, which shows just the
                    // resolved host name.
                    InetAddress ip = null;
		    try {
                        // Resolve the address into an IP address
                        ip = InetAddress.getByName(text.getText());
                        
                        host.setText(NSStrings.get("Host: ", "default","") + 
                                     ip.getHostName());
                    }catch(UnknownHostException e1) {
                        host.setText(NSStrings.get("Host: ", "default","") + text.getText());
                    }
                    
                    t.setText(NSStrings.get("Retrieving whois information...", "default",""));
                    
                    final  Thread r = new Thread() {
                        public void run() {
                            String[] r = whoisLookup(text.getText());
                            server.setText(NSStrings.get("Whois Server: ", "default","") + r[0]);
                            t.setText(r[1]);
                        }
                    };
                    
                    IP2Country.CountryDBElement cc = ip2countryLookup(text.getText());
                    if (cc != null) {
                        String code = cc.getCountryCode();
                        country.setIcon(cdb.getFlag(code));
                        country.setText(cdb.getCountryName(code));
                    }
                    
                    r.start();
                }
        });
        
        JButton clear = new JButton(NSStrings.get("Clear","default",""));
        // Resets the field, the labels, the text and the flag without stopping a running query,
        // whose thread can still fill in results afterwards.
        clear.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                    text.setText("");
                    country.setIcon(new ImageIcon(this.getClass().getResource("/icons/cflags/none.png")));
                    country.setText(NSStrings.get("N/A","default",""));
                    t.setText("");
                    server.setText(NSStrings.get("Whois Server: ", "default",""));
                    host.setText(NSStrings.get("Host: ", "default",""));
                }
        });
        
        control.add(new JLabel(NSStrings.get("Lookup: ", "default","")));
        control.add(text);control.add(submit);control.add(clear);
        
        lookupPane.add(control,BorderLayout.SOUTH);
        
        lookupPane.setPreferredSize(new Dimension(550,480));
    }
    
    public IP2Country getCountryDB() {
        return cdb;
    }
    
    /**
     * Tries the resolved address first; any failure, including a failed resolution, falls back to
     * the given address.
     */
    public IP2Country.CountryDBElement ip2countryLookup(String address,InetAddress ip) {
        IP2Country.CountryDBElement  country;
        
        try { 
            country = cdb.getCountry(InetAddress.getByName(address));
            return country;
        }catch(Exception e1) {
            return cdb.getCountry(ip);
        }
    }
    /**
     * Resolves the text and returns null on any failure, so callers treat null as no country.
     */
    public IP2Country.CountryDBElement ip2countryLookup(String address) {
        IP2Country.CountryDBElement  country;
        
        try { 
            country = cdb.getCountry(InetAddress.getByName(address));
            return country;
        }catch(Exception e1) { return null; }
    }
    public IP2Country.CountryDBElement ip2countryLookup(InetAddress ip) {
        return cdb.getCountry(ip);
    }
    
    /**
     * Returns two strings: index 0 is the server queried last and index 1 the accumulated reply
     * text or an error message. It blocks on network reads with a 60-second timeout per socket, so
     * callers run it on their own thread.
     */
    public String[] whoisLookup(String queryAddress) {
        String[] whois_info = new String[2];
        // When the authority table reports WHOIS as unavailable, an error dialog is shown and no
        // socket is opened.
        if(!authdb.getWhoisAvailable()) {
            whois_info[0] = "Not found.";
            whois_info[1] = "There was an error looking up Whois servers. Whois is unavailable.";
            
            JOptionPane.showMessageDialog(this, 
            NSStrings.get("There was an error looking up Whois servers. Whois is unavailable.","error",""), 
            NSStrings.get("Cannot Lookup Whois Servers","error",""),
                    JOptionPane.ERROR_MESSAGE);
            return whois_info;
        }
        
        int port;
        String whois_server = "whois.arin.net";
        
        // Lower-casing makes the suffix tests case-insensitive; the lower-cased text is also what
        // is sent to the servers.
        queryAddress = queryAddress.toLowerCase();
        // For .com, .net and .org the server is built from the last label; for example,
        // "example.org" gives "org.whois-servers.net".
        if (queryAddress.endsWith(".com")
        ||  queryAddress.endsWith(".net")
        ||  queryAddress.endsWith(".org")) {
            port = 43;
            // Get the TLD
            whois_server = new String(queryAddress.substring(queryAddress.lastIndexOf('.') + 1) + ".whois-servers.net");
        }else if (queryAddress.endsWith(".edu")) {
            port = 43;
            whois_server = "whois.educause.net";
        }else if (queryAddress.matches("^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$")) {
            String prefix = new String(queryAddress.substring(0,queryAddress.indexOf('.')));
            int prefNum = Integer.parseInt(prefix);
            port = 43;
            
            whois_server = authdb.getAuthority(prefNum);
        }else {
            port = 43;
            // Resolve the address into an IP address
            try {
                // Other names are resolved and the server is chosen from the address; a name that
                // does not resolve keeps the default server string.
                InetAddress address = InetAddress.getByName(queryAddress);
                whois_server = authdb.getAuthority(address);
            }catch(UnknownHostException e) {
                whois_server = "whois.arin.net";
                port = 43;
            }
        }
        
        // Cleared when a line of the first reply starts with a no-match marker. It decides whether
        // the second query goes to the found server or to the fallback registry with the resolved
        // address.
        boolean matchfound = true;
        
        Socket whois_socket = null;
        try {
            // The first query always uses WHOIS_PORT, whatever port the branches above set.
            whois_socket = new Socket(whois_server,WHOIS_PORT);
            whois_socket.setSoTimeout(60000);
            PrintWriter print_writer = new PrintWriter(whois_socket.getOutputStream(),true);
            print_writer.println(queryAddress);
            InputStreamReader input_reader = new InputStreamReader(whois_socket.getInputStream());
            BufferedReader buf_reader = new BufferedReader(input_reader);
            
            String reply;
            whois_info[1] = new String("");
            
            while ((reply = buf_reader.readLine()) != null) {
                whois_info[1] += reply + '\n';
                // A "Whois Server:" line replaces the target server; for example, "Whois Server:
                // whois.example.net" gives whois.example.net, and the port is left unchanged.
                if(reply.indexOf("Whois Server:") > -1) {
                    whois_server = reply.split(":")[1].trim();
                } else if (reply.indexOf("ReferralServer:") > -1) {
                    String temp_server = reply.split("://")[1].trim();
                    String[] alt_server = temp_server.split(":");
                    whois_server = alt_server[0].trim();
                    if ( alt_server.length > 1 ) {
                        port = getPort(alt_server[1]);
                    }
                }
                // Once set, no later line in the same reply restores matchfound.
                if (reply.startsWith("No match for") || reply.startsWith("No Match")) {
                    matchfound = false;
                }
            }
            // Set before the second query, so the result names the follow-up server even if that
            // query fails.
            whois_info[0] = whois_server;
            whois_socket.close();
            // The second reply is appended after the first, so the text holds both responses; if
            // no referral appeared, the same server is queried again.
            if (matchfound) {
                whois_socket = new Socket(whois_server,port);
                whois_socket.setSoTimeout(60000);
                print_writer = new PrintWriter(whois_socket.getOutputStream(),true);		
                print_writer.println(queryAddress);
                input_reader = new InputStreamReader(whois_socket.getInputStream());
                buf_reader = new BufferedReader(input_reader);
            } else {
                // On no match, the fallback registry is asked for the numeric address. If the name
                // does not resolve, UnknownHostException, which is an IOException, goes to the
                // catch below.
                whois_info[0] = "whois.arin.net";
                
                whois_socket = new Socket("whois.arin.net",43);
                whois_socket.setSoTimeout(60000);
                print_writer = new PrintWriter(whois_socket.getOutputStream(),true);
                
                // Resolve the address into an IP address
                InetAddress ip = InetAddress.getByName(queryAddress);
                print_writer.println(ip.getHostAddress());
                input_reader = new InputStreamReader(whois_socket.getInputStream());
                buf_reader = new BufferedReader(input_reader);
            }
            
            while ((reply = buf_reader.readLine()) != null) {
                whois_info[1] += reply + '\n';
            }
            whois_info[1] += "\n\n";
        }catch(IOException e) {
            // On an I/O failure the reply text read so far is kept, and a line naming the server
            // that failed is appended.
            return( new String [] { whois_server, whois_info[1] + "\n" + NSStrings.get("Unable to fetch information from","default","whois error") + " " + whois_server } );
        }finally {
            try {
                // Closes whichever socket is current; the first socket was already closed before
                // the second was opened.
                if (whois_socket != null)
                    whois_socket.close();
            }catch(IOException e) {}
        }
        return whois_info;
    }
    
    /**
     * Keeps only the leading digits: "4321/tcp" gives 4321, while "abc" or an empty string gives
     * the default 43. A digit run too long for an int makes the final parseInt throw
     * NumberFormatException.
     */
    private int getPort(String portString) {
    	String subString = "";
    	int i=0;
    	while (i<portString.length()) {
    		try {
    			Integer.parseInt(portString.substring(i,i+1));
    			subString=subString+portString.substring(i,i+1);
    			i++;
    		} catch (NumberFormatException e) {
    			break;
    		}
    	}
    	if (subString.equalsIgnoreCase("")) {
    		subString="43";
    	}
    	return Integer.parseInt(subString);
    } 
}
