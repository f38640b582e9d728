/*
 * Runs a framed, big-endian binary protocol with a flow-statistics server over one input stream
 * and one output stream, and feeds the decoded replies into registered UI components.
 * startConnection starts a reader thread in runCommThread, which finds each frame's four-byte
 * marker, reads the header and passes the frame to handleIncoming, which picks a receive method by
 * command code; that method reads the body with the get helpers. Requests are written as
 * sendHeader plus send calls, then flushed, and most of them store a fresh random request id so
 * that replies to older requests are read and thrown away. Graph images arrive in chunks and are
 * built up in graphState objects, with separate print states and latches so printing code can wait
 * for images requested for printing. Most methods synchronize on the instance, so decoding replies
 * and writing requests do not interleave with each other.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.filter.NSFilterManager;
import com.elratia.intermapper.flows.text.NSMessages;
import com.elratia.intermapper.flows.text.NSStrings;
import com.elratia.intermapper.flows.vlan.NSVlanList;
import com.elratia.intermapper.flows.vlan.VlanData;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class SessionComm {

    private static final short QUERYTHREAD_EXTRASTATS_VLANSTACK = 0x08;
    private static final short QUERYTHREAD_EXTRASTATS_VLANPIE = 0x10;
    private static final short QUERYTHREAD_EXTRASTATS_VLANLIST = 0x20;

    // resolver
    private NSRegistry m_reg = null;

    // windows & other ui items
    private Window m_parent = null;
    private NSConsole m_console = null;
    private NSExporters m_exporters = null;
    private NSSessions m_sessions = null;
    /**
     * Views that receive finished images; updateProgress copies each completed graphState image
     * into its view once the query reports completion.
     */
    private NSGraph m_hostPieGraph = null, m_portPieGraph = null, m_portStackGraph = null, m_hostStackGraph = null;
    private NSHostsList m_hosts = null;
    private NSProtocolList m_protocols = null;
    private NSQueryStatus m_status = null;
    private JDialog m_errDialog = null;

    // protocol consts
    public static final short GRAPH_SCALE_AUTO_BYTES = 0x0000;
    public static final short GRAPH_SCALE_AUTO_BITS = 0x0080;
    public static final short GRAPH_SCALE_BYTES = 0x0001;
    public static final short GRAPH_SCALE_KBITS = 0x0002;
    public static final short GRAPH_SCALE_KBYTES = 0x0004;
    public static final short GRAPH_SCALE_MBITS = 0x0008;
    public static final short GRAPH_SCALE_MBYTES = 0x0010;
    public static final short GRAPH_SCALE_GBITS = 0x0020;
    public static final short GRAPH_SCALE_GBYTES = 0x0040;

    /**
     * On-screen graph states, one per graph. sendStatisticsRequestScaled sets their id, the image
     * receivers fill them chunk by chunk, and updateProgress hands the image to the view and then
     * clears it.
     */
    private final graphState hoststack_state, vlanstack_state, portstack_state,
            hostpie_state, vlanpie_state, portpie_state;

    /**
     * Print-only graph states, kept apart so a print query never overwrites the on-screen graphs;
     * prepareForPrinting resets them, a print query sets their id, and onStackPrintGraphDone marks
     * them done.
     */
    private final graphState hoststack_printGraphState,
            vlanstack_printGraphState,
            portstack_printGraphState,
            hostpie_printGraphState,
            vlanpie_printGraphState,
            portpie_printGraphState;

    /**
     * Each latch starts at one in prepareForPrinting and is lowered when its print image
     * completes; the print getters wait on it. All are null until prepareForPrinting is first
     * called, and the getters skip waiting while they are null.
     */
    private CountDownLatch hoststack_printLatch = null,
            vlanstack_printLatch = null,
            portstack_printLatch = null,
            hostpie_printLatch = null,
            vlanpie_printLatch = null,
            portpie_printLatch = null;

    // request ids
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
     * Time range of the most recent statistics query, print queries included; receiveTopSessions
     * uses it to flag sessions that extend past either end.
     */
    private Date lastStart = null;
    private Date lastEnd = null;
    /**
     * Set when receiveConfig1 sees the exporter limit change; getStartupUpdate then shows the "no
     * longer useable" text and calls rebuildUI when the server finishes restarting.
     */
    private boolean m_needToRebuildUI = false;
    /**
     * Cleared the first time receiveConfig1 shows a license notice, so that notice appears at most
     * once for each instance.
     */
    private boolean showLicenseMessage = true;

    /**
     * Blocks up to 15 seconds for the latch to reach zero. It returns true only if the latch
     * opened in time, and false on a timeout, on interruption or when no latch exists yet; with
     * DEBUG set it also prints the wait to standard error.
     */
    private static boolean waitForLatchDown(CountDownLatch latch, String latchName) {
        if (latch != null) {
            long startTime = System.currentTimeMillis();
            try {
                final int max_wait = 15;
                if (DEBUG) {
                    System.err.println("waiting on " + latchName + " (\"" + latch + ") in thread: " + Thread.currentThread());
                }
                boolean satisfied = latch.await(max_wait, TimeUnit.SECONDS);
                if (DEBUG) {
                    long endTime = System.currentTimeMillis();
                    long actual = (endTime - startTime);
                    System.err.println("latch \"" + latchName + "\" satisfied=" + satisfied + " in thread: " + Thread.currentThread() + " (" + (actual) + " mil)");
                }
                return satisfied;
            } catch (InterruptedException iex) {
                if (DEBUG) {
                    long actual = (System.currentTimeMillis() - startTime);
                    System.err.println("latch \"" + latchName + "\" interrupted in thread: " + Thread.currentThread() + " (" + (actual) + " mil)");
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True only when all three stacked print images are complete; the pie print states are not
     * part of this check.
     */
    public final boolean printGraphsReady() {
        return (hoststack_printGraphState.done && vlanstack_printGraphState.done && portstack_printGraphState.done);
    }

    /**
     * With a latch still up and the image not yet complete, the caller waits up to 15 seconds; if
     * the image is already complete but the latch was never lowered, the latch is lowered here so
     * later callers do not wait.
     */
    public final BufferedImage getHostStackPrintGraph() {
        if (hoststack_printLatch != null && hoststack_printLatch.getCount() > 0) {
            if (!hoststack_printGraphState.done) {
                waitForLatchDown(hoststack_printLatch, "hoststack_print");
            } else {
                hoststack_printLatch.countDown();
            }
        }
        // When the print image is still incomplete (timeout, or no print query), the on-screen
        // image is returned instead; that image is null once updateProgress has handed it to its
        // view.
        return hoststack_printGraphState.done ? hoststack_printGraphState.img : hoststack_state.img;
    }

    /**
     * Same wait-then-fall-back logic as getHostStackPrintGraph, for the VLAN stacked graph.
     */
    public final BufferedImage getVlanStackPrintGraph() {
        if (vlanstack_printLatch != null && vlanstack_printLatch.getCount() > 0) {
            if (!vlanstack_printGraphState.done) {
                waitForLatchDown(vlanstack_printLatch, "vlanstack_print");
            } else {
                vlanstack_printLatch.countDown();
            }
        }
        return vlanstack_printGraphState.done ? vlanstack_printGraphState.img : vlanstack_state.img;
    }

    /**
     * Same wait-then-fall-back logic as getHostStackPrintGraph, for the port stacked graph.
     */
    public final BufferedImage getPortStackPrintGraph() {
        if (portstack_printLatch != null && portstack_printLatch.getCount() > 0) {
            if (!portstack_printGraphState.done) {
                waitForLatchDown(portstack_printLatch, "portstack_print");
            } else {
                portstack_printLatch.countDown();
            }
        }
        return portstack_printGraphState.done ? portstack_printGraphState.img : portstack_state.img;
    }

    /**
     * Same wait-then-fall-back logic as getHostStackPrintGraph, for the host pie graph.
     */
    public final BufferedImage getHostPiePrintGraph() {
        if (hostpie_printLatch != null && hostpie_printLatch.getCount() > 0) {
            if (!hostpie_printGraphState.done) {
                waitForLatchDown(hostpie_printLatch, "hostpie_print");
            } else {
                hostpie_printLatch.countDown();
            }
        }
        return hostpie_printGraphState.done ? hostpie_printGraphState.img : hostpie_state.img;
    }

    /**
     * Same wait-then-fall-back logic as getHostStackPrintGraph, for the VLAN pie graph.
     */
    public final BufferedImage getVlanPiePrintGraph() {
        if (vlanpie_printLatch != null && vlanpie_printLatch.getCount() > 0) {
            if (!vlanpie_printGraphState.done) {
                waitForLatchDown(vlanpie_printLatch, "vlanpie_print");
            } else {
                vlanpie_printLatch.countDown();
            }
        }
        return vlanpie_printGraphState.done ? vlanpie_printGraphState.img : vlanpie_state.img;
    }

    /**
     * Same wait-then-fall-back logic as getHostStackPrintGraph, for the port pie graph.
     */
    public final BufferedImage getPortPiePrintGraph() {
        if (portpie_printLatch != null && portpie_printLatch.getCount() > 0) {
            if (!portpie_printGraphState.done) {
                waitForLatchDown(portpie_printLatch, "portpie_print");
            } else {
                portpie_printLatch.countDown();
            }
        }
        return portpie_printGraphState.done ? portpie_printGraphState.img : portpie_state.img;
    }

    /**
     * Builds an instance with no streams; startConnection refuses to start until setIOStreams
     * supplies them.
     */
    public SessionComm() {
        this(null, null);
    }

    /**
     * The state is set before any parent window is registered, so no glass overlay is touched
     * here. Non-null streams are wrapped in buffered data streams, which the get and send helpers
     * then read and write one byte at a time.
     */
    public SessionComm(InputStream in, OutputStream out) {
        setConnectionState(SessionComm.STATE_DISCONNECTED);

        m_inStream = in != null ? new DataInputStream(new BufferedInputStream(in)) : null;
        m_outStream = out != null ? new DataOutputStream(new BufferedOutputStream(out)) : null;

        // Source of every random request id sent to the server.
        m_r = new Random();
        hoststack_state = new graphState();
        vlanstack_state = new graphState();
        portstack_state = new graphState();
        hostpie_state = new graphState();
        vlanpie_state = new graphState();
        portpie_state = new graphState();

        hoststack_printGraphState = new graphState();
        vlanstack_printGraphState = new graphState();
        portstack_printGraphState = new graphState();
        hostpie_printGraphState = new graphState();
        vlanpie_printGraphState = new graphState();
        portpie_printGraphState = new graphState();

        // Created hidden and titled from the localized error-window string.
        m_errDialog = new JDialog();
        m_errDialog.setTitle(getErrorWindowTitle());
        m_errDialog.setVisible(false);
    }

    /**
     * Body of the reader thread. It checks that both streams exist, marks the connection connected
     * and running, then reads one frame per loop pass until running is cleared or the stream
     * fails.
     */
    private void runCommThread() {
        if (m_inStream != null && m_outStream != null) {
            setConnectionState(SessionComm.STATE_CONNECTED);
            setRunning(true);
        } else {
            reportMsg("Error starting connection");
            logMsg("Connection Error: null " + (m_inStream == null ? "input" : "output") + " stream");
            // The message names the stream that exists, not the one that is missing; the popup
            // flag is false, so this only logs.
            reportErr("Unable to get " + (m_inStream != null ? "input" : "output") + " stream...", SessionComm.ERR_MESSAGE, 0, false);
            stopConnection();
        }

        // stopConnection, called from any get helper on a read failure, clears running, so the
        // loop ends after the current frame's handler returns.
        while (isRunning()) {
            // shutdownReceived drops the state to disconnected without closing the streams; this
            // puts it back to connected while input remains, because every send helper writes only
            // in the connected state.
            if (getConnectionState() == SessionComm.STATE_DISCONNECTED) {
                if (m_inStream != null) {
                    setConnectionState(SessionComm.STATE_CONNECTED);
                }
            }
            try {
                // The frame marker is compared as signed ints: readByte returns 0xe8 as -24, the
                // same value as (byte) 0xe8, so the fourth byte matches.
                int[] magic = {'P', 'Q', 'S', (byte) 0xe8};
                int k = 0;
                boolean warned = false;
                // k counts the marker bytes matched so far. A mismatch after three matching bytes
                // ends the connection. An earlier mismatch logs one warning and restarts the
                // match, at 1 if the stray byte is itself the first marker byte. For example, the
                // input P P Q S 0xe8 resets k to 1 on the second P and then completes.
                while (k < magic.length) {
                    int m = m_inStream.readByte();
                    if (m == magic[k]) {
                        k++;
                    } else if (k >= (magic.length - 1)) {
                        logMsg("Incorrect magic number, closing connection");
                        stopConnection();
                        break;
                    } else {
                        if (warned == false) {
                            logMsg(Level.WARNING, "Incorrect magic number: " + m + " (expected " + magic[k] + "), searching...");
                            warned = true;
                        }
                        k = (m == magic[0] ? 1 : 0);
                    }
                }

                // Reached only through the break, after stopConnection has already run, so the
                // thread ends.
                if (k != magic.length) {
                    return;
                }

                if (warned) {
                    logMsg(Level.FINE, "Successfully resynchronized");
                }

                // The header after the marker is a 4-byte body length and three 16-bit fields. The
                // length is used only to skip the body of an unknown command; every known command
                // is decoded field by field.
                int length = getInt();
                short command = (short) getShort();
                short flags = (short) getShort();
                short version = (short) getShort();
                handleIncoming(length, command, flags, version);
            } catch (EOFException eof) {
                logMsg(Level.WARNING, "End of File Exception: Disconnecting.");
                if (getConnectionState() == SessionComm.STATE_CONNECTED) {
                    setConnectionState(SessionComm.STATE_DISCONNECTED);
                }
                stopConnection();
                return;
            } catch (IOException e) {
                logMsg("IO Exception: Disconnecting.");
                if (getConnectionState() == SessionComm.STATE_CONNECTED) {
                    setConnectionState(SessionComm.STATE_DISCONNECTED);
                }
                stopConnection();
                return;
            }

        }

        // The loop only ends once running is false, so this extra stopConnection finds null
        // streams and just makes sure the state is disconnected.
        logMsg(Level.WARNING, "Comm Run Loop Exited.  Killing thread.");
        stopConnection();
    }

    /**
     * Synchronized, so a whole reply body is consumed under the instance lock and shared ids and
     * graph states never change in the middle of one. A version mismatch is only logged; decoding
     * continues with the local layout.
     */
    protected synchronized void handleIncoming(int len, short cmd, short flags, short vers) {
        if (vers != m_vers) {
            logMsg(Level.WARNING, "Server version mismatch (" + vers + " != " + m_vers + ")");
        }

        switch (cmd) {
            case COM_EXPORTER_DETAILS_REPLY:
                receiveExporterDetailReply();
                break;
            case COM_EXPORTER_LIST_REPLY:
                receiveExporterList();
                break;
            case COM_EXPORTER_LIST_REPLY_EXT:
                receiveExtendedExporterStatus();
                break;
            case COM_EXPORTER_SET_CONFIRM:
                receiveExporterSetConfirmation();
                break;
            case COM_SERVICE_RESOLVE_REPLY:
                receiveService();
                break;
            case COM_SERVER_IP_REPLY:
                receiveServerIPAddresses();
                break;
            case COM_SERVER_STATS_REPLY:
                receiveServerStatistics();
                break;
            case COM_SERVER_STATE_REPLY:
                receiveServerState();
                break;
            case COM_EXPORTER_SET_PARAMS_REPLY:
                receiveSetExporterParamsReply();
                break;
            // The fetch status is 1 when the server marks the read as from disk and 0 otherwise;
            // updateProgress then reads the status body.
            case COM_QUERY_STATUS:
                if (m_status != null) {
                    if (flags == SessionComm.FLAG_DISKREAD) {
                        m_status.updateDataFetchStatus(1);
                    } else {
                        m_status.updateDataFetchStatus(0);
                    }
                }
                updateProgress();
                break;
            case COM_EXPORTER_SET_REPLY:
                receiveExporterStatus();
                break;
            // FLAG_RLE selects the run-length decoder. Only that decoder can match a reply to the
            // print states; the raw decoder fills only the on-screen state.
            case COM_STACKED_HOST_REPLY:
                if (flags == SessionComm.FLAG_RLE) {
                    receiveImageRLE(m_hostStackGraph, hoststack_state, SessionComm.COM_STACKED_HOST_REPLY);
                } else {
                    receiveImage(m_hostStackGraph, hoststack_state);
                }
                break;
            case COM_STACKED_PROTO_REPLY:
                if (flags == SessionComm.FLAG_RLE) {
                    receiveImageRLE(m_portStackGraph, portstack_state, SessionComm.COM_STACKED_PROTO_REPLY);
                } else {
                    receiveImage(m_portStackGraph, portstack_state);
                }
                break;
            case COM_STACKED_VLAN_REPLY:
                if (flags == SessionComm.FLAG_RLE) {
                    receiveImageRLE(m_vlanStackGraph, vlanstack_state, SessionComm.COM_STACKED_VLAN_REPLY);
                } else {
                    receiveImage(m_vlanStackGraph, vlanstack_state);
                }
                break;
            case COM_PIE_HOSTS_REPLY:
                if (flags == SessionComm.FLAG_RLE) {
                    receiveImageRLE(m_hostPieGraph, hostpie_state, SessionComm.COM_PIE_HOSTS_REPLY);
                } else {
                    receiveImage(m_hostPieGraph, hostpie_state);
                }
                break;
            case COM_PIE_PROTO_REPLY:
                if (flags == SessionComm.FLAG_RLE) {
                    receiveImageRLE(m_portPieGraph, portpie_state, SessionComm.COM_PIE_PROTO_REPLY);
                } else {
                    receiveImage(m_portPieGraph, portpie_state);
                }
                break;
            case COM_PIE_VLAN_REPLY:
                if (flags == SessionComm.FLAG_RLE) {
                    receiveImageRLE(m_vlanPieGraph, vlanpie_state, SessionComm.COM_PIE_VLAN_REPLY);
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
            // Each of these codes carries an id and a message, read by receiveError.
            case ERR_MESSAGE:
            case ERR_INVALID_PRODUCT_ID:
            case ERR_INVALID_SERIAL:
            case ERR_USER_SERIAL_MATCH:
            case ERR_PORT_INUSE:
            case ERR_RESTART_FAILED:
            case ERR_CONFIG_FAILED:
            case ERR_SERIAL_FORMAT:
            case ERR_SFLOW_PORT:
                receiveError(cmd);
                break;
            case COM_SERVER_STARTUP_UPDATE:
                getStartupUpdate();
                break;
            // Only switches to the restarting state, which shows the restarting text on the glass
            // overlay; no body is read for this code.
            case ERR_SERVER_STARTUP:
                setConnectionState(SessionComm.STATE_RESTARTING);
                break;
            // License codes are read and shown by reportLicense, which limits how often each kind
            // appears.
            case ERR_LICENSE_EXP:
            case ERR_SERVER_EXP:
            case ERR_MAINTENANCE_EXP:
            case ERR_NO_SECOND_EVAL:
            case ERR_TOO_MANY_EXPORTERS:
                reportLicense(cmd);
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
            case COM_SERVER_SHUTDOWN:
                shutdownReceived();
                break;
            // Skips the number of bytes given in the header so the next marker scan starts after
            // this frame's body.
            default:
                reportMsg("Unknown command: 0x0" + Integer.toHexString(cmd) + "!");
                flushInput(len);
        }
    }

    /**
     * The new thread runs runCommThread. The state stays connecting until that thread sets it to
     * connected, and any request sent before then is dropped, because the send helpers write only
     * when connected. The finally block clears running whenever the thread ends, including after
     * an unexpected exception.
     */
    public final void startConnection() {
        if (m_inStream != null && m_outStream != null) {
            Runnable startThread = new Runnable() {
                public void run() {
                    try {
                        runCommThread();
                    } catch (Exception ex) {
                        setConnectionState(SessionComm.STATE_DISCONNECTED);
                        logMsg("Unable to start Comm thread! " + ex.toString());
                    } finally {
                        running = false;
                    }
                }
            };
            Thread t = new Thread(startThread);
            if (t != null) {
                setConnectionState(SessionComm.STATE_CONNECTING);
                running = true;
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
     * Writes to the console view when one exists and to standard output otherwise.
     */
    public void reportMsg(String m) {
        if (m_console != null) {
            m_console.addMsg(m);
        } else {
            System.out.println(m);
        }
    }
    /**
     * The license dialog and its parts are built once, on first use, and reused for later notices.
     */
    private JDialog licensePopup = null;
    private JEditorPane licenseEditorPane = null;
    private JButton register = null;
    /**
     * Static counters, so across all instances a maintenance notice appears at most once and, once
     * any other counted license notice has appeared, further counted ones are suppressed.
     */
    public static int m_maintainance = 0;
    public static int m_licence = 0;
    static boolean registerButtonshow = true;

    /**
     * The id and message in the body are read only to keep the stream aligned; the title and text
     * shown come from the locale for the given code, and the dialog work is queued on the event
     * thread.
     */
    public synchronized void reportLicense(final short cmd) {
        getInt(); // DON'T NEED ID 
        getString(); // DON'T NEED DESIGN ERROR 

        registerButtonshow = true;
        final String text = m_reg.getLocale().getLicenseMessage(cmd);
        final String title = m_reg.getLocale().getLicenseTitle(cmd);

        // ERR_MAINTENANCE_EXP has its own once-only counter; ERR_NO_SECOND_EVAL and
        // ERR_TOO_MANY_EXPORTERS always show; ERR_SERVER_EXP hides the Register button and shares
        // the license counter with the remaining codes.
        if (cmd == ERR_MAINTENANCE_EXP) {
            if (m_maintainance > 0) {
                return; // do not show it more than once

            }
            m_maintainance++;
        } else if (cmd == ERR_NO_SECOND_EVAL || cmd == ERR_TOO_MANY_EXPORTERS) {
            // shown every time

        } else if (cmd == ERR_SERVER_EXP) {
            registerButtonshow = false;
            if (m_licence > 0) {
                return; // do not show other notifications

            }
            m_licence++;
        } else {
            if (m_licence > 0) {
                return; // do not show other notifications

            }
            m_licence++;
        }

        // Used only as a Runnable handed to invokeLater and never started, so run executes on the
        // event thread.
        Thread r = new Thread() {

            public void run() {

                // On first use the whole dialog is built; on reuse only the text and the Register
                // button's visibility change, and the title set at creation is kept.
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
                    imflowsIconBox.setVerticalAlignment(JLabel.TOP);
                    imflowsIconBox.setIcon(m_reg.getFlowsIcon());
                    imflowsIconBox.setText("    ");
                    imflowsIconBox.setBackground(Color.WHITE);
                    lp.add(imflowsIconBox);

                    JPanel rightPanel = new JPanel();
                    rightPanel.setBackground(Color.WHITE);
                    rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.PAGE_AXIS));
                    licenseEditorPane = new JEditorPane("text/html", text);
                    licenseEditorPane.setEditable(false);
                    licenseEditorPane.setOpaque(false);
                    // Activated links go to the main window's URL handler; a link that cannot
                    // become a URI is reported to the console.
                    licenseEditorPane.addHyperlinkListener(new HyperlinkListener() {

                        public void hyperlinkUpdate(HyperlinkEvent hle) {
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

                        public void actionPerformed(ActionEvent arg0) {
                            licensePopup.setVisible(false);
                        }
                    });
                    buttonPanel.add(exit);
                    register = new JButton(NSStrings.get("Register", "default", ""));
                    // Opens the license entry in the config window; a result of 0 saves the serial
                    // number and closes that window. The license dialog is hidden in every case,
                    // even when no config window exists.
                    register.addActionListener((ActionEvent e) -> {
                        NSConfigWindow w = m_reg != null ? m_reg.getConfigWindow() : null;
                        int result = w != null ? w.showLicensePopup() : -1;
                        if (w != null && result == 0) {
                            w.updateSerialNumber();
                            w.closeWindow();
                        }
                        licensePopup.setVisible(false);
                    });
                    buttonPanel.add(register);
                    // The static flag is read when this runnable runs on the event thread, so it
                    // reflects the most recent reportLicense call at that moment.
                    if (registerButtonshow == true) {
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
                    if (registerButtonshow == true) {
                        register.setVisible(true);
                    } else {
                        register.setVisible(false);
                    }
                    licenseEditorPane.setText(text);
                    licensePopup.setVisible(true);

                }
            }
        };
        javax.swing.SwingUtilities.invokeLater(r);
        logMsg(Level.WARNING, "License error code " + Integer.toHexString(cmd) + ":  (" + cmd + ")");
    }
    /**
     * Static guard so only one error popup is open at a time across all instances; it is cleared
     * when the dialog returns or its code throws.
     */
    public static boolean m_showingAnError = false;

    /**
     * Single-bit masks, so several graphs and lists can be combined in one value.
     */
    public static final byte GRAPH_PORT_STACK = 0x01;
    public static final byte GRAPH_HOST_STACK = 0x02;
    public static final byte LIST_TOP_HOST = 0x04;
    public static final byte GRAPH_HOST_PIE = 0x08;
    public static final byte LIST_TOP_PROTO = 0x10;
    public static final byte GRAPH_PORT_PIE = 0x20;
    public static final byte LIST_TOP_SESSIONS = 0x40;

    /**
     * Command codes in the frame header; for many request codes the matching reply code is the
     * request code plus one, for example 0x0302 and 0x0303.
     */
    public static final short COM_SERVER_RESTART = 0x0020;
    public static final short COM_SERVER_SHUTDOWN = 0x0021;
    public static final short COM_EXPORTER_REQUEST = 0x0102;
    public static final short COM_EXPORTER_LIST_REPLY = 0x0103;
    public static final short COM_EXPORTER_SET_REQUEST = 0x0104;
    public static final short COM_EXPORTER_SET_REPLY = 0x0105;
    public static final short COM_EXPORTER_REQUEST_EXT = 0x0106;
    public static final short COM_EXPORTER_LIST_REPLY_EXT = 0x0107;
    public static final short COM_EXPORTER_SET_OPTIONS = 0x0108;
    public static final short COM_EXPORTER_SET_CONFIRM = 0x0109;
    public static final short COM_EXPORTER_GET_INTERFACES = 0x010A;
    public static final short COM_EXPORTER_GET_DETAILS = 0x010B;
    public static final short COM_EXPORTER_DETAILS_REPLY = 0x010C;
    public static final short COM_EXPORTER_SET_PARAMS = 0x010D;
    public static final short COM_EXPORTER_SET_PARAMS_REPLY = 0x010E;
    public static final short COM_QUERY_REPLY = 0x0141;
    public static final short COM_STACKED_PROTO_REPLY = 0x0145;
    public static final short COM_STACKED_HOST_REPLY = 0x0147;
    public static final short COM_TOP_HOSTS_REPLY = 0x0149;
    public static final short COM_PIE_HOSTS_REPLY = 0x0151;
    public static final short COM_TOP_PROTO_REPLY = 0x0153;
    public static final short COM_PIE_PROTO_REPLY = 0x0155;
    public static final short COM_TOP_SESSIONS_REPLY = 0x0156;
    public static final short COM_TOP_VLAN_REPLY = 0x0163;
    public static final short COM_PIE_VLAN_REPLY = 0x0164;
    public static final short COM_STACKED_VLAN_REPLY = 0x0165;
    public static final short COM_QUERY_STATUS = 0x0172;
    public static final short COM_QUERY_CANCEL = 0x0173;
    public static final short COM_QUERY_STATS_REQ_SCALED = 0x0174;
    public static final short ERR_MESSAGE = 0x0200;
    public static final short ERR_SERVER_STARTUP = 0x0203;
    public static final short COM_SERVER_STARTUP_UPDATE = 0x0204;
    public static final short ERR_LICENSE_EXP = 0x0205;
    public static final short ERR_SERVER_EXP = 0x0206;
    public static final short ERR_MAINTENANCE_EXP = 0x0207;
    public static final short ERR_SERIAL_FORMAT = 0x0208;
    public static final short ERR_INVALID_SERIAL = 0x0209;
    public static final short ERR_INVALID_PRODUCT_ID = 0x020A;
    public static final short ERR_USER_SERIAL_MATCH = 0x020B;
    public static final short ERR_NO_SECOND_EVAL = 0x020C;
    public static final short ERR_TOO_MANY_EXPORTERS = 0x020D;
    public static final short ERR_PORT_INUSE = 0x0210;
    public static final short ERR_RESTART_FAILED = 0x0211;
    public static final short ERR_CONFIG_FAILED = 0x0212;
    public static final short ERR_SFLOW_PORT = 0x0213;
    public static final short COM_CONF_ACCEPTED = 0x0301;
    public static final short COM_CONFIG1_REQUEST = 0x0302;
    public static final short COM_CONFIG1_REPLY = 0x0303;
    public static final short COM_CONFIG1_SET = 0x0304;
    public static final short COM_CONFIG2_REQUEST = 0x0305;
    public static final short COM_CONFIG2_REPLY = 0x0306;
    public static final short COM_CONFIG2_SET = 0x0307;
    public static final short COM_DB_STATS_REQUEST = 0x0308;
    public static final short COM_DB_STATS_REPLY = 0x0309;
    public static final short COM_SERVER_STATS_REQUEST = 0x0310;
    public static final short COM_SERVER_STATS_REPLY = 0x0311;
    public static final short COM_GET_SERVER_STATE = 0x030A;
    public static final short COM_SERVER_STATE_REPLY = 0x030B;
    public static final short COM_SERVER_IP_REQUEST = 0x030C;
    public static final short COM_SERVER_IP_REPLY = 0x030D;
    public static final short COM_SERVICE_RESOLVE = 0x0330;
    public static final short COM_SERVICE_RESOLVE_REPLY = 0x0331;

    /**
     * Header flags: FLAG_RLE on an image reply selects run-length decoding, and FLAG_DISKREAD on a
     * query status reply sets the fetch status to 1.
     */
    public static final short FLAG_EMPTY = 0x0000;
    public static final short FLAG_RLE = 0x0001;
    public static final short FLAG_DISKREAD = 0x0002;

    /**
     * Action values for sendSetExporterOptions; a set confirmation carries a trailing tag string
     * only for these two actions.
     */
    public static final short EXPORTER_DELETE = 0x1A1A;
    public static final short EXPORTER_SET_TAG = 0x2B2B;

    /**
     * Connection states; the send helpers write only in STATE_CONNECTED, and setConnectionState
     * maps the others to overlay text.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_RESTARTING = 3;

    public static final int STATE_NOMINAL = 0;
    public static final int STATE_WARNING = 10;
    public static final int STATE_ERROR = 20;
    public static final int STATE_FAILING = 30;
    public static final int STATE_DOWN = 40;

    /**
     * Address-type bytes as they appear on the wire before each 16-byte address field.
     */
    public static final byte TYPE_IPV4 = 4;
    public static final byte TYPE_IPV6 = 6;

    public static final int MAX_TAG_LENGTH = 100;

    /**
     * Logs a non-empty message, then shows a popup only when one was requested, the connection is
     * running, no other error popup is open, and a registry and locale are available.
     * ERR_RESTART_FAILED offers only Exit, which disposes the parent window and its owned windows;
     * ERR_CONFIG_FAILED offers only Continue; every other code offers both.
     */
    public synchronized void reportErr(String m, final short cmd, final int id, final boolean popup) {

        try {

            // A null message becomes empty so that the locale lookups always get a string.
            if (m == null) {
                m = "";
            } else if (m.length() > 0) {
                logMsg(m);
            }
            if (popup == false) {
                return;
            }
            if (isRunning() == false) {
                return;
            }
            if (m_showingAnError == true) {
                return;
            }

            boolean flag_continue_only;
            boolean flag_exit_only;

            flag_continue_only = false;

            flag_exit_only = false;

            if (m_reg == null) {
                return;
            }
            NSMessages local = m_reg.getLocale();
            if (local == null) {
                return;
            }
            String headline = local.getErrorTitle(cmd, id, m);
            String message = local.getErrorMessage(cmd, id, m);
            if (cmd == SessionComm.ERR_RESTART_FAILED) {
                flag_exit_only = true;
            } else if (cmd == SessionComm.ERR_CONFIG_FAILED) {
                flag_continue_only = true;
            }

            // The guard is set on the calling thread before the dialog is queued, so a second
            // error arriving before the dialog appears is suppressed rather than queued.
            if (popup == true && m_showingAnError == false) {
                m_showingAnError = true;
                final String err_hline = new String(headline);
                final String err_msg = new String(message);
                final boolean continue_only = flag_continue_only;
                final boolean exit_only = flag_exit_only;
                boolean tempAllow = false;
                if (m_reg.getMain() != null) {
                    tempAllow = m_reg.getMain().canHandleURL();
                }
                final boolean allowBugReport = tempAllow;
                final int code = cmd;
                // The connection may close, and drop m_reg, before this runs on the event thread.
                final NSRegistry reg = m_reg;
                final java.lang.Thread r = new java.lang.Thread() {

                    public void run() {
                        if (reg == null) {
                            return;
                        }
                        try {
                            String cont = NSStrings.get("Continue", "default", "");
                            // Button labels and the title are formatted with strings taken from
                            // the registry.
                            String exit = MessageFormat.format(NSStrings.get("Exit {0}", "default", ""), reg.getString(2));
                            String[] options = {cont,exit};
                            String[] continue_options = {cont};
                            String[] exit_options = {exit};
                            String title = MessageFormat.format(NSStrings.get("{0} Error", "error", ""), reg.getString(1));

                            if (continue_only) {
                                String line = MessageFormat.format(NSStrings.get("You may continue using {0}.", "error", ""), reg.getString(1));

                                JOptionPane.showOptionDialog(reg.getMain(),
                                        "<html>" + "<b>"
                                        + err_hline + "</b><blockquote>"
                                        + err_msg + "</blockquote><br>"
                                        + line + "</html>",
                                        title,
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.ERROR_MESSAGE,
                                        null,
                                        continue_options, continue_options[0]);
                                m_showingAnError = false;
                            } else if (exit_only) {
                                JOptionPane.showOptionDialog(reg.getMain(),
                                        "<html>" + "<b>"
                                        + err_hline + "</b><blockquote>"
                                        + err_msg + "</blockquote></html>",
                                        title,
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.ERROR_MESSAGE,
                                        null,
                                        exit_options, exit_options[0]);
                                m_showingAnError = false;

                                if (m_parent != null) {
                                    Window[] w = m_parent.getOwnedWindows();
                                    for (int i = 0; i < w.length; i++) {
                                        w[i].dispose();
                                    }
                                    m_parent.dispose();
                                }
                            } else {
                                String line = MessageFormat.format(NSStrings.get("You may continue using {0}, or exit this window.", "error", ""), reg.getString(1));
                                // retval is the index of the chosen option: 1 is Exit, and closing
                                // the dialog returns -1, which is treated like Continue.
                                int retval = JOptionPane.showOptionDialog(reg.getMain(),
                                        "<html>" + "<b>"
                                        + err_hline + "</b><blockquote>"
                                        + err_msg + "</blockquote><br>"
                                        + line + "</html>",
                                        title,
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.ERROR_MESSAGE,
                                        null,
                                        options, options[0]);
                                m_showingAnError = false;
                                if (retval == 1 && m_parent != null) {
                                    Window[] w = m_parent.getOwnedWindows();
                                    for (int i = 0; i < w.length; i++) {
                                        w[i].dispose();
                                    }
                                    m_parent.dispose();
                                    // Only a generic ERR_MESSAGE, and only when the main window
                                    // can handle URLs, is passed on to the main window's error
                                    // reporting after the windows close.
                                    if (allowBugReport && code == SessionComm.ERR_MESSAGE) {
                                        reg.getMain().throwError(err_hline + "    \n" + err_msg, null);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Clears the guard so later errors can still be shown after a failed
                            // dialog.
                            m_showingAnError = false;
                            return;
                        }
                    }
                };
                // run this on the awt event thread
                SwingUtilities.invokeLater(r);
            }
        } catch (NullPointerException e) {
            // Covers a registry or window dropped by a concurrent stopConnection while the popup
            // was being prepared.
            logMsg(Level.WARNING, "Bad Shutdown, recovery successful");
        }
    }
    /**
     * Overlay pane that shows connection-state text over the parent window.
     */
    private NSGlassPane m_glass = null;

    public void registerGlassPane(NSGlassPane g) {
        m_glass = g;
    }

    /**
     * Null or empty text hides the overlay; other text is set and the overlay shown. The pane is
     * captured before queuing, so a later registerGlassPane does not redirect an update that is
     * already queued.
     */
    private void updateGlass(final String text) {
        final NSGlassPane g = m_glass;
        if (g == null) {
            return;
        }

        final boolean v = text != null && !text.isEmpty();
        final Runnable r = () -> {
            if (v) {
                g.setText(text);
            }
            g.setVisible(v);
        };

        SwingUtilities.invokeLater(r);
    }

    /**
     * STATE_CONNECTED always hides the overlay. Other states change it only when the parent is a
     * JFrame, and a state with no text (any value other than connecting, disconnected or
     * restarting) also hides it.
     */
    public synchronized void setConnectionState(int state) {
        m_state = state;

        if (m_state == STATE_CONNECTED) {
            updateGlass(null);
        } else if (m_parent instanceof JFrame) {
            String t;
            switch (m_state) {
                case STATE_CONNECTING:
                    t = NSStrings.get("Connecting", "default", "");
                    break;
                case STATE_DISCONNECTED:
                    t = NSStrings.get("Disconnected", "default", "");
                    break;
                case STATE_RESTARTING:
                    t = NSStrings.get("Restarting", "default", "");
                    break;
                default:
                    t = null;
            }

            updateGlass(t);
        }
    }

    /**
     * Can be called more than once: when both streams are already gone it only lowers the state
     * and clears running. Otherwise each stream field is nulled before it is closed, so loops that
     * check for a null stream stop, and the status, registry and exporter list are released.
     */
    public final synchronized void stopConnection() {
        if (m_inStream == null && m_outStream == null) {
            int state = getConnectionState();
            if (state == STATE_CONNECTED || state == STATE_CONNECTING) {
                setConnectionState(STATE_DISCONNECTED);
            }

            if (m_inStream == null) {
                running = false;
            }
            return;
        }

        setConnectionState(STATE_DISCONNECTED);
        if (m_inStream != null) {
            try {
                DataInputStream s = m_inStream;
                m_inStream = null;
                s.close();
            } catch (IOException e) {
                /* ignore */
            }
        }
        if (m_outStream != null) {
            try {
                DataOutputStream s = m_outStream;
                m_outStream = null;
                s.close();
            } catch (IOException e) {
                /* ignore */
            }
        }

        logMsg(Level.FINE, "Server connection terminated");
        // Clearing running ends the reader loop at its next check.
        running = false;
        // reset status
        if (m_status != null) {
            if (m_status.getProgressBar() != null) {
                m_status.getProgressBar().setValue(0);
            }
            m_status = null;
        }
        m_reg = null;
        m_exporters = null;
    }

    /**
     * Each record is 60 bytes: type, accept flag, a 16-byte address, version, two 12-byte
     * timestamps, total, flow average, a skipped 16-bit field, a 16-bit interface and a skipped
     * int. The loop stops early if the stream is closed partway through.
     */
    private synchronized void receiveExporterList() {
        try {
            getInt(); // id, not needed

            getShort(); // flags
            short num_packet = (short) getShort(); // number of entries
            // getShort is unsigned, so an all-ones sequence reads as 65535, which marks the last
            // packet of the list.
            int seq = getShort(); // 0xffff marks the last packet

            InetAddress m_exporter_id;
            for (int i = 0; m_inStream != null && i < num_packet; i++) {
                int m_type = getByte(); // address type
                int m_accept = getByte(); // accepted
                if (m_type == 4) {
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
                    m_exporters.addExporter(m_type, m_accept, m_exporter_id, m_version, m_first, m_last,
                            m_total, m_flowavg, m_interface, "");
                }
            }

            if (m_inStream != null && m_exporters != null && seq == 65535) {
                m_exporters.setCompleted(true);
            }
            logMsg(Level.FINER, "Received exporter list");
        } catch (Exception e) {
            logMsg(Level.WARNING, "Error received exporter list:" + e.getMessage());
            reportErr("Error Receiving Exporter Data", SessionComm.ERR_MESSAGE, 0, true);
        }
    }

    /**
     * Writes seven requests without flushing; progress names the step that failed. For example, an
     * exception in sendGetDBStatistics0 reports step #3.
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
     * With synchronize set, all seven requests and the flush are written under the instance lock,
     * so no other synchronized sender can put bytes in the middle of the batch; otherwise the
     * batch and an unsynchronized flush are done without the lock.
     */
    public void retrieveExporters(NSFlows top, boolean synchronize) {
        if (synchronize) {
            synchronized (this) {
                retrieveExportersHelper(top);
                doFlush();
            }
        } else {
            retrieveExportersHelper(top);
            doFlush0();
        }
    }

    /**
     * A body of 26 bytes: 4 id, 1 type, 1 accept, 16 address, 2 version, 2 interface. An address
     * longer than four bytes is sent as IPv6; a null exporter is sent as IPv4 with sixteen zero
     * bytes.
     */
    public synchronized void sendExporterStatus(InetAddress exporter, short version, short iface, boolean accept) {
        boolean isIPv6 = false;
        if (exporter != null) {
            byte[] addrbytes = exporter.getAddress();
            if (addrbytes.length > 4) {
                isIPv6 = true;
            }
        }

        sendHeader(26, COM_EXPORTER_SET_REQUEST, (short) FLAG_EMPTY, m_vers);
        exporter_id = m_r.nextInt();
        sendInt(exporter_id);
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
     * Reads the same layout as the request. An accept byte outside 0 and 1 is dropped only after
     * the whole body has been consumed, so the stream stays aligned; getByte makes 0xff -1, which
     * is rejected.
     */
    public synchronized void receiveExporterStatus() {
        getInt();
        int type = getByte();
        int accept = getByte();
        InetAddress exporter;
        if (type == TYPE_IPV4) {
            exporter = getIPv4();
        } else {
            exporter = getIPv6();
        }
        int version = getShort();
        int iface = getShort();

        if (accept < 0 || accept >= 2) {
            return;
        }

        boolean a = (accept != 0);
        if (m_exporters != null) {
            m_exporters.updateExporter(exporter, (short) version, iface, a);
        }
    }

    /**
     * Stores the new id in exporter_id and writes without flushing; the public wrapper and
     * retrieveExportersHelper's callers flush.
     */
    private void sendExtendedExporterInfoRequest0() {
        exporter_id = m_r.nextInt();
        logMsg(Level.FINER, "Exporter Info Request(" + Integer.toHexString(exporter_id) + ")");
        sendHeader(4, COM_EXPORTER_REQUEST_EXT, (short) FLAG_EMPTY, m_vers);
        sendInt(exporter_id);
    }

    public synchronized void sendExtendedExporterInfoRequest() {
        sendExtendedExporterInfoRequest0();
        doFlush();

        logMsg(Level.FINER, "Sent extended exporter/interfaces request");
    }

    /**
     * The storage-manager version chooses the interface width: versions 0 and 2 read a 16-bit
     * interface and skip 8 bytes, version 3 reads a 32-bit interface and skips 6, so both paths
     * consume 10 bytes before the rates.
     */
    public synchronized void receiveExporterDetailReply() {
        getInt(); // request id

        byte type = getByte();
        int storageMgrVers = getByte();

        InetAddress exporter_id;
        if (type == 4) {
            exporter_id = getIPv4();
        } else {
            exporter_id = getIPv6();
        }
        int version = getShort();
        int iface = 0;
        switch (storageMgrVers) {
            case 0:
            case 2:
                iface = getShort();
                for (int i = 0; i < 8; i++) {
                    getByte();
                }
                break;
            case 3:
                iface = getInt();
                for (int i = 0; i < 6; i++) {
                    getByte();
                }
                break;
            default:
                //ignore unhandled
                break;
        }

        // rates
        int drate = getShort();
        int orate = getShort();
        getInt(); // domainid
        getInt(); // flags
        getInt(); // reserved

        // destination information
        int dest_type = getByte();
        getByte(); // unused
        getShort(); // destination port
        InetAddress dest_addr;
        if (dest_type == 4) {
            dest_addr = getIPv4();
        } else {
            dest_addr = getIPv6();
        }
        String community = getString();

        m_exporters.updateExporterCommunityString(exporter_id, (short) version, iface, community);

        String destString = dest_addr.getHostAddress();
        // An all-zero destination, in IPv4 or expanded IPv6 text form, means none was set, so the
        // stored destination is left unchanged.
        if (!destString.equalsIgnoreCase("0.0.0.0")
                && !destString.equalsIgnoreCase("0:0:0:0:0:0:0:0")) {
            m_exporters.updateExporterDestination(exporter_id, (short) version, iface, dest_addr);
        }
        m_exporters.updateExporterRates(exporter_id, (short) version, iface, drate, orate);
    }

    /**
     * Each record holds type, accept flag, address, version, two timestamps, report count, flow
     * count, a 32-bit interface, two flag bytes, a long, three ints and a tag string. A list ends
     * when the sequence field reads 65535.
     */
    public synchronized void receiveExtendedExporterStatus() {
        int id = getInt();
        int num_total = getShort();
        int num_packet = getShort(); // number in this packet
        int seq = getShort(); // 0xffff marks the last packet

        debug("extended exporter status response: " + Integer.toHexString(id) + ", total: " + num_total + ", packets: " + num_packet + ", sequence #: " + Integer.toHexString(seq));
        for (int i = 0; m_inStream != null && i < num_packet; i++) {
            int type = getByte();
            int accept = getByte();
            InetAddress exporter = null;
            if (type == 4) {
                // For an unknown address type the sixteen address bytes are still consumed as
                // eight 16-bit groups, so the following fields line up; the exporter is then
                // recorded as 0.0.0.0.
                exporter = getIPv4();
            } else if (type == 6) {
                exporter = getIPv6();
            } else {
                // unknown address type: consume the address and log it
                String IP = "";

                for (int h = 0; h < 8; h++) {
                    int c = getShort();
                    if (c < 0) {
                        c += 4096;
                    }
                    IP += Integer.toHexString(c) + ":";
                }
                logMsg(Level.WARNING, "Bad Exporter: " + IP + " with type " + type);
            }
            short ver = (short) getShort();
            Date first_seen = getTimeStamp();
            Date last_seen = getTimeStamp();
            int reports = getInt();
            int flows = getInt();
            int iface = getInt();
            getByte(); // receive or send
            getByte(); // community
            getLong(); // domainid
            getInt(); // flags
            getInt(); // reserved
            getInt(); // reserved
            String tag = getString();

            if (m_exporters != null) {
                if (exporter == null) {
                    try {
                        exporter = InetAddress.getByName("0.0.0.0");
                    } catch (UnknownHostException e) {
                    }
                }
                if (exporter != null) {
                    m_exporters.addExporter(type, accept, exporter, ver, first_seen, last_seen, reports, flows, iface, tag);
                    // A record with reports for the exporter selected in the config window
                    // triggers a status update there.
                    if(reports > 0 && m_reg.getConfigWindow() != null &&
                       m_reg.getConfigWindow().currentExporter.equalsIgnoreCase(exporter.getHostAddress())) {
                        m_reg.getConfigWindow().showStatusUpdate(1, "", exporter.getHostAddress());
                    }
                }
            }

        }

        // After the last packet the exporter list is marked complete and the config window is
        // refreshed.
        if (m_inStream != null && seq == 65535 && m_exporters != null) {
            m_exporters.setCompleted(true);
            if (m_reg != null && m_reg.getConfigWindow() != null) {
                m_reg.getConfigWindow().updateConfigValues(true);
            }
        }
    }

    private void sendGetServerIPAddresses0() {
        sendHeader(4, COM_SERVER_IP_REQUEST, (short) FLAG_EMPTY, m_vers);
        server_ip_id = m_r.nextInt();
        sendInt(server_ip_id);
    }

    public synchronized void sendGetServerIPAddresses() {
        sendGetServerIPAddresses0();
        doFlush();
    }

    /**
     * Each server address entry is 20 bytes: byte 0 is the type, and the address starts at byte 4.
     * The raw entries are kept alongside the text so the original bytes can be reused later.
     */
    public synchronized void receiveServerIPAddresses() {
        Configuration cnf = m_reg.getConfigWindow().getConf();
        getInt(); // id
        int numIP = getShort();
        int prefIndex = getShort();
        getInt(); // ipv6 index;
        getInt(); // flags

        Vector<String> serverList = new Vector<String>();
        Vector<byte[]> originalList = new Vector<byte[]>(); // we need to keep bytes as is for type information

        int type, c;
        for (int i = 0; i < numIP; i++) {
            byte[] line = getNBytes(20);
            originalList.add(line);
            type = line[0];
            String serverString = "";
            if (type == 4) {
                c = line[4];
                if (c < 0) {
                    c += 256;
                }
                serverString = "" + c;
                for (int j = 5; j < 8; j++) {
                    c = line[j];
                    if (c < 0) {
                        c += 256;
                    }
                    serverString += "." + c;
                }
            } else {
                byte[] substring = new byte[16];
                for (int j = 0; j < 16; j++) {
                    substring[j] = line[j + 4];
                }
                try {
                    InetAddress addr = InetAddress.getByAddress(substring);
                    serverString = addr.getHostAddress();
                } catch (UnknownHostException e) {
                    serverString = "";
                }
            }
            serverList.add(serverString);
        }
        // The config's list is replaced in this order (clear, preferred index, text list, raw
        // bytes) and then pushed to the config window.
        cnf.clearIPList();
        cnf.selectServerIP(prefIndex);
        cnf.setIPList(serverList);
        cnf.setOriginalBytes(originalList);
        m_reg.getConfigWindow().updateServerList(cnf);
    }

    /**
     * Body length 30 + n + 5 for an n-byte tag: 4 id, 1 type, 1 storage version, 16 address, 2
     * version, 4 interface and 2 action make 30, and sendString adds a 4-byte length, the bytes
     * and a NUL. The tag must not be null.
     */
    public synchronized void sendSetExporterOptions(int type, InetAddress exporter, short version, int iface, short action, String tag) {
        sendHeader(30 + tag.getBytes().length + 5, COM_EXPORTER_SET_OPTIONS, (short) FLAG_EMPTY, m_vers);
        exporter_id = m_r.nextInt();
        sendInt(exporter_id);
        sendByte((byte) type);
        sendByte((byte) 3); // storage manager version
        sendIPv6(exporter);
        sendShort(version);
        sendInt(iface);
        sendShort(action);
        sendString(tag);

        doFlush();
    }
    // allow set of exporter's snmpv scheme

    public synchronized void sendSetExporterAdditionalParameters(int type, InetAddress exporter, short version, short rate, byte[] payload, String community) {
        // The fixed part is 70 bytes: 4 id, 2 type and version bytes, 16 address, 2 version, 4
        // interface, a 6-byte fixed sequence, 2 rate, three 4-byte reserved fields, 2 zero bytes
        // and 20 payload bytes. The community string adds its length plus 5. The payload must hold
        // at least 20 bytes, and the community must not be null.
        sendHeader(70 + community.getBytes().length + 5, COM_EXPORTER_SET_PARAMS, (short) FLAG_EMPTY, m_vers);
        exporter_id = m_r.nextInt();
        sendInt(exporter_id);
        sendByte((byte) type);
        sendByte((byte) 3); // storage manager version
        sendIPv6(exporter);
        sendShort(version);
        sendInt(0); // interface number
        sendByte((byte) 0xde);
        sendByte((byte) 0xca);
        sendByte((byte) 0xfb);
        sendByte((byte) 0xad);
        sendByte((byte) 0xde);
        sendByte((byte) 0xca);
        sendShort(rate);
        sendInt(0); // reserved for masked/unmasked accel
        sendInt(0); // reserved for block size
        sendInt(0); // flags
        // snmp dest address
        sendShort((short) 0);
        for (int i = 0; i < 20; i++) {
            sendByte(payload[i]);
        }
        // snmp community
        sendString(community);


        doFlush();
    }

    /**
     * The interface is read here as 16 bits. The value passed as the second rate is -1, following
     * the comment below, and it marks that rate as empty.
     */
    public synchronized void receiveSetExporterParamsReply() {
        getInt();
        int type = getByte();
        getByte(); // storagemanager version
        InetAddress exporter;
        if (type == 4) {
            exporter = getIPv4();
        } else {
            exporter = getIPv6();
        }
        int version = getShort();
        int iface = getShort();
        // Flags
        getByte();
        getByte();
        getByte();
        getByte();
        getByte();
        getByte();
        getByte();
        getByte();
        // rate
        int rate = getShort();
        // masked/unmasked accelerated
        getInt();
        // block size
        getInt();
        // reserved
        getInt();
        getShort(); // no need for this
        int dest_type = getByte();
        getByte(); // don't need flags for this either
        // dest snmp port
        getShort();
        InetAddress dest_addr;
        if (dest_type == 4) {
            dest_addr = getIPv4();
        } else {
            dest_addr = getIPv6();
        }
        String community = getString();
        // now update the exporter list
        if (m_exporters != null) {
            m_exporters.updateExporterCommunityString(exporter, (short) version, iface, community);
            if (dest_addr != null) {
                String destString = dest_addr.getHostAddress();
                if (!destString.equalsIgnoreCase("0.0.0.0")
                        && !destString.equalsIgnoreCase("0:0:0:0:0:0:0:0")) {
                    m_exporters.updateExporterDestination(exporter, (short) version, iface, dest_addr);
                }
            }
            // negative 1 if it was empty
            m_exporters.updateExporterRates(exporter, (short) version, iface, (short) rate, -1);
        }
    }

    private void sendGetExporterInterfaces0() {
        sendHeader(4, COM_EXPORTER_GET_INTERFACES, (short) FLAG_EMPTY, m_vers);
        interface_id = m_r.nextInt();
        logMsg(Level.FINER, "Exporter Interface Request (" + Integer.toHexString(interface_id) + ")");
        sendInt(interface_id);
    }

    public synchronized void sendGetExporterInterfaces() {
        sendGetExporterInterfaces0();
        doFlush();
    }
    // get the storagemanager detail information for an individual exporter/interface

    public synchronized void sendGetExporterDetails(int type, InetAddress exporter, short version, int iface) {
        // structure of the command
        // request ID
        // address type, storage manager version (fixed 3)
        // exporter IPv4 or IPv6
        // interface
        // flags 0xfbaddecafbad
        sendHeader(34, COM_EXPORTER_GET_DETAILS, (short) FLAG_EMPTY, m_vers);
        int exporter_option_id = m_r.nextInt();
        logMsg(Level.FINER, "Exporter Option Request (" + Integer.toHexString(exporter_option_id) + ")");
        sendInt(exporter_option_id);
        sendByte((byte) type);
        sendByte((byte) 3);
        sendIPv6(exporter);
        sendShort(version);
        sendInt(iface);
        // required flags
        sendByte((byte) 0xfb);
        sendByte((byte) 0xad);
        sendByte((byte) 0xde);
        sendByte((byte) 0xca);
        sendByte((byte) 0xfb);
        sendByte((byte) 0xad);
        doFlush();
    }

    /**
     * The interface width follows the storage-manager version as in the detail reply. A tag string
     * follows only for the delete and set-tag actions; other actions end the body there.
     */
    public synchronized void receiveExporterSetConfirmation() {
        getInt();
        int type = getByte();
        int storageMgrVers = getByte();
        InetAddress exporter;
        if (type == 4) {
            exporter = getIPv4();
        } else {
            exporter = getIPv6();
        }
        int version = getShort();
        int iface = 0;
        switch (storageMgrVers) {
            case 0:
            case 2:
                iface = getShort();
                break;
            case 3:
                iface = getInt();
                break;
            default:
                //ignore unhandled
                break;
        }

        short action = (short) getShort();
        if (action == EXPORTER_DELETE || action == EXPORTER_SET_TAG) {
            String tag = getString();
            if (m_exporters != null) {
                m_exporters.updateExporter(exporter, (short) version, iface, action, tag);
            }
        }
    }

    private void sendGetDBStatistics0() {
        dbstats_id = m_r.nextInt();
        sendHeader(4, COM_DB_STATS_REQUEST, (short) FLAG_EMPTY, m_vers);
        sendInt(dbstats_id);
    }

    public synchronized void sendGetDBStatistics() {
        sendGetDBStatistics0();
        doFlush();

        logMsg(Level.FINER, "DBStats request(" + Integer.toHexString(stats_id) + ")");
    }

    /**
     * The body is 44 bytes: id, maximum records, current records, history span, in-memory span and
     * 12 reserved bytes. The values are applied only when the id matches the last DB-statistics
     * request.
     */
    public synchronized void receiveDBStatistics() {
        int id = getInt(); 			// 4

        long max_records = getLong();	// 8
        long curr_records = getLong();	// 8
        long history = getLong();		// 8
        int history_in_mem = getInt();	// 4

        // reserved is currently 12 bytes
        for (int i = 0; i < 12; i++) {
            getByte();
        }
        if (dbstats_id == id) {
            Configuration c = m_reg.getConfigWindow().getConf();
            c.setDbMaxSize(max_records);
            c.setDbCurrentSize(curr_records);
            c.setDbTimeSpan(history);
            c.setTimeinMem(history_in_mem);
            m_reg.getConfigWindow().updateConfigValues(true);
            if (m_status != null) {
                // The "0 minutes" span text from the config selects the empty-database message; a
                // non-positive in-memory value selects the all-in-memory message.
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
     * A packet with sequence 0 starts a fresh list. A list already marked complete is also cleared
     * when this packet has sequence 0 or -1, so a reply that is a single final packet replaces the
     * old sessions instead of adding to them.
     */
    public synchronized void receiveTopSessions() {
        int id = getInt();	// flows id
        int num = getShort(); // number in this packet
        int seq = getInt(); // sequence

        if (session_id == id && m_sessions != null && seq == 0) {
            m_sessions.clearSessions();
        }
        if (session_id == id && m_sessions != null && m_sessions.m_completed == true
                && (seq == 0 || seq == -1)) {
            m_sessions.clearSessions();
        }

        for (int i = 0; i < num; i++) {
            // top-level information
            byte type = getByte();
            int proto = getByte();

            // host information
            InetAddress exporter = null;
            InetAddress client = null;
            InetAddress server = null;
            // The type byte gives the address family of each address: 0x10 makes the server IPv6,
            // 0x20 the client and 0x40 the exporter, so 0x31 means IPv4 exporter, IPv6 client and
            // IPv6 server. Codes 0x01 and 0x04 mean all IPv4, 0x06 means all IPv6, and unknown
            // codes are read as all IPv4.
            switch (type) {
                case 0x01:
                case 0x04:
                    exporter = getIPv4();
                    client = getIPv4();
                    server = getIPv4();
                    break;
                case 0x11:
                    exporter = getIPv4();
                    client = getIPv4();
                    server = getIPv6();
                    break;
                case 0x21:
                    exporter = getIPv4();
                    client = getIPv6();
                    server = getIPv4();
                    break;
                case 0x31:
                    exporter = getIPv4();
                    client = getIPv6();
                    server = getIPv6();
                    break;
                case 0x41:
                    exporter = getIPv6();
                    client = getIPv4();
                    server = getIPv4();
                    break;
                case 0x51:
                    exporter = getIPv6();
                    client = getIPv4();
                    server = getIPv6();
                    break;
                case 0x61:
                    exporter = getIPv6();
                    client = getIPv6();
                    server = getIPv4();
                    break;
                case 0x06:
                case 0x71:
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
            int client_port = getShort();
            int server_port = getShort();

            int recordVersion = getByte();
            short version = (short) getByte();
            getShort(); // flags -- ignore for now

            // flow information
            Date start = getTimeStamp();
            Date last = getTimeStamp();

            int client_pkts = getInt();
            int server_pkts = getInt();

            long client_bytes = getLong();
            long server_bytes = getLong();

            int inface = 0;
            int outface = 0;
            int vlan_in = 0;
            int vlan_out = 0;

            // Every record version has a 22-byte trailer: versions 0 and 2 hold 16-bit interfaces,
            // a 4-byte encapsulation field, VLANs and 10 reserved bytes; version 3 holds 32-bit
            // interfaces, VLANs, encapsulation and 6 reserved bytes; other versions skip 22 bytes,
            // so the next record stays aligned.
            switch (recordVersion) {
                case 0x00:
                case 0x02: {
                    inface = getShort();
                    outface = getShort();
                    getInt(); // encapsulation for client/server
                    vlan_in = getShort();
                    vlan_out = getShort();
                    for (int j = 0; j < 10; j++) {
                        getByte(); // reserved for future use
                    }
                }
                break;
                case 0x03: {
                    inface = getInt();
                    outface = getInt();

                    vlan_in = getShort();
                    vlan_out = getShort();

                    getInt(); // encapsulation for client/server

                    for (int j = 0; j < 6; j++) {
                        getByte(); // reserved for future
                    }
                }
                break;
                default:
                    for (int j = 0; j < 22; j++) {
                        getByte(); // reserved en masse
                    }
                    break;
            }

            SessionData s = new SessionData(exporter, client, client_port, vlan_in,
                    server, server_port, vlan_out,
                    proto, client_pkts, client_bytes, server_pkts, server_bytes, start, last,
                    inface, outface, version);

            // Flags sessions that started before, or were last seen after, the range of the most
            // recent query.
            if (lastStart != null && start.before(lastStart)) {
                s.setOverlapStart(true);
            }
            if (lastEnd != null && last.after(lastEnd)) {
                s.setOverlapEnd(true);
            }

            // Records from a reply whose id is not the current session id are fully read but not
            // stored.
            if (m_sessions != null && session_id == id) {
                m_sessions.addSession(s);
            }
        }

        // On the last packet the list is marked complete and its vector is handed to the current
        // filter.
        if (session_id == id && seq == -1 && m_sessions != null) {
            m_sessions.setCompleted(true);
            m_reg.getFilterManager().getCurrentFilter().setSessionList(m_sessions.getSessionVector());
        }
    }
    private NSVlanList m_vlans;
    private NSGraph m_vlanStackGraph;
    private NSGraph m_vlanPieGraph;

    /**
     * Each record is 40 bytes: VLAN, reserved, byte count, percentage, packets, sessions, three
     * color bytes, then 5 reserved bytes. A final packet that holds every record (a reply in one
     * packet) also clears the table first.
     */
    public synchronized void receiveVlanList() {
        int id = getInt();
        int num_records = getShort();
        int num_total = getInt();
        int seq = getInt(); // 0 == first, -1 == last

        if (vlan_id == id && seq == 0 && m_vlans != null) {
            m_vlans.clearTable();
        }
        if (vlan_id == id && m_vlans != null && seq == -1 && num_records == num_total) {
            m_vlans.clearTable();
        }

        for (int i = 0; i < num_records; i++) {
            short vlan = (short) getShort();
            getShort(); // reserved
            long numBytes = getLong();
            int percent = getInt();
            long totalPackets = getLong();
            long totalSessions = getLong();
            int R = getColor();
            int G = getColor();
            int B = getColor();

            getByte(); // reserved for future
            getInt(); // reserved for future

            VlanData data = new VlanData(vlan, numBytes, percent, totalPackets, totalSessions);
            data.setColor(R, G, B);

            if (vlan_id == id && m_vlans != null) {
                m_vlans.addVlanNumber(data);
            }
        }

        if (vlan_id == id && seq == -1 && m_vlans != null) {
            logMsg(Level.FINER, m_vlans.getNum() + " VLAN Received (" + Integer.toHexString(vlan_id) + ")");
            m_reg.getFilterManager().getCurrentFilter().setVlanList(m_vlans.getVlanVector());
        }
    }

    /**
     * Each record is 86 bytes: type, reserved, a 16-byte address, total bytes, percentage, six
     * 8-byte counters, three color bytes and 5 reserved bytes. Hosts whose 64-bit total reads as
     * negative are not added.
     */
    public synchronized void receiveHostList() {
        int id = getInt();
        int num_records = getShort();
        int num_total = getInt();
        int seq = getInt(); // 0 == first, -1 == last

        if (host_id == id && seq == 0 && m_hosts != null) {
            m_hosts.clearHosts();
        }
        if (host_id == id && m_hosts != null && seq == -1 && num_records == num_total) {
            m_hosts.clearHosts();
        }

        for (int i = 0; i < num_records; i++) {
            int type = getByte(); // either 4 or 6
            getByte(); // reserved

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
            int R = getColor();
            int G = getColor();
            int B = getColor();

            getByte();
            getInt();

            HostUsageData data = new HostUsageData(type, ip, total_bytes,
                    percentage, bytes_recv, bytes_sent, bytes_client, bytes_server,
                    packets, flows);
            data.setColor(R, G, B);

            if (host_id == id && m_hosts != null && data.getTotalBytes() >= 0) {
                m_hosts.addHost(data);
            }
        }

        if (host_id == id && seq == -1 && m_hosts != null) {
            m_reg.getFilterManager().getCurrentFilter().setHostList(m_hosts.getHostVector());
        }
    }

    /**
     * Each record is 40 bytes, laid out like a VLAN record but starting with protocol, reserved
     * byte and port. Only records with a positive byte count are kept.
     */
    public synchronized void receiveProtocolList() {
        int id = getInt(); // request id
        int num_records = getShort(); // number of returned records
        int total_records = getInt(); // total number of records
        int seq = getInt(); // 0 == first, -1 == last

        if (protocol_id == id && seq == 0 && m_protocols != null) {
            m_protocols.clearList();
        }
        if (protocol_id == id && m_protocols != null && seq == -1 && num_records == total_records) {
            m_protocols.clearList();
        }
        for (int i = 0; i < num_records; i++) {
            int proto = getByte();
            // The protocol byte comes back signed from getByte; adding 0x100 makes it unsigned, so
            // 0x84 read as -124 becomes 132.
            if (proto < 0) {
                proto += 0x100;
            }

            getByte(); // reserved

            int port = getShort();
            long bytes = getLong();
            int percentage = getInt();
            long packets = getLong();
            long flows = getLong();

            int R = getColor();
            int G = getColor();
            int B = getColor();

            getByte();
            getInt();

            ProtocolDistributionData data = new ProtocolDistributionData(proto, port, bytes, percentage, packets, flows);
            data.setColor(R, G, B);
            if (protocol_id == id && m_protocols != null && data.getTotalBytes() > 0) {
                m_protocols.addProtocolData(data);
            }
        }

        if (protocol_id == id && seq == -1 && m_protocols != null) {
            m_reg.getFilterManager().getCurrentFilter().setPortList(m_protocols.getProtocolVector());
        }
    }

    /**
     * Body of 8 bytes: 4 id, 2 port, 1 protocol, 1 padding. The id is not stored because
     * receiveService does not check it.
     */
    public synchronized void sendServiceResolve(int port, int protocol) {
        sendHeader(4 + 2 + 1 + 1, COM_SERVICE_RESOLVE, (short) FLAG_EMPTY, m_vers);
        sendInt(m_r.nextInt());
        sendShort(((short) port));
        sendByte(((byte) protocol));
        sendByte((byte) 0);
        doFlush();
    }

    /**
     * Stores the resolved name in upper case, then refreshes the protocol and session views so
     * they show the new name.
     */
    public synchronized void receiveService() {
        getInt(); // id
        int port = getShort();
        int proto = getByte();
        if (proto < 0) {
            proto += 0x100;
        }
        getByte();
        String name = getString();
        if (m_sr != null) {
            m_sr.addService(port, proto, name.toUpperCase());
        }
        if (m_protocols != null) {
            m_protocols.refresh();
        }
        if (m_sessions != null) {
            m_sessions.refresh();
        }
    }

    /**
     * Raw pixels take 3 bytes each. A new image is made for the first chunk, or for a final chunk
     * when none exists yet. Pixels fill rows left to right: with width 4, the pixel after x=3
     * moves to x=0 of the next row, and y wraps modulo the height.
     */
    public synchronized void receiveImage(NSGraph graph, graphState s) {
        int id = getInt(); // image id
        int w = getShort(); // image width
        int h = getShort(); // image height
        int seq = getInt(); // sequence number (0 == first, -1 == last)
        int size = getInt(); // size of this data

        reportMsg("ID:" + id + " " + w + "x" + h + " seq: " + seq + " size: " + size);

        if ((s.id == id && seq == 0) || (s.id == id && seq == -1 && s.img == null)) {
            s.x = 0;
            s.y = 0;
            s.img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }

        if (s.id == id) {
            for (int i = 0; i < (size / 3); i++) {
                s.img.setRGB(s.x, s.y, getRGBPixel());
                s.x = (s.x + 1) % w;
                if (s.x == 0) {
                    s.y = (s.y + 1) % h;
                }
            }
        } else {
            // Chunks for another request are read pixel by pixel and dropped so the stream stays
            // aligned.
            for (int i = 0; i < (size / 3); i++) {
                getRGBPixel();
            }
        }

        // The state is marked done only when a view is registered; updateProgress installs only
        // done images.
        if (s.id == id && seq == -1 && graph != null) {
            s.done = true;
        }
    }

    /**
     * The reply id chooses the target: the on-screen state, the print state for this command, or a
     * new throwaway state with id -1, whose pixels are read and dropped.
     */
    private synchronized void receiveImageRLE(NSGraph graph, graphState assumedState, int cmd) {
        int id = getInt(); // image ID
        int w = getShort(); // image width
        int h = getShort(); // image height
        int seq = getInt(); // sequence num
        int size = getInt(); // size this data

        // Pick the graph state this image belongs to: the live one, one of the print
        // states, or a throwaway state whose data is just consumed.
        boolean forPrinting;
        graphState s;
        if (assumedState != null && id == assumedState.id) {
            s = assumedState;
            forPrinting = false;
        } else if (cmd == COM_STACKED_HOST_REPLY && id == hoststack_printGraphState.id) {
            s = hoststack_printGraphState;
            forPrinting = true;
        } else if (cmd == COM_STACKED_PROTO_REPLY && id == portstack_printGraphState.id) {
            s = portstack_printGraphState;
            forPrinting = true;
        } else if (cmd == COM_STACKED_VLAN_REPLY && id == vlanstack_printGraphState.id) {
            s = vlanstack_printGraphState;
            forPrinting = true;
        } else if (cmd == COM_PIE_HOSTS_REPLY && id == hostpie_printGraphState.id) {
            s = hostpie_printGraphState;
            forPrinting = true;
        } else if (cmd == COM_PIE_PROTO_REPLY && id == portpie_printGraphState.id) {
            s = portpie_printGraphState;
            forPrinting = true;
        } else if (cmd == COM_PIE_VLAN_REPLY && id == vlanpie_printGraphState.id) {
            s = vlanpie_printGraphState;
            forPrinting = true;
        } else {
            s = new graphState();
            forPrinting = false;
        }

        if ((s.id == id && seq == 0)
                || (s.id == id && seq == -1 && s.img == null)) {
            s.x = 0;
            s.y = 0;
            s.img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

            // The first chunk starts with its own 16-bit width and height; those 4 bytes are
            // counted in size, hence the subtraction. A size that differs from the header ends the
            // connection.
            int imgw = getShort(); // image width

            int imgh = getShort(); // image height

            size -= 4;
            if ((imgw != w) || (imgh != h)) {
                reportMsg("Image reported size differes from server reported size!");
                stopConnection();
            }
        }

        if (s != null && s.id == id) {
            // Each run is 4 bytes, a count and an RGB pixel, painting count pixels in a row: count
            // 5 paints five positions, and count 0 paints none.
            for (int i = 0; i < (size / 4); i++) {
                int count = getRLECount();
                int pixel = getRGBPixel();

                for (int j = 0; j < count; j++) {
                    if (s.img != null) {
                        s.img.setRGB(s.x, s.y, pixel);

                        s.x = (s.x + 1) % w;
                        if (s.x == 0) {
                            s.y = (s.y + 1) % h;
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < (size / 4); i++) {
                getRLECount();
                getRGBPixel();
            }
        }

        // Print states are marked done even without a registered view, and their latch is lowered
        // so waiting print getters continue.
        if (s != null && s.id == id && (seq == -1)) {
            if (graph != null || forPrinting) {
                s.done = true;
                if (forPrinting) {
                    onStackPrintGraphDone(s);
                }
            }
        }
    }

    /**
     * Reads the id and message, resets the progress bar, logs the code and opens an error popup
     * for it.
     */
    public synchronized void receiveError(short cmd) {
        int id = getInt();
        String err = getString();
        if (m_status != null) {
            m_status.getProgressBar().setValue(0);
        }
        logMsg(Level.FINER, "Error code " + Integer.toHexString(cmd) + ":  (" + err + ")");
        reportErr(err, cmd, id, true);
    }

    /**
     * Must be called before the print query is sent, because reset sets each print state's id back
     * to -1. Any thread still waiting on an old latch is released, and new latches with a count of
     * one are installed.
     */
    public void prepareForPrinting() {
        // Prepare ids for receiving graphs for printing
        hoststack_printGraphState.reset();
        vlanstack_printGraphState.reset();
        portstack_printGraphState.reset();
        if (hoststack_printLatch != null && hoststack_printLatch.getCount() > 0) {
            hoststack_printLatch.countDown();
        }
        if (vlanstack_printLatch != null && vlanstack_printLatch.getCount() > 0) {
            vlanstack_printLatch.countDown();
        }
        if (portstack_printLatch != null && portstack_printLatch.getCount() > 0) {
            portstack_printLatch.countDown();
        }
        hoststack_printLatch = new CountDownLatch(1);
        vlanstack_printLatch = new CountDownLatch(1);
        portstack_printLatch = new CountDownLatch(1);

        hostpie_printGraphState.reset();
        vlanpie_printGraphState.reset();
        portpie_printGraphState.reset();
        if (hostpie_printLatch != null && hostpie_printLatch.getCount() > 0) {
            hostpie_printLatch.countDown();
        }
        if (vlanpie_printLatch != null && vlanpie_printLatch.getCount() > 0) {
            vlanpie_printLatch.countDown();
        }
        if (portpie_printLatch != null && portpie_printLatch.getCount() > 0) {
            portpie_printLatch.countDown();
        }
        hostpie_printLatch = new CountDownLatch(1);
        vlanpie_printLatch = new CountDownLatch(1);
        portpie_printLatch = new CountDownLatch(1);
    }

    /**
     * Finds the latch by comparing object identity with each print state; pie states are handled
     * here too.
     */
    void onStackPrintGraphDone(graphState state) {
        if (state != null && state == hoststack_printGraphState) {
            hoststack_printGraphState.done = true;
            if (hoststack_printLatch != null && hoststack_printLatch.getCount() > 0) {
                hoststack_printLatch.countDown();
            }
        } else if (state != null && state == portstack_printGraphState) {
            portstack_printGraphState.done = true;
            if (portstack_printLatch != null && portstack_printLatch.getCount() > 0) {
                portstack_printLatch.countDown();
            }
        } else if (state != null && state == vlanstack_printGraphState) {
            vlanstack_printGraphState.done = true;
            if (vlanstack_printLatch != null && vlanstack_printLatch.getCount() > 0) {
                vlanstack_printLatch.countDown();
            }
        } else if (state != null && state == hostpie_printGraphState) {
            hostpie_printGraphState.done = true;
            if (hostpie_printLatch != null && hostpie_printLatch.getCount() > 0) {
                hostpie_printLatch.countDown();
            }
        } else if (state != null && state == portpie_printGraphState) {
            portpie_printGraphState.done = true;
            if (portpie_printLatch != null && portpie_printLatch.getCount() > 0) {
                portpie_printLatch.countDown();
            }
        } else if (state != null && state == vlanpie_printGraphState) {
            vlanpie_printGraphState.done = true;
            if (vlanpie_printLatch != null && vlanpie_printLatch.getCount() > 0) {
                vlanpie_printLatch.countDown();
            }
        }
    }
        /****************************************************/
    /****  scaled statistics request 					   *****/
    /****************************************************/

    public synchronized int sendStatisticsRequestScaled(InetAddress exporter,
            byte direction,
            short vers,
            byte flags,
            byte type,
            Date start,
            Date end,
            Dimension pstack,
            Dimension hstack,
            short maxhosts,
            Dimension hpie,
            short maxports,
            Dimension ppie,
            int exporter_interface,
            String query,
            short scale_units,
            int scale_value,
            boolean forPrinting) {
        // A null query is sent as a 4-byte zero length; otherwise the string takes its byte count
        // plus 5. The fixed part of the body is exactly 100 bytes.
        int qlen = (query == null ? 4 : query.getBytes().length + 5);

        sendHeader(100 + qlen, COM_QUERY_STATS_REQ_SCALED, FLAG_RLE, m_vers);

        int sid = m_r.nextInt();
        if (forPrinting) {
            // don't adjust normal ids
            hoststack_printGraphState.id = sid;
            vlanstack_printGraphState.id = sid;
            portstack_printGraphState.id = sid;

            hostpie_printGraphState.id = sid;
            vlanpie_printGraphState.id = sid;
            portpie_printGraphState.id = sid;
        } else {
            // connect request id for all items
            session_id = sid;
            host_id = sid;
            protocol_id = sid;

            portstack_state.id = sid;
            hoststack_state.id = sid;
            hostpie_state.id = sid;
            portpie_state.id = sid;
            vlan_id = sid;
            vlanpie_state.id = sid;
            vlanstack_state.id = sid;
        }

        sendInt(sid);

        // flags now have the view set first
        direction += 128;
        sendByte(direction);

        sendByte((byte) vers);
        sendByte(flags);
        sendByte(type);
        sendIPv6(exporter);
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
        sendShort((short) 0); // ppie scaled width

        sendShort(scale_units);
        sendInt(scale_value);

        sendInt(exporter_interface);

        // start trailer block
        short additional = 24;

        if (!forPrinting) {
            additional += 2 * 16;
        }
        sendShort(additional);
        sendShort((short) hstack.width);// hstack graph vertex-table
        sendShort((short) hstack.height);
        sendShort((short) hpie.width);	// hosts pie vertex table
        sendShort((short) hpie.height);
        sendShort(maxhosts);

        // colors for graphs
        for (int i = 0; i < 2; i++) {
            // top 2 protos
            sendByte((byte) 0xc0);
            sendByte((byte) 0xff);
            sendByte((byte) 0xee);
        }

        // remaining
        sendByte((byte) 0xc0);
        sendByte((byte) 0xff);

        // query
        sendString(query);

        // The status view turns busy only for on-screen queries, so printing does not affect it.
        doFlush();

        logMsg(Level.FINER, "Query Started (" + Integer.toHexString(sid) + ")");
        if (!forPrinting && m_status != null) {
            m_status.setStatus(NSQueryStatus.BUSY);
        }

        return sid;
    }

    public int getNextInt() {
        return m_r.nextInt();
    }

    /**
     * The body is id, percentage scaled by 1000, and a record count: 97500 means 97. Values up to
     * 96 move the bar directly. At 100 or more each done on-screen image goes to its view and
     * filter and is then cleared, while the bar steps to 97, 99 and 100.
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

        int done = percent / 1000;


        // Status for any id other than the current query is read and ignored.
        if (id == session_id) {
            if (done <= 96) {
                m_status.updateProgressBar(done);
            }

            NSFilterManager filterMan = m_reg.getFilterManager();
            boolean filter = true;
            if (filterMan == null) {
                filter = false;
            }

            // The host list, VLAN list and protocol list must be registered here, and the filter
            // manager too when port images are done, because these are used without a null check.
            if (done >= 100) {
                if (hoststack_state.done) {
                    if (m_hostStackGraph != null && hoststack_state.img != null) {
                        m_hostStackGraph.setImage(hoststack_state.img, hoststack_state.img.getWidth(),
                                hoststack_state.img.getHeight());
                        if (filter) {
                            filterMan.getCurrentFilter().setHostStackImage(hoststack_state.img,
                                    hoststack_state.img.getWidth(),
                                    hoststack_state.img.getHeight());
                        }
                    }
                    // Cleared even when no view is registered, so an image is never installed
                    // twice; the print getters then fall back to null.
                    hoststack_state.img = null;
                }

                if (hostpie_state.done) {
                    if (m_hostPieGraph != null && hostpie_state.img != null) {
                        m_hostPieGraph.setImage(hostpie_state.img, hostpie_state.img.getWidth(),
                                hostpie_state.img.getHeight());
                        if (filter) {
                            filterMan.getCurrentFilter().setHostPieImage(hostpie_state.img,
                                    hostpie_state.img.getWidth(),
                                    hostpie_state.img.getHeight());

                        }
                    }
                    hostpie_state.img = null;
                }
                // hosts are done
                m_hosts.setCompleted(true);

                if (vlanstack_state.done) {
                    if (m_vlanStackGraph != null && vlanstack_state.img != null) {
                        m_vlanStackGraph.setImage(vlanstack_state.img, vlanstack_state.img.getWidth(),
                                vlanstack_state.img.getHeight());
                        if (filter) {
                            filterMan.getCurrentFilter().setVlanStackImage(vlanstack_state.img,
                                    vlanstack_state.img.getWidth(),
                                    vlanstack_state.img.getHeight());
                        }
                    }
                    vlanstack_state.img = null;
                }
                // vlan list done
                m_vlans.setCompleted(true);
                if (vlanpie_state.done) {
                    if (m_vlanPieGraph != null && vlanpie_state.img != null) {
                        m_vlanPieGraph.setImage(vlanpie_state.img, vlanpie_state.img.getWidth(),
                                vlanpie_state.img.getHeight());
                        if (filter) {
                            filterMan.getCurrentFilter().setVlanPieImage(vlanpie_state.img,
                                    vlanpie_state.img.getWidth(), vlanpie_state.img.getHeight());
                        }
                    }
                    vlanpie_state.img = null;
                }

                m_status.updateProgressBar(97);

                if (portstack_state.done) {
                    if (m_portStackGraph != null && portstack_state.img != null) {
                        m_portStackGraph.setImage(portstack_state.img, portstack_state.img.getWidth(),
                                portstack_state.img.getHeight());
                        filterMan.getCurrentFilter().setPortStackImage(portstack_state.img,
                                portstack_state.img.getWidth(),
                                portstack_state.img.getHeight());
                    }
                    portstack_state.img = null;
                }

                m_status.updateProgressBar(99);

                if (portpie_state.done) {
                    if (m_portPieGraph != null && portpie_state.img != null) {
                        m_portPieGraph.setImage(portpie_state.img, portpie_state.img.getWidth(),
                                portpie_state.img.getHeight());

                        filterMan.getCurrentFilter().setPortPieImage(portpie_state.img,
                                portpie_state.img.getWidth(),
                                portpie_state.img.getHeight());
                    }
                    portpie_state.img = null;
                }
                if (filter) {
                    filterMan.getCurrentFilter().setSavedViews(true);
                }

                m_protocols.setCompleted(true);
                m_status.updateProgressBar(100);

                logMsg(Level.FINER, "Query Completed (" + Integer.toHexString(session_id) + ")");
                m_status.setStatus(NSQueryStatus.READY);

                m_reg.getMain().restartAutoTimer();
            }

            // The record count and traffic text are updated on every status message for the
            // current query, not only at completion.
            String traffic = m_reg.getFilterManager().getCurrentFilter().getTotalByteString();
            m_status.setRecordsInfo(records, traffic);
            if (filter) {
                filterMan.getCurrentFilter().setNumSessions(records);
            }
        }
    }

    public void setNeedToRebuildUI() {
        m_needToRebuildUI = true;
    }

    /**
     * The body is total, done and a state code; code 22 only updates the overlay text and returns.
     * Completion comes with code 33, or with done above 95 when no rebuild is pending. It then
     * reconnects and either rebuilds the UI or asks again for DB statistics, server statistics and
     * config 1.
     */
    public void getStartupUpdate() {
        int total = getInt();
        int done = getInt();
        int state = getShort();

        String msg = "";
        if (m_status != null) {
            setConnectionState(SessionComm.STATE_RESTARTING);
        }
        if (m_needToRebuildUI) {
            msg = new String(NSStrings.get("This Flows window is no longer useable.", "default", ""));
        }

        // 22: restoring sessions
        if (state == 22) {
            if (!m_needToRebuildUI) {
                msg = new String(NSStrings.get("Loading Sessions...", "default", "") + done + "/" + total);
            }
            if (m_parent != null && m_parent instanceof JFrame) {
                JFrame f = (JFrame) m_parent;
                if (f.getGlassPane() != null && f.getGlassPane() instanceof NSGlassPane) {
                    ((NSGlassPane) f.getGlassPane()).setText(msg);
                }
            }
            return;
        }

        // 11: restarting, 33: startup complete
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

        if (state == 33
                || (!m_needToRebuildUI && done > 95)) {
            String message = null;
            setConnectionState(SessionComm.STATE_CONNECTED);
            if (m_needToRebuildUI) {
                if (m_reg.getMain() != null) {
                    m_reg.getMain().rebuildUI();
                    m_needToRebuildUI = false;
                    message = "Server restart and rebuild complete";
                }
            } else {
                message = "Server restart complete";
                sendGetDBStatistics();

                sendServerStatisticsRequest();
                sendGetConfig1();
                if (m_status != null) {
                    m_status.setStatus(NSQueryStatus.READY);
                }
            }

            if (m_reg.getMain() != null) {
                m_reg.getMain().updatePanel();
            }

            if (message != null) {
                logMsg(Level.FINE, message);
            }
        }
    }

    /**
     * After the cancel is sent, clearAll resets every id to -1, so late chunks for the cancelled
     * query are read and dropped.
     */
    public synchronized void sendCancelQuery() {
        sendHeader(4, COM_QUERY_CANCEL, (short) FLAG_EMPTY, m_vers);
        sendInt(session_id);

        doFlush();

        logMsg(Level.FINER, "Query Cancelled (" + Integer.toHexString(session_id) + ")");
        if (m_status != null) {
            m_status.setStatus(NSQueryStatus.READY);
        }
        clearAll();
    }

    /**
     * A header with no body; the server decides when to restart.
     */
    public synchronized void sendServerRestart() {
        sendHeader(0, COM_SERVER_RESTART, (short) FLAG_EMPTY, (short) m_vers);

        doFlush();
        logMsg(Level.FINER, "Restarting " + m_reg.getString(2) + " server");
    }

    /**
     * Stores the new id in config1_id so receiveConfig1 and confAcceptedReceived can match the
     * reply; no flush here.
     */
    private void sendGetConfig10() {
        sendHeader(4, COM_CONFIG1_REQUEST, (short) FLAG_EMPTY, (short) m_vers);
        config1_id = m_r.nextInt();
        sendInt(config1_id);
    }

    public synchronized void sendGetConfig1() {
        sendGetConfig10();
        doFlush();
    }

    private void sendGetConfig20() {
        sendHeader(4, COM_CONFIG2_REQUEST, (short) FLAG_EMPTY, (short) m_vers);
        config2_id = m_r.nextInt();
        sendInt(config2_id);
    }

    public synchronized void sendGetConfig2() {
        sendGetConfig20();
        doFlush();
    }

    /**
     * The fixed part is 32 bytes: 4 id, two scheme bytes, 2 zero bytes and 24 color bytes. Each of
     * the two strings adds its length plus 5. Key and username must not be null.
     */
    public synchronized void sendSetConfig1(int port_scheme, int host_scheme, String key, String username) {
        sendHeader(32 + key.getBytes().length + username.getBytes().length + 10, COM_CONFIG1_SET, (short) FLAG_EMPTY, (short) m_vers);
        config1_id = m_r.nextInt();
        sendInt(config1_id);

        sendByte((byte) port_scheme);
        sendByte((byte) host_scheme);
        sendShort((short) 0);

        for (int i = 0; i < 8; i++) {
            sendByte((byte) 0xc0);
            sendByte((byte) 0xff);
            sendByte((byte) 0xee);
        }
        sendString(key);
        sendString(username);

        doFlush();
    }

    /**
     * The fixed part is 40 bytes: 4 id, threads and debug level, two ports, 6 fixed bytes, table
     * size, an 8-byte cache size, two 4-byte accelerator fields, interval and DB size. The path
     * string adds its length plus 5.
     */
    public synchronized void sendSetConfig2(int threads,
            short netflowPort,
            short sFlowPort,
            int table_size,
            long cache_size,
            short interval,
            short db_size,
            String db_path,
            Configuration.DebugLevel dl) {
        sendHeader(40 + db_path.getBytes().length + 5, COM_CONFIG2_SET, (short) FLAG_EMPTY, (short) m_vers);
        config2_id = m_r.nextInt();
        sendInt(config2_id);

        sendByte((byte) threads);
        sendByte((byte) dl.toNumber());

        sendShort(netflowPort);
        sendShort(sFlowPort);
        // fixed encapsulation mask
        byte[] unique_encapsulation = {(byte) 0xfb, (byte) 0xad, (byte) 0xde, (byte) 0xca, (byte) 0xfb, (byte) 0xad};
        for (byte encapsulation : unique_encapsulation) {
            sendByte(encapsulation);
        }
        sendInt(table_size);
        sendLong(cache_size);

        // accelerated solution options (unused)
        byte[] accel_solution_match = {(byte) 0xba, (byte) 0xdd, (byte) 0xec, (byte) 0xaf};
        // masked solution
        for (byte match : accel_solution_match) {
            sendByte(match);
        }
        // unmasked solution
        for (byte match : accel_solution_match) {
            sendByte(match);
        }

        sendShort(interval);
        sendShort(db_size);
        sendString(db_path);

        doFlush();
    }

    /**
     * License type 2 with "(Subscription)" in the user name is stored as 8 and treated as a
     * subscription. All values are applied only when the id matches the last config-1 request and
     * a config window exists.
     */
    public synchronized void receiveConfig1() {
        int id = getInt();
        int port_scheme = getByte();
        int host_scheme = getByte();
        int build = getInt();
        int license = getByte();
        getByte();		// evaluation loaded?
        int max_exporters = getShort();
        int days_left = getShort(); // tmp license
        int sunset = getShort(); // sunset
        long license_exp = getInt();	// full license expiration
        // reserved
        for (int i = 0; i < 12; i++) {
            getByte();
        }

        String key = getString();
        String user = getString();

        boolean isSubscription = false;
        if (license == 2 && user.indexOf("(Subscription)") >= 0) {
            isSubscription = true;
            license = 8;
        }

        if (config1_id == id && m_reg.getConfigWindow() != null) {
            Configuration c = m_reg.getConfigWindow().getConf();
            int old_max_exporters = c.getMaxExporters();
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
            m_reg.getConfigWindow().updateConfigValues(false);

            // The sunset and expiry dates in the log are today plus the day counts the server
            // sent.
            Calendar sunsetCal = new GregorianCalendar();
            sunsetCal.setTime(new Date());
            sunsetCal.add(Calendar.DATE, sunset);
            Calendar expireCal = new GregorianCalendar();
            expireCal.setTime(new Date());
            expireCal.add(Calendar.DATE, days_left);
            logMsg(Level.FINE, "Sunset in " + sunset + " days (" + sunsetCal.getTime().toString() + "), expiry in " + days_left + " days (" + expireCal.getTime().toString() + ")");

            // A changed exporter limit sets the rebuild flag, which getStartupUpdate acts on after
            // the next restart.
            if (max_exporters != old_max_exporters) {
                setNeedToRebuildUI();
            }
            if (showLicenseMessage && c.getLicenseTypeInt() < 3) {
                showLicenseMessage = false;
                String message;
                String lictype = (isSubscription ? "Subscription" : c.getLicenseType());
                String product = m_reg.getString(2);
                String email = m_reg.getString(5);

                // Type 1 shows a license-required notice, other non-subscription types show a
                // temporary-license notice with the expiry date formatted in the UTC0 zone, and
                // subscriptions get an empty message, so nothing is shown for them.
                if (c.getLicenseTypeInt() == 1) {
                    message = "<html><center><h2>" + NSStrings.get("License Required", "error", "") + "</h2></center>"
                            + MessageFormat.format(NSStrings.get("A license is required for {0}.", "error", ""), product) + "<br>"
                            + NSStrings.get("To obtain a free trial license or purchase a full copy, please contact:", "error", "followed by an email address on the next line") + "<br><center>" + email + "</center></html>";
                } else if (!isSubscription) {
                    Date expirationDateTime = c.getExpirationDate();
                    boolean isExpired = expirationDateTime.before(new Date());
                    DateFormat df = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
                    df.setTimeZone(TimeZone.getTimeZone("UTC0"));
                    String expirationDateTimeString = df.format(expirationDateTime);

                    message = "<html><center><h2>" + NSStrings.get("Temporary License" + ((isExpired) ? " Expired" : ""), "error", "") + "</h2></center>"
                            + MessageFormat.format(NSStrings.get("You are currently using a {0} license for {1}.", "error", ""), lictype, product)
                            + NSStrings.get("This license " + ((isExpired) ? "expired on" : "will expire") + ":", "error", "followed by a date and time in bold face on the next line") + "<br><center>" + expirationDateTimeString + "</center><br>"
                            + NSStrings.get("To purchase a full copy, please contact:", "error", "followed by an email address on the next line") + "<br><center>" + email + "</center></html>";
                } else {
                    message = "";
                }

                if (!message.isEmpty()) {
                    Thread t = new Thread() {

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

    /**
     * Body: id, threads, debug level, two ports, a skipped short and int, table size, cache size,
     * two skipped ints, interval, DB size and path; applied only when the id matches the last
     * config-2 request.
     */
    public synchronized void receiveConfig2() {
        int id = getInt();
        int threads = getByte();
        int debugLevel = getByte();
        int netflowPort = getShort();
        int sFlowPort = getShort();
        getShort(); // eth
        getInt();		// encapsulation string

        int table_size = getInt();
        long cache_size = getLong();
        getInt();		// masked accelerated
        getInt();		// unmasked accelerated
        int interval = getShort();
        int db_size = getShort();
        String db_path = getString();

        if (config2_id == id && m_reg.getConfigWindow() != null) {
            Configuration c = m_reg.getConfigWindow().getConf();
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
            m_reg.getConfigWindow().updateConfigValues(false);
        }
    }

    /**
     * One image being received: id -1 means no request is assigned, x and y give the next pixel to
     * write, and done is set once the final chunk has arrived.
     */
    public static class graphState {

        public int id, x, y;
        public BufferedImage img;
        public boolean done;

        public graphState() {
            img = null;
            id = -1;
            x = 0;
            y = 0;
            img = null;
            done = false;
        }

        public void reset() {
            id = -1;
            x = 0;
            y = 0;
            img = null;
            done = false;
        }
    }

    /**
     * Resets only the query ids and the on-screen state. The config ids, interface and
     * server-address ids and the print states are left alone.
     */
    private void clearAll() {
        session_id = -1;
        host_id = -1;
        protocol_id = -1;
        vlan_id = -1;
        exporter_id = -1;
        stats_id = -1;
        dbstats_id = -1;

        hostpie_state.reset();
        portpie_state.reset();
        portstack_state.reset();
        hoststack_state.reset();
        vlanpie_state.reset();
        vlanstack_state.reset();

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

        if (m_status != null) {
            m_status.setRecordsInfo(0, "");
        }
    }

    /**
     * A config-2 acceptance with restart flag 1 triggers a server restart; a config-1 acceptance
     * re-reads config 1 so the window shows the values the server holds.
     */
    public synchronized void confAcceptedReceived() {
        int id = getInt();
        int restart = getByte();
        getByte();
        if (restart == 1 && id == config2_id) {
            sendServerRestart();
        }
        if (id == config1_id) {
            sendGetConfig1();
        }
    }

    private void sendServerStatisticsRequest0() {
        stats_id = m_r.nextInt();
        sendHeader(4, COM_SERVER_STATS_REQUEST, (short) FLAG_EMPTY, (short) m_vers);
        sendInt(stats_id);
    }

    public synchronized void sendServerStatisticsRequest() {
        sendServerStatisticsRequest0();
        doFlush();
    }

    /**
     * The values are applied whatever the reply id, whenever a config window exists.
     */
    public synchronized void receiveServerStatistics() {
        getInt(); // id
        int uptime = getInt();
        int total_ram = getInt();
        int used_ram = getInt();
        int cpu_load = getInt();
        int bitCount = getShort();
        getShort();
        getInt(); // server flags
        getLong(); // reserved
        getLong();
        String info = getString();

        if (m_reg.getConfigWindow() != null) {
            Configuration c = m_reg.getConfigWindow().getConf();
            c.setUptime(uptime);
            c.setTotalRam(total_ram);
            c.setUsedRam(used_ram);
            c.setCPULoad(cpu_load);
            c.setInfo(info);
            c.setBitCount(bitCount);
        }
    }

    /**
     * Leaves the streams open; the reader loop keeps running and puts the state back to connected
     * on its next pass while input remains, and because running is still true the popup is shown.
     */
    public synchronized void shutdownReceived() {
        logMsg(Level.FINE, "IMFlows Server shut down");
        setConnectionState(SessionComm.STATE_DISCONNECTED);
        reportErr("The InterMapper Flows server has shut down. "
                + "Connection to IMFlows has closed", ERR_MESSAGE, 0, true);
    }

    /**
     * The id is not stored; receiveServerState ignores the id it reads.
     */
    public synchronized void sendServerStateRequest() {
        int id = m_r.nextInt();
        sendHeader(4, COM_GET_SERVER_STATE, (short) FLAG_EMPTY, (short) m_vers);
        sendInt(id);
        doFlush();
    }

    /**
     * The state code and message go to the status panel; a message that mentions the exporter
     * selected in the config window also updates that window.
     */
    public synchronized void receiveServerState() {
        getInt(); // id
        int code = getInt();
        getInt();
        getInt();
        getInt();
        String message = getString();

        if (m_reg != null && m_reg.getStatusPanel() != null) {
            m_reg.getStatusPanel().setServerState(code, message);
            logMsg(Level.FINEST, "Server State - " + message + " (" + code + ")");
        }
        if (m_reg.getConfigWindow() != null && message.contains(m_reg.getConfigWindow().currentExporter)) {
            m_reg.getConfigWindow().showStatusUpdate(4, message, m_reg.getConfigWindow().currentExporter);
        }
    }

    /**
     * Each register method only stores the reference; a handler that checks its target for null
     * skips it while nothing is registered.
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

    public void registerParent(Window w) {
        m_parent = w;
    }
    private ServicesResolver m_sr = null;

    public void registerServiceResolver(ServicesResolver sr) {
        m_sr = sr;
    }
    private Logger m_logger = null;

    public void registerLogger(Logger l) {
        m_logger = l;
    }

    /**
     * Logs the current thread's stack at CONFIG level with a month/day time prefix; the month is
     * made 1-based by adding one. Nothing happens without a logger.
     */
    public void logStackTrace(String msg) {
        if (m_logger != null) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(new Date());
            Formatter f = new Formatter();
            f.format("%02d/%02d %02d:%02d:%02d", cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DATE),
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND));

            String out = "(Stack trace requested)";
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            if (stack != null && stack.length > 0) {
                for (int i = 0; i < stack.length; i++) {
                    StackTraceElement elem = stack[i];
                    out += "\n" + elem.getClassName() + "." + elem.getMethodName() + " (" + elem.getLineNumber() + ")";
                }
            }
            m_logger.config(f.toString() + " " + out);
            f.close();
        }
    }

    /**
     * Sends debug text through the main window; any failure, including a missing registry or main
     * window, falls back to standard error.
     */
    private void debug(String string) {
        try {
            m_reg.getMain().debug("(SessionComm) " + string);
        } catch (Exception e) {
            System.err.println("!!(SessionComm)" + string);
        }
    }
    /**
     * Turns on the latch-wait trace in waitForLatchDown.
     */
    private static boolean DEBUG = false;

    public void registerRegistry(NSRegistry registry) {
        m_reg = registry;
    }
    private boolean running = false;
    protected int m_state;
    private DataInputStream m_inStream;
    private DataOutputStream m_outStream;
    /**
     * Written into every frame header and compared with each incoming header.
     */
    protected final short m_vers = 0x600;
    protected final Random m_r;

    public final void setRunning(boolean run) {
        running = run;
    }

    public final boolean isRunning() {
        return running;
    }

    /**
     * Replaces both streams without changing the state; startConnection must still run, and
     * neither argument may be null.
     */
    public void setIOStreams(InputStream in, OutputStream out) {
        m_inStream = new DataInputStream(new BufferedInputStream(in));
        m_outStream = new DataOutputStream(new BufferedOutputStream(out));
    }

    public final int getConnectionState() {
        return m_state;
    }

    /**
     * With a logger every level is passed on; without one, every level above FINEST goes to
     * standard error.
     */
    public void logMsg(Level level, String message) {
        if (m_logger != null) {
            m_logger.log(level, message);
        } else if (level.intValue() > Level.FINEST.intValue()) {
            System.err.println(message);
        }
    }

    public final void logMsg(String msg) {
        logMsg(Level.SEVERE, msg);
    }

    /**
     * Writes the four-byte marker and then length, command, flags and version. Like every send
     * helper it does nothing unless connected, so requests made while connecting or restarting are
     * dropped. The length counts the body only, as callers compute it.
     */
    protected void sendHeader(int len, short cmd, short flags, short vers) {
        if (m_state != STATE_CONNECTED) {
            return;
        }

        try {
            byte b0 = (byte) 0xe8;

            m_outStream.writeByte('P');
            m_outStream.writeByte('Q');
            m_outStream.writeByte('S');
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
     * High 32 bits first, then low: 0x0000000100000002 is sent as sendInt(1) then sendInt(2).
     */
    protected void sendLong(long i) {
        if (m_state != STATE_CONNECTED) {
            return;
        }
        int h = (int) ((i & 0xFFFFFFFF00000000L) >> 32);
        int l = (int) ((i & 0x00000000FFFFFFFFL));

        try {
            sendInt(h);
            sendInt(l);
        } catch (Exception e) {
            reportMsg("Error sending integer.");
            stopConnection();
        }
    }

    /**
     * Big-endian: 0x01020304 goes out as 01 02 03 04. The byte casts keep only the low 8 bits, so
     * sign extension from the shift does not matter.
     */
    protected void sendInt(int i) {
        if (m_state != STATE_CONNECTED) {
            return;
        }

        try {

            byte b0 = (byte) (i & 0xff);
            byte b1 = (byte) ((i & 0xff00) >> 8);
            byte b2 = (byte) ((i & 0xff0000) >> 16);
            byte b3 = (byte) ((i & 0xff000000) >> 24);
            m_outStream.writeByte(b3);
            m_outStream.writeByte(b2);
            m_outStream.writeByte(b1);
            m_outStream.writeByte(b0);
        } catch (Exception e) {
            reportErr("Error sending integer.", ERR_MESSAGE, i, false);
            stopConnection();
        }
    }

    protected void sendShort(short i) {
        if (m_state != STATE_CONNECTED) {
            return;
        }

        try {
            byte b0 = (byte) (i & 0xff);
            byte b1 = (byte) ((i & 0xff00) >> 8);
            m_outStream.writeByte(b1);
            m_outStream.writeByte(b0);
        } catch (Exception e) {
            reportErr("Error sending short.", ERR_MESSAGE, i, false);
            stopConnection();
        }
    }

    /**
     * Sends the low 16 bits of an int, so 65535 goes out as FF FF.
     */
    protected void sendUnsignedShort(int i) {
        if (m_state != STATE_CONNECTED) {
            return;
        }

        try {
            byte b0 = (byte) (i & 0xff);
            byte b1 = (byte) ((i & 0xff00) >> 8);
            m_outStream.writeByte(b1);
            m_outStream.writeByte(b0);
        } catch (Exception e) {
            reportErr("Error sending short.", ERR_MESSAGE, i, false);
            stopConnection();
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
     * Always writes 16 bytes: zeros for null, and an IPv4 address as its four bytes followed by 12
     * zeros, the same layout getIPv4 reads.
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
                m_outStream.writeByte((byte) b[0]);
                m_outStream.writeByte((byte) b[1]);
                m_outStream.writeByte((byte) b[2]);
                m_outStream.writeByte((byte) b[3]);

            if (b.length < 16) {
                for (int i = 0; i < 12; i++) {
                    m_outStream.writeByte((byte) 0);
                }
                return;
            }

            m_outStream.writeByte((byte) b[4]);
            m_outStream.writeByte((byte) b[5]);
            m_outStream.writeByte((byte) b[6]);
            m_outStream.writeByte((byte) b[7]);
            m_outStream.writeByte((byte) b[8]);
            m_outStream.writeByte((byte) b[9]);
            m_outStream.writeByte((byte) b[10]);
            m_outStream.writeByte((byte) b[11]);
            m_outStream.writeByte((byte) b[12]);
            m_outStream.writeByte((byte) b[13]);
            m_outStream.writeByte((byte) b[14]);
            m_outStream.writeByte((byte) b[15]);
        } catch (Exception e) {
            reportErr("Error sending IPv6 address", ERR_MESSAGE, 0, false);
            stopConnection();
        }
    }

    /**
     * Writes a 4-byte length that counts the bytes plus a trailing NUL, then the bytes, then the
     * NUL: "ab" is 00 00 00 03 61 62 00, which is why callers add 5. A null string sends only a
     * zero length, which getString reads as "".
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
            m_outStream.writeByte(0);
        } catch (Exception e) {
            reportErr("Error sending string", ERR_MESSAGE, 0, false);
            stopConnection();
        }
    }

    /**
     * Seconds as 8 bytes, then the millisecond remainder as nanoseconds: 1500 ms is sent as 1 and
     * 500000000.
     */
    protected void sendTimeStamp(Date d) {
        if (m_state != STATE_CONNECTED) {
            return;
        }
        long secs = d.getTime() / 1000;
        int nsecs = (int) ((d.getTime() % 1000) * 1000000);
        sendLong(secs);
        sendInt(nsecs);
    }

    /**
     * Flushes without taking the lock; doFlush is the synchronized form.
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
        }
    }

    protected synchronized void doFlush() {
        doFlush0();
    }

    /**
     * Reads and discards the given number of bytes; a read error is printed and the connection is
     * left as it is.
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
        }
    }

    /**
     * The result is assigned only after all eight bytes have been read, so a failed read returns 0
     * and closes the connection.
     */
    protected long getLong() {
        long i = 0;
        try {
            long b7 = m_inStream.readUnsignedByte();
            long b6 = m_inStream.readUnsignedByte();
            long b5 = m_inStream.readUnsignedByte();
            long b4 = m_inStream.readUnsignedByte();
            long b3 = m_inStream.readUnsignedByte();
            long b2 = m_inStream.readUnsignedByte();
            long b1 = m_inStream.readUnsignedByte();
            long b0 = m_inStream.readUnsignedByte();
            i += (b7 << 56) + (b6 << 48) + (b5 << 40) + (b4 << 32)
                    + (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
        } catch (Exception e) {
            reportErr("Error reading long", ERR_MESSAGE, 0, false);
            stopConnection();
        }
        return i;
    }

    /**
     * The first byte is read signed, so the result keeps its sign: FF FF FF FF gives -16777216 +
     * 16777215 = -1, which is why 32-bit sequence fields are tested against -1.
     */
    protected int getInt() {
        int i = 0;
        try {
            int b3 = m_inStream.readByte();
            int b2 = m_inStream.readUnsignedByte();
            int b1 = m_inStream.readUnsignedByte();
            int b0 = m_inStream.readUnsignedByte();
            i = (b3 * 0x1000000 + b2 * 0x10000 + b1 * 0x100 + b0);
        } catch (Exception e) {
            reportErr("Error reading int", ERR_MESSAGE, 0, false);
            stopConnection();
        }
        return i;
    }

    /**
     * Unsigned 0 to 65535: FF FF gives 65535, so 16-bit sequence fields are tested against 65535.
     * Callers cast to short where they want a signed value.
     */
    protected int getShort() {
        int i = 0;
        try {
            int b1 = m_inStream.readUnsignedByte();
            int b0 = m_inStream.readUnsignedByte();
            i = (b1 * 0x100 + b0);
        } catch (Exception e) {
            reportErr("Error reading short", ERR_MESSAGE, 0, false);
            stopConnection();
        }
        return i;
    }

    /**
     * Once the stream is gone the rest of the array is filled with zeros instead of reading.
     */
    protected byte[] getNBytes(int n) {
        byte[] field = new byte[n];
        for (int i = 0; i < n; i++) {
            if (m_inStream != null) {
                field[i] = getByte();
            } else {
                field[i] = 0;
            }
        }

        return field;
    }

    /**
     * Reads unsigned and returns a signed byte, so 0xE8 comes back as -24; a failed read returns 0
     * and closes the connection.
     */
    protected byte getByte() {
        int i = 0;
        try {
            i = m_inStream.readUnsignedByte();
        } catch (Exception e) {
            reportMsg("Error reading byte");
            stopConnection();
        }
        return (byte) i;
    }

    /**
     * Returns the byte unsigned, 0 to 255, as each color channel needs.
     */
    protected int getColor() {
        int i = 0;
        try {
            i = m_inStream.readUnsignedByte();
        } catch (Exception e) {
            reportMsg("Error reading byte");
            stopConnection();
        }
        return i;
    }

    /**
     * The length counts the terminating NUL. Exactly that many bytes are always read, which keeps
     * the stream aligned; a length of 0 returns "", and a negative length closes the connection.
     */
    protected String getString() {
        String s;
        int pos = 0, len, end = -1;

        len = getInt();
        if (len == 0) {
            return "";
        }
        if (len < 0) {
            reportMsg("Error reading string");
            stopConnection();
            return "";
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(len, 4096));
        try {
            for (pos = 0; pos < len; pos++) {
                byte c = m_inStream.readByte();
                // end records only a byte that was zero on the wire. A disallowed byte is replaced
                // by zero afterwards and stays inside the result: 'a' '<' 'b' 0 with length 4
                // gives a three-character string with a NUL in the middle.
                if (c == 0 && end == -1) {
                    end = pos;
                }
                if ((c < 0x61 || c > 0x7a) // lowercase
                        && (c < 0x41 || c > 0x5a) // uppercase
                        && (c < 0x30 || c > 0x39) // 0-9
                        && c != 0x2e // .
                        && c != 0x20 // space
                        && c != 0x2c // ,
                        && c != 0x7c // |
                        && c != 0x2f // /
                        && c != 0x28 // (
                        && c != 0x29 // )
                        && c != 0x27 // '
                        && c != 0x2d // -
                        && c != 0x5f // underscore
                        && c != 0x40 // @
                        && c != 0x3f // ?
                        && c != 0x2b // +
                        && c != 0x26 // &
                        && c != 0x2a // *
                        && c != 0x3b // ;
                        && c != 0x25 // %
                        && c != 0x24 // $
                        && c != 0x23 // #
                        && c != 0x5b // [
                        && c != 0x5d // ]
                        && c != 0x3a // :
                        && c != 0x5c // char \\
                        && c != 0x21 // !
                        ) {
                    c = 0;
                }
                bytes.write(c);
            }
        } catch (Exception e) {
            reportMsg("Error reading string");
            stopConnection();
        }

        byte[] buf = bytes.toByteArray();
        // After a full read the last byte is forced to zero; with no zero byte on the wire, end
        // becomes the full length, so that forced zero ends up in the string.
        if (buf.length == len) {
            buf[len - 1] = 0;
        }

        if (end == -1) {
            end = buf.length;
        }

        s = new String(buf, 0, end);
        return s;
    }

    /**
     * Reverses sendTimeStamp: 1 second and 500000000 nanoseconds give 1500 ms.
     */
    protected Date getTimeStamp() {
        long sec = getLong();
        int nsec = getInt();
        return new Date((sec * 1000) + (nsec / 1000000));
    }

    /**
     * Reads four bytes as a dotted decimal literal and skips the 12 padding bytes: 0A 00 00 01
     * gives 10.0.0.1. A read failure returns null without closing the connection.
     */
    protected InetAddress getIPv4() {
        String IP = "";
        InetAddress address = null;
        try {
            int c = m_inStream.readByte();
            if (c < 0) {
                c += 256;
            }
            IP += c + ".";
            c = m_inStream.readByte();
            if (c < 0) {
                c += 256;
            }
            IP += c + ".";
            c = m_inStream.readByte();
            if (c < 0) {
                c += 256;
            }
            IP += c + ".";
            c = m_inStream.readByte();
            if (c < 0) {
                c += 256;
            }
            IP += c;

            // 12 bytes remaining empty
            for (int i = 0; i < 12; i++) {
                m_inStream.readByte();
            }
        } catch (Exception e) {
            reportMsg("Error reading InetAddress");
            logMsg("Bad Exporter: " + IP + " with type " + 4);
            return null;
        }

        try {
            address = InetAddress.getByName(IP);
        } catch (Exception e) {
            reportMsg("Could not convert IP address");
            return null;
        }

        return address;
    }

    /**
     * Reads eight 16-bit groups as hex joined with colons, so groups 0 through 0 and then 1 give
     * 0:0:0:0:0:0:0:1. When the IPv6 text does not parse, null is returned.
     */
    protected InetAddress getIPv6() {
        String IPv6 = "", IPv4 = "";
        InetAddress address = null;
        try {
            for (int i = 0; i < 8; i++) {
                int c = m_inStream.readUnsignedShort();
                if (c < 0) {
                    c += 4096;
                }
                IPv6 += Integer.toHexString(c) + ":";
                if (i < 4) {
                    IPv4 += Integer.toHexString(c) + ".";
                }
            }
            IPv6 = new String(IPv6.substring(0, IPv6.lastIndexOf(':')));
            IPv4 = new String(IPv4.substring(0, IPv4.lastIndexOf('.')));
        } catch (Exception e) {
            reportMsg("Error reading InetAddress");
            logMsg("Bad Exporter: " + IPv6 + " with type " + 6);
            return null;
        }

        try {
            address = InetAddress.getByName(IPv6);
        } catch (Exception e) {
            reportMsg("Could not convert IP address as IPv6.  Trying IPv4");
            try {
                address = InetAddress.getByName(IPv4);
            } catch (Exception e2) {
                reportMsg("Could not convert IP address as IPv4.");
            }
            return null;
        }

        return address;
    }

    /**
     * Builds an opaque ARGB value: R 0x12, G 0x34, B 0x56 give 0xff123456. A failed read returns 0
     * and closes the connection.
     */
    protected int getRGBPixel() {
        int i = 0;
        try {
            int R = m_inStream.readUnsignedByte();
            int G = m_inStream.readUnsignedByte();
            int B = m_inStream.readUnsignedByte();
            i = (0xff000000 + R * 0x10000 + G * 0x100 + B);
        } catch (Exception e) {
            reportMsg("Error reading pixel");
            stopConnection();
        }
        return i;
    }

    /**
     * Returns the run length, 0 to 255; if the read fails the count stays 1 and the connection is
     * closed.
     */
    protected int getRLECount() {
        int count = 1;
        try {
            count = m_inStream.readUnsignedByte();
        } catch (Exception e) {
            reportMsg("Error reading pixel RLEs");
            stopConnection();
        }
        return count;
    }
}
