/*
 * Runs whois queries over TCP and shows the reply text next to labels for the host, the whois
 * server used and the host's country and flag. The constructor fills two static lookup tables
 * shared by every instance and builds one reusable interactive pane, while lookup can instead
 * build a fresh one-shot panel for a given host name or address. Each path runs whoisLookup on a
 * new background thread and runs the country lookup on the calling thread. whoisLookup picks a
 * first server from the query's suffix or the authority table, reads its reply for a referral,
 * then queries a second server and appends both replies.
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
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class NSWhois extends JPanel {
    private static final long serialVersionUID = 1L;
    final static int WHOIS_PORT = 43;
    /**
     * Static, so one table serves all panels; the first constructor call creates it and later
     * instances reuse it.
     */
    static IP2Country cdb;
    static IP2Authority authdb = null;
    /**
     * The query field of lookupPane; the key handler, the buttons and the frame's focus listener
     * all read or focus this same field.
     */
    private JTextField text;
    private JPanel lookupPane;

    /**
     * setupPane must run here because whoislookupPane and whoislookupFrame only hand out the
     * lookupPane it builds.
     */
    public NSWhois() {
        if (cdb == null)
            cdb = new IP2Country();
        if (authdb == null)
            authdb = new IP2Authority();
        setupPane();
    }

    /**
     * With both arguments null the shared interactive pane is returned; otherwise every call
     * builds a new panel and starts a new query thread.
     */
    public JPanel lookup(String hostname, InetAddress ip) {

        if (hostname == null && ip == null)

            return whoislookupPane();
        else {
            JPanel p = new JPanel();
            JTextArea t = new JTextArea();
            // Copies of the arguments captured by the anonymous thread below.
            String m_hostname = hostname;
            InetAddress m_ip = ip;
            final JLabel server = new JLabel(NSStrings.get("Whois Server:", "default", ""));
            Thread r = new Thread() {
                @Override
                public void run() {
                    String[] whois;

                    // A host name, when given, is queried even if an address is also given; the
                    // address is used only when the name is null.
                    if (m_hostname == null && m_ip != null)
                        whois = whoisLookup(m_ip.getHostAddress());
                    else
                        whois = whoisLookup(m_hostname);

                    if (server != null)
                        server.setText(NSStrings.get("Whois Server:", "default", "") + " " + whois[0]);

                    if (t != null)
                        t.setText(whois[1]);
                }
            };

            t.setEditable(false);
            t.setLineWrap(true);
            t.setText(NSStrings.get("Retrieving whois information...", "default", ""));

            JLabel host = new JLabel("");
            host.setMaximumSize(new Dimension(200, 25));

            // The host label shows the name followed by the dotted address in parentheses with no
            // space, or the bare address when no name was given.
            String h;

            if (hostname != null) {
                h = hostname + (ip != null ? ("(" + ip.getHostAddress() + ")") : "");
            } else {
                h = ip.getHostAddress();
            }

            host.setText(NSStrings.get("Host:", "default", "") + " " + h);

            // The address is preferred here, the reverse of the whois query; a name that does not
            // resolve gives a null element and leaves the country label empty.
            IP2Country.CountryDBElement cc;

            if (ip != null)
                cc = ip2countryLookup(ip);
            else
                cc = ip2countryLookup(hostname);

            JLabel country = new JLabel();
            country.setHorizontalTextPosition(SwingConstants.CENTER);
            country.setVerticalTextPosition(SwingConstants.BOTTOM);
            if (cc != null) {
                String code = cc.getCountryCode();
                // The icon is set only when a flag exists for the code, but the country name is
                // set regardless.
                if (cdb.getFlag(code) != null) {
                    country.setIcon(cdb.getFlag(code));
                }
                country.setText(cdb.getCountryName(code));
            }

            p.setLayout(new BorderLayout());
            p.add(new JScrollPane(t), BorderLayout.CENTER);

            JToolBar toolbar = new JToolBar();
            toolbar.setFloatable(false);
            toolbar.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
            toolbar.setPreferredSize(new Dimension(350, 50));
            toolbar.setMaximumSize(new Dimension(350, 50));
            JPanel summary = new JPanel();
            summary.setLayout(new BoxLayout(summary, BoxLayout.PAGE_AXIS));
            summary.add(host);
            summary.add(server);
            toolbar.add(summary);
            toolbar.add(Box.createGlue());
            toolbar.add(country);
            toolbar.add(Box.createRigidArea(new Dimension(5, 5)));

            p.add(toolbar, BorderLayout.NORTH);
            p.setPreferredSize(new Dimension(550, 480));

            /* Invoke query */
            r.start();

            // The thread has already started, so the text area shows the retrieving message until
            // the reply replaces it.
            return p;
        }

    }

    /**
     * Always the same instance built by setupPane, so every caller shares one query field and one
     * result area.
     */
    public JPanel whoislookupPane() {
        return lookupPane;
    }

    public JFrame whoislookupFrame() {
        /* Create a new JFrame to display our lookup */

        JFrame f = new JFrame(
                NSStrings.get("Whois Information", "default", "Menu title for consulting network tool 'whois'"));
        f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        f.getContentPane().add(lookupPane);
        // Each time the window gains focus, keyboard focus moves to the query field so the user
        // can type at once.
        f.addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                text.requestFocusInWindow();
            }

            public void windowLostFocus(WindowEvent e) {
            }
        });

        f.setSize(new Dimension(550, 480));
        return f;
    }

    /**
     * Builds lookupPane and assigns the text field; the listeners below capture the local labels
     * and text area, so all three input paths update the same widgets.
     */
    public void setupPane() {
        lookupPane = new JPanel();
        final JLabel server = new JLabel(NSStrings.get("Whois Server: ", "default", ""));
        final JTextArea t = new JTextArea();
        t.setEditable(false);
        t.setLineWrap(true);
        final JLabel host = new JLabel(NSStrings.get("Host: ", "default", ""));

        // The class used to resolve the placeholder flag resource, shared by the initial setup and
        // the Clear button.
        final Class paneClassThis = this.getClass();

        final JLabel country = new JLabel();
        country.setHorizontalTextPosition(SwingConstants.LEFT);
        NSStrings.setCompIcon(country, "/icons/cflags/none.png", paneClassThis);
        country.setText(NSStrings.get("N/A", "default", ""));

        lookupPane.setLayout(new BorderLayout());
        lookupPane.add(new JScrollPane(t), BorderLayout.CENTER);

        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
        toolbar.setPreferredSize(new Dimension(300, 50));
        JPanel summary = new JPanel();
        summary.setLayout(new BoxLayout(summary, BoxLayout.PAGE_AXIS));
        summary.add(host);
        summary.add(server);
        toolbar.add(summary);
        toolbar.add(Box.createGlue());
        toolbar.add(country);

        lookupPane.add(toolbar, BorderLayout.NORTH);

        JPanel control = new JPanel();
        text = new JTextField("", 10);
        text.setFocusable(true);

        text.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent k) {
                // Enter with an empty field does nothing; otherwise the labels are reset, the host
                // and country are filled in on the event thread, and the whois thread is started
                // last.
                if (k.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (text.getText().equals(""))
                        return;
                    t.setText("");
                    server.setText(NSStrings.get("Whois Server: ", "default", ""));
                    host.setText(NSStrings.get("Host: ", "default", ""));
                    country.setText(NSStrings.get("N/A", "default", ""));
                    Thread r = new Thread() {
                        public void run() {
                            // The field is read again when the thread runs, not when Enter was
                            // pressed.
                            String[] r = whoisLookup(text.getText());
                            server.setText(NSStrings.get("Whois Server: ", "default", "") + r[0]);
                            t.setText(r[1]);
                        }
                    };

                    IP2Country.CountryDBElement cc = ip2countryLookup(text.getText());

                    try {
                        // String concatenation uses the InetAddress text form, which shows name
                        // and address separated by a slash, unlike the Submit button, which shows
                        // only getHostName.
                        host.setText(NSStrings.get("Host: ", "default", "") + InetAddress.getByName(text.getText()));
                    } catch (UnknownHostException e1) {
                        host.setText(NSStrings.get("Host: ", "default", "") + text.getText());

                    }
                    t.setText(NSStrings.get("Retrieving whois information...", "default", ""));

                    if (cc != null) {
                        String code = cc.getCountryCode();
                        // setIcon is called even when getFlag returns null, which removes any
                        // earlier icon.
                        country.setIcon(cdb.getFlag(code));
                        country.setText(cdb.getCountryName(code));
                    }

                    r.start();

                }
            }

        });
        JButton submit = new JButton(NSStrings.get("Submit", "default", ""));
        // Does the same work as the Enter handler except for the host label text and the order of
        // steps, which here resolves the host before building the thread.
        submit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (text.getText().equals(""))
                    return;
                t.setText("");
                server.setText(NSStrings.get("Whois Server: ", "default", ""));
                host.setText(NSStrings.get("Host: ", "default", ""));
                country.setText(NSStrings.get("N/A", "default", ""));
                InetAddress ip = null;

                try {
                    ip = InetAddress.getByName(text.getText());
                    host.setText(NSStrings.get("Host: ", "default", "") + ip.getHostName());

                } catch (UnknownHostException e1) {
                    host.setText(NSStrings.get("Host: ", "default", "") + text.getText());

                }
                t.setText(NSStrings.get("Retrieving whois information...", "default", ""));
                Thread r = new Thread() {
                    public void run() {
                        String[] r = whoisLookup(text.getText());
                        server.setText(NSStrings.get("Whois Server: ", "default", "") + r[0]);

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

        JButton clear = new JButton(NSStrings.get("Clear", "default", ""));

        // Restores the state setupPane created, including the placeholder flag, without starting a
        // query.
        clear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                text.setText("");
                NSStrings.setCompIcon(country, "/icons/cflags/none.png", paneClassThis);
                country.setText(NSStrings.get("N/A", "default", ""));
                t.setText("");
                server.setText(NSStrings.get("Whois Server: ", "default", ""));
                host.setText(NSStrings.get("Host: ", "default", ""));

            }
        });

        control.add(new JLabel(NSStrings.get("Lookup: ", "default", "")));
        control.add(text);
        control.add(submit);
        control.add(clear);

        lookupPane.add(control, BorderLayout.SOUTH);
        lookupPane.setPreferredSize(new Dimension(550, 480));

    }

    

    public IP2Country getCountryDB() {
        return cdb;
    }

    /**
     * Any exception while resolving the name, not only an unknown host, falls back to the given
     * address.
     */
    public IP2Country.CountryDBElement ip2countryLookup(String address, InetAddress ip) {

        IP2Country.CountryDBElement country;
        try {
            country = cdb.getCountry(InetAddress.getByName(address));

        } catch (Exception e1) {
            country = cdb.getCountry(ip);
        }
        return country;

    }

    /**
     * Returns null when the name cannot be resolved instead of throwing.
     */
    public IP2Country.CountryDBElement ip2countryLookup(String address) {
        IP2Country.CountryDBElement country;
        try {
            country = cdb.getCountry(InetAddress.getByName(address));

        } catch (Exception e1) {
            country = null;
        }
        return country;

    }

    public IP2Country.CountryDBElement ip2countryLookup(InetAddress ip) {
        return cdb.getCountry(ip);
    }

    /**
     * Returns two strings: index 0 is the whois server reported to the user and index 1 is the
     * reply text. When the authority table reports whois unavailable, an error dialog is shown and
     * fixed messages are returned without any network access.
     */
    public String[] whoisLookup(String query_address) {

        String[] whois_info = new String[2];
        if (authdb.getWhoisAvailable() == false) {
            whois_info[0] = "Not found.";
            whois_info[1] = "There was an error looking up Whois servers. Whois is unavailable.";
            JOptionPane.showMessageDialog(this,
                    NSStrings.get("There was an error looking up Whois servers. Whois is unavailable.", "error", ""),
                    NSStrings.get("Cannot Lookup Whois Servers", "error", ""), JOptionPane.ERROR_MESSAGE);
            return whois_info;
        }

        /*
         * When a request comes in, determine the authoritative WHOIS server used to
         * query for information. Names ending in .com, .net or .org go to the whois
         * server of their top level domain and .edu names go to EDUCAUSE. For an IPv4
         * address the authority is looked up by its first octet, for any other host by
         * its resolved address. If the host cannot be resolved, whois.arin.net is used.
         */

        String whois_server = "whois.arin.net";

        /* check to see if we get the top level domain */
        query_address = query_address.toLowerCase();
        if (query_address.endsWith(".com") || query_address.endsWith(".net") || query_address.endsWith(".org")) {
            whois_server = new String(
                    query_address.substring(query_address.lastIndexOf('.') + 1) + ".whois-servers.net");
        } else if (query_address.endsWith(".edu")) {
            whois_server = "whois.educause.net";
        } else if (query_address.matches("^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$")) {
            /*
             * It's an ip address (IPv4), we need to find the authoritative whois server
             */
            String prefix = new String(query_address.substring(0, query_address.indexOf('.')));
            int prefNum = Integer.parseInt(prefix);
            whois_server = authdb.getAuthority(prefNum);
        } else {
            /*
             * any other top-level domain or host name: resolve it and look up the
             * authority for its address
             */
            try {
                InetAddress address = InetAddress.getByName(query_address);
                whois_server = authdb.getAuthority(address);
            } catch (UnknownHostException e) {
                whois_server = "whois.arin.net";
            }
        }
        Socket whois_socket = null;

        // Stays true unless some reply line starts with "No match for" or "No Match"; that choice
        // decides which server the second query goes to.
        boolean matchfound = true; /* Has a match been found for whois server */

        int port = WHOIS_PORT;

        /* Query whois server */
        try {
            whois_socket = new Socket(whois_server, port);
            // A read that waits 60 seconds throws SocketTimeoutException, which is an IOException
            // and ends in the catch below.
            whois_socket.setSoTimeout(60 * 1000);
            // Auto-flush is on, so println sends the query line at once; the server answers and
            // then closes, which ends the read loop.
            PrintWriter print_writer = new PrintWriter(whois_socket.getOutputStream(), true);
            print_writer.println(query_address);
            InputStreamReader input_reader = new InputStreamReader(whois_socket.getInputStream());
            BufferedReader buf_reader = new BufferedReader(input_reader);

            String reply;
            whois_info[1] = new String("");
            while ((reply = buf_reader.readLine()) != null) {
                whois_info[1] += reply + '\n';
                /*
                 * There are two different types of whois servers - those that return a Whois
                 * Server string and those that return a ReferralServer
                 */
                if (reply.indexOf("Whois Server:") > -1) {
                    // "Whois Server: whois.example.net" yields "whois.example.net"; when several
                    // such lines appear, the last one wins.
                    whois_server = reply.split(":")[1].trim();
                } else if (reply.indexOf("ReferralServer:") > -1) {

                    String temp_server = reply.split("://")[1].trim();
                    String[] alt_server = temp_server.split(":");
                    whois_server = alt_server[0].trim();
                    if (alt_server.length > 1) {
                        port = getPort(alt_server[1]);
                    }
                }
                /* Match not found initially, set matchfound to false */
                if (reply.startsWith("No match for") || reply.startsWith("No Match")) {
                    matchfound = false;
                }
            }

            // Records the server chosen for the second query, which is the first server again when
            // no referral line was seen.
            whois_info[0] = whois_server;
            // The first connection is closed here because the variable is reassigned below; the
            // finally block only closes the last socket held.
            whois_socket.close();

            /*
             * A match was found: query the referred whois server. Otherwise fall back to
             * whois.arin.net with the resolved IP address.
             */
            if (matchfound) {
                // Sends the original query text again, now to the referred server and port.
                whois_socket = new Socket(whois_server, port);
                whois_socket.setSoTimeout(60 * 1000);
                print_writer = new PrintWriter(whois_socket.getOutputStream(), true);
                print_writer.println(query_address);
                input_reader = new InputStreamReader(whois_socket.getInputStream());
                buf_reader = new BufferedReader(input_reader);
            } else {
                // Falls back to asking the fixed registry on the standard port for the query's
                // resolved address; a name that does not resolve throws UnknownHostException, an
                // IOException, and goes to the catch.
                whois_info[0] = "whois.arin.net";
                whois_socket = new Socket("whois.arin.net", WHOIS_PORT);
                whois_socket.setSoTimeout(60 * 1000);
                print_writer = new PrintWriter(whois_socket.getOutputStream(), true);
                InetAddress ip = InetAddress.getByName(query_address);
                print_writer.println(ip.getHostAddress());
                input_reader = new InputStreamReader(whois_socket.getInputStream());
                buf_reader = new BufferedReader(input_reader);

            }

            /* Gather all info from the second whois socket */
            while ((reply = buf_reader.readLine()) != null) {
                whois_info[1] += reply + '\n';
            }
            // Blank lines separate this reply from any text appended later.
            whois_info[1] += "\n\n";
        } catch (IOException e) {
            // Returns the server being contacted when the failure happened, the text gathered so
            // far and a localized failure note naming that server.
            return new String[] { whois_server,
                    whois_info[1] + "\n"
                            + NSStrings.get("Unable to fetch information from", "default", "whois error")
                            + " " + whois_server };
        } finally {
            // Runs on success and failure; a close error is ignored so it cannot replace the
            // result or the error already built.
            try {
                if (whois_socket != null)
                    whois_socket.close();
            } catch (IOException e) {}
        }

        return whois_info;

    }

	/* Reads the leading digits of the port part of a referral; defaults to the whois port */
	private int getPort(String portString) {
		// Collects leading digits one character at a time and stops at the first non-digit:
		// "4321/tcp" gives 4321, while "abc" collects nothing and gives WHOIS_PORT, 43.
		String subString = "";
		
		for (int i = 0; i<portString.length(); i++) {
			try {
				Integer.parseInt(portString.substring(i, i+1));
				subString += portString.substring(i, i+1);
			} catch (NumberFormatException e) {
				break;
			}
		}
		if (subString.equalsIgnoreCase("")) {
			subString = Integer.toString(WHOIS_PORT);
		}
		return Integer.parseInt(subString);
	}

}
