package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.about.AboutWin;
import com.elratia.intermapper.flows.filter.NSFilterManager;
import com.elratia.intermapper.flows.filter.NSFilterObject;
import com.elratia.intermapper.flows.text.NSStrings;
import com.elratia.intermapper.flows.text.NSVersion;
import com.elratia.intermapper.flows.vlan.NSVlanList;
import com.elratia.intermapper.flows.vlan.VlanData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The main GUI panel of the flows client.
 */
public class NSFlows extends JPanel implements Pageable, Printable {
    private static final long serialVersionUID = 1;

    /**
     * The time in milliseconds when system was initialized.
     */
    public static final long START_TIME = System.currentTimeMillis();

    /**
     * Flag to turn the debugging system on and off. By default, the client
     * does not print out debugging statements.
     */
    public static boolean DEBUG = false;

    /**
     * The registry object stores references to the primary gui components so
     * that they are quickly and easily accessible from any point.
     */
    private NSRegistry m_reg = null;

    /**
     * Performs whois lookups on the specified host.
     */
    private NSWhois m_whois = null;

    /**
     * The host pie graph associated with the hosts tab.
     */
    private NSGraph m_graphHostPie;

    /**
     * The port graph associated with the ports tab.
     */
    private NSGraph m_graphPortPie;

    /**
     * The protocol stack graph associated with the ports tab.
     */
    private NSGraph m_graphPortStacked;

    /**
     * The host stack graph associated with the host tab.
     */
    private NSGraph m_graphHostStacked;

    /**
     * The VLAN pie graph associated with the VLANs tab.
     */
    private NSGraph m_graphVlanPie;

    /**
     * The VLAN stack graph associated with the VLANs tab.
     */
    private NSGraph m_graphVlanStacked;

    /**
     * The preferences store class associated for this class's use.
     */
    private NSPreferences m_prefs;

    /**
     * The glass pane of the containing frame.
     */
    private NSGlassPane m_glasspane = null;

    /**
     * The index of the selected entry in the graph scale menu.
     */
    private Integer m_scaleindex = 0;

    /**
     * The menu list of scale values for the graphs.
     */
    private JPopupMenu m_scalemenu = null;

    /**
     * The context menu of the protocols table.
     */
    private JPopupMenu m_protoTableMenu = null;

    /**
     * The context menu of the hosts table.
     */
    private JPopupMenu m_hostTableMenu = null;

    /**
     * The context menu of the vlan table.
     */
    private JPopupMenu m_vlanTableMenu = null;

    /**
     * A status bar that shows the current navigation selections.
     */
    private NSNavigationStatus m_navstat = null;

    /**
     * The configuration window, shown in a modeless dialog box.
     */
    private NSConfigWindow m_configWindow = null;

    /**
     * A list of active (and recent) hosts.
     */
    private NSHostsList m_hostTable;

    /**
     * A list of active (and recent) ports and protocols.
     */
    private NSProtocolList m_protoTable;

    /**
     * A list of active (and recent) VLANs.
     */
    private NSVlanList m_vlanTable;

    /**
     * A table of exporters that is controlled by a separate window.
     */
    private NSExporters m_exporterTable;

    /**
     * The table of top sessions.
     */
    private NSSessions m_sessionTable;

    /**
     * A class that communicates with the flows server and processes incoming
     * communication requests.
     */
    private SessionComm m_sessionComm;

    /**
     * A status bar label that shows the version of the application.
     */
    private JLabel m_info = null;

    /**
     * The current query status shown in the lower info bar.
     */
    private NSQueryStatus m_status = null;

    /**
     * The status bar panel at the bottom of the screen.
     */
    private NSStatusPanel m_bottom = null;

    /**
     * Whether the panel has been started.
     */
    private boolean running = false;

    /**
     * The button that triggers the settings menu.
     */
    private JButton m_settings = null;

    /**
     * A reference to the refresh button for easy enable/disable access.
     */
    private JButton m_refresh = null;

    /**
     * A reference to the button that shows the current time.
     */
    private JButton m_current = null;

    /**
     * A quick forward button reference to allow for easy enabling and
     * disabling.
     */
    private JButton m_forward = null;

    /**
     * A quick backward button reference to allow for easy enabling and
     * disabling.
     */
    private JButton m_backward = null;

    /**
     * The top toolbar with the navigation buttons, the exporter drop down and
     * the direction buttons.
     */
    private JToolBar m_datatoolbar = null;

    /**
     * The top toolbar with the time and date controls.
     */
    private JToolBar m_timetoolbar = null;

    /**
     * Represents the drop down menu items for duration of data sample.
     */
    private JComboBox<String> m_durations = null;

    /**
     * This is the index value of what duration was selected before the current
     * duration was selected
     */
    private int oldDurationValue = 0;

    /**
     * The exporter list handed to the report printer; never assigned.
     */
    private final JComboBox<?> m_exporterList = null;

    /**
     * The frame or window of this component. This may be null if no frame has
     * been loaded.
     */
    private JFrame m_frame = null;

    /**
     * The top panel where it extends the width of the window and contains the
     * exporter and time panels.
     */
    private JPanel m_top = null;

    /**
     * The main GUI's center window panel.
     */
    private JPanel m_mainPanel = null;

    /**
     * The main tab panel inside the center panel that shows all the tabs.
     */
    private JTabbedPane m_mainTab = null;

    /**
     * This is the host tab panel that shows the host stack graph and table.
     */
    private JSplitPane m_hostTab = null;

    /**
     * This is the port tab panel that shows the protocol stack and table.
     */
    private JSplitPane m_portTab = null;

    /**
     * This is the VLAN tab panel that shows the VLAN stack graph and table.
     */
    private JSplitPane m_vlanTab = null;

    /**
     * This is the Sessions tab panel, which shows the sessions table.
     */
    private JPanel m_sessionTab = null;

    /**
     * The top panel inside the host tab panel that shows the host stack graph.
     */
    private JPanel m_hostTopPanel = null;

    /**
     * The bottom panel inside the host tab panel that shows the host pie graph
     * and table.
     */
    private JPanel m_hostBottomPanel = null;

    /**
     * The top panel inside the port tab panel that shows the protocol stack
     * graph.
     */
    private JPanel m_portTopPanel = null;

    /**
     * The bottom panel inside the port tab panel that shows the protocol pie
     * graph and table.
     */
    private JPanel m_portBottomPanel = null;

    /**
     * The top panel inside the VLAN tab panel that shows the VLAN stack graph.
     */
    private JPanel m_vlanTopPanel = null;

    /**
     * The bottom panel inside the VLAN tab panel that shows the VLAN pie graph
     * and table.
     */
    private JPanel m_vlanBottomPanel = null;

    /**
     * A title label for the host tab.
     */
    private JLabel m_hostTitle = null;

    /**
     * A title label for the protocol tab.
     */
    private JLabel m_portTitle = null;

    /**
     * A title label for the sessions tab.
     */
    private JLabel m_sessTitle = null;

    /**
     * A title label for the VLAN tab.
     */
    private JLabel m_vlanTitle = null;

    /**
     * The graph and table size dimensions.
     */
    private Dimension stackSize = null, hostSize = null, protoSize = null;

    /**
     * This is a spinner that is used for setting the start time in the gui.
     */
    private JSpinner spin_start = null;

    /**
     * This is a spinner that is used for setting the end time in the gui.
     */
    private JSpinner spin_end = null;

    /**
     * This represents one of three buttons that select how data will be
     * displayed - as receiving information, sending information, or both.
     */
    private JToggleButton in = null, bi = null, out = null;

    /**
     * This boolean is set to true when the dropdown list has changed the time
     * duration. Otherwise, when the calendar is adjusted, it resets the
     * duration box but due to the nature of the Spinner box, it will cause the
     * value changed to update twice.
     */
    private boolean durationChange = false;

    /**
     * Stores the resolver object that takes IP address and translates them into
     * hostnames.
     */
    private HostResolver m_hostresolver;

    /**
     * An accessor method to reset the value of the current host resolver object
     * with a new one.
     *
     * @param hr The new host resolver.
     */
    public void setResolver(HostResolver hr) {
        m_hostresolver = hr;
    }

    /**
     * A service resolver that does mappings from port names to service names.
     */
    public ServicesResolver m_serviceResolver = null;

    /**
     * Host addresses kept as context for the panel.
     */
    public String[] m_context_addresses = null;

    /**
     * Exporters kept as context for the panel.
     */
    public String[] m_context_exporters = null;

    /**
     * The title set on the containing window.
     */
    public String m_windowTitle = null;

    /**
     * A flag shows if we are in the initialization stage and some redrawing
     * methods should be suspended.
     */
    private boolean init;

    /**
     * Timer that refreshes the panel; restarted on resize while it is running.
     */
    private Timer refreshOnResizeTimer = null;

    /**
     * The timer that controls the auto-update rate.
     */
    private Timer autoUpdateTimer = null;

    /**
     * The timer that controls the server state interrogation frequency during
     * the life of the server.
     */
    private Timer stateTimer = null;

    /**
     * One-shot timer that resizes the graphs and refreshes once resizing has
     * settled.
     */
    private Timer m_secondaryRefreshTimer = null;

    /**
     * The drop down button used to select an auto refresh rate.
     */
    NSDropDownButton m_autoRefreshComboBox = null;

    /**
     * The auto-update time value chosen by the user.
     */
    private int autoUpdateSec = 180;

    /**
     * A modeless dialog window, which is only instantiated if the user wants to
     * see it.
     */
    private JDialog sd = null;

    /**
     * Whether the user may open the settings.
     */
    boolean isadmin = true;

    /**
     * False when auto-update has been disabled by a custom time frame.
     */
    boolean m_autoUpdateEnabled = true;

    /**
     * Whether the user has turned auto-update on.
     */
    boolean m_autoUpdateOn = true;

    /**
     * Countdown timer for till the next auto-update.
     */
    int secondsLeft = 180;

    /**
     * Does the printing work.
     */
    private NSPrintReport m_reportPrinter = null;

    /**
     * Pop-up calendars for the start and end spinners; each is null until first opened and again
     * after it is hidden.
     */
    private NSCalendar startCal;

    private NSCalendar endCal;

    private ComponentResizer compResizer = null;

    /**
     * Constructor.
     */
    public NSFlows() {
        initialize(null);
    }

    /**
     * Allocates the glass pane and registers it with the necessary objects.
     */
    private void allocateGlassPane() {
        // The first call creates the pane, which setGlassPane registers if a session exists. Later
        // calls register the existing pane with the current session.
        if (getGlassPane() == null) {
            setGlassPane(new NSGlassPane(this, null));
        } else {
            m_sessionComm.registerGlassPane(getGlassPane());
        }
    }

    /**
     * Initializes the flows panel, typically when initialized or to reset the
     * GUI of the panel.
     *
     * @param s If provided, this keeps connections alive and just re-draws the
     * UI with updated values.
     */
    private void initialize(SessionComm s) {
        m_prefs = new NSPreferences();
        if (m_reg == null) {
            m_reg = new NSRegistry();
        }
        m_reg.registerMain(this);
        m_reg.registerSessionComm(s != null ? s : new SessionComm());
        m_sessionComm = m_reg.getSessionComm();
        m_sessionComm.registerRegistry(m_reg);

        allocateGlassPane();

        if (m_reg.getFilterManager() == null) {
            m_reg.registerFilterManager(new NSFilterManager());
        }
        ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);

        // From here until the end of this method, init stays true. Listeners fired while controls
        // are built and preselected therefore do not query the server.
        init = true;

        // FlowsComponents initialization
        m_whois = new NSWhois();
        m_reg.registerWhois(m_whois);

        // stackSize must be set before the stack graphs are built, because they read its width and
        // height. 770 by 200 is only the first size and is replaced on resize.
        stackSize = new Dimension(770, 200);
        hostSize = new Dimension(200, 200);
        protoSize = new Dimension(200, 200);

        // The resolver must exist before getHostPieAndTable and NSSessions run below.
        m_hostresolver = new HostResolver(m_reg);
        if (m_serviceResolver == null) {
            m_serviceResolver = new ServicesResolver();
        }

        // Main panel with the tabs.
        removeComponent(m_mainPanel);
        m_mainPanel = new JPanel();
        m_mainPanel.setLayout(new BorderLayout());
        m_mainPanel.setBorder(BorderFactory.createEtchedBorder());

        // The selected tab is read before the tab pane is replaced, so a rebuild returns to the
        // same tab.
        Integer selectedTab = null;
        if (m_mainTab != null) {
            selectedTab = m_mainTab.getSelectedIndex();
        }

        removeComponent(m_mainTab);
        m_mainTab = new JTabbedPane();
        m_mainTab.setTabPlacement(JTabbedPane.BOTTOM);
        m_mainTab.setBorder(BorderFactory.createEmptyBorder());

        // **************************
        // HOSTS
        // ************************
        removeComponent(m_hostTab);
        m_hostTab = getSplitTab();
        m_hostTab.setBorder(BorderFactory.createEmptyBorder());

        // PORTS
        // ********************************
        m_portTab = getSplitTab();
        m_portTab.setBorder(BorderFactory.createEmptyBorder());

        // VLANS
        // ******************************
        m_vlanTab = getSplitTab();
        m_vlanTab.setBorder(BorderFactory.createEmptyBorder());

        // SESSIONS
        // ********************************
        removeComponent(m_sessionTab);
        m_sessionTab = new JPanel();

        // MAIN
        // **********************************************
        setLayout(new BorderLayout());

        // Added component in order from top-down.
        m_mainPanel.add(m_mainTab, BorderLayout.CENTER);
        add(m_mainPanel, BorderLayout.CENTER);

        // PORTS
        // ****************************************************
        removeComponent(m_portTopPanel);
        m_portTopPanel = getPortStack();
        removeComponent(m_portBottomPanel);
        m_portBottomPanel = getPortPieAndTable();
        m_portTab.setTopComponent(m_portTopPanel);
        m_portTab.setBottomComponent(m_portBottomPanel);
        m_portTab.setResizeWeight(1.0);

        // HOSTS
        // ****************************************************
        removeComponent(m_hostTopPanel);
        m_hostTopPanel = getHostStack();
        removeComponent(m_hostBottomPanel);
        m_hostBottomPanel = getHostPieAndTable();
        m_hostTab.setTopComponent(m_hostTopPanel);
        m_hostTab.setBottomComponent(m_hostBottomPanel);
        m_hostTab.setResizeWeight(1.0);

        // VLANS
        // ****************************************************
        removeComponent(m_vlanTopPanel);
        m_vlanTopPanel = getVlanStack();
        removeComponent(m_vlanBottomPanel);
        m_vlanBottomPanel = getVlanPieAndTable();
        m_vlanTab.setTopComponent(m_vlanTopPanel);
        m_vlanTab.setBottomComponent(m_vlanBottomPanel);

        m_info = new JLabel(" " + NSVersion.getVersion() + " ");
        m_info.setFont(new Font("Sans Serif", Font.PLAIN, 11));

        // m_status must exist before getTimeNavigationToolBar, which adds the refresh and cancel
        // actions to it and takes the refresh button from it.
        m_status = new NSQueryStatus();

        removeComponent(m_settings);
        m_settings = getSettingsButton();

        // STATUS BAR
        // **********************************
        // Need to re-register the progress bar
        removeComponent(m_bottom);
        m_bottom = new NSStatusPanel(m_status.getProgressBar(), m_info, m_status.getMessage(), m_status.getDataFetchIcon(), m_status.getAnswer());

        m_reg.registerStatusPanel(m_bottom);
        add(m_bottom, BorderLayout.SOUTH);

        // The graphs and tables are created inside the builder calls above, so these registrations
        // must come after them.
        m_graphHostPie.registerTable(m_hostTable.getHostTable());
        m_graphHostPie.setTypeName("Host");

        m_graphPortPie.setTypeName("Port/Protocol");
        m_graphPortPie.registerTable(m_protoTable.getProtoTable());

        m_graphVlanPie.setTypeName("VLAN");
        m_graphVlanPie.registerTable(m_vlanTable.getVlanTable());
        m_graphVlanPie.allowDoubleClick(true);

        m_graphPortStacked.registerTable(m_protoTable.getProtoTable());
        m_graphPortStacked.registerTab(null, m_portBottomPanel);
        m_graphPortStacked.setTypeName("Port/Protocol");

        m_graphHostStacked.registerTable(m_hostTable.getHostTable());
        m_graphHostStacked.registerTab(null, m_hostBottomPanel);
        m_graphHostStacked.setTypeName("Host");

        m_graphVlanStacked.registerTable(m_vlanTable.getVlanTable());
        m_graphVlanStacked.registerTab(null, m_vlanBottomPanel);
        m_graphVlanStacked.setTypeName("VLAN");

        // Add the values to the top top panel.
        removeComponent(m_top);
        m_top = new JPanel();
        m_top.setLayout(new BoxLayout(m_top, BoxLayout.PAGE_AXIS));

        // Add the forward and backwards navigation.
        m_navstat = new NSNavigationStatus();
        // m_navstat must exist before getDataNavigationToolBar, which wires its buttons and
        // actions.
        m_reg.registerNavStat(m_navstat);

        removeComponent(m_datatoolbar);
        m_datatoolbar = getDataNavigationToolBar();

        m_reportPrinter = new NSPrintReport(m_reg);
        m_reportPrinter.registerHostPieGraph(m_graphHostPie);
        m_reportPrinter.registerPortPieGraph(m_graphPortPie);
        m_reportPrinter.registerVlanPieGraph(m_graphVlanPie);
        m_reportPrinter.registerHostStackGraph(m_graphHostStacked);
        m_reportPrinter.registerPortStackGraph(m_graphPortStacked);
        m_reportPrinter.registerVlanStackGraph(m_graphVlanStacked);
        m_reportPrinter.registerHostTable(m_hostTable.getHostTable());
        m_reportPrinter.registerPortTable(m_protoTable.getProtoTable());
        m_reportPrinter.registerVlanTable(m_vlanTable.getVlanTable());
        m_reportPrinter.registerExporterList(m_exporterList);
        m_reportPrinter.registerNavStat(m_navstat);

        m_datatoolbar.add(m_settings);
        m_datatoolbar.add(Box.createHorizontalGlue());
        m_top.add(m_datatoolbar);

        // Like the tab, the duration choice and the spinner dates are read from the old controls
        // before getTimeNavigationToolBar replaces them. On the first build they are null.
        Integer selectedDuration = null;
        if (m_durations != null) {
            selectedDuration = m_durations.getSelectedIndex();
        }
        // save previous start and end time values before creating a new panel
        Date spinStart = getStartDate();
        Date spinEnd = getEndDate();

        // Add the start, end, and forward and backward navigation.
        removeComponent(m_timetoolbar);
        m_timetoolbar = getTimeNavigationToolBar(selectedDuration);

        m_top.add(m_timetoolbar);

        // MAIN
        // ********************************************
        add(m_top, BorderLayout.NORTH);

        // SESSIONs
        // *************************************************
        removeComponent(m_sessionTable);
        m_sessionTable = new NSSessions(m_hostresolver, m_reg);
        m_reportPrinter.registerSessionTable(m_sessionTable.getSessionTable());

        m_sessionTab.setLayout(new BorderLayout());
        m_sessionTab.add(m_sessionTable, BorderLayout.CENTER);

        String sessionsTitle = NSStrings.get("Top Network Sessions", "default", "Label at top of sessions pane");

        removeComponent(m_sessTitle);
        m_sessTitle = new JLabel("<html><font size=5>" + sessionsTitle + "</font></html>");
        setSessTitle();

        m_sessionTab.add(m_sessTitle, BorderLayout.NORTH);

        // MAIN
        // ***************************************************

        m_mainTab.addTab(NSStrings.get("Top Hosts", "default", "Tab title for top hosts tab"), m_hostTab);
        m_mainTab.addTab(NSStrings.get("Top Ports", "default", "Tab title for top ports and protocols tab"), m_portTab);
        m_mainTab.addTab(NSStrings.get("Top VLANs", "default", ""), m_vlanTab);
        m_mainTab.addTab(NSStrings.get("Top Sessions", "default", "Tab title for top sessions tab"), m_sessionTab);

        if (selectedTab != null) {
            m_mainTab.setSelectedIndex(selectedTab);
        }

        // Resizes are debounced. The first resize only creates the one-second one-shot timer, and
        // each later resize restarts it, so the graphs are queried once, one second after the last
        // resize in a burst. The refresh-size preference turns this off.
        addComponentListener(new ComponentAdapter() {
            private static final int DELAY = 1000;

            public void componentResized(ComponentEvent event) {
                // Recalculate image sizes.
                stackSize.width = (int) m_graphPortStacked.getWidth();
                // Both dimensions are written into stackSize in place. It is the same Dimension
                // later sent as the stack size of every query.
                stackSize.height = (int) m_graphPortStacked.getHeight();

                boolean refreshSize = m_prefs.getBoolean("IMFLOWS_refresh_size", true);

                // Re-query for the new image sizes.
                if (m_secondaryRefreshTimer == null && refreshSize) {
                    m_secondaryRefreshTimer = new Timer(DELAY, new AbstractAction() {
                        private static final long serialVersionUID = 1;

                        public void actionPerformed(ActionEvent arg0) {
                            try {
                                // Nothing happens while the GUI is being built or a query is being
                                // sent.
                                if (!init) {
                                    resizeGraphs();
                                    if (m_sessionComm != null) {
                                        if (m_sessionComm.getConnectionState() == SessionComm.STATE_CONNECTED) {
                                            // A timer went off, so let the server know that we're no
                                            // longer interested in the currently dispatching traffic.
                                            m_sessionComm.sendCancelQuery();
                                        }
                                    }
                                    // Make sure only the recently rescaled graphs are displayed.
                                    if (m_reg.getFilterManager() != null) {
                                        if (m_reg.getFilterManager().getCurrentFilter() != null) {
                                            m_reg.getFilterManager().getCurrentFilter().setSavedViews(false);
                                        }
                                    }
                                    updatePanel();
                                    restartAutoTimer();
                                }
                            } catch (Exception e) {
                                throwError("Could not refresh after resize", e);
                            }
                        }
                    });
                    m_secondaryRefreshTimer.setRepeats(false);

                } else {
                    if (m_prefs.getBoolean("IMFLOWS_refresh_size", true)) {
                        m_secondaryRefreshTimer.restart();

                        if (refreshOnResizeTimer.isRunning()) {
                            refreshOnResizeTimer.restart();
                        }
                    }
                }

                revalidate();
                repaint();
            }
        });

        // 180000 ms is three minutes.
        refreshOnResizeTimer = new Timer(180000, new AbstractAction() {
            private static final long serialVersionUID = 1;

            public void actionPerformed(ActionEvent e) {
                updatePanel();
            }
        });

        secondsLeft = autoUpdateSec;
        // The timer ticks once a second. The countdown only runs while auto-update is both on and
        // enabled. At zero it restarts from autoUpdateSec and moves the range to end now with the
        // selected duration. Saved views are dropped so a fresh query is sent. The tooltip is
        // refreshed on every tick, even while the countdown is paused.
        autoUpdateTimer = new Timer(1000, new AbstractAction() {
            private static final long serialVersionUID = 1;

            public void actionPerformed(ActionEvent e) {
                if (m_autoUpdateEnabled && m_autoUpdateOn) {
                    secondsLeft--;
                    if (secondsLeft <= 0) {
                        secondsLeft = autoUpdateSec;
                        if (m_reg.getFilterManager() == null) {
                            return;
                        }
                        GregorianCalendar now = new GregorianCalendar();
                        m_reg.getFilterManager().setTime(getStartTime(now), now);
                        m_reg.getFilterManager().getCurrentFilter().setSavedViews(false);
                        debug("Auto-Updating");
                        updatePanel();
                    }
                }

                setAutoUpdateTooltip();

            }
        });
        autoUpdateTimer.setRepeats(true);
        autoUpdateTimer.setInitialDelay(1000);
        setAutoUpdateTimer(autoUpdateSec);

        // The server is asked for its state once a minute, and only while the session is running.
        stateTimer = new Timer(60000, new AbstractAction() {
            private static final long serialVersionUID = 1;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (m_sessionComm != null) {
                    if (m_sessionComm.isRunning()) {
                        m_sessionComm.sendServerStateRequest();
                    }
                }
            }
        });

        // Set the time into the spinner which will take effect upon first refresh.
        if (spinStart != null && spinEnd != null) {
            // A rebuild keeps the previous spinner range. A first build shows the selected
            // duration ending now.
            m_reg.getFilterManager().setTime(spinStart, spinEnd);
        } else {
            m_reg.getFilterManager().setTime(getStartTime(new GregorianCalendar()), new GregorianCalendar());
        }

        // The spinner models are replaced only after the filter time is set, so they start from
        // the filter's range and step by minute.
        spin_end.setModel(new SpinnerDateModel(m_reg.getFilterManager().getCurrentFilter().getEnd().getTime(), null, null, Calendar.MINUTE));
        JSpinner.DateEditor end_editor = new JSpinner.DateEditor(spin_end, "MM/dd/yy HH:mm");
        end_editor.getTextField().addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    updatePanel(false);
                }
            }
        });
        end_editor.getTextField().setFont(end_editor.getTextField().getFont().deriveFont(10.f));
        spin_end.setEditor(end_editor);
        spin_start.setModel(new SpinnerDateModel(m_reg.getFilterManager().getCurrentFilter().getStart().getTime(), null, null, Calendar.MINUTE));
        JSpinner.DateEditor start_editor = new JSpinner.DateEditor(spin_start, "MM/dd/yy HH:mm");
        start_editor.getTextField().addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    updatePanel();
                }
            }
        });
        start_editor.getTextField().setFont(start_editor.getTextField().getFont().deriveFont(10.f));
        spin_start.setEditor(start_editor);

        m_reportPrinter.registerTime(spin_start, spin_end);

        Action save = new AbstractAction() {
            static final long serialVersionUID = -1;

            public void actionPerformed(ActionEvent e) {
                if (m_reportPrinter != null) {
                    m_reportPrinter.createReport();
                }
            }
        };
        getActionMap().put("save", save);

        Action print = new AbstractAction() {
            static final long serialVersionUID = -1;

            public void actionPerformed(ActionEvent e) {
                // Only one print job runs at a time. currentPrintJob is cleared on every outcome
                // (printed, failed or cancelled in the dialog) so the next print can start.
                if (currentPrintJob != null) {
                    String message = NSStrings.get("Printing already in progress", "error", "");
                    String tag = NSStrings.get("Error", "error", "");
                    JOptionPane.showMessageDialog(null, message, tag, JOptionPane.ERROR_MESSAGE, null);
                } else {
                    PrinterJob pjob = PrinterJob.getPrinterJob();
                    pjob.setJobName("Printing Flows State");
                    currentPrintJob = pjob;
                    // Clearing the page count makes getNumberOfPages recount for this job.
                    currentNumberOfPages = null;
                    pjob.setPageable(NSFlows.this);
                    if (pjob.printDialog()) {
                        try {
                            // The printable images are requested from the server before the job
                            // starts pulling pages.
                            getPrintableStacksNPies();
                            pjob.print();
                        }
                        catch (PrinterException ex) {
                            ex.printStackTrace();
                            JOptionPane.showMessageDialog(null, "Error printing report", "Error", JOptionPane.ERROR_MESSAGE, null);
                        }
                        finally {
                            currentPrintJob = null;
                        }
                    } else {
                        currentPrintJob = null;
                    }
                }
            }
        };
        getActionMap().put("print", print);

        Action view_host = new AbstractAction() {
            static final long serialVersionUID = -1;

            public void actionPerformed(ActionEvent e) {
                // Tab indexes follow the addTab order: 0 hosts, 1 ports, 2 VLANs, 3 sessions.
                m_mainTab.setSelectedIndex(0);
            }
        };
        getActionMap().put("view-host", view_host);

        Action view_port = new AbstractAction() {
            static final long serialVersionUID = -1;

            public void actionPerformed(ActionEvent e) {
                m_mainTab.setSelectedIndex(1);
            }
        };
        getActionMap().put("view-port", view_port);

        Action view_vlan = new AbstractAction() {
            static final long serialVersionUID = -1;

            public void actionPerformed(ActionEvent e) {
                m_mainTab.setSelectedIndex(2);
            }
        };
        getActionMap().put("view-vlan", view_vlan);

        Action view_session = new AbstractAction() {
            static final long serialVersionUID = -1;

            public void actionPerformed(ActionEvent e) {
                m_mainTab.setSelectedIndex(3);
            }
        };
        getActionMap().put("view-session", view_session);

        Action view_whois = new AbstractAction() {
            static final long serialVersionUID = -1;

            public void actionPerformed(ActionEvent e) {
                JFrame f = m_reg.getWhois().whoislookupFrame();
                f.setLocation(m_datatoolbar.getLocationOnScreen());
                f.setVisible(true);
            }
        };
        getActionMap().put("view-whois", view_whois);

        Action settings = new AbstractAction() {
            static final long serialVersionUID = 1234567;

            public void actionPerformed(ActionEvent arg0) {
                openConfigWindow();
            }
        };
        getActionMap().put("settings", settings);

        Action view_about = new AbstractAction() {
            static final long serialVersionUID = -1;

            public void actionPerformed(ActionEvent arg0) {
                openAboutWindow();
            }
        };
        getActionMap().put("view-about", view_about);

        // This triggers a refresh.
        Action refresh = new AbstractAction() {
            static final long serialVersionUID = -1;

            public void actionPerformed(ActionEvent e) {
                updatePanel();
            }
        };
        getActionMap().put("refresh", refresh);
        // Enter anywhere in the focused window triggers a refresh.
        getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke('\n'), "refresh");

        ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
        ToolTipManager.sharedInstance().setInitialDelay(0);
        m_refresh.requestFocus();
        // init is cleared only once every control exists, so from here on listeners see a complete
        // panel.
        init = false;
    }

    /**
     * Creates the vertical split pane used by a tab.
     *
     * @return The new split pane.
     */
    private JSplitPane getSplitTab() {
        // The divider is fixed (disabled, 2 pixels wide). A resize weight of 1 gives all extra
        // height to the top graph.
        JSplitPane j = new JSplitPane();
        j.setOrientation(JSplitPane.VERTICAL_SPLIT);
        j.setDividerSize(2);
        j.setEnabled(false);
        j.setDividerLocation(.6);
        j.setResizeWeight(1);
        return j;
    }

    /**
     * Creates the panel that contains the stacked protocol graph.
     *
     * @return The panel that contains the stacked protocol graph.
     */
    private JPanel getPortStack() {
        final JPanel m_stackPanel = new JPanel();
        m_stackPanel.setOpaque(true);
        m_stackPanel.setBackground(Color.WHITE);
        m_stackPanel.setLayout(new BorderLayout());

        NSDropDownButton scale = getGraphScaleList();
        removeComponent(m_portTitle);
        m_portTitle = new JLabel("<html><font size=5>" + NSStrings.get("Top Network Ports", "default", "") + "</font></html>");
        setPortTitle();

        // A panel containing the title and scale popup button at the top.
        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BorderLayout());
        top.add(scale, BorderLayout.WEST);
        top.add(m_portTitle, BorderLayout.CENTER);

        m_stackPanel.add(top, BorderLayout.NORTH);

        m_graphPortStacked = new NSGraph(stackSize.width, stackSize.height, m_reg);
        m_graphPortStacked.setAlignmentX(Component.RIGHT_ALIGNMENT);
        m_graphPortStacked.enableOverlay(true);
        m_graphPortStacked.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                performStackDrag(m_graphPortStacked);
            }
        });

        m_stackPanel.add(m_graphPortStacked, BorderLayout.CENTER);

        return m_stackPanel;
    }

    /**
     * Creates the panel that contains the port pie graph and protocol table.
     *
     * @return The panel with the port pie graph and protocol table.
     */
    private JPanel getPortPieAndTable() {
        final JPanel m_portPanel = new JPanel();
        m_portPanel.setLayout(new GridBagLayout());
        m_protoTable = new NSProtocolList();
        m_protoTable.setAlignmentX(0.5f);

        Action port_select_all = new AbstractAction() {
            private static final long serialVersionUID = 1;

            public void actionPerformed(ActionEvent e) {
                int nRows = m_protoTable.getProtoTable().getRowCount();
                m_protoTable.getProtoTable().setRowSelectionInterval(0, nRows - 1);
            }
        };
        getActionMap().put("port_select_all", port_select_all);

        Action port_filter = new AbstractAction() {
            private static final long serialVersionUID = 1;

            public void actionPerformed(ActionEvent e) {
                // This works on a single row only. Rows with protocol 0 are ignored, and a row
                // with port 0 filters on its protocol alone.
                int count = m_protoTable.getProtoTable().getSelectedRowCount();
                if (count == 0) {
                    return;
                }
                if (count == 1) {
                    ProtocolDistributionData hud = m_protoTable.getSelectedData();
                    if (hud.getProtocol() != 0) {
                        int selection = hud.getPort();
                        if (selection != 0) {
                            m_reg.getFilterManager().selectPort(selection, hud.getProtocol(), true);
                        } else {
                            m_reg.getFilterManager().selectProtocol(hud.getProtocol());
                        }
                        m_navstat.setQueryPort(selection + "");
                        updatePanel();
                    }
                } else {
                    JOptionPane.showMessageDialog(m_frame, "This option can only be used with a single selected row.", "Select Only One Row", JOptionPane.WARNING_MESSAGE);
                }
            }
        };
        getActionMap().put("port_filter", port_filter);

        Action port_filter_exclude = new AbstractAction() {
            private static final long serialVersionUID = 1;

            public void actionPerformed(ActionEvent e) {
                int count = m_protoTable.getProtoTable().getSelectedRowCount();
                if (count == 0) {
                    return;
                }
                if (count == 1) {
                    ProtocolDistributionData hud = m_protoTable.getSelectedData();
                    if (hud.getProtocol() != 0) {
                        int selection = hud.getPort();
                        if (selection != 0) {
                            // Exclusion is expressed by negating the port or protocol number. The
                            // status bar shows the port with a "!" prefix.
                            m_reg.getFilterManager().selectPort(-selection, hud.getProtocol(), true);
                        } else {
                            m_reg.getFilterManager().selectProtocol( -hud.getProtocol());
                        }
                        m_navstat.setQueryPort("!" + selection);
                        updatePanel();
                    }
                } else {
                    JOptionPane.showMessageDialog(m_frame, "This option can only be used with a single selected row.", "Select Only One Row", JOptionPane.WARNING_MESSAGE);
                }
            }
        };
        getActionMap().put("port_filter_exclude", port_filter_exclude);

        Action port_copy = new AbstractAction() {
            private static final long serialVersionUID = 1;

            public void actionPerformed(ActionEvent e) {
                TransferHandler th = m_protoTable.getProtoTable().getTransferHandler();
                if (th != null) {
                    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                    th.exportToClipboard(m_protoTable.getProtoTable(), cb, TransferHandler.COPY);
                }
            }
        };
        getActionMap().put("port_copy", port_copy);

        m_protoTableMenu = getPortContextMenu();

        m_protoTable.getProtoTable().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    ProtocolDistributionData d = m_protoTable.getSelectedData();
                    if (d == null) {
                        return;
                    }
                    // A row that should carry a port but shows port 0 is ignored.
                    if (d.getPort() == 0 && d.shouldHavePort()) {
                        return;
                    }
                    m_navstat.setQueryPort(d.getPortName() + "");
                    // Protocols other than TCP (6) and UDP (17) have no ports.
                    if (d.getProtocol() != 6 && d.getProtocol() != 17) {
                        m_reg.getFilterManager().selectProtocol(d.getProtocol());
                    } else {
                        m_reg.getFilterManager().selectPort(d.getPort(), d.getProtocol(), true);
                    }
                    updatePanel();
                } else if (e.getButton() != MouseEvent.BUTTON3) {
                } else {
                    evaluatePopup(e);
                }
            }

            public void mousePressed(MouseEvent e) {
                evaluatePopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                evaluatePopup(e);
            }

            // This runs on press, release and click because the popup trigger arrives on different
            // events on different platforms. Right-clicking a row outside the current selection
            // selects only that row. Off the rows, rowAtPoint gives -1, setRowSelectionInterval
            // then throws, and no menu is shown.
            private void evaluatePopup(MouseEvent e) {
                // handle right clicking on rows of the table
                int count = m_protoTable.getProtoTable().getSelectedRowCount();

                int r = m_protoTable.getProtoTable().rowAtPoint(e.getPoint());
                if (count == 0) {
                    try {
                        m_protoTable.getProtoTable().setRowSelectionInterval(r, r);
                    } catch (Exception exp) {
                        return;
                    }
                } else {
                    int[] rows = m_protoTable.getProtoTable().getSelectedRows();
                    boolean inRow = false;
                    for (int i = 0; i < rows.length; i++) {
                        if (rows[i] == r) {
                            inRow = true;
                        }
                    }
                    if (!inRow) {
                        try {
                            m_protoTable.getProtoTable().setRowSelectionInterval(r, r);
                        } catch (Exception exp) {
                            return;
                        }
                    }
                }
                if (e.isPopupTrigger()) {
                    m_protoTableMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });

        m_graphPortPie = new NSGraph(protoSize.width, protoSize.height, m_reg);
        m_graphPortPie.setAlignmentX(0.5f);

        GridBagConstraints cg = new GridBagConstraints();
        cg.gridx = 0;
        cg.gridy = 0;
        cg.gridwidth = 1;
        cg.gridheight = 1;
        cg.weightx = .10;
        cg.weighty = 1.0;
        cg.fill = GridBagConstraints.BOTH;
        cg.anchor = GridBagConstraints.LINE_START;

        GridBagConstraints ct = new GridBagConstraints();
        ct.gridx = 1;
        ct.gridy = 0;
        ct.gridwidth = 2;
        ct.gridheight = 1;
        ct.weightx = .80;
        ct.weighty = 1.0;
        ct.fill = GridBagConstraints.BOTH;
        ct.anchor = GridBagConstraints.LINE_END;

        m_portPanel.add(m_graphPortPie, cg);
        m_portPanel.add(m_protoTable, ct);

        m_portPanel.setAlignmentX(0.5f);

        return m_portPanel;
    }

    /**
     * This method will remove all current components and rebuild them using the
     * same session and connection.
     */
    public void rebuildUI() {
        try {
            // This must be called off the event dispatch thread. invokeAndWait throws an Error
            // there, and the catch below does not handle it.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    stop(true);
                    restartGUI();
                }
            });

            revalidate();
            repaint();
        } catch (Exception e) {
            throwError("Could not restart UI", e);
        }
    }

    /**
     * Calculates the times that correspond to the X positions from the drag
     * selection.
     *
     * @param graph The graph used for selection to calculate times of the
     *            selection.
     * @param left The left point of the selection.
     * @param right The right point of the selection.
     * @return If the X points were correctly calculated.
     */
    public boolean changeTimeViaDragging(NSGraph graph, int left, int right) {
        // The current range is pushed onto the zoom history before it is replaced, so zoom-out can
        // return to it. updatePanel(false) turns auto-update off for the chosen range. The result
        // is always true.
        m_navstat.zoomIn(m_reg.getFilterManager().getCurrentFilter().getStart(),
        m_reg.getFilterManager().getCurrentFilter().getEnd());
        Date new_start = graph.getOverlayTime(left);
        Date new_end = graph.getOverlayTime(right);
        GregorianCalendar gcstart = new GregorianCalendar();
        gcstart.setTime(new_start);
        GregorianCalendar gcend = new GregorianCalendar();
        gcend.setTime(new_end);
        m_reg.getFilterManager().changeTime(gcstart, gcend);
        setDurationZoom(true);
        updatePanel(false);
        return true;
    }

    /**
     * Performs a drag after a selection and zooms in to a time range requested.
     */
    private void performHostStackDrag() {
        // A drag counts only when both edges are past x = 0, the overlay is showing and the
        // minimum width is exceeded. Otherwise the selection is cleared.
        if (m_graphHostStacked.getXLeft() > 0 && m_graphHostStacked.getXRight() > 0 && m_graphHostStacked.isOverlayShowing() && m_graphHostStacked.overMinimumWidth())
        changeTimeViaDragging(m_graphHostStacked, m_graphHostStacked.getXLeft(), m_graphHostStacked.getXRight());
        else {
            m_graphHostStacked.resetSelection();
        }
    }

    /**
     * Selects all the items in the host table.
     */
    private void selectAllHostsFromTable() {
        int nRows = m_hostTable.getHostTable().getRowCount();
        m_hostTable.getHostTable().setRowSelectionInterval(0, nRows - 1);
    }

    /**
     * Takes the selected host from the host table and filters on it.
     *
     * @param include true Filter ON the host.
     * @param include false Filter EXCLUDES the host.
     */
    private void filterOnSelectedHost(boolean include) {
        // This works on a single row only. Exclusion prefixes the address with "!" in both the
        // filter and the status bar. The row whose address is all zeros is skipped; the copy
        // action shows it as "Other".
        int count = m_hostTable.getHostTable().getSelectedRowCount();
        String selection = "";
        if (count == 0) {
            return;
        }
        if (count == 1) {
            String inc = "";
            if (!include) {
                inc = "!";
            }
            HostUsageData hud = m_hostTable.getSelectedData();
            if (hud.getHostAddress().getHostAddress().equalsIgnoreCase("0:0:0:0:0:0:0:0") == false) {
                selection = new String(hud.getHostAddress().getHostAddress());
                m_reg.getFilterManager().selectHost(inc + selection);
                m_navstat.setQueryHost(inc + selection);
                updatePanel();
            }
        } else {
            JOptionPane.showMessageDialog(m_frame, "This option can only be used with a single selected row.", "Select Only One Row", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Creates the panel that contains the host stack graph.
     */
    private JPanel getHostStack() {
        final JPanel m_stackPanel = new JPanel();
        m_stackPanel.setOpaque(true);
        m_stackPanel.setBackground(Color.WHITE);
        m_stackPanel.setLayout(new BorderLayout());

        NSDropDownButton scale = getGraphScaleList();

        removeComponent(m_hostTitle);
        m_hostTitle = new JLabel("<html>&nbsp; &nbsp; &nbsp;<font size=5>" + NSStrings.get("Top Network Hosts", "default", "") + "</font></html>");
        setHostTitle();
        // A panel containing the title and scale popup button at the top.
        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BorderLayout());
        top.add(scale, BorderLayout.WEST);
        top.add(m_hostTitle, BorderLayout.CENTER);

        m_stackPanel.add(top, BorderLayout.NORTH);

        m_graphHostStacked = new NSGraph(stackSize.width, stackSize.height, m_reg);
        m_graphHostStacked.setAlignmentX(Component.RIGHT_ALIGNMENT);
        m_graphHostStacked.enableOverlay(true);

        m_graphHostStacked.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                performHostStackDrag();
            }
        });

        m_stackPanel.add(m_graphHostStacked, BorderLayout.CENTER);

        return m_stackPanel;
    }

    /**
     * This method creates the JPanel that contains the host pie graph and host
     * table.
     */
    private JPanel getHostPieAndTable() {
        final JPanel m_hostsPanel = new JPanel();
        m_hostsPanel.setLayout(new GridBagLayout());
        m_hostTable = new NSHostsList(m_hostresolver, m_whois);
        m_hostTable.setAlignmentX(0.5f);

        Action host_select_all = new AbstractAction() {
            private static final long serialVersionUID = 1;

            public void actionPerformed(ActionEvent e) {
                selectAllHostsFromTable();
            }
        };
        getActionMap().put("host_select_all", host_select_all);

        Action host_filter = new AbstractAction() {
            private static final long serialVersionUID = 1;

            public void actionPerformed(ActionEvent e) {
                filterOnSelectedHost(true);
            }
        };
        getActionMap().put("host_filter", host_filter);

        Action host_filter_exclude = new AbstractAction() {
            private static final long serialVersionUID = 1;

            public void actionPerformed(ActionEvent e) {
                filterOnSelectedHost(false);
            }
        };
        getActionMap().put("host_filter_exclude", host_filter_exclude);

        Action host_whois = new AbstractAction() {
            private static final long serialVersionUID = 1;

            public void actionPerformed(ActionEvent e) {
                int count = m_hostTable.getHostTable().getSelectedRowCount();
                if (count == 0) {
                    return;
                }
                if (count == 1) {
                    HostUsageData hud = m_hostTable.getSelectedData();
                    JOptionPane.showMessageDialog(m_frame, m_reg.getWhois().lookup(null, hud.getHostAddress()), "Whois Information", JOptionPane.DEFAULT_OPTION);
                } else {
                    JOptionPane.showMessageDialog(m_frame, "This option can only be used with a single selected row.", "Select Only One Row", JOptionPane.WARNING_MESSAGE);
                }
            }
        };
        getActionMap().put("host_whois", host_whois);

        Action host_copy_ip = new AbstractAction() {
            private static final long serialVersionUID = 1;

            public void actionPerformed(ActionEvent e) {
                int count = m_hostTable.getHostTable().getSelectedRowCount();
                String selection = "";
                if (count == 0) {
                    return;
                }
                if (count == 1) {
                    HostUsageData hud = m_hostTable.getSelectedData();
                    if (hud.getHostAddress().getHostAddress().equalsIgnoreCase("0:0:0:0:0:0:0:0")) {
                        selection = NSStrings.get("Other", "default", "");
                    } else {
                        selection = new String(hud.getHostAddress().getHostAddress());
                    }
                } else {
                    // Several rows are copied one address per line, with no trailing newline. The
                    // all-zero address is written as "Other".
                    int[] rows = m_hostTable.getHostTable().getSelectedRows();
                    for (int i = 0; i < rows.length; i++) {
                        int index = rows[i];
                        HostUsageTableModel hum = (HostUsageTableModel) m_hostTable.getHostTable().getModel();
                        HostUsageData hud = hum.getDataAt(index);
                        InetAddress ia = hud.getHostAddress();
                        if (ia.getHostAddress().equalsIgnoreCase("0:0:0:0:0:0:0:0")) {
                            selection += NSStrings.get("Other", "default", "");
                        } else {
                            selection += ia.getHostAddress();
                        }
                        if (i + 1 < rows.length) {
                            selection += "\n";
                        }
                    }
                }
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(selection), null);
            }
        };
        getActionMap().put("host_copy_ip", host_copy_ip);

        Action host_copy = new AbstractAction() {
            private static final long serialVersionUID = 1;

            public void actionPerformed(ActionEvent e) {
                TransferHandler th = m_hostTable.getHostTable().getTransferHandler();
                if (th != null) {
                    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                    th.exportToClipboard(m_hostTable.getHostTable(), cb, TransferHandler.COPY);
                }
            }
        };
        getActionMap().put("host_copy", host_copy);

        m_hostTableMenu = getHostContextMenu();

        m_hostTable.getHostTable().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    HostUsageData d = m_hostTable.getSelectedData();
                    if (d == null) {
                        return;
                    }
                    // Rows of type 0 are ignored.
                    if (d.getType() == 0) {
                        return;
                    }
                    m_navstat.setQueryHost(InetAddress2.toString(d.getHostAddress()));
                    m_reg.getFilterManager().selectHost(InetAddress2.toString(d.getHostAddress()));
                    updatePanel();
                } else if (e.getButton() != MouseEvent.BUTTON3) {
                } else {
                    evaluatePopup(e);
                }
            }

            public void mousePressed(MouseEvent e) {
                evaluatePopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                evaluatePopup(e);
            }

            // Same selection and popup rules as the ports table.
            private void evaluatePopup(MouseEvent e) {
                // handle right clicking on rows of the table
                int count = m_hostTable.getHostTable().getSelectedRowCount();

                int r = m_hostTable.getHostTable().rowAtPoint(e.getPoint());
                if (count == 0) {
                    try {
                        m_hostTable.getHostTable().setRowSelectionInterval(r, r);
                    } catch (Exception exp) {
                        return;
                    }
                } else {
                    int[] rows = m_hostTable.getHostTable().getSelectedRows();
                    boolean inRow = false;
                    for (int i = 0; i < rows.length; i++) {
                        if (rows[i] == r) {
                            inRow = true;
                        }
                    }
                    if (!inRow) {
                        try {
                            m_hostTable.getHostTable().setRowSelectionInterval(r, r);
                        } catch (Exception exp) {
                            return;
                        }
                    }
                }
                if (e.isPopupTrigger()) {
                    m_hostTableMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });

        m_graphHostPie = new NSGraph(hostSize.width, hostSize.height, m_reg);
        m_graphHostPie.setAlignmentX(0.5f);

        // The pie takes one column and the table two. Weights are relative, so the table gets
        // eight times the pie's share of any extra width.
        GridBagConstraints cg = new GridBagConstraints();
        cg.gridx = 0;
        cg.gridy = 0;
        cg.gridwidth = 1;
        cg.gridheight = 1;
        cg.weightx = .10;
        cg.weighty = 1.0;
        cg.fill = GridBagConstraints.BOTH;
        cg.anchor = GridBagConstraints.LINE_START;

        GridBagConstraints ct = new GridBagConstraints();
        ct.gridx = 1;
        ct.gridy = 0;
        ct.gridwidth = 2;
        ct.gridheight = 1;
        ct.weightx = .80;
        ct.weighty = 1.0;
        ct.fill = GridBagConstraints.BOTH;
        ct.anchor = GridBagConstraints.LINE_END;

        m_hostsPanel.add(m_graphHostPie, cg);
        m_hostsPanel.add(m_hostTable, ct);

        m_hostsPanel.setAlignmentX(0.5f);

        return m_hostsPanel;
    }

    /**
     * Creates the panel that contains the stacked VLAN graph.
     *
     * @return The panel that contains the stacked VLAN graph.
     */
    private JPanel getVlanStack() {
        final JPanel m_stackPanel = new JPanel();
        m_stackPanel.setOpaque(true);
        m_stackPanel.setBackground(Color.WHITE);
        m_stackPanel.setLayout(new BorderLayout());

        NSDropDownButton scale = getGraphScaleList();
        removeComponent(m_vlanTitle);
        m_vlanTitle = new JLabel("<html>&nbsp; &nbsp; &nbsp;<font size=5>" + NSStrings.get("Top VLANs", "default", "") + "</font></html>");
        setVlanTitle();
        // A panel containing the title and scale popup button at the top.
        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BorderLayout());
        top.add(scale, BorderLayout.WEST);
        top.add(m_vlanTitle, BorderLayout.CENTER);

        m_stackPanel.add(top, BorderLayout.NORTH);

        m_graphVlanStacked = new NSGraph(stackSize.width, stackSize.height, m_reg);
        m_graphVlanStacked.setAlignmentX(Component.RIGHT_ALIGNMENT);
        m_graphVlanStacked.enableOverlay(true);
        m_graphVlanStacked.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                performStackDrag(m_graphVlanStacked);
            }
        });

        m_stackPanel.add(m_graphVlanStacked, BorderLayout.CENTER);
        return m_stackPanel;
    }

    /**
     * Zooms to the time range selected on the given stack graph, or clears the
     * selection if it is not usable.
     */
    protected synchronized void performStackDrag(NSGraph stackGraph) {
        // Same rules as performHostStackDrag and changeTimeViaDragging, for whichever stack graph
        // was released.
        if (stackGraph.getXLeft() > 0 && stackGraph.getXRight() > 0 && stackGraph.isOverlayShowing() && stackGraph.overMinimumWidth()) {
            m_navstat.zoomIn(m_reg.getFilterManager().getCurrentFilter().getStart(),
            m_reg.getFilterManager().getCurrentFilter().getEnd());
            Date new_start = stackGraph.getOverlayTime(stackGraph.getXLeft());
            Date new_end = stackGraph.getOverlayTime(stackGraph.getXRight());
            GregorianCalendar gcstart = new GregorianCalendar();
            gcstart.setTime(new_start);
            GregorianCalendar gcend = new GregorianCalendar();
            gcend.setTime(new_end);
            m_reg.getFilterManager().changeTime(gcstart, gcend);
            setDurationZoom(true);

            updatePanel(false);
        } else {
            stackGraph.resetSelection();
        }
    }

    /**
     * Takes the selected VLAN from the VLAN table and filters on it.
     *
     * @param include true - Causes the filter to include ON the vlan.<br>
     *            false - Excludes the vlan.
     */
    private void filterOnSelectedVlan(boolean include) {
        // This works on a single row only, and rows numbered -1 are skipped. Exclusion travels as
        // the include flag of the VlanSelection and is shown with a "!" prefix.
        int count = m_vlanTable.getVlanTable().getSelectedRowCount();
        String selection = "";
        if (count == 0) {
            return;
        }
        if (count == 1) {
            String inc = "";
            if (!include) {
                inc = "!";
            }
            VlanData hud = m_vlanTable.getSelectedData();
            if (hud.getNumber() != -1) {
                selection = Integer.toString(hud.getNumber());
                NSNavigationStatus.VlanSelection vlan = m_navstat.new VlanSelection(hud.getNumber(), include);
                m_reg.getFilterManager().selectVlan(vlan);
                m_navstat.setQueryVlanField(inc + selection);
                updatePanel();
            }
        } else {
            JOptionPane.showMessageDialog(m_frame, "This option can only be used with a single selected row.", "Select Only One Row", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * This method creates the JPanel that contains the VLAN pie graph and VLAN
     * table.
     *
     * @return It creates and returns a JPanel containing all needed graphs and
     *         the VLAN table for the VLAN panel.
     */
    private JPanel getVlanPieAndTable() {
        final JPanel vlanPanel = new JPanel();
        vlanPanel.setLayout(new GridBagLayout());
        m_vlanTable = new NSVlanList();
        m_vlanTable.setAlignmentX(0.5f);

        Action vlan_filter = new AbstractAction() {
            private static final long serialVersionUID = 1;

            public void actionPerformed(ActionEvent e) {
                filterOnSelectedVlan(true);
            }
        };
        getActionMap().put("vlan_filter", vlan_filter);

        Action vlan_filter_exclude = new AbstractAction() {
            private static final long serialVersionUID = 1;

            public void actionPerformed(ActionEvent e) {
                filterOnSelectedVlan(false);
            }
        };
        getActionMap().put("vlan_filter_exclude", vlan_filter_exclude);

        Action vlan_copy = new AbstractAction() {
            private static final long serialVersionUID = 1;

            public void actionPerformed(ActionEvent e) {
                TransferHandler th = m_vlanTable.getVlanTable().getTransferHandler();
                if (th != null) {
                    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                    th.exportToClipboard(m_vlanTable.getVlanTable(), cb, TransferHandler.COPY);
                }
            }
        };
        getActionMap().put("vlan_copy", vlan_copy);

        m_vlanTableMenu = getVlanContextMenu();

        m_vlanTable.getVlanTable().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    VlanData d = m_vlanTable.getSelectedData();
                    if (d == null) {
                        return;
                    }
                    // Rows numbered -1 are skipped here as well, before filterOnSelectedVlan
                    // repeats the check.
                    if (d.getNumber() == -1) {
                        return;
                    }
                    filterOnSelectedVlan(true);
                } else if (e.getButton() != MouseEvent.BUTTON3) {

                } else {
                    evaluatePopup(e);
                }
            }

            public void mousePressed(MouseEvent e) {
                evaluatePopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                evaluatePopup(e);
            }

            // Same selection and popup rules as the ports table.
            private void evaluatePopup(MouseEvent e) {
                // handle right clicking on rows of the table
                int count = m_vlanTable.getVlanTable().getSelectedRowCount();

                int r = m_vlanTable.getVlanTable().rowAtPoint(e.getPoint());
                if (count == 0) {
                    try {
                        m_vlanTable.getVlanTable().setRowSelectionInterval(r, r);
                    } catch (Exception exp) {
                        return;
                    }
                } else {
                    int[] rows = m_vlanTable.getVlanTable().getSelectedRows();
                    boolean inRow = false;
                    for (int i = 0; i < rows.length; i++) {
                        if (rows[i] == r) {
                            inRow = true;
                        }
                    }
                    if (!inRow) {
                        try {
                            m_vlanTable.getVlanTable().setRowSelectionInterval(r, r);
                        } catch (Exception exp) {
                            return;
                        }
                    }
                }
                if (e.isPopupTrigger()) {
                    m_vlanTableMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });

        m_graphVlanPie = new NSGraph(hostSize.width, hostSize.height, m_reg);
        m_graphVlanPie.setAlignmentX(0.5f);

        GridBagConstraints cg = new GridBagConstraints();
        cg.gridx = 0;
        cg.gridy = 0;
        cg.gridwidth = 1;
        cg.gridheight = 1;
        cg.weightx = .10;
        cg.weighty = 1.0;
        cg.fill = GridBagConstraints.BOTH;
        cg.anchor = GridBagConstraints.LINE_START;

        GridBagConstraints ct = new GridBagConstraints();
        ct.gridx = 1;
        ct.gridy = 0;
        ct.gridwidth = 2;
        ct.gridheight = 1;
        ct.weightx = .80;
        ct.weighty = 1.0;
        ct.fill = GridBagConstraints.BOTH;
        ct.anchor = GridBagConstraints.LINE_END;

        vlanPanel.add(m_graphVlanPie, cg);
        vlanPanel.add(m_vlanTable, ct);

        vlanPanel.setAlignmentX(0.5f);

        return vlanPanel;
    }

    /**
     * An interrupt ends the sleep early and is otherwise ignored.
     */
    private void msleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {}
    }

    /**
     * This starts up the GUI and also starts the registration of all needed
     * items and registers all the GUI items with the server communication object
     * to do its updating work. This should only be performed after the GUI items
     * have been initialized.
     *
     * @param in The input stream connection to the server.
     * @param out The output stream connection to the server.
     * @param l A wrapper to a normal logger to forward error output properly.
     */
    private void start(InputStream in, OutputStream out, Logger l, boolean restarting) {
        // A restart reuses the existing connection. The streams are not checked or replaced, the
        // logger is not registered again and no connection is started. On a first start with a
        // missing stream, the connection state is set to 0 and the method returns.
        if (!restarting) {
            l.config("Attempting to start IMFlows " + NSVersion.getVersion());
        }
        debug("Attempting to " + (restarting ? "restart" : "start") + " IMFlows " + NSVersion.getVersion());

        if (!restarting) {
            if (in == null | out == null) {
                if (m_sessionComm != null) {
                    m_sessionComm.setConnectionState(0);
                }
                debug("Invalid connection!");
                return;
            }

            if (m_sessionComm == null) {
                m_sessionComm = new SessionComm(in, out);
            } else {
                m_sessionComm.setIOStreams(in, out);
            }
        }
        // try-catch to handle null pointer exceptions so they are caught and then
        // a meaningful error message is shown
        try {
            if (!restarting) {
                debug("Registering Logger");
                m_sessionComm.registerLogger(l);
            }

            debug("Registering graphs");
            m_sessionComm.registerPortStackGraph(m_graphPortStacked);
            m_sessionComm.registerHostStackGraph(m_graphHostStacked);
            m_sessionComm.registerVLANStackGraph(m_graphVlanStacked);
            m_sessionComm.registerHostList(m_hostTable);
            m_sessionComm.registerVlanList(m_vlanTable);
            m_sessionComm.registerHostPieGraph(m_graphHostPie);
            m_sessionComm.registerPortList(m_protoTable);
            m_sessionComm.registerPortPieGraph(m_graphPortPie);
            m_sessionComm.registerVLANPieGraph(m_graphVlanPie);

            debug("Registering Status Monitor");
            m_sessionComm.registerStatus(m_status);

            debug("Registering Exporter List");
            m_sessionComm.registerExporterList(m_exporterTable);
            m_sessionComm.registerSessionsTab(m_sessionTable);
        } catch (Exception ex) {
            debug("SessionComm Failure 1");
            throwError("Could not register UI components with server session object", ex);
        }

        try {

            // See if the previous config window should be re-displayed.
            NSConfigWindow oldW = restarting ? m_configWindow : null;
            // The config window is shown again only if it was visible inside the settings dialog,
            // and then on the tab that was selected.
            boolean repost = oldW != null && oldW.getParent() != null && sd != null && sd.isVisible() && (oldW.getParent().equals(sd) || oldW.getParent().equals(sd.getContentPane()));

            NSConfigWindow newW = new NSConfigWindow((repost) ? oldW.getSelectedTabTitle() : null, sd, m_reg, m_exporterTable);
            m_configWindow = newW;

            // The old window is torn down only after its tab title has been read.
            if (oldW != null) {
                oldW.closeWindow();
                oldW.destroy();
                removeComponent(oldW);
            }
            if (sd != null) {
                sd.getContentPane().add(newW);
                sd.pack();
                sd.revalidate();
            }

            if (repost) {
                sd.setVisible(true);
                sd.repaint();
            }

        } catch (Exception ex) {
            debug("Config Window Failure");
            throwError("Could not " + ((restarting) ? "recreate" : "create") + " configuration window", ex);
        }

        // Need to re-create the glasspane.
        allocateGlassPane();

        // Then register the resolver.
        m_serviceResolver.setSessionComm(m_sessionComm);
        m_sessionComm.registerServiceResolver(m_serviceResolver);
        m_protoTable.setServiceResolver(m_serviceResolver);
        m_sessionTable.setServiceResolver(m_serviceResolver);

        if (restarting) {
            running = true;
        } else {
            if (m_sessionComm != null && in != null && out != null) {
                debug("***Starting Connection***");
                m_sessionComm.startConnection();
            } else {
                debug("***Stopping Connection*** (m_sessionComm = " + m_sessionComm + ", in = " + in + ", out = " + out);
                m_sessionComm.stopConnection();
                m_refresh.setEnabled(false);
            }

            debug("***Waiting for Connection***");
            // This blocks the calling thread in 100 ms steps for as long as the connection state
            // is 1.
            while (m_sessionComm.getConnectionState() == SessionComm.STATE_CONNECTING) {
                msleep(100);
            }
            debug("***Connection Complete***");
            running = true;

            // Wait a moment for connection to activate before querying data.
            msleep(100);
        }
        // Must be performed after the session comm object starts its
        // conversation with the server.
        if (m_sessionComm != null) {
            m_sessionComm.retrieveExporters(this, !restarting);
        }
        // The first query goes out now, as it does when the server reports start-up complete.
        if (!restarting) {
            m_status.setStatus(NSQueryStatus.READY);
            updatePanel();
        }

        try {
            stateTimer.start();
            autoUpdateTimer.start();
        } catch (Exception e) {
            throwError("Could not initialize state/auto timer", e);
        }

        // A null logger means a restart, because restart passes null.
        if (l != null) {
            l.config("Successfully started IMFlows " + NSVersion.getVersion());
        } else {
            debug("Successfully restarted IMFlows " + NSVersion.getVersion());
        }
    }

    /**
     * This method is the outward entry into the start and performs a first time
     * start.
     *
     * @param in
     * @param out
     * @param l
     */
    public synchronized void start(InputStream in, OutputStream out, Logger l) {
        start(in, out, l, false);
    }

    /**
     * This method reinitializes the GUI components and restarts connections. This
     * assumes a start has previously been done and re-creates a prior state.
     */
    public final void restart() {
        // Null streams and a null logger are passed; start skips them for restarts.
        start(null, null, null, true);
        refreshAboutWindows();
    }

    /**
     * Removes the component from the container and frees up any unused memory.
     *
     * @param c The component to be removed and deleted.
     */
    private void removeComponent(Component c) {
        // Null and unparented components are ignored.
        if (c != null) {
            Container parent = c.getParent();
            if (parent != null) {
                parent.remove(c);
                parent.invalidate();
            }
        }
    }

    /**
     * The report page size in points, and the minimum margin used when the paper is smaller.
     */
    private static final int NS_GRAPHIC_PAGE_WIDTH = 512;
    private static final int NS_GRAPHIC_PAGE_HEIGHT = 692;
    private static final int MINIMAL_MARGIN = 12;

    /**
     * When the UI is closed, it frees many OS resources.
     *
     * @param GUIonly true If only restarting the GUI components.
     * @param GUIonly false If closing the application.
     */
    private synchronized void stop(boolean GUIonly) {
        // GUIonly keeps the about window, the config window, the connection and the registry.
        // Timers, graphs, the exporter table, the printer and the status are torn down in both
        // cases.
        NSRegistry.removeAllListeners(this);

        if (GUIonly == false) {
            if (m_aboutWin != null) {
                m_aboutWin.dispose();
                m_aboutWin = null;
            }

            if (m_configWindow != null) {
                m_configWindow.destroy();
                m_configWindow = null;
            }

            if (m_sessionComm != null) {
                m_sessionComm.stopConnection();
                m_sessionComm = null;
            }

        }

        if (refreshOnResizeTimer != null) {
            refreshOnResizeTimer.stop();
            refreshOnResizeTimer = null;

        }
        if (m_secondaryRefreshTimer != null) {
            m_secondaryRefreshTimer.stop();
            m_secondaryRefreshTimer = null;
        }
        if (stateTimer != null) {
            stateTimer.stop();
            stateTimer = null;
        }
        if (autoUpdateTimer != null) {
            autoUpdateTimer.stop();
            autoUpdateTimer = null;
        }

        if (m_exporterTable != null) {
            m_exporterTable.shutdown();
            m_exporterTable = null;
        }

        if (m_graphPortStacked != null) {
            NSRegistry.removeAllListeners(m_graphPortStacked);
            m_graphPortStacked.reset();
            removeComponent(m_graphPortStacked);
            m_graphPortStacked = null;
        }
        if (m_graphHostStacked != null) {
            NSRegistry.removeAllListeners(m_graphHostStacked);
            m_graphHostStacked.reset();
            removeComponent(m_graphHostStacked);
            m_graphHostStacked = null;
        }
        if (m_graphVlanStacked != null) {
            NSRegistry.removeAllListeners(m_graphVlanStacked);
            m_graphVlanStacked.reset();
            removeComponent(m_graphVlanStacked);
            m_graphVlanStacked = null;
        }
        if (m_graphVlanPie != null) {
            NSRegistry.removeAllListeners(m_graphVlanPie);
            m_graphVlanPie.reset();
            removeComponent(m_graphVlanPie);
            m_graphVlanPie = null;
        }
        if (m_graphPortPie != null) {
            NSRegistry.removeAllListeners(m_graphPortPie);
            m_graphPortPie.reset();
            removeComponent(m_graphPortPie);
            m_graphPortPie = null;
        }
        if (m_graphHostPie != null) {
            NSRegistry.removeAllListeners(m_graphHostPie);
            m_graphHostPie.reset();
            removeComponent(m_graphHostPie);
            m_graphHostPie = null;
        }

        if (m_reg != null) {
            m_reg.reset(GUIonly);
            if (!GUIonly) m_reg = null;
        }

        if (m_reportPrinter != null) {
            m_reportPrinter.clearReferences();
            m_reportPrinter = null;
        }

        m_serviceResolver = null;

        if (m_status != null) {
            m_status.stop();
            m_status = null;
        }

        Window w = SwingUtilities.windowForComponent(this);

        if (w != null && w instanceof JFrame) {
            JFrame j = (JFrame) w;
            if (j != null) {
                j.setMenuBar(null);
            }
        }

        // When closing with the X, get rid of the action map.
        getActionMap().clear();
        running = false;
    }

    /**
     * When the UI is closed, it frees many OS resources.
     */
    public void stop() {
        // This method is used when the panel is closed by the user.
        boolean GUIonly = false;
        stop(GUIonly);
    }

    /**
     * This resets all the GUI related items in the UI but retains live
     * connections.
     */
    private void restartGUI() {
        // Order matters here. stop(true) leaves m_sessionComm and m_reg in place for initialize to
        // reuse, and restart then registers the new components with that same connection.
        boolean GUIonly = true;
        stop(GUIonly);
        initialize(m_sessionComm);
        restart();
    }

    /**
     * Enables or disables the settings button only.
     */
    public void enableSettings(boolean enable) {
        m_settings.setEnabled(enable);
    }

    /**
     * This returns the visual component as a window ready to use. It can be added
     * to a panel or a new window.
     */
    public JComponent getComponent() {
        return getComponent(m_reg.getString(1) + " ");
    }

    /**
     * This retrieves the visual component with a new title.
     *
     * @param title The title of the window that flows will update as the window
     *            gains ancestrial control.
     */
    public JComponent getComponent(String title) {
        final JComponent m_Component = this;
        m_Component.setFocusable(true);
        m_windowTitle = title;

        // This runs each time the panel gets a new ancestor window. A JFrame gets a fixed 800 by
        // 600 size, the title, merged or new menus and the glass pane. A JDialog gets only the
        // title.
        m_Component.addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent e) {
                // Grab the owner window.
                Window w = SwingUtilities.windowForComponent(e.getComponent());
                if (m_sessionComm != null) {
                    m_sessionComm.registerParent(w);
                }

                if (w instanceof JFrame) {
                    JFrame j = (JFrame) w;
                    m_frame = j;

                    final Dimension dim = new Dimension(800, 600);
                    w.setPreferredSize(dim);
                    w.setMinimumSize(dim);
                    w.setMaximumSize(dim);

                    j.setTitle(m_windowTitle);

                    // An existing menu bar is merged into. Save goes on top of the first menu. The
                    // View items go into a menu titled "view" if one exists, otherwise a new View
                    // menu is added at index 2 (or 0 when there is a single menu). About goes at
                    // position 1 of the help menu, or of the last menu. Both search loops skip the
                    // last menu.
                    if (j.getJMenuBar() != null) {
                        // Update the existing menu bar.
                        int menus = j.getJMenuBar().getMenuCount();
                        JMenu file = j.getJMenuBar().getMenu(0);
                        JMenuItem save = new JMenuItem(getActionMap().get("save"));
                        save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
                        save.setText("Save");
                        save.setMnemonic('S');
                        file.insert(save, 0);

                        boolean foundview = false;
                        JMenu view = null;

                        // Search and use a pre-existing view menu which can add additional items.
                        for (int i = 0; i < menus - 1; i++) {
                            String str = j.getJMenuBar().getMenu(i).getText();
                            if (str.equalsIgnoreCase("view")) {
                                foundview = true;
                                view = j.getJMenuBar().getMenu(i);
                                break;
                            }
                        }

                        if (!foundview) {
                            view = getViewMenu();
                            j.getJMenuBar().add(view, (menus > 1) ? 2 : 0);
                        } else {
                            JMenuItem vhost = new JMenuItem(getActionMap().get("view-host"));
                            vhost.setText(NSStrings.get("Hosts", "default", "Menu Option"));
                            vhost.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
                            vhost.setMnemonic('1');

                            JMenuItem vport = new JMenuItem(getActionMap().get("view-port"));
                            vport.setText(NSStrings.get("Ports", "default", "Menu Option"));
                            vport.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
                            vport.setMnemonic('2');

                            JMenuItem vvlan = new JMenuItem(getActionMap().get("view-vlan"));
                            vvlan.setText(NSStrings.get("VLANs", "default", "Menu Option"));
                            vvlan.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
                            vvlan.setMnemonic('3');

                            JMenuItem vsession = new JMenuItem(getActionMap().get("view-session"));
                            vsession.setText(NSStrings.get("Sessions", "default", "Menu Option"));
                            vsession.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
                            vsession.setMnemonic('4');

                            JMenuItem vWhois = new JMenuItem(getActionMap().get("view-whois"));
                            vWhois.setText(NSStrings.get("Whois Lookup", "default", "Menu Option"));

                            view.insert(vhost, 0);
                            view.insert(vport, 1);
                            view.insert(vvlan, 2);
                            view.insert(vsession, 3);
                            view.add(vWhois);
                        }

                        // Add the settings menu item to the view menu.
                        JMenuItem prefs = new JMenuItem(getActionMap().get("settings"));
                        prefs.setText(MessageFormat.format(NSStrings.get("{0} Settings", "default", ""), m_reg.getString(1)));

                        view.add(prefs);
                        if (!isadmin) {
                            prefs.setEnabled(false);
                        }

                        // Search the help menu for an insert for the about item.
                        JMenu help = null;
                        for (int i = 0; i < menus - 1; i++) {
                            String str = j.getJMenuBar().getMenu(i).getText();
                            if (str.equalsIgnoreCase("help")) {
                                help = j.getJMenuBar().getMenu(i);
                                break;
                            }
                        }

                        JMenuItem about = new JMenuItem(getActionMap().get("view-about"));

                        menus = j.getJMenuBar().getMenuCount();
                        if (help == null) {
                            about.setText("About " + m_reg.getString(1));
                            j.getJMenuBar().getMenu(menus - 1).insert(about, 1);
                        } else {
                            about.setText("About " + m_reg.getString(1));
                            help.insert(about, 1);

                            // On macOS the help menu is moved to the end of the bar.
                            if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
                                if (help == null) {
                                    help = j.getJMenuBar().getMenu(menus - 1);
                                }
                                j.getJMenuBar().remove(help);
                                j.getJMenuBar().add(help);
                                help.revalidate();
                            }
                        }

                    } else {
                        // Menu bar will be created from scratch.
                        j.setJMenuBar(getMyMenuBar());
                    }

                    if (getGlassPane() == null) {
                        setGlassPane(new NSGlassPane(j, j.getJMenuBar()));
                    }
                    NSGlassPane g = getGlassPane();
                    j.getRootPane().setGlassPane(g);
                    g.setVisible(false);
                }

                if (w instanceof JDialog) {
                    JDialog j = (JDialog) w;
                    j.setTitle(m_windowTitle);
                }
            }

            public void ancestorRemoved(AncestorEvent e) {}

            public void ancestorMoved(AncestorEvent e) {}
        });

        m_settings.setEnabled(isadmin);
        Dimension dim = new Dimension(800, 600);
        m_Component.setPreferredSize(dim);
        m_Component.setMinimumSize(dim);
        m_Component.setMaximumSize(dim);
        m_Component.setSize(dim);
        return m_Component;
    }

    /**
     * @return Whether the flows panel is running or not.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * This method updates the time and user options of the duration of the
     * specified refresh time in seconds.
     *
     * @param sec the number of seconds to count down.
     */
    public boolean setAutoUpdateTimer(int sec) {
        // Returns false until initialize has built the timer and again after stop. A value of zero
        // turns auto-update off: the timer stops, the countdown reads 0, and autoUpdateSec keeps
        // the last non-zero rate.
        if (autoUpdateTimer == null) {
            return false;
        }
        secondsLeft = sec;
        if (sec == 0) {
            autoUpdateTimer.stop();
            m_autoUpdateOn = false;
            setAutoUpdateTooltip();
            return true;
        }
        m_autoUpdateOn = true;
        autoUpdateSec = sec;
        secondsLeft = sec;
        setAutoUpdateTooltip();
        // The timer always ticks once a second. The rate lives in the countdown, not in the timer
        // delay.
        autoUpdateTimer.setDelay(1000);
        autoUpdateTimer.setInitialDelay(1000);
        autoUpdateTimer.restart();
        return true;
    }

    /**
     * This sets the refresh tooltip according to the cases that follow:
     * <ul>
     * <li>If auto-update is on so it shows the time left until the next refresh.
     * <li>If auto-update has been disabled by the time displayed into the past.
     * <li>If auto-update is off.
     * </ul>
     */
    public void setAutoUpdateTooltip() {
        if (m_autoUpdateOn && m_autoUpdateEnabled) {
            m_autoRefreshComboBox.setToolTipText("<html>" + NSStrings.get("Set auto-update frequency (min)", "help", "Tooltip text for auto-update") + "<br>" + getTimeLeft(true) + "</html>");
            m_autoRefreshComboBox.setText(getTimeLeft(false));
        } else if (m_autoUpdateEnabled && !m_autoUpdateOn) {
            m_autoRefreshComboBox.setToolTipText("<html>" + NSStrings.get("Set auto-update frequency (min)<br>Currently OFF", "help", "Tooltip text for auto-update") + "</html>");
            m_autoRefreshComboBox.setText("--:--");
        } else {
            m_autoRefreshComboBox.setToolTipText("<html>" + NSStrings.get("Auto-update is disabled for custom time frames", "help", "Tooltip text for auto-update") + "<br>" + NSStrings.get("To re-enable auto-update, press 'forward to now'", "help", "Tooltip text for auto-update") + "</html>");
            m_autoRefreshComboBox.setText("--:--");
        }
    }

    /**
     * Gets the time left until the next refresh for display to the user.
     * @param includeHeader When true, places additional text on the display.
     * @return A string representation of the user readable refresh time.
     */
    public String getTimeLeft(boolean includeHeader) {
        // Example: 185 seconds left gives " 3:05". With the header, the header text comes before
        // it. Without it, the text still starts with a space.
        int numMinutes = secondsLeft / 60;
        int numSeconds = (secondsLeft - numMinutes * 60);
        NumberFormat df = new DecimalFormat("00");
        String text = "";
        if (includeHeader) {
            text = NSStrings.get("Time until refresh:", "default", "Tooltip");
        }
        return text + " " + numMinutes + ":" + df.format(numSeconds);
    }

    /**
     * Resets the countdown and starts or restarts the auto-update timer.
     *
     * @return false if there is no auto-update timer.
     */
    public boolean restartAutoTimer() {
        if (autoUpdateTimer == null) {
            return false;
        }
        // The countdown always restarts from autoUpdateSec, whether or not the timer was running.
        secondsLeft = autoUpdateSec;
        if (!autoUpdateTimer.isRunning() || !m_autoUpdateEnabled || !m_autoUpdateOn) {
            autoUpdateTimer.start();
        } else {
            autoUpdateTimer.restart();
        }
        return true;
    }

    /**
     * Creates the button that moves the time frame to end at the current time.
     *
     * @return the end time button which changes the time frame to now and now
     * minus the selected duration.
     */
    private JButton getCurrentButton() {
        final JButton current = new JButton("");
        current.setPreferredSize(new Dimension(25, 25));
        current.setMaximumSize(new Dimension(25, 25));
        current.setMinimumSize(new Dimension(25, 25));
        NSStrings.setCompIcon(current, "/icons/endarrow.png", this.getClass());
        current.setToolTipText(NSStrings.get("Show current time", "default", "tooltip text for button that moves time frame to 'now'"));
        current.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                GregorianCalendar now = new GregorianCalendar();

                // copyFilter keeps the previous range in history. Returning to now re-enables
                // auto-update and restarts the countdown.
                m_reg.getFilterManager().copyFilter();
                m_reg.getFilterManager().setTime(getStartTime(now), now);

                m_autoUpdateEnabled = true;
                secondsLeft = autoUpdateSec;
                updatePanel(true);

            }
        });
        current.setAlignmentX(Component.CENTER_ALIGNMENT);
        return current;
    }

    /**
     * Create the button that shifts the time window back in time.
     *
     * @return shifts the time window back in time.
     */
    private JButton getLeftButton() {
        final JButton refresh_left = new JButton("");
        refresh_left.setPreferredSize(new Dimension(25, 25));
        refresh_left.setMaximumSize(new Dimension(25, 25));
        refresh_left.setMinimumSize(new Dimension(25, 25));
        NSStrings.setCompIcon(refresh_left, "/icons/leftarrow.png", this.getClass());
        refresh_left.setToolTipText(NSStrings.get("Previous", "default", "tooltip text for button that shifts time window back in time"));
        refresh_left.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The new range ends where the current one starts and spans the selected duration,
                // or the current range's length for Custom.
                m_reg.getFilterManager().copyFilter();
                GregorianCalendar end = m_reg.getFilterManager().getCurrentFilter().getStart();
                final GregorianCalendar start = getStartTime(m_reg.getFilterManager().getCurrentFilter().getStart());

                m_reg.getFilterManager().getCurrentFilter().setTime(start, end);
                updatePanel(false);
            }
        });
        refresh_left.setAlignmentX(Component.CENTER_ALIGNMENT);
        return refresh_left;
    }

    /**
     * Writes the button for navigating forward in time.
     *
     * @return A button for navigating forward in time.
     */
    private JButton getRightButton() {
        final JButton refresh_right = new JButton("");

        refresh_right.setPreferredSize(new Dimension(25, 25));
        refresh_right.setMaximumSize(new Dimension(25, 25));
        refresh_right.setMinimumSize(new Dimension(25, 25));
        NSStrings.setCompIcon(refresh_right, "/icons/rightarrow.png", this.getClass());
        refresh_right.setToolTipText(NSStrings.get("Next", "default", "tooltip text for button that shifts time window forward in time"));
        refresh_right.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The new end is computed before copyFilter, and the new range starts at the
                // current end.
                GregorianCalendar future = getEndTime(m_reg.getFilterManager().getCurrentFilter().getEnd());
                m_reg.getFilterManager().copyFilter();
                m_reg.getFilterManager().getCurrentFilter().setTime(m_reg.getFilterManager().getCurrentFilter().getEnd(), future);
                updatePanel(false);
            }
        });
        refresh_right.setAlignmentX(Component.CENTER_ALIGNMENT);
        return refresh_right;
    }

    /**
     * Creates the time duration drop down box.
     */
    private JComboBox<String> getDurationComboBox(Integer selected) {
        final JComboBox<String> box = new JComboBox<String>();
        box.setPreferredSize(new Dimension(125, 25));
        box.setMinimumSize(new Dimension(125, 25));
        box.setMaximumSize(new Dimension(125, 25));
        box.setFont(new Font(box.getFont().getFontName(), Font.PLAIN, 10));
        box.setToolTipText(NSStrings.get("View last...", "default", "tooltip text for dropdown menu for changing the time frame"));
        box.addItem(NSStrings.get("15 minutes", "default", ""));
        box.addItem(NSStrings.get("30 minutes", "default", ""));
        box.addItem(NSStrings.get("1 hour", "default", ""));
        box.addItem(NSStrings.get("3 hours", "default", ""));
        box.addItem(NSStrings.get("6 hours", "default", ""));
        box.addItem(NSStrings.get("12 hours", "default", ""));
        box.addItem(NSStrings.get("1 day", "default", ""));
        box.addItem(NSStrings.get("2 days", "default", ""));
        box.addItem(NSStrings.get("1 week", "default", ""));
        box.addItem(NSStrings.get("2 weeks", "default", ""));
        box.addItem(NSStrings.get("1 month", "default", ""));
        box.addItem(NSStrings.get("3 months", "default", ""));
        box.addItem(NSStrings.get("6 months", "default", ""));
        box.addItem(NSStrings.get("1 year", "default", ""));
        box.addItem(NSStrings.get("Custom", "default", ""));

        box.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.DESELECTED) {}
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // Don't listen if changed by setting to a default value or if the values are equal as
                    // duplicate values will cause drawing problems.
                    if (init) {
                        return;
                    }
                    if (m_durations.getSelectedIndex() == oldDurationValue) {
                        return;
                    }

                    // Custom only marks a range set by other controls, so choosing it sends no
                    // query.
                    if (((String) e.getItem()).equalsIgnoreCase("Custom")) {
                        return;
                    }

                    // The new range keeps the current end and moves the start back by the chosen
                    // duration. durationChange makes the next spinner change, fired when
                    // setUIFromFilter sets the spinners, skip adjustTimeDiff once.
                    m_reg.getFilterManager().copyFilter();
                    m_reg.getFilterManager().setTime(getStartTime(m_reg.getFilterManager().getCurrentFilter().getEnd()),
                                    m_reg.getFilterManager().getCurrentFilter().getEnd());
                    durationChange = true;
                    m_navstat.clearTimeZoom();
                    oldDurationValue = m_durations.getSelectedIndex();
                    updatePanel();
                    m_durations.revalidate();
                }
            }
        });
        // This preselection runs while initialize still has init set, so it sends no query.
        box.setSelectedIndex( (selected != null) ? selected.intValue() : 0);
        return box;

    }

    JPopupMenu m_autorefreshMenu = null;

    /**
     * Creates the drop down button for choosing the auto-refresh rate.
     */
    private NSDropDownButton getAutoRefreshComboBox() {
        ImageIcon icon = NSStrings.getImageIcon(this.getClass(), "/icons/autorefresh2.png");

        NSDropDownButton box = (icon != null) ? new NSDropDownButton(icon) : new NSDropDownButton();
        box.setPreferredSize(new Dimension(85, 25));
        box.setText("--:--");

        ButtonGroup bg = new ButtonGroup();

        // Each label is paired by position with len, the rate in minutes, where 0 means OFF.
        Vector<String> v = new Vector<String>();
        Vector<Integer> len = new Vector<Integer>();
        // The menu is built once and kept across GUI rebuilds, so the preference (default 3
        // minutes) is read only then. A preference value not in the list leaves no item checked
        // and autoUpdateSec unchanged.
        if (m_autorefreshMenu == null) {

            v.add(NSStrings.get("OFF", "default", "Menu option to turn off autorefresh"));
            len.add(0);
            v.add(NSStrings.get("1 minute", "default", "Menu option to set autorefresh rate"));
            len.add(1);
            v.add(NSStrings.get("2 minutes", "default", "Menu option to set autorefresh rate"));
            len.add(2);
            v.add(NSStrings.get("3 minutes", "default", "Menu option to set autorefresh rate"));
            len.add(3);
            v.add(NSStrings.get("5 minutes", "default", "Menu option to set autorefresh rate"));
            len.add(5);
            v.add(NSStrings.get("7 minutes", "default", "Menu option to set autorefresh rate"));
            len.add(7);
            v.add(NSStrings.get("10 minutes", "default", "Menu option to set autorefresh rate"));
            len.add(10);
            v.add(NSStrings.get("15 minutes", "default", "Menu option to set autorefresh rate"));
            len.add(15);
            v.add(NSStrings.get("1 hour", "default", "Menu option to set autorefresh rate"));
            len.add(60);

            Action refreshAction = new AbstractAction() {
                static final long serialVersionUID = -1;
                public void actionPerformed(ActionEvent e) {
                    JCheckBoxMenuItem j = (JCheckBoxMenuItem) e.getSource();
                    int min = ((Integer) j.getClientProperty("length")).intValue();
                    // Minutes are converted to seconds: 5 minutes sets a 300-second countdown.
                    setAutoUpdateTimer(min * 60);
                }
            };

            m_autorefreshMenu = new JPopupMenu();
            final int preferredRefreshRate = m_prefs.getInt("IMFLOWS_refresh_rate", 3);
            for (int i = 0; i < v.size(); i++) {
                JCheckBoxMenuItem j = new JCheckBoxMenuItem(v.get(i));
                m_autorefreshMenu.add(j);
                bg.add(j);
                j.putClientProperty("length", len.get(i));
                j.addActionListener(refreshAction);
                if (len.get(i).intValue() == preferredRefreshRate) {
                    j.setSelected(true);
                    autoUpdateSec = preferredRefreshRate * 60;
                }
            }
        }

        box.setPopup(m_autorefreshMenu);

        return box;
    }

    /**
     * Sets the exporter drop down from the given selection without triggering
     * updates.
     *
     * @param selected
     * @param numberExporter
     */
    public void setExporterComboBoxValue(SelectedExporter selected, Integer numberExporter) {

        NSExporterDropDown dd = m_reg.getExporterDropDown();
        if (dd != null) {

            // init is raised so the drop-down's property listeners do not start a query. It is
            // restored rather than cleared, so a caller that already had init set keeps it.
            boolean oldInit = init;
            init = true;

            selected.makeSelection(dd, numberExporter);

            init = oldInit;
        }

    }

    /**
     * Gets the drop down scale box for graph multiplication options.
     */
    private NSDropDownButton getGraphScaleList() {
        NSDropDownButton box = new NSDropDownButton();

        ButtonGroup bg = new ButtonGroup();
        Vector<String> v = new Vector<String>();

        final String auto = NSStrings.get("Auto", "default", "short for automatic selection of scale");

        // The popup is built once and shared by the scale buttons of all three stack panels. Later
        // calls, including those after a GUI rebuild, only wrap the existing menu in a new button,
        // so the preference below is read on the first build only.
        if (m_scalemenu == null) {
            // The position of each entry here is the index kept in m_scaleindex and decoded by
            // getGraphScaleUnits and getGraphScaleValue. Inserting or reordering an entry shifts
            // both mappings.
            v.add(auto + " (B/s)");
            v.add(auto + " (bits/s)");
            v.add("1Kbits/s");
            v.add("1KB/s");
            v.add("10Kbits/s");
            v.add("10KB/s");
            v.add("100Kbits/s");
            v.add("100KB/s");
            v.add("1Mbits/s");
            v.add("1MB/s");
            v.add("10Mbits/s");
            v.add("10MB/s");
            v.add("100Mbits/s");
            v.add("100MB/s");
            v.add("1Gbits/s");
            v.add("1GB/s");
            v.add("10Gbits/s");
            v.add("10GB/s");

            // With the bytes preference off, the default entry becomes Auto in bits per second.
            if (!m_prefs.getBoolean("IMFLOWS_bytes_def", true)) m_scaleindex = 1;

            Action itemActionListener = new AbstractAction() {
                static final long serialVersionUID = -1;
                public void actionPerformed(ActionEvent e) {
                    JCheckBoxMenuItem j = (JCheckBoxMenuItem) e.getSource();
                    m_scaleindex = (Integer) j.getClientProperty("myIndex");

                    // A pending drag selection on the port stack graph becomes the new time range
                    // before the rescaled query is sent.
                    if (m_graphPortStacked.getXLeft() > 0 && m_graphPortStacked.getXRight() > 0 && m_graphPortStacked.overMinimumWidth()) {
                        Date new_start = m_graphPortStacked.getOverlayTime(m_graphPortStacked.getXLeft());
                        Date new_end = m_graphPortStacked.getOverlayTime(m_graphPortStacked.getXRight());
                        m_reg.getFilterManager().setTime(new_start, new_end);
                    }
                    m_graphPortStacked.resetSelection();
                    updatePanel();
                }
            };

            m_scalemenu = new JPopupMenu();
            for (int i = 0; i < v.size(); i++) {
                JCheckBoxMenuItem j = new JCheckBoxMenuItem(v.get(i));
                m_scalemenu.add(j);
                bg.add(j);
                j.putClientProperty("myIndex", new Integer(i));
                j.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        if (e.getStateChange() == ItemEvent.SELECTED && !init) {
                            m_reg.getFilterManager().getCurrentFilter().setSavedViews(false);
                            // The action listener, which runs next, sets the new scale and sends the query.
                        }
                    }
                });
                j.addActionListener(itemActionListener);
                if (i == m_scaleindex) {
                    j.setSelected(true);
                }
            }
        }
        box.setPopup(m_scalemenu);
        box.setToolTipText("Set Graph scale");
        return box;
    }

    /**
     * Resets the image and dimension objects to match the panel size left to be
     * used. Since the table size remains fixed, this will depend mainly on the
     * width of the panel.
     */
    private synchronized void resizeGraphs() {

        // This leaves 20 pixels of width and 30 of height around the graph, never going below 32.
        // A 790 by 230 graph gives 770 by 200. The pies stay at 200 by 200.
        if (m_graphPortStacked != null && stackSize != null) {
            // Set the size to the current panel size, minus the extra needed for the
            // port label.
            stackSize.setSize(Math.max(m_graphPortStacked.getWidth() - 20, 32), Math.max(m_graphPortStacked.getHeight() - 30, 32));
        }

        if (hostSize != null) {
            hostSize.setSize(200, 200);
        }

        if (protoSize != null) {
            protoSize.setSize(200, 200);
        }

    }
    JDialog m_freePopup = null;
    JEditorPane m_freeEditorPane = null;

    public void showFreeTimeWarning() {

        String text = "";
        String title = "";
        String name = m_reg.getString(1);

        text = "<html>"+ "<h2>" + MessageFormat.format(NSStrings.get("Your {0} License is limited to one hour of past data", "error", ""), name) + "</h2>"
        + "<br>The free version of " + name + " only stores one hour of flow data from one exporter."
                 + "<br>" + MessageFormat.format(NSStrings.get("To use more exporters or store more time, you can purchase a different license for this software at {0} or by contacting {1}", "error", ""), m_reg
                            .getString(7), m_reg.getString(5))
                 + "<br>" + MessageFormat.format(NSStrings.get("If you have questions or comments on this software, please contact {0}", "error", ""), m_reg.getString(6))
                 + "<br><br>" + MessageFormat.format(NSStrings.get("Thank you for using {0}", "error", ""), name) + "</html>";

        title = NSStrings.get("Free License Restricted to One Hour", "error","");

        // The dialog is built once. Later calls only replace its text and show it again.
        if (m_freePopup == null) {
            m_freePopup = new JDialog(m_reg.getMain().getFrame());
            m_freePopup.setLocationRelativeTo(m_reg.getMain());
            Dimension dim = new Dimension(685,300);
            m_freePopup.setPreferredSize(dim);
            m_freePopup.setMinimumSize(dim);
            m_freePopup.setMaximumSize(dim);

            JPanel lp = new JPanel();
            lp.setBackground(Color.WHITE);

            m_freePopup.setTitle(title);
            lp.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            // Adds a little extra space on the left side.
            JLabel spacer = new JLabel("   ");
            spacer.setBackground(Color.WHITE);
            spacer.setOpaque(true);
            c.gridx = 0;
            c.gridy = 0;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.NORTH;
            lp.add(spacer, c);

            JLabel imflowsBox = new JLabel();
            imflowsBox.setOpaque(true);
            imflowsBox.setVerticalAlignment(JLabel.TOP);
            imflowsBox.setIcon(m_reg.getFlowsIcon());
            c.gridx = 1;
            c.gridy = 0;
            c.gridheight = 3;
            c.anchor = GridBagConstraints.NORTH;
            imflowsBox.setText("    ");
            imflowsBox.setBackground(Color.WHITE);
            lp.add(imflowsBox, c);

            m_freeEditorPane = new JEditorPane("text/html",text);
            m_freeEditorPane.setEditable(false);
            m_freeEditorPane.setOpaque(false);
            // Adds the hyperlink ability.
            m_freeEditorPane.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent hle) {
                    if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
                        if (m_reg.getMain().canHandleURL()) {
                            try {
                                m_reg.getMain().handleURL(hle.getURL().toURI());
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            });
            c.gridx = 2;
            c.gridy = 0;
            c.gridwidth = 3;
            c.gridheight = 3;
            c.anchor = GridBagConstraints.CENTER;
            lp.add(m_freeEditorPane, c);

            lp.setPreferredSize(dim);
            lp.setMinimumSize(dim);
            lp.setMaximumSize(dim);

            JButton exit = new JButton(NSStrings.get("OK","default",""));
            exit.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    m_freePopup.setVisible(false);
                }
            });

            c.gridx = 2;
            c.gridy = 4;
            c.gridheight = 1;
            c.gridwidth = 1;

            lp.add(exit, c);

            JButton register = new JButton(NSStrings.get("Register","default",""));
            register.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent arg0) {
                    int result = m_reg.getConfigWindow().showLicensePopup();

                    // Only a result of 0 from the license popup leads to a serial number update.
                    if (result == 0){
                        m_reg.getConfigWindow().updateSerialNumber();
                    }
                    m_freePopup.setVisible(false);

                }
            });

            c.gridx = 3;
            c.gridy = 4;
            c.gridheight = 1;
            c.gridwidth = 1;
            lp.add(register,c);

            m_freePopup.add(lp);
            m_freePopup.pack();
            m_freePopup.setResizable(false);

            m_freePopup.setVisible(true);

        } else {
            m_freeEditorPane.setText(text);
            m_freePopup.setVisible(true);
        }

    }

    /**
     * This method updates the panel with the current values from the config
     * parameters. If this is a new query, these values are sent off to the server
     * to be acted upon and a query is restarted.<br>
     * If it is by duplicated query, the data is reloaded from the filter.
     */
    public void updatePanel() {
        // This keeps the current auto-update setting.
        updatePanel(m_autoUpdateEnabled);
    }

    private void refreshPane(byte requestFlags, NSFilterObject filter, short hostListSize, Dimension hostPieSize, Dimension hostStackSize, short protoListSize, Dimension protoPieSize, Dimension protoStackSize, boolean forPrinting) {
        // The IP version is sent as 6 or 4, and the filter text is trimmed.
        m_sessionComm.sendStatisticsRequestScaled(
            filter.getExporter(),
            filter.getDirection(),
            filter.getExporterVersion(),
            requestFlags,
            filter.isIPv6() ? (byte) 6 : (byte) 4,
            filter.getStart().getTime(),
            filter.getEnd().getTime(),
            protoStackSize,
            hostStackSize,
            hostListSize,
            hostPieSize,
            protoListSize,
            protoPieSize,
            filter.getInterface(),
            filter.toString().trim(),
            getGraphScaleUnits(),
            getGraphScaleValue(),
            forPrinting);
    }

    /**
     * Extract data for printing (stacked graphs and pies) without assigning new
     * data to any values in UI. This method is the primary mechanism for getting
     * printable pies.
     */
    public final void getPrintableStacksNPies() {
        byte requestFlags = 43;

        short listSize = 25;
        boolean forPrinting = true;
        NSFilterObject filter = m_reg.getFilterManager().getCurrentFilter();

        // This uses the print dimensions and a list size of 25 without changing the on-screen
        // sizes. prepareForPrinting is called before the request is sent.
        m_sessionComm.prepareForPrinting();

        refreshPane(
            (byte) 43,
            filter,
            listSize,
            PRINT_PIE_DIMENSION,
            PRINT_STACK_DIMENSION,
            listSize,
            PRINT_PIE_DIMENSION,
            PRINT_STACK_DIMENSION,
            true);
    }

    /**
     * This method queries the server for information from the flows database with
     * all the necessary query flags given the current configuration panel, or
     * reloads saved views from the current filter.
     *
     * @param refresh_this Whether auto-update should be enabled.
     */
    public synchronized void updatePanel(boolean refresh_this) {
        // refresh_this becomes the auto-update enabled flag and also enables or disables the
        // refresh-rate button. The countdown restarts in either case.
        m_reg.getSessionComm().logMsg(Level.FINEST, "Updating Panel");
        debug("NSFlows.updatePanel: Saved view in " + m_reg.getFilterManager().getCurrentFilter().ID + "? " + m_reg.getFilterManager().getCurrentFilter().hasSavedViews());
        boolean isFree = false;

        if (m_configWindow != null && m_configWindow.getConf() != null) {
            if (m_configWindow.getConf().getLicenseTypeInt() == 7) {
                isFree = true;
            }
        }

        // Spinner edits not yet applied become the filter's range before anything else.
        if (timeHasChanged) {
            m_reg.getFilterManager().changeTime(((SpinnerDateModel) spin_start.getModel()).getDate(), ((SpinnerDateModel) spin_end.getModel()).getDate());
        }

        m_autoRefreshComboBox.setEnabled(refresh_this);
        secondsLeft = autoUpdateSec;

        m_autoUpdateEnabled = refresh_this;
        debug("Setting m_autoUpdateEnabled " + refresh_this);
        setAutoUpdateTooltip();

        NSFilterObject current_filter = m_reg.getFilterManager().getCurrentFilter();

        // For license type 7, only the last hour can be shown. A range ending more than an hour
        // ago shows the warning and steps back in history. A range that starts before that either
        // gets the same warning or is cut to start one hour ago.
        if (isFree) {
            GregorianCalendar startTime = current_filter.getStart();
            GregorianCalendar endTime = current_filter.getEnd();
            GregorianCalendar nowTime = new GregorianCalendar();
            nowTime.add(Calendar.HOUR, -1); // Allows one hour of past data.

            if (nowTime.after(endTime)) {
                showFreeTimeWarning();
                m_reg.getFilterManager().goBack();
            }
            else if (nowTime.after(startTime)) {
                int fullTime = endTime.compareTo(startTime);
                int okTime = nowTime.compareTo(startTime);

                if (((float) okTime) / fullTime < .10) {
                    showFreeTimeWarning();
                    m_reg.getFilterManager().goBack();
                }
                else {

                    current_filter.setTime(nowTime, endTime);
                }
            }

        }

        // The filter is read again because goBack may have switched the current filter.
        current_filter = m_reg.getFilterManager().getCurrentFilter();
        current_filter.prepareForUpdate();

        // Checks for cached image data for that time frame; without it the
        // panel has to request new data from the server.
        boolean useSaved = current_filter.hasSavedViews();
        boolean oldInit = init;

        // A query is sent only when the session is running, init is not set and there are no
        // cached views. While the request is made, init is held true and the auto-update timer is
        // stopped. Otherwise the UI is filled from the filter's saved views.
        if (m_sessionComm != null && m_sessionComm.isRunning()) {
            if (!init) {
                if (!useSaved) {
                    init = true;
                    autoUpdateTimer.stop();
                    byte myflags = 127;
                    m_reg.getFilterManager().updateNumExporters();
                    try {
                        if (current_filter.getExporter() != null) {
                            m_reg.getSessionComm().logMsg("Exporter Filter: " + current_filter.getExporter().getHostAddress() + ":" + (byte) current_filter.getExporterVersion() + " Inf:" + current_filter.getInterface());
                        }

                        short listSize = 25;
                        boolean forPrinting = false;
                        refreshPane(
                            (byte) 127,
                            current_filter,
                            listSize,
                            hostSize,
                            stackSize,
                            listSize,
                            protoSize,
                            stackSize,
                            forPrinting);

                        useSaved = false;
                    }
                    catch (Exception e) {
                        m_reg.getSessionComm().logMsg(e.toString());
                        init = oldInit;
                        restartAutoTimer();
                        return;
                    }
                }
            }
        }

        // init is restored before setUIFromFilter, which raises it again on the event thread.
        init = oldInit;
        setUIFromFilter(current_filter, useSaved);
    }

    /**
     * Takes values from the NSNavigationStatus status bar and updates it with the
     * specified hostname and port/protocol.
     *
     * @param n The NSNavigationStatus class used for displaying host, port, and
     * vlan status data.
     * @param f The filter used to gather the host, port and vlan information.
     */
    private void updateNavigationStatusFromFilter(NSNavigationStatus n, NSFilterObject f) {
        String hostFilter = f.getHostFilter();

        if (hostFilter == null) {
            // Resets the text to "all hosts" and disables the reverse button
            // background.
            n.clearHostField(false);
        } else {
            n.setQueryHostField(hostFilter);
        }

        String vlanFilter = f.getVlanFilter();

        if (vlanFilter == null) {
            n.clearVlanField();
        } else {
            n.setQueryVlanField(vlanFilter);
        }

        String portFilter = f.getPortFilter();
        String protoFilter = f.getProtocolFilter();

        // A port alone shows "Port p". A port with a protocol shows "p/x"; an excluded port
        // excludes its protocol too, so "!" is then removed from the protocol. A protocol alone
        // shows "Protocol: x".
        if (portFilter == null && protoFilter == null) {
            n.clearPortField();
        }
        else
        if (portFilter != null && protoFilter == null) {
            n.setQueryPortField(portFilter);
            n.setPortToolTip(MessageFormat.format(NSStrings.get("Port {0}", "default", ""), portFilter));
        }
        else
        if (portFilter != null && protoFilter != null) {
            if (portFilter.startsWith("!"))
                protoFilter = protoFilter.replace('!', ' ').trim();
            String portProto = portFilter + "/" + protoFilter;

            n.setQueryPortField(portProto);
            n.setPortToolTip(MessageFormat.format(NSStrings.get("Port {0}", "default", ""), portProto));
        }
        else {
            n.setQueryPortField(protoFilter);
            n.setPortToolTip(MessageFormat.format(NSStrings.get("Protocol: {0}", "default", ""), protoFilter));
        }

    }

    /**
     * Sets up the main UI to match information contained within the specified
     * filter.
     *
     * @param current_filter
     * @param useSaved
     */
    private void setUIFromFilter(final NSFilterObject current_filter, final boolean useSaved) {
        // This runs later on the event dispatch thread with init raised. Setting the spinners, the
        // direction buttons and the exporter drop-down therefore does not trigger new queries.
        SwingUtilities.invokeLater(new Thread() {
            public void run() {
                boolean oldInit = init;
                init = true;

                m_reg.getSessionComm().logMsg(Level.FINEST, "Updating UI from filter " + current_filter + "(useSaved: " + useSaved + ")");

                ((SpinnerDateModel) spin_start.getModel()).setValue(current_filter.getStart().getTime());
                ((SpinnerDateModel) spin_end.getModel()).setValue(current_filter.getEnd().getTime());
                if ( (startCal != null)) startCal.setVisible(false);
                if ( (endCal != null)) endCal.setVisible(false);
                m_graphPortStacked.setTimeFrame(current_filter.getStart(), current_filter.getEnd());
                m_graphPortStacked.resetSelection();
                m_graphHostStacked.setTimeFrame(current_filter.getStart(), current_filter.getEnd());
                m_graphHostStacked.resetSelection();
                m_graphVlanStacked.setTimeFrame(current_filter.getStart(), current_filter.getEnd());
                m_graphVlanStacked.resetSelection();

                // Load the saved graphs and lists from the filter.
                if (useSaved) {
                    // The first NullPointerException stops loading of the remaining saved graphs
                    // and lists.
                    try {
                        m_graphPortStacked.setImage(current_filter.getPortStackGraph(), (int) current_filter.getPortStackDim().getWidth(), (int) current_filter.getPortStackDim().getHeight());
                        m_graphPortPie.setImage(current_filter.getPortPieGraph(),       (int) current_filter.getPortPieDim().getWidth(),   (int) current_filter.getPortPieDim().getHeight());
                        m_graphHostStacked.setImage(current_filter.getHostStackGraph(), (int) current_filter.getHostStackDim().getWidth(), (int) current_filter.getHostStackDim().getHeight());
                        m_graphHostPie.setImage(current_filter.getHostPieGraph(),       (int) current_filter.getHostPieDim().getWidth(),   (int) current_filter.getHostPieDim().getHeight());
                        m_graphVlanStacked.setImage(current_filter.getVlanStackGraph(), (int) current_filter.getVlanStackDim().getWidth(), (int) current_filter.getVlanStackDim().getHeight());
                        m_graphVlanPie.setImage(current_filter.getVlanPieGraph(),       (int) current_filter.getVlanPieDim().getWidth(),   (int) current_filter.getVlanPieDim().getHeight());

                        m_hostTable.replaceHostList(current_filter.getHostList());
                        m_vlanTable.replaceVlanList(current_filter.getVlanList());
                        m_protoTable.replaceProtocolData(current_filter.getPortList());
                        m_sessionTable.replaceSessionData(current_filter.getSessionList());
                    } catch (NullPointerException npe) {
                        // Missing saved data is ignored.
                    }
                    String totalTraffic = (current_filter.getTotalByteString());
                    m_status.setRecordsInfo(current_filter.getNumSessions(), totalTraffic);
                }

                updateNavigationStatusFromFilter(m_navstat, current_filter);
                m_navstat.enableForward(m_reg.getFilterManager().forwardBufferNotEmpty());
                m_navstat.enableBack(m_reg.getFilterManager().backBufferNotEmpty());

                // Set direction from filter: 3 both, 1 talkers, 2 listeners.
                byte dir = current_filter.getDirection();
                if (dir == 3) {
                    bi.setSelected(true);
                } else if (dir == 1) {
                    out.setSelected(true);
                } else if (dir == 2) {
                    in.setSelected(true);
                }

                // Updates the drop down list in the display.
                setExporterComboBoxValue(current_filter.getSelectedExporter(), current_filter.getNumExporters());

                setSessTitle();
                setHostTitle();
                setPortTitle();
                setVlanTitle();

                // Setting the spinners above marked the time as edited. Clearing the flag keeps
                // updatePanel from reading those values back as a user edit.
                timeHasChanged = false;
                System.gc();
                init = oldInit;
            }
        });
    }

    /**
     * This method retrieves a GregorianCalendar for the start time given the
     * selected duration.
     *
     * @param now The end of the time frame.
     * @return The start of the time frame.
     */
    private GregorianCalendar getStartTime(GregorianCalendar now) {
        // This works on a clone, so the argument is unchanged. The cases follow the duration list
        // order, and Custom (index 14) reuses the current filter's length. Example: index 3 with
        // an end of 12:00 gives 09:00. m_durations must already exist.
        GregorianCalendar start = (GregorianCalendar) now.clone();

        switch (m_durations.getSelectedIndex()) {
        case 0:
            start.add(Calendar.MINUTE, -15);
            return start;
        case 1:
            start.add(Calendar.MINUTE, -30);
            return start;
        case 2:
            start.add(Calendar.HOUR, -1);
            return start;
        case 3:
            start.add(Calendar.HOUR, -3);
            return start;
        case 4:
            start.add(Calendar.HOUR, -6);
            return start;
        case 5:
            start.add(Calendar.HOUR, -12);
            return start;
        case 6:
            start.add(Calendar.DAY_OF_YEAR, -1);
            return start;
        case 7:
            start.add(Calendar.DAY_OF_YEAR, -2);
            return start;
        case 8:
            start.add(Calendar.WEEK_OF_YEAR, -1);
            return start;
        case 9:
            start.add(Calendar.WEEK_OF_YEAR, -2);
            return start;
        case 10:
            start.add(Calendar.MONTH, -1);
            return start;
        case 11:
            start.add(Calendar.MONTH, -3);
            return start;
        case 12:
            start.add(Calendar.MONTH, -6);
            return start;
        case 13:
            start.add(Calendar.YEAR, -1);
            return start;
        default:
            long diff = m_reg.getFilterManager().getCurrentFilter().getTimeDiff();
            start.setTimeInMillis(start.getTimeInMillis() - diff);
            return start;
        }
    }

    /**
     * Gets the ending GregorianCalendar, given the start time and the menu
     * selection of the duration.
     *
     * @param start
     * @return
     */
    private GregorianCalendar getEndTime(GregorianCalendar start) {
        // This mirrors getStartTime but moves forward; index 3 with a start of 09:00 gives 12:00.
        GregorianCalendar end = (GregorianCalendar) start.clone();
        switch (m_durations.getSelectedIndex()) {
        case 0:
            end.add(Calendar.MINUTE, 15);
            return end;
        case 1:
            end.add(Calendar.MINUTE, 30);
            return end;
        case 2:
            end.add(Calendar.HOUR, 1);
            return end;
        case 3:
            end.add(Calendar.HOUR, 3);
            return end;
        case 4:
            end.add(Calendar.HOUR, 6);
            return end;
        case 5:
            end.add(Calendar.HOUR, 12);
            return end;
        case 6:
            end.add(Calendar.DAY_OF_YEAR, 1);
            return end;
        case 7:
            end.add(Calendar.DAY_OF_YEAR, 2);
            return end;
        case 8:
            end.add(Calendar.WEEK_OF_YEAR, 1);
            return end;
        case 9:
            end.add(Calendar.WEEK_OF_YEAR, 2);
            return end;
        case 10:
            end.add(Calendar.MONTH, 1);
            return end;
        case 11:
            end.add(Calendar.MONTH, 3);
            return end;
        case 12:
            end.add(Calendar.MONTH, 6);
            return end;
        case 13:
            end.add(Calendar.YEAR, 1);
            return end;
        default:
            long diff = m_reg.getFilterManager().getCurrentFilter().getTimeDiff();
            end.setTimeInMillis(end.getTimeInMillis() + diff);
            return end;
        }
    }

    /**
     * The scale units associated with the currently active scale method.
     *
     * @return The unit flags sent to the server.
     */
    short getGraphScaleUnits() {
        // Maps the scale menu index to the unit code sent to the server. 0 (Auto, B/s) gives 0 and
        // 1 (Auto, bits/s) gives 128. The fixed entries alternate bits and bytes: 2/4/6 (1, 10,
        // 100 Kbits/s) give 2, 3/5/7 give 4, 8/10/12 give 8, 9/11/13 give 16, 14/16 give 32 and
        // 15/17 give 64. Any index outside 0..17 falls back to 0.
        switch (m_scaleindex) {
        case 0: return 0;
        case 1: return 128;

        case 2: case 4: case 6: return 2;
        case 3: case 5: case 7: return 4;
        case 8: case 10: case 12: return 8;
        case 9: case 11: case 13: return 16;
        case 14: case 16: return 32;
        case 15: case 17: return 64;

        default: return 0;
        }
    }

    /**
     * The multiplication factor associated with the currently active scale
     * method.
     *
     * @return value
     */
    int getGraphScaleValue() {
        // The case labels are the menu index minus one. Indexes 2, 3, 8, 9, 14 and 15 give 1, and
        // 4, 5, 10, 11, 16 and 17 give 10. Every other index, including both Auto entries, gives
        // 100. Example: "100Mbits/s" is index 12, so it is sent as unit 8 with factor 100.
        switch (m_scaleindex - 1) {
        case 1: case 2:
        case 7: case 8:
        case 13: case 14: return 1;

        case 3: case 4:
        case 9: case 10:
        case 15: case 16: return 10;
        }
        return 100;
    }

    /**
     * Sets up the settings button of the data toolbar.
     *
     * @return The JButton that will open the settings dialog.
     */
    private JButton getSettingsButton() {
        JButton button = new JButton();
        button.setAlignmentY(Component.CENTER_ALIGNMENT);
        button.setPreferredSize(new Dimension(25, 25));
        button.setMaximumSize(new Dimension(25, 25));
        button.setMinimumSize(new Dimension(25, 25));
        NSStrings.setCompIcon(button, "/icons/settings.png", this.getClass());

        button.setToolTipText(NSStrings.get("Settings", "default", ""));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The settings dialog is created on first use and afterwards only hidden on close.
                // Each opening requests the server configuration and statistics again.
                if (sd == null) {
                    sd = new JDialog(m_frame);

                    final String settingsTitle = MessageFormat.format(NSStrings.get("{0} Settings", "default", ""), m_reg.getString(1));
                    sd.setTitle(settingsTitle);

                    final Dimension setDim = new Dimension(860, 500);
                    sd.setSize(setDim);
                    sd.setMaximumSize(setDim);
                    sd.setMinimumSize(setDim);
                    sd.setLocation(m_mainTab.getLocationOnScreen());

                    sd.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
                    m_configWindow.setParent(sd);
                    sd.getContentPane().add(m_configWindow);

                    sd.setVisible(true);

                    // The dialog is resizable only when the "Settings" string is translated to
                    // different text.
                    if (NSStrings.get("Settings", "default", "").equalsIgnoreCase("Settings")) sd.setResizable(false); else sd.setResizable(true);

                    m_sessionComm.sendGetServerIPAddresses();
                    m_sessionComm.sendGetConfig1();
                    m_sessionComm.sendGetConfig2();
                    m_sessionComm.sendGetDBStatistics();
                    m_sessionComm.sendServerStatisticsRequest();

                } else {
                    m_sessionComm.sendGetServerIPAddresses();
                    m_sessionComm.sendGetConfig1();
                    m_sessionComm.sendGetConfig2();
                    m_sessionComm.sendGetDBStatistics();
                    m_sessionComm.sendServerStatisticsRequest();
                    m_configWindow.updateConfigValues(false);
                    sd.setVisible(true);
                    sd.requestFocusInWindow();
                }
            }
        });
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        return button;
    }

    /**
     * Called when the user zooms into the graph; leaves the duration list
     * unchanged.
     */
    private void setDurationZoom(boolean changeToCustom) {
        if(m_durations == null) return;
        boolean oldInit = init;
        init = true;
        init = oldInit;
    }

    /**
     * Gets the data navigation tool bar panel which has values for manipulating
     * data.
     */
    private JToolBar getDataNavigationToolBar() {
        JToolBar dataNavigationToolbar = new JToolBar();
        // Stops the ability to dock this anywhere but the top of screen.
        dataNavigationToolbar.setFloatable(false);
        dataNavigationToolbar.setEnabled(false);
        dataNavigationToolbar.setAlignmentX(Component.RIGHT_ALIGNMENT);
        dataNavigationToolbar.setLayout(new BoxLayout(dataNavigationToolbar, BoxLayout.LINE_AXIS));

        Action forwardAction = new AbstractAction() {
            static final long serialVersionUID = 1;
            public void actionPerformed(ActionEvent e) {
                m_navstat.forward();

                updatePanel(false);
            }
        };

        Action backwardAction = new AbstractAction() {
            static final long serialVersionUID = 1;
            public void actionPerformed(ActionEvent e) {
                m_navstat.backward();

                updatePanel(false);
            }
        };
        m_navstat.setForwardBackwardActions(backwardAction, forwardAction);
        dataNavigationToolbar.add(m_navstat.getReverseButton());
        dataNavigationToolbar.add(m_navstat.getForwardButton());
        dataNavigationToolbar.add(Box.createHorizontalStrut(4));

        m_exporterTable = new NSExporters(m_hostresolver, m_reg);

        // Listeners for the exporter and interface selections of the drop down box.
        PropertyChangeListener l_exp = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                NSExporterDropDown d = (NSExporterDropDown) evt.getSource();

                // Only user changes send a query: not during init, not while the exporter table is
                // refreshing, and only when the drop-down asks for an update.
                if (!init && !m_exporterTable.m_refreshing && d.doUpdate) {
                    SelectedExporter s = new SelectedExporter(d);
                    s.makeSelection(m_reg.getFilterManager());
                    updatePanel();
                }
            }

        };

        PropertyChangeListener l_inf = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                NSExporterDropDown d = (NSExporterDropDown) evt.getSource();

                if (!init && !m_exporterTable.m_refreshing && d.doUpdate) {
                    SelectedExporter s = new SelectedExporter(d);
                    s.makeSelection(m_reg.getFilterManager());
                    updatePanel();
                }
            }
        };

        m_reg.registerExporterDropDown(new NSExporterDropDown());
        final NSExporterDropDown exporterDrop = m_reg.getExporterDropDown();

        exporterDrop.addPropertyChangeListener("exporter", l_exp);
        exporterDrop.addPropertyChangeListener("interface", l_inf);

        dataNavigationToolbar.add(exporterDrop);

        m_exporterTable.setDropDown(exporterDrop);

        // Saved drop-down properties are applied to both the drop-down and the filter manager
        // before any query is made.
        HashMap<String,Object> dropProps = m_reg.getDropProperties();
        if (dropProps != null) {
            exporterDrop.setByProperties(dropProps);
            SelectedExporter s = new SelectedExporter(exporterDrop);
            s.makeSelection(exporterDrop);
            s.makeSelection(m_reg.getFilterManager());
        }

        dataNavigationToolbar.add(new JToolBar.Separator(new Dimension(3, 3)));

        Action clearHostAction = new AbstractAction() {
            static final long serialVersionUID = -1;
            public void actionPerformed(ActionEvent e) {
                m_navstat.clearHost();
                updatePanel();
            }
        };

        Action clearPortAction = new AbstractAction() {
            static final long serialVersionUID = -1;
            public void actionPerformed(ActionEvent e) {
                m_navstat.clearPort();
                updatePanel();
            }
        };

        Action clearVlanAction = new AbstractAction() {
            static final long serialVersionUID = 0xC0FFEE;

            public void actionPerformed(ActionEvent e) {
                m_navstat.clearVLAN();
                updatePanel();
            }
        };

        Action updateAction = new AbstractAction() {
            static final long serialVersionUID = -1;
            public void actionPerformed(ActionEvent e) {
                updatePanel();
            }
        };

        m_navstat.setClearActions(clearHostAction, clearPortAction, clearVlanAction);
        m_navstat.setUpdateAction(updateAction);
        dataNavigationToolbar.add(Box.createHorizontalStrut(5));
        dataNavigationToolbar.add(m_navstat.getHostPortStatus());

        dataNavigationToolbar.add(Box.createHorizontalStrut(10));

        // Set the direction of the data: 2 listeners, 3 both, 1 talkers.
        ButtonGroup dirsBG = new ButtonGroup();

        in = new JToggleButton();
        NSStrings.setCompIcon(in, "/icons/dir-in.png", this.getClass());
        in.setToolTipText(NSStrings.get("Show listeners only", "default", ""));
        in.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (!init && e.getStateChange() == ItemEvent.SELECTED) {
                    m_reg.getFilterManager().changeDirection((byte) 2);
                    updatePanel();

                }
            }
        });
        in.putClientProperty("JButton.buttonType", "segmented");
        in.putClientProperty("JButton.segmentPosition", "first");
        dataNavigationToolbar.add(in);
        dirsBG.add(in);

        bi = new JToggleButton();
        NSStrings.setCompIcon(bi, "/icons/dir-bi.png", this.getClass());
        bi.setToolTipText(NSStrings.get("Show both talkers and listeners", "default", ""));
        bi.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (!init && e.getStateChange() == ItemEvent.SELECTED) {
                    m_reg.getFilterManager().changeDirection((byte) 3);

                    if (!init) {
                        updatePanel();
                    }
                }
            }
        });
        bi.putClientProperty("JButton.buttonType", "segmented");
        bi.putClientProperty("JButton.segmentPosition", "middle");
        dataNavigationToolbar.add(bi);
        dirsBG.add(bi);

        out = new JToggleButton();
        NSStrings.setCompIcon(out, "/icons/dir-out.png", this.getClass());
        out.setToolTipText(NSStrings.get("Show talkers only", "default", ""));
        out.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (!init && e.getStateChange() == ItemEvent.SELECTED) {
                    m_reg.getFilterManager().changeDirection((byte) 1);

                    if (!init) {
                        updatePanel();
                    }
                }
            }
        });
        out.putClientProperty("JButton.buttonType", "segmented");
        out.putClientProperty("JButton.segmentPosition", "last");
        dataNavigationToolbar.add(out);
        dirsBG.add(out);
        dataNavigationToolbar.add(Box.createHorizontalStrut(5));

        return dataNavigationToolbar;
    }
    boolean timeHasChanged = false;

    private JToolBar getTimeNavigationToolBar(Integer selectedDuration) {
        JToolBar j = new JToolBar();
        // prevents converting to a floating tool bar
        j.setFloatable(false);
        j.setEnabled(false);
        // makes it right alignment
        j.setAlignmentX(Component.RIGHT_ALIGNMENT);

        spin_start = new JSpinner();
        spin_start.setModel(new SpinnerDateModel());
        spin_start.setMaximumSize(new Dimension(135, 25));
        spin_start.setMinimumSize(new Dimension(135, 25));
        spin_start.setPreferredSize(new Dimension(135, 25));
        spin_start.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                // Unless the duration list is driving the change, the list is reselected to match
                // the spinners. Any spinner change marks the time as edited.
                if (!durationChange) {
                    adjustTimeDiff();
                }

                timeHasChanged = true;
                durationChange = false;
            }
        });
        spin_start.setToolTipText(NSStrings.get("Start time", "default", ""));

        JButton startButton = new JButton();

        NSStrings.setCompIcon(startButton, "/icons/calendar.png", this.getClass());
        startButton.putClientProperty("JButton.buttonType", "bevel");
        startButton.setPreferredSize(new Dimension(25, 25));
        startButton.setMaximumSize(new Dimension(25, 25));
        startButton.setMinimumSize(new Dimension(25, 25));

        startButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
                try {
                    if (startCal == null) {
                        startCal = new NSCalendar(spin_start, m_frame);

                    } else {
                        startCal.resetCalendar(spin_start);
                    }
                    startCal.setLocation(spin_start.getLocationOnScreen().x, spin_start.getLocationOnScreen().y + spin_start.getHeight());

                    // Clicks while the calendar's timer is running do not toggle it. A hidden
                    // calendar is dropped, so the next click builds a new one. A
                    // NullPointerException here is ignored.
                    if (!startCal.getTimer().isRunning()) {
                        startCal.setVisible(!startCal.isVisible());
                        startCal.setAlwaysOnTop(true);
                        startCal.requestFocus();
                    }

                    if(!startCal.isVisible()){
                        startCal.getTimer().stop();
                        startCal = null;
                    }
                } catch (NullPointerException ex) {
                }
            }
        });

        spin_end = new JSpinner();
        spin_end.setModel(new SpinnerDateModel());
        spin_end.setMaximumSize(new Dimension(135, 25));
        spin_end.setMinimumSize(new Dimension(135, 25));
        spin_end.setPreferredSize(new Dimension(135, 25));
        spin_end.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                // Disable auto refresh when the end date is before the system time and
                // enable it otherwise.
                Date end = ((SpinnerDateModel) spin_end.getModel()).getDate();
                Date now = new Date();

                // Only user edits switch auto-update: an end before now turns it off, and any
                // other end turns it on.
                if (!init) {
                    if (end.compareTo(now) < 0){
                        m_autoUpdateEnabled = false;
                    } else{
                        m_autoUpdateEnabled = true;
                    }
                }
                if (!durationChange) {
                    adjustTimeDiff();
                }
                timeHasChanged = true;
                durationChange = false;
            }
        });

        spin_end.setToolTipText(NSStrings.get("End time", "default", ""));

        JButton endButton = new JButton();

        NSStrings.setCompIcon(endButton, "/icons/calendar.png", this.getClass());
        endButton.putClientProperty("JButton.buttonType", "bevel");
        endButton.setPreferredSize(new Dimension(25, 25));
        endButton.setMaximumSize(new Dimension(25, 25));
        endButton.setMinimumSize(new Dimension(25, 25));
        endButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (endCal == null) {
                    endCal = new NSCalendar(spin_end, m_frame);

                } else {
                    endCal.resetCalendar(spin_end);
                }
                endCal.setLocation(spin_end.getLocationOnScreen().x, spin_end.getLocationOnScreen().y + spin_end.getHeight());

                if (!endCal.getTimer().isRunning()) {
                    endCal.setVisible(!endCal.isVisible());
                }

                if(!endCal.isVisible()){
                    endCal.getTimer().stop();
                    endCal = null;
                }
            }
        });

        // Creates a formatted text label.
        final JLabel text = new JLabel(NSStrings.get("Showing data from:", "default", "Followed by an interface to change the start and end date"));
        text.setFont(text.getFont().deriveFont(10.f));
        text.setAlignmentY(Component.CENTER_ALIGNMENT);
        JLabel dash = new JLabel(" to ");
        dash.setAlignmentY(Component.CENTER_ALIGNMENT);

        j.add(text);
        j.add(spin_start);
        j.add(startButton);
        j.add(new JLabel(" - "));
        j.add(spin_end);
        j.add(endButton);

        m_durations = getDurationComboBox(selectedDuration);
        j.add(m_durations);

        // Add auto time visual frequency
        m_autoRefreshComboBox = getAutoRefreshComboBox();
        m_autoRefreshComboBox.putClientProperty("JButton.buttonType", "segmented");
        m_autoRefreshComboBox.putClientProperty("JButton.isPopDown", Boolean.TRUE);
        j.add(m_autoRefreshComboBox);

        m_backward = getLeftButton();
        m_backward.putClientProperty("JButton.buttonType", "segmented");
        m_backward.putClientProperty("JButton.segmentPosition", "first");
        m_backward.setToolTipText(NSStrings.get("Backward in time", "default", ""));
        j.add(m_backward);
        m_forward = getRightButton();
        m_forward.putClientProperty("JButton.buttonType", "segmented");
        m_forward.putClientProperty("JButton.segmentPosition", "middle");
        m_forward.setToolTipText(NSStrings.get("Forward in time", "default", ""));
        j.add(m_forward);
        m_current = getCurrentButton();
        m_current.putClientProperty("JButton.buttonType", "segmented");
        m_current.putClientProperty("JButton.segmentPosition", "middle");
        m_current.setToolTipText(NSStrings.get("Forward to now", "default", ""));
        j.add(m_current);

        Action zoomout = new AbstractAction() {
            static final long serialVersionUID = 1;
            public void actionPerformed(ActionEvent e) {
                NSNavigationStatus.timeRange range = m_navstat.zoomOut();

                if (range == null) return; // Can't be done.

                // copyFilter keeps the current range in history before the zoomed-out range
                // replaces it.
                m_reg.getFilterManager().copyFilter();
                m_reg.getFilterManager().setTime(range.start, range.end);

                updatePanel(false);
            }
        };

        final JButton zoom = new JButton(zoomout);
        NSStrings.setCompIcon(zoom, "/icons/zoom-out.png", this.getClass());
        zoom.putClientProperty("JButton.buttonType", "segmented");
        zoom.putClientProperty("JButton.segmentPosition", "middle");
        j.add(zoom);
        m_navstat.registerZoomOutButton(zoom);

        Action refresh = new AbstractAction() {
            static final long serialVersionUID = 1;
            public void actionPerformed(ActionEvent e) {
                // changeTime is used when the spinners were edited, otherwise setTime with their
                // values. Either way, saved views are dropped so a new query is sent.
                if(timeHasChanged){
                    m_reg.getFilterManager().changeTime(((SpinnerDateModel) spin_start.getModel()).getDate(), ((SpinnerDateModel) spin_end.getModel()).getDate());
                }
                else{
                    m_reg.getFilterManager().setTime(((SpinnerDateModel) spin_start.getModel()).getDate(), ((SpinnerDateModel) spin_end.getModel()).getDate());
                }
                m_graphPortStacked.resetSelection();
                m_reg.getFilterManager().getCurrentFilter().setSavedViews(false);
                adjustTimeDiff();
                timeHasChanged = false;

                updatePanel();
            }
        };

        m_status.addAction(refresh, "refresh");

        Action cancel = new AbstractAction() {
            static final long serialVersionUID = 1;
            public void actionPerformed(ActionEvent e) {
                // Cancelling restarts the auto-update countdown, which updatePanel stops while a
                // query is sent.
                m_sessionComm.sendCancelQuery();
                restartAutoTimer();
            }
        };

        m_status.addAction(cancel, "cancel");

        m_refresh = m_status.getActionButton();
        m_refresh.putClientProperty("JButton.buttonType", "segmented");
        m_refresh.putClientProperty("JButton.segmentPosition", "last");
        j.add(m_refresh);
        j.add(Box.createHorizontalGlue());
        // The box will expand to fill the rest of space
        // after everything is added
        return j;
    }

    /**
     * @return The start time specified in the start date spinner, or null if
     *         there is no spinner yet.
     */
    public Date getStartDate() {
        return (spin_start != null) ? ((SpinnerDateModel) spin_start.getModel()).getDate() : null;
    }

    /**
     * @return The end time specified in the end date spinner, or null if there
     *         is no spinner yet.
     */
    public Date getEndDate() {
        return (spin_end != null) ? ((SpinnerDateModel) spin_end.getModel()).getDate() : null;
    }

    /**
     * Selects the duration entry that matches the time range of the spinners,
     * or Custom if none matches.
     */
    private void adjustTimeDiff() {
        Date s = getStartDate();
        Date e = getEndDate();

        final long fifteen_mins = 15;
        final long thirty_mins = 30;
        final long one_hour = 60;
        final long three_hours = 180;
        final long six_hours = 360;
        final long twelve_hours = 720;
        // These constants are minutes. A month counts as 28 days and a year as 336 days, which is
        // twelve of those months.
        final long one_day = 1440; //Time in minutes, not ms!!
        final long one_week = 10080;
        final long two_weeks = 20160;
        final long one_month = 40320;
        final long three_months = 120960;
        final long six_months = 241920;
        final long one_year = 483840;

        // This is the number of whole minutes between the spinners. It is 0 when either spinner is
        // missing or both show the same minute, and then the list is left alone.
        long diff = ((e != null && s != null) ? (e.getTime() - s.getTime()) / 60000 : 0);

        if (diff == 0) {
            return;
        }

        // init is raised so the setSelectedIndex calls below do not run the duration listener and
        // start a query. Each entry matches within a tenth of its length using integer division.
        // 15 minutes therefore allows only exactly 15 (tolerance 1), 30 minutes allows 28..32, 1
        // hour allows 55..65 and 1 day allows 1297..1583. An end before the start gives a negative
        // difference and ends up as Custom.
        boolean oldInit = init;
        init = true;

        // This attempts to trap for specific expected cases.
        if (Math.abs(diff - fifteen_mins) < fifteen_mins / 10) {
            m_durations.setSelectedIndex(0);
        } else if (Math.abs(diff - thirty_mins) < thirty_mins /10) {
            m_durations.setSelectedIndex(1);
        } else if (Math.abs(diff - one_hour ) < one_hour / 10) {
            m_durations.setSelectedIndex(2);
        } else if (Math.abs(diff - three_hours) < three_hours / 10) {
            m_durations.setSelectedIndex(3);
        } else if (Math.abs(diff - six_hours) < six_hours / 10) {
            m_durations.setSelectedIndex(4);
        } else if (Math.abs(diff - twelve_hours) < twelve_hours / 10) {
            m_durations.setSelectedIndex(5);
        } else if (Math.abs(diff - one_day) < one_day / 10) {
            m_durations.setSelectedIndex(6);
        } else if (Math.abs(diff - 2 * one_day) < one_day / 5) {
            // Two days uses one day / 5 = 288, which is a tenth of two days, so it accepts
            // 2593..3167 minutes.
            m_durations.setSelectedIndex(7);
        } else if (Math.abs(diff - one_week) < one_week / 10) {
            m_durations.setSelectedIndex(8);
        } else if (Math.abs(diff - two_weeks) < two_weeks / 10) {
            m_durations.setSelectedIndex(9);
        } else if (Math.abs(diff - one_month) < one_month / 10) {
            m_durations.setSelectedIndex(10);
        } else if (Math.abs(diff - three_months) < three_months / 10) {
            m_durations.setSelectedIndex(11);
        } else if (Math.abs(diff - six_months) < six_months / 10) {
            m_durations.setSelectedIndex(12);
        } else if (Math.abs(diff - one_year) < one_year / 10) {
            m_durations.setSelectedIndex(13);
        } else {
            m_durations.setSelectedIndex(14); // Currently custom.
        }
        // The listener ignores a pick equal to oldDurationValue, so it follows this selection too.
        oldDurationValue = m_durations.getSelectedIndex();
        init = oldInit;
    }

    /**
     * Creates the menu containing toggle items that will change the panel the
     * display is on.
     */
    public JMenu getViewMenu() {
        JMenu j = new JMenu(NSStrings.get("View", "default", "View Menu title"));
        j.setMnemonic('V');

        JMenuItem vhost = new JMenuItem(getActionMap().get("view-host"));
        vhost.setText(NSStrings.get("Hosts", "default", "Menu item"));
        vhost.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        vhost.setMnemonic('1');

        JMenuItem vport = new JMenuItem(getActionMap().get("view-port"));
        vport.setText(NSStrings.get("Ports", "default", "Menu item"));
        vport.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        vport.setMnemonic('2');

        JMenuItem vvlan = new JMenuItem(getActionMap().get("view-vlan"));
        vvlan.setText(NSStrings.get("VLANs", "default", "Menu item"));
        vvlan.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        vvlan.setMnemonic('3');

        JMenuItem vsession = new JMenuItem(getActionMap().get("view-session"));
        vsession.setText(NSStrings.get("Sessions", "default", "Menu item"));
        vsession.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        vsession.setMnemonic('4');

        JMenuItem vWhois = new JMenuItem(getActionMap().get("view-whois"));
        vWhois.setText(NSStrings.get("Whois Lookup", "default", "Menu item"));

        j.add(vhost);
        j.add(vport);
        j.add(vvlan);
        j.add(vsession);
        j.add(vWhois);

        return j;
    }

    /**
     * Retrieves the NSRegistry object.
     *
     * @return The current NSRegistry object.
     */
    public NSRegistry getRegistry() {
        return m_reg;
    }

    /**
     * Sets up the title for the sessions page with the current navigation
     * status.
     */
    private void setSessTitle() {
        final String title = NSStrings.get("Top Sessions", "default", "Graph title");
        m_sessTitle.setText("<html><font size=5>&nbsp;&nbsp;&nbsp;&nbsp;" + title + "</font>  <font size=3><b> " + getNavStatus() + "</b> </font></html>");
    }

    /**
     * This method sets an outside window title.
     *
     * @param newTitle Resets the window title as appended to the main title.
     */
    public void setWindowTitle(String newTitle) {
        // This needs m_frame, which is set once the panel sits in a JFrame or by setFrame. The
        // text is appended to m_windowTitle.
        m_frame.setTitle(m_windowTitle + newTitle);
    }

    /**
     * This returns the default view status string as seen int the title bar.
     *
     * @return A human readable string showing the current context.
     */
    private String getNavStatus() {
        String hostString = null;
        String portString = null;
        String vlanString = "";

        // Example results: "(All Exporters, All Hosts, All Ports, All VLANs)" or "(Exporter:
        // a[Interface 3], Host: h, Port: 80, VLAN: 10)". Interfaces 0 and -1 are not shown.
        if (m_navstat != null) {
            if (m_navstat.getHost().equalsIgnoreCase("all hosts")) {
                hostString = NSStrings.get("All Hosts", "default", "");
            } else {
                hostString = NSStrings.get("Host:", "default", "") + " " + m_navstat.getHost();
            }

            String portProtoString = m_navstat.getPort();
            if (portProtoString.equalsIgnoreCase("all ports")) {
                portString = NSStrings.get("All Ports", "default", "");
            } else {
                if (Protocol.isProtocol(portProtoString)) {
                    portString = NSStrings.get("Protocol:", "default", "") + " " + portProtoString;
                } else {
                    portString = NSStrings.get("Port:", "default", "") + " " + portProtoString;
                }
            }

            if (m_navstat.getVlan().equalsIgnoreCase(NSStrings.get("All VLANs", "default", ""))) {
                vlanString = m_navstat.getVlan();
            } else {
                vlanString = "VLAN: " + m_navstat.getVlan();
            }

        }

        String expString = null;
        String ifString = null;

        // Without an exporter drop-down, the exporter part is empty and the text starts with "(,
        // ".
        if (m_reg.getExporterDropDown() != null) {
            InetAddress exporter = m_reg.getFilterManager().getCurrentFilter().getExporter();
            Integer iface = new Integer(m_reg.getFilterManager().getCurrentFilter().getInterface());

            if (exporter == null) {
                expString = NSStrings.get("All Exporters", "default", "");
            } else {
                expString = NSStrings.get("Exporter:", "default", "") + " " + InetAddress2.toString(exporter);
            }

            if (iface == null || iface.intValue() == -1 || iface.intValue() == 0) {
                ifString = "";
            } else {
                ifString = "[" + NSStrings.get("Interface", "default", "") + " " + iface.toString() + "]";
            }
        }
        else {
            expString = "";
            ifString = "";
        }

        return "(" + expString + ifString + ", " + hostString + ", " + portString + ", " + vlanString + ")";
    }

    /**
     * Sets up the title for the selected host page. If this is undefined, it will
     * assume all hosts.
     */
    private void setHostTitle() {
        String dirString = "";

        // Direction 3 is both, 1 is talkers and anything else is listeners. Before m_navstat
        // exists, the title part is empty.
        if (m_navstat != null) {
            byte dir = m_reg.getFilterManager().getCurrentFilter().getDirection();
            if (dir == 3) {
                dirString = NSStrings.get("Top Hosts", "default", "Graph title");
            } else if (dir == 1) {
                dirString = NSStrings.get("Top Hosts -- Talkers", "default", "Graph title");
            } else {// Default assumption is Listeners.
                dirString = NSStrings.get("Top Hosts -- Listeners", "default", "Graph title");
            }
        }

        m_hostTitle.setText("<html><font size=5>&nbsp;&nbsp;&nbsp;&nbsp;" + dirString + "</font>  <font size=3><b> " + getNavStatus() + " </b></font></html>");
    }

    /**
     * Sets up the title for the selected port page. If this is undefined, it will
     * assume all ports.
     */
    private void setPortTitle() {
        final String title = "Top Ports";
        final String actual = NSStrings.get(title, "default", "Graph title");
        m_portTitle.setText("<html><font size=5>&nbsp;&nbsp;&nbsp;&nbsp;" + actual + "</font>  <font size=3><b> " + getNavStatus() + "</b> </font></html>");
    }

    /**
     * Sets up the title for the selected VLAN page. If this is undefined, it will
     * assume all VLANs.
     */
    private void setVlanTitle() {
        final String title = "Top VLANs";
        final String actual = NSStrings.get(title, "default", "");
        m_vlanTitle.setText("<html><font size=5>&nbsp;&nbsp;&nbsp;&nbsp;" + actual + "</font>  <font size=3><b> " + getNavStatus() + "</b> </font></html>");
    }

    /**
     * This method creates the menu bar to go with this object, used when the
     * containing frame has no menu bar of its own.
     *
     * @return The menu bar to go with the current window.
     */
    public JMenuBar getMyMenuBar() {
        final JMenuBar jbar = new JMenuBar();

        // ************FILE MENU*************

        final JMenu file = new JMenu(NSStrings.get("File", "default", ""));
        file.setMnemonic('F');

        final JMenuItem file_save = new JMenuItem(getActionMap().get("save"));
        file_save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        file_save.setText(NSStrings.get("Save...", "default", ""));
        file_save.setMnemonic('S');
        file_save.setIconTextGap(10);

        final JMenuItem file_print = new JMenuItem(getActionMap().get("print"));
        file_print.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        file_print.setText(NSStrings.get("Print...", "default", ""));
        file_print.setMnemonic('P');
        file_print.setIconTextGap(10);

        final JMenuItem file_close = new JMenuItem(getActionMap().get("close"));
        // Close stops the panel in full, including the connection.
        file_close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stop();
            }
        });
        file_close.setText(NSStrings.get("Close", "default", ""));
        file_close.setMnemonic('C');
        file_close.setIconTextGap(10);

        file.add(file_save);
        file.add(file_print);
        file.add(new JSeparator());
        file.add(file_close);

        // *********EDIT MENU**************

        final JMenu edit = new JMenu(NSStrings.get("Edit", "default", ""));
        edit.setMnemonic('E');

        // Make the view menu.
        final JMenu view = getViewMenu();

        // Settings goes under View, so the Edit menu stays empty.
        final JMenuItem edit_prefs = new JMenuItem(getActionMap().get("settings"));
        edit_prefs.setText(MessageFormat.format(NSStrings.get("{0} Settings", "default", ""), m_reg.getString(1)));

        view.add(edit_prefs);
        if (!isadmin) edit_prefs.setEnabled(false);

        // ************HELP MENU*******************

        final JMenu help = new JMenu(NSStrings.get("Help", "default", ""));
        help.setMnemonic('H');
        final JMenuItem help_about = new JMenuItem(getActionMap().get("view-about"));
        help_about.setText(MessageFormat.format(NSStrings.get("About {0}", "default", ""), m_reg.getString(1)));
        help.add(help_about);

        jbar.add(file);
        jbar.add(edit);
        jbar.add(view);
        jbar.add(help);

        return jbar;
    }

    /**
     * The items reuse actions put in the action map by getPortPieAndTable, so this must run after
     * those are registered.
     */
    private JPopupMenu getPortContextMenu() {
        final JPopupMenu portMenu = new JPopupMenu();

        final JMenuItem select = new JMenuItem(getActionMap().get("port_select_all"));
        select.setText(NSStrings.get("Select All", "default", ""));
        portMenu.add(select);

        final JMenuItem filter = new JMenuItem(getActionMap().get("port_filter"));
        filter.setText(NSStrings.get("Filter on selected port", "default", ""));
        portMenu.add(filter);

        final JMenuItem exclude = new JMenuItem(getActionMap().get("port_filter_exclude"));
        exclude.setText(NSStrings.get("Exclude selected port", "default", ""));
        portMenu.add(exclude);

        final JMenuItem copy = new JMenuItem(getActionMap().get("port_copy"));
        copy.setText(NSStrings.get("Copy Selected Rows", "default", ""));
        portMenu.add(copy);
        return portMenu;
    }

    private JPopupMenu getHostContextMenu() {
        final JPopupMenu hostMenu = new JPopupMenu();

        final JMenuItem select = new JMenuItem(getActionMap().get("host_select_all"));
        select.setText(NSStrings.get("Select All", "default", ""));
        hostMenu.add(select);

        final JMenuItem filter = new JMenuItem(getActionMap().get("host_filter"));
        filter.setText(NSStrings.get("Filter on selected host", "default", ""));
        hostMenu.add(filter);

        final JMenuItem exclude = new JMenuItem(getActionMap().get("host_filter_exclude"));
        exclude.setText(NSStrings.get("Exclude selected host", "default", ""));
        hostMenu.add(exclude);

        final JMenuItem copy = new JMenuItem(getActionMap().get("host_copy"));
        copy.setText(NSStrings.get("Copy Selected Rows", "default", ""));
        hostMenu.add(copy);

        final JMenuItem copyip = new JMenuItem(getActionMap().get("host_copy_ip"));
        copyip.setText(NSStrings.get("Copy IP Address", "default", ""));
        hostMenu.add(copyip);

        final JMenuItem whois = new JMenuItem(getActionMap().get("host_whois"));
        whois.setText(NSStrings.get("Whois lookup", "default", ""));
        hostMenu.add(whois);

        return hostMenu;
    }

    private JPopupMenu getVlanContextMenu() {
        final JPopupMenu vlanMenu = new JPopupMenu();

        final JMenuItem filter = new JMenuItem(getActionMap().get("vlan_filter"));
        filter.setText(NSStrings.get("Filter on selected VLAN", "default", ""));
        vlanMenu.add(filter);

        final JMenuItem exclude = new JMenuItem(getActionMap().get("vlan_filter_exclude"));
        exclude.setText(NSStrings.get("Exclude selected VLAN", "default", ""));
        vlanMenu.add(exclude);

        final JMenuItem copy = new JMenuItem(getActionMap().get("vlan_copy"));
        copy.setText(NSStrings.get("Copy Selected Rows", "default", ""));
        vlanMenu.add(copy);
        return vlanMenu;
    }

    /**
     * Gets the frame that contains the flows instance.
     */
    public Frame getFrame() {
        return m_frame;
    }

    /**
     * Sets the frame that contains the flows instance.
     *
     * @param f
     */
    public void setFrame(JFrame f) {
        m_frame = f;
    }

    public final NSGlassPane getGlassPane() {
        return m_glasspane;
    }

    public final void setGlassPane(NSGlassPane newpane) {
        m_glasspane = newpane;
        // Register with session comm since the creation order may be switched.
        if (m_sessionComm != null) {
            if (newpane != null) m_sessionComm.registerGlassPane(newpane);
        }
    }

    public boolean isAdmin() {
        return isadmin;
    }

    public void setAdmin(boolean ad) {
        isadmin = ad;
    }

    /**
     * Reports an error condition by printing the message and stack trace to
     * standard error.
     *
     * @param message A human readable error message.
     * @param exception The throwable whose stack trace is printed, or null.
     */
    public void throwError(String message, Throwable exception) {
        // This only reports; nothing is thrown, so callers carry on after it.
        PrintStream stream = System.err;
        stream.println("An error has been reported:" + (message != null && message.length() > 0 ? " " + message : ""));
        if (exception != null) exception.printStackTrace(stream);
    }

    // Default implementations; this panel cannot handle URLs itself.
    public boolean canHandleURL() {
        return false;
    }

    public void handleURL(URI url) {}

    public String getContextString() {
        return "";
    }

    public int getInstanceCount() {
        return 0;
    }

    public boolean isInit() {
        return init;
    }

    /**
     * Prints a time-stamped debugging message when debugging is on.
     *
     * @param bug The text string to follow after the time stamp.
     */
    public void debug(String bug) {
        if (DEBUG) {
            Date now = new Date();
            DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS z");
            System.out.println(df.format(now) + "\t" + bug);
        }
    }

    /**
     * Logs a stack trace message with the session communication framework.
     * @param msg The message to log.
     */
    public void logStack(String msg) {
        m_reg.getSessionComm().logStackTrace(msg);
    }

    private AboutWin m_aboutWin;

    private void openAboutWindow() {

        // The configuration and statistics are requested before the first window is built. Closing
        // the window clears m_aboutWin, so the next call builds a new one.
        if (m_aboutWin == null) {
            m_sessionComm.sendGetConfig1();
            m_sessionComm.sendGetConfig2();
            m_sessionComm.sendGetDBStatistics();
            m_sessionComm.sendServerStatisticsRequest();
            m_configWindow.updateConfigValues(false);
            m_aboutWin = new AboutWin(m_reg);
            m_reg.getConfigWindow().registerAboutWindow(m_aboutWin);
            m_aboutWin.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    try{
                        final NSRegistry reg = m_reg;

                        if (reg != null) {
                            NSConfigWindow cw = reg.getConfigWindow();
                            if (cw != null) {
                                cw.deregisterAboutWindow();
                            }
                        }
                    } catch(Exception ex){
                        ex.printStackTrace();
                    }
                    // becomes null as the window is now closed.
                    m_aboutWin = null;
                }
            });
        }
        m_aboutWin.setVisible(true);

        // Clearing only the ICONIFIED bit restores a minimized window and keeps the other state
        // bits, such as maximized.
        int state = m_aboutWin.getExtendedState();
        state &= ~JFrame.ICONIFIED;
        m_aboutWin.setExtendedState(state);
        m_aboutWin.toFront();
        m_aboutWin.requestFocus();
    }

    private void refreshAboutWindows() {
        if (m_aboutWin != null) {
            m_reg.getConfigWindow().registerAboutWindow(m_aboutWin);
            m_aboutWin.refresh();

            int state = m_aboutWin.getExtendedState();
            state &= ~JFrame.ICONIFIED;
            m_aboutWin.setExtendedState(state);
            m_aboutWin.toFront();
            m_aboutWin.requestFocus();

        }

    }

    private void openConfigWindow() {
        if (m_sessionComm != null) {
            m_sessionComm.sendGetServerIPAddresses();
            m_sessionComm.sendGetConfig1();
            m_sessionComm.sendGetConfig2();
            m_sessionComm.sendGetDBStatistics();
            m_sessionComm.sendServerStatisticsRequest();

            if (sd == null) {
                sd = new JDialog();
                sd.setTitle(NSStrings.get("Flows Settings", "default", "Window title"));
                Dimension dimx = new Dimension(800, 500);
                sd.setSize(dimx);
                sd.setMaximumSize(dimx);
                sd.setMinimumSize(dimx);
                sd.setLocation(m_mainTab.getLocationOnScreen());

                sd.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
                m_reg.getConfigWindow().setParent(sd);

                sd.getContentPane().add(m_reg.getConfigWindow());
                sd.setVisible(true);

            } else {
                sd.setVisible(true);
                sd.requestFocusInWindow();
            }
        }
    }

    /**
     * Printing support follows.
     */

    /**
     * Returns the number of report pages, computed once per print job.
     */
    @Override
    public final int getNumberOfPages() {
        // The page count is computed once per job, and the print action clears it before each job.
        // It is four fixed pages plus however many pages the session table needs on the default
        // page format.
        if (currentNumberOfPages == null) {
            Graphics g = getGraphics();
            PageFormat pf = getDefaultPageFormat();
            // Four fixed pages plus the pages of the session table.
            currentNumberOfPages = Integer.valueOf(4 + m_reportPrinter.sessionTablePageCount(g, pf));
        }
        return currentNumberOfPages.intValue();
    }

    @Override
    public final int print(Graphics g, PageFormat pageFormat, int pageIndex) {
        int result;
        // This relies on the count set by getNumberOfPages for the current job, which getPrintable
        // computes first.
        if ((0 <= pageIndex) && (pageIndex < currentNumberOfPages.intValue()))
            result = (m_reportPrinter.print(g, pageFormat, pageIndex))
                    ? Printable.PAGE_EXISTS
                    : Printable.NO_SUCH_PAGE;
        else result = Printable.NO_SUCH_PAGE;
        return result;
    }

    private final PageFormat getDefaultPageFormat() {
        return getPageFormat(0);
    }

    private Integer currentNumberOfPages = null;

    @Override
    public final PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
        // While a job is printing, that job's own default page is used, so the format follows the
        // chosen printer.
        PrinterJob job = (currentPrintJob != null) ? currentPrintJob : PrinterJob.getPrinterJob();
        PageFormat pf = job.defaultPage();
        // Odd pages print reverse landscape and even pages print landscape.
        pf.setOrientation((pageIndex % 2) != 0 ? PageFormat.REVERSE_LANDSCAPE : PageFormat.LANDSCAPE);
        Paper paper = pf.getPaper();
        double widthMargin;
        double heightMargin;
        double width;
        double height;
        // Paper sizes are in portrait points. On US Letter (612 by 792) both tests pass (588 ≥ 512
        // and 768 ≥ 692), giving 50-point margins on every side around a 512 by 692 area. Smaller
        // paper gets 12-point margins, and the area shrinks to what fits.
        if (((paper.getWidth() - 2.0 * MINIMAL_MARGIN) >= NS_GRAPHIC_PAGE_WIDTH) && ((paper.getHeight() - 2.0 * MINIMAL_MARGIN) >= NS_GRAPHIC_PAGE_HEIGHT)) {
            // page is big enough to fit the whole report
            widthMargin = (paper.getWidth() - NS_GRAPHIC_PAGE_WIDTH) / 2.0;
            heightMargin = (paper.getHeight() - NS_GRAPHIC_PAGE_HEIGHT) / 2.0;
            width = NS_GRAPHIC_PAGE_WIDTH;
            height = NS_GRAPHIC_PAGE_HEIGHT;
        } else {
            // page is too small; use minimal margins
            widthMargin = MINIMAL_MARGIN;
            heightMargin = MINIMAL_MARGIN;
            width = Math.min(NS_GRAPHIC_PAGE_WIDTH, paper.getWidth() - 2 * MINIMAL_MARGIN);
            height = Math.min(NS_GRAPHIC_PAGE_HEIGHT, paper.getHeight() - 2 * MINIMAL_MARGIN);
        }
        paper.setImageableArea(widthMargin, heightMargin, width, height);
        pf.setPaper(paper);
        return pf;
    }

    @Override
    public final Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
        int n = getNumberOfPages();
        if ((pageIndex >= 0) && (pageIndex < n)) return this;
        else throw new IndexOutOfBoundsException("A printed report from IMFlows consists of exactly " + n + " pages" + " (0.." + (n - 1) + ")");
    }
    /**
     * Dimensions to be used during printing.
     */
    public static final Dimension PRINT_STACK_DIMENSION = new Dimension(692, 256);
    /**
     * The stack width of 692 equals NS_GRAPHIC_PAGE_HEIGHT. The pie side of 173 is a quarter of
     * it.
     */
    public static final Dimension PRINT_PIE_DIMENSION = new Dimension(173, 173);
    private PrinterJob currentPrintJob = null;
}
