package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.about.AboutWin;
import com.elratia.intermapper.flows.filter.NSFilterObject;
import com.elratia.intermapper.flows.text.NSStrings;
import com.elratia.intermapper.flows.text.NSVersion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class NSConfigWindow extends JPanel {

    /**
     * These three state values are not read anywhere in this class.
     */
    static final int STATE_OK = 0x01;
    static final int STATE_SUBMIT = 0x02;
    static final int STATE_RESTART = 0x03;
    /**
     * Status codes passed to showStatusUpdate. WAITING opens the status dialog and arms the
     * 12-second fallback timer, SUCCESS and ERROR stop that timer, and the timer itself reports
     * NO_FLOWS.
     */
    static final int WAITING = 0;
    static final int SUCCESS = 1;
    static final int NO_FLOWS = 2;
    static final int FAILURE = 3;
    static final int ERROR = 4;

    /**
     * Point size used to derive the larger font for the section headings on the Appearance and
     * Advanced tabs.
     */
    static final float LABEL_FONT_SIZE = 14.0f;
    static final Color LABEL_COLOR = Color.BLACK;

    /**
     * Set by destroy(). updateRateEstimate and updateConfigValues check it both before queuing
     * their runnable and again when it runs, so updates still queued when the window is destroyed
     * do nothing.
     */
    private boolean m_destroyed = false;

    private static final long serialVersionUID = 1L;
    private JButton m_submitButton = null;
    private JButton m_cancelButton = null;
    private JTabbedPane m_tabs = null;
    private JPanel m_uiTab = null;
    private JPanel m_perfTab = null;
    private JPanel m_licenseTab = null;
    private JPanel m_aboutTab = null;
    private JPanel m_exporterPanel = null;
    private JPanel m_regPane = null;
    private JPanel m_sFlowPane = null;
    private Insets m_spacing = null;
    private Configuration m_conf = null;
    /**
     * Dialog that closeWindow hides. It stays null for the constructors that take no parent, and
     * then OK and Cancel leave the panel on screen.
     */
    private JDialog m_parent = null;
    private AboutWin m_aboutWin = null;
    private JButton m_dbHelp = null;
    /**
     * HTML shown by the Current Database Information button. It starts as an empty html document
     * and is rebuilt on every updateConfigValues pass, so the dialog always shows the latest pass.
     */
    private String m_dbInfoString = null;
    /**
     * Registry used for the session comm, the locale help messages, localized names, the logo and
     * the main window. The two-argument constructor leaves it null until registerRegistry is
     * called.
     */
    private NSRegistry m_reg = null;
    /**
     * Total hourly flow rate of the enabled exporters, recomputed by updateRateEstimate.
     * getDBHelpText and getCopyText read it, and it is 0 until the first estimate runs.
     */
    private int m_flowsPerHour = 0;

    /**
     * Uses a fresh Configuration with no parent dialog and no registry, so the Appearance tab gets
     * no help button.
     */
    public NSConfigWindow(String initialTab, NSExporters exporters) {
        m_conf = new Configuration();
        createConfigWindow(initialTab, exporters);
    }

    /**
     * Delegates with an empty tab title and no exporters, so the first tab is selected and no
     * Exporters tab is built.
     */
    public NSConfigWindow() {
        this("", null);
    }

    /**
     * m_parent and m_reg are set before createConfigWindow because the panels it builds read
     * m_reg. The window registers itself with the registry only after it is fully built.
     */
    public NSConfigWindow(String initialTab, JDialog parent, NSRegistry reg, NSExporters exporters) {
        m_conf = new Configuration();
        m_parent = parent;
        m_reg = reg;
        createConfigWindow(initialTab, exporters);
        reg.registerConfigWindow(this);
    }

    /**
     * Passing a null tab title selects index 0, and passing null exporters skips the Exporters
     * tab.
     */
    public NSConfigWindow(JDialog parent, NSRegistry reg) {
        this(null, parent, reg, null);
    }

    /**
     * Later queued refreshes return early after this call. The about window reference is also
     * dropped, so refreshAboutWin does nothing afterwards.
     */
    public void destroy() {
        m_destroyed = true;
        m_aboutWin = null;
    }

    /**
     * Hides the dialog rather than disposing it, so the same panel and its widgets can be shown
     * again.
     */
    public void closeWindow() {
        if (m_parent != null) {
            m_parent.setVisible(false);
        }
    }

    public void setParent(JDialog f) {
        m_parent = f;
    }

    public Configuration getConf() {
        return m_conf;
    }

    /**
     * Builds the tabs and the button row. The Appearance panel reads m_reg's locale for its help
     * button, which is added only when m_reg is set. Without exporters, no Exporters tab is added
     * and the rate estimate stays idle.
     */
    public void createConfigWindow(String initialTab, NSExporters exporters) {
        // BorderLayout puts the tab pane in the centre and the OK/Cancel row at the bottom.
        setLayout(new BorderLayout());

        // The buttons come from factory methods that attach their listeners, OK calling
        // updateConfig and Cancel only hiding the window.
        m_submitButton = getSubmitButton();
        m_submitButton.setToolTipText(NSStrings.get("Submit", "default", ""));
        m_cancelButton = getCancelButton();
        m_cancelButton.setToolTipText(NSStrings.get("Discard changes and return", "default", ""));

        // m_spacing must be set before any panel is built, because every panel's
        // GridBagConstraints copies these insets.
        m_spacing = new Insets(3, 3, 3, 3);
        m_tabs = new JTabbedPane();
        m_tabs.setBorder(new SoftBevelBorder(0));
        m_uiTab = createUIPanel();
        m_tabs.addTab(NSStrings.get("Appearance", "default", ""), null, m_uiTab, NSStrings.get("Change color settings", "default", ""));

        // The preferences panel is built by its own class and no field keeps it here.
        m_tabs.addTab(NSStrings.get("Preferences", "default", ""), null, new NSPreferencesPanel(), NSStrings.get("Local preferences", "default", ""));

        m_perfTab = createPerformancePanel();
        m_tabs.addTab(NSStrings.get("Advanced", "default", ""), null, m_perfTab, NSStrings.get("Advanced performance and database settings", "default", ""));

        // the license panel is built but not added as a tab
        m_licenseTab = createLicensePanel();

        // The tab pane is added before the exporter tab is inserted, and insertTab at index 0
        // later shifts these three tabs right.
        add(m_tabs, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        // On Mac OS the dismiss button comes before the confirm button. On other systems OK comes
        // first. The check lowercases os.name and looks for a "mac" prefix.
        if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
            buttonPanel.add(m_cancelButton);
            buttonPanel.add(m_submitButton);
        } else {
            buttonPanel.add(m_submitButton);
            buttonPanel.add(m_cancelButton);
        }
        buttonPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        add(buttonPanel, BorderLayout.SOUTH);
        // addExportersTab selects a tab by title, but the requested-tab selection below runs
        // afterwards and overrides that choice.
        if (exporters != null) {
            addExportersTab(exporters);
            registerExporterList(exporters);
        }

        // Select requested tab
        int tabIndex = -1;
        // Tab titles are localized through NSStrings, so the caller must pass the displayed title.
        // An empty, null or unknown title falls back to index 0, which is the Exporters tab when
        // one was inserted.
        if (initialTab != null && initialTab.length() > 0) {
            tabIndex = m_tabs.indexOfTab(initialTab);
        }
        if (tabIndex == -1) {
            tabIndex = 0;
        }
        m_tabs.setSelectedIndex(tabIndex);
        m_tabs.setAlignmentY(Component.BOTTOM_ALIGNMENT);
    }

    /**
     * Same as passing no tab title and no exporters: the first tab is selected and there is no
     * Exporters tab.
     */
    public void createConfigWindow() {
        createConfigWindow(null, null);
    }

    /**
     * An unknown title makes indexOfTab return -1, which JTabbedPane accepts and which clears the
     * selection. Null or empty titles are ignored.
     */
    public void setSelectedTabTitle(String t) {
        if (m_tabs != null) {
            if (t != null && t.length() > 0) {
                m_tabs.setSelectedIndex(m_tabs.indexOfTab(t));
            }
        }
    }

    /**
     * Returns null before the tabs exist or when no tab is selected.
     */
    public String getSelectedTabTitle() {
        String result = null;

        if (m_tabs != null) {
            int i = m_tabs.getSelectedIndex();
            if (i >= 0) {
                result = m_tabs.getTitleAt(i);
            }
        }

        return result;
    }

    /**
     * Copies the field to a local first, so a deregisterAboutWindow between the null check and the
     * call cannot cause a null dereference.
     */
    private void refreshAboutWin() {
        AboutWin aw = m_aboutWin;
        if (aw != null) {
            aw.refresh();
        }
    }

    public void registerAboutWindow(AboutWin win) {
        m_aboutWin = win;
    }

    public void deregisterAboutWindow() {
        m_aboutWin = null;
    }

    /**
     * Unlike setSelectedTabTitle, this does not check for null, so m_tabs must already exist and
     * the name must not be null.
     */
    public void setTab(String name) {
        m_tabs.setSelectedIndex(m_tabs.indexOfTab(name));
    }

    // UI Tab
    JComboBox portColor = null;
    /**
     * Combo index is the configured color value minus one: index 0 is color 1 (by contrast) and
     * index 1 is color 2 (by port or by host).
     */
    JComboBox hostColor = null;

    // Performance Tab
    JSlider numQThreads = null;
    /**
     * Shown in place of the slider when the configured thread count is above the slider's maximum
     * of 6.
     */
    JButton numQThreadsOverride = null;
    Integer oldNumQThreads = 0;	// set to 0 to differentiate from user setting to minimum
    /**
     * Slider stops 1 to 11 map to cache sizes from 64 MB to 4 GB through getCache and
     * setCacheSize.
     */
    JSlider cacheSize = null;
    long oldCacheSize = 0L;	// set to 0 to differentiate from a user setting to minimum
    JButton cacheOverride = null;
    NSHelpButton cacheHelp = null;
    /**
     * Slider stops 1 to 6 map to 300, 120, 60, 30, 10 and 5 seconds, so a higher stop means more
     * frequent commits.
     */
    JSlider storageInterval = null;
    Integer oldStorageInterval = 0;
    JButton storageOverride = null;
    NSHelpButton storageHelp = null;
    /**
     * Both port fields are created only by addExportersTab and stay null when no exporters panel
     * is given.
     */
    IntField netflowPortField = null;
    IntField sFlowPortField = null;
    NSHelpButton threadHelp = null;
    NSHelpButton dbTableHelp = null;

    /**
     * dbPath holds the path text. dbSize indices 0 to 4 stand for sizes 1 to 5, with a sixth
     * "(custom)" entry added when the configured size is above 5.
     */
    JTextField dbPath;
    JComboBox dbSize;

    // License Tab
    RegKeyField regKey;
    /**
     * userName is created by createLicenseKeyPopup together with regKey. Both are read by the
     * paste handlers, by updateConfigValues and by the serial-number senders.
     */
    JTextField userName;

    /**
     * License panel labels created in createLicensePanel and filled by updateConfigValues.
     */
    JLabel sunsetDaysText;
    JLabel licenseDaysText;
    JLabel maxExportersText;
    JLabel sunsetDaysValue;
    JLabel licenseDaysValue;
    JLabel maxExportersValue;
    JLabel regName;
    JLabel licenseIs;

    /**
     * String copies of license values. They are placeholders in createLicensePanel and are
     * replaced in updateConfigValues, and getLicenseDayTexts also writes daysLeft.
     */
    String registeredTo;
    String licenseType;
    String daysLeft;
    String sunSet;
    String exporters;
    /**
     * Refreshed by updateRateEstimate and updateConfigValues only when not null.
     */
    JTextPane floating_dbInfoBox = null;
    /**
     * createNewAboutPanel declares a local of the same name for its own text pane and does not
     * assign this field.
     */
    JTextPane dbInfoBox = null;

    /**
     * Builds the Appearance grid: a heading row, then one label-and-combo row each for service and
     * host coloring. Both combos start from m_conf.
     */
    private JPanel createUIPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // First Row
        c.insets = m_spacing;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.insets = m_spacing;
        // All constraint fields carry over from row to row because the same constraints object is
        // reused, so each row resets only what changes.
        c.anchor = GridBagConstraints.WEST;

        JLabel colorLabel = new JLabel(NSStrings.get("Select a color scheme for use in the graphs", "default", ""));
        colorLabel.setFont(colorLabel.getFont().deriveFont(LABEL_FONT_SIZE));
        colorLabel.setForeground(LABEL_COLOR);
        panel.add(colorLabel, c);
        c.gridx = 2;
        // The help button sits in column 2 of the heading row and is added only when a registry is
        // present, since its text comes from the registry's locale.
        if (m_reg != null) {
            panel.add(new NSHelpButton(m_reg.getLocale().getHelpMessage(1, ""), NSStrings.get("Help", "default", "")), c);
        }

        // Second Row
        c.gridx = 0;
        c.gridy = 1;
        // ipadx 40 stays in force for every later add in this panel, widening both the labels and
        // the combos of rows 1 and 2.
        c.ipadx = 40;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(NSStrings.get("Service coloring", "default", "")), c);

        c.gridx = 1; // col 2
        String[] portColorTypes = {NSStrings.get("by contrast", "default", ""), NSStrings.get("by port", "default", "")};
        portColor = new JComboBox(portColorTypes);
        // Configured color 2 selects index 1 ("by port"). A configured 0 gives -1 and clears the
        // selection, while any value above 2 makes JComboBox throw IllegalArgumentException.
        portColor.setSelectedIndex(m_conf.getPortColor() - 1);
        portColor.setToolTipText(NSStrings.get("Change the color scheme for the service graphs", "default", ""));
        panel.add(portColor, c);

        // Third Row
        c.gridx = 0;
        c.gridy = 2;
        panel.add(new JLabel(NSStrings.get("Host coloring", "default", "")), c);
        c.gridx = 1;
        String[] hostColorTypes = {NSStrings.get("by contrast", "default", ""), NSStrings.get("by host", "default", "")};

        hostColor = new JComboBox(hostColorTypes);
        hostColor.setSelectedIndex(m_conf.getHostColor() - 1);
        hostColor.setToolTipText(NSStrings.get("Change the color scheme for the host graphs", "default", ""));
        panel.add(hostColor, c);

        return panel;
    }

    // Performance Tab
    // labels of the cache sizes not available to 32 bit servers
    JLabel gb4 = null;
    /**
     * Kept as fields so setBitCount can grey out these four stops.
     */
    JLabel gb3 = null;
    JLabel gb25 = null;
    JLabel gb2 = null;

    /**
     * Builds the Advanced grid: a heading, three slider rows (threads, cache, storage interval),
     * then the database section. In each slider row the slider and its override button are added
     * to the same cell, and visibility decides which one shows.
     */
    private JPanel createPerformancePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.insets = m_spacing;
        c.anchor = GridBagConstraints.NORTHWEST;
        // HORIZONTAL fill stretches the sliders and the path field across their column.
        c.fill = GridBagConstraints.HORIZONTAL;

        // First line, heading "Performance"
        c.gridy = 0;
        c.gridx = 0;
        JLabel performanceLabel = new JLabel(NSStrings.get("Performance", "default", "preference pane label"));
        performanceLabel.setFont(performanceLabel.getFont().deriveFont(LABEL_FONT_SIZE));
        performanceLabel.setForeground(LABEL_COLOR);
        panel.add(performanceLabel, c);

        // Second line - Number of threads
        c.gridy++;
        c.gridx = 0;
        panel.add(new JLabel(NSStrings.get("Server threads", "default", "")), c);

        // number of threads slider
        c.gridx++;
        // Slider range 1 to 6 with snap-to-ticks, so only whole thread counts can be picked.
        // Larger configured counts are handled through the override button.
        numQThreads = new JSlider();
        numQThreads.setMajorTickSpacing(1);
        numQThreads.setPaintTicks(true);
        numQThreads.setPaintLabels(true);
        numQThreads.setMaximum(6);
        numQThreads.setMinimum(1);
        numQThreads.setSnapToTicks(true);
        numQThreads.setToolTipText(NSStrings.get("Set the number of query threads to start", "default", ""));
        panel.add(numQThreads, c);

        // number of threads slider override button
        numQThreadsOverride = new JButton(NSStrings.get("Override Custom Settings", "default", ""));
        // The override button shares the slider's cell. Pressing it shows the slider, which hides
        // the button, so the slider's value counts again in updateConfig.
        numQThreadsOverride.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                showThreadSlider();
            }
        });
        numQThreadsOverride.setToolTipText(NSStrings.get("Override manual settings for number of query threads", "default", ""));
        panel.add(numQThreadsOverride, c);

        // number of threads help button
        c.gridx++;
        // Starts with the plain help text. hideThreadSlider swaps in the text that quotes the
        // manual setting.
        threadHelp = new NSHelpButton(getThreadSliderHelpText(true), NSStrings.get("Help", "help", ""));

        panel.add(threadHelp, c);

        // Third line - Cache size
        c.gridy++;
        c.gridx = 0;
        panel.add(new JLabel(NSStrings.get("Cache size", "default", "Label for a slider to let the user select how much memory cache to use")), c);

        // Cache size slider
        c.gridx++;
        // Label keys are autoboxed Integers matching the slider values, which is what JSlider's
        // label table expects.
        cacheSize = new JSlider();
        Hashtable cacheLabelTable = new Hashtable();

        cacheLabelTable.put(1, new JLabel("64MB"));
        cacheLabelTable.put(2, new JLabel("128MB"));
        cacheLabelTable.put(3, new JLabel("256MB"));
        cacheLabelTable.put(4, new JLabel("512MB"));
        // Stop 5 is labelled 786MB, and getCache and setCacheSize use the same 786 MB figure for
        // it.
        cacheLabelTable.put(5, new JLabel("786MB"));
        cacheLabelTable.put(6, new JLabel("1GB"));
        cacheLabelTable.put(7, new JLabel("1.5GB"));
        gb2 = new JLabel("2GB");
        cacheLabelTable.put(8, gb2);
        gb25 = new JLabel("2.5GB");
        cacheLabelTable.put(9, gb25);
        gb3 = new JLabel("3GB");
        cacheLabelTable.put(10, gb3);
        gb4 = new JLabel("4GB");
        cacheLabelTable.put(11, gb4);

        // Range 1 to 11 matches the eleven label entries above.
        cacheSize.setMinimum(1);
        cacheSize.setMaximum(11);
        cacheSize.setMajorTickSpacing(1);
        cacheSize.setLabelTable(cacheLabelTable);
        cacheSize.setPaintTicks(true);
        cacheSize.setPaintLabels(true);
        cacheSize.setSnapToTicks(true);
        // While the slider is hidden, getCache returns oldCacheSize, which is 0 until
        // updateConfigValues runs.
        cacheSize.setVisible(false);	// override slider hidden by default
        cacheSize.setToolTipText(NSStrings.get("Set cache size in RAM for active session records", "default", ""));
        // The minimum width is the sum of each label's preferred width plus 13 px, so the labels
        // do not overlap. For example, eleven labels of 30 px each give 11 × 43 = 473 px.
        int minimumWidth = 0;
        int padding = 13;
        for (int i = 1; i <= 11; i++) {
            JLabel label = (JLabel)cacheLabelTable.get(i);
            Dimension preferredSize = label.getPreferredSize();
            minimumWidth += preferredSize.width + padding;
        }
        Dimension cachePreferredSize = cacheSize.getPreferredSize();
        cacheSize.setMinimumSize(new Dimension(minimumWidth, cachePreferredSize.height));
        cacheSize.addChangeListener(
                new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e) {
                        // The clamp uses the server's bit count from m_conf. On a 32-bit server,
                        // dragging to stop 8 (2 GB) or above snaps back to stop 7 (1.5 GB), and
                        // the setValue call fires this listener again with a value that passes.
                        if (m_conf.getBitCount() == 32) {
                            // avoid the 2GB,2.5GB,3,GB, and 4 GB sizes for 32 bit servers
                            if (cacheSize.getValue() > 7) {
                                // Only a bit count of exactly 32 triggers this clamp, while
                                // setBitCount greys the labels for any count up to 32.
                                cacheSize.setValue(7);
                            }
                        }
                    }
                });
        // Like the thread row, the slider and its override button share one cell.
        panel.add(cacheSize, c);

        // cache size slider override button
        cacheOverride = new JButton(NSStrings.get("Override Custom Settings", "default", ""));
        cacheOverride.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                showCacheSlider();
            }
        });
        cacheOverride.setToolTipText(NSStrings.get("Override manual settings for cache size", "default", ""));
        panel.add(cacheOverride, c);

        // cache size help button
        c.gridx++;
        // Empty until showCacheSlider or hideCacheSlider sets the text.
        cacheHelp = new NSHelpButton("", NSStrings.get("Help", "default", ""));
        panel.add(cacheHelp, c);

        // Fourth Line - Storage interval
        c.gridy++;
        c.gridx = 0;
        panel.add(new JLabel(NSStrings.get("Storage interval", "default", "")), c);

        // Storage interval slider
        c.gridx++;
        // The label table runs from slow to fast, so stop 1 is the longest interval.
        storageInterval = new JSlider();
        Hashtable storageLabelTable = new Hashtable();

        // These labels must match the switch in getStorageInterval and the checks in
        // setStorageInterval.
        storageLabelTable.put(1, new JLabel("300 s"));
        storageLabelTable.put(2, new JLabel("120 s"));
        storageLabelTable.put(3, new JLabel("60 s"));
        storageLabelTable.put(4, new JLabel("30 s"));
        storageLabelTable.put(5, new JLabel("10 s"));
        storageLabelTable.put(6, new JLabel("5 s"));
        storageInterval.setMinimum(1);
        storageInterval.setMaximum(6);
        storageInterval.setMajorTickSpacing(1);
        storageInterval.setLabelTable(storageLabelTable);
        storageInterval.setPaintTicks(true);
        storageInterval.setPaintLabels(true);
        storageInterval.setSnapToTicks(true);
        // The tooltip is wrapped in html tags so Swing renders it as HTML.
        storageInterval.setToolTipText("<html>" + NSStrings.get("Number of seconds between disk commits", "default", "") + "</html>");
        panel.add(storageInterval, c);

        // storage interval slider override button
        storageOverride = new JButton(NSStrings.get("Override Custom Settings", "default", ""));
        storageOverride.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                showStorageSlider();
            }
        });

        storageOverride.setToolTipText(NSStrings.get("Override manual settings for storage intervals", "default", ""));
        panel.add(storageOverride, c);

        // storage interval slider help button
        c.gridx++;
        storageHelp = new NSHelpButton("", NSStrings.get("Help", "default", ""));
        panel.add(storageHelp, c);

        // Fifth line, heading "Database Configuration"
        c.gridy++;
        c.gridx = 0;
        // The heading spans the label and slider columns. Width is reset to 1 right after adding
        // it.
        c.gridwidth = 2;
        JLabel dbLabel = new JLabel(NSStrings.get("Database Configuration", "default", ""));
        dbLabel.setFont(dbLabel.getFont().deriveFont(LABEL_FONT_SIZE));
        dbLabel.setForeground(LABEL_COLOR);
        panel.add(dbLabel, c);
        c.gridwidth = 1;

        // 6th line: button showing the current database information
        c.gridy++;
        c.gridx = 1;
        // Opens a plain information dialog rather than switching to another tab.
        m_dbHelp = new JButton(NSStrings.get("Current Database Information", "default", ""));
        m_dbInfoString = "<html></html>";
        // m_dbInfoString is read when the button is clicked, so the dialog shows the most recent
        // updateConfigValues text.
        m_dbHelp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                JOptionPane.showMessageDialog(m_dbHelp, m_dbInfoString, NSStrings.get("Database Information", "default", ""), JOptionPane.INFORMATION_MESSAGE);
            }
        });
        panel.add(m_dbHelp, c);

        // 7th line
        c.gridy++;
        c.gridx = 0;
        panel.add(new JLabel(NSStrings.get("Database path", "default", "")), c);
        c.gridx++;
        // 100 columns gives a wide preferred width. HORIZONTAL fill already stretches the field in
        // its cell.
        dbPath = new JTextField(m_conf.getDbPath(), 100);
        dbPath.setToolTipText(NSStrings.get("Change the path to the sessions database (Does not delete the old database)", "default", ""));
        panel.add(dbPath, c);
        c.gridx++;
        panel.add(new NSHelpButton("<html>" + NSStrings.get("Specify the path to an existing directory.  The server must have read/write access to this directory.  The existing database is <i>not</i> copied to the new "
                + "location, however, you can do this manually while service is not running. The old database is not deleted.", "help", ""), NSStrings.get("Help", "help", "")), c);

        // 8th line
        String[] dbTypes = {NSStrings.get("tiny", "default", "database size"), NSStrings.get("small", "default", "database size"), NSStrings.get("medium", "default", "database size"), NSStrings.get("large", "default", "database size"),
            NSStrings.get("very large", "default", "database size")};
        // This row reuses gridwidth 1 set after the heading.
        c.gridy++;
        c.gridx = 0;
        panel.add(new JLabel(NSStrings.get("Database size", "default", "")), c);
        c.gridx++;
        dbSize = new JComboBox(dbTypes);
        // Configured sizes 1 to 5 select indices 0 to 4. Any value above 5 adds a "(custom)" entry
        // and selects it: a configured 7 becomes index 5.
        int dbSizeConstant = m_conf.getDbSize();
        if (dbSizeConstant > 5) {
            dbSize.addItem("(custom)");
            dbSizeConstant = 6;
        }
        // A configured 0 gives -1, which clears the selection, and updateConfig then reads it back
        // as size 0, which diffConfiguration leaves untouched.
        dbSize.setSelectedIndex(dbSizeConstant - 1);
        dbSize.setToolTipText(NSStrings.get("Change the size of the database (WARNING: Increasing database size is not immediately reversible)", "default", ""));
        panel.add(dbSize, c);
        c.gridx++;

        // Built with m_flowsPerHour still 0, so every life estimate reads "no exporters selected"
        // until updateRateEstimate refreshes the text.
        dbTableHelp = new NSHelpButton(getDBHelpText(m_conf.getDbCurrentSize()), NSStrings.get("Help", "help", ""));
        panel.add(dbTableHelp, c);

        // 10th line
        c.gridy++;
        c.gridx = 0;
        // gridwidth 3 lets the note span the label, field and help columns.
        c.gridwidth = 3;
        panel.add(new JLabel("<html>" + NSStrings.get("Please note that database size changes do not take effect immediately.<br> Selecting a larger database size WILL cause the database to grow to that size, even if the requested size is "
                + "later reduced again.", "default", "") + "</html>"), c);

        return panel;
    }

    /**
     * True when value lies in the closed range base ± base × percent / 100, computed in double
     * arithmetic. For example, value 58 with base 60 at 5% gives 57 to 63, so it is near. A base
     * of 0 matches only 0.
     */
    private boolean withinPercent(long value, long base, int percent) {
        // calculate whether the given value is within the given percentage of the base value
        boolean near = false;
        // The test is inclusive at both ends, so a value exactly 5% away still counts as a match.
        if (value >= base - base * percent * .01 && value <= base + base * percent * .01) {
            // value is within percent of base
            near = true;
        }
        return near;

    }

    // storage interval methods
    private int getStorageInterval() {
        // Converts the visible slider's stop to seconds, or returns the kept manual value while
        // the slider is hidden. Stop 3 gives 60 s.
        int interval;
        // fetch the current label and return matching number
        if (storageInterval.isVisible()) {
            // left as a user entry
            int val = storageInterval.getValue();
            // Stops outside 1 to 6 cannot occur because of the slider range. The default branch
            // returns 60 s anyway.
            switch (val) {
                case 1:
                    interval = 300;
                    break;
                case 2:
                    interval = 120;
                    break;
                case 3:
                    interval = 60;
                    break;
                case 4:
                    interval = 30;
                    break;
                case 5:
                    interval = 10;
                    break;
                case 6:
                    interval = 5;
                    break;
                default:
                    interval = 60; // the default, do nothing
            }
            return interval;
        }
        // override button is visible, return existing custom user value
        return oldStorageInterval;
    }

    /**
     * Checks the stops from fastest to slowest with a 5% tolerance. A stored 62 s falls within 57
     * to 63 and selects stop 3. A stored 45 s matches nothing and returns false without moving the
     * slider.
     */
    private boolean setStorageInterval(int val) {
        // Attempt to set the slider to reflect an existing storage_interval
        // return true if this value could be determined, false otherwise
        boolean recognized = true;

        // The tolerance windows of neighbouring stops never overlap, so at most one branch can
        // match.
        if (withinPercent(val, 5, 5)) {
            storageInterval.setValue(6);

        } else if (withinPercent(val, 10, 5)) {
            storageInterval.setValue(5);
        } else if (withinPercent(val, 30, 5)) {
            storageInterval.setValue(4);
        } else if (withinPercent(val, 60, 5)) {
            storageInterval.setValue(3);
        } else if (withinPercent(val, 120, 5)) {
            storageInterval.setValue(2);
        } else if (withinPercent(val, 300, 5)) {
            storageInterval.setValue(1);

        } else {
            // val was not recognized, consider the value to be manually set
            recognized = false;
        }
        return recognized;
    }

    /**
     * The help text quotes oldStorageInterval, so callers must set that value before calling this,
     * as updateConfigValues does.
     */
    private void hideStorageSlider() {
        //  hide the slider, show override button
        storageOverride.setVisible(true);
        storageInterval.setVisible(false);
        // The italic paragraph explains why the slider is replaced by the override button.
        storageHelp.setText(
                "<html><i>"
                + NSStrings.get("IMFlows has determined that your current storage interval settings were manually configured.  You may wish to consult with other users or administrators of this system before altering this value.", "help", "")
                + "</i><br>"
                + MessageFormat.format(NSStrings.get("The current setting is: {0} sec.", "help", ""), oldStorageInterval) + "<br>"
                + NSStrings.get("Specify the number of seconds between disk commits", "help", "") + "<br><br>"
                + NSStrings.get("Committing more often may decrease performance by using physical media more often. Committing less often requires sufficient RAM to avoid swapping to disk anyway.", "help", "")
                + "</html>");
    }

    /**
     * Swaps the override button for the slider, so getStorageInterval reads the slider again.
     */
    private void showStorageSlider() {
        // hide the override button, show the slider
        storageOverride.setVisible(false);
        storageInterval.setVisible(true);
        storageHelp.setText(
                "<html>"
                + NSStrings.get("Specify the number of seconds between disk commits", "help", "")
                + "<br><br>"
                + NSStrings.get("Committing more often may decrease performance by using physical media more often. Committing less often requires sufficient RAM to avoid swapping to disk anyway.", "help", "")
                + "</html>");
    }

    // cache size methods
    private long getCache() {
        // Returns bytes. A visible slider at stop 7 gives (long)(1.5 × 1,073,741,824) =
        // 1,610,612,736. A hidden slider returns oldCacheSize, which also holds bytes.
        long val, MB, GB;

        // Visibility, not a separate flag, records whether the user is working from the slider or
        // from a manual value.
        if (cacheSize.isVisible()) {
            // left as a user entry
            int v = cacheSize.getValue();
            // 64 × 1024 × 1024 = 67,108,864 fits in an int, so this product cannot overflow before
            // widening.
            val = 64 * 1024 * 1024; // default, 64 MB
            MB = 1024 * 1024; //1 MB in bytes
            GB = MB * 1024;
            switch (v) {
                case 1:
                    val = MB * 64;
                    break;
                case 2:
                    val = MB * 128;
                    break;
                case 3:
                    val = MB * 256;
                    break;
                case 4:
                    val = MB * 512;
                    break;
                case 5:
                    val = MB * 786;
                    break;
                case 6:
                    val = GB;
                    break;
                case 7:
                    // Fractional stops are computed in double arithmetic and truncated to long.
                    val = (long)(1.5 * GB);
                    break;
                case 8:
                    val = GB * 2L;
                    break;
                case 9:
                    val = (long)(2.5 * GB);
                    break;
                case 10:
                    val = GB * 3L;
                    break;
                case 11:
                    val = GB * 4L;
                    break;
                default:
                    // Unreachable within the slider range, but it keeps the method total.
                    val = 64 * 1024 * 1024; // the default, do nothing
            }
            return val;
        }

        // override button is visible, return existing custom user value
        return oldCacheSize;
    }

    /**
     * Derives the session-table entry count from the chosen cache: 5% of the bytes divided by
     * 256-byte records.
     */
    private int getSessionTableSize() {
        // the session table is sized at 5% of the memory cache, in 256 byte records
        int val = (int)((getCache() * (0.05)) / 256);
        // With a 64 MB cache, 67,108,864 × 0.05 / 256 = 13,107.2 truncates to 13,107. A zero
        // cache, such as a hidden slider with no kept value, falls to the 1,024 floor.
        if (val < 1024) {
            val = 1024;	// never less than 1024 entries
        }
        return val;
    }

    /**
     * Converts cache bytes to 256-byte session records. 64 MB gives 262,144, and anything under
     * 512 KB is raised to the 2,048 floor.
     */
    private long getSessionCacheSize() {
        long val = getCache() / 256;
        if (val < 2048) {
            val = 2048;	// always allow at least 2048 sessions
        }
        return val;
    }

    /**
     * Sessions are counted as 256-byte records. 262,144 sessions become 64 MB and select stop 1,
     * and 4,194,304 sessions become 1 GB and select stop 6. An unmatched value still moves the
     * slider to stop 1 before returning false. The caller then hides the slider and keeps the
     * value in bytes.
     */
    private boolean setCacheSize(long sessions) {
        // Attempt to set the slider to reflect an existing cache value
        // return true if this value could be determined, false otherwise
        int val = 1;
        // Multiplying by 256 converts records back to bytes so they can be compared with the stop
        // sizes.
        long in = sessions * 256;
        long MB = 1024 * 1024; //1 MB in bytes
        long GB = MB * 1024;
        boolean recognized = true;

        // Stops are tested smallest first with a 5% window. The windows of neighbouring stops do
        // not overlap, for example 1.5 GB ± 75 MB against 2 GB ± 100 MB.
        if (withinPercent(in, MB * 64, 5)) {
            val = 1;
        } else if (withinPercent(in, MB * 128, 5)) {
            val = 2;
        } else if (withinPercent(in, MB * 256, 5)) {
            val = 3;
        } else if (withinPercent(in, MB * 512, 5)) {
            val = 4;
        } else if (withinPercent(in, 786 * MB, 5)) {
            val = 5;
        } else if (withinPercent(in, GB, 5)) {
            val = 6;
        } else if (withinPercent(in, (GB * 3L) / 2L, 5)) {
            val = 7;
        } else if (withinPercent(in, GB * 2L, 5)) {
            val = 8;
        } else if (withinPercent(in, (GB * 5L) / 2L, 5)) {
            val = 9;
        } else if (withinPercent(in, GB * 3L, 5)) {
            val = 10;
        } else if (withinPercent(in, GB * 4L, 5)) {
            val = 11;
        } else {
            // val was not recognized, consider the value to be manually set
            recognized = false;
        }
        // This setValue fires the slider's change listener, so on a 32-bit server a matched 2 GB
        // (stop 8) is clamped to stop 7 while the method still returns true.
        cacheSize.setValue(val);
        return recognized;
    }

    /**
     * Only recolors the four largest labels. Any count up to 32 greys them, and anything larger
     * restores black.
     */
    private void setBitCount(int bitCount) {
        // gray-out the 2gb and greater labels as cache slider options
        // if the server is 32 bit, not a 64 bit capable server
        if (bitCount <= 32) {
            // Greying is visual only. The actual limit is enforced by the slider's change
            // listener.
            gb4.setForeground(Color.GRAY);
            gb3.setForeground(Color.GRAY);
            gb25.setForeground(Color.GRAY);
            gb2.setForeground(Color.GRAY);
        } else {
            gb4.setForeground(Color.BLACK);
            gb3.setForeground(Color.BLACK);
            gb25.setForeground(Color.BLACK);
            gb2.setForeground(Color.BLACK);
        }
    }

    /**
     * Shown when the stored cache matched no stop. The help text quotes the value in bytes kept in
     * oldCacheSize.
     */
    private void hideCacheSlider() {
        //  hide the slider, show override button
        cacheOverride.setVisible(true);
        cacheSize.setVisible(false);
        cacheHelp.setText("<html><i>"
                + NSStrings.get("IMFlows has determined that your current cache settings were manually configured.  This may be done for several reasons, as expert administrators may wish to specify more than 4 GB "
                + "of RAM, or configure the cache size and session track size separately. You may wish to consult with other users or administrators before altering this value.", "help", "") + "</i><br>"
                + MessageFormat.format(NSStrings.get("The current setting is: {0} B", "help", ""), oldCacheSize) + "<br><br>"
                + getCacheHelpText() + "</html>");
    }

    /**
     * Shared by showCacheSlider and hideCacheSlider, so both help texts end with the same
     * paragraph.
     */
    private String getCacheHelpText() {
        // keep this in one place, for when the text changes during an override or de-override
        return NSStrings.get("Size of memory session cache.  Session records are written to disk regularly, but to speed up queries (for graphs and tables) a number of them are kept in memory.  It is safe to  set this close to the memory capacity of the server ", "help", "") + "<br>"
                + NSStrings.get("NOTE: larger values for the session cache will increase server startup/restart times as records are loaded from disk!", "help", "") + "<br>"
                + NSStrings.get("NOTE: 32-bit servers cannot allocate values larger than 1.5GB.", "help", "");
    }

    /**
     * After this, getCache reads the slider rather than oldCacheSize, and diffConfiguration starts
     * sending cache changes.
     */
    private void showCacheSlider() {
        // hide the override button, show the slider
        cacheOverride.setVisible(false);
        cacheSize.setVisible(true);
        cacheHelp.setText("<html>" + getCacheHelpText() + "</html>");
    }

    // thread slider methods
    private void hideThreadSlider() {
        //  hide the slider, show override button
        numQThreadsOverride.setVisible(true);
        numQThreads.setVisible(false);
        // The disabled help text quotes oldNumQThreads, so that value must be set before this
        // call.
        threadHelp.setText(getThreadSliderHelpText(false));
    }

    /**
     * The false form prepends an italic notice and the kept thread count to the plain text. Both
     * forms are wrapped in html tags so NSHelpButton renders them as HTML.
     */
    private String getThreadSliderHelpText(boolean enabled) {
        String text = NSStrings.get("Number of query threads to start.", "help", "") + "<p>"
                + NSStrings.get("In practice, this number can be very small.  It is the number of concurrent requests that IMFlows will handle without queueing requests.  A good rule of thumb for this value is the number of "
                + "processors in the server, plus 1.  For example, a quad-core server might use 5 threads.", "help", "")
                + "</p>";
        // The true form is also used to build the initial help button.
        if (enabled) {
            return "<html>" + text + "</html>";
        } else {
            return "<html><i>"
                    + NSStrings.get("IMFlows has determined that your current thread settings were manually configured.  This may be done to allow expert administrators to make use of more threads than is usually recommended. "
                    + "You may wish to consult with other users or administrators before altering this value.", "help", "") + "</i><br>"
                    + MessageFormat.format(NSStrings.get("The current setting is: {0} thread(s)", "help", ""), oldNumQThreads) + "<br><br>"
                    + text
                    + "</html>";
        }
    }

    /**
     * Restores the plain help text, and the slider's value counts again in updateConfig and
     * diffConfiguration.
     */
    private void showThreadSlider() {
        // hide the override button, show the slider
        numQThreadsOverride.setVisible(false);
        numQThreads.setVisible(true);
        threadHelp.setText(getThreadSliderHelpText(true));
    }

    /**
     * Builds the license summary grid: a spacer row, the name and license type, then exporters,
     * license days and sunset rows, with an Update License button at the bottom.
     */
    private JPanel createLicensePanel() {
        // The serial-number popup is built first because it creates regKey and userName, which the
        // paste handlers and updateConfigValues use.
        m_regPane = createLicenseKeyPopup();

        JPanel l = new JPanel();
        l.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        c.insets = m_spacing;
        c.anchor = GridBagConstraints.EAST;

        // spacer row
        c.gridx = 0;
        c.gridy = 0;
        // Labels made of spaces set minimum column widths before any real text arrives.
        l.add(new JLabel("            "), c);
        c.gridx = 1;
        c.gridy = 0;
        l.add(new JLabel("                       "), c);
        c.gridx = 2;
        c.gridy = 0;
        l.add(new JLabel("                       "), c);

        // REGISTERED NAME ROW
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        // The run of spaces gives the bevelled name box a width before updateConfigValues fills in
        // the name.
        registeredTo = "                     ";
        regName = new JLabel(registeredTo);
        regName.setHorizontalAlignment(JLabel.LEFT);
        regName.setBackground(Color.WHITE);
        regName.setOpaque(true);
        regName.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        String actualRegTo = NSStrings.get("Registered Name:", "default", "");
        JLabel regNameLabel = new JLabel("<html>" + actualRegTo + "</html>");
        regNameLabel.setOpaque(false);
        l.add(regNameLabel, c);
        c.gridx = 1;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        l.add(regName, c);

        // LICENSE TYPE ROW
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        licenseType = "";
        licenseIs = new JLabel("licenseType");
        licenseIs.setHorizontalAlignment(JLabel.LEFT);
        licenseIs.setOpaque(false);
        licenseIs.setBackground(Color.WHITE);
        licenseIs.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        // The label reads "Subscription" only when the localized "Registered Name:" text contains
        // "(Subscription)". Otherwise it uses the localized "License Type:".
        String licenseTypeStr = actualRegTo.indexOf("(Subscription)") >= 0 ? "Subscription" : NSStrings.get("License Type:", "default", "");
        l.add(new JLabel(licenseTypeStr), c);
        c.gridx = 1;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        l.add(licenseIs, c);

        // MAX EXPORTERS, LICENSE DAYS AND SUNSET DAYS ROWS
        c.gridy = 3;
        exporters = "";
        daysLeft = "";
        sunSet = "";
        maxExportersText = new JLabel(
                "<html> "
                + NSStrings.get("License allows up to:", "default", "number of devices")
                + "</html>");
        // exporters is still empty here, so the box reads " device(s)" until updateConfigValues
        // writes the plural text.
        maxExportersValue = new JLabel(MessageFormat.format("{0} device(s)", exporters));
        maxExportersValue.setBackground(Color.WHITE);
        maxExportersValue.setOpaque(true);
        maxExportersValue.setHorizontalAlignment(JLabel.LEFT);
        maxExportersValue.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

        // Created visible with placeholder text. updateConfigValues hides both sunset labels when
        // the configured sunset value is 65535.
        sunsetDaysText = new JLabel("<html> " + NSStrings.get("Server operates through:", "default", "") + "</html");
        sunsetDaysValue = new JLabel(" " + sunSet + " day(s)");
        sunsetDaysValue.setBackground(Color.WHITE);
        sunsetDaysValue.setHorizontalAlignment(JLabel.LEFT);
        sunsetDaysValue.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        sunsetDaysValue.setOpaque(true);

        licenseDaysText = new JLabel("<html> " + NSStrings.get("License operates through:", "default", "") + "</html>");
        licenseDaysValue = new JLabel(" " + daysLeft + " day(s)");
        licenseDaysValue.setBackground(Color.WHITE);
        licenseDaysValue.setHorizontalAlignment(JLabel.LEFT);
        licenseDaysValue.setOpaque(true);
        licenseDaysValue.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        l.add(maxExportersText, c);

        c.gridx = 1;
        c.gridy = 4;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        l.add(maxExportersValue, c);

        c.gridx = 0;
        c.gridy = 5;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        l.add(licenseDaysText, c);

        c.gridx = 1;
        c.gridy = 5;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        l.add(licenseDaysValue, c);

        c.gridx = 0;
        c.gridy = 6;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        l.add(sunsetDaysText, c);

        c.gridx = 1;
        c.gridy = 6;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        l.add(sunsetDaysValue, c);

        // UPDATE LICENSE BUTTON ROW
        JButton changeKey = new JButton(NSStrings.get("Update License", "default", ""));
        c.gridx = 0;
        c.gridy = 7;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        l.add(changeKey, c);

        // The button shows the serial-number popup and sends the key only when it is confirmed
        // with a non-empty key.
        changeKey.addActionListener(e -> licenseAction());

        return l;
    }

    /**
     * Cancel, or OK with an empty key, sends nothing.
     */
    public void licenseAction() {
        if (showLicensePopup() == JOptionPane.OK_OPTION) {
            // regKey is checked for null before use, although createLicensePanel normally builds
            // it first through createLicenseKeyPopup.
            if (regKey != null && regKey.getText() != null && regKey.getText().length() > 0) {
                updateRegKey();
                // Sends the key and name first, then flags the session comm to rebuild the UI.
                m_reg.getSessionComm().setNeedToRebuildUI();
            }
        }
    }

    // ------------------EXPORTER POPUP---------------
    public int showSFlowExporterPopup() {
        // Returns -1 when a precondition fails and nothing was shown, and otherwise the
        // JOptionPane result of the entry dialog. Only OK with a valid address sends the
        // configuration request and starts polling.
        String wait = NSStrings.get("Please wait 30 seconds and try again.", "error", "");
        // Without a registry or comm it returns -1 silently. With a comm but no IP list yet, it
        // asks the server for its addresses and tells the user to retry.
        if (m_reg == null || m_reg.getSessionComm() == null || m_conf == null || m_conf.getIPList() == null || m_conf.getIPList().isEmpty()) {
            if (m_reg != null && m_reg.getSessionComm() != null) {
                m_reg.getSessionComm().sendGetServerIPAddresses();
                JOptionPane.showMessageDialog(this, "<html>" + NSStrings.get("The server has not yet responded to a request for a list of IP addresses.", "error", "") + "<br><br>" + wait + "</html>", NSStrings.get("Waiting For IP List", "error",
                        ""),
                        JOptionPane.INFORMATION_MESSAGE);
            }
            return -1;
        }

        // can we get anymore exporters?
        int enabled = getNumEnabledExporters(); // -1 indicates unknown
        // The exporter limit comes from the license values in m_conf.
        int max = m_conf.getMaxExporters();
        // -1 from getNumEnabledExporters means no exporter list is registered yet. With max 5 and
        // 5 enabled, the next branch blocks the request.
        if (enabled < 0) {
            JOptionPane.showMessageDialog(this, "<html>" + NSStrings.get("The server has not yet responded to a request for a list of known exporters.", "error", "") + "<br><br>" + wait + "</html>", NSStrings.get("Waiting For Exporter List", "error",
                    ""),
                    JOptionPane.INFORMATION_MESSAGE);
            return -1;

        } else if (enabled >= max) {
            // Both messages are plural-aware, with the licensed maximum in the first and the
            // enabled count in the second.
            JOptionPane.showMessageDialog(this, "<html>" + MessageFormat.format(NSStrings.getPlural("Your serial number allows {0} active exporter.", "Your serial number allows {0} active exporters", max, "error", ""), max) + MessageFormat.format(
                    NSStrings.getPlural(
                            "You already have {0} exporter enabled. Please disable an existing exporter before enabling your new sFlow exporter.", "You already have {0} exporters enabled. Please disable an existing exporter before enabling your new sFlow exporter.",
                            enabled, "error", ""), enabled) + "</html>", NSStrings.get("No Open Exporter Slots", "error", ""),
                    JOptionPane.INFORMATION_MESSAGE);
            return -1;
        }
        // make sure the panel is created
        if (m_sFlowPane == null) {
            // Built once and reused, so entries from a previous attempt stay in the fields.
            m_sFlowPane = createSFlowExporterPopup();
        }
        // This second check covers a builder that returns null.
        if (m_sFlowPane == null) {
            return -1;
        }
        // host address, destination, port()
        int result = JOptionPane.showOptionDialog(this, m_sFlowPane, NSStrings.get("Enter sFlow Information", "error", ""), JOptionPane.OK_CANCEL_OPTION, // button set type
                JOptionPane.PLAIN_MESSAGE, // no icon
                null, // icon
                null, // no button text
                null); // no button text
        // Cancel or closing the dialog skips everything below and just returns the result.
        if (result == JOptionPane.OK_OPTION) {
            String exporterString = sFlowExporter.getText();
            String commString = snmpField.getText();
            String rateString = (String)sFlowRate.getSelectedItem();
            int rate = 0;
            try {
                // All combo items are numeric strings, so this parses in practice. If parsing
                // fails, the rate stays 0.
                rate = Integer.parseInt(rateString);
            } catch (Exception e) { }
            int index = sFlowDest.getSelectedIndex();
            commString = commString.trim();
            // Records the chosen destination index on m_conf. The request payload below is built
            // from m_conf.
            m_conf.selectServerIP(index);
            InetAddress exporter;
            try {
                // getByName accepts both literal addresses and host names. An unresolvable name
                // shows an error and returns without sending.
                exporter = InetAddress.getByName(exporterString);
            } catch (UnknownHostException e) {
                JOptionPane.showMessageDialog(this,
                        "<html>"
                        + MessageFormat.format(
                                NSStrings.get(
                                        "The exporter indicated ({0}) was rejected with an Unknown Host Exception.  <br>Please double-check the host IP address and try again.", "error", ""), exporterString) + "</html>",
                        NSStrings.get("Invalid Host", "error", ""), JOptionPane.ERROR_MESSAGE);
                // Returns the dialog's OK result even though nothing was sent.
                return result;
            }
            // see if it was a valid address (simple string check)
            int type = 4;
            // A colon in the resolved address means IPv6, sent as type 6. Otherwise the typed text
            // must have at least four dot-separated parts, so "10.0.0" or a plain host name is
            // rejected even if it resolved.
            if (exporter.getHostAddress().contains(":")) {
                type = 6; // ipv6 address
            } else {
                StringTokenizer tok = new StringTokenizer(exporterString, ".");
                int foo = tok.countTokens();
                if (foo < 4) {
                    JOptionPane
                            .showMessageDialog(
                                    this,
                                    "<html>"
                                    + MessageFormat.format(
                                            NSStrings.get(
                                                    "The exporter indicated ({0}) was rejected as possibly malformed.<br>Please double-check the host IP address and try again.", "error", ""), exporterString)
                                    + "</html>",
                                    NSStrings.get("Invalid Host", "error", ""), JOptionPane.ERROR_MESSAGE);
                    return result;
                }
            }

            // now show UI to view status of configuration
            showStatusUpdate(WAITING, "", exporter.getHostAddress());

            // now send the request
            byte[] payload = m_conf.getServerSelectionByteArray();
            // With no payload nothing is sent, but polling still starts.
            if (payload != null) {
                m_reg.getSessionComm().sendSetExporterAdditionalParameters(type, exporter, (short)16, (short)rate, payload, commString);
            }
            // start the process of refreshing the exporter list
            startExporterTimer();
            // These immediate requests are followed by the timed repeats from startExporterTimer.
            m_reg.getSessionComm().sendExtendedExporterInfoRequest();
            m_reg.getSessionComm().sendGetExporterInterfaces();
        }
        return result;

    }

    // ------------------SFLOW STATUS POPUP---------------
    JDialog m_statusPopup = null;
    /**
     * The dialog and its label are created on the first status update and reused afterwards.
     */
    JLabel m_statusEditorPane = null;
    /**
     * Address the status dialog currently describes. Non-WAITING updates for a different address
     * do not change its text.
     */
    public String currentExporter = "";

    /**
     * Builds HTML for the status, creates the dialog on first use, and shows or updates it. Its
     * title always changes to the given address, but its text changes only for WAITING or while
     * the dialog is open for the same address.
     */
    public void showStatusUpdate(int status, String msg, String exporter_address) {
        // build an HTML response based on the current status
        String text = "";
        String title = MessageFormat.format(NSStrings.get("Configuring {0}", "default", ""), exporter_address);
        String name = m_reg.getString(1);
        // The name placed in each message comes from the registry's string table.
        if (status == WAITING) {
            text = "<html>"
                    + "<h2>" + NSStrings.get("Waiting For SNMP Response", "default", "") + "</h2>" + MessageFormat.format(NSStrings.get("{0} is attempting to contact your SNMP v2-capable sFlow exporter.", "default", ""), name) + "<p>" + NSStrings.get("Please wait...", "default",
                            "") + "<br><br>"
                    + " </html>";
        } else if (status == SUCCESS) {
            text = ("<html>" + "<h2>" + NSStrings.get("Success", "default", "") + "</h2>" + MessageFormat.format(
                    NSStrings.get("Your sFlow exporter has been configured and is sending flows to {0}.", "default", ""), name) + "<br><br><br><br>"
                            + "</html>");
            // SUCCESS stops the fallback timer, so NO_FLOWS does not overwrite a success message.
            if (m_statusUpdateTimer != null) {
                m_statusUpdateTimer.stop(); // turn off the warning clock
            }
        } else if (status == NO_FLOWS) {
            text = ("<html>" + "<h2>" + NSStrings.get("No Flows", "error", "") + "</h2>" + MessageFormat.format(NSStrings.get(
                    "{0} has not encountered an "
                    + "SNMP error, but is not receiving flows."
                    + "  Please double-check the destination "
                    + "address and community string, and re-configure as necessary.", "error", ""), name) + "<br>"
                                + "</html>");
        } else if (status == ERROR) {
            text = ("<html>" + "<h2>" + NSStrings.get("SNMP Error", "error", "") + "</h2>" + MessageFormat.format(
                    NSStrings.get("{0} cannot configure the selected device for sFlow.  "
                            + "Please double-check the device address and community string.", "error",
                            ""),
                    name) + "<br><br>"
                                + "</html>");
            if (m_statusUpdateTimer != null) {
                m_statusUpdateTimer.stop(); // kill the warning timer
            }
        }
        // The dialog's owner is the main frame. Later updates reuse it, so its layout and OK
        // button are built only once.
        if (m_statusPopup == null) {
            // create the JDialog
            m_statusPopup = new JDialog(m_reg.getMain().getFrame());
            m_statusPopup.setLayout(new BoxLayout(m_statusPopup.getContentPane(), BoxLayout.X_AXIS));
            m_statusPopup.setLocationRelativeTo(m_reg.getConfigWindow());
            // Called after setLocationRelativeTo, so the final position is always (300, 300) on
            // screen.
            m_statusPopup.setLocation(300, 300);
            // Preferred, minimum and maximum sizes are all 400 × 210, which keeps the pack() below
            // at that size.
            Dimension dim = new Dimension(400, 210);
            m_statusPopup.setPreferredSize(dim);
            m_statusPopup.setMinimumSize(dim);
            m_statusPopup.setMaximumSize(dim);
            m_statusPopup.setTitle(title);
            // This replaces the X_AXIS layout set a few lines above, so the label and the button
            // row stack vertically.
            m_statusPopup.getContentPane().setLayout(new BoxLayout(m_statusPopup.getContentPane(), BoxLayout.PAGE_AXIS));
            ((JComponent)m_statusPopup.getContentPane()).setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 20));
            m_statusEditorPane = new JLabel();
            m_statusEditorPane.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
            m_statusEditorPane.setText(text);
            // add to the window
            m_statusEditorPane.setAlignmentX(Component.RIGHT_ALIGNMENT);
            m_statusEditorPane.setIconTextGap(10);
            m_statusEditorPane.setVerticalAlignment(SwingConstants.TOP);
            m_statusEditorPane.setOpaque(false);
            m_statusPopup.getContentPane().add(m_statusEditorPane);
            // add a close button
            JButton exit = new JButton("OK");
            // add a listener to close the dialog
            exit.addActionListener((ActionEvent event) -> {
                // The dialog is hidden, not disposed, so the next status update can show it again.
                m_statusPopup.setVisible(false);
            });
            JPanel exitPanel = new JPanel();
            exitPanel.setLayout(new BoxLayout(exitPanel, BoxLayout.LINE_AXIS));
            exitPanel.add(Box.createHorizontalGlue());
            exitPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
            exitPanel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
            exitPanel.add(exit);
            m_statusPopup.getContentPane().add(exitPanel);
            m_statusPopup.pack();
            m_statusPopup.setResizable(true);
        }
        // update values
        m_statusPopup.setTitle(title); // change title
        // WAITING always shows the dialog and records the address. A later SUCCESS for the same
        // address, compared case-insensitively, updates the text only while the dialog is still
        // visible. Once the user has closed it, only the hidden dialog's title changes.
        if (status == WAITING || (m_statusPopup.isVisible() && exporter_address.equalsIgnoreCase(currentExporter))) {
            m_statusEditorPane.setText(text);
            m_statusPopup.setVisible(true);
            currentExporter = exporter_address;
            m_statusEditorPane.requestFocusInWindow();
        }
        // Each WAITING restarts the 12-second window after which NO_FLOWS is reported for
        // currentExporter.
        if (status == WAITING) {
            // now start a timer to put it into No Flows status if we haven't heard back in time
            startStatusUpdateTimer();
        }
    }
    /**
     * Created lazily by startStatusUpdateTimer and shared by every status sequence.
     */
    private Timer m_statusUpdateTimer = null;

    public void startStatusUpdateTimer() {
        // The 20,000 ms passed to the constructor is replaced below by 12,000 ms for both the
        // initial and the repeat delay.
        if (m_statusUpdateTimer == null) {
            // create it
            m_statusUpdateTimer = new Timer(20000, new AbstractAction() {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    showStatusUpdate(NO_FLOWS, "", currentExporter);
                }
            });
        }
        // start it
        m_statusUpdateTimer.setRepeats(false);
        // Non-repeating, so it fires once, 12 seconds after the latest restart.
        m_statusUpdateTimer.setDelay(12000);	// twelve seconds in milliseconds
        m_statusUpdateTimer.setInitialDelay(12000);	// twelve seconds in milliseconds
        // restart cancels any pending firing, so a new WAITING restarts the full 12 seconds.
        m_statusUpdateTimer.restart();
    }
    /**
     * Created lazily by startExporterTimer and reused by later calls.
     */
    private Timer expTimer = null;
    /**
     * Counter for the remaining polls of the exporter timer. Each startExporterTimer call resets
     * it to 3 before it is used.
     */
    private int count = 10;

    /**
     * Polls exporter info and server state every 3 seconds. With count 3 the timer fires four
     * times, counting 3, 2, 1, 0, and the fourth firing sees 0 and stops it.
     */
    public void startExporterTimer() {
        // Resetting the count on every call means a second request extends polling instead of
        // running two timers.
        count = 3;
        if (expTimer == null) {
            expTimer = new Timer(3000, new AbstractAction() {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent event) {
                    m_reg.getSessionComm().sendExtendedExporterInfoRequest();
                    m_reg.getSessionComm().sendServerStateRequest();
                    // Both requests go out even on the firing that stops the timer.
                    if (count == 0) {
                        expTimer.setRepeats(false);
                        expTimer.stop();
                    } else {
                        count--;
                    }
                }
            });
        }
        // The stop branch sets repeats to false, so repeats is turned back on before each restart.
        expTimer.setRepeats(true);
        expTimer.start();
    }

    // ---------LICENSE-SPECIFIC THINGS-----------------------------------------------
    public int showLicensePopup() {
        // regKey and userName exist only after this popup is built, so it is built on demand.
        if (m_regPane == null) {
            m_regPane = createLicenseKeyPopup();
        }
        // The serial field is cleared on every showing, but the name field keeps its text.
        regKey.setText("");
        // Display a popup to allow the user to enter license information manually
        int result = JOptionPane.showOptionDialog(m_licenseTab, m_regPane, NSStrings.get("Enter Serial Number", "default", ""), JOptionPane.OK_CANCEL_OPTION, // button set type
                JOptionPane.PLAIN_MESSAGE, // no icon
                null, // icon
                null, // no button text
                null); // no button text

        // The name is trimmed whichever button closed the dialog.
        trimUserName();
        return result;
    }

    /**
     * Returns the local date that is daysFromNow days from today, formatted as "dd MMM yyyy" in
     * the default locale. A negative value gives a past date.
     */
    private String calculateEndDate(int daysFromNow) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, daysFromNow);
        // The time fields are zeroed, but the pattern prints only the date, so they do not affect
        // the output.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        Date d = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("dd MMM yyyy");
        return sdf.format(d);
    }

    /**
     * Assumes the license popup, and so userName, has been built.
     */
    public void trimUserName() {
        userName.setText(userName.getText().trim());
    }
    // ---------------SFLOW EXPORTER POPUP--------------------------------------------
    JTextField sFlowExporter = null;
    /**
     * These four widgets are created by createSFlowExporterPopup and read by
     * showSFlowExporterPopup after OK.
     */
    JTextField snmpField = null;
    JComboBox sFlowDest = null;
    JComboBox sFlowRate = null;

    /**
     * Builds the sFlow entry form: a description row, then address, community string, destination
     * and rate rows. Each row has a label in column 0, a widget in column 1 and a help button in
     * column 3.
     */
    public JPanel createSFlowExporterPopup() {
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = m_spacing;
        c.anchor = GridBagConstraints.CENTER;
        int y = 0;

        c.gridx = 0;
        c.gridy = y;
        c.gridwidth = 3;
        p.add(new JLabel(
                "<html>"
                + MessageFormat.format(
                        NSStrings.get("{0} can add itself as a destination for your sFlow-capable device. It needs the following SNMPv2 information:", "default", ""), m_reg.getString(1)) + "<br> </html>"),
                c);
        y++;
        p.add(new JLabel("   "), c);
        y++;

        c.anchor = GridBagConstraints.EAST;
        c.gridx = 0;
        c.gridy = y;
        c.gridwidth = 1;
        p.add(new JLabel(NSStrings.get("sFlow Exporter/Switch Address", "default", "") + ": "), c);

        // Fields start with sample values that the user is expected to replace.
        sFlowExporter = new JTextField("192.168.100.100", 15);
        sFlowExporter.setToolTipText(
                "<html>"
                + NSStrings.get("Enter the address of your SNMP v2-capable sFlow exporter", "help", "")
                + "</html>");
        c.gridx = 1;
        c.anchor = GridBagConstraints.WEST;

        p.add(sFlowExporter, c);

        // Help buttons go in column 3, leaving column 2 empty.
        c.gridx = 3;
        p.add(new NSHelpButton(
                "<html>"
                + NSStrings.get("Enter the address of your SNMP v2-capable sFlow exporter, for which the community string entered gives read/write access.", "help", "")
                + "</html>", "Help"), c);
        y++;
        c.gridx = 0;
        c.gridy = y;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        p.add(new JLabel(NSStrings.get("SNMP Read/Write Community String", "default", "") + ": "), c);

        snmpField = new JTextField("public", 15);
        snmpField.setToolTipText("<html>" + MessageFormat.format(
                NSStrings.get("Enter the SNMP community string to give {0} read/write access to this device.", "help", ""), m_reg.getString(1)) + "</html>");

        c.gridx = 1;
        c.gridy = y;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;
        p.add(snmpField, c);

        c.gridx = 3;
        p.add(new NSHelpButton(
                "<html>"
                + MessageFormat.format(
                        NSStrings.get("The SNMP Read/Write community string acts as a password for access to your SNMP v2-capable device. {0} needs this string to be able to connect to your device and add itself to the list of sFlow recipients.",
                                "help", ""), m_reg.getString(1)) + "</html>", "Help"), c);
        y++;

        c.gridx = 0;
        c.gridy = y;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        p.add(new JLabel(NSStrings.get("sFlow Destination", "default", "") + ": "), c);

        // The server selection is 1-based, so a selection of 1 picks index 0. updateServerList
        // refills the combo when the list changes.
        if (m_conf.getIPList() != null) {
            sFlowDest = new JComboBox(m_conf.getIPList());
            sFlowDest.setSelectedIndex(m_conf.getServerSelection() - 1);
        } else {
            // A single empty entry keeps the combo from being empty until the server sends its
            // addresses.
            sFlowDest = new JComboBox();
            sFlowDest.addItem("");
        }

        sFlowDest.setToolTipText("<html>" + NSStrings.get("Select the IP address to which the sFlow collector should export.", "help", "") + "</html>");

        c.gridx = 1;
        c.gridy = y;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;
        p.add(sFlowDest, c);
        c.gridx = 3;
        p.add(new NSHelpButton(
                "<html>"
                + MessageFormat.format(
                        NSStrings.get(
                                "Your server will occasionally have multiple network devices and so multiple IP addresses. "
                                + " {0} makes its best guess as to which IP address should be listed as your sFlow collector, but it may guess wrong.  Please verify and/or correct the chosen IP address to register with your sFlow exporter.", "help", ""), m_reg.getString(1))
                + "</html>", "Help"), c);

        // Sampling rates as one sample per N packets, selected as strings and parsed after OK.
        String[] rates = {"128", "256", "512", "1024", "2048"};
        sFlowRate = new JComboBox(rates);
        // Index 2 makes 512 the default rate.
        sFlowRate.setSelectedIndex(2);
        y++;

        c.gridx = 0;
        c.gridy = y;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        p.add(new JLabel(NSStrings.get("Desired Flow Rate (1 per N packets)", "default", "") + ": "), c);

        c.gridx = 1;
        c.anchor = GridBagConstraints.WEST;
        p.add(sFlowRate, c);

        c.gridx = 3;
        p.add(new NSHelpButton(
                "<html>"
                + MessageFormat.format(
                        NSStrings.get(
                                "You can request your SNMP v2-capable device to export an sFlow update every N packets.  Your exporter may not be able to honor this request, so keeps track of the actual update rate as well.", "help", ""), m_reg.getString(1))
                + "</html>", "Help"), c);

        return p;
    }

    /**
     * Builds the serial-number form: an instruction row, then the name on row 1 and the key on row
     * 2. The key is added first in code, but gridy places it below the name. Both fields get mouse
     * and paste handlers that parse the pasted text.
     */
    public JPanel createLicenseKeyPopup() {
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = m_spacing;
        c.anchor = GridBagConstraints.CENTER;

        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        p.add(new JLabel(
                "<html>"
                + NSStrings.get("To register this software, enter the Registered Name and Serial Number below:", "default", "")
                + "</html>"), c);

        c.anchor = GridBagConstraints.EAST;
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        p.add(new JLabel(NSStrings.get("Serial Number", "default", "") + ":"), c);
        // The key field is empty here, and showLicensePopup clears it again on every showing.
        regKey = new RegKeyField("", 40);
        regKey.setToolTipText("<html>" + NSStrings.get("Enter the serial number you received when registering this software.", "help", "") + "</html>");
        c.gridx = 1;
        c.gridy = 2;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        p.add(regKey, c);
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        p.add(new JLabel(NSStrings.get("Registered Name:", "default", "")), c);
        // Prefilled from m_conf, and updateConfigValues fills it later only while it is still
        // empty.
        userName = new JTextField(m_conf.getUserName(), 40);
        userName.setToolTipText(
                "<html>"
                + NSStrings.get("Enter the name you provided when registering this software.", "help", "") + "<br>"
                + NSStrings.get("To evaluate this software on a trial basis, leave this field blank.", "help", "")
                + "</html>");
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        p.add(userName, c);
        // Replacing the "paste" action routes that action through the parsing code instead of
        // inserting raw clipboard text.
        userName.addMouseListener(getUserNameML());
        userName.getActionMap().put("paste", getUserNamePaste());

        // The key field gets the same handlers, but these validate the key with checkKey before
        // filling it.
        regKey.addMouseListener(getRegKeyML());
        regKey.getActionMap().put("paste", getRegKeyPaste());

        return p;
    }

    /**
     * Right click opens a one-item paste menu. Middle click pastes from the platform's selection
     * clipboard. Multi-line text goes to pasteNameAndSerial. A single line keeps the text after
     * the first colon, so a pasted `Registered Name: "Lab 4"` becomes Lab 4.
     */
    private MouseAdapter getUserNameML() {
        MouseAdapter mickey = new MouseAdapter() {
            JPopupMenu m = null;

            @Override
            public void mouseClicked(MouseEvent e) {
                // The popup menu is built on the first right click and kept in the adapter for
                // later clicks.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    if (m == null) {
                        m = new JPopupMenu();
                        JMenuItem pasteButton = new JMenuItem(getUserNamePaste());
                        pasteButton.setText(NSStrings.get("Paste", "default", ""));
                        m.add(pasteButton);
                    }
                    m.show(e.getComponent(), e.getX(), e.getY());
                } else if (e.getButton() == MouseEvent.BUTTON2) {
                    String pastedText = null;
                    try {
                        // look for the linux selection clipboard
                        Clipboard c = Toolkit.getDefaultToolkit().getSystemSelection();
                        // getSystemSelection returns null on platforms without a selection
                        // clipboard, so nothing is pasted there.
                        Transferable clipData = c != null ? c.getContents(null) : null;
                        if (clipData != null && clipData.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                            pastedText = (String)(clipData.getTransferData(DataFlavor.stringFlavor));
                        }
                    } catch (HeadlessException e1) {
                        e1.printStackTrace();
                    } catch (UnsupportedFlavorException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if (pastedText != null) {
                        // Any line break means the text may hold both the name and the key, so
                        // both fields are filled together.
                        if (pastedText.contains("\n") || pastedText.contains("\r")) {
                            // possibly both the name and serial number is in this string
                            pasteNameAndSerial(pastedText.trim());
                        } else {
                            // just paste the name into the name window
                            String nameRaw = pastedText.trim();
                            String name = "";
                            // tokenize this into the right fields
                            if (nameRaw.contains(":")) {
                                // ignore everything up to and including the colon
                                String[] nameParts = nameRaw.split(":");
                                // Only the part between the first and second colons is kept:
                                // "a:b:c" gives "b".
                                name = nameParts[1].trim();
                            } else {
                                // nothing up to the colon, use without change
                                name = nameRaw.trim();
                            }
                            // Double quotes become spaces and are then trimmed, so surrounding
                            // quotes disappear.
                            name = name.replace('"', ' ').trim(); // replace double quotes with spaces
                            userName.setText(name);
                        }
                    }
                }
            }
        };
        return mickey;
    }

    /**
     * Same parsing as the middle-click path, but it reads the system clipboard.
     */
    private Action getUserNamePaste() {
        // return anonymous action class
        Action pasteAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                String pastedText = null;
                try {
                    Transferable clipData = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
                    if (clipData.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                        pastedText = (String)(clipData.getTransferData(DataFlavor.stringFlavor));
                    }
                } catch (HeadlessException e1) {
                    e1.printStackTrace();
                } catch (UnsupportedFlavorException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                if (pastedText != null) {
                    if (pastedText.contains("\n") || pastedText.contains("\r")) {
                        // possibly both the name and serial number is in this string
                        pasteNameAndSerial(pastedText.trim());
                    } else {
                        // just paste into the name window
                        String nameRaw = pastedText.trim();
                        String name = "";
                        // tokenize this into the right fields
                        if (nameRaw.contains(":")) {
                            // ignore everything up to and including the colon
                            String[] nameParts = nameRaw.split(":");
                            // String.split drops trailing empty strings, so "Name:" splits into
                            // one part and the name becomes empty.
                            if (nameParts.length < 2) {
                                name = "";
                            } else {
                                name = nameParts[1].trim();
                            }
                        } else {
                            // nothing up to the colon, use without change
                            name = nameRaw.trim();
                        }
                        name = name.replace('"', ' ').trim(); // replace double quotes with spaces
                        userName.setText(name);
                    }
                } // end if pastedText isn't null
            }
        };
        return pasteAction;
    }

    /**
     * Middle click pastes from the selection clipboard into the key field. The text after the
     * first colon is checked with regKey.checkKey, and an invalid key leaves the field unchanged
     * and shows an error.
     */
    private MouseAdapter getRegKeyML() {
        MouseAdapter mickey = new MouseAdapter() {
            JPopupMenu m = null;

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    if (m == null) {
                        m = new JPopupMenu();
                        JMenuItem pasteButton = new JMenuItem(getRegKeyPaste());
                        pasteButton.setText(NSStrings.get("Paste", "default", ""));
                        m.add(pasteButton);
                    }
                    m.show(e.getComponent(), e.getX(), e.getY());
                } else if (e.getButton() == MouseEvent.BUTTON2) { // middle mouse
                    String pastedText = null;
                    try {
                        Transferable clipData = Toolkit.getDefaultToolkit().getSystemSelection().getContents(null);
                        if (clipData.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                            pastedText = (String)(clipData.getTransferData(DataFlavor.stringFlavor));
                        }
                    } catch (HeadlessException e1) {
                        e1.printStackTrace();
                    } catch (UnsupportedFlavorException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if (pastedText != null) {
                        pastedText = pastedText.trim();
                        if (pastedText.contains("\n") || pastedText.contains("\r")) {
                            // there is a new line. Possibly we have both a name and reg key
                            pasteNameAndSerial(pastedText.trim());
                        } else {
                            // assume it is just a serial number and sanity check it
                            String keyRaw = pastedText.trim();
                            String key = "";
                            // A lone ":" is not split and is passed to checkKey as it is.
                            if (keyRaw.contains(":") && !keyRaw.equalsIgnoreCase(":")) {
                                // ignore everything up to and including the colon
                                String[] keyParts = keyRaw.split(":");
                                key = keyParts[1].trim();
                            } else {
                                // nothing up to the colon, use without change
                                key = keyRaw.trim();
                            }
                            // The field is set only when the key passes checkKey, so a bad paste
                            // never replaces a typed key.
                            if (regKey.checkKey(key)) {
                                // we like it
                                regKey.setText(key);
                            } else {
                                // this is not a valid serial number
                                JOptionPane.showMessageDialog(regKey, NSStrings.get("The serial number you entered is incorrectly formatted.", "default", ""),
                                        MessageFormat.format(NSStrings.get("Invalid {0} Serial Number", "default", ""), m_reg.getString(1)), JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                }
            }
        };

        return mickey;
    }

    /**
     * Clipboard version of the key paste, with the same colon stripping and checkKey validation.
     */
    private Action getRegKeyPaste() {
        Action pasteAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                String pastedText = null;
                try {
                    Transferable clipData = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
                    if (clipData.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                        pastedText = (String)(clipData.getTransferData(DataFlavor.stringFlavor));
                    }
                } catch (HeadlessException e1) {
                    e1.printStackTrace();
                } catch (UnsupportedFlavorException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                if (pastedText != null) {
                    if (pastedText.contains("\n") || pastedText.contains("\r")) {
                        // there is a new line. Possibly we have both a name and reg key
                        pasteNameAndSerial(pastedText.trim());
                    } else {
                        // reg key
                        String keyRaw = pastedText.trim();
                        String key = "";
                        // "Serial Number: ABC" is reduced to "ABC" before validation.
                        if (keyRaw.contains(":") && !keyRaw.equalsIgnoreCase(":")) {
                            // ignore everything up to and including the colon
                            String[] keyParts = keyRaw.split(":");
                            key = keyParts[1].trim();
                        } else {
                            // nothing up to the colon, use without change
                            key = keyRaw.trim();
                        }
                        // The error dialog is owned by the key field, so it appears over the
                        // serial-number popup.
                        if (regKey.checkKey(key)) {
                            // we like it
                            regKey.setText(key);
                        } else {
                            // this is not a valid serial number
                            JOptionPane.showMessageDialog(regKey, NSStrings.get("The serial number you entered is incorrectly formatted.", "error", ""), MessageFormat.format(NSStrings.get("Invalid {0} Serial Number", "error", ""),
                                    m_reg.getString(1)),
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        };
        return pasteAction;
    }

    /**
     * Built once and cached, so later values appear only through the text updates in
     * updateConfigValues and updateRateEstimate.
     */
    public JPanel getAboutPanel() {
        if (m_aboutTab == null) {
            m_aboutTab = createNewAboutPanel();
        }
        return m_aboutTab;
    }

    /**
     * Lays out a top row with the logo on the left and the copy button on the right, then two text
     * columns. The left column shows version and Java details, and the right one shows database,
     * platform and support text. All values are read once, when the panel is built.
     */
    JPanel createNewAboutPanel() {
        // create the parts
        JPanel mainPanel = new JPanel();
        mainPanel.setBackground(Color.white);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.setBackground(Color.white);
        topPanel.setBorder(new EmptyBorder(5, 20, 5, 20));
        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.LINE_AXIS));
        // add logo

        JPanel logoBoxExt = new JPanel();
        logoBoxExt.setBackground(Color.white);
        logoBoxExt.setLayout(new BoxLayout(logoBoxExt, BoxLayout.X_AXIS));
        JLabel logoBox = new JLabel();
        // The icon comes from the registry, so m_reg must be set before the panel is built.
        logoBox.setIcon(m_reg.getLogoIcon());

        logoBox.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        logoBox.setBackground(Color.white);

        JButton copy = new JButton(NSStrings.get("Copy Text to Clipboard", "default", ""));
        copy.setToolTipText(NSStrings.get("Collect system information text (including information not shown here) and copy it to the clipboard", "help", "tooltip text"));
        copy.setBackground(Color.WHITE);
        // set the action
        copy.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // getCopyText also queues a widget refresh, but builds its text straight from
                // m_conf.
                String copyText = getCopyText();
                // now copy it to the clipboard
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(copyText), null);
                // and the primary selection (if this is Linux)
                if (Toolkit.getDefaultToolkit().getSystemSelection() != null) {
                    // On platforms with a primary selection, the text also goes there, so
                    // middle-click pasting works.
                    Toolkit.getDefaultToolkit().getSystemSelection().setContents(new StringSelection(copyText), null);
                }
            }
        });
        // need to put the button in a panel to get correct layout
        JPanel button = new JPanel();
        button.setLayout(new BoxLayout(button, BoxLayout.Y_AXIS));
        button.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        button.setBackground(Color.white);
        button.setAlignmentY(Component.TOP_ALIGNMENT);
        copy.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.add(Box.createVerticalGlue()); // pushes button to bottom/right
        button.add(copy);
        // The 360 × 20 rigid area gives the button column its width, and the glue above pushes the
        // button down.
        button.add(Box.createRigidArea(new Dimension(360, 20)));
        logoBoxExt.add(Box.createVerticalGlue()); // pushes logo to top/left
        logoBoxExt.add(logoBox);
        topPanel.add(logoBoxExt, BorderLayout.WEST);
        topPanel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        topPanel.add(button, BorderLayout.EAST);
        topPanel.setBackground(Color.white);
        // add the left text box
        // first get the variables for the text boxes
        float dbMax = (float)(m_conf.getDbMaxSize() * 128L);
        // Sizes are estimated as 128 bytes per session. A maximum of 8,000,000 sessions gives
        // 1,024,000,000 bytes, and since 1.024 > 1 that shows as "1 GB".
        float dbCur = (float)(m_conf.getDbCurrentSize() * 128L);
        String s_dbMax = "";
        // The tests are strictly greater than 1, so exactly 1,000,000,000 bytes shows as "1000
        // MB". Units are decimal and truncated.
        if (dbMax / 1000000000 > 1) {
            s_dbMax = (int)(dbMax / 1000000000) + " GB";
        } else if (dbMax / 1000000 > 1) {
            s_dbMax = (int)(dbMax / 1000000) + " MB";
        } else {
            s_dbMax = (int)(dbMax / 1000) + " KB";
        }
        // With 2,000,000 of 8,000,000 sessions used this gives 25. A zero maximum makes the float
        // division NaN, which casts to 0.
        String s_dbCur = Integer.toString((int)(100 * dbCur / dbMax));

        // Without a registered exporter list both counts show 0.
        int numExporters = 0, numEnabled = 0;
        if (m_exportList != null) {
            numExporters = m_exportList.getNumExporters();
            numEnabled = m_exportList.getNumEnabledExporters();
        }

        JPanel leftPane = new JPanel();
        leftPane.setLayout(new BoxLayout(leftPane, BoxLayout.PAGE_AXIS));
        // Left top part of text
        String currentBuild = m_conf.getFormattedBuildNumber();
        // getBuildNumber reads the jar manifest each time it is called.
        JTextPane aboutBox = createTextField("<html> <font size=3>" + m_reg.getString(1) + " " + NSVersion.getVersion() + " " + getBuildNumber() + "<br>"
                + MessageFormat.format(NSStrings.get("InterMapper Flows Server (Build {0})", "default", ""), currentBuild) + "</font></html>");
        aboutBox.setBackground(Color.white);
        // Left bottom part of text
        JTextPane javaBox = createTextField(
                "<html><table cellspacing=1 cellpadding=0 >"
                + "<tr><td><font size=3>" + NSStrings.get("Java Version:", "default", "") + "</font></td> <td><font size=3>" + System.getProperty("java.version") + "</font></td></tr>"
                + "<tr><td><font size=3>" + NSStrings.get("Java Vendor:", "default", "") + "</font></td><td><font size=3> " + System.getProperty("java.vendor") + "</font></td></tr>"
                + "<tr><td><font size=3>" + NSStrings.get("Java Runtime:", "default", "") + "</font> </td><font size=3>" + System.getProperty("java.specification.name") + "<br>" + System.getProperty("java.specification.vendor") + "<br>"
                + System.getProperty("java.specification.version") + "</font></td></tr>"
                + "<tr><td><font size=3>" + NSStrings.get("Java VM:", "default", "") + "</font></td> <td> <font size=3>" + System.getProperty("java.vm.name") + "<br>" + System.getProperty("java.vm.version") + "</font></td></tr>"
                + "</table></html>");
        javaBox.setBackground(Color.white);
        leftPane.add(aboutBox);
        leftPane.add(javaBox);
        // add the right text box
        JPanel rightPane = new JPanel();
        rightPane.setLayout(new BoxLayout(rightPane, BoxLayout.PAGE_AXIS));
        // right top part of text
        JTextPane dbInfoBox = createTextField(
                "<html><table cellpadding=1>"
                + "<tr><td><font size=3>" + NSStrings.get("Cache length:", "default", "") + "</font></td> <td><font size=3>" + m_conf.getDbTimeInMem() + "</font></td></tr>"
                + "<tr><td><font size=3>" + NSStrings.get("Database size:", "default", "") + "</font></td> <td><font size=3>" + s_dbMax + " "
                + MessageFormat.format(NSStrings.get("({0} % used)", "default", "percent of database used/filled"), s_dbCur) + "</font></td></tr>"
                + "<tr><td><font size=3>" + NSStrings.get("Number of Exporters:", "default", "") + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</font></td> <td><font size=3>" + numExporters + " "
                + MessageFormat.format(NSStrings.get("({0} enabled)", "default", "number of exporters enabled"), numEnabled) + "</font></td></tr></table></font></html>");
        // This local pane is not stored in the dbInfoBox field.
        dbInfoBox.setBackground(Color.white);
        // right bottom part of text
        String platform = m_conf.getPlatform() + " (" + m_conf.getBitCount() + " bit)";
        // getUptimeString formats the server uptime from m_conf, with at most two units below
        // days.
        JTextPane platformBox = createTextField("<html><table cellpadding=1>"
                + "<tr><td><font size=3>" + NSStrings.get("Operating system:", "default", "") + "</td><td><font size=3>" + m_conf.getOS() + "</td</tr>"
                + "<tr><td><font size=3>" + NSStrings.get("Platform architecture:", "default", "") + "&nbsp;&nbsp;</td><td><font size=3>" + platform + "</td</tr>"
                + "<tr><td><font size=3>" + NSStrings.get("Server host name:", "default", "") + "</td><td><font size=3>" + m_conf.getNodeName() + "</td</tr>"
                + "<tr><td><font size=3>" + NSStrings.get("Uptime:", "default", "") + "</td><td><font size=3>" + getUptimeString() + "</td</tr>"
                + "</table></html>");
        platformBox.setBackground(Color.white);
        // right bottom part of the text
        String sText = m_reg.getString(3);
        // The support text comes from the registry and is shown as HTML with clickable links.
        JTextPane supportBox = createTextField(sText);
        supportBox.setBackground(Color.white);
        rightPane.add(dbInfoBox);
        rightPane.add(platformBox);
        rightPane.add(supportBox);
        // put it together and add it to the main window
        textPanel.add(leftPane);
        textPanel.add(rightPane);
        mainPanel.add(topPanel);
        mainPanel.add(textPanel);
        return mainPanel;
    }

    /**
     * Returns a read-only HTML pane. Activated hyperlinks are passed to the main window only when
     * it reports it can handle URLs. Other link events are ignored.
     */
    private JTextPane createTextField(String text) {
        JTextPane support = new javax.swing.JTextPane();
        support.setEditable(false);
        support.setEnabled(true);
        support.setContentType("text/html");
        support.setText(text);
        support.setBackground(Color.white);
        support.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent event) {
                // A URL that cannot be converted to a URI is silently dropped.
                if (m_reg.getMain() != null) {
                    if (m_reg.getMain().canHandleURL() && event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        try {
                            m_reg.getMain().handleURL(event.getURL().toURI());
                        } catch (URISyntaxException e) {
                            // ignored
                        }
                    }
                }
            }
        });
        return support;
    }

    /**
     * Created only by addExportersTab. updateRateEstimate skips it while it is null.
     */
    JLabel dbEstimate = null;

    /**
     * Wraps the exporter table with a control grid below it: port fields in columns 0 to 2, and
     * the sFlow button and database estimate from column 3 on. The wrapper is inserted as the
     * first tab.
     */
    public void addExportersTab(JPanel tab) {

        // A null table adds nothing, so no port fields or estimate label are created.
        if (tab == null) {
            return;
        }

        m_exporterPanel = new JPanel();
        m_exporterPanel.setLayout(new BorderLayout());
        m_exporterPanel.add(tab, BorderLayout.CENTER);

        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // The sFlow button goes in row 1, under the database estimate in row 0.
        c.gridx = 3;
        c.gridy = 1;
        c.anchor = GridBagConstraints.WEST;

        //add sFlow button
        JButton addSFlow = new JButton(NSStrings.get("Add sFlow Exporter", "default", ""));
        // The button's return value is ignored, so the dialogs inside showSFlowExporterPopup are
        // the only feedback.
        addSFlow.addActionListener(e -> showSFlowExporterPopup());
        addSFlow.setToolTipText(NSStrings.get("Configure an sFlow exporter via SNMP v2", "help", ""));
        p.add(addSFlow, c);
        // Help for sFlow add button
        c.gridx = 4;
        c.gridy = 1;
        p.add(new NSHelpButton(m_reg.getLocale().getHelpMessage(2, ""), "Help"), c);

        // database status display
        c.gridx = 2;
        c.gridy = 0;
        c.anchor = GridBagConstraints.CENTER;
        p.add(new JLabel("            "), c);
        c.gridx = 3;
        c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        p.add(new JLabel(NSStrings.get("Database remaining:", "default", "") + " "), c);

        // The run of spaces sizes the label before the placeholder text replaces it.
        dbEstimate = new JLabel("                         ");
        dbEstimate.setText(NSStrings.get("(No exporters selected)", "default", ""));
        // From createConfigWindow, this runs before registerExporterList, so it returns at once
        // and the placeholder stays until a later refresh.
        updateRateEstimate();
        dbEstimate.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        dbEstimate.setBackground(Color.WHITE);
        dbEstimate.setOpaque(true);
        dbEstimate.setHorizontalAlignment(JLabel.LEFT);
        // A fixed 150 × 20 size keeps the label from resizing as the estimate text changes.
        Dimension dim = new Dimension(150, 20);
        dbEstimate.setMinimumSize(dim);
        dbEstimate.setMaximumSize(dim);
        dbEstimate.setPreferredSize(dim);
        dbEstimate.setToolTipText(NSStrings.get("Estimated time until database is full", "help", ""));

        c.gridx = 4;
        c.gridwidth = 3;	// only 1 unit by default
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        p.add(dbEstimate, c);
        c.gridx = 8;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;	// don't fill space
        p.add(new NSHelpButton(m_reg.getLocale().getHelpMessage(3, ""), "Help"), c);

        // port configuration
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        p.add(new JLabel(NSStrings.get("NetFlow port:", "default", "")), c);
        // Both port fields start from m_conf and are reset from it by updateConfigValues and by
        // the port-clash path in updateConfig.
        netflowPortField = new IntField(m_conf.getNetflowPort(), 0, (short)6);
        netflowPortField.setToolTipText(NSStrings.get("Port the server should listen on for NetFlow", "default", ""));
        c.gridx = 1;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        p.add(netflowPortField, c);

        c.gridx = 0;
        c.gridy = 1;
        c.anchor = GridBagConstraints.EAST;
        p.add(new JLabel(NSStrings.get("sFlow port:", "default", "")), c);
        c.gridx = 1;
        c.gridy = 1;
        c.anchor = GridBagConstraints.WEST;
        sFlowPortField = new IntField(m_conf.getsFlowPort(), 0, (short)6);
        sFlowPortField.setToolTipText(NSStrings.get("Port the server should listen on for sFlow", "default", ""));
        p.add(sFlowPortField, c);
        // help messages
        c.gridx = 2;
        c.gridy = 0;
        p.add(new NSHelpButton(
                "<html>"
                + MessageFormat.format(NSStrings.get(
                        "The {0} service listens for netflow v1, v5, v7, v9 on this port. 2055 is the default port, but ports 9555 and 9995 are sometimes used."
                        + "<br>IMFlows listens for sFlow on a separate port.  (default: 6343)<br>You must select different ports for netflow and sFlow.  "
                        + "Please ensure that the selected ports are not firewalled off from any of your exporters.", "default", ""), m_reg.getString(1)) + "</html>", "Help"), c);
        c.gridx = 2;
        c.gridy = 1;
        p.add(new NSHelpButton(
                "<html>"
                + MessageFormat.format(NSStrings.get("The {0} service listens for sFlow on this port. 6343 is the default port. "
                        + "<br>IMFlows listens for netflow on a separate port.  (default: 2055) <br>You must select different ports for netflow and sFlow.  "
                        + "Please ensure that the selected ports are not firewalled off from any of your exporters."
                        , "default", ""), m_reg.getString(1)) + "</html>", "Help"), c);
        // insertTab at index 0 then selects the localized "About" title. If no tab has that title,
        // indexOfTab returns -1 and the selection is cleared.
        m_exporterPanel.add(p, BorderLayout.SOUTH);
        // add it to the tabs
        m_tabs.insertTab(NSStrings.get("Exporters", "default", ""), null, m_exporterPanel, NSStrings.get("View Exporter table and select netflow port", "default", ""), 0);
        // select the About tab
        m_tabs.setSelectedIndex(m_tabs.indexOfTab(NSStrings.get("About", "default", "")));
    }

    /**
     * Exporter list that supplies exporter counts and the table model. While null, counts show as
     * 0 or -1 and rate estimates are skipped.
     */
    NSExporters m_exportList = null;

    /**
     * Also registers this window with the list, so the list must not be null.
     */
    public void registerExporterList(NSExporters exportList) {
        m_exportList = exportList;
        m_exportList.registerConfigWindow(this);
    }

    public NSExporters getExporterList() {
        return m_exportList;
    }

    /**
     * Estimates the time until the database is full. maxSize and currentSize are session counts
     * and flowRate is flows per hour. A zero rate returns the "no exporters selected" text.
     */
    public String dbLeft(long maxSize, long currentSize, long flowRate) {
        // estimated time until the database is full at the given hourly flow rate
        if (flowRate == 0) {
            return NSStrings.get("no exporters selected", "default", "");
        }
        String ts;
        // Integer division, so the result is whole hours: (8,000,000 − 2,000,000) / 5,000 = 1,200
        // hours.
        long time = (maxSize - currentSize) / flowRate; // in hrs
        // A current size above the maximum gives a negative time, which is clamped to 0 and shown
        // as full.
        if (time < 0) {
            time = 0L;
        }
        if (time == 0) {
            ts = NSStrings.get("Database is full", "default", "");
        } else if (time < 24) {
            // The compound divisions convert units one after another: 1,200 h gives 50 days, and
            // since that is not under 30 it gives 50 / 30 = 1, so "~1 month". Each step truncates.
            ts = MessageFormat.format(NSStrings.getPlural("~{0} hour", "~{0} hours", time, "default", ""), time);
        } else if ( (time /= 24) < 30) {
            ts = MessageFormat.format(NSStrings.getPlural("~{0} day", "~{0} days", time, "default", ""), time);
        } else if ( (time /= 30) < 12) {
            ts = MessageFormat.format(NSStrings.getPlural("~{0} month", "~{0} months", time, "default", ""), time);
        } else {
            // Twelve 30-day months count as one year, so 360 days show as "~1 year".
            time /= 12;
            ts = MessageFormat.format(NSStrings.getPlural("~{0} year", "~{0} years", time, "default", ""), time);
        }
        return ts;
    }

    /**
     * synchronized covers only the checks and the queuing. The work runs later on the event
     * thread, outside the lock.
     */
    public synchronized void updateRateEstimate() {
        // nothing to estimate without an exporter list
        if (m_exportList == null) {
            return;
        }
        // An already destroyed window queues nothing.
        if (m_destroyed) {
            return;
        }

        // The Thread object is used only as a Runnable. invokeLater calls its run method on the
        // event dispatch thread and never starts it as a thread.
        SwingUtilities.invokeLater(new Thread() {
            @Override
            public void run() {
                // Checked again because destroy may run between queuing and execution.
                if (m_destroyed) {
                    return;
                }
                try {
                    // sum the flow rates of the enabled exporters
                    if (m_exportList == null) {
                        return;
                    }
                    // A list without a table model yet leaves every display unchanged.
                    ExporterTableModel model = m_exportList.getTableModel();
                    if (model == null) {
                        return;
                    }
                    int rows = model.getRowCount();
                    // Reset before summing so each pass starts from 0. Rows with 1,200 and 800
                    // flows/hr give 2,000.
                    m_flowsPerHour = 0;
                    boolean exporters_found = false;
                    for (int i = 0; i < rows; i++) {
                        // Comparing the string form of column 0 works whether the cell holds a
                        // Boolean or a String.
                        if (model.getValueAt(i, 0).toString().equals("true")) {
                            exporters_found = true;
                            try {
                                // A column-7 value that is not an Integer is logged and skipped,
                                // but the row still counts as found.
                                m_flowsPerHour += ((Integer)model.getValueAt(i, 7)).intValue();
                            } catch (ClassCastException cce) {
                                m_reg.getMain().logStack("flowsperhour calculation");
                            }
                        }
                    }

                    // The label exists only when an Exporters tab was built.
                    if (dbEstimate != null) {
                        // Enabled exporters with a total rate of zero get their own message,
                        // separate from having no enabled exporters.
                        if (m_flowsPerHour != 0) {
                            String timeString = (" " + dbLeft(m_conf.getDbMaxSize(), m_conf.getDbCurrentSize(), m_flowsPerHour));
                            dbEstimate.setText(timeString);
                            dbEstimate.setBackground(Color.WHITE);

                        } else {
                            dbEstimate.setBackground(Color.WHITE);
                            if (exporters_found) {
                                dbEstimate.setText(NSStrings.get("(Flowrate Zero)", "default", ""));
                            } else if (!exporters_found) {
                                dbEstimate.setText(NSStrings.get("(No exporters selected)", "default", ""));
                            }
                        }
                    }
                    // The size table's estimates are recomputed with the new rate.
                    dbTableHelp.setText(getDBHelpText(m_conf.getDbCurrentSize()));

                    // update the about box info
                    float dbMax = (float)(m_conf.getDbMaxSize() * 128L);
                    // Same 128-bytes-per-session formatting as createNewAboutPanel and getBytes.
                    float dbCur = (float)(m_conf.getDbCurrentSize() * 128L);
                    String s_dbMax = "";
                    if (dbMax / 1000000000 > 1) {
                        s_dbMax = (int)(dbMax / 1000000000) + " GB";
                    } else if (dbMax / 1000000 > 1) {
                        s_dbMax = (int)(dbMax / 1000000) + " MB";
                    } else {
                        s_dbMax = (int)(dbMax / 1000) + " KB";
                    }
                    String s_dbCur = Integer.toString((int)(100 * dbCur / dbMax));

                    int numExporters = 0, numEnabled = 0;
                    if (m_exportList != null) {
                        // Counts are pushed to the filter manager and the exporter drop-down only
                        // when a filter manager exists. Otherwise both counts stay 0 in the texts
                        // below.
                        if (m_reg != null && m_reg.getFilterManager() != null) {
                            numExporters = m_exportList.getNumExporters();
                            numEnabled = m_exportList.getNumEnabledExporters();
                            if (m_reg.getFilterManager() != null) {
                                m_reg.getFilterManager().setNumExporters(numExporters);
                            }
                            if (m_reg.getExporterDropDown() != null) {
                                m_reg.getExporterDropDown().updateNumExporters(numExporters);
                            }
                        }
                    }
                    // Both info boxes use a smaller font than the About panel's own text.
                    if (dbInfoBox != null) {
                        dbInfoBox.setText(
                                "<html><table cellpadding=1>"
                                + "<tr><td><font size=2>" + NSStrings.get("Cache length:", "default", "") + "</font></td> <td><font size=2>" + m_conf.getDbTimeInMem() + "</font></td></tr>"
                                + "<tr><td><font size=2>" + NSStrings.get("Database size:", "default", "") + "</font></td> <td><font size=2>" + s_dbMax + " "
                                + MessageFormat.format(NSStrings.get("({0} % used)", "default", ""), s_dbCur) + "</font></td></tr>"
                                + "<tr><td><font size=2>" + NSStrings.get("Number of Exporters:", "default", "") + "&nbsp;</font></td> <td><font size=2>" + numExporters + " "
                                + MessageFormat.format(NSStrings.get("({0} enabled)", "default", ""), numEnabled) + " "
                                + "</font></td></tr></table></font></html>");
                    }
                    if (floating_dbInfoBox != null) {
                        floating_dbInfoBox.setText(
                                "<html><table cellpadding=1>"
                                + "<tr><td><font size=2>" + NSStrings.get("Cache length:", "default", "") + "</font></td> <td><font size=2>" + m_conf.getDbTimeInMem() + "</font></td></tr>"
                                + "<tr><td><font size=2>" + NSStrings.get("Database size:", "default", "") + "</font></td> <td><font size=2>" + s_dbMax + " "
                                + MessageFormat.format(NSStrings.get("({0} % used)", "default", ""), s_dbCur) + "</font></td></tr>"
                                + "<tr><td><font size=2>" + NSStrings.get("Number of Exporters:", "default", "") + "&nbsp;</font></td> <td><font size=2>" + numExporters + " "
                                + MessageFormat.format(NSStrings.get("({0} enabled)", "default", ""), numEnabled) + " "
                                + "</font></td></tr></table></font></html>");
                    }
                } catch (NullPointerException npe) {
                    // Exceptions are logged through the main window instead of reaching the event
                    // thread.
                    m_reg.getMain().logStack("updateRateEstimateNPE");
                } catch (Exception e) {
                    m_reg.getMain().logStack("updateRateEstimate");
                }
            }
        });
    }

    /**
     * Builds the help table for the five database sizes. Each row runs its session capacity
     * (3,000, 8 million, 80 million, 800 million and 2 billion) through dbLeft with the current
     * flow rate. A current size above a row's capacity shows "Database is full" for that row.
     */
    private String getDBHelpText(long currentSize) {
        return "<html>"
                + NSStrings.get("You can change the size of the current database.", "default", "")
                + "<br>" + NSStrings.get("Available sizes are: ", "default", "") + "<br> <table border='1'><tr><td>" + NSStrings.get("Size", "default", "") + "</td><td>" + NSStrings.get("# Session records", "default", "") + "</td><td>" + NSStrings.get("Size on disk", "default", "") + "</td>"
                + "<td>" + NSStrings.get("Estimated life at current flow rate", "default", "") + "<br>(" + m_flowsPerHour + "flows/hr)</td></tr>"
                + "<tr><td>" + NSStrings.get("tiny", "default", "database size") + "</td><td>" + MessageFormat.format("{0}", 3000) + " </td><td> ~400 KB</td><td>" + dbLeft(3000, currentSize, m_flowsPerHour) + "</td></tr>"
                + "<tr><td>" + NSStrings.get("small", "default", "database size") + "</td><td> " + NSStrings.get("~8 million", "default", "") + "</td><td> ~1000 MB</td><td>" + dbLeft(8000000, currentSize, m_flowsPerHour) + "</td></tr>"
                + "<tr><td>" + NSStrings.get("medium", "default", "database size") + "</td><td>" + NSStrings.get("80 million", "default", "") + "</td><td> ~10 GB</td><td>" + dbLeft(80000000, currentSize, m_flowsPerHour) + "</td></tr>"
                + "<tr><td>" + NSStrings.get("large", "default", "database size") + "</td><td>800 million </td><td> ~100 GB</td><td>" + dbLeft(800000000, currentSize, m_flowsPerHour) + "</td></tr>"
                + "<tr><td>" + NSStrings.get("very large", "default", "database size") + "</td><td>" + NSStrings.get("2 billion", "default", "") + "</td><td> ~256 GB</td><td>" + dbLeft(2000000000, currentSize, m_flowsPerHour) + "</td></tr>"
                + "</table><br>"
                + NSStrings.get("Resizing a database is a gradual process.  Growing a database simply allocates more space for session records, while shrinking a database takes longer, as records are cropped over time, and the database may continue to grow before it shrinks.", "help", "") + "<br>"
                + NSStrings.get("In particular, this means that if you select a larger database size, even for a few minutes, it will need to grow to its full size before it can shrink again. If you are not sure whether your disk can hold the larger size, do not increase it.", "help", "")
                + "</html>";
    }

    // builds the license days label and value texts; also updates daysLeft
    public synchronized boolean getLicenseDayTexts(StringBuilder daysText, StringBuilder daysValue) {
        // return true if the text should be warn-red font, false otherwise

        boolean warn = false; // alert color
        // daysLeft is updated here, so callers get the license-days text and the refreshed field
        // together.
        daysLeft = Integer.toString(m_conf.getDaysLeft());
        // Setup the license end date
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, m_conf.getDaysLeft());

        // Both buffers are cleared first, so callers can reuse them.
        daysText.setLength(0);

        if (m_conf.getLicenseTypeInt() > 3) { // maintenance
            daysText.append(NSStrings.get("License is maintained through:", "default", ""));
        } else if (m_conf.getLicenseTypeInt() == 1) { // demo
            daysText.append(NSStrings.get("Demo license expires in ", "default", ""));
        } else { // normal type
            daysText.append(NSStrings.get("License operates through:", "default", ""));
        }

        // The expiration is kept in seconds, so it is multiplied by 1000 to compare with
        // milliseconds.
        long expTimeLong = m_conf.getExpirationLong();
        // Epoch milliseconds do not depend on the calendar's time zone, so the UTC calendar gives
        // the same value as the system clock.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        now.setTime(new Date());
        long nowMil = now.getTimeInMillis();
        // An expiration one hour ahead gives 3,600,000 ms, which a demo license shows as " 60
        // minutes".
        long diffTime = ((expTimeLong * 1000) - nowMil); // calculate the milliseconds left

        daysValue.setLength(0);
        if (m_conf.getLicenseTypeInt() == 1) { // demo
            if (diffTime < 0) { // demo has already expired
                daysText.delete(0, daysText.length()).append(NSStrings.get("Demo license has expired:", "default", ""));
                // Dividing a negative difference keeps the sign, so −120,000 ms gives −2, printed
                // as "2 minutes ago".
                long numMin = diffTime / 60000;
                daysValue.append(" ").append(Long.toString( -1 * numMin)).append(" minutes ago");
            } else {
                long numMin = diffTime / 60000;
                daysValue.append(" ").append(Long.toString(numMin)).append(" minutes");
            }
        } else if (m_conf.getDaysLeft() == 0) {
            // expires today (or before?!)
            Date exp = m_conf.getExpirationDate();
            // Expired dates use the same "dd MMM yyyy" pattern as calculateEndDate.
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern("dd MMM yyyy");

            // Only license types 4 to 7 set the red warning flag. Every other type shows the
            // expired wording without it.
            if (m_conf.getLicenseTypeInt() > 3 && (m_conf.getLicenseTypeInt() <= 7)) { // maintenance and expired
                daysText.delete(0, daysText.length()).append(NSStrings.get("Your license to receive updates has expired as of:", "error", ""));
                warn = true;
                // A positive difference means the expiration is later today, so it shows
                // "(Today)".
                if (diffTime > 0) {
                    daysValue.append(" ").append(sdf.format(exp)).append(" ").append(NSStrings.get("(Today)", "default", ""));
                } else {
                    // Whole days, truncated: 1.5 days ago gives 1 and shows "(Yesterday)", while 3
                    // days ago shows "(3 days ago)".
                    long daysAgo = ((diffTime * -1) / (1000 * 60 * 60 * 24));
                    if (daysAgo == 1) {
                        daysValue.append(" ").append(sdf.format(exp)).append(" ").append(NSStrings.get("(Yesterday)", "default", ""));
                    } else {
                        daysValue.append(" ").append(sdf.format(exp)).append(" (").append(Long.toString(daysAgo)).append(" days ago)");
                    }
                }
            } else {
                daysText.delete(0, daysText.length()).append(NSStrings.get("Your license to use this product has expired as of:", "default", ""));
                if (diffTime > 0) {
                    daysValue.append(" ").append(sdf.format(exp)).append(" ").append(NSStrings.get("(Today)", "default", ""));
                } else {
                    long daysAgo = ((diffTime * -1) / (1000 * 60 * 60 * 24));
                    if (daysAgo == 1) {
                        daysValue.append(" ").append(sdf.format(exp)).append(" ").append(NSStrings.get("(Yesterday)", "default", ""));
                    } else {
                        daysValue.append(" ").append(sdf.format(exp)).append(" (").append(Long.toString(daysAgo)).append(" days ago)");
                    }
                }
            }
        } else if (m_conf.getDaysLeft() == 1) {
            // Exactly one day left uses the singular wording.
            daysValue.append(" ").append(calculateEndDate(m_conf.getDaysLeft())).append(" (").append(daysLeft).append(" day)");
        } else if (m_conf.getDaysLeft() == -1) {
            // Exactly one day past uses "day ago" with the sign removed.
            daysValue.append(" ").append(calculateEndDate(m_conf.getDaysLeft())).append(" (").append(Long.toString( -1 * m_conf.getDaysLeft())).append(" day ago)");
        } else {
            // All other day counts use the plural "days" form.
            daysValue.append(" ").append(calculateEndDate(m_conf.getDaysLeft())).append(" (").append(daysLeft).append(" days)");
        }
        return warn;
    }

    /**
     * Copies m_conf into the widgets on the event thread. With exportersOnly true, the colors,
     * sliders, ports, database fields and license name and type are skipped, but the exporter
     * limit, sunset, license days and database texts are still refreshed. createConfigWindow and
     * the license panel must already exist.
     */
    public synchronized void updateConfigValues(boolean exportersOnly) {
        // Locals copy this panel and the flag for use inside the anonymous runnable.
        JComponent myself = this;
        boolean onlyRenderExporters = exportersOnly;
        // A destroyed window queues nothing.
        if (m_destroyed) {
            return;
        }

        // Any exception in the body is swallowed, so one missing widget stops the rest of the
        // refresh without notice.
        Runnable r = new Thread() {
            @Override
            public void run() {
                if (m_destroyed) {
                    return;
                }

                try {
                    // This block needs the Advanced tab, the Exporters port fields and the license
                    // popup fields, so exportersOnly is the only path when those do not exist.
                    if (!onlyRenderExporters) {
                        portColor.setSelectedIndex(m_conf.getPortColor() - 1);
                        portColor.repaint();
                        hostColor.setSelectedIndex(m_conf.getHostColor() - 1);
                        hostColor.repaint();
                        // sliders for number of threads
                        if (m_conf.getNumQThreads() <= 6) {
                            // Counts 1 to 6 fit the slider. Larger counts are kept in
                            // oldNumQThreads before hideThreadSlider so its help text quotes them.
                            numQThreads.setValue(m_conf.getNumQThreads());
                            showThreadSlider();
                            numQThreads.repaint();
                        } else {
                            // hide the slider - set it up for an override
                            oldNumQThreads = m_conf.getNumQThreads();
                            // While the slider is hidden, diffConfiguration sends no thread
                            // change.
                            hideThreadSlider();
                        }
                        // sliders for cache size
                        setBitCount(m_conf.getBitCount());
                        // setBitCount runs first so the large labels are greyed before
                        // setCacheSize moves the slider, which triggers the 32-bit clamp.
                        if (setCacheSize(m_conf.getMemCacheSize())) {
                            showCacheSlider();
                        } else {
                            // the cache size does not match any slider setting
                            oldCacheSize = m_conf.getMemCacheSize() * 256L;
                            // oldCacheSize holds bytes, so 10,000,000 sessions are kept as
                            // 2,560,000,000 B and quoted that way in the help text.
                            hideCacheSlider();
                        }
                        cacheSize.repaint();
                        // storage interval slider
                        if (setStorageInterval(m_conf.getStorageInterval())) {
                            // A stored 62 s matches stop 3 and shows the slider. A stored 45 s
                            // keeps the slider hidden and the value in oldStorageInterval.
                            showStorageSlider();
                        } else {
                            // could not be matched up to an interval setting, hide slider
                            oldStorageInterval = m_conf.getStorageInterval();
                            hideStorageSlider();
                        }
                        storageInterval.repaint();
                        netflowPortField.setValue(m_conf.getNetflowPort());
                        netflowPortField.repaint();
                        sFlowPortField.setValue(m_conf.getsFlowPort());
                        sFlowPortField.repaint();
                        dbPath.setText(m_conf.getDbPath());
                        dbPath.repaint();
                        // A configured size above 5 selects the "(custom)" entry.
                        if (m_conf.getDbSize() > 5) {
                            int count = dbSize.getItemCount();
                            // Checking the count adds the "(custom)" entry only once across
                            // repeated refreshes.
                            if (count <= 5) {
                                dbSize.addItem("(custom)");
                            }
                            dbSize.setSelectedIndex(dbSize.getItemCount() - 1);
                        } else {
                            dbSize.setSelectedIndex(m_conf.getDbSize() - 1);
                        }
                        dbSize.repaint();
                        // Serial number tab
                        registeredTo = m_conf.getUserName();
                        // A leading space pads the name inside its bevelled box.
                        regName.setText(" " + registeredTo);
                        // keep or remove tool tip
                        if (registeredTo.equals("demo")) {
                            // Only the exact name "demo" gets the evaluation tooltip.
                            regName.setToolTipText(NSStrings.get("Without a valid serial number, the evaluation period for this software lasts 1 hour.", "default", ""));
                        } else {
                            regName.setToolTipText(null);
                        }
                        // The popup's name field is filled only while empty, so text the user
                        // typed is kept.
                        if (userName != null) {
                            if (userName.getText().equalsIgnoreCase("")) {
                                userName.setText("" + registeredTo);
                            }
                        }
                        regName.setForeground(Color.BLACK);
                        // The type text shows beside the label created in createLicensePanel.
                        licenseType = m_conf.getLicenseType();
                        licenseIs.setText(" " + licenseType);
                    }

                    // add Max number of Exporters
                    exporters = Integer.toString(m_conf.getMaxExporters());
                    // Refreshed even in exporters-only mode, since the limit can change with the
                    // license.
                    maxExportersText.setText("<html>" + NSStrings.get("License allows up to:", "default", "") + "</html>");
                    maxExportersValue.setText(MessageFormat.format(NSStrings.getPlural(
                            "{0} exporter",
                            "{0} exporters",
                            m_conf.getMaxExporters(),
                            "default",
                            ""),
                            m_conf.getMaxExporters()));

                    // sunset days are only displayed if they differ from the default value
                    if (m_conf.getSunsetDays() == 65535) {
                        // 65535 is the value meaning no sunset, and getCopyText prints it as
                        // "None". Both labels are hidden.
                        sunsetDaysText.setText(" ");
                        sunsetDaysText.setVisible(false);
                        sunsetDaysValue.setText(" ");
                        sunsetDaysValue.setVisible(false);
                    } else {
                        sunSet = Integer.toString(m_conf.getSunsetDays());
                        sunsetDaysText.setText("<html>" + NSStrings.get("Sunset date:", "default", "") + "</html>");
                        sunsetDaysText.setVisible(true);

                        // 0 hides the date and shows the passed message. ±1 use singular wording,
                        // other negative values use "days ago", and positive values give the date
                        // with a day count.
                        if (m_conf.getSunsetDays() == 0) {
                            sunsetDaysText.setText("<html>" + NSStrings.get("The sunset date has passed.", "default", "") + "</html>");
                            sunsetDaysValue.setText(" ");
                        } else if (m_conf.getSunsetDays() == 1) {
                            sunsetDaysValue.setText(" " + calculateEndDate(m_conf.getSunsetDays()) + " (" + sunSet + " day)");
                        } else if (m_conf.getSunsetDays() == -1) {
                            // The sign is removed so the count reads as a positive number of days
                            // ago.
                            sunsetDaysValue.setText(" " + calculateEndDate(m_conf.getSunsetDays()) + " (" + (-1 * m_conf.getSunsetDays()) + " day ago)");
                        } else if (m_conf.getSunsetDays() < 1) {
                            sunsetDaysValue.setText(" " + calculateEndDate(m_conf.getSunsetDays()) + " (" + ( -1 * m_conf.getSunsetDays()) + " days ago)");
                        } else {
                            // default case, positive days
                            sunsetDaysValue.setText(" " + calculateEndDate(m_conf.getSunsetDays()) + " (" + sunSet + " days)");
                        }
                        sunsetDaysValue.setVisible(true);
                    }
                    // need to handle joint update, so have method also get the internal license vars updated
                    StringBuilder daysText = new StringBuilder(64);
                    // 64 characters is only the starting capacity, and the builders grow as
                    // needed.
                    StringBuilder daysValue = new StringBuilder(64);
                    // A true result means the maintenance period has expired, so the label is
                    // shown in red.
                    if (getLicenseDayTexts(daysText, daysValue)) {
                        // show the warning in red
                        licenseDaysText.setText("<html><font color=red>" + daysText.toString() + " </font></html>");
                    } else {
                        licenseDaysText.setText("<html>" + daysText.toString() + "</html>");
                    }
                    licenseDaysValue.setText(daysValue.toString());
                    // The build label is fetched and normalized here but not displayed by this
                    // method.
                    String buildNum = getBuildNumber();
                    if (buildNum == null || buildNum.equalsIgnoreCase("(Build 0000.0)")) {
                        buildNum = "";
                    }
                    // Lets a separate about window re-read its values after the license fields
                    // change.
                    refreshAboutWin();

                    // update the about box info
                    float dbMax = (float)(m_conf.getDbMaxSize() * 128L);
                    // Same size and percentage formatting as the About panel.
                    float dbCur = (float)(m_conf.getDbCurrentSize() * 128L);
                    String s_dbMax = "";
                    if (dbMax / 1000000000 > 1) {
                        s_dbMax = (int)(dbMax / 1000000000) + " GB";
                    } else if (dbMax / 1000000 > 1) {
                        s_dbMax = (int)(dbMax / 1000000) + " MB";
                    } else {
                        s_dbMax = (int)(dbMax / 1000) + " KB";
                    }
                    String s_dbCur = Integer.toString((int)(100 * dbCur / dbMax));

                    // Counts stay 0 without an exporter list.
                    int numExporters = 0, numEnabled = 0;
                    if (m_exportList != null) {
                        numExporters = m_exportList.getNumExporters();
                        numEnabled = m_exportList.getNumEnabledExporters();
                    }

                    if (dbInfoBox != null) {
                        dbInfoBox.setText(
                                "<html><table cellpadding=1>"
                                + "<tr><td><font size=2>" + NSStrings.get("Cache length:", "default", "") + "</font></td> <td><font size=2>" + m_conf.getDbTimeInMem() + "</font></td></tr>"
                                + "<tr><td><font size=2>" + NSStrings.get("Database size:", "default", "") + "</font></td> <td><font size=2>" + s_dbMax + " "
                                + MessageFormat.format(NSStrings.get("({0} % used)", "default", ""), s_dbCur) + "</font></td></tr>"
                                + "<tr><td><font size=2>" + NSStrings.get("Number of Exporters:", "default", "") + "&nbsp;</font></td> <td><font size=2>" + numExporters + " "
                                + MessageFormat.format(NSStrings.get("({0} enabled)", "default", ""), numEnabled) + " "
                                + "</font></td></tr></table></font></html>");
                    }
                    if (floating_dbInfoBox != null) {
                        floating_dbInfoBox.setText(
                                "<html><table cellpadding=1>"
                                + "<tr><td><font size=2>" + NSStrings.get("Cache length:", "default", "") + "</font></td> <td><font size=2>" + m_conf.getDbTimeInMem() + "</font></td></tr>"
                                + "<tr><td><font size=2>" + NSStrings.get("Database size:", "default", "") + "</font></td> <td><font size=2>" + s_dbMax + " "
                                + MessageFormat.format(NSStrings.get("({0} % used)", "default", ""), s_dbCur) + "</font></td></tr>"
                                + "<tr><td><font size=2>" + NSStrings.get("Number of Exporters:", "default", "") + "&nbsp;</font></td> <td><font size=2>" + numExporters + " "
                                + MessageFormat.format(NSStrings.get("({0} enabled)", "default", ""), numEnabled) + " "
                                + "</font></td></tr></table></font></html>");
                    }

                    // Rebuilt on each pass, so the database information button shows these latest
                    // values.
                    m_dbInfoString = "<html>"
                            + NSStrings.get("The database used by the server can be resized, or a new database path can be provided to start a new database.  Both options <i>require</i> the service to be restarted.",
                                    "help", "")
                            + "<br>"
                            + NSStrings.get("Decreasing the size of an existing database will result in loss of data over time, and is not recommended.", "help", "")
                            + "<br>"
                            + MessageFormat.format(
                                    NSStrings.get("Database holds a maximum of <b>{0}</b> sessions", "help", ""), m_conf.getDbMaxSize())
                            + "<br>"
                            + MessageFormat.format(
                                    NSStrings.get("Database currently holds <b>{0}</b> sessions ", "help", ""),
                                    m_conf.getDbCurrentSize())
                            + "<br>"
                            + MessageFormat.format(NSStrings.get("Database spans <b>{0}</b>", "help", ""),
                                    m_conf.getDbTimeSpan())
                            + "</html>";
                    // Called from the event thread, this queues a further runnable rather than
                    // running the estimate inline.
                    updateRateEstimate();
                    // Invalidating and repainting the whole panel picks up any size changes from
                    // the new label texts.
                    myself.invalidate();
                    myself.repaint();
                } catch (Exception e) { }
            }
        };

        SwingUtilities.invokeLater(r);
    }

    /**
     * OK applies the changes, then hides the window unless the chosen ports clash.
     */
    private JButton getSubmitButton() {
        // The label is localized, and the listener is attached before the button is returned.
        JButton OKbutton = new JButton(NSStrings.get("OK", "default", ""));
        OKbutton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                if (updateConfig()) {
                    closeWindow();
                }
            }
        });
        return OKbutton;
    }

    /**
     * Only hides the window. Edited widget values stay until the next updateConfigValues
     * overwrites them from m_conf.
     */
    private JButton getCancelButton() {
        JButton cancelButton = new JButton(NSStrings.get("Cancel", "default", ""));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                closeWindow();
            }
        });
        return cancelButton;
    }

    /**
     * Sends the current colors from m_conf with the key and the raw name. Unlike updateRegKey, the
     * name is not passed through StringRoutines.Sanitize.
     */
    public void updateSerialNumber() {
        m_reg.getSessionComm().sendSetConfig1(m_conf.getPortColor(), m_conf.getHostColor(), regKey.getText(), userName.getText());
    }

    /**
     * Sends 0 for both colors together with the typed key and the sanitized name.
     */
    private void updateRegKey() {
        String rk = regKey.getText();
        String un = StringRoutines.Sanitize(userName.getText());
        m_reg.getSessionComm().sendSetConfig1(0, 0, rk, un);
    }

    // Updates only fields that have changed. Returns false, sending nothing, when the ports clash.
    private boolean updateConfig() {
        // Each combo index is increased by one to get the configured value. getSessionCacheSize,
        // getSessionTableSize and getStorageInterval return the kept manual values while their
        // sliders are hidden.
        Configuration currentConfig = new Configuration(portColor.getSelectedIndex() + 1, hostColor.getSelectedIndex() + 1, dbPath.getText(), dbSize.getSelectedIndex() + 1, getSessionCacheSize(), numQThreads.getValue(), getSessionTableSize(),
                getStorageInterval(), netflowPortField.getValue(), sFlowPortField.getValue(), "", "");
        // Equal ports are rejected before anything is sent. Both fields revert to m_conf, and the
        // false return keeps the window open.
        if (currentConfig.getsFlowPort() == currentConfig.getNetflowPort()) {
            JOptionPane.showOptionDialog(null, NSStrings.get("The sFlow and Netflow ports cannot be the same.", "error", ""), NSStrings.get("Port Selection Error", "error", ""), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, null,
                    null);

            netflowPortField.setValue(m_conf.getNetflowPort());
            sFlowPortField.setValue(m_conf.getsFlowPort());
            return false;
        }

        // The difference has zero or empty values for unchanged fields, plus two flags saying
        // which messages are needed.
        Configuration d = diffConfiguration(currentConfig, m_conf);
        // Colors are always copied into the difference, so a change to either one sends both.
        if (d.sendConfig1) {
            m_reg.getSessionComm().sendSetConfig1(d.getPortColor(), d.getHostColor(), "", "");
        }
        // One message carries every changed performance, port and database setting. Unchanged
        // fields go as zero or empty.
        if (d.sendConfig2) {
            m_reg.getSessionComm().sendSetConfig2(d.getNumQThreads(), (short)d.getNetflowPort(), (short)d.getsFlowPort(), d.getConnTrackSize(), d.getMemCacheSize(), (short)d.getStorageInterval(), (short)d.getDbSize(), d.getDbPath(), d.getDebugLevel());
        }
        return true;
    }

    /**
     * Returns a Configuration in which each field is the new value when it changed and zero or
     * empty when it did not. sendConfig1 is set for color changes and sendConfig2 for everything
     * else. Settings whose slider is hidden are always zeroed.
     */
    private Configuration diffConfiguration(Configuration new_conf, Configuration old_conf) {
        // This routine returns a new configuration that is a difference between the new_conf and the old_conf
        Configuration c = new Configuration();
        // Colors are copied even when unchanged, and only the flag records whether they differ.
        c.setPortColor(new_conf.getPortColor());
        if (new_conf.getPortColor() != old_conf.getPortColor()) {
            c.sendConfig1 = true;
        }
        c.setHostColor(new_conf.getHostColor());
        if (new_conf.getHostColor() != old_conf.getHostColor()) {
            c.sendConfig1 = true;
        }
        // An unchanged path becomes "", so an empty path field also counts as unchanged.
        c.setDbPath((new_conf.getDbPath().equals(old_conf.getDbPath())) ? "" : new_conf.getDbPath());
        if (!c.getDbPath().equals("")) {
            c.sendConfig2 = true;
        }
        // Size 0 (no selection) and custom sizes above 5 are never sent.
        if (new_conf.getDbSize() > 5 || new_conf.getDbSize() == 0) {
            c.setDbSize(0); // custom size - don't touch this
        } else {
            c.setDbSize( (new_conf.getDbSize() == old_conf.getDbSize()) ? 0 : new_conf.getDbSize());
        }
        if (c.getDbSize() > 0) {
            c.sendConfig2 = true; // db size has changed
        }
        if (cacheSize.isVisible()) {
            // cache size has not been overridden
            c.setMemCacheSize( (withinPercent(new_conf.getMemCacheSize(), old_conf.getMemCacheSize(), 1)) ? 0L : new_conf.getMemCacheSize());
            // Changes within 1% count as unchanged: 264,000 against 262,144 sessions differs by
            // 1,856, under the 2,621 tolerance, so 0 is sent.
            if (c.getMemCacheSize() > 0) {
                c.sendConfig2 = true;
            }
            // The table size is set only while the cache slider is visible, and it does not set
            // sendConfig2 by itself.
            c.setConnTrackSize( (new_conf.getConnTrackSize() == old_conf.getConnTrackSize()) ? 0 : new_conf.getConnTrackSize()); // collateral to changing the cache size
        } else {
            // cache size has been overridden
            c.setMemCacheSize(0L);
        }
        // A hidden thread slider means a manual count beyond 6 that this window never sends.
        if (numQThreads.isVisible()) {
            // number of threads has not been overridden
            c.setNumQThreads( (new_conf.getNumQThreads() == old_conf.getNumQThreads()) ? 0 : new_conf.getNumQThreads());
            if (c.getNumQThreads() > 0) {
                c.sendConfig2 = true;
            }
        } else {
            // have been overridden
            c.setNumQThreads(0);
        }
        // The same hidden-slider rule applies to the storage interval.
        if (storageInterval.isVisible()) {
            c.setStorageInterval( (new_conf.getStorageInterval() == old_conf.getStorageInterval()) ? 0 : new_conf.getStorageInterval());
            if (c.getStorageInterval() > 0) {
                c.sendConfig2 = true;
            }
        } else {
            c.setStorageInterval(0); // overridden, do nothing
        }
        // Port 0 cannot be sent, since 0 stands for unchanged.
        c.setNetflowPort( (new_conf.getNetflowPort() == old_conf.getNetflowPort()) ? 0 : new_conf.getNetflowPort());
        if (c.getNetflowPort() > 0) {
            c.sendConfig2 = true;
        }
        c.setsFlowPort( (new_conf.getsFlowPort() == old_conf.getsFlowPort()) ? 0 : new_conf.getsFlowPort());
        if (c.getsFlowPort() > 0) {
            c.sendConfig2 = true;
        }
        return c;
    }

    /**
     * Returns the jar manifest's Implementation-Version in parentheses, with "build" replaced by
     * the localized word. It returns "" when any step throws, including a missing attribute.
     */
    private String getBuildNumber() {
        String build = "";
        try {
            // When the class is loaded from a jar, its resource URL has the form
            // jar:file:<path>!/<entry>. Characters 9 up to the "!" are the file URL path, after
            // the "jar:file:" prefix.
            String path = this.getClass().getResource(this.getClass().getSimpleName() + ".class").toString();
            int k = path.indexOf("!");
            // When the class is not loaded from a jar, there is no "!", and a fixed jar path is
            // tried instead.
            if (k > 9) {
                path = new URI(path.substring(9, k)).getPath();
            } else {
                path = "C:\\gitrepos\\intermapper\\flows\\imflows-client\\build\\jar\\flows.jar";
            }
            File jarfile;
            JarFile j;
            Manifest m;
            Attributes attr;
            String b;
            jarfile = new File(path);
            try {
                // If the jar file is missing, the method skips the manifest and returns "()".
                if (jarfile.exists()) {
                    j = new JarFile(jarfile);
                    try {
                        m = j.getManifest();
                        attr = m.getMainAttributes();
                        b = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                        // Only the first "build" is replaced. A value such as "build1234" becomes
                        // "Build 1234" when the localized word is "Build".
                        build = b.replaceFirst("build", NSStrings.get("Build", "default", "") + " ");
                    } finally {
                        j.close();
                    }
                }
            } catch (IOException ioe) {
                // A read failure returns the plain, unbracketed string.
                return build;
            }
        } catch (Exception e) {
            return build;
        }

        return "(" + build + ")";
    }

    /**
     * Reads the manifest's Build-Date attribute and parses it as an ISO-8601 instant. Any failure,
     * including a class not loaded from a jar or a missing attribute, returns Instant.EPOCH.
     */
    private Instant getBuildInstant() {
        try {
            Class<?> clazz = this.getClass();
            String path = clazz.getResource(clazz.getSimpleName() + ".class").toString();
            // With no "!", substring receives -1 and throws, which the outer catch turns into
            // EPOCH.
            path = new String(path.substring(9, path.indexOf("!")));
            File jarfile = new File(new URI(path).getPath());
            try (JarFile j = new JarFile(jarfile)) {
                Manifest m = j.getManifest();
                Attributes attr = m.getMainAttributes();
                String s = attr.getValue("Build-Date");

                // Instant.parse expects a UTC instant string.
                return Instant.parse(s);
            }
        } catch (Exception e) {
            return Instant.EPOCH;
        }
    }

    /**
     * Formats a byte count in decimal units with truncation. 70,464,256 B gives "70 MB", and
     * exactly 1,000,000,000 B gives "1000 MB" because the tests are strict.
     */
    private String getBytes(float bytes) {
        String byteString = "";
        if (bytes / 1000000000 > 1) {
            byteString = (int)(bytes / 1000000000) + " GB";
        } else if (bytes / 1000000 > 1) {
            byteString = (int)(bytes / 1000000) + " MB";
        } else {
            byteString = (int)(bytes / 1000) + " KB";
        }
        return byteString;
    }

    /**
     * Formats the instant in the system time zone using medium localized date and time styles,
     * then appends the zone's full display name in parentheses.
     */
    private String formatInstant(Instant instant) {
        // determine the locale and time zone of the results
        Locale locale = Locale.getDefault();
        FormatStyle style = FormatStyle.MEDIUM;
        ZoneId zone = ZoneId.systemDefault();
        // Converting to a ZonedDateTime applies the system zone's offset before the date and time
        // are split apart.
        ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, zone);

        return MessageFormat.format(
                "{0} {1} ({2})",
                zdt.toLocalDate().format(DateTimeFormatter.ofLocalizedDate(style).withLocale(locale)),
                zdt.toLocalTime().format(DateTimeFormatter.ofLocalizedTime(style).withLocale(locale)),
                zone.getDisplayName(TextStyle.FULL, locale));
    }

    /**
     * Collects a plain-text report of client, license, server, database and Java details for the
     * clipboard.
     */
    private String getCopyText() {
        // Collect text for the copy to clipboard button
        updateConfigValues(false); // collect all updateable text fields to ensure values are up to date in the configuration object
        // Reached only after updateConfigValues has been queued. That refresh runs later on the
        // event thread, so this text comes from m_conf directly.
        if (m_conf == null) {
            return "NULL configuration object, unable to collect Copy to Clipboard text.";
        }
        // Same 128-bytes-per-session estimate and percentage as the About panel.
        float dbMax = (float)(m_conf.getDbMaxSize() * 128L);
        String s_dbMax = getBytes(dbMax);
        float dbCur = (float)(m_conf.getDbCurrentSize() * 128L);
        String s_dbCur = Integer.toString((int)(100 * dbCur / dbMax));

        // Lines use tabs between label and value so they paste as two columns.
        String copy = "About " + m_reg.getString(1) + ":\n";
        copy = copy.concat(m_reg.getString(1) + " version:\t" + NSVersion.getVersion() + " " + getBuildNumber() + "\n");
        copy = copy.concat(m_reg.getString(1) + " build date:\t" + formatInstant(getBuildInstant()) + "\n");
        copy = copy.concat("Uptime:\t" + getUptimeString() + "\n");
        copy = copy.concat("Registered to:\t" + m_conf.getUserName() + "\n");
        copy = copy.concat("License Type: \t" + m_conf.getLicenseType() + " (number: " + m_conf.getLicenseTypeInt() + ")\n");
        // Types below 4 report a license end date and higher types a maintenance end date, both
        // from the days-left count.
        copy = copy.concat((m_conf.getLicenseTypeInt() < 4 ? "License End Date:\t" : "Maintenance End Date:\t") + calculateEndDate(m_conf.getDaysLeft()) + "\n");
        // 65535 prints as "None", matching the hidden sunset labels.
        copy = copy.concat("Sunset Date:\t" + (m_conf.getSunsetDays() == 65535 ? "None" : calculateEndDate(m_conf.getSunsetDays())) + "\n");
        copy = copy.concat("Licensed number of exporters:\t" + m_conf.getMaxExporters() + "\n");

        copy = copy.concat("\nAbout the " + m_reg.getString(1) + " Server:\n");
        copy = copy.concat(m_reg.getString(1) + " Server build:\t" + m_conf.getFormattedBuildNumber() + "\n");
        copy = copy.concat("Server platform:\t" + m_conf.getPlatform() + "   (" + m_conf.getBitCount() + " bit)\n");
        copy = copy.concat("Server operating system:\t" + m_conf.getOS() + "\n");
        copy = copy.concat("Server node name:\t" + m_conf.getNodeName() + "\n");
        copy = copy.concat("Listening for Netflow on port:\t" + m_conf.getNetflowPort() + "\n");
        copy = copy.concat("Listening for sFlow on port:\t" + m_conf.getsFlowPort() + "\n");
        Vector<String> ipList = m_conf.getIPList();
        // The selection is 1-based, so entry i is marked "(Default)" when i + 1 equals it.
        int select = m_conf.getServerSelection();
        if (ipList != null && ipList.size() > 0) {
            copy = copy.concat("Known IP addresses for server:\n");
            for (int i = 0; i < ipList.size(); i++) {
                copy = copy.concat("\t\t" + ipList.elementAt(i) + (((i + 1) == select) ? " (Default)" : "") + "\n");

            }
        }
        // exporter list
        int numExporters = -1, numEnabled = -1;
        // Without a list, the counts print as -1 after the warning line.
        if (m_exportList != null) {
            numExporters = m_exportList.getNumExporters();
            numEnabled = m_exportList.getNumEnabledExporters();
        } else {
            copy = copy.concat("[Unable to retrieve exporter list]\n");
        }
        copy = copy.concat("Number of exporters:\t" + numExporters + " (" + numEnabled + " active)\n");
        //Database info
        copy = copy.concat("\nAbout the " + m_reg.getString(1) + " DataBase:\n");
        // Reports the rate from the latest updateRateEstimate, which is 0 if it has not run.
        copy = copy.concat("Total flow rate:\t" + m_flowsPerHour + " flows/hr\n");
        copy = copy.concat("Database size:\t" + s_dbMax + " (up to " + m_conf.getDbMaxSize() + " sessions)\n");
        copy = copy.concat("Database current sessions:\t" + m_conf.getDbCurrentSize() + "(" + m_conf.getDbTimeSpan() + ", " + s_dbCur + "%)\n");
        copy = copy.concat("Cache spans:\t" + m_conf.getDbTimeInMem() + "\n");
        // The cache total counts both session tables. 13,107 + 262,144 = 275,251 sessions × 256
        // gives 70,464,256 B, shown as "70 MB".
        long cache = (m_conf.getConnTrackSize() + m_conf.getMemCacheSize());
        copy = copy.concat("Cache size:\t" + cache + " sessions (" + getBytes(cache * 256.0F) + ")\n");
        copy = copy.concat("Database path:\t" + m_conf.getDbPath() + "\n");
        // Reads the slider or the kept manual value rather than m_conf.
        copy = copy.concat("Storage interval:\t" + getStorageInterval() + " s\n");
        copy = copy.concat("Server threads:\t" + m_conf.getNumQThreads() + "\n");
        //Client system info
        copy = copy.concat("\nAbout the client Java install:\n");
        copy = copy.concat(
                "Java Version:\t" + System.getProperty("java.version") + "\n"
                + "Java Vendor:\t" + System.getProperty("java.vendor") + "\n"
                + "Java Runtime:\t" + System.getProperty("java.specification.name") + "\n\t" + System.getProperty("java.specification.vendor") + "\n\t" + System.getProperty("java.specification.version") + "\n"
                + "Java VM:\t" + System.getProperty("java.vm.name") + "\n\t" + System.getProperty("java.vm.version") + "\n");
        // Appends the main window's context text after the Java details.
        copy = copy.concat(m_reg.getMain().getContextString() + "\n");
        // get current filter
        try {
            // Any failure getting the filter, including a missing filter manager, appends a fixed
            // message instead.
            NSFilterObject filter = m_reg.getFilterManager().getCurrentFilter();
            copy = copy.concat("Using filter: \t" + filter.toString() + "\n");
        } catch (Exception e) {
            copy = copy.concat("Unable to get further filter information");
        }

        return copy;
    }

    /**
     * Formats the server uptime in seconds, using 30-day months. Months and days are always shown
     * when non-zero, but hours, minutes and seconds are added only while fewer than two units have
     * been written.
     */
    public String getUptimeString() {
        int ut = m_conf.getUptime();
        String uts = "";
        int sig = 0; // show at most two significant terms
        // 2,592,000 seconds is 30 days. 2,700,000 s gives 1 month with 108,000 s left, which is 1
        // day.
        if (ut / 2592000 > 0) {
            // get the number of months, will be 0 for most times
            int n = ut / 2592000;
            String result = NSStrings.getPlural("{0} month", "{0} months", n, "default", "");
            uts = uts.concat(MessageFormat.format(result, n) + " ");
            ut = ut % 2592000;
            sig++;
        }
        // After a month and a day, sig is 2, so "1 month 1 day" is the whole result.
        if (ut / 86400 > 0) {
            // get the number of days, will be 0 when uptime less than a day
            int n = ut / 86400;
            String result = NSStrings.getPlural("{0} day", "{0} days", n, "default", "");
            uts = uts.concat(MessageFormat.format(result, n) + " ");
            ut = ut % 86400;
            sig++;
        }
        // 90,061 s gives 1 day, then 1 hour, reaching two units, so the 1 minute and 1 second are
        // dropped: "1 day 1 hour".
        if (ut / 3600 > 0 && sig < 2) {
            // get the number of hours when uptime less than a day, zero when less than 1 hr
            int n = ut / 3600;
            String result = NSStrings.getPlural("{0} hour", "{0} hours", n, "default", "");
            uts = uts.concat(MessageFormat.format(result, n) + " ");
            ut = ut % 3600;
            sig++;
        }
        if (ut / 60 > 0 && sig < 2) {
            // get the number of minutes when uptime less than an hour, zero when less than 1 min
            int n = ut / 60;
            String result = NSStrings.getPlural("{0} minute", "{0} minutes", n, "default", "");
            uts = uts.concat(MessageFormat.format(result, n) + " ");
            ut = ut % 60;
            sig++;
        }
        // Zero uptime adds nothing, so the result is an empty string.
        if (ut >= 1 && sig < 2) {
            // only if little to no uptime
            String result = NSStrings.getPlural("{0} second", "{0} seconds", ut, "default", "");
            uts = uts.concat(MessageFormat.format(result, ut) + " ");
        }
        // Each unit appends a trailing space, which trim removes.
        return uts.trim();
    }

    // Parses the pasted string for both the serial number and registered name. This string
    // should have come from the clipboard, so may have been produced by IMFlows with copy-and-paste, or may have
    // been a copy of the contents of the key by opening it in a text-editor. We do a bit of validation before
    // updating the fields in the Serial Number entry popup
    public boolean pasteNameAndSerial(String string) {
        // Both the name and the key are filled only when the key passes regKey.checkKey, and the
        // name is then sanitized. Every rejection shows an error owned by the key field and
        // returns false.
        String s = string.trim();
        // Single-line text cannot contain both values.
        if (!s.contains("\n") && !s.contains("\r")) {
            // this is just a single line of text, but it was called to paste two lines.
            JOptionPane.showMessageDialog(regKey, NSStrings.get("The multi-line serial number and/or registered name you pasted is not correctly formatted.", "error", ""),
                    MessageFormat.format(NSStrings.get("Invalid {0} Registered Name / Serial Number Pair", "error", ""), m_reg.getString(1)),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // OK, we have a multiline string to tokenize.
        String[] parts = s.split("\n");
        // Text split on "\n" that yields one part must use carriage returns. For CRLF text, each
        // "\r" left at a line end is removed by the later trims.
        if (parts.length == 1) {
            // no linefeeds, so the lines must be separated by carriage returns
            parts = s.split("\r");
        }

        // When no line has the label, the name is taken from the first line.
        int nameRow = 0;
        boolean found = false;
        // The loop does not break, so the last line containing the localized "Registered Name" is
        // used.
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].contains(NSStrings.get("Registered Name", "default", ""))) {
                nameRow = i;
                found = true;
            }
        }
        // The key is expected on the line after the name, so a label on the last line leaves no
        // key.
        if ((nameRow + 1) == parts.length) {
            // the name is on the last line, so there is no line left for the serial number
            JOptionPane.showMessageDialog(regKey, NSStrings.get("There does not appear to be both a registered name and a serial number in the pasted text.", "error", ""),
                    MessageFormat.format(NSStrings.get("Invalid {0} Registered Name / Serial Number Pair", "error", ""), m_reg.getString(1)), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Two lines are assumed to be name then key. Three or more need the label to locate the
        // name.
        if (parts.length > 2 && !found) {
            // with more than two lines, we need to know which one holds the registered name
            JOptionPane.showMessageDialog(regKey, NSStrings.get("Unable to determine which line of the pasted text is the registered name", "error", ""),
                    MessageFormat.format(NSStrings.get("Invalid {0} Registered Name / Serial Number Pair", "error", ""), m_reg.getString(1)), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // With two lines the name is always the first, because a label on the second line was
        // already rejected above.
        if (parts.length == 2) {
            nameRow = 0;
        }
        // "Registered Name: Lab 4" followed by "Serial Number: K" gives nameRaw "Registered Name:
        // Lab 4" and keyRaw "Serial Number: K".
        String nameRaw = parts[nameRow].trim();
        String keyRaw = parts[nameRow + 1].trim();
        // tokenize this
        String name = "";
        // As in the single-line paths, only the text between the first and second colons is kept.
        if (nameRaw.contains(":")) {
            // ignore everything up to and including the colon
            String[] nameParts = nameRaw.split(":");
            name = nameParts[1].trim();
        } else {
            // nothing up to the colon, use without change
            name = nameRaw.trim();
        }
        name = name.replace('"', ' ').trim(); // replace double quotes with spaces
        String key = "";
        // The key is taken the same way, so "Serial Number: K" gives "K".
        if (keyRaw.contains(":")) {
            // ignore everything up to and including the colon
            String[] keyParts = keyRaw.split(":");
            key = keyParts[1].trim();
        } else {
            // nothing up to the colon, use without change
            key = keyRaw.trim();
        }
        // we now have a name and a serial number
        if (regKey.checkKey(key)) {
            // we like it
            regKey.setText(key);
            // The name is sanitized here. The single-line name paste paths set it without
            // sanitizing.
            userName.setText(StringRoutines.Sanitize(name));
            return true;
        } else {
            //  the key is invalid, let them know about it
            JOptionPane.showMessageDialog(regKey, MessageFormat.format(NSStrings.get("The serial number you entered ({0}) is incorrectly formatted.", "error", ""), key),
                    MessageFormat.format(NSStrings.get("Invalid {0}Serial Number", "error", ""), m_reg.getString(1)), JOptionPane.ERROR_MESSAGE);
        }
        // Reached only after the invalid-key message.
        return false;
    }

    /**
     * -1 means no exporter list is registered, which showSFlowExporterPopup treats as still
     * waiting for the server.
     */
    public int getNumEnabledExporters() {
        if (m_exportList != null) {
            return m_exportList.getNumEnabledExporters();
        }
        return -1;
    }

    /**
     * Lets the two-argument constructor's window be connected to a registry later. Methods that
     * use m_reg need this first.
     */
    public void registerRegistry(NSRegistry registry) {
        m_reg = registry;
    }

    /**
     * Rebuilds the sFlow destination combo from m_conf's IP list. cnf is only checked for null.
     * Nothing changes before the sFlow popup exists or while the list is empty.
     */
    public void updateServerList(Configuration cnf) {
        // Clearing the combo first means a repeated refresh does not duplicate addresses.
        if (sFlowDest != null && cnf != null && m_conf.getIPList() != null && m_conf.getIPList().size() > 0) {
            // first, remove everything from the box
            sFlowDest.removeAllItems();
            Vector<String> items = m_conf.getIPList();
            Enumeration<String> en = items.elements();
            while (en.hasMoreElements()) {
                sFlowDest.addItem(en.nextElement());
            }
            // now mimic the server selection from the main form's box
            try {
                // The selection is 1-based. A selection outside the list throws, and the exception
                // is ignored, leaving the combo's default choice.
                sFlowDest.setSelectedIndex(m_conf.getServerSelection() - 1);
            } catch (Exception e) {
            }
        }
    }
}
