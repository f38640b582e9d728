/*
 * Runs the client side of a binary request and reply protocol with a flow-analysis server over a
 * pair of byte streams, and pushes the decoded results into registered Swing views. A background
 * thread started by startConnection loops in runCommThread. Each pass finds a four-byte magic
 * sequence, reads a fixed header and hands the payload to handleIncoming, which dispatches on the
 * command code to one receive method that must consume exactly that payload. Send methods write
 * big-endian fields through helpers that do nothing unless the state is STATE_CONNECTED, and then
 * flush. Each request stores a random id, and most replies are applied only when their id matches,
 * so packets of a cancelled or superseded query are read and dropped.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.filter.NSFilterManager;
import com.elratia.intermapper.flows.text.NSMessages;
import com.elratia.intermapper.flows.text.NSStrings;
import com.elratia.intermapper.flows.vlan.NSVlanList;
import com.elratia.intermapper.flows.vlan.VlanData;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.WARNING;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Shared mutable state is guarded by this object's monitor. Most send and receive methods are
 * synchronized, and handleIncoming holds the lock for a whole message, so a send from a UI thread
 * waits until the reply being decoded is fully consumed, and two sends cannot interleave their
 * bytes.
 */
public class SessionComm {

    /**
     * Registry used for locale text, the main window, the configuration window and the filter
     * manager. stopConnection sets it to null, after which reportErr returns early.
     */
    private NSRegistry m_reg = null;
    /**
     * Window that is disposed, together with every window it owns, when the user chooses Exit in
     * an error dialog; the glass pane text is only changed while it is a JFrame.
     */
    private java.awt.Window m_parent = null;
    private NSConsole m_console = null;
    private NSExporters m_exporters = null;
    private NSSessions m_sessions = null;
    private NSGraph m_hostPieGraph = null;
    private NSGraph m_portPieGraph = null;
    private NSGraph m_portStackGraph = null;
    private NSGraph m_hostStackGraph = null;
    private NSHostsList m_hosts = null;
    private NSProtocolList m_protocols = null;
    /**
     * Query status view that receives progress, record counts and database messages;
     * stopConnection drops it after resetting its progress bar to zero.
     */
    private NSQueryStatus m_status = null;
    /**
     * Created hidden in the constructor with a localized title.
     */
    private javax.swing.JDialog m_errDialog = null;
    /**
     * One assembly state per graph. sendStatisticsRequestScaled sets each state's id to the new
     * query id, and incoming image packets are matched against that id.
     */
    private final graphState hostpie_state;
    private final graphState portpie_state;
    private final graphState portstack_state;
    private final graphState hoststack_state;
    private final graphState vlanpie_state;
    private final graphState vlanstack_state;
    /**
     * Ids of the latest outstanding requests, each drawn from m_r; -1 means no request. A reply
     * carrying a different id is still read in full but not applied, and clearAll puts these back
     * to -1.
     */
    private int host_id = -1;
    private int protocol_id = -1;
    private int vlan_id = -1;
    private int config1_id = -1;
    private int config2_id = -1;
    private int session_id = -1;
    private int exporter_id = -1;
    private int interface_id = -1;
    private int stats_id = -1;
    private int dbstats_id = -1;
    private int server_ip_id = -1;
    /**
     * Start and end of the last requested query range, used to flag sessions that begin before or
     * end after it.
     */
    private Date lastStart = null;
    private Date lastEnd = null;
    // set when the server's exporter limit changes; the UI is rebuilt once the server restart completes
    private boolean m_needToRebuildUI = false;
    // the license message is shown only once
    private boolean showLicenseMessage = true;
    /**
     * When no logger is registered, logMsg writes to standard error instead.
     */
    private Logger m_logger = null;
    /**
     * Receives resolved service names from receiveService, keyed by port and protocol.
     */
    private ServicesResolver m_sr = null;
    /**
     * Overlay that setConnectionState shows or hides to reflect the connection state.
     */
    private NSGlassPane m_glass = null;


    /**
     * Leaves both streams null, so setIOStreams must be called before startConnection; otherwise
     * startConnection only reports an error.
     */
    public SessionComm() {
        this(null, null);
    }

    public SessionComm(InputStream in, OutputStream out) {
        // m_glass is still null at this point, so this only sets m_state. The send helpers stay
        // silent until the reader thread reaches STATE_CONNECTED.
        setConnectionState(STATE_DISCONNECTED);

        // sets up streams, flushes, errors
        m_inStream = (in != null) ? new java.io.DataInputStream(new java.io.BufferedInputStream(in)) : null;
        m_outStream = (out != null) ? new java.io.DataOutputStream(new java.io.BufferedOutputStream(out)) : null;

        // Source of every request id and query session id.
        m_r = new Random();

        // Create an image when receiving stacked graphs - the session
        // ID will be used to verify all information belongs to the same
        // graph.  we will register the image with the corresponding
        // graph when its final information arrives.
        portstack_state = new graphState();
        hoststack_state = new graphState();
        hostpie_state = new graphState();
        portpie_state = new graphState();
        vlanstack_state = new graphState();
        vlanpie_state = new graphState();

        // set up an error dialog - in case we need one
        m_errDialog = new javax.swing.JDialog();
        m_errDialog.setTitle(getErrorWindowTitle());
        m_errDialog.setVisible(false);
    }

    /**
     * loop forever & receive commands from server
     */
    public void runCommThread() {
        // Streams are null when the constructor received null or when stopConnection has already
        // run; in that case the method reports the problem instead of connecting.
        if (m_inStream == null || m_outStream == null) {
            reportMsg("Error starting connection");
            logMsg("Connection Error: null stream");
        } else {
            // start streams
            setConnectionState(STATE_CONNECTING);
            setRunning(true);
        }

        // stopConnection returns at once when either stream is null, so this branch only logs and
        // reports.
        if (m_inStream == null) {
            reportErr("Unable to get input stream...", ERR_MESSAGE, 0, false);
            m_inStream = null;
            stopConnection();
        }

        if (m_outStream == null) {
            reportErr("Unable to get output stream...", ERR_MESSAGE, 0, false);
            m_outStream = null;
            stopConnection();
        }

        // Only from this point may the send helpers write, since each of them checks for
        // STATE_CONNECTED.
        if (m_inStream != null && m_outStream != null) {
            setConnectionState(STATE_CONNECTED);
        }

        // running is cleared by stopConnection, which every read helper calls on an I/O failure,
        // so a broken stream ends the loop after the current message.
        while (this.isRunning()) {
            // For example, shutdownReceived sets DISCONNECTED without closing the streams, so the
            // next pass marks the connection live again.
            if (getConnectionState() == STATE_DISCONNECTED) {
                // if true: both have been closed - but mutator not called
                setConnectionState(STATE_CONNECTED);
            }

            try {
                // Resync Handling:
                // Corrupted streams from garbled packets will cause a bit shift in the magic number,
                // until we resync by finding another one.  Log that we are resyncing and then search
                // for the magic number until either found or we encounter an EOFException or the
                // loop only has the final byte of the magic number left (at which point we can safely
                // reset the connection.)
                int k = 0;
                // readByte returns a signed value, so the fourth entry is stored as the signed
                // byte in order to compare equal: the wire byte 0xE8 reads as -24, which matches
                // (byte) 0xe8.
                int[] magicBytes = {'P', 'Q', 'S', (byte) 0xe8};
                boolean warned = false;
                // Example: with the wire bytes P, Q, x, P, Q, S, 0xE8, the x resets k from 2 to 0
                // and logs one warning, and the next four bytes advance k to 4. Three matched
                // bytes followed by a wrong fourth byte closes the connection instead of searching
                // further.
                while (k < magicBytes.length) {
                    int magic = m_inStream.readByte();
                    if (magic == magicBytes[k]) {
                        k++;
                    } else {
                        if (k >= magicBytes.length - 1) {
                            logMsg("Incorrect magic number, closing connection");
                            stopConnection();
                            return;
                        } else {
                            if (!warned) {
                                logMsg(WARNING, "Incorrect magic number: " + magic + " (expected " + magicBytes[k] + "), searching...");
                                warned = true;
                            }
                            // A mismatching byte that is itself the first magic byte can start a
                            // new sequence, so k restarts at 1 instead of 0.
                            k = (magic == magicBytes[0] ? 1 : 0);
                        }
                    }
                }

                if (k != magicBytes.length) {
                    return;
                }

                if (warned) {
                    logMsg(FINE, "Successfully resynchronized");
                }

                // The header after the magic holds a signed 32-bit payload length, followed by
                // command, flags and protocol version as 16-bit values. The casts to short turn
                // values above 0x7FFF negative, matching the short constants they are compared
                // with.
                int length = getInt();

                short command = (short) getShort();
                short flags = (short) getShort();
                short version = (short) getShort();

                // handleIncoming must leave the stream exactly at the end of the payload. If a
                // receiver reads too little or too much, the next pass starts in the middle of a
                // message and the magic search has to resynchronize.
                handleIncoming(length, command, flags, version);

            } catch (EOFException eof) {
                // The server closed the stream. The loop ends here, and stopConnection closes both
                // streams and clears the registered references.
                logMsg(WARNING, "End of File Exception: Disconnecting.");
                if (getConnectionState() == STATE_CONNECTED) {
                    setConnectionState(STATE_DISCONNECTED);
                }
                stopConnection();
                return;
            } catch (IOException e) {
                logMsg("IO Exception: Disconnecting.");
                if (getConnectionState() == STATE_CONNECTED) {
                    setConnectionState(STATE_DISCONNECTED);
                }
                stopConnection();
                return;
            }
        }
        // Reached once running has been cleared, normally by stopConnection after a read or write
        // failure.
        logMsg(WARNING, "Comm Run Loop Exited.  Killing thread.");
        
        stopConnection();
    }

    /**
     * Runs on the comm thread while holding the monitor. len is only used to skip the payload of
     * an unknown command; every known command is consumed by its own receive method, which knows
     * its layout.
     */
    protected synchronized void handleIncoming(int len, short cmd, short flags, short vers) {

        // A version mismatch is only logged, and the message is still decoded with this client's
        // layout.
        if (vers != m_vers) {
            logMsg(WARNING, "Server version mismatch (" + vers + ")...");
        }

        switch (cmd) {
            case COM_SERVER_SHUTDOWN:
                shutdownReceived();
                break;
            case COM_EXPORTER_LIST_REPLY:
                receiveExporterList();
                break;
            case COM_EXPORTER_SET_REPLY:
                receiveExporterStatus();
                break;
            case COM_EXPORTER_LIST_REPLY_EXT:
                receiveExtendedExporterStatus();
                break;
            case COM_EXPORTER_SET_CONFIRM:
                receiveExporterSetConfirmation();
                break;
            case COM_EXPORTER_DETAILS_REPLY:
                receiveExporterDetailReply();
                break;
            case COM_EXPORTER_SET_PARAMS_REPLY:
                receiveSetExporterParamsReply();
                break;
            case COM_STACKED_PROTO_REPLY:
                // FLAG_RLE selects run-length encoded pixels (a count plus RGB for each run); any
                // other flags value selects three bytes per pixel. Both paths build the image in
                // the same graphState.
                if (flags == FLAG_RLE) {
                    receiveImageRLE(m_portStackGraph, portstack_state, COM_STACKED_PROTO_REPLY);
                } else {
                    receiveImage(m_portStackGraph, portstack_state);
                }
                break;
            case COM_PIE_PROTO_REPLY:
                if (flags == FLAG_RLE) {
                    receiveImageRLE(m_portPieGraph, portpie_state, COM_PIE_PROTO_REPLY);
                } else {
                    receiveImage(m_portPieGraph, portpie_state);
                }
                break;
            case COM_STACKED_HOST_REPLY:
                if (flags == FLAG_RLE) {
                    receiveImageRLE(m_hostStackGraph, hoststack_state, COM_STACKED_HOST_REPLY);
                } else {
                    receiveImage(m_hostStackGraph, hoststack_state);
                }
                break;
            case COM_PIE_HOSTS_REPLY:
                if (flags == FLAG_RLE) {
                    receiveImageRLE(m_hostPieGraph, hostpie_state, COM_PIE_HOSTS_REPLY);
                } else {
                    receiveImage(m_hostPieGraph, hostpie_state);
                }
                break;
            case COM_STACKED_VLAN_REPLY:
                if (flags == FLAG_RLE) {
                    receiveImageRLE(m_vlanStackGraph, vlanstack_state, COM_STACKED_VLAN_REPLY);
                } else {
                    receiveImage(m_vlanStackGraph, vlanstack_state);
                }
                break;
            case COM_PIE_VLAN_REPLY:
                if (flags == FLAG_RLE) {
                    receiveImageRLE(m_vlanPieGraph, vlanpie_state, COM_PIE_VLAN_REPLY);
                } else {
                    receiveImage(m_vlanPieGraph, vlanpie_state);
                }
                break;
            case COM_TOP_HOSTS_REPLY:
                receiveHostList();
                break;
            case COM_TOP_PROTO_REPLY:
                receiveProtocolList();
                break;
            case COM_TOP_VLAN_REPLY:
                receiveVlanList();
                break;
            case COM_TOP_SESSIONS_REPLY:
                receiveTopSessions();
                break;
            case COM_QUERY_STATUS:
                if (m_status != null) {
                    // FLAG_DISKREAD tells the status view that the server is reading from disk.
                    // updateProgress then consumes the progress payload itself.
                    if (flags == FLAG_DISKREAD) {
                        // reading from disk
                        m_status.updateDataFetchStatus(1);
                    } else {
                        m_status.updateDataFetchStatus(0);
                    }
                }
                updateProgress();
                break;
            case ERR_MESSAGE:
            case ERR_SERIAL_FORMAT:
            case ERR_INVALID_SERIAL:
            case ERR_INVALID_PRODUCT_ID:
            case ERR_USER_SERIAL_MATCH:
            case ERR_PORT_INUSE:
            case ERR_RESTART_FAILED:
            case ERR_CONFIG_FAILED:
            case ERR_SFLOW_PORT:
                // Every listed error code shares the same payload of request id and text, which
                // receiveError reads before asking for a popup.
                receiveError(cmd);
                break;
            case COM_CONF_ACCEPTED:
                confAcceptedReceived();
                break;
            case COM_CONFIG1_REPLY:
                receiveConfig1();
                break;
            case COM_CONFIG2_REPLY:
                receiveConfig2();
                break;
            case COM_DB_STATS_REPLY:
                receiveDBStatistics();
                break;
            case ERR_SERVER_STARTUP:
                // set things down to non-active until the full restart is executed and UI rebuilt
                setConnectionState(STATE_RESTARTING);
                break;
            case COM_SERVER_STARTUP_UPDATE:
                getStartupUpdate();
                break;
            case COM_SERVER_STATS_REPLY:
                receiveServerStatistics();
                break;
            case COM_SERVER_STATE_REPLY:
                receiveServerState();
                break;
            case ERR_LICENSE_EXP:
            case ERR_SERVER_EXP:
            case ERR_MAINTENANCE_EXP:
            case ERR_NO_SECOND_EVAL:
            case ERR_TOO_MANY_EXPORTERS:
                // License codes go to a separate dialog with its own once-only rules.
                reportLicense(cmd);
                break;
            case COM_SERVER_IP_REPLY:
                receiveServerIPAddresses();
                break;
            case COM_SERVICE_RESOLVE_REPLY:
                receiveService();
                break;
            default:
                // Unknown commands are skipped by reading len bytes, which keeps the stream
                // aligned for the next magic sequence. The hex text is prefixed with a literal
                // 0x0, so cmd 0x401 prints as 0x0401.
                reportMsg("Unknown command: 0x0" + Integer.toHexString(cmd) + "!");
                flushInput(len);
        }
    }

    /**
     * Starts the reader thread. running is set before the thread starts so that its loop condition
     * already holds. The state moves to CONNECTING here and to CONNECTED inside runCommThread.
     */
    public void startConnection() {
        if (m_inStream != null && m_outStream != null) {
            setConnectionState(STATE_CONNECTING);
            running = true;

            Runnable startThread = new Runnable() {
                //this method implements the Runnable interface
                @Override
                public void run() {
                    try {
                        // Exceptions escaping the read loop are logged here, so the thread ends
                        // quietly instead of dying with a stack trace.
                        runCommThread();
                    } catch (Exception ex) {
                        logMsg("Unable to start Comm thread! " + ex.toString());
                    }
                }
            };

            Thread t = new Thread(startThread);
            if (t != null) {
                t.start();
            }
        } else {
            reportMsg("Error starting connection");
            logMsg("Connection Error");
        }
    }

    private String getErrorWindowTitle() {
        return NSStrings.get("An Error Has Occurred", "error", "");
    }

    /**
     * message display
     * @param m String to output
     */
    public void reportMsg(String m) {
        // Messages go to the console view when one is set, and to standard output otherwise.
        if (m_console != null) {
            m_console.addMsg(m);
        } else {
            System.out.println(m);
        }
    }
    // license popup
    JDialog licensePopup = null;
    JEditorPane licenseEditorPane = null;
    JButton register = null;

    /**
     * These counters are static, so they count across every SessionComm in the JVM. Once a
     * maintenance popup or a license popup has been shown, later ones of that kind return early.
     */
    static public int m_maintainance = 0;
    static public int m_licence = 0;
    /**
     * Static flag written before the popup runnable is posted and read inside it on the Swing
     * thread.
     */
    static boolean registerButtonshow = true;

    /**
     * Report Error Message to PopUp window
     * @param cmd returned error code
     */
    public synchronized void reportLicense(short cmd) {
        // The payload's id and text are read first and discarded, so the stream stays aligned even
        // when the popup is suppressed below.
        getInt();
        getString();

        registerButtonshow = true;
        String text = m_reg.getLocale().getLicenseMessage(cmd);
        String title = m_reg.getLocale().getLicenseTitle(cmd);

        // ERR_MAINTENANCE_EXP has its own counter. ERR_SERVER_EXP, ERR_LICENSE_EXP and any other
        // code share m_licence, so once one of them has been shown the others are suppressed too.
        // ERR_SERVER_EXP also hides the Register button.
        if (cmd == ERR_MAINTENANCE_EXP) {
            if (m_maintainance > 0) {
                return;
            }
            m_maintainance++;
        } else if (cmd == ERR_NO_SECOND_EVAL || cmd == ERR_TOO_MANY_EXPORTERS) {
            // always shown
        } else if (cmd == ERR_SERVER_EXP) {
            registerButtonshow = false;
            if (m_licence > 0) {
                return;
            }
            m_licence++;
        } else {
            if (m_licence > 0) {
                return;
            }
            m_licence++;
        }
        // The Thread is only handed to invokeLater as a Runnable and never started, so run
        // executes on the Swing event thread.
        Thread r = new Thread() {
            //this method implements the Runnable interface
            @Override
            public void run() {

                // The first call builds a fixed 700x300 dialog with the product icon on the left
                // and the HTML text above the buttons on the right.
                if (licensePopup == null) {
                    licensePopup = new JDialog(m_reg.getMain().getFrame());
                    licensePopup.setLocationRelativeTo(m_reg.getMain());
                    Dimension dim = new Dimension(700, 300);
                    licensePopup.setPreferredSize(dim);
                    licensePopup.setMinimumSize(dim);
                    licensePopup.setMaximumSize(dim);

                    JPanel lp = new JPanel();
                    lp.setBackground(Color.WHITE);
                    licensePopup.setTitle(title);
                    lp.setLayout(new BoxLayout(lp, BoxLayout.LINE_AXIS));

                    JLabel imflowsIconBox = new JLabel();
                    imflowsIconBox.setOpaque(true);
                    imflowsIconBox.setVerticalAlignment(SwingConstants.TOP);
                    imflowsIconBox.setIcon(m_reg.getFlowsIcon());
                    imflowsIconBox.setText("    ");
                    imflowsIconBox.setBackground(Color.WHITE);
                    lp.add(imflowsIconBox);

                    final JPanel rightPanel = new JPanel();
                    rightPanel.setBackground(Color.WHITE);
                    rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.PAGE_AXIS));

                    licenseEditorPane = new JEditorPane("text/html", text);
                    licenseEditorPane.setEditable(false);
                    licenseEditorPane.setOpaque(false);

                    licenseEditorPane.addHyperlinkListener(new HyperlinkListener() {
                        @Override
                        public void hyperlinkUpdate(HyperlinkEvent hle) {

                            // Activated links are passed to the main window as a URI; a malformed
                            // URL is reported to the console instead.
                            if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
                                try {
                                    m_reg.getMain().handleURL(hle.getURL().toURI());
                                } catch (URISyntaxException e) {
                                    reportMsg("Could not load URL: " + hle.getURL());
                                }
                            }
                        }
                    });

                    rightPanel.add(licenseEditorPane);

                    lp.setPreferredSize(dim);
                    lp.setMinimumSize(dim);
                    lp.setMaximumSize(dim);

                    JPanel buttonPanel = new JPanel();
                    buttonPanel.setBackground(Color.WHITE);

                    JButton exit = new JButton(NSStrings.get("OK", "default", ""));
                    exit.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent arg0) {
                            licensePopup.setVisible(false);
                        }
                    });
                    buttonPanel.add(exit);

                    register = new JButton(NSStrings.get("Register", "default", ""));
                    register.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent arg0) {
                            // Register opens the configuration window's license prompt. On OK it
                            // stores the serial number and closes that window; the license dialog
                            // hides in either case.
                            int result = m_reg.getConfigWindow().showLicensePopup();
                            if (result == JOptionPane.OK_OPTION) {
                                m_reg.getConfigWindow().updateSerialNumber();
                                m_reg.getConfigWindow().closeWindow();
                            }
                            licensePopup.setVisible(false);
                        }
                    });
                    buttonPanel.add(register);

                    if (registerButtonshow) {
                        register.setVisible(true);
                    } else {
                        register.setVisible(false);
                    }

                    rightPanel.add(buttonPanel);

                    lp.add(rightPanel);

                    licensePopup.add(lp);

                    licensePopup.validate();
                    licensePopup.pack();
                    licensePopup.setResizable(true);
                    licensePopup.setVisible(true);
                } else {
                    // On reuse, only the Register button's visibility and the HTML text are
                    // replaced before the dialog is shown again.
                    if (registerButtonshow) {
                        register.setVisible(true);
                    } else {
                        register.setVisible(false);
                    }
                    licenseEditorPane.setText(text);
                    licensePopup.setVisible(true);
                }
            }
        };

        SwingUtilities.invokeLater(r);

        // Logs the code in hex and decimal, for example 205 and (517) for ERR_LICENSE_EXP.
        logMsg(WARNING, "License error code " + Integer.toHexString(cmd) + ":  (" + cmd + ")");
    }
    /**
     * Static guard so that only one error popup is open at a time across all instances. Each
     * dialog branch clears it once the user closes the dialog.
     */
    static public boolean m_showingAnError = false;
    /**
     * VLAN views, attached through registerVlanList and the VLAN graph setters.
     */
    private NSVlanList m_vlans;
    private NSGraph m_vlanStackGraph;
    private NSGraph m_vlanPieGraph;

    /**
     * Report Error Message to PopUp window
     * @param m string to report
     * @param cmd returned error code
     * @param id the request that generated the error
     */
    public synchronized void reportErr(String m, short cmd, int id, boolean popup) {
        // Null text becomes empty, and non-empty text is logged at SEVERE before any popup check,
        // so calls with popup false only log.
        try {
            if (m == null) {
                m = "";
            } else if (m.length() > 0) {
                logMsg(m);
            }

            if (popup == false) {
                return;
            }

            if (isRunning() == false) {
                // if thread is not running, do not throw an exception
                return; // nothing to be done
            }

            // if already showing, return
            if (m_showingAnError) {
                return;
            }

            m_showingAnError = true;

            boolean flag_continue_only = false;
            boolean flag_exit_only = false;

            if (m_reg == null) {
                return;
            }

            NSMessages local = m_reg.getLocale();

            if (local == null) {
                return;
            }

            // The localized headline and body are chosen from the error code, the request id and
            // the server's text.
            String headline = local.getErrorTitle(cmd, id, m);
            String message = local.getErrorMessage(cmd, id, m);

            // ERR_RESTART_FAILED offers only Exit and ERR_CONFIG_FAILED offers only Continue;
            // every other code offers both choices.
            if (cmd == ERR_RESTART_FAILED) {
                flag_exit_only = true;
            } else if (cmd == ERR_CONFIG_FAILED) {
                flag_continue_only = true;
            }

            if (popup) {
                String err_hline = new String(headline);
                String err_msg = new String(message);

                final boolean continue_only = flag_continue_only;
                final boolean exit_only = flag_exit_only;

                boolean tempAllow = false;
                if (m_reg.getMain() != null) {
                    tempAllow = m_reg.getMain().canHandleURL();
                }
                // Whether the main window can open URLs is captured now, so the later runnable
                // does not query it again.
                final boolean allowBugReport = tempAllow;

                // don't do system calls in the initiating thread.
                final int code = cmd;
                // Posted to the Swing thread with invokeLater, like the license popup; the dialogs
                // below are modal and block only that thread.
                Thread r = new Thread() {
                    @Override
                    public void run() {
                        if (m_reg == null) {
                            return;
                        }
                        try {

                            String cont = NSStrings.get("Continue", "default", "");
                            String exit = MessageFormat.format(NSStrings.get("Exit {0}", "default", ""), m_reg.getString(2));
                            String options[] = {cont, exit};
                            String continue_options[] = {cont};
                            String exit_options[] = {exit};

                            String title = MessageFormat.format(NSStrings.get("{0} Error", "error", ""), m_reg.getString(1));

                            int retval = 0;
                            if (continue_only) {
                                String line = MessageFormat.format(NSStrings.get("You may continue using {0}.", "error", ""), m_reg.getString(1));
                                JOptionPane.showOptionDialog(m_reg.getMain(), "<html><b>" + err_hline + "</b>"
                                        + "<blockquote>" + err_msg + "</blockquote><br>"
                                        + line + "</html>", title,
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.ERROR_MESSAGE,
                                        null, continue_options, continue_options[0]);
                                // Cleared only after the modal dialog returns, so error reports
                                // that arrive while it is open are dropped.
                                m_showingAnError = false;
                            } else if (exit_only) {
                                JOptionPane.showOptionDialog(m_reg.getMain(), "<html><b>" + err_hline + "</b>"
                                        + "<blockquote>" + err_msg + "</blockquote>"
                                        + "</html>", title,
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.ERROR_MESSAGE,
                                        null, exit_options, exit_options[0]);
                                m_showingAnError = false;
                                // Exit disposes each window owned by the parent, then the parent
                                // itself.
                                if (m_parent != null) {
                                    java.awt.Window[] w = m_parent.getOwnedWindows();
                                    for (int i = 0; i < w.length; i++) {
                                        w[i].dispose();
                                    }
                                    m_parent.dispose();
                                }
                            } else {
                                String line = MessageFormat.format(NSStrings.get("You may continue using {0}, or exit this window.", "error", ""), m_reg.getString(1));
                                retval = JOptionPane.showOptionDialog(m_reg.getMain(), "<html><b>" + err_hline + "</b>"
                                        + "<blockquote>" + err_msg + "</blockquote>"
                                        + "<br>" + line + "</html>", title,
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.ERROR_MESSAGE,
                                        null, options, options[0]);
                                m_showingAnError = false;
                                // retval 1 is the index of Exit in options. Continue (0) or
                                // closing the dialog (-1) leaves the windows open.
                                if (retval == 1 && m_parent != null) {
                                    java.awt.Window[] w = m_parent.getOwnedWindows();
                                    for (int i = 0; i < w.length; i++) {
                                        w[i].dispose();
                                    }
                                    m_parent.dispose();

                                    if (allowBugReport) {
                                        // A bug report is offered only for the generic ERR_MESSAGE
                                        // and only when the main window can handle URLs.
                                        if (code == ERR_MESSAGE) {
                                            m_reg.getMain().throwError(err_hline + "    \n" + err_msg, null);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while showing the dialog still clears the guard, so
                            // later errors can be shown.
                            m_showingAnError = false;
                        }
                    }
                };

                SwingUtilities.invokeLater(r);
            }
        } catch (NullPointerException e) {
            // A null dereference anywhere above is logged as a recovered bad shutdown instead of
            // propagating to the reader thread.
            logMsg(WARNING, "Bad Shutdown, recovery successful");
        }
    }

    public void registerGlassPane(NSGlassPane g) {
        m_glass = g;
    }

    /**
     * Records the state and mirrors it on the glass pane. CONNECTED hides the pane. The other
     * states only change it when the parent is a JFrame, showing a localized word for restarting,
     * connecting or disconnected and hiding it for any other value. Failures while the UI is still
     * being built are ignored.
     */
    public synchronized void setConnectionState(int s) {
        m_state = s;
        if (m_glass != null) {
            try {
                if (m_state == STATE_CONNECTED) {
                    m_glass.setVisible(false);
                } else {
                    if (m_parent instanceof JFrame) {
                        // only do this if we're a full window
                        String t = null;
                        if (m_state == STATE_RESTARTING) {
                            t = NSStrings.get("Restarting", "default", "");
                        } else if (m_state == STATE_CONNECTING) {
                            t = NSStrings.get("Connecting", "default", "");
                        } else if (m_state == STATE_DISCONNECTED) {
                            t = NSStrings.get("Disconnected", "default", "");
                        }
                        if (t != null) {
                            m_glass.setText(t);
                        }
                        m_glass.setVisible(t != null);
                    }
                }
            } catch (Exception e) {
                // glass pane not ready yet; ignore
            }
        }
    }

    /**
     * terminate communication & streams
     */
    public synchronized void stopConnection() {
        // The early return makes repeated calls do nothing. The first call nulls both streams, so
        // later calls from failing read helpers return here.
        if ((m_inStream == null) || (m_outStream == null)) // already dead
        {
            return;
        }

        setConnectionState(STATE_DISCONNECTED);

        if (m_inStream != null) {
            try {
                m_inStream.close();
                m_inStream = null;
            } catch (Exception e) {
            }
        }

        if (m_outStream != null) {
            try {
                m_outStream.close();
                m_outStream = null;
            } catch (Exception e) {
            }
        }

        logMsg(FINE, "Server connection terminated");
        // Clearing running ends runCommThread's loop. The status, registry and exporter references
        // are dropped, so later replies and UI callbacks see null.
        running = false;
        // set query status progress bar back to zero
        if (m_status != null && m_status.getProgressBar() != null) {
            m_status.getProgressBar().setValue(0);
        }
        m_status = null;
        m_reg = null;
        m_exporters = null;
    }

    /**
     * Decodes one packet of the basic exporter list: an id and one short, both skipped, then the
     * record count and an unsigned sequence number. Each record holds type, accept flag, a 16-byte
     * address, version, two timestamps, report and flow counts, a skipped short, the interface and
     * a skipped int.
     */
    private synchronized void receiveExporterList() {
        try {
            getInt();
            getShort();
            short num_packet = (short) getShort();
            int seq = getShort();

            // The stream check stops decoding once a read failure has closed the connection,
            // instead of adding zero-filled records.
            for (int i = 0; m_inStream != null && i < num_packet; i++) {
                int m_type = getByte();
                int m_accept = getByte();
                InetAddress m_exporter_id = null;
                if (m_type == TYPE_IPV4) {
                    m_exporter_id = getIPv4();
                } else {
                    m_exporter_id = getIPv6();
                }
                short m_version = (short) getShort();

                Date m_first = getTimeStamp();
                Date m_last = getTimeStamp();
                int m_total = getInt();
                int m_flowavg = getInt();
                getShort();
                int m_interface = getShort();
                getInt();

                if (m_exporters != null) {
                    m_exporters.addExporter(m_type, m_accept, m_exporter_id, m_version,
                            m_first, m_last, m_total, m_flowavg, m_interface, "");
                }
            }

            if (m_inStream != null && m_exporters != null) {
                // The sequence is read unsigned, so 0xFFFF (65535) marks the final packet of the
                // list.
                if (seq == 0xFFFF) {
                    m_exporters.setCompleted(true);
                }
            }

            logMsg(FINER, "Received exporter list");

        } catch (Exception e) {
            logMsg(WARNING, "Error received exporter list:" + e.getMessage());
            // Any exception while decoding is logged and shown as a popup, which reportErr shows
            // only while the connection is running.
            reportErr("Error Receiving Exporter Data", ERR_MESSAGE, 0, true);

        }
    }

    /**
     * Queues seven requests without flushing: extended exporter info, interfaces, database
     * statistics, server statistics, both configuration blocks and the server addresses. progress
     * counts the steps started, so a failure in the third send is reported as step #3.
     */
    private void retrieveExportersHelper(NSFlows top) {

        int progress = 1;

        try {
            sendExtendedExporterInfoRequest0();
            progress++;

            sendGetExporterInterfaces0();
            progress++;

            sendGetDBStatistics0();
            progress++;

            sendServerStatisticsRequest0();
            progress++;

            sendGetConfig10();
            progress++;

            sendGetConfig20();
            progress++;

            sendGetServerIPAddresses0();
        } catch (Exception ex) {
            top.throwError("Error retrieving exporter definitions and configuration from server at step #" + progress, ex);
        }

    }

    /**
     * With synchronize true, the monitor is held across all seven writes and the flush, so no
     * other send can splice bytes between them. With false, the caller must provide that exclusion
     * itself, and the unsynchronized doFlush0 is used.
     */
    public void retrieveExporters(NSFlows top, boolean synchronize) {
        if (synchronize) {
            synchronized (this) {
                retrieveExportersHelper(top);
                this.doFlush();
            }

        } else {
            retrieveExportersHelper(top);
            doFlush0();
        }
    }

    /**
     * The 26-byte payload holds a random id, the address type, the accept flag, a 16-byte address,
     * the version and the interface. Addresses longer than four bytes are tagged IPv6, and a null
     * exporter goes out as IPv4 with an all-zero address field.
     */
    public synchronized void sendExporterStatus(InetAddress exporter, short version,
            short iface, boolean accept) {

        boolean isIPv6 = false;
        if (exporter != null) {
            byte[] addrbytes = exporter.getAddress();
            if (addrbytes.length > 4) {
                isIPv6 = true;
            }

        }
        sendHeader(26, COM_EXPORTER_SET_REQUEST, FLAG_EMPTY, m_vers);

        exporter_id = m_r.nextInt();

        sendInt(exporter_id);         // Send random id

        if (isIPv6) {
            sendByte(TYPE_IPV6);
        } else {
            sendByte(TYPE_IPV4);
        }

        if (accept) {
            sendByte((byte) 1);
        } else {
            sendByte((byte) 0);
        }

        sendIPv6(exporter);
        sendShort(version);
        sendShort(iface);

        doFlush();
    }

    /**
     * Reads the whole record before validating it, so an accept value other than 0 or 1 is dropped
     * without leaving bytes unread. 0 maps to disabled and 1 to enabled.
     */
    public synchronized void receiveExporterStatus() {
        getInt();
        int type = getByte();

        int accept = getByte();
        InetAddress exporter = null;

        if (type == TYPE_IPV4) {
            exporter = getIPv4();
        } else {
            exporter = getIPv6();
        }

        int version = getShort();
        int iface = getShort();

        if (accept < 0 || accept >= 2) {
            // bad accept
            return;
        }

        boolean enabled = true;
        if (accept == 0) {
            enabled = false;
        }

        if (m_exporters != null) {
            m_exporters.updateExporter(exporter, (short) version, iface, enabled);
        }
    }

    /**
     * Unflushed variant used by retrieveExportersHelper; the public wrapper adds the monitor and a
     * flush. The payload is only the 4-byte id.
     */
    private void sendExtendedExporterInfoRequest0() {
        exporter_id = m_r.nextInt();

        logMsg(FINER, "Exporter Info Request(" + Integer.toHexString(exporter_id) + ")");

        sendHeader(4, COM_EXPORTER_REQUEST_EXT, FLAG_EMPTY, m_vers);

        sendInt(exporter_id);         // identify request by id

    }

    public synchronized void sendExtendedExporterInfoRequest() {
        sendExtendedExporterInfoRequest0();

        doFlush();
        logMsg(FINER, "Sent extended exporter/interfaces request");
    }

    /**
     * Layout: a skipped id, type, flags, address, version, interface, eight skipped bytes, two
     * rates, three skipped ints, destination type, flags, padding, destination address and
     * community string. The community and the rates are always applied; the destination only when
     * it is not the unspecified address.
     */
    public synchronized void receiveExporterDetailReply() {

        getInt(); // null space so we can use the utility communications functions
        byte type = getByte();
        getByte(); // control flags

        InetAddress exporter_id;

        if (type == TYPE_IPV4) {
            exporter_id = getIPv4();
        } else {
            exporter_id = getIPv6();
        }

        int version = getShort();

        int iface = getShort();
        for (int j = 0; j < 8; j++) {
            getByte();
        }

        int drate = getShort();
        int orate = getShort();
        getInt();
        getInt();
        getInt();

        int dest_type = getByte();
        getByte(); // control flags
        getShort(); // padding

        InetAddress dest_addr;

        if (dest_type == TYPE_IPV4) {
            dest_addr = getIPv4();
        } else {
            dest_addr = getIPv6();
        }

        String community = getString();

        m_exporters.updateExporterCommunityString(exporter_id, (short) version, iface, community);
        String destString = dest_addr.getHostAddress();

        if (destString.equalsIgnoreCase("0.0.0.0") || destString.equalsIgnoreCase("0:0:0:0:0:0:0:0")) {
            // no destination set
        } else {
            m_exporters.updateExporterDestination(exporter_id, (short) version, iface, dest_addr);
        }
        m_exporters.updateExporterRates(exporter_id, (short) version, iface, drate, orate);
    }

    /**
     * The packet header holds the request id, the total record count, the records in this packet
     * and an unsigned sequence in which 0xFFFF ends the list. The id is only logged, so every
     * packet is applied. Records add a trailing tag string to the basic list layout.
     */
    public synchronized void receiveExtendedExporterStatus() {
        int id = getInt();

        int num_total = getShort();
        int num_packet = getShort();
        int seq = getShort();

        debug("extended exporter status response: " + Integer.toHexString(id)
                + ", total: " + num_total + ", packets: " + num_packet + ", sequence #: " + Integer.toHexString(seq));

        for (int i = 0; m_inStream != null && i < num_packet; i++) {
            int type = getByte();
            int accept = getByte();
            InetAddress exporter;
            if (type == TYPE_IPV4) {
                exporter = getIPv4();
            } else if (type == TYPE_IPV6) {
                exporter = getIPv6();
            } else {
                // unknown address type: log the raw address and carry on
                exporter = null;
                // Reading the eight 16-bit groups consumes the same 16 bytes that getIPv4 or
                // getIPv6 would, keeping the rest of the record aligned.
                String ip = "";
                for (int h = 0; h < 8; h++) {
                    int c = getShort();
                    if (c < 0) {
                        c += 0x1000;
                    }
                    ip += Integer.toHexString(c) + ":";
                }
                logMsg(WARNING, "Bad Exporter: " + ip + " with type " + type);
            }
            short ver = (short) getShort();

            Date first_seen = getTimeStamp();
            Date last_seen = getTimeStamp();

            int reports = getInt();
            int flows = getInt();

            getShort(); // reserved

            int iface = getShort();

            // no longer harvesting these bytes
            getByte();
            getByte();

            getLong();

            getInt();
            getInt();
            getInt();

            String tag = getString();

            if (m_exporters != null) {
                if (exporter == null) {
                    try {
                        exporter = InetAddress.getByName("0.0.0.0");
                    } catch (UnknownHostException e) {
                        exporter = null;
                    }
                }

                if (exporter != null) {
                    m_exporters.addExporter(type, accept, exporter, ver,
                            first_seen, last_seen, reports, flows, iface, tag);

                    // if you are display an exporter that got reports
                    //  then update the exporter label
                    if (reports > 0) {
                        // Refreshed only when the configuration window's selected exporter text
                        // equals this address.
                        if (this.m_reg.getConfigWindow() != null) {
                            if (this.m_reg.getConfigWindow().currentExporter.equalsIgnoreCase(exporter.getHostAddress())) {
                                this.m_reg.getConfigWindow().showStatusUpdate(1, "", exporter.getHostAddress());
                            }
                        }
                    }
                }

            }

        }

        // On the final packet the list is marked complete and the configuration window refreshes
        // its values.
        if (m_inStream != null && seq == 0xFFFF && m_exporters != null) {
            m_exporters.setCompleted(true);
            if (m_reg != null) {
                if (m_reg.getConfigWindow() != null) {
                    m_reg.getConfigWindow().updateConfigValues(true);
                }
            }
        }
    }

    private void sendGetServerIPAddresses0() {
        // The payload is only the request id; server_ip_id is not compared when the reply arrives.
        sendHeader(4, COM_SERVER_IP_REQUEST, FLAG_EMPTY, m_vers);
        server_ip_id = m_r.nextInt();

        sendInt(server_ip_id);
    }

    public synchronized void sendGetServerIPAddresses() {
        sendGetServerIPAddresses0();
        doFlush();
    }

    /**
     * The header holds a skipped id, the address count, the preferred index and two skipped ints.
     * Each address arrives as a fixed 20-byte record in which byte 0 is the type and bytes 4-7
     * hold an IPv4 address or bytes 4-19 an IPv6 address. The raw records are also stored
     * unchanged on the configuration.
     */
    public synchronized void receiveServerIPAddresses() {
        Configuration cnf = m_reg.getConfigWindow().getConf();
        getInt();
        int numIP = getShort();
        int prefIndex = getShort();
        getInt();
        getInt();

        Vector<String> v = new Vector<String>();

        Vector<byte[]> originalList = new Vector<byte[]>();

        for (int i = 0; i < numIP; i++) {
            byte[] line = getNBytes(20);
            originalList.add(line);
            int type = line[0];
            String s = "";
            if (type == TYPE_IPV4) {
                // Java bytes are signed, so negative values get 256 added; for example, byte -1
                // becomes 255 in the dotted text.
                int c = line[4];
                if (c < 0) {
                    c += 0x100;
                }

                s = "" + c;
                for (int j = 5; j < 8; j++) {
                    c = line[j];
                    if (c < 0) {
                        c += 0x100;
                    }
                    s += "." + c;
                }
            } else {
                // ipv6
                byte[] addrBytes = new byte[16];
                for (int j = 0; j < 16; j++) {
                    addrBytes[j] = line[j + 4];
                }
                try {
                    // IPv6 text comes from getByAddress on the 16 raw bytes; a conversion failure
                    // leaves an empty entry, so the list keeps one entry per record.
                    s = InetAddress.getByAddress(addrBytes).getHostAddress();
                } catch (UnknownHostException e) {
                    s = "";
                }
            }
            v.add(s);
        }
        cnf.clearIPList();
        cnf.selectServerIP(prefIndex);
        cnf.setIPList(v);

        cnf.setOriginalBytes(originalList);

        this.m_reg.getConfigWindow().updateServerList(cnf);
    }

    public synchronized void sendSetExporterOptions(int type, InetAddress exporter, short version, short iface, short action, String tag) {
        // The 28 bytes cover the id, type, reserved byte, 16-byte address and three shorts. The
        // tag adds its byte length plus 5 for sendString's length prefix and terminating zero, so
        // the tag "web" gives 36. Both use the default charset, so the counts agree.
        sendHeader(28 + tag.getBytes().length + 5, COM_EXPORTER_SET_OPTIONS, FLAG_EMPTY, m_vers);

        exporter_id = m_r.nextInt();

        sendInt(exporter_id);         // Send random id
        sendByte((byte) type);
        sendByte((byte) 0); //reserved;
        sendIPv6(exporter);
        sendShort(version);
        sendShort(iface);
        sendShort(action);
        sendString(tag);

        doFlush();
    }

    public synchronized void sendSetExporterAdditionalParameters(int type, InetAddress exporter, short version,
            short rate, byte[] payload, String community) {
        // The 70 bytes cover id, type, reserved byte, address, version, a zero interface, eight
        // filler bytes, rate, three zero ints, a zero short and 20 payload bytes; the community
        // adds its byte length plus 5. payload must hold at least 20 bytes, or the copy loop
        // throws ArrayIndexOutOfBoundsException.
        sendHeader(70 + community.getBytes().length + 5, COM_EXPORTER_SET_PARAMS, FLAG_EMPTY, m_vers);

        exporter_id = m_r.nextInt();

        sendInt(exporter_id);
        sendByte((byte) type);
        sendByte((byte) 0); //reserved;
        sendIPv6(exporter);
        sendShort(version);
        sendShort((short) 0);
        // These fixed filler bytes fill the eight-byte slot that the reply reader skips after the
        // interface.
        sendByte((byte)0xde);
        sendByte((byte)0xca);
        sendByte((byte)0xfb);
        sendByte((byte)0xad);
        sendByte((byte)0xde);
        sendByte((byte)0xca);
        sendByte((byte)0xfb);
        sendByte((byte)0xad);
        sendShort(rate);
        sendInt(0);
        sendInt(0);
        sendInt(0);
        sendShort((short) 0);

        for (int i = 0; i < 20; i++) {
            sendByte(payload[i]);
        }
        sendString(community);


        doFlush();
    }

    /**
     * Mirrors the request layout, but only the rate, destination and community are used. -1 is
     * passed for the second rate, which this reply does not carry.
     */
    public synchronized void receiveSetExporterParamsReply() {
        getInt(); // null space so we can use the utility communications functions
        int type = getByte();
        getByte(); // control flags

        InetAddress exporter;

        if (type == TYPE_IPV4) {
            exporter = getIPv4();
        } else {
            exporter = getIPv6();
        }

        int version = getShort();

        int iface = getShort();
        // control bytes, and such
        getByte();
        getByte();
        getByte();
        getByte();
        getByte();
        getByte();
        getByte();
        getByte();
        
        int rate = getShort();
        getInt(); // byte cap
        getInt();  // byte reset time high
        getInt(); // byte reset time low
        getShort(); // pkt rate

        // destination
        int dest_type = getByte();
        getByte(); // control flags
        getShort(); // padding

        InetAddress dest_addr;

        if (dest_type == TYPE_IPV4) {
            dest_addr = getIPv4();
        } else {
            dest_addr = getIPv6();
        }

        String community = getString();

        if (m_exporters != null) {
            // correct community in gui
            m_exporters.updateExporterCommunityString(exporter, (short) version, iface, community);

            if (dest_addr != null) {
                String destString = dest_addr.getHostAddress();

                if (destString.equalsIgnoreCase("0.0.0.0") || destString.equalsIgnoreCase("0:0:0:0:0:0:0:0")) {
                    // no destination set
                } else {
                    m_exporters.updateExporterDestination(exporter, (short) version, iface, dest_addr);
                }
            }
            m_exporters.updateExporterRates(exporter, (short) version, iface, (short) rate, -1);
        }
    }

    private void sendGetExporterInterfaces0() {
        // The id is logged but not compared when replies arrive.
        sendHeader(4, COM_EXPORTER_GET_INTERFACES, FLAG_EMPTY, m_vers);

        interface_id = m_r.nextInt();
        logMsg(FINER, "Exporter Interface Request (" + Integer.toHexString(interface_id) + ")");

        sendInt(interface_id);
    }

    public synchronized void sendGetExporterInterfaces() {
        sendGetExporterInterfaces0();

        doFlush();
    }

    /**
     * The 34-byte payload holds id, type, reserved byte, address, version, interface and eight
     * filler bytes. The id stays local and the reply's id is skipped, so a reply is matched by
     * address, version and interface only.
     */
    public synchronized void sendGetExporterDetails(int type, InetAddress exporter, short version, short iface) {
        sendHeader(34, COM_EXPORTER_GET_DETAILS, FLAG_EMPTY, m_vers);
        int exporter_option_id = m_r.nextInt();

        logMsg(FINER, "Exporter Option Request (" + Integer.toHexString(exporter_option_id) + ")");

        sendInt(exporter_option_id);
        sendByte((byte) type);
        sendByte((byte) 0); //reserved;
        sendIPv6(exporter);
        sendShort(version);
        sendShort(iface);
        sendByte((byte) 0xDE);
        sendByte((byte) 0xCA);
        sendByte((byte) 0xFB);
        sendByte((byte) 0xAD);
        sendByte((byte) 0xDE);
        sendByte((byte) 0xCA);
        sendByte((byte) 0xFB);
        sendByte((byte) 0xAD);

        doFlush();
    }

    /**
     * Only EXPORTER_DELETE and EXPORTER_SET_TAG update the exporter table; for those two actions
     * the payload ends with the tag string.
     */
    public synchronized void receiveExporterSetConfirmation() {
        getInt(); // null space so we can use the utility communications functions
        int type = getByte();
        getByte(); // control flags

        InetAddress exporter;

        if (type == TYPE_IPV4) {
            exporter = getIPv4();
        } else {
            exporter = getIPv6();
        }

        int version = getShort();

        int iface = getShort();
        short action = (short) getShort();

        if (action != EXPORTER_DELETE && action != EXPORTER_SET_TAG) {
            return;
        }

        String tag = getString();

        if (m_exporters != null) {
            m_exporters.updateExporter(exporter, (short) version, iface, action, tag);
        }
    }

    private void sendGetDBStatistics0() {
        // dbstats_id is what receiveDBStatistics compares the reply id against; clearAll resets it
        // to -1.
        dbstats_id = m_r.nextInt();

        sendHeader(4, COM_DB_STATS_REQUEST, FLAG_EMPTY, m_vers);
        sendInt(dbstats_id);
    }

    public synchronized void sendGetDBStatistics() {
        sendGetDBStatistics0();

        doFlush();

        logMsg(FINER, "DBStats request(" + Integer.toHexString(dbstats_id) + ")");

    }

    /**
     * Reads the whole 44-byte payload (id, three longs, an int and 12 padding bytes) before
     * checking the id, so a stale reply is consumed and ignored.
     */
    public synchronized void receiveDBStatistics() {
        int id = getInt();

        long max_records = getLong();
        long curr_records = getLong();
        long history = getLong();

        int history_in_mem = getInt();

        for (int i = 0; i < 12; i++) {
            getByte(); // padding
        }

        if (dbstats_id == id) {
            Configuration c = this.m_reg.getConfigWindow().getConf();

            c.setDbMaxSize(max_records);
            c.setDbCurrentSize(curr_records);
            c.setDbTimeSpan(history);
            c.setTimeinMem(history_in_mem);
            this.m_reg.getConfigWindow().updateConfigValues(true);

            if (m_status != null) {

                // A time span text of "0 minutes" means an empty database. A non-positive
                // in-memory span means every record is in memory; otherwise both spans are shown.
                if (c.getDbTimeSpan().equalsIgnoreCase("0 minutes")) {
                    m_status.setMessage(NSStrings.get("No records in database", "default", "No flows have been received, or database is empty"));
                } else if (history_in_mem <= 0) {
                    m_status.setMessage(MessageFormat.format(NSStrings.get("{0} total in database, all records in memory", "default", "{0} is filled in with x days, x years, etc, referring to the time span contained in the database"), c.getDbTimeSpan()));
                } else {
                    m_status.setMessage(MessageFormat.format(NSStrings.get("{0} total in database, {1} in memory", "default", "{0} and {1} are filled in with x days, x years, etc, referring to the time span contained in the database"), c.getDbTimeSpan(), c.getDbTimeInMem()));
                }
            }
        }
    }

    /**
     * The packet header holds the request id, the record count and a signed sequence in which 0
     * starts a list and -1 ends it. Records with a foreign id are still fully decoded so the
     * stream stays aligned.
     */
    public synchronized void receiveTopSessions() {
        int id = getInt();
        int num = getShort();
        int seq = getInt();

        if (session_id == id && m_sessions != null && seq == 0) {
            m_sessions.clearSessions();
        }

        // A list already marked complete is also cleared on a -1 packet, so a reply that fits in
        // one packet replaces the previous results instead of appending to them.
        if (session_id == id && m_sessions != null && m_sessions.m_completed && (seq == 0 || seq == -1)) {
            m_sessions.clearSessions();
        }

        for (int i = 0; i < num; i++) {
            byte type = getByte();
            int proto = getByte();

            InetAddress exporter = null;
            InetAddress client = null;
            InetAddress server = null;

            // The type byte picks the family of each of the three 16-byte address fields. In the
            // listed cases, adding 16 to 1 switches the server address to IPv6, adding 32 the
            // client and adding 64 the exporter, so 113 means all IPv6. 6 also means all IPv6, and
            // unknown values are read as IPv4.
            switch (type) {
                case 1:
                    exporter = getIPv4();
                    client = getIPv4();
                    server = getIPv4();
                    break;
                case 17:
                    exporter = getIPv4();
                    client = getIPv4();
                    server = getIPv6();
                    break;
                case 33:
                    exporter = getIPv4();
                    client = getIPv6();
                    server = getIPv4();
                    break;
                case 49:
                    exporter = getIPv4();
                    client = getIPv6();
                    server = getIPv6();
                    break;
                case 65:
                    exporter = getIPv6();
                    client = getIPv4();
                    server = getIPv4();
                    break;
                case 81:
                    exporter = getIPv6();
                    client = getIPv4();
                    server = getIPv6();
                    break;
                case 97:
                    exporter = getIPv6();
                    client = getIPv6();
                    server = getIPv4();
                    break;
                case 6:
                case 113:
                    exporter = getIPv6();
                    client = getIPv6();
                    server = getIPv6();
                    break;
                default:
                    exporter = getIPv4();
                    client = getIPv4();
                    server = getIPv4();
                    break;
            }
            
            // Ports come from the unsigned 16-bit reader, so they range 0-65535.
            int client_port = getShort();
            int server_port = getShort();
            
            getByte();
            
            short version = (short) getByte();
            
            getShort();
            
            Date start = getTimeStamp();
            Date last = getTimeStamp();
            
            int client_pkts = getInt();
            int server_pkts = getInt();
            long client_bytes = getLong();
            long server_bytes = getLong();
            int inface = getShort();
            int outface = getShort();
            getInt();
            
            int vlan_in = getShort();
            int vlan_out = getShort();

            for (int j = 0; j < 10; j++) {// reserve in case of growing
                // size
                getByte();
            }

            SessionData session = new SessionData(exporter, client, client_port, vlan_in, server, server_port, vlan_out,
                    proto, client_pkts, client_bytes, server_pkts, server_bytes, start, last, inface, outface, version);

            // Flags sessions that cross the requested range: with a query starting at time t, a
            // session starting two minutes before t is marked as overlapping the start.
            if (lastStart != null) {
                if (start.before(lastStart)) {
                    session.setOverlapStart(true);
                }
            }

            if (lastEnd != null) {
                if (last.after(lastEnd)) {
                    session.setOverlapEnd(true);
                }
            }

            if (m_sessions != null && session_id == id) {
                m_sessions.addSession(session);
            }
        }
        // The final packet marks the sessions complete and publishes them to the current filter.
        if (session_id == id && seq == -1 && m_sessions != null) {
            m_sessions.setCompleted(true);

            m_reg.getFilterManager().getCurrentFilter().setSessionList(m_sessions.getSessionVector());
        }
    }

    /**
     * Uses the same packet scheme as the host and protocol lists. The id must match vlan_id and
     * seq 0 clears the table. A -1 packet carrying the whole list (num_records equal to num_total)
     * clears it too, so a one-packet reply is not appended to stale rows.
     */
    public synchronized void receiveVlanList() {

        int id = getInt();
        int num_records = getShort();
        int num_total = getInt();
        int seq = getInt();

        if (vlan_id == id && seq == 0 && m_vlans != null) {
            m_vlans.clearTable();
        }

        if (vlan_id == id && m_vlans != null && seq == -1 && num_records == num_total) {
            m_vlans.clearTable();
        }

        // Each record holds the VLAN number, a skipped short, bytes, percent, packets, sessions,
        // three colour bytes, a skipped byte and a skipped int.
        for (int i = 0; i < num_records; i++) {
            short vlan = (short) getShort();
            getShort();

            long numBytes = getLong();
            int percent = getInt();
            long totalPackets = getLong();
            long totalSessions = getLong();

            // Colour components use the unsigned reader, so each one stays in 0-255 as setColor
            // expects.
            int red = getColor();
            int green = getColor();
            int blue = getColor();

            getByte();
            getInt();

            VlanData data = new VlanData(vlan, numBytes, percent, totalPackets, totalSessions);

            data.setColor(red, green, blue);

            if (vlan_id == id && m_vlans != null) {
                m_vlans.addVlanNumber(data);
            }
        }

        // Only the final packet publishes the list to the current filter.
        if (vlan_id == id && seq == -1 && m_vlans != null) {
            logMsg(FINER, m_vlans.getNum() + " VLAN Received (" + Integer.toHexString(vlan_id) + ")");

            m_reg.getFilterManager().getCurrentFilter().setVlanList(m_vlans.getVlanVector());

        }
    }

    public synchronized void receiveHostList() {
        int id = getInt();
        int num_records = getShort();
        int num_total = getInt();
        int seq = getInt();

        if (host_id == id && seq == 0 && m_hosts != null) {
            m_hosts.clearHosts();
        }

        if (host_id == id && m_hosts != null && seq == -1 && num_records == num_total) {
            m_hosts.clearHosts();
        }

        for (int i = 0; i < num_records; i++) {
            // The address type byte selects IPv4 or IPv6 parsing; any value other than TYPE_IPV4
            // is read as IPv6.
            int type = getByte();
            getByte();

            InetAddress ip;
            if (type == TYPE_IPV4) {
                ip = getIPv4();
            } else {
                ip = getIPv6();
            }

            long total_bytes = getLong();
            int percentage = getInt();

            long bytes_recv = getLong();
            long bytes_sent = getLong();
            long bytes_client = getLong();
            long bytes_server = getLong();
            long packets = getLong();
            long flows = getLong();

            int red = getColor();
            int green = getColor();
            int blue = getColor();

            getByte();
            getInt();

            HostUsageData data = new HostUsageData(type, ip, total_bytes, percentage,
                    bytes_recv, bytes_sent, bytes_client, bytes_server, packets, flows);

            data.setColor(red, green, blue);
            // A total of 0 or more keeps a host; a negative value, which the 64-bit reader gives
            // when the top bit is set, drops it. The protocol list below drops zero-byte entries
            // as well.
            if (host_id == id && m_hosts != null && data.getTotalBytes() >= 0) {
                m_hosts.addHost(data);
            }
        }

        if (host_id == id && seq == -1 && m_hosts != null) {
            m_reg.getFilterManager().getCurrentFilter().setHostList(m_hosts.getHostVector());
        }
    }

    public synchronized void receiveProtocolList() {
        int id = getInt();
        int num_records = getShort();
        int total_records = getInt();
        int seq = getInt();

        if (protocol_id == id && seq == 0 && m_protocols != null) {
            m_protocols.clearList();
        }

        if (protocol_id == id && m_protocols != null && seq == -1 && num_records == total_records) {
            m_protocols.clearList();
        }

        for (int i = 0; i < num_records; i++) {
            // The protocol number arrives as one signed byte, so 200 reads as -56 and becomes 200
            // again after adding 256.
            int proto = getByte();
            if (proto < 0) {
                proto += 256;
            }

            getByte();
            int port = getShort();

            long bytes = getLong();
            int percentage = getInt();

            long packets = getLong();
            long flows = getLong();

            int red = getColor();
            int green = getColor();
            int blue = getColor();

            getByte();
            getInt();

            ProtocolDistributionData data = new ProtocolDistributionData(proto, port, bytes, percentage, packets, flows);

            data.setColor(red, green, blue);

            if (protocol_id == id && m_protocols != null && data.getTotalBytes() > 0) {
                m_protocols.addProtocolData(data);
            }
        }

        if (protocol_id == id && seq == -1 && m_protocols != null) {
            m_reg.getFilterManager().getCurrentFilter().setPortList(m_protocols.getProtocolVector());
        }
    }

    public synchronized void sendServiceResolve( 
                int port, int protocol) {
        // The 8-byte payload holds a random id, the port as 16 bits, the protocol byte and a pad
        // byte. The id is not kept, so replies are matched by port and protocol.
        sendHeader(8, COM_SERVICE_RESOLVE,
                FLAG_EMPTY, m_vers);
        sendInt(m_r.nextInt());
        sendShort((short)port);
        sendByte((byte)protocol);
        sendByte((byte)0);
        doFlush();
    }

    /**
     * The reply id is ignored. The service name is stored upper-cased under its port and protocol,
     * and the protocol and session views then refresh to show it.
     */
    public synchronized void receiveService() {
        getInt();
        
        int port = getShort();
        
        int proto = getByte();
        if(proto < 0) {
            proto += 256;
        }
        getByte(); //padding
        String name = getString();
        
        if(m_sr != null) {
            m_sr.addService(port, proto, name.toUpperCase());
        }
        if(m_protocols != null) {
            m_protocols.refresh();
        }
        
        if(m_sessions != null) {
            m_sessions.refresh();
        }

    }

    /**
     * A raw image packet holds id, width, height, signed sequence and byte size, followed by
     * size/3 RGB pixels. A new image is allocated on seq 0, or on a -1 packet when none exists
     * yet, i.e. a one-packet image. Pixels fill row by row from the saved cursor, so packets must
     * arrive in order.
     */
    public synchronized void receiveImage(NSGraph graph, graphState state) {

        int id = getInt();
        int w = getShort();
        int h = getShort();
        int seq = getInt();
        int size = getInt();

        reportMsg("ID:" + id + " " + w + "x" + h + " seq: " + seq + " size: " + size);

        if ((state.id == id && seq == 0) || (state.id == id && seq == -1 && state.img == null)) {
            state.x = 0;
            state.y = 0;
            // An invalid size leaves img null, and imageMatches then sends every packet of that
            // image to the discard branch.
            state.img = isValidImageSize(w, h)
                    ? new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB)
                    : null;
        }

        if (state.id == id && imageMatches(state.img, w, h)) {
            // receive data, process
            for (int i = 0; i < (size / 3); i++) {
                state.img.setRGB(state.x, state.y, getRGBPixel());

                // On a 3x2 image, after pixel (2,0) x wraps to 0 and y becomes 1; after (2,1) both
                // wrap to 0, so extra pixels overwrite from the top-left corner instead of
                // overflowing.
                state.x = (state.x + 1) % w;
                if (state.x == 0) {
                    state.y = (state.y + 1) % h;
                }
            }
        } else {
            // read & discard incoming data,
            // don't tie up the chain
            for (int i = 0; i < (size / 3); i++) {
                getRGBPixel();
            }
        }

        // done only marks the image as complete; updateProgress hands it to the graph once the
        // query reaches 100.
        if (state.id == id && (seq == -1) && graph != null) {
            state.done = true;
        }
    }

    /**
     * Run-length variant. A reply whose id differs from the expected state gets a fresh throwaway
     * state with id -1, which matches only a reply id of -1, so its payload is simply consumed.
     */
    public synchronized void receiveImageRLE(NSGraph graph, graphState assumedState, int cmd) {

        int id = getInt();
        int w = getShort();
        int h = getShort();
        int seq = getInt();
        int size = getInt();

        graphState state = null;

        if (assumedState != null && id == assumedState.id) {
            state = assumedState;
        } else {
            state = new graphState();
        }

        if ((state.id == id && seq == 0) || (state.id == id && seq == -1 && state.img == null)) {
            state.x = 0;
            state.y = 0;
            state.img = isValidImageSize(w, h)
                    ? new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB)
                    : null;
            // The first two shorts in the image report its real size.
            int imgw = getShort();
            int imgh = getShort();
            // adjust size so it doesn't read the declared size as being what we are looking for.
            size -= 4;
            // Stopping the connection on a size mismatch also makes every following read in this
            // method return zeros.
            if (imgw != w || imgh != h) {
                // somehow recieved width & height are different than originally reported.
                reportMsg("Image reported size differes from server reported size!");
                this.stopConnection();
            }

        }
        // if we are receiving the same graph with valid state, decode it.
        if (state != null && state.id == id && imageMatches(state.img, w, h)) {
            // receive data, process
            for (int i = 0; i < (size / 4); i++) {
                // Each run is 4 bytes, a count followed by an RGB pixel. A run of 3 red pixels on
                // a 2-wide image starting at (0,0) paints (0,0), (1,0) and (0,1); a count of 0
                // paints nothing.
                int count = getRLECount();
                int pixel = getRGBPixel();

                for (int j = 0; j < count && state.img != null; j++) {
                    state.img.setRGB(state.x, state.y, pixel);
                    state.x = (state.x + 1) % w;
                    if (state.x == 0) {
                        state.y = (state.y + 1) % h;
                    }
                }
            }
        } else {
            // read & discard incoming data,
            // don't tie up the chain
            for (int i = 0; i < (size / 4); i++) {
                getRLECount();
                getRGBPixel();
            }
        }

        if (state != null) {
            if ((state.id == id && (seq == -1)) && graph != null) {
                state.done = true;
            }
        }

        state = null;
    }

    /**
     * Width and height come from unsigned 16-bit reads, so they range 0-65535. The long product
     * rejects sizes such as 65535x65535, about 4.29 billion pixels, that overflow an int, and zero
     * sizes are refused before BufferedImage could throw.
     */
    private static boolean isValidImageSize(int w, int h) {
        return w > 0 && h > 0 && (long) w * h <= Integer.MAX_VALUE;
    }

    /**
     * Requires the image allocated by an earlier packet to have this packet's dimensions, so a
     * packet reporting a different size is discarded instead of writing out of bounds.
     */
    private static boolean imageMatches(java.awt.image.BufferedImage img, int w, int h) {
        return img != null && img.getWidth() == w && img.getHeight() == h;
    }

    /**
     * The payload is the failing request id and the server's text. The progress bar resets, and a
     * popup is requested, which reportErr shows only while running and while no other error is on
     * screen.
     */
    public synchronized void receiveError(short cmd) {
        int id = getInt();
        String err = getString();

        if (m_status != null) {
            m_status.getProgressBar().setValue(0);
        }


        logMsg(FINER, "Error code " + Integer.toHexString(cmd) + ":  (" + err + ")");
        reportErr(err, cmd, id, true);
    }

    public synchronized int sendStatisticsRequestScaled(InetAddress exporter, byte direction, short vers, byte flags,
            byte type, Date start, Date end, Dimension pstack, Dimension hstack, short maxhosts, Dimension hpie,
            short maxports, Dimension ppie, int exporter_interface, String query, short scale_units, int scale_value) {

        // The fixed fields total 100 bytes. qlen adds the query string: 4 for null, which sends
        // only a zero length, or its length plus 5 for the length prefix and terminator.
        int qlen = 4;

        if (query != null) {
            qlen = query.length() + 5;
        }

        sendHeader(100 + qlen, COM_QUERY_STATS_REQ_SCALED, (short) 1, m_vers);
        // One fresh id becomes the session, host, protocol and VLAN id and the id of every graph
        // state, so packets from any earlier query fail the id checks and are discarded.
        int sid = m_r.nextInt();

        session_id = sid;
        host_id = session_id;
        protocol_id = session_id;

        portstack_state.id = session_id;
        hoststack_state.id = session_id;
        hostpie_state.id = session_id;
        portpie_state.id = session_id;

        vlan_id = session_id;
        vlanpie_state.id = session_id;
        vlanstack_state.id = session_id;

        sendInt(sid);
        // 128 is added to direction before sending; for example, 1 goes out as the byte 0x81.
        direction += (byte) 128;
        sendByte(direction);
        sendByte((byte) vers);
        sendByte(flags);
        sendByte(type);

        sendIPv6(exporter);

        // Kept so that receiveTopSessions can flag sessions extending past this range.
        lastStart = start;
        lastEnd = end;

        sendTimeStamp(start);
        sendTimeStamp(end);

        sendShort((short) pstack.width);
        sendShort((short) pstack.height);

        sendShort((short) hstack.width);
        sendShort((short) hstack.height);

        sendShort(maxhosts);

        sendShort((short) hpie.width);
        sendShort((short) hpie.height);

        sendShort(maxports);

        sendShort((short) ppie.width);
        sendShort((short) ppie.height);

        // Written as 16 unsigned bits, so interface 65535 goes out as FF FF.
        sendUnsignedShort(exporter_interface);

        sendShort(scale_units);
        sendInt(scale_value);
        sendShort((short) 0);
        sendShort((short) 0);

        // The block after this count repeats the host graph sizes and the host limit, followed by
        // eight filler bytes.
        short additional = 56;
        sendShort(additional);

        sendShort((short) hstack.width);
        sendShort((short) hstack.height);

        sendShort((short) hpie.width);
        sendShort((short) hpie.height);

        sendShort(maxhosts);

        for (int i = 0; i < 2; i++) {
            sendByte((byte) 192);
            sendByte((byte) 255);
            sendByte((byte) 238);
        }

        sendByte((byte) 192);
        sendByte((byte) 255);

        sendString(query);

        doFlush();

        logMsg(FINER, "Query Started (" + Integer.toHexString(sid) + ")");

        if (m_status != null) {
            // mark the query as in progress
            m_status.setStatus(1);
        }

        // The id is returned so the caller can relate later status to this query.
        return sid;
    }
    
    public int getNextInt() {
        return m_r.nextInt();
    }
    
    /**
     * The payload holds the query id, a progress value and a record count. percent / 1000 gives
     * the whole number compared with 96 and 100; for example, 87500 becomes 87. Only the current
     * query's updates apply. The bar follows the server up to 96, and reaching 100 publishes the
     * finished graphs while the bar steps through 97, 99 and 100.
     */
    public synchronized void updateProgress() {
        int id = getInt();
        int percent = getInt();
        long records = getLong();

        if (m_status == null) {
            return;
        }

        if (m_reg == null) {
            return;
        }

        int done = (int) (percent / 1000);

        if (id == session_id) {

            if (done <= 96) {
                m_status.updateProgressBar(done);
            }

            NSFilterManager filterMan = this.m_reg.getFilterManager();
            boolean filter = true;
            if (filterMan == null) {
                filter = false;
            }

            if (done >= 100) {
                // need to register everything here or lose it.
                if (hoststack_state.done) {
                    if (m_hostStackGraph != null) {
                        if (hoststack_state.img != null) {
                            m_hostStackGraph.setImage(hoststack_state.img, hoststack_state.img.getWidth(), hoststack_state.img.getHeight());

                            if (filter) {
                                filterMan.getCurrentFilter().setHostStackImage(
                                        hoststack_state.img, hoststack_state.img.getWidth(),
                                        hoststack_state.img.getHeight());
                            }

                        }
                    }

                    hoststack_state.img = null;
                }
                if (hostpie_state.done) {
                    if (m_hostPieGraph != null) {
                        if (hostpie_state.img != null) {
                            m_hostPieGraph.setImage(hostpie_state.img, hostpie_state.img.getWidth(), hostpie_state.img.getHeight());

                            if (filter) {
                                filterMan.getCurrentFilter().setHostPieImage(hostpie_state.img, hostpie_state.img.getWidth(),
                                        hostpie_state.img.getHeight());
                            }

                        }
                    }

                    hostpie_state.img = null;
                }
                // The host list is marked complete together with the graphs, because the host
                // reply's final packet does not set completion itself.
                m_hosts.setCompleted(true);

                if (vlanstack_state.done) {
                    if (m_vlanStackGraph != null) {
                        if (vlanstack_state.img != null) {
                            m_vlanStackGraph.setImage(vlanstack_state.img, vlanstack_state.img.getWidth(), vlanstack_state.img.getHeight());

                            if (filter) {
                                filterMan.getCurrentFilter().setVlanStackImage(vlanstack_state.img, vlanstack_state.img.getWidth(),
                                        vlanstack_state.img.getHeight());
                            }

                        }
                    }
                    vlanstack_state.img = null;
                }
                m_vlans.setCompleted(true);

                if (vlanpie_state.done) {
                    if (m_vlanPieGraph != null) {
                        if (vlanpie_state.img != null) {
                            m_vlanPieGraph.setImage(vlanpie_state.img, vlanpie_state.img.getWidth(), vlanpie_state.img.getHeight());
                        }
                    }
                    vlanpie_state.img = null;
                }
                m_status.updateProgressBar(97);
                //
                // next on hit list
                if (portstack_state.done) {
                    if (m_portStackGraph != null) {
                        if (portstack_state.img != null) {
                            m_portStackGraph.setImage(portstack_state.img, portstack_state.img.getWidth(), portstack_state.img.getHeight());

                            filterMan.getCurrentFilter().setPortStackImage(portstack_state.img, portstack_state.img.getWidth(),
                                    portstack_state.img.getHeight());
                        }
                    }
                    portstack_state.img = null;
                }
                m_status.updateProgressBar(99);
                //
                // last on hit list
                if (portpie_state.done) {
                    if (m_portStackGraph != null) {
                        if (portpie_state.img != null) {
                            m_portPieGraph.setImage(portpie_state.img, portpie_state.img.getWidth(), portpie_state.img.getHeight());

                            filterMan.getCurrentFilter().setPortPieImage(portpie_state.img, portpie_state.img.getWidth(), portpie_state.img.getHeight());
                        }
                    }
                    portpie_state.img = null;
                }

                // Marks the current filter's views as saved once every graph has been handed over.
                if (filter) {
                    this.m_reg.getFilterManager().getCurrentFilter().setSavedViews(true);
                }

                m_protocols.setCompleted(true);
                m_status.updateProgressBar(100);
                logMsg(FINER, "Query Completed (" + Integer.toHexString(session_id) + ")");

                m_status.setStatus(0);

                // The automatic refresh timer restarts only after a query has completed.
                this.m_reg.getMain().restartAutoTimer();
            }
            // Record count and total traffic are refreshed on every update for the current query,
            // not only at completion.
            String traffic = this.m_reg.getFilterManager().getCurrentFilter().getTotalByteString();

            m_status.setRecordsInfo(records, traffic);
            if (filter) {
                this.m_reg.getFilterManager().getCurrentFilter().setNumSessions(records);
            }
        }
    }

    public void setNeedToRebuildUI() {
        m_needToRebuildUI = true;
    }

    /**
     * The payload holds a total, a done count and a state code, whose values are listed in the
     * comment below. It is reached from handleIncoming, which holds the monitor.
     */
    public void getStartupUpdate() {
        int total = getInt();
        int done = getInt();
        int state = getShort();

        String msg = "";
        // The restarting overlay is shown only when a status view is registered.
        if (m_status != null) {
            setConnectionState(STATE_RESTARTING);
        }

        if (m_needToRebuildUI) {
            msg = new String(NSStrings.get("This Flows window is no longer useable.", "default", ""));
        }

        // While sessions load, the glass pane shows progress as done/total, e.g. 40/100, and the
        // method returns without touching the splash or finishing.
        if (state == 22) {
            if (m_needToRebuildUI == false) {
                msg = new String(NSStrings.get("Loading Sessions...", "default", "") + done + "/" + total);
            }
            if (m_parent != null && m_parent instanceof JFrame) {
                JFrame f = (JFrame) m_parent;
                if(f.getGlassPane() != null && f.getGlassPane() instanceof NSGlassPane) {
                    ((NSGlassPane) f.getGlassPane()).setText(msg);
                }
            }
            return;
        }

        if (!m_needToRebuildUI) {
            if (state == 11) {
                msg = new String(NSStrings.get("Restarting", "default", ""));
            }
            if (state == 33) {
                msg = new String(NSStrings.get("Startup Complete", "default", ""));
            }
        }
        if (m_status != null) {
            m_status.getSplash().update(msg);
        }
        // 11 is "restarting" 22 is "loading sessions" 33 is "done"
        if (state == 33 || (m_needToRebuildUI == false && done > 95)) {
            String message = null;
            // STATE_CONNECTED must be set before the requests below, because the send helpers
            // write nothing in STATE_RESTARTING.
            setConnectionState(STATE_CONNECTED);
            if (m_needToRebuildUI) {
                if (this.m_reg.getMain() != null) {
                    this.m_reg.getMain().rebuildUI();
                    m_needToRebuildUI = false;
                    message = "Server restart and rebuild complete";
                }

            } else {
                // normal restart
                message = "Server restart complete";
                // After a normal restart, database statistics, server statistics and configuration
                // block 1 are requested again to refresh the configuration view.
                this.sendGetDBStatistics();
                this.sendServerStatisticsRequest();
                this.sendGetConfig1();
                m_status.setStatus(0);
            }
            if (this.m_reg.getMain() != null) {
                this.m_reg.getMain().updatePanel();
            }
            if (message != null) {
                logMsg(FINE, message);
            }
        }
    }

    /**
     * The cancel carries the current session_id, so it must be sent before clearAll resets the ids
     * to -1. After that, late packets of the cancelled query fail the id checks.
     */
    public synchronized void sendCancelQuery() {

        sendHeader(4, COM_QUERY_CANCEL, FLAG_EMPTY, m_vers);
        sendInt(session_id);
        doFlush();

        logMsg(FINER, "Query Cancelled (" + Integer.toHexString(session_id) + ")");

        m_status.setStatus(0);

        clearAll();
    }

    public synchronized void sendServerRestart() {
        // Header-only message: the length is 0 and no payload follows.
        sendHeader(0, COM_SERVER_RESTART, FLAG_EMPTY, m_vers);
        doFlush();

        logMsg(FINER, "Restarting " + m_reg.getString(2) + " server");
    }

    private void sendGetConfig10() {
        // config1_id is what receiveConfig1 and confAcceptedReceived compare against.
        sendHeader(4, COM_CONFIG1_REQUEST, FLAG_EMPTY, m_vers);

        config1_id = m_r.nextInt();
        sendInt(config1_id);
    }

    public synchronized void sendGetConfig1() {
        sendGetConfig10();
        doFlush();
    }

    private void sendGetConfig20() {
        sendHeader(4, COM_CONFIG2_REQUEST, FLAG_EMPTY, m_vers);

        config2_id = m_r.nextInt();
        sendInt(config2_id);
    }

    public synchronized void sendGetConfig2() {
        sendGetConfig20();
        doFlush();
    }

    /**
     * The 32 bytes cover id, two scheme bytes, a reserved short and 24 filler bytes; each string
     * adds its byte length plus 5. config1_id is replaced, so a COM_CONF_ACCEPTED carrying this id
     * triggers a fresh configuration request.
     */
    public synchronized void sendSetConfig1(int port_scheme, int host_scheme, String key, String username) {
        sendHeader(32 + key.getBytes().length + username.getBytes().length + 10, COM_CONFIG1_SET, FLAG_EMPTY, m_vers);

        config1_id = m_r.nextInt();

        sendInt(config1_id);
        sendByte((byte) port_scheme);
        sendByte((byte) host_scheme);

        sendShort((short) 0); // reserved

        // filler bytes
        for (int i = 0; i < 8; i++) {
            sendByte((byte) 192);
            sendByte((byte) 255);
            sendByte((byte) 238);
        }

        sendString(key);
        sendString(username);

        doFlush();
    }

    /**
     * The 40 bytes cover id, thread count, debug level, both ports, 14 filler bytes around the
     * table size, table size, cache size, interval and database size; the path adds its byte
     * length plus 5. Acceptance with the restart byte set leads confAcceptedReceived to restart
     * the server.
     */
    public synchronized void sendSetConfig2(int threads, short netflowPort, short sFlowPort, int table_size,
            long cache_size, short interval, short db_size, String db_path, Configuration.DebugLevel dl) {

        sendHeader(40 + db_path.getBytes().length + 5, COM_CONFIG2_SET, FLAG_EMPTY, m_vers);

        config2_id = m_r.nextInt();

        sendInt(config2_id);
        sendByte((byte) threads);
        sendByte((byte) dl.toNumber());
        sendShort(netflowPort);
        sendShort(sFlowPort);
        sendByte((byte) 251); // dead bytes.

        sendByte((byte) 173);
        sendByte((byte) 222);
        sendByte((byte) 202);
        sendByte((byte) 251);
        sendByte((byte) 173);

        sendInt(table_size);
        sendLong(cache_size);
        sendByte((byte) 186);
        sendByte((byte) 221);
        sendByte((byte) 236);
        sendByte((byte) 239);
        sendByte((byte) 186);
        sendByte((byte) 221);
        sendByte((byte) 236);
        sendByte((byte) 239);
        sendShort(interval);
        sendShort(db_size);
        sendString(db_path);

        doFlush();
    }

    /**
     * Layout: id, two scheme bytes, build, license type, a reserved byte, max exporters, days
     * left, sunset days, the expiry as a signed 32-bit value, 12 skipped bytes, then the key and
     * user strings. The values apply only when the id matches the last config1 request.
     */
    public synchronized void receiveConfig1() {
        int id = getInt();
        int port_scheme = getByte();
        int host_scheme = getByte();

        int build = getShort();
        int license = getByte();

        getByte(); // reserved

        int max_exporters = getShort();
        int days_left = getShort();
        int sunset = getShort();
        long license_exp = getInt();

        for (int i = 0; i < 12; i++) {
            getByte(); // oversize of struct in server
        }

        String key = getString();
        String user = getString();

        if (config1_id == id) {
            if (this.m_reg.getConfigWindow() != null) {
                Configuration c = this.m_reg.getConfigWindow().getConf();

                int old_max_exporters = c.getMaxExporters();

                // Scheme 1 maps to "by contrast" and any other value to "by value".
                c.setPortColor(port_scheme == 1 ? "by contrast" : "by value");
                c.setHostColor(host_scheme == 1 ? "by contrast" : "by value");
                c.setRegKey(key);
                c.setUserName(user);
                c.setLicenseType(license);
                c.setDaysLeft(days_left);
                c.setSunsetDays(sunset);
                c.setExpirationDate(license_exp);
                c.setCurrentBuild(build);

                c.setMaxExporters(max_exporters);

                this.m_reg.getConfigWindow().updateConfigValues(false);

                // Both calendars only feed the log line below, showing now plus the day counts.
                Calendar sunsetCal = new GregorianCalendar();
                sunsetCal.setTime(new Date());
                sunsetCal.add(Calendar.DAY_OF_MONTH, sunset);

                Calendar expireCal = new GregorianCalendar();
                expireCal.setTime(new Date());
                expireCal.add(Calendar.DAY_OF_MONTH, days_left);

                logMsg(FINE, "Sunset in " + sunset + " days (" + sunsetCal.getTime().toString() + "), expiry in " + days_left + " days (" + expireCal.getTime().toString() + ")");

                if (max_exporters != old_max_exporters) {
                    // exporter limit changed: the display must be rebuilt
                    setNeedToRebuildUI();
                }

                // show a one-time message for required or temporary licenses
                if (showLicenseMessage) {
                    // License types below 3 get a message. Type 1 gets the license-required text;
                    // other values below 3 get the temporary-license text with the expiry date
                    // formatted in UTC. showLicenseMessage is cleared first, so the message
                    // appears once per instance.
                    if (c.getLicenseTypeInt() < 3) {
                        showLicenseMessage = false;
                        String lictype = c.getLicenseType();
                        String product = m_reg.getString(2);
                        String email = m_reg.getString(5);

                        final String message;
                        if (c.getLicenseTypeInt() == 1) {
                            message
                                    = "<html><center><h2>" + NSStrings.get("License Required", "error", "") + "</h2></center>"
                                    + MessageFormat.format(NSStrings.get("A license is required for {0}.", "error", ""), product) + "<br>"
                                    + NSStrings.get("To obtain a free trial license or purchase a full copy, please contact:", "error", "followed by an email address on the next line") + "<br><center>" + email + "</center></html>";

                        } else {
                            Date expirationDateTime = c.getExpirationDate();
                            boolean isExpired = (expirationDateTime.before(new Date()));
                            DateFormat df = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
                            df.setTimeZone(TimeZone.getTimeZone("UTC0"));
                            String expirationDateTimeString = df.format(expirationDateTime);

                            message
                                    = "<html><center><h2>" + NSStrings.get("Temporary License" + (isExpired ? " Expired" : ""), "error", "") + "</h2></center>"
                                    + MessageFormat.format(NSStrings.get("You are currently using a {0} license for {1}.", "error", ""), lictype, product)
                                    + NSStrings.get("This license " + (isExpired ? "expired on" : "will expire") + ":", "error", "followed by a date and time in bold face on the next line")
                                    + "<br><center>" + expirationDateTimeString + "</center><br>"
                                    + NSStrings.get("To purchase a full copy, please contact:", "error", "followed by an email address on the next line")
                                    + "<br><center>" + email + "</center></html>";
                        }


                        // Posted with invokeLater like the other popups; m_reg is checked again
                        // because stopConnection may have cleared it in the meantime.
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                if (m_reg != null) {
                                    NSFloatingMessage fm = new NSFloatingMessage(m_reg.getMain().getFrame(), message, 340, 165);
                                    fm.display();

                                }
                            }
                        };

                        SwingUtilities.invokeLater(t);
                    }
                }
            }
        }
    }

    /**
     * Reads the layout that sendSetConfig2 writes: threads, debug level, ports, 6 skipped bytes,
     * table size, cache size, 8 skipped bytes, interval, database size and path. The values apply
     * only when the id matches config2_id.
     */
    public synchronized void receiveConfig2() {
        int id = getInt();
        int threads = getByte();
        int debugLevel = getByte();
        int netflowPort = getShort();
        int sFlowPort = getShort();
        getShort(); // deadbytes;
        getInt();

        int table_size = getInt();
        long cache_size = getLong();
        getInt();
        getInt();

        int interval = getShort();
        int db_size = getShort();

        String db_path = getString();

        if (config2_id == id) {
            if (this.m_reg.getConfigWindow() != null) {
                Configuration c = this.m_reg.getConfigWindow().getConf();
                Configuration.DebugLevel dl = Configuration.DebugLevel.fromNumber(debugLevel);
                c.setDebugLevel(dl);
                c.setNumQThreads(threads);
                c.setNetflowPort(netflowPort);
                c.setsFlowPort(sFlowPort);

                c.setConnTrackSize(table_size);
                c.setMemCacheSize(cache_size);
                c.setStorageInterval(interval);
                c.setDbSize(db_size);
                c.setDbPath(db_path);

                this.m_reg.getConfigWindow().updateConfigValues(false);
            }
        }
    }

    /**
     * Resets the request ids to -1 and clears the graph states and views, so nothing from the
     * cancelled query can still be applied. m_status must be registered, since it is used without
     * a check.
     */
    private void clearAll() {
        session_id = -1;
        host_id = -1;
        protocol_id = -1;
        exporter_id = -1;
        stats_id = -1;
        dbstats_id = -1;

        hostpie_state.reset();
        portpie_state.reset();
        portstack_state.reset();
        hoststack_state.reset();

        if (m_hostPieGraph != null) {
            m_hostPieGraph.reset();
        }
        if (m_portPieGraph != null) {
            m_portPieGraph.reset();
        }

        if (m_portStackGraph != null) {
            m_portStackGraph.reset();
        }
        if (m_hostStackGraph != null) {
            m_hostStackGraph.reset();
        }
        if (m_vlanStackGraph != null) {
            m_vlanStackGraph.reset();
        }
        if (m_vlanPieGraph != null) {
            m_vlanPieGraph.reset();
        }
        if (m_hosts != null) {
            m_hosts.reset();
        }
        if (m_protocols != null) {
            m_protocols.reset();
        }
        if (m_sessions != null) {
            m_sessions.reset();
        }

        m_status.setRecordsInfo(0, "");
    }

    public synchronized void confAcceptedReceived() {
        // The payload is the accepted request's id, a restart byte and a reserved byte; both
        // checks below compare the id against the ids of the last configuration sends.
        int id = getInt();
        int restart = getByte();
        getByte(); // reserved

        // this is for config2 - config1 needs an update request, config 2 returns info necessary.
        if (restart == 1 && id == config2_id) {
            sendServerRestart();
        }

        // config1 was accepted: re-request it to refresh the values
        if (id == config1_id) {
            sendGetConfig1();
        }
    }

    private void sendServerStatisticsRequest0() {
        // stats_id is set with each request, but receiveServerStatistics does not compare it.
        stats_id = m_r.nextInt();

        sendHeader(4, COM_SERVER_STATS_REQUEST, FLAG_EMPTY, m_vers);
        sendInt(stats_id);
    }

    public synchronized void sendServerStatisticsRequest() {
        sendServerStatisticsRequest0();
        doFlush();
    }

    /**
     * The id is consumed without comparison, so any reply updates the configuration. After it come
     * uptime, total and used RAM, CPU load, bit count, an alignment short, a skipped int and two
     * skipped longs, then the info string.
     */
    public synchronized void receiveServerStatistics() {
        getInt(); // reserve for now -- check for match

        int uptime = getInt();
        int total_ram = getInt();
        int used_ram = getInt();
        int cpu_load = getInt();
        int bitCount = getShort();

        getShort(); // reserved for alignment

        getInt();
        getLong();
        getLong();

        String info = getString();

        if (this.m_reg.getConfigWindow() != null) {
            Configuration c = this.m_reg.getConfigWindow().getConf();
            c.setUptime(uptime);
            c.setTotalRam(total_ram);
            c.setUsedRam(used_ram);
            c.setCPULoad(cpu_load);
            c.setInfo(info);
            c.setBitCount(bitCount);
        }
    }

    /**
     * Only marks the state DISCONNECTED and requests a popup. The streams stay open, and
     * runCommThread switches the state back to CONNECTED on its next pass.
     */
    public synchronized void shutdownReceived() {
        logMsg(FINE, "IMFlows Server shut down");
        setConnectionState(STATE_DISCONNECTED);
        reportErr("The InterMapper Flows server has shut down. Connection to IMFlows has closed", ERR_MESSAGE, 0, true);
    }

    public synchronized void sendServerStateRequest() {
        // The id stays local, and the reply's first int is skipped without comparison.
        int id = m_r.nextInt();
        sendHeader(4, COM_GET_SERVER_STATE, FLAG_EMPTY, m_vers);
        sendInt(id);
        doFlush();
    }

    /**
     * Reads the status code and message, skipping the database code and two counts, and passes
     * both to the status panel. A message containing the configuration window's current exporter
     * text is also shown there as status 4.
     */
    public synchronized void receiveServerState() {
        getInt(); // reserved
        int code = getInt();
        getInt(); //databaseCode
        getInt(); // memory cache count
        getInt(); // queue count
        String message = getString();
        if (m_reg != null) {
            if (m_reg.getStatusPanel() != null) {
                m_reg.getStatusPanel().setServerState(code, message);
                logMsg(FINEST, "Server State - " + message + " (" + code + ")");
            }
        }

        if (this.m_reg.getConfigWindow() != null) {
            // if the problem is regarding the current exporter
            // update status label
            if (message.contains(this.m_reg.getConfigWindow().currentExporter)) {
                this.m_reg.getConfigWindow().showStatusUpdate(4, message, this.m_reg.getConfigWindow().currentExporter);
            }
        }
    }

    /**
     * Views are attached through these setters. A reply for a view not yet attached is still read
     * in full, and most paths skip the update when the view is null.
     */
    public void registerExporterList(NSExporters e) {
        m_exporters = e;
    }

    public void registerSessionsTab(NSSessions s) {
        m_sessions = s;
    }

    public void registerPortPieGraph(NSGraph g) {
        m_portPieGraph = g;
    }

    public void registerHostPieGraph(NSGraph g) {
        m_hostPieGraph = g;
    }

    public void registerPortStackGraph(NSGraph g) {
        m_portStackGraph = g;
    }

    public void registerHostStackGraph(NSGraph g) {
        m_hostStackGraph = g;
    }

    public void registerVLANStackGraph(NSGraph g) {
        m_vlanStackGraph = g;
    }

    public void registerVLANPieGraph(NSGraph g) {
        m_vlanPieGraph = g;
    }

    public void registerHostList(NSHostsList l) {
        m_hosts = l;
    }

    public void registerPortList(NSProtocolList l) {
        m_protocols = l;
    }

    public void registerVlanList(NSVlanList l) {
        m_vlans = l;
    }

    public void registerStatus(NSQueryStatus status) {
        m_status = status;
    }

    public void registerParent(java.awt.Window w) {
        m_parent = w;
    }

    public void registerServiceResolver(ServicesResolver sr) {
        this.m_sr = sr;
    }

    public void registerLogger(Logger l) {
        m_logger = l;
    }

    /**
     * Logs the current thread's stack at CONFIG level, prefixed with a MM/dd HH:mm:ss timestamp;
     * Calendar months start at zero, hence the +1. Nothing is logged without a registered logger.
     */
    public void logStackTrace(String msg) {
        if (m_logger != null) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(new Date());

            Formatter f = new Formatter();

            f.format("%02d/%02d %02d:%02d:%02d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

            String out = "(Stack trace requested)";

            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            if (stack != null) {
                if (stack.length > 0) {
                    for (int i = 0; i < stack.length; i++) {
                        StackTraceElement elem = stack[i];
                        out += "\n" + elem.getClassName() + "." + elem.getMethodName() + " (" + elem.getLineNumber() + ")";
                    }
                }
            }
            m_logger.config(f.toString() + " " + out);
        }
    }

    /**
     * Falls back to standard error whenever the registry or main window is unavailable, for
     * example after stopConnection has cleared m_reg.
     */
    private void debug(String string) {
        try {
            m_reg.getMain().debug("(SessionComm) " + string);
        } catch (Exception e) {
            System.err.println("!!(SessionComm)" + string);
        }
    }

    /**
     * Per-graph assembly state: id is the query the image belongs to, x and y are the next pixel
     * to write, img is the image under construction and done records that the final packet
     * arrived. reset returns all five to their initial values for clearAll.
     */
    public static class graphState {

        public int id;
        public int x;
        public int y;
        public java.awt.image.BufferedImage img;
        public boolean done = false;

        public graphState() {
            id = -1;
            x = 0;
            y = 0;
            img = null;
        }

        public void reset() {
            id = -1;
            x = 0;
            y = 0;
            img = null;
            done = false;
        }
    }
    
    public void registerRegistry(NSRegistry registry) {
        m_reg = registry;
    }
    
    /**
     * Loop flag of runCommThread, set by startConnection or setRunning and cleared by
     * stopConnection.
     */
    private boolean running = false;
    /**
     * Holds one of the STATE_ connection values; every send helper and flushInput act only while
     * it equals STATE_CONNECTED.
     */
    protected int m_state;
    protected java.io.DataInputStream m_inStream;
    protected java.io.DataOutputStream m_outStream;
    /**
     * Sent in every header; an incoming version that differs is only logged.
     */
    protected final short m_vers = 0x0600;
    protected final Random m_r;

    public void setRunning(boolean run) {
        running = run;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Replaces both streams with buffered data streams. stopConnection acts only while both are
     * non-null.
     */
    public void setIOStreams(InputStream in, OutputStream out) {
        m_inStream = new java.io.DataInputStream(new java.io.BufferedInputStream(in));
        m_outStream = new java.io.DataOutputStream(new java.io.BufferedOutputStream(out));
    }

    public int getConnectionState() {
        return m_state;
    }

    public void logMsg(Level level, String msg) {
        if (m_logger != null) {
            m_logger.log(level, msg);
        } else {
            System.err.println(msg);
        }
    }
    
    /**
     * Messages without a level are logged as SEVERE.
     */
    public void logMsg(String msg) {
        logMsg(Level.SEVERE, msg);
    }

    /**
     * Writes the 14-byte header: four magic bytes, payload length, command, flags and version. len
     * must count exactly the payload bytes the caller writes next, so a lone request id gives 4.
     */
    protected void sendHeader(int len, short cmd, short flags, short vers) {

        if (m_state != STATE_CONNECTED) {
            return;
        }

        try {
            byte b0 = (byte) 0xE8;
            m_outStream.writeByte((byte) 'P');
            m_outStream.writeByte((byte) 'Q');
            m_outStream.writeByte((byte) 'S');
            m_outStream.writeByte(b0);
        } catch (Exception e) {
            reportErr("Error sending magic numbers.", ERR_MESSAGE, 0, false);
            stopConnection();
            return;
        }

        sendInt(len);

        sendShort(cmd);
        sendShort(flags);
        sendShort(vers);

    }

    /**
     * Written as the high 32 bits and then the low 32 bits, so 0x0000000100000002 goes out as 00
     * 00 00 01 00 00 00 02.
     */
    protected void sendLong(long i) {
        if (m_state != STATE_CONNECTED) {
            return;
        }

        int high = (int) ((i & 0xFFFFFFFF00000000L) >> 32);
        int low = (int) (i & 0x00000000FFFFFFFFL);

        try {
            sendInt(high);
            sendInt(low);
        } catch (Exception e) {
            reportMsg("Error sending integer.");
            stopConnection();
            return;
        }

    }

    /**
     * Big-endian: 0x01020304 goes out as 01 02 03 04. A write failure is logged without a popup
     * and stops the connection.
     */
    protected void sendInt(int i) {
        if (m_state != STATE_CONNECTED) {
            return;
        }

        try {
            byte b0 = (byte) (i & 0xFF);
            byte b1 = (byte) ((i & 0xFF00) >> 8);
            byte b2 = (byte) ((i & 0x00FF0000) >> 16);
            byte b3 = (byte) ((i & 0xFF000000) >> 24);

            m_outStream.writeByte(b3);
            m_outStream.writeByte(b2);
            m_outStream.writeByte(b1);
            m_outStream.writeByte(b0);

        } catch (Exception e) {
            reportErr("Error sending integer.", ERR_MESSAGE, i, false);
            stopConnection();
            return;
        }

    }

    /**
     * Big-endian, high byte first, so (short) -2 goes out as FF FE.
     */
    protected void sendShort(short i) {
        if (m_state != STATE_CONNECTED) {
            return;
        }

        try {
            byte b0 = (byte) (i & 0xFF);
            byte b1 = (byte) ((i & 0xFF00) >> 8);

            m_outStream.writeByte(b1);
            m_outStream.writeByte(b0);

        } catch (Exception e) {
            reportErr("Error sending short.", ERR_MESSAGE, i, false);
            stopConnection();
            return;
        }
    }

    /**
     * Same byte order as sendShort, but it takes an int, so values 32768-65535 need no cast; bits
     * above 16 are dropped, e.g. 0x12345 goes out as 23 45.
     */
    protected void sendUnsignedShort(int i) {
        if (m_state != STATE_CONNECTED) {
            return;
        }

        try {
            byte b0 = (byte) (i & 0xFF);
            byte b1 = (byte) ((i & 0xFF00) >> 8);

            m_outStream.writeByte(b1);
            m_outStream.writeByte(b0);

        } catch (Exception e) {
            reportErr("Error sending short.", ERR_MESSAGE, i, false);
            stopConnection();
            return;
        }
    }

    protected void sendByte(byte b) {
        if (m_state != STATE_CONNECTED) {
            return;
        }

        try {
            m_outStream.writeByte(b);
        } catch (Exception e) {
            reportErr("Error sending byte.", ERR_MESSAGE, b, false);
            stopConnection();
        }
    }

    /**
     * Always writes 16 bytes: zeros for null, or the four IPv4 bytes followed by 12 zeros,
     * matching the field getIPv4 reads.
     */
    protected void sendIPv6(InetAddress addr) {
        if (m_state != STATE_CONNECTED) {
            return;
        }
        try {
            if (addr == null) {
                for (int i = 0; i < 16; i++) {
                    m_outStream.writeByte((byte) 0);
                }
                return;
            }

            byte[] b = addr.getAddress();
            m_outStream.writeByte(b[0]);
            m_outStream.writeByte(b[1]);
            m_outStream.writeByte(b[2]);
            m_outStream.writeByte(b[3]);

            if (b.length < 16) {
                for (int i = 0; i < 12; i++) {
                    m_outStream.writeByte((byte) 0);
                }
                return;
            }

            m_outStream.writeByte(b[4]);
            m_outStream.writeByte(b[5]);
            m_outStream.writeByte(b[6]);
            m_outStream.writeByte(b[7]);

            m_outStream.writeByte(b[8]);
            m_outStream.writeByte(b[9]);
            m_outStream.writeByte(b[10]);
            m_outStream.writeByte(b[11]);

            m_outStream.writeByte(b[12]);
            m_outStream.writeByte(b[13]);
            m_outStream.writeByte(b[14]);
            m_outStream.writeByte(b[15]);
        } catch (Exception e) {
            reportErr("Error sending IPv6 address", ERR_MESSAGE, 0, false);
            stopConnection();
            return;
        }
    }

    /**
     * Sends a length that includes a terminating zero, then the bytes and the zero, so "ab" goes
     * out as 00 00 00 03 61 62 00. null sends only a zero length, which getString reads back as an
     * empty string.
     */
    protected void sendString(String s) {
        if (m_state != STATE_CONNECTED) {
            return;
        }

        if (s == null) {
            sendInt(0);
            return;
        }

        byte[] buf = s.getBytes();
        int len = buf.length;

        try {
            sendInt(len + 1);

            for (int i = 0; i < len; i++) {
                m_outStream.writeByte(buf[i]);
            }
            m_outStream.writeByte((byte) 0);
        } catch (Exception e) {
            reportErr("Error sending string", ERR_MESSAGE, 0, false);
            stopConnection();
            return;
        }

    }

    /**
     * Splits milliseconds into whole seconds and nanoseconds: 1500 ms becomes 1 second and
     * 500000000 nanoseconds.
     */
    protected void sendTimeStamp(Date d) {
        if (m_state != STATE_CONNECTED) {
            return;
        }

        long millis = d.getTime();

        long secs = millis / 1000;
        int nsecs = (int) (((millis) % 1000) * 1000000);

        sendLong(secs);
        sendInt(nsecs);
    }

    /**
     * Flushes without taking the monitor; retrieveExporters uses it when synchronize is false.
     */
    private void doFlush0() {

        if (m_state != STATE_CONNECTED) {
            return;
        }
        try {
            m_outStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            reportErr("Error flushing outStream", ERR_MESSAGE, 0, false);
            stopConnection();
            return;
        }
    }

    protected synchronized void doFlush() {
        doFlush0();
    }

    /**
     * Skips len payload bytes of an unrecognized command so that the next read starts at the
     * following magic sequence.
     */
    protected synchronized void flushInput(int len) {
        if (m_state != STATE_CONNECTED) {
            return;
        }

        try {
            for (int i = 0; i < len; i++) {
                m_inStream.read();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Combines eight unsigned bytes big-endian, and the top byte's shift sets the sign, so eight
     * FF bytes give -1. A failure returns 0, because i is assigned only after all eight reads
     * succeed.
     */
    protected long getLong() {
        long i = 0;
        try {
            long b7 = (long) m_inStream.readUnsignedByte();
            long b6 = (long) m_inStream.readUnsignedByte();
            long b5 = (long) m_inStream.readUnsignedByte();
            long b4 = (long) m_inStream.readUnsignedByte();
            long b3 = (long) m_inStream.readUnsignedByte();
            long b2 = (long) m_inStream.readUnsignedByte();
            long b1 = (long) m_inStream.readUnsignedByte();
            long b0 = (long) m_inStream.readUnsignedByte();
            i = (b7 << 56) + (b6 << 48) + (b5 << 40) + (b4 << 32) + (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
        } catch (Exception e) {
            reportErr("Error reading long", ERR_MESSAGE, 0, false);
            stopConnection();
            return i;
        }

        return i;
    }

    /**
     * Only the first byte is read signed, so the result is a signed 32-bit value: FF FF FF FF
     * gives -16777216 + 16711680 + 65280 + 255 = -1, which is how seq == -1 arrives.
     */
    protected int getInt() {
        int i = 0;
        try {
            int b3 = (int) m_inStream.readByte();
            int b2 = (int) m_inStream.readUnsignedByte();
            int b1 = (int) m_inStream.readUnsignedByte();
            int b0 = (int) m_inStream.readUnsignedByte();
            i = (b3 * 0x1000000) + (b2 * 0x10000) + (b1 * 0x100) + b0;
        } catch (Exception e) {
            reportErr("Error reading int", ERR_MESSAGE, 0, false);
            stopConnection();
            return i;
        }
        return i;
    }

    /**
     * Returns 0-65535. Callers cast to short when they need a signed value, e.g. FF FE gives 65534
     * and (short) 65534 is -2.
     */
    protected int getShort() {
        int i = 0;
        try {
            int b1 = (int) m_inStream.readUnsignedByte();
            int b0 = (int) m_inStream.readUnsignedByte();
            i = (b1 * 0x100) + b0;
        } catch (Exception e) {
            reportErr("Error reading short", ERR_MESSAGE, 0, false);
            stopConnection();
            return i;
        }
        return i;
    }

    /**
     * Once the stream is gone, the remaining positions are filled with zeros instead of more
     * failing reads.
     */
    protected byte[] getNBytes(int n) {
        byte[] field = new byte[n];
        for (int i = 0; i < n; i++) {
            if (m_inStream != null) {  // if we still have the stream
                field[i] = getByte();
            } else {  //if we lost the stream there is no reason to continue
                field[i] = 0;
            }
        }
        return field;
    }

    /**
     * readUnsignedByte is narrowed back to a signed byte, so 200 returns -56, and callers add 256
     * where they need 0-255. A failure returns 0.
     */
    protected byte getByte() {
        int i = 0;

        try {
            i = m_inStream.readUnsignedByte();
        } catch (Exception e) {
            reportMsg("Error reading byte");
            stopConnection();
            return (byte) i;
        }

        return (byte) i;
    }

    /**
     * Unlike getByte, the value stays unsigned in 0-255.
     */
    protected int getColor() {
        int i = 0;

        try {
            i = m_inStream.readUnsignedByte();
        } catch (Exception e) {
            reportMsg("Error reading byte");
            stopConnection();
            return i;
        }

        return i;
    }

    /**
     * The length prefix counts the terminating zero. 0 gives an empty string and a negative length
     * stops the connection. A failed read keeps the characters read so far.
     */
    protected String getString() {
        byte c;
        int pos = 0;
        int end = -1;

        int len = getInt();
        if (len == 0) {
            return "";
        }
        if (len < 0) {
            reportMsg("Error reading string");
            stopConnection();
            return "";
        }
        // The buffer starts at no more than 1024 bytes and doubles as needed, capped at len, so a
        // large declared length allocates only as data actually arrives.
        byte[] buf = new byte[Math.min(len, 1024)];
        try {
            while (pos < len) {
                c = m_inStream.readByte();

                if (pos == buf.length) {
                    buf = Arrays.copyOf(buf, (int) Math.min((long) buf.length * 2, (long) len));
                }

                // The first zero byte marks the end of the text, whether it came from the stream
                // or from a rejected character below.
                if (c == 0x00 && end == -1) {
                    end = pos;
                }

                // only alphanumeric characters and a fixed set of punctuation are accepted
                if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
                    switch (c) {
                        case '.':
                        case ' ':
                        case ',':
                        case '|':
                        case '/':
                        case '(':
                        case ')':
                        case '\'':
                        case '-':
                        case '_':
                        case '@':
                        case '?':
                        case '+':
                        case '&':
                        case '*':
                        case ';':
                        case '%':
                        case '$':
                        case '#':
                        case '[':
                        case ']':
                        case ':':
                        case '\\':
                        case '!':
                            break;
                        default:
                            c = 0x00;
                            break;
                    }
                }

                buf[pos] = c;
                pos++;
            }
            // The last byte is forced to zero, so the end marker is always found within the
            // declared length.
            buf[len - 1] = 0x00; // incase it corrupts in the stream
        } catch (Exception e) {
            reportMsg("Error reading string");
            stopConnection();
        }

        // if we fail to find a 00, the entire puppy is length of it
        if (end == -1) {
            end = pos;
        }

        String str = new String(buf, 0, end);

        return str;
    }

    /**
     * Inverse of sendTimeStamp: 1 second and 500000000 nanoseconds give 1500 ms. Nanoseconds below
     * a whole millisecond are dropped.
     */
    protected Date getTimeStamp() {
        long sec = getLong();
        int nsec = getInt();

        return new Date((sec * 1000) + (nsec / 1000000));
    }

    /**
     * Reads the full 16-byte address field, using the first four bytes as a dotted IPv4 address
     * and skipping the other 12. getByName parses the literal without a lookup; null is returned
     * on any read or parse failure.
     */
    protected InetAddress getIPv4() {
        int c;
        String ip = "";
        InetAddress addr = null;

        try {
            c = m_inStream.readByte();
            if (c < 0) {
                c += 256;
            }

            ip = ip + c + ".";

            c = m_inStream.readByte();
            if (c < 0) {
                c += 256;
            }
            ip = ip + c + ".";
            c = m_inStream.readByte();
            if (c < 0) {
                c += 256;
            }
            ip = ip + c + ".";
            c = m_inStream.readByte();
            if (c < 0) {
                c += 256;
            }
            ip += c;
            for (int i = 0; i < 12; i++) {
                // read unused bits
                c = m_inStream.readByte();
            }
        } catch (Exception e) {
            reportMsg("Error reading InetAddress");
            logMsg("Bad Exporter: " + ip + " with type " + TYPE_IPV4);
            return null;
        }

        try {
            addr = InetAddress.getByName(ip);
        } catch (Exception e) {
            reportMsg("Could not convert IP address");
            return null;
        }

        return addr;
    }

    /**
     * Reads eight unsigned 16-bit groups and joins them in hex with colons, e.g. groups 0x20 and
     * 0x1 start the text as 20:1. The text is parsed as an IPv6 literal, and null is returned on a
     * read or parse failure.
     */
    protected InetAddress getIPv6() {
        int c;
        String IPv6 = "";
        String IPv4 = "";
        InetAddress addr = null;
        try {
            for (int i = 0; i < 8; i++) {
                c = m_inStream.readUnsignedShort();
                if (c < 0) {
                    c += 4096;
                }

                IPv6 = IPv6 + Integer.toHexString(c) + ":";
                if (i < 4) {
                    IPv4 = IPv4 + Integer.toHexString(c) + ".";
                }
            }
            IPv6 = new String(IPv6.substring(0, IPv6.lastIndexOf(':')));
            IPv4 = new String(IPv4.substring(0, IPv4.lastIndexOf('.')));
        } catch (Exception e) {
            reportMsg("Error reading InetAddress");
            logMsg("Bad Exporter: " + IPv6 + " with type " + TYPE_IPV6);
            return null;
        }
        try {
            addr = InetAddress.getByName(IPv6);
        } catch (Exception e) {
            reportMsg("Could not convert IP address as IPv6.  Trying IPv4");

            try {
                addr = InetAddress.getByName(IPv4);
            } catch (Exception e2) {
                reportMsg("Could not convert IP address as IPv4.");
            }

            return null;
        }

        return addr;
    }

    /**
     * Builds an opaque ARGB value from three bytes: red 0x12, green 0x34 and blue 0x56 give
     * 0xFF123456.
     */
    protected int getRGBPixel() {
        int i = 0;

        try {
            int red = (int) m_inStream.readUnsignedByte();
            int green = (int) m_inStream.readUnsignedByte();
            int blue = (int) m_inStream.readUnsignedByte();
            i = 0xFF000000 + (red * 0x10000) + (green * 0x100) + blue;
        } catch (Exception e) {
            reportMsg("Error reading pixel");
            stopConnection();
            return i;
        }

        return i;
    }

    /**
     * The run length is one unsigned byte, 0-255. A failure returns 0 after stopping the
     * connection.
     */
    protected int getRLECount() {
        int count = 1;
        try {
            count = (int) m_inStream.readUnsignedByte();
        } catch (Exception e) {
            reportMsg("Error reading pixel RLEs");
            stopConnection();
            return count;
        }

        return count;
    }

    /**
     * Address type tags in exporter, host and server-address records; most receivers read any
     * other value as IPv6.
     */
    public static final byte TYPE_IPV4 = 4;
    public static final byte TYPE_IPV6 = 6;

    /**
     * Distinct powers of two, so several can be combined with bitwise OR.
     */
    public static final byte GRAPH_PORT_STACK = 1;
    public static final byte GRAPH_HOST_STACK = 2;
    public static final byte LIST_TOP_HOST = 4;
    public static final byte GRAPH_HOST_PIE = 8;
    public static final byte LIST_TOP_PROTO = 16;
    public static final byte GRAPH_PORT_PIE = 32;
    public static final byte LIST_TOP_SESSIONS = 64;
    /**
     * Scale codes sent as scale_units in the scaled query. The automatic modes are 0 and 0x80, and
     * the fixed units are powers of two.
     */
    public static final short GRAPH_SCALE_AUTO_BYTES = 0;
    public static final short GRAPH_SCALE_AUTO_BITS = (short) 0x80;
    public static final short GRAPH_SCALE_BYTES = 1;
    public static final short GRAPH_SCALE_KBITS = 2;
    public static final short GRAPH_SCALE_KBYTES = 4;
    public static final short GRAPH_SCALE_MBITS = 8;
    public static final short GRAPH_SCALE_MBYTES = 16;
    public static final short GRAPH_SCALE_GBITS = 32;
    public static final short GRAPH_SCALE_GBYTES = 64;
    // shutdown commands
    public static final short COM_SERVER_RESTART = 32;
    public static final short COM_SERVER_SHUTDOWN = 33;
    // Exporter list communication
    public static final short COM_EXPORTER_REQUEST = 0x102;
    public static final short COM_EXPORTER_LIST_REPLY = 0x103;
    public static final short COM_EXPORTER_SET_REQUEST = 0x104;
    public static final short COM_EXPORTER_SET_REPLY = 0x105;
    // Extended exporter/interface list commands
    public static final short COM_EXPORTER_REQUEST_EXT = 0x106;
    public static final short COM_EXPORTER_LIST_REPLY_EXT = 0x107;
    public static final short COM_EXPORTER_SET_OPTIONS = 0x108;
    public static final short COM_EXPORTER_SET_CONFIRM = 0x109;
    public static final short COM_EXPORTER_GET_INTERFACES = 0x10a;
    public static final short COM_EXPORTER_GET_DETAILS = 0x10b;
    public static final short COM_EXPORTER_DETAILS_REPLY = 0x10c;
    public static final short COM_EXPORTER_SET_PARAMS = 0x10d;
    public static final short COM_EXPORTER_SET_PARAMS_REPLY = 0x10e;

    // graph commands
    public static final short COM_QUERY_REPLY = 0x141; // 321
    public static final short COM_STACKED_PROTO_REPLY = 0x145; // 325
    public static final short COM_STACKED_HOST_REPLY = 0x147; // 327
    public static final short COM_TOP_HOSTS_REPLY = 0x149; // 329
    public static final short COM_PIE_HOSTS_REPLY = 0x151; // 337
    public static final short COM_TOP_PROTO_REPLY = 0x153; // 339
    public static final short COM_PIE_PROTO_REPLY = 0x155; // 341
    public static final short COM_TOP_SESSIONS_REPLY = 0x156; // 342
    public static final short COM_TOP_VLAN_REPLY = 0x163; // 355
    public static final short COM_PIE_VLAN_REPLY = 0x164; // 356
    public static final short COM_STACKED_VLAN_REPLY = 0x165; // 357
    public static final short COM_QUERY_STATUS = 0x172; // 370
    public static final short COM_QUERY_CANCEL = 0x173; // 371
    public static final short COM_QUERY_STATS_REQ_SCALED = 0x174;

    // error commands
    public static final short ERR_MESSAGE = 0x200; // 512
    public static final short ERR_SERVER_STARTUP = 0x203; // 515
    public static final short COM_SERVER_STARTUP_UPDATE = 0x204; // 516

    // Individual JAVA error codes
    public static final short ERR_LICENSE_EXP = 0x205; // 517
    public static final short ERR_SERVER_EXP = 0x206; // 518
    public static final short ERR_MAINTENANCE_EXP = 0x207; // 519
    public static final short ERR_SERIAL_FORMAT = 0x208; // 520
    public static final short ERR_INVALID_SERIAL = 0x209; // 521
    public static final short ERR_INVALID_PRODUCT_ID = 0x20a; // 522
    public static final short ERR_USER_SERIAL_MATCH = 0x20b; // 523
    public static final short ERR_NO_SECOND_EVAL = 0x20c; // 524
    public static final short ERR_TOO_MANY_EXPORTERS = 0x20d; // 525

    public static final short ERR_PORT_INUSE = 0x210; // 528
    public static final short ERR_RESTART_FAILED = 0x211; // 529
    public static final short ERR_CONFIG_FAILED = 0x212; // 530
    public static final short ERR_SFLOW_PORT = 0x213; // 531

    // configuration commands
    public static final short COM_CONF_ACCEPTED = 0x301; // 769
    public static final short COM_CONFIG1_REQUEST = 0x302; // 770
    public static final short COM_CONFIG1_REPLY = 0x303; // 771

    public static final short COM_CONFIG1_SET = 0x304; // 772
    public static final short COM_CONFIG2_REQUEST = 0x305; // 773
    public static final short COM_CONFIG2_REPLY = 0x306; // 774

    public static final short COM_CONFIG2_SET = 0x307; // 775
    public static final short COM_DB_STATS_REQUEST = 0x308; // 776
    public static final short COM_DB_STATS_REPLY = 0x309; // 777

    public static final short COM_SERVER_STATS_REQUEST = 0x310; // 784
    public static final short COM_SERVER_STATS_REPLY = 0x311; // 785

    public static final short COM_GET_SERVER_STATE = 0x30a; //778
    public static final short COM_SERVER_STATE_REPLY = 0x30b; //779

    public static final short COM_SERVER_IP_REQUEST = 0x30c; //780
    public static final short COM_SERVER_IP_REPLY = 0x30d; //781

    public static final short COM_SERVICE_RESOLVE = 0x330; //816
    public static final short COM_SERVICE_RESOLVE_REPLY= 0x331; //817
    /**
     * Header flags. Incoming flags are compared for equality, so a value combining FLAG_RLE with
     * another bit is not treated as run-length encoded.
     */
    public static final short FLAG_EMPTY = 0x0000;
    public static final short FLAG_RLE = 0x0001;
    public static final short FLAG_DISKREAD = 0x0002;

    /**
     * Action codes of a set-options request; receiveExporterSetConfirmation applies only these
     * two.
     */
    public static final short EXPORTER_DELETE = 0x1a1a; // 6682
    public static final short EXPORTER_SET_TAG = 0x2b2b; // 11051

    // current comm state
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_RESTARTING = 3;
    // reported state of server
    public static final int STATE_NOMINAL = 0;
    public static final int STATE_WARNING = 10;
    public static final int STATE_ERROR = 20;
    public static final int STATE_FAILING = 30;
    public static final int STATE_DOWN = 40;
    
    public static final int MAX_TAG_LENGTH = 100;

}
// end class
