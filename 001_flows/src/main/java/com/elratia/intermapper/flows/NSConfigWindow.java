/*
 * Builds the Swing settings panel for a flow-collector client. It has appearance, preferences and
 * advanced tabs, an optional exporters tab in front, and license-key, sFlow setup and about panels
 * that open on demand. Server values live in the shared Configuration m_conf; updateConfigValues
 * and updateRateEstimate copy them into the widgets on the Swing event thread and stop once
 * destroy has run. When a server value has no slider position, the slider is hidden behind an
 * override button and the raw value is kept in an old* field. On OK, updateConfig reads the
 * widgets back, diffs them against m_conf and sends only the changes through the registry's
 * session communicator, as up to two messages.
 */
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
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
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

/**
 * A JPanel meant to sit inside a JDialog that closeWindow hides. Without a parent dialog, neither
 * OK nor Cancel closes anything. Much of the class reads m_reg, so most paths need a registry.
 */
public class NSConfigWindow extends JPanel {
   static final int STATE_OK = 1;
   static final int STATE_SUBMIT = 2;
   static final int STATE_RESTART = 3;

   /**
    * Status codes passed to showStatusUpdate during sFlow setup. WAITING opens a new status
    * session for one exporter address; SUCCESS, NO_FLOWS and ERROR report how that session ended.
    */
   static final int WAITING = 0;
   static final int SUCCESS = 1;
   static final int NO_FLOWS = 2;
   static final int FAILURE = 3;
   static final int ERROR = 4;

   /**
    * Set by destroy. Refreshes that are already queued check it both before they are posted and
    * again when they run on the event thread, so they stop doing UI work after destruction.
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
   /**
    * Holds the caller's exporter table together with the port, sFlow and estimate bar. It is built
    * only in addExportersTab, so it stays null when no exporters are supplied.
    */
   private JPanel m_exporterPanel = null;

   /**
    * License-key entry pane. createLicensePanel builds it; showLicensePopup reuses it and clears
    * only the serial field each time.
    */
   private JPanel m_regPane = null;
   /**
    * sFlow setup pane. It is built on first use in showSFlowExporterPopup and then reused, so its
    * fields show the previous entry when the dialog opens again.
    */
   private JPanel m_sFlowPane = null;

   /**
    * Shared insets that every GridBagConstraints in this class copies. createConfigWindow assigns
    * them before building any panel.
    */
   private Insets m_spacing = null;
   /**
    * The server's current settings. Widgets are filled from it, and updateConfig compares the
    * edited values against it to decide what to send.
    */
   private Configuration m_conf = null;
   /**
    * Dialog that closeWindow hides. It is null when the panel is used without one, and setParent
    * can attach it later.
    */
   private JDialog m_parent = null;
   private AboutWin m_aboutWin = null;
   private JButton m_dbHelp = null;
   /**
    * HTML shown by the Current Database Information button. It stays an empty page until
    * updateConfigValues rebuilds it from m_conf.
    */
   private String m_dbInfoString = null;

   private NSRegistry m_reg = null;

   /**
    * Total flows per hour of all enabled exporters. updateRateEstimate sets it; getDBHelpText uses
    * it for life estimates and getCopyText reports it.
    */
   private int m_flowsPerHour = 0;

   /**
    * Leaves m_reg null, so the appearance tab's help button gets empty text. The tab to select is
    * matched by its displayed title.
    */
   public NSConfigWindow(String initialTab, NSExporters exporters) {
      m_conf = new Configuration();
      createConfigWindow(initialTab, exporters);
   }

   /**
    * Passes an empty tab name and no exporters, so the first tab (Appearance) is selected and no
    * exporters tab is created.
    */
   public NSConfigWindow() {
      this("", null);
   }

   /**
    * m_reg is assigned before the panels are built because createUIPanel and addExportersTab read
    * help texts from it. Registering with the registry comes last, once every widget exists, so
    * calls coming back from the registry find fields already built.
    */
   public NSConfigWindow(String initialTab, JDialog parent, NSRegistry reg, NSExporters exporters) {
      m_conf = new Configuration();
      m_parent = parent;
      m_reg = reg;
      createConfigWindow(initialTab, exporters);
      reg.registerConfigWindow(this);
   }

   /**
    * With a null tab and no exporters, the first tab is selected and no exporters tab exists.
    */
   public NSConfigWindow(JDialog parent, NSRegistry reg) {
      this(null, parent, reg, null);
   }

   /**
    * Queued refreshes see the flag and return early. Dropping m_aboutWin stops refreshAboutWin
    * from reaching the about window.
    */
   public void destroy() {
      m_destroyed = true;
      m_aboutWin = null;
   }

   /**
    * Only hides the parent dialog. The panel and its widgets stay alive so the same instance can
    * be shown again.
    */
   public void closeWindow() {
      if (m_parent != null)
         m_parent.setVisible(false);
   }

   public void setParent(JDialog f) {
      this.m_parent = f;
   }

   /**
    * Returns the live object, not a copy. Changes made through it alter what updateConfigValues
    * displays and what updateConfig compares against.
    */
   public Configuration getConf() {
      return m_conf;
   }

   /**
    * Builds the tabs in the order Appearance, Preferences, Advanced. The license panel and its key
    * popup are created but not added as tabs. When exporters are given, an Exporters tab is
    * inserted at index 0 and the list is registered for two-way updates. Finally one tab is
    * selected by title.
    */
   public void createConfigWindow(String initialTab, NSExporters exporters) {
      setLayout(new BorderLayout());

      m_submitButton = getSubmitButton();
      m_submitButton.setToolTipText(NSStrings.get("Submit", "default", ""));

      m_cancelButton = getCancelButton();
      m_cancelButton.setToolTipText(NSStrings.get("Discard changes and return", "default", ""));

      // Must come before the panel builders below, because they copy these insets into their
      // constraints.
      m_spacing = new Insets(3, 3, 3, 3);

      m_tabs = new JTabbedPane();
      m_tabs.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));

      // Create and add the UI config tab
      m_uiTab = createUIPanel();

      m_tabs.addTab(
            NSStrings.get("Appearance", "default", ""),
            null,
            m_uiTab,
            NSStrings.get("Change color settings", "default", "")
      );

      // Create and add the NS Preferences config tab
      m_tabs.addTab(
            NSStrings.get("Preferences", "default", ""),
            null,
            new NSPreferencesPanel(),
            NSStrings.get("Local preferences", "default", "")
      );

      // create and add the performance tab
      m_perfTab = createPerformancePanel();
      m_tabs.addTab(
            NSStrings.get("Advanced", "default", ""),
            null,
            m_perfTab,
            NSStrings.get("Advanced performance and database settings", "default", "")
      );

      // Create the license panel; it is not added as a tab
      m_licenseTab = createLicensePanel();

      // The tab pane fills the centre; the OK and Cancel row sits at the bottom.
      add(m_tabs, BorderLayout.CENTER);

      JPanel buttonPanel = new JPanel();
      // When os.name starts with mac, Cancel comes before OK; on every other system OK comes
      // first.
      if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
         buttonPanel.add(m_cancelButton);
         buttonPanel.add(m_submitButton);
      }
      else {
         buttonPanel.add(m_submitButton);
         buttonPanel.add(m_cancelButton);
      }
      buttonPanel.setAlignmentY(Component.TOP_ALIGNMENT);

      add(buttonPanel, BorderLayout.SOUTH);

      // add exporters tab, register table
      if (exporters != null) {
         // The tab is inserted before the list is registered, so the rate estimate run inside
         // addExportersTab still finds m_exportList null.
         addExportersTab(exporters);
         registerExporterList(exporters);
      }

      //set to the tab specified, else set to the first tab
      int tabIndex = -1;
      // indexOfTab matches the displayed, localized title and returns -1 when nothing matches. A
      // null or empty request keeps -1, and -1 then falls back to tab 0.
      if ((null != initialTab) && (initialTab.length() > 0)) {
         tabIndex = m_tabs.indexOfTab(initialTab);
      }
      if (-1 == tabIndex) tabIndex = 0;

      // Runs after addExportersTab, so this choice replaces the selection made there.
      m_tabs.setSelectedIndex(tabIndex);

      m_tabs.setAlignmentY(Component.BOTTOM_ALIGNMENT);
   }

   public void createConfigWindow() {
      createConfigWindow(null, null);
   }

   /**
    * Ignores null and empty titles. An unknown title gives index -1, which the tabbed pane accepts
    * as clearing the selection.
    */
   public void setSelectedTabTitle(String t) {
      if ((m_tabs != null) && (t != null) && (t.length() > 0))
         m_tabs.setSelectedIndex(m_tabs.indexOfTab(t));
   }

   /**
    * Returns null when the tabs are not built yet or no tab is selected; otherwise returns the
    * title of the selected tab.
    */
   public String getSelectedTabTitle() {
      String result = null;
      if (m_tabs != null) {
         final int i = m_tabs.getSelectedIndex();
         if (i >= 0)
            result = m_tabs.getTitleAt(i);
      }
      return result;
   }

   private void refreshAboutWin() {
      final AboutWin aw = m_aboutWin;   // hold local ref in case field nulled while we work
      if (null != aw)
         aw.refresh();
   }

   /**
    * The registered window is refreshed by updateConfigValues through refreshAboutWin until it is
    * deregistered or destroy runs.
    */
   public void registerAboutWindow(AboutWin win) {
      m_aboutWin = win;
   }

   public void deregisterAboutWindow() {
      m_aboutWin = null;
   }

   /**
    * Unlike setSelectedTabTitle, it checks nothing, so m_tabs must exist. A title that matches no
    * tab clears the selection.
    */
   public void setTab(String name) {
      m_tabs.setSelectedIndex(m_tabs.indexOfTab(name));
   }

   /**
    * Colour scheme selectors. The selected index plus 1 is the 1-based value stored in
    * Configuration, and updateConfigValues selects by value minus 1.
    */
   JComboBox portColor = null;
   JComboBox hostColor = null;

   /**
    * The thread slider covers 1 to 6. oldNumQThreads keeps a server value above 6 that the slider
    * cannot show, for the help text.
    */
   JSlider numQThreads = null;
   JButton NumQThreadsOverride = null;
   Integer oldNumQThreads = 0;
   /**
    * Cache slider positions 1 to 11 map to byte sizes in getCache. oldCacheSize keeps a server
    * value that matches no position.
    */
   JSlider cacheSize = null;
   long oldCacheSize = 0;
   JButton cacheOverride = null;
   NSHelpButton cacheHelp = null;
   /**
    * Storage slider positions 1 to 6 map to seconds in getStorageInterval. oldStorageInterval
    * keeps a server value that matches no stop.
    */
   JSlider storageInterval = null;
   Integer oldStorageInterval = 0;
   JButton storageOverride = null;
   NSHelpButton storageHelp = null;

   /**
    * Port editors, created only in addExportersTab, so they are null when there is no exporters
    * tab.
    */
   IntField netflowPortField = null;
   IntField sFlowPortField = null;

   NSHelpButton threadHelp = null;
   NSHelpButton dbTableHelp = null;

   /**
    * dbPath and dbSize are created in createPerformancePanel; regKey and userName are created in
    * createLicenseKeyPopup.
    */
   JTextField dbPath;
   JComboBox dbSize;
   RegKeyField regKey;
   JTextField userName;

   /**
    * License display labels. createLicensePanel gives them placeholder text and updateConfigValues
    * fills them.
    */
   JLabel sunsetDaysText;
   JLabel licenseDaysText;
   JLabel maxExportersText;
   JLabel sunsetDaysValue;
   JLabel licenseDaysValue;
   JLabel maxExportersValue;


   JLabel regName;

   /**
    * Cached license strings. They start empty or as spaces and are replaced as server values
    * arrive in updateConfigValues.
    */
   JLabel licenseIs;
   String registeredTo;
   String licenseType;
   String daysLeft;

   String sunSet;
   String exporters;

   /**
    * Optional second database info box. updateRateEstimate and updateConfigValues refresh it
    * alongside dbInfoBox whenever it is non-null.
    */
   JTextPane floating_dbInfoBox = null;

   /**
    * Set by createNewAboutPanel so that later refreshes can rewrite its HTML in place.
    */
   JTextPane dbInfoBox = null;

   /**
    * Row 0 holds the prompt across two columns plus a help button. Rows 1 and 2 each pair a label
    * with a colour combo box. The combos are resynchronised by index in updateConfigValues.
    */
   private JPanel createUIPanel() {
      JPanel panel = new JPanel();
      panel.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.insets = m_spacing;
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 2;

      panel.add(
            new JLabel(NSStrings.get("Select a color scheme for use in the graphs:", "default", "")),
            c
      );

      c.gridx = 2;
      panel.add(
            new NSHelpButton(m_reg != null ? m_reg.getLocale().getHelpMessage(1, "") : "", NSStrings.get("Help", "default", "")),
            c
      );

      c.gridx = 0;
      c.gridy = 1;
      c.ipadx = 40;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.WEST;

      panel.add(new JLabel(NSStrings.get("Service coloring", "default", "")), c);
      c.gridx = 1;

      // Entry order matters: index 0 stands for value 1 and index 1 for value 2 in Configuration,
      // for both combos.
      String[] portColorTypes = {
            NSStrings.get("by contrast", "default", ""),
            NSStrings.get("by port", "default", "")
      };

      portColor = new JComboBox<String>(portColorTypes);
      portColor.setSelectedItem(m_conf.getPortColor());
      portColor.setToolTipText(NSStrings.get("Change the color scheme for the service graphs", "default", ""));
      panel.add(portColor, c);
      c.gridx = 0;
      c.gridy = 2;
      panel.add(
            new JLabel(NSStrings.get("Host coloring", "default", "")),
            c
      );
      c.gridx = 1;

      String[] hostColorTypes = {
            NSStrings.get("by contrast", "default", ""),
            NSStrings.get("by host", "default", "")
      };

      hostColor = new JComboBox<String>(hostColorTypes);
      hostColor.setSelectedItem(m_conf.getHostColor());
      hostColor.setToolTipText(NSStrings.get("Change the color scheme for the host graphs", "default", ""));
      panel.add(hostColor, c);

      return panel;
   } // End createUIPanel

   /**
    * Kept as fields so setBitCount can grey the 2 GB and larger cache labels on 32-bit servers.
    */
   JLabel gb4 = null;
   JLabel gb3 = null;
   JLabel gb25 = null;
   JLabel gb2 = null;

   /**
    * Lays out the three performance sliders (threads, cache, storage) and the database section on
    * one grid. Each slider shares its cell with an override button. The show and hide methods
    * switch which one of the pair is visible, depending on whether updateConfigValues could place
    * the server's value on the slider.
    */
   private JPanel createPerformancePanel() {
      JPanel panel = new JPanel();
      panel.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.insets = m_spacing;
      c.anchor = GridBagConstraints.WEST;
      c.gridx = 0;
      c.gridy = 0;
      c.insets = m_spacing;
      JLabel performanceLabel = new JLabel(
            NSStrings.get("Performance", "default", "preference pane label")
      );
      
      performanceLabel.setFont(performanceLabel.getFont().deriveFont(14.f));
      performanceLabel.setForeground(Color.BLUE);
      panel.add(performanceLabel, c);
      c.gridy = 0;
      c.gridx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      // Labels made only of spaces in row 0 give columns 1 to 4 a minimum width, so the rows below
      // line up.
      panel.add(new JLabel("                                    "), c);
      c.gridx = 2;
      panel.add(new JLabel("                                         "), c);
      c.gridx = 3;
      panel.add(new JLabel("                                                       "), c);
      c.gridx = 4;
      panel.add(new JLabel("    "), c);
      c.gridy = 1;
      c.gridx = 0;
      c.gridwidth = 2;
      panel.add(new JLabel(NSStrings.get("Server threads", "default", "")), c);
      // The range is 1 to 6 with snapping. updateConfigValues hides the slider when the server
      // reports more threads than that.
      numQThreads = new JSlider();
      numQThreads.setMajorTickSpacing(1);
      numQThreads.setPaintTicks(true);
      numQThreads.setPaintLabels(true);
      numQThreads.setMaximum(6);
      numQThreads.setMinimum(1);
      numQThreads.setSnapToTicks(true);

      c.gridx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      numQThreads.setToolTipText(NSStrings.get("Set the number of query threads to start", "default", ""));
      panel.add(numQThreads, c);

      NumQThreadsOverride = new JButton(NSStrings.get("Override Custom Settings", "default", ""));
      NumQThreadsOverride.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent arg0) {
            showThreadSlider();
         }
      });
      NumQThreadsOverride.setToolTipText(NSStrings.get("Override manual settings for number of query threads", "default", ""));

      // Added with the same constraints as the slider, so both occupy one cell and visibility
      // decides which one shows.
      panel.add(NumQThreadsOverride, c);
      c.gridx = 4;
      threadHelp = new NSHelpButton(getThreadSliderHelpText(true), NSStrings.get("Help", "help", ""));
      panel.add(threadHelp, c);
      c.gridx = 0;
      c.gridy = 2;
      panel.add(new JLabel(NSStrings.get("Cache size", "default", "Label for a slider to let the user select how much memory cache to use")), c);

      cacheSize = new JSlider();

      // Keys are slider positions, the same numbering used by the switch in getCache and the
      // matching in setCacheSize. A label change here needs the same change in both methods.
      Hashtable<Integer, JLabel> cacheLabelTable = new Hashtable<Integer, JLabel>();
      cacheLabelTable.put(Integer.valueOf(1), new JLabel("64MB"));
      cacheLabelTable.put(Integer.valueOf(2), new JLabel("128MB"));
      cacheLabelTable.put(Integer.valueOf(3), new JLabel("256MB"));
      cacheLabelTable.put(Integer.valueOf(4), new JLabel("512MB"));
      cacheLabelTable.put(Integer.valueOf(5), new JLabel("786MB"));
      cacheLabelTable.put(Integer.valueOf(6), new JLabel("1GB"));
      cacheLabelTable.put(Integer.valueOf(7), new JLabel(java.text.MessageFormat.format("{0} GB", Double.valueOf(1.5))));
      gb2 = new JLabel("2GB");
      cacheLabelTable.put(Integer.valueOf(8), gb2);
      gb25 = new JLabel(java.text.MessageFormat.format("{0} GB", Double.valueOf(2.5)));
      cacheLabelTable.put(Integer.valueOf(9), gb25);
      gb3 = new JLabel("3GB");
      cacheLabelTable.put(Integer.valueOf(10), gb3);
      gb4 = new JLabel("4GB");
      cacheLabelTable.put(Integer.valueOf(11), gb4);

      cacheSize.setMinimum(1);
      cacheSize.setMaximum(11);
      cacheSize.setMajorTickSpacing(1);
      cacheSize.setLabelTable(cacheLabelTable);
      cacheSize.setPaintTicks(true);
      cacheSize.setPaintLabels(true);
      cacheSize.setSnapToTicks(true);
      // Starts hidden. It appears once updateConfigValues matches the server's cache size to a
      // position, or when the user presses the override button.
      cacheSize.setVisible(false);
      cacheSize.setToolTipText(NSStrings.get("Set cache size in RAM for active session records", "default", ""));
      // On a 32-bit server, any move to position 8 (2 GB) or above snaps back to 7, the 1.5 GB
      // position. setBitCount greys the same labels.
      cacheSize.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            if (m_conf.getBitCount() == 32)
               if (cacheSize.getValue() >= 8) {
                  cacheSize.setValue(7);
               }
         }
      });

      c.gridx = 1;
      c.gridy = 2;
      c.gridwidth = 3;
      panel.add(cacheSize, c);

      cacheOverride = new JButton(NSStrings.get("Override Custom Settings", "default", ""));
      cacheOverride.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent arg0) {
            showCacheSlider();
         }
      });
      cacheOverride.setToolTipText(NSStrings.get("Override manual settings for cache size", "default", ""));
      panel.add(cacheOverride, c);
      c.gridx = 4;
      c.gridy = 2;
      c.gridwidth = 1;
      cacheHelp = new NSHelpButton("", NSStrings.get("Help", "default", ""));
      panel.add(cacheHelp, c);
      c.gridx = 0;
      c.gridy = 3;
      panel.add(new JLabel(NSStrings.get("Storage interval", "default", "")), c);
      storageInterval = new JSlider();

      // Positions run from the longest interval to the shortest. getStorageInterval and
      // setStorageInterval use this same mapping.
      Hashtable<Integer, JLabel> storageLabelTable = new Hashtable<Integer, JLabel>();
      storageLabelTable.put(Integer.valueOf(1), new JLabel("300 s"));
      storageLabelTable.put(Integer.valueOf(2), new JLabel("120 s"));
      storageLabelTable.put(Integer.valueOf(3), new JLabel("60 s"));
      storageLabelTable.put(Integer.valueOf(4), new JLabel("30 s"));
      storageLabelTable.put(Integer.valueOf(5), new JLabel("10 s"));
      storageLabelTable.put(Integer.valueOf(6), new JLabel("5 s"));

      storageInterval.setMinimum(1);
      storageInterval.setMaximum(6);
      storageInterval.setMajorTickSpacing(1);
      storageInterval.setLabelTable(storageLabelTable);
      storageInterval.setPaintTicks(true);
      storageInterval.setPaintLabels(true);
      storageInterval.setSnapToTicks(true);

      storageInterval.setToolTipText("<html>" + NSStrings.get("Number of seconds between disk commits", "default", "") + "</html>");

      c.gridx = 1;
      c.gridy = 3;
      c.gridwidth = 2;
      panel.add(storageInterval, c);

      storageOverride = new JButton(NSStrings.get("Override Custom Settings", "default", ""));
      storageOverride.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent arg0) {
            showStorageSlider();
         }
      });
      storageOverride.setToolTipText(NSStrings.get("Override manual settings for storage intervals", "default", ""));
      panel.add(storageOverride, c);
      c.gridx = 4;
      c.gridy = 3;
      c.gridwidth = 1;
      storageHelp = new NSHelpButton("", NSStrings.get("Help", "default", ""));
      panel.add(storageHelp, c);
      c.gridx = 0;
      c.gridy = 4;
      c.gridwidth = 2;
      JLabel dbLabel = new JLabel(NSStrings.get("Database Configuration", "default", ""));
      dbLabel.setFont(dbLabel.getFont().deriveFont(14.f));
      dbLabel.setForeground(Color.BLUE);
      panel.add(dbLabel, c);
      c.gridx = 2;
      c.gridwidth = 1;
      // The dialog shows whatever m_dbInfoString holds when the button is pressed, so it reflects
      // the most recent updateConfigValues.
      m_dbHelp = new JButton(NSStrings.get("Current Database Information", "default", ""));
      m_dbInfoString = "<html></html>";
      m_dbHelp.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent arg0) {
            JOptionPane.showMessageDialog(
                  m_dbHelp,
                  m_dbInfoString,
                  NSStrings.get("Database Information", "default", ""),
                  JOptionPane.INFORMATION_MESSAGE
            );
         }

      });
      panel.add(m_dbHelp, c);
      c.gridx = 0;
      c.gridy = 5;
      panel.add(new JLabel(NSStrings.get("Database path", "default", "")), c);
      // Filled from m_conf here and again in updateConfigValues. updateConfig sends the text only
      // when it differs from the stored path.
      dbPath = new JTextField(m_conf.getDbPath(), 100);
      dbPath.setToolTipText(NSStrings.get(
            "Change the path to the sessions database (Does not delete the old database)",
            "default",
            ""
      ));
      c.gridx = 1;
      c.gridy = 5;
      c.gridwidth = 3;
      panel.add(dbPath, c);
      c.gridx = 4;

      panel.add(
            new NSHelpButton(
                  "<html>" + NSStrings.get("Specify the path to an existing directory." +
                  "  The server must have read/write access to this directory." +
                  "  The existing database is <i>not</i> copied to the new location, " +
                  "however, you can do this manually while service is not running. " +
                  "The old database is not deleted.", "help", ""),
                  NSStrings.get("Help", "help", "")
            ),
            c
      );
      String[] dbTypes = {
            NSStrings.get("tiny", "default", "database size"),
            NSStrings.get("small", "default", "database size"),
            NSStrings.get("medium", "default", "database size"),
            NSStrings.get("large", "default", "database size"),
            NSStrings.get("very large", "default", "database size")
      };
      c.gridx = 0;
      c.gridy = 6;
      c.gridwidth = 1;
      panel.add(new JLabel(NSStrings.get("Database size", "default", "")), c);
      dbSize = new JComboBox<String>(dbTypes);

      // Add a sixth "(custom)" entry if the configured database size is
      // larger than "very large".
      final int expanded_index;
      // The configured size is 1-based: 1 to 5 select index 0 to 4, and anything above 5 adds and
      // selects a (custom) entry at index 5. Example: 3 selects medium, 7 selects (custom). A
      // value of 0 gives index -1, which leaves nothing selected.
      final int db_size_val = m_conf.getDbSize();
      if (db_size_val > 5) {
         dbSize.addItem("(custom)");
         expanded_index = 5;
      } else {
         expanded_index = db_size_val - 1;
      }
      dbSize.setSelectedIndex(expanded_index);

      dbSize.setToolTipText(NSStrings.get(
            "Change the size of the database (WARNING: Increasing database size is not immediately reversible)",
            "default",
            ""
      ));
      c.gridx = 1;
      c.gridy = 6;
      c.gridwidth = 1;
      panel.add(dbSize, c);

      c.gridx = 4;
      // m_flowsPerHour is still 0 at this point, so every estimate in the table reads no exporters
      // selected until updateRateEstimate rebuilds the text.
      dbTableHelp = new NSHelpButton(getDBHelpText(m_conf.getDbCurrentSize()), NSStrings.get("Help", "help", ""));
      panel.add(dbTableHelp, c);

      c.gridy = 7;
      c.gridx = 0;
      c.gridwidth = 6;
      panel.add(new JLabel(
            "<html>" +
            NSStrings.get(
                  "Please note that database size changes do not take " +
                  "effect immediately.<br> Selecting a larger database size " +
                  "WILL cause the database to grow to that size, even if the " +
                  "requested size is later reduced again.", "default", ""
            ) + "</html>"
            ),
            c
      );

      // Setting the minimum, preferred and maximum sizes alike pins the panel at 800 by 600
      // whatever the layout manager would choose.
      Dimension dim = new Dimension(800, 600);
      panel.setSize(dim);
      panel.setMinimumSize(dim);
      panel.setPreferredSize(dim);
      panel.setMaximumSize(dim);

      return panel;
   }

   /**
    * Inclusive band test computed in double: base plus or minus base times percent over 100.
    * Example: value 58, base 60, percent 5 gives 57 to 63, so true. For base 5 the band is 4.75 to
    * 5.25, so among integers only 5 matches.
    */
   private boolean withinPercent(long value, long base, int percent) {
      boolean near = false;
      if (value >= base - (base * percent * 0.01) && value <= base + (base * percent * 0.01))
         near = true;
      return near;
   }

   /**
    * With the slider visible, maps its position to seconds (1 to 300, 6 to 5); other positions
    * keep 60. With it hidden, returns the server's unmatched value from oldStorageInterval;
    * diffConfiguration ignores the field in that case.
    */
   private int getStorageInterval() {
      if (storageInterval.isVisible()) {
         final int val = storageInterval.getValue();
         int interval = 60;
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
         }
         return (interval);
      }
      return (oldStorageInterval);
   }

   /**
    * Snaps a server interval to the slider stop within 5 percent and reports whether one matched.
    * Example: 118 falls in 114 to 126 and selects position 2 (120 s). 45 matches nothing, so it
    * returns false and leaves the slider where it was.
    */
   private boolean setStorageInterval(int val) {
      boolean recognized = true;
      if (withinPercent(val, 5, 5))
         storageInterval.setValue(6);
      else
         if (withinPercent(val, 10, 5))
            storageInterval.setValue(5);
         else
            if (withinPercent(val, 30, 5))
               storageInterval.setValue(4);
            else
               if (withinPercent(val, 60, 5))
                  storageInterval.setValue(3);
               else
                  if (withinPercent(val, 120, 5))
                     storageInterval.setValue(2);
                  else
                     if (withinPercent(val, 300, 5))
                        storageInterval.setValue(1);
                     else
                        recognized = false;
      return (recognized);
   }

   /**
    * Used when the server value has no stop. Shows the override button and help text that quotes
    * oldStorageInterval, so the caller must set that field first.
    */
   private void hideStorageSlider() {
      storageOverride.setVisible(true);
      storageInterval.setVisible(false);

      storageHelp.setText(
            new StringBuilder()
                  .append("<html><i>")
                  .append(NSStrings.get("IMFlows has determined that your current storage interval settings were manually configured.  You may wish to consult with other users or administrators of this system before altering this value.", "help", ""))
                  .append("</i>")
                  .append("<br>")
                  .append(MessageFormat.format(NSStrings.get("The current setting is: {0} sec.", "help", ""), Integer.valueOf(oldStorageInterval)))
                  .append("<br>")
                  .append(NSStrings.get("Specify the number of seconds between disk commits", "help", ""))
                  .append("<br><br>")
                  .append(NSStrings.get("Committing more often may decrease performance by using physical media more often. Committing less often requires sufficient RAM to avoid swapping to disk anyway.", "help", ""))
                  .append("</html>")
                  .toString()
      );
   }

   /**
    * Also called by the override button. Once the slider is visible, diffConfiguration includes
    * storage changes again.
    */
   private void showStorageSlider() {
      storageOverride.setVisible(false);
      storageInterval.setVisible(true);
      storageHelp.setText("<html>" + NSStrings.get("Specify the number of seconds between disk commits", "help", "") + "<br><br>" + NSStrings.get("Committing more often may decrease performance by using physical media more often. Committing less often requires sufficient RAM to avoid swapping to disk anyway.", "help", "") + "</html>");
   }

   /**
    * Returns bytes. The position maps to MB or GB multiples; for example, 4 gives 512 × 1048576 =
    * 536870912. Positions outside the switch keep the 64 MB default. With the slider hidden, it
    * returns oldCacheSize instead.
    */
   private long getCache() {
      if (cacheSize.isVisible()) {
         final int v = cacheSize.getValue();
         long val = 67108864;
         long MB = 1024 * 1024;
         long GB = 1024 * MB;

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
               val = (long)(1.5 * GB);
               break;
            case 8:
               val = 2 * GB;
               break;
            case 9:
               val = (long)(2.5 * GB);
               break;
            case 10:
               val = GB * 3;
               break;
            case 11:
               val = GB * 4;
               break;
         }
         return (val);
      }

      return (oldCacheSize);
   }

   /**
    * Five percent of the cache expressed in 256-byte records, with a floor of 1024. Example: 512
    * MB gives 536870912 × 0.05 / 256 = 104857.
    */
   private int getSessionTableSize() {
      int val = (int) (getCache() * 0.05 / 256);
      if (val < 1024)
         val = 1024;

      return (val);
   }

   /**
    * Cache bytes divided by 256 bytes per session record, with a floor of 2048. Example: 512 MB
    * gives 2097152 sessions and 64 MB gives 262144.
    */
   private long getSessionCacheSize() {
      long val = getCache() / 256;
      if (val < 2048)
         val = 2048;

      return (val);
   }

   /**
    * Inverse of getSessionCacheSize: multiplies the session count by 256 and looks for a stop
    * within 5 percent. Example: 2097152 sessions is 536870912 bytes, exactly 512 MB, so position
    * 4. If nothing matches, position 1 is set but false is returned, and updateConfigValues then
    * hides the slider.
    */
   private boolean setCacheSize(long sessions) {
      int val = 1;
      long in = sessions * 256;

      final long MB = 1024 * 1024;
      final long GB = MB * 1024;

      boolean recognized = true;

      if (withinPercent(in, 64 * MB, 5))
         val = 1;
      else
         if (withinPercent(in, 128 * MB, 5))
            val = 2;
         else
            if (withinPercent(in, 256 * MB, 5))
               val = 3;
            else
               if (withinPercent(in, 512 * MB, 5))
                  val = 4;
               else
                  if (withinPercent(in, (long) 786 * MB, 5))
                     val = 5;
                  else
                     if (withinPercent(in, GB, 5))
                        val = 6;
                     else
                        if (withinPercent(in, GB + 512 * MB, 5))
                           val = 7;
                        else
                           if (withinPercent(in, GB * 2, 5))
                              val = 8;
                           else
                              if (withinPercent(in, (long) (2.5 * GB), 5))
                                 val = 9;
                              else
                                 if (withinPercent(in, GB * 3, 5))
                                    val = 10;
                                 else
                                    if (withinPercent(in, GB * 4, 5))
                                       val = 11;
                                    else
                                       recognized = false;
      cacheSize.setValue(val);

      return (recognized);
   }

   /**
    * Greys the 2 GB to 4 GB labels when the server reports 32 bits or fewer and restores black
    * otherwise. It only changes colours; the slider's change listener enforces the limit.
    */
   private void setBitCount(int bitCount) {
      if (bitCount <= 32) {

         gb4.setForeground(Color.GRAY);
         gb3.setForeground(Color.GRAY);
         gb25.setForeground(Color.GRAY);
         gb2.setForeground(Color.GRAY);


      }
      else {
         gb4.setForeground(Color.BLACK);
         gb3.setForeground(Color.BLACK);
         gb25.setForeground(Color.BLACK);
         gb2.setForeground(Color.BLACK);
      }
   }

   /**
    * Shows the override button and a notice quoting oldCacheSize, which updateConfigValues stores
    * before calling this.
    */
   private void hideCacheSlider() {
      cacheOverride.setVisible(true);
      cacheSize.setVisible(false);

      cacheHelp.setText(
            new StringBuilder()
                  .append("<html><i>")
                  .append(NSStrings.get("IMFlows has determined that your current cache settings were manually configured.  This may be done for several reasons, as expert administrators may wish to specify more than 4 GB of RAM, or configure the cache size and session track size separately. You may wish to consult with other users or administrators before altering this value.", "help", ""))
                  .append("</i>")
                  .append("<br>")
                  .append(MessageFormat.format(NSStrings.get("The current setting is: {0} B", "help", ""), Long.valueOf(oldCacheSize)))
                  .append("<br><br>")
                  .append(getCacheHelpText())
                  .append("</html>")
                  .toString()
      );
   }

   /**
    * Shared by the show and hide variants, so the explanation stays the same whether or not the
    * slider is visible.
    */
   private String getCacheHelpText() {
      return NSStrings.get(
            "Size of memory session cache.  Session records are written to disk regularly, but to speed up queries (for graphs and tables) a number of them are kept in memory.  It is safe to  set this close to the memory capacity of the server ", "help", "")
            + "<br>"
            + NSStrings.get("NOTE: larger values for the session cache will increase server startup/restart times as records are loaded from disk!", "help", "")
            + "<br>"
            + NSStrings.get("NOTE: 32-bit servers cannot allocate values larger than 1.5GB.", "help", "");
   }

   /**
    * Also the override button's action. After it runs, diffConfiguration compares the slider's
    * cache size with the server's.
    */
   private void showCacheSlider() {
      cacheOverride.setVisible(false);
      cacheSize.setVisible(true);
      cacheHelp.setText("<html>" + getCacheHelpText() + "</html>");
   }

   /**
    * The help text quotes oldNumQThreads, so the caller stores the server value before calling
    * this.
    */
   private void hideThreadSlider() {
      NumQThreadsOverride.setVisible(true);
      numQThreads.setVisible(false);

      threadHelp.setText(getThreadSliderHelpText(false));
   }

   /**
    * With enabled true, returns the plain explanation. Otherwise it prefixes a
    * manual-configuration notice and the thread count held in oldNumQThreads.
    */
   private String getThreadSliderHelpText(boolean enabled) {
      String text = NSStrings.get("Number of query threads to start.", "help", "") + "<p>"
            + NSStrings.get("In practice, this number can be very small." +
                  "  It is the number of concurrent requests that IMFlows will " +
                  "handle without queueing requests.  A good rule of thumb " +
                  "for this value is the number of processors in the server, " +
                  "plus 1.  For example, a quad-core server might use 5 threads.", "help", ""
            )
            + "</p>";
      if (enabled)
         return "<html>" + text + "</html>";
      return "<html><i>"
            + NSStrings.get(
                  "IMFlows has determined that your current thread settings " +
                  "were manually configured.  This may be done to allow " +
                  "expert administrators to make use of more threads than " +
                  "is usually recommended. You may wish to consult with " +
                  "other users or administrators before altering this value.",
                  "help", ""
            )
            + "</i><br>"
            + MessageFormat.format(NSStrings.get("The current setting is: {0} thread(s)", "help", ""), oldNumQThreads)
            + "<br><br>" + text + "</html>";
   }

   /**
    * Also the override button's action. Once the slider is visible, diffConfiguration includes
    * thread changes again.
    */
   private void showThreadSlider() {
      NumQThreadsOverride.setVisible(false);
      numQThreads.setVisible(true);

      threadHelp.setText(getThreadSliderHelpText(true));
   }

   /**
    * Builds the key popup first, so regKey and userName exist before showLicensePopup can run. Row
    * 0 holds labels made of spaces that set column widths. Each row below pairs a caption with a
    * bordered value label that updateConfigValues fills later. The Update License button runs
    * licenseAction.
    */
   private JPanel createLicensePanel() {
      m_regPane = createLicenseKeyPopup();

      JPanel l = new JPanel();
      l.setLayout(new GridBagLayout());

      GridBagConstraints c = new GridBagConstraints();
      c.insets = m_spacing;
      c.anchor = GridBagConstraints.EAST;
      c.gridx = 0;
      c.gridy = 0;

      l.add(new JLabel("            "), c);
      c.gridx = 1;
      c.gridy = 0;
      l.add(new JLabel("                       "), c);
      c.gridx = 2;
      c.gridy = 0;
      l.add(new JLabel("                       "), c);

      c.gridx = 0;
      c.gridy = 1;
      c.gridwidth = 1;

      // Placeholder until the registered name is known
      registeredTo = "                     ";
      // Bevelled white label used as a read-only display; updateConfigValues prefixes a space to
      // the registered name.
      regName = new JLabel(registeredTo);
      regName.setHorizontalAlignment(JLabel.LEFT);
      regName.setBackground(Color.WHITE);
      regName.setOpaque(true);
      regName.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

      final JLabel regNameLabel = new JLabel("<html>" + NSStrings.get("Registered Name:", "default", "") + "</html>");

      regNameLabel.setOpaque(false);
      l.add(regNameLabel, c);

      c.gridx = 1;
      c.gridwidth = 2;
      c.fill = GridBagConstraints.BOTH;

      l.add(regName, c);

      c.gridx = 0;
      c.gridy = 2;
      c.gridwidth = 1;
      c.fill = GridBagConstraints.NONE;

      licenseType = ""; // We can't look this up until running
      licenseIs = new JLabel("licenseType");
      licenseIs.setHorizontalAlignment(JLabel.LEFT);
      licenseIs.setOpaque(false);
      licenseIs.setBackground(Color.WHITE);
      licenseIs.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

      l.add(new JLabel(NSStrings.get("License Type:", "default", "")), c);
      c.gridx = 1;
      c.gridwidth = 2;
      c.fill = GridBagConstraints.BOTH;
      l.add(licenseIs, c);

      c.gridy = 3;

      exporters = ""; // We can't look this up until running
      daysLeft = ""; // We can't look this up until running
      sunSet = ""; // We can't look this up until running

      maxExportersText = new JLabel("<html> " + NSStrings.get("License allows up to:", "default", "number of devices") + "</html>");
      // The exporters string is still empty here; updateConfigValues replaces this text with a
      // pluralised count.
      maxExportersValue = new JLabel(MessageFormat.format("{0} device(s)", exporters));
      maxExportersValue.setBackground(Color.WHITE);
      maxExportersValue.setOpaque(true);
      maxExportersValue.setHorizontalAlignment(JLabel.LEFT);
      maxExportersValue.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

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
      c.fill = GridBagConstraints.NONE; // Don't want to expand labels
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

      JButton changeKey = new JButton(NSStrings.get("Update License", "default", ""));

      c.gridx = 0;
      c.gridy = 7;
      c.gridwidth = 3;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.CENTER;
      l.add(changeKey, c);
      // licenseAction opens the key dialog and, after a confirmed non-empty key, sends it.
      changeKey.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent e) {
            licenseAction();
         }

      });

      return l;
   }

   /**
    * Needs m_reg. The dialog runs first, so regKey is always built before it is read. After
    * updateRegKey sends the key, the session communicator is told the UI needs rebuilding.
    */
   public void licenseAction() {
      // Only save changes if submitter has entered a key
      if (showLicensePopup() == JOptionPane.OK_OPTION
            && regKey != null
            && regKey.getText() != null
            && regKey.getText().length() > 0) {
         updateRegKey();
         m_reg.getSessionComm().setNeedToRebuildUI();
      }
   }

   /**
    * Guides sFlow setup in stages: check that the server's IP list is known, check for a free
    * exporter slot, show the pane, then validate the address and send the request. It returns -1
    * when a stage stops it and the dialog result otherwise, even when address checks reject the
    * entry. A successful send opens the status popup and starts polling.
    */
   public int showSFlowExporterPopup() {
      final String wait = NSStrings.get("Please wait 30 seconds and try again.", "error", "");

      // Stops with -1 when there is no registry, communicator, configuration or server IP list. If
      // a communicator exists, it also asks the server for its IP addresses, so a later attempt
      // can succeed.
      if (m_reg == null || m_reg.getSessionComm() == null || m_conf == null || m_conf.getIPList() == null
            || m_conf.getIPList().size() == 0) {
         if (m_reg != null && m_reg.getSessionComm() != null) {
            m_reg.getSessionComm().sendGetServerIPAddresses();
            JOptionPane.showMessageDialog(
                  this,
                  "<html>" + NSStrings.get("The server has not yet responded to a request for a list" +
                        " of IP addresses.", "error", ""
                  )
                        + "<br><br>" + wait + "</html>",
                  NSStrings.get("Waiting For IP List", "error", ""),
                  JOptionPane.INFORMATION_MESSAGE
            );
         }
         return -1;
      }

      // -1 from getNumEnabledExporters means no exporter list is registered yet; any other value
      // is compared with the licensed maximum.
      int enabled = getNumEnabledExporters();

      int max = m_conf.getMaxExporters();
      
      // Don't know yet
      if (enabled < 0) {
         JOptionPane.showMessageDialog(
               this,
               "<html>" + NSStrings.get("The server has not yet responded to a request for a list" +
                     " of known exporters.", "error", ""
               )
                     + "<br><br>" + wait + "</html>",
               NSStrings.get("Waiting For Exporter List", "error", ""),
               JOptionPane.INFORMATION_MESSAGE
         );
         return -1;
      }
      else
         if (enabled >= max) {
            // All slots are in use. For example, a maximum of 5 with 5 enabled blocks the new
            // exporter until one is disabled.
            JOptionPane.showMessageDialog(
                  this,
                  "<html>" + MessageFormat.format(
                        NSStrings.getPlural(
                              "Your serial number allows {0} active exporter.",
                              "Your serial number allows {0} active exporters",
                              max,
                              "error",
                              ""
                        ),
                        Integer.valueOf(max)
                  )
                        + MessageFormat.format(
                              NSStrings.getPlural(
                                    "You already have {0} exporter enabled." +
                                    " Please disable an existing exporter" +
                                    " before enabling your new sFlow exporter.",
                                    "You already have {0} exporters enabled." +
                                    " Please disable an existing exporter" +
                                    " before enabling your new sFlow exporter.",
                                    enabled,
                                    "error",
                                    ""
                              ),
                              Integer.valueOf(enabled)
                        ) + "</html>",
                  NSStrings.get("No Open Exporter Slots", "error", ""),
                  JOptionPane.INFORMATION_MESSAGE
            );
            return -1;
         }

      // Built on first use and kept, so the fields show the previous entry next time.
      if (m_sFlowPane == null) {
         m_sFlowPane = createSFlowExporterPopup();
      }
      if (m_sFlowPane == null) {
         return -1;
      }

      int result = JOptionPane.showOptionDialog(
            this,
            m_sFlowPane,
            NSStrings.get("Enter sFlow Information", "error", ""),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE,
            null,
            null,
            null
      );

      // Only OK proceeds; Cancel or closing the dialog returns its result with nothing sent.
      if (result == JOptionPane.OK_OPTION) {
         final String exporterString = sFlowExporter.getText();
         String commString = snmpField.getText();
         final String rateString = (String) sFlowRate.getSelectedItem();
         // The rate options are numeric strings. If parsing fails, rate stays 0 and 0 is sent.
         int rate = 0;
         try {
            rate = Integer.parseInt(rateString);
         }
         catch (Exception e) {
            // leave rate at zero if the selection is not a number
         }

         // The combo index is 0-based and passed as it is. The pane builder reads the stored
         // selection as 1-based, subtracting 1.
         final int index = sFlowDest.getSelectedIndex();
         commString = commString.trim();
         m_conf.selectServerIP(index);

         // resolve the exporter address
         final InetAddress exporter;
         // getByName accepts address literals and host names. On failure an error is shown and
         // OK_OPTION is returned without sending anything.
         try {
            exporter = InetAddress.getByName(exporterString);
         }
         catch (java.net.UnknownHostException e) {
            JOptionPane.showMessageDialog(
                  this,
                  "<html>" + MessageFormat.format(
                        NSStrings.get(
                              "The exporter indicated ({0}) was rejected with an Unknown Host Exception.  " +
                              "<br>Please double-check the host IP address and try again.",
                              "error",
                              ""
                        ),
                        exporterString
                  ) + "</html>",
                  NSStrings.get("Invalid Host", "error", ""),
                  JOptionPane.ERROR_MESSAGE
            );
            return result;
         }
         // The type passed to the server is 4 or 6: a colon anywhere in the resolved address marks
         // IPv6.
         int type = 4;
         if (exporter.getHostAddress().contains(":"))
            type = 6;
         else {
            // IPv4 exporters must be entered as a dotted address with four parts
            StringTokenizer tok = new StringTokenizer(exporterString, ".");
            int foo = tok.countTokens();
            if (foo < 4) {
               JOptionPane.showMessageDialog(
                     this,
                     "<html>"
                           + MessageFormat.format(
                                 NSStrings.get(
                                       "The exporter indicated ({0}) was rejected as possibly malformed.<br>Please double-check the host IP address and try again.",
                                       "error",
                                       ""
                                 ),
                                 exporterString
                           )
                           + "</html>",
                     NSStrings.get("Invalid Host", "error", ""),
                     JOptionPane.ERROR_MESSAGE
               );
               return result;
            }
         }
         // Opens the status popup in WAITING state, which records this address as currentExporter
         // and starts the 12 s no-flows timer.
         showStatusUpdate(WAITING, "", exporter.getHostAddress());

         // When the configuration yields no selection bytes, no setup request is sent, but the
         // polling and requests below still run.
         final byte[] payload = m_conf.getServerSelectionByteArray();

         if (payload != null) {
            m_reg.getSessionComm().sendSetExporterAdditionalParameters(
                  type,
                  exporter,
                  (short) 16,
                  (short) rate,
                  payload,
                  commString
            );
         }
         // Polls for exporter info and server state for about 12 s. The two requests after it ask
         // for fresh data right away, without waiting for the first tick.
         startExporterTimer();

         m_reg.getSessionComm().sendExtendedExporterInfoRequest();
         m_reg.getSessionComm().sendGetExporterInterfaces();

      }
      return result;

   }

   /**
    * Status popup and its message label, created once by showStatusUpdate and reused for later
    * exporters.
    */
   JDialog m_statusPopup = null;
   JLabel m_statusEditorPane = null;

   /**
    * Address of the exporter whose setup the popup shows. Only updates for this address reach an
    * open popup, except a new WAITING.
    */
   public String currentExporter = "";

   /**
    * Builds the message for a status code and shows it in the reused popup when that suits the
    * current session. Final outcomes stop the no-flows timer, and WAITING restarts it. Needs m_reg
    * for the name string, the parent frame and the placement component.
    */
   public void showStatusUpdate(int status, String msg, String exporter_address) {
      String text = "";
      String title = MessageFormat.format(NSStrings.get("Configuring {0}", "default", ""), exporter_address);
      // The registry's string 1 is inserted into each message below.
      String name = m_reg.getString(1);
      // Only WAITING, SUCCESS, NO_FLOWS and ERROR build text; any other code leaves the text
      // empty.
      if (status == WAITING) {
         text = "<html><h2>"
               + NSStrings.get("Waiting For SNMP Response", "default", "")
               + "</h2>"
               + MessageFormat.format(NSStrings.get(
                     "{0} is attempting to contact your SNMP v2-capable sFlow exporter.",
                     "default",
                     ""
               ), name)
               + "<p>"
               + NSStrings.get("Please wait...", "default", "")
               + "<br><br> "
               + "</html>";
      }
      else
         if (status == SUCCESS) {
            text = "<html><h2>"
                  + NSStrings.get("Success", "default", "")
                  + "</h2>"
                  + MessageFormat.format(
                        NSStrings.get("Your sFlow exporter has been configured and is sending flows to {0}.", "default", ""),
                        name
                  )
                  + "<br><br><br><br></html>";
            // SUCCESS and ERROR end the session, so the pending no-flows timer is stopped and
            // cannot overwrite them.
            if (m_statusUpdateTimer != null)
               m_statusUpdateTimer.stop();
         }
         else
            if (status == NO_FLOWS) {
               text = "<html><h2>"
                     + NSStrings.get("No Flows", "error", "")
                     + "</h2>"
                     + MessageFormat.format(
                           NSStrings.get("{0} has not encountered an SNMP error, but is not receiving flows.  " +
                                 "Please double-check the destination address and community string, and " +
                                 "re-configure as necessary.", "error", ""
                           ),
                           name
                     )
                     + "<br></html>";
            }
            else
               if (status == ERROR) {
                  text = "<html><h2>"
                        + NSStrings.get("SNMP Error", "error", "")
                        + "</h2>"
                        + MessageFormat.format(
                              NSStrings.get("{0} cannot configure the selected device for sFlow.  " +
                                    "Please double-check the device address and community string.",
                                    "error",
                                    ""
                              ),
                              name
                        )
                        + "<br><br></html>";
                  if (m_statusUpdateTimer != null)
                     m_statusUpdateTimer.stop();
               }
      // Created on first use with the main frame as owner; later calls only change its title and
      // text.
      if (m_statusPopup == null) {
         m_statusPopup = new JDialog(m_reg.getMain().getFrame());
         m_statusPopup.setLayout(new BoxLayout(m_statusPopup.getContentPane(), BoxLayout.X_AXIS));
         m_statusPopup.setLocationRelativeTo(m_reg.getConfigWindow());
         // This fixed screen position replaces the relative placement set on the line before.
         m_statusPopup.setLocation(300, 300);

         Dimension dim = new Dimension(400, 210);
         m_statusPopup.setPreferredSize(dim);
         m_statusPopup.setMinimumSize(dim);
         m_statusPopup.setMaximumSize(dim);

         m_statusPopup.setTitle(title);

         // Replaces the X_AXIS layout set above with a vertical one: the message on top, the
         // button row below.
         m_statusPopup.getContentPane().setLayout(new BoxLayout(m_statusPopup.getContentPane(), BoxLayout.PAGE_AXIS));

         ((JComponent) m_statusPopup.getContentPane()).setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 20));

         m_statusEditorPane = new JLabel();
         m_statusEditorPane.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
         m_statusEditorPane.setText(text);
         m_statusEditorPane.setAlignmentX(RIGHT_ALIGNMENT);
         m_statusEditorPane.setIconTextGap(10);
         m_statusEditorPane.setVerticalAlignment(SwingConstants.TOP);
         m_statusEditorPane.setOpaque(false);

         m_statusPopup.getContentPane().add(m_statusEditorPane);

         // OK only hides the popup; the dialog and label are reused for the next exporter.
         JButton exit = new JButton("OK");
         exit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
               m_statusPopup.setVisible(false);
            }
         });
         JPanel exitPanel = new JPanel();
         exitPanel.setLayout(new BoxLayout(exitPanel, BoxLayout.LINE_AXIS));
         exitPanel.add(Box.createHorizontalGlue());
         exitPanel.setAlignmentX(RIGHT_ALIGNMENT);
         exitPanel.setAlignmentY(BOTTOM_ALIGNMENT);
         exitPanel.add(exit);
         m_statusPopup.getContentPane().add(exitPanel);

         m_statusPopup.pack();
         m_statusPopup.setResizable(true);
      }

      // The title changes on every call, even when the text below is not shown.
      m_statusPopup.setTitle(title);
      // Text is shown only to start a new wait, or to update a popup still open for the same
      // address (compared ignoring case). A late result for another exporter, or one arriving
      // after the user closed the popup, changes nothing visible.
      if (status == WAITING
            || (m_statusPopup.isVisible() && exporter_address.equalsIgnoreCase(currentExporter))) {
         m_statusEditorPane.setText(text);
         m_statusPopup.setVisible(true);
         currentExporter = exporter_address;
         m_statusEditorPane.requestFocusInWindow();
      }

      // Each WAITING restarts the countdown, so only the most recent wait can time out into
      // NO_FLOWS.
      if (status == WAITING)
         startStatusUpdateTimer();
   }

   private Timer m_statusUpdateTimer = null;

   /**
    * One-shot timer: after 12 s without SUCCESS or ERROR it reports NO_FLOWS for currentExporter.
    * The 20000 given at construction is replaced by the 12000 delays below, and restart resets the
    * countdown if a wait was already running.
    */
   public void startStatusUpdateTimer() {
      if (m_statusUpdateTimer == null) {
         m_statusUpdateTimer = new Timer(20000, new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
               showStatusUpdate(NO_FLOWS, "", currentExporter);
            }
         });
      }
      m_statusUpdateTimer.setRepeats(false);
      m_statusUpdateTimer.setDelay(12000);
      m_statusUpdateTimer.setInitialDelay(12000);
      m_statusUpdateTimer.restart();
   }

   private Timer expTimer = null;
   /**
    * Ticks left before exporter polling stops; startExporterTimer sets it to 3 before each run.
    */
   private int count = 10;

   /**
    * Polls every 3 s. Each tick sends both requests; count goes 3, 2, 1, 0, and the tick that
    * finds 0 stops, so four ticks cover about 12 s. setRepeats(true) is needed because the stop
    * path turned repeats off.
    */
   public void startExporterTimer() {
      count = 3;
      if (expTimer == null) {
         expTimer = new Timer(3000, new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent arg0) {
               m_reg.getSessionComm().sendExtendedExporterInfoRequest();
               m_reg.getSessionComm().sendServerStateRequest();
               if (count == 0) {
                  expTimer.setRepeats(false);
                  expTimer.stop();
               }
               else {
                  count--;
               }
            }
         });
      }
      expTimer.setRepeats(true);
      expTimer.start();
   }

   /**
    * Clears the serial field each time, so an earlier entry is not resubmitted, while the name
    * field keeps its text. After the dialog closes it trims the name whatever button was used, and
    * it returns the JOptionPane result for licenseAction to test.
    */
   public int showLicensePopup() {
      if (m_regPane == null) {
         m_regPane = createLicenseKeyPopup();
      }

      regKey.setText("");

      int result = JOptionPane.showOptionDialog(
            m_licenseTab,
            m_regPane,
            NSStrings.get("Enter Serial Number", "default", ""),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE,
            null,
            null,
            null
      );

      trimUserName();

      return result;
   }

   /**
    * Today plus daysFromNow calendar days, with the time of day zeroed, formatted as day, short
    * month and year in the default locale and time zone. Negative counts go back in time, so -1
    * gives yesterday.
    */
   private String calculateEndDate(int daysFromNow) {
      Calendar cal = new GregorianCalendar();
      cal.setTime(new Date());
      cal.add(Calendar.DATE, daysFromNow);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      Date d = cal.getTime();
      SimpleDateFormat sdf = new SimpleDateFormat();
      sdf.applyPattern("dd MMM yyyy");
      return sdf.format(d);
   }

   /**
    * Removes leading and trailing spaces so a pasted or typed name is stored without them;
    * userName must already exist.
    */
   public void trimUserName() {
      userName.setText(userName.getText().trim());
   }

   /**
    * sFlow pane widgets. showSFlowExporterPopup reads them after OK, and updateServerList refills
    * the destination list.
    */
   JTextField sFlowExporter = null;
   JTextField snmpField = null;
   JComboBox sFlowDest = null;
   JComboBox sFlowRate = null;

   /**
    * Needs m_reg, since several texts insert the registry's string 1. The rows are the intro,
    * exporter address, community string, destination address and sampling rate, each with a help
    * button in column 3.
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
      p.add(
            new JLabel(
                  "<html>"
                        + MessageFormat.format(
                              NSStrings.get(
                                    "{0} can add itself as a destination for your sFlow-capable device. " +
                                    "It needs the following SNMPv2 information:",
                                    "default",
                                    ""
                              ),
                              m_reg.getString(1)
                        )
                        + "<br> </html>"
            ),
            c
      );

      y += 1;
      p.add(new JLabel("   "), c);

      y += 1;
      c.anchor = GridBagConstraints.EAST;
      c.gridx = 0;
      c.gridy = y;
      c.gridwidth = 1;

      p.add(new JLabel(NSStrings.get("sFlow Exporter/Switch Address", "default", "") + ": "), c);

      // Prefilled with a sample address and community string that the user overwrites; the address
      // then passes through the checks in showSFlowExporterPopup.
      sFlowExporter = new JTextField("192.168.100.100", 15);

      sFlowExporter.setToolTipText(
            "<html>"
                  + NSStrings.get(
                        "Enter the address of your SNMP v2-capable sFlow " +
                        "exporter", "help", ""
                  )
                  + "</html>"
      );

      c.gridx = 1;
      c.anchor = GridBagConstraints.WEST;
      p.add(sFlowExporter, c);

      c.gridx = 3;
      p.add(new NSHelpButton(
            "<html>"
                  + NSStrings.get(
                        "Enter the address of your SNMP v2-capable sFlow " +
                        "exporter, for which the community string entered " +
                        "gives read/write access.", "help", ""
                  )
                  + "</html>", "Help"
            ),
            c
      );

      y += 1;
      c.gridx = 0;
      c.gridy = y;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.EAST;
      p.add(new JLabel(NSStrings.get("SNMP Read/Write Community String", "default", "") + ": "), c);

      snmpField = new JTextField("public", 15);
      snmpField.setToolTipText(
            "<html>"
                  + MessageFormat.format(
                        NSStrings.get(
                              "Enter the SNMP community string to give {0}" +
                              " read/write access to this device.",
                              "help",
                              ""
                        ),
                        m_reg.getString(1)
                  )
                  + "</html>"
      );

      c.gridx = 1;
      c.gridy = y;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.WEST;
      p.add(snmpField, c);

      c.gridx = 3;
      p.add(
            new NSHelpButton(
                  "<html>"
                        + MessageFormat.format(
                              NSStrings.get(
                                    "The SNMP Read/Write community string acts as a password for access to " +
                                    "your SNMP v2-capable device. {0} needs this string to be able to connect " +
                                    "to your device and add itself to the list of sFlow recipients.", "help", ""
                              ),
                              m_reg.getString(1)
                        )
                        + "</html>", "Help"
            ),
            c
      );

      y += 1;
      c.gridx = 0;
      c.gridy = y;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.EAST;
      p.add(new JLabel(NSStrings.get("sFlow Destination", "default", "") + ": "), c);

      // The stored server selection is 1-based, hence the -1. With no IP list there is a single
      // empty entry; showSFlowExporterPopup builds this pane only once a list exists.
      if (m_conf.getIPList() != null) {
         sFlowDest = new JComboBox<String>(m_conf.getIPList());
         sFlowDest.setSelectedIndex(m_conf.getServerSelection() - 1);
      }
      else {
         sFlowDest = new JComboBox<String>();
         sFlowDest.addItem("");
      }
      sFlowDest.setToolTipText(
            "<html>"
                  + NSStrings.get(
                        "Select the IP address to which the sFlow " +
                        "collector should export.", "help", ""
                  )
                  + "</html>"
      );

      c.gridx = 1;
      c.gridy = y;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.WEST;
      p.add(sFlowDest, c);

      c.gridx = 3;
      p.add(
            new NSHelpButton(
                  "<html>"
                        + MessageFormat.format(
                              NSStrings.get(
                                    "Your server will occasionally have multiple network devices and so " +
                                    "multiple IP addresses.  {0} makes its best guess as to which IP " +
                                    "address should be listed as your sFlow collector, but it may guess " +
                                    "wrong.  Please verify and/or correct the chosen IP address to " +
                                    "register with your sFlow exporter.", "help", ""
                              ),
                              m_reg.getString(1)
                        )
                        + "</html>", "Help"
            ),
            c
      );

      // These strings are parsed back to int when OK is pressed, so every entry must stay numeric.
      String[] rates = new String[] {
            "128", "256", "512", "1024", "2048"
      };
      sFlowRate = new JComboBox<String>(rates);
      sFlowRate.setSelectedIndex(2); // default is 1 per 512 packets

      y += 1;
      c.gridx = 0;
      c.gridy = y;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.EAST;
      p.add(new JLabel(NSStrings.get("Desired Flow Rate (1 per N packets)", "default", "") + ": "), c);

      c.gridx = 1;
      c.anchor = GridBagConstraints.WEST;
      p.add(sFlowRate, c);

      c.gridx = 3;
      p.add(
            new NSHelpButton(
                  "<html>"
                        + MessageFormat.format(
                              NSStrings.get(
                                    "You can request your SNMP v2-capable device to export an sFlow update " +
                                    "every N packets.  Your exporter may not be able to honor this " +
                                    "request, so keeps track of the actual update rate as well.", "help", ""
                              ),
                              m_reg.getString(1)
                        )
                        + "</html>", "Help"
            ),
            c
      );

      return ( p );
   }

   /**
    * The name row sits at gridy 1 and the serial at gridy 2, although the serial field is added
    * first. Both fields get a mouse listener and a replacement paste action, so pasted text goes
    * through the parsing code below rather than being inserted raw.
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
            "<html>" + NSStrings.get(
                  "To register this software, enter the Registered Name and Serial Number below:",
                  "default",
                  ""
            ) + "</html>"
      ), c);

      c.anchor = GridBagConstraints.EAST;

      c.gridx = 0;
      c.gridy = 2;
      c.gridwidth = 1;

      p.add(new JLabel(NSStrings.get("Serial Number", "default", "") + ":"), c);

      regKey = new RegKeyField("", 40);

      regKey.setToolTipText(
            "<html>"
                  + NSStrings.get(
                        "Enter the serial number you received when registering this software.",
                        "help",
                        ""
                  )
                  + "</html>"
      );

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

      // Starts from the configured user name; updateConfigValues fills it later only while it is
      // empty.
      userName = new JTextField(m_conf.getUserName(), 40);
      userName.setToolTipText(
            "<html>"
                  + NSStrings.get(
                        "Enter the name you provided when registering this software.",
                        "help",
                        ""
                  )
                  + "<br>"
                  + NSStrings.get(
                        "To evaluate this software on a trial basis, leave this field blank.",
                        "help",
                        ""
                  )
                  + "</html>"
      );
      c.gridx = 1;
      c.gridy = 1;
      c.gridwidth = 2;
      c.anchor = GridBagConstraints.WEST;
      p.add(userName, c);

      userName.addMouseListener(getUserNameML());

      // Replaces the action stored under paste in the field's action map with the parsing paste.
      userName.getActionMap().put("paste", getUserNamePaste());

      regKey.addMouseListener(getRegKeyML());
      regKey.getActionMap().put("paste", getRegKeyPaste());
      return p;
   }

   /**
    * Right-click opens a menu, built once per listener and reused, whose item runs the clipboard
    * paste. Middle-click reads the system selection instead. Text with a line break goes to
    * pasteNameAndSerial. A single line keeps what follows its first colon, turns double quotes
    * into spaces and trims.
    */
   private MouseAdapter getUserNameML() {
      MouseAdapter mickey = new MouseAdapter() {

         JPopupMenu m = null;

         public void mouseClicked(MouseEvent e) {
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
                  Transferable clipData =
                        Toolkit.getDefaultToolkit().getSystemSelection().getContents(null);
                  if (clipData.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                     pastedText = (String) clipData.getTransferData(DataFlavor.stringFlavor);
                  }
               }
               catch (HeadlessException e1) {
                  e1.printStackTrace();
               }
               catch (UnsupportedFlavorException e1) {
                  e1.printStackTrace();
               }
               catch (IOException e1) {
                  e1.printStackTrace();
               }
               if (null != pastedText) {

                  if (pastedText.contains("\n") || pastedText.contains("\r")) {
                     pasteNameAndSerial(pastedText.trim());
                  }
                  else {
                     // Check for a name in format:
                     //      Registered Name: name
                     String nameRaw = pastedText.trim();
                     String name = "";

                     // Example: Registered Name: Example Org becomes Example Org; text without a
                     // colon is used whole.
                     if (nameRaw.contains(":")) {
                        String nameParts[] = nameRaw.split(":");

                        name = nameParts[1].trim();

                     }
                     else {
                        name = nameRaw.trim();
                     }

                     // Double quotes become spaces before the final trim, so a quoted name keeps
                     // only its inner text.
                     name = name.replace('"', ' ').trim();

                     userName.setText(name);
                  }
               }
            }
         }
      };

      return (mickey);
   }


   /**
    * Clipboard version of the name paste. It checks the part count, so Registered Name: with
    * nothing after it yields an empty name. Each call creates a new Action, so the right-click
    * menu and the action map hold separate instances.
    */
   private Action getUserNamePaste() {
      final Action pasteAction = new AbstractAction() {
         private static final long serialVersionUID = 1L;

         public void actionPerformed(ActionEvent e) {
            String pastedText = null;
            try {
               Transferable clipData =
                     Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
               if (clipData.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                  pastedText = (String) clipData.getTransferData(DataFlavor.stringFlavor);
               }
            }
            catch (HeadlessException e1) {
               e1.printStackTrace();
            }
            catch (UnsupportedFlavorException e1) {
               e1.printStackTrace();
            }
            catch (IOException e1) {
               e1.printStackTrace();
            }
            if (null != pastedText) {

               if (pastedText.contains("\n") || pastedText.contains("\r")) {
                  pasteNameAndSerial(pastedText.trim());
               }
               else {
                  // Check for a name in format:
                  //      Registered Name: name
                  String nameRaw = pastedText.trim();
                  String name = "";

                  if (nameRaw.contains(":")) {
                     String nameParts[] = nameRaw.split(":");

                     if (nameParts.length > 1) {
                        name = nameParts[1].trim();
                     }
                     else {
                        name = "";
                     }

                  }
                  else {
                     name = nameRaw.trim();
                  }

                  name = name.replace('"', ' ').trim();

                  userName.setText(name);
               }
            }
         }
      };
      return ( pasteAction );
   }


   /**
    * Same click handling as the name field, for the serial. A single line in the form label: key
    * keeps the second colon-separated part. The key is stored only if regKey.checkKey accepts it;
    * otherwise an error dialog appears and the field is unchanged.
    */
   private MouseAdapter getRegKeyML() {
      MouseAdapter mickey = new MouseAdapter() {

         JPopupMenu m = null;

         public void mouseClicked(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON3) {
               if (m == null) {
                  m = new JPopupMenu();
                  JMenuItem pasteButton = new JMenuItem(getRegKeyPaste());
                  pasteButton.setText(NSStrings.get("Paste", "default", ""));
                  m.add(pasteButton);
               }
               m.show(e.getComponent(), e.getX(), e.getY());
            } else if (e.getButton() == MouseEvent.BUTTON2) {
               String pastedText = null;
               try {
                  Transferable clipData =
                        Toolkit.getDefaultToolkit().getSystemSelection().getContents(null);
                  if (clipData.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                     pastedText = (String) clipData.getTransferData(DataFlavor.stringFlavor);
                  }
               }
               catch (HeadlessException e1) {
                  e1.printStackTrace();
               }
               catch (UnsupportedFlavorException e1) {
                  e1.printStackTrace();
               }
               catch (IOException e1) {
                  e1.printStackTrace();
               }
               if (null != pastedText) {
                  // Trimmed before the line-break test, so a trailing newline from a copied line
                  // does not send a single key to the two-line parser.
                  pastedText = pastedText.trim();

                  if (pastedText.contains("\n") || pastedText.contains("\r")) {
                     pasteNameAndSerial(pastedText.trim());
                  }
                  else {
                     // Check for a key in format:
                     //      label: key
                     String keyRaw = pastedText.trim();
                     String key = "";

                     // A lone colon skips the split and is checked as typed.
                     if (keyRaw.contains(":") && (!keyRaw.equalsIgnoreCase(":"))) {
                        String keyParts[] = keyRaw.split(":");

                        key = keyParts[1].trim();
                     }
                     else {
                        key = keyRaw.trim();
                     }

                     if (regKey.checkKey(key)) {
                        regKey.setText(key);
                     }
                     else {
                        JOptionPane.showMessageDialog(regKey, NSStrings.get(
                              "The serial number you entered is incorrectly formatted.",
                              "default",
                              ""
                        ),
                              MessageFormat.format(
                                    NSStrings.get("Invalid {0} Serial Number", "default", ""),
                                    m_reg.getString(1)
                              ),
                              JOptionPane.ERROR_MESSAGE
                        );
                     }
                  }

               }
            }
         }
      };
      return (mickey);
   }

   /**
    * Clipboard version of the serial paste, used by the action map and the right-click menu;
    * parsing and validation match the middle-click path.
    */
   private Action getRegKeyPaste() {
      final Action pasteAction = new AbstractAction() {

         private static final long serialVersionUID = 1L;

         public void actionPerformed(ActionEvent e) {
            String pastedText = null;
            try {
               Transferable clipData =
                     Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
               if (clipData.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                  pastedText = (String) clipData.getTransferData(DataFlavor.stringFlavor);
               }
            }
            catch (HeadlessException e1) {
               e1.printStackTrace();
            }
            catch (UnsupportedFlavorException e1) {
               e1.printStackTrace();
            }
            catch (IOException e1) {
               e1.printStackTrace();
            }

            if (null != pastedText) {

               if (pastedText.contains("\n") || pastedText.contains("\r")) {
                  pasteNameAndSerial(pastedText.trim());
               }
               else {
                  // Check for a key in format:
                  //      label: key
                  String keyRaw = pastedText.trim();
                  String key = "";

                  if (keyRaw.contains(":") && (!keyRaw.equalsIgnoreCase(":"))) {
                     String keyParts[] = keyRaw.split(":");

                     key = keyParts[1].trim();
                  }
                  else {
                     key = keyRaw.trim();
                  }


                  if (regKey.checkKey(key)) {
                     regKey.setText(key);
                  }
                  else {
                     JOptionPane.showMessageDialog(regKey, NSStrings.get(
                           "The serial number you entered is incorrectly formatted.",
                           "error",
                           ""
                     ),
                           MessageFormat.format(
                                 NSStrings.get("Invalid {0} Serial Number", "error", ""),
                                 m_reg.getString(1)
                           ),
                           JOptionPane.ERROR_MESSAGE
                     );
                  }
               }
            }
         }
      };

      return ( pasteAction );
   }

   /**
    * Built once. Afterwards updateConfigValues and updateRateEstimate keep its dbInfoBox current.
    */
   public JPanel getAboutPanel() {
      if (m_aboutTab == null) {
         m_aboutTab = createNewAboutPanel();
      }

      return m_aboutTab;
   }

   /**
    * A logo and copy button row sits above two text columns. The left column holds version and
    * Java details; the right holds database, platform and support text. Needs m_reg for the logo,
    * strings and link handling, and captures dbInfoBox for later refreshes.
    */
   JPanel createNewAboutPanel() {
      JPanel mainPanel = new JPanel();
      mainPanel.setBackground(Color.white);
      mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));

      JPanel topPanel = new JPanel();
      topPanel.setLayout(new BorderLayout());
      topPanel.setBackground(Color.white);
      topPanel.setBorder(new EmptyBorder(5, 20, 5, 20));

      JPanel textPanel = new JPanel();
      textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.LINE_AXIS));

      JPanel logoBoxExt = new JPanel();
      logoBoxExt.setBackground(Color.white);
      logoBoxExt.setLayout(new BoxLayout(logoBoxExt, BoxLayout.X_AXIS));

      JLabel logoBox = new JLabel();
      logoBox.setIcon(m_reg.getLogoIcon());
      logoBox.setAlignmentY(Component.BOTTOM_ALIGNMENT);
      logoBox.setBackground(Color.white);

      // ---- copy to clipboard button
      final JButton copy = new JButton(NSStrings.get("Copy Text to Clipboard", "default", ""));
      copy.setToolTipText(NSStrings.get(
            "Collect system information text (including information not shown " +
            "here) and copy it to the clipboard", "help", "tooltip text"
      ));
      copy.setBackground(Color.WHITE);
      copy.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent arg0) {
            // getCopyText also queues a widget refresh, but the copied text itself is read from
            // m_conf.
            String copyText = getCopyText();
            // Copy to default clipboard (Ctrl-V)
            Toolkit.getDefaultToolkit().getSystemClipboard()
                  .setContents(new StringSelection(copyText), null);
            // Copy to the system selection (middle-click), where supported
            if (Toolkit.getDefaultToolkit().getSystemSelection() != null) {
               Toolkit.getDefaultToolkit().getSystemSelection().setContents(
                     new StringSelection(copyText), null
               );
            }
         }
      });
      JPanel button = new JPanel();
      button.setLayout(new BoxLayout(button, BoxLayout.Y_AXIS));
      button.setAlignmentY(Component.BOTTOM_ALIGNMENT);
      button.setBackground(Color.white);
      button.setAlignmentY(Component.TOP_ALIGNMENT);
      copy.setAlignmentX(Component.LEFT_ALIGNMENT);
      button.add(Box.createVerticalGlue());
      button.add(copy);
      button.add(Box.createRigidArea(new Dimension(360, 20)));

      // ---- logo box stuff
      logoBoxExt.add(Box.createVerticalGlue());
      logoBoxExt.add(logoBox);

      topPanel.add(logoBoxExt, BorderLayout.WEST);
      topPanel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
      topPanel.add(button, BorderLayout.EAST);

      topPanel.setBackground(Color.white);

      // Disk size in bytes at 128 bytes per stored session. Example: 8000000 sessions give 1.024e9
      // bytes, which is above 1 GB and shows as 1 GB; exactly 1e9 bytes is not above 1 and shows
      // as 1000 MB.
      float dbMax = m_conf.getDbMaxSize() * 128;
      float dbCur = m_conf.getDbCurrentSize() * 128;
      String s_dbMax = "";
      if (dbMax / 1000000000 > 1)
         s_dbMax = (int) (dbMax / 1000000000) + " GB";
      else
         if (dbMax / 1000000 > 1)
            s_dbMax = (int) (dbMax / 1000000) + " MB";
         else
            s_dbMax = (int) (dbMax / 1000) + " KB";
      // Percentage used, truncated. With maximum and current both zero the float result is NaN,
      // which the int cast turns into 0.
      String s_dbCur = Integer.toString((int) ((100 * dbCur / dbMax)));

      int numExporters = 0;
      int numEnabled = 0;

      // Without a registered exporter list both counts stay 0.
      if (m_exportList != null) {
         numExporters = m_exportList.getNumExporters();
         numEnabled = m_exportList.getNumEnabledExporters();
      }

      JPanel leftPane = new JPanel();
      leftPane.setLayout(new BoxLayout(leftPane, BoxLayout.PAGE_AXIS));

      String currentBuild = m_conf.getFormattedBuildNumber();
      // Version line: registry string 1, the client version, the build read from the jar manifest,
      // then the server build from m_conf.
      JTextPane aboutBox = createTextField(
            "<html> <font size=3>"
                  + m_reg.getString(1)
                  + " "
                  + NSVersion.getVersion()
                  + " "
                  + getBuildNumber()
                  + "<br>"
                  + MessageFormat.format(
                        NSStrings.get("InterMapper Flows Server (Build {0})", "default", ""),
                        currentBuild
                  ) +

                  "</font></html>"
      );
      aboutBox.setBackground(Color.white);

      JTextPane javaBox = createTextField("<html>" +
            "<table cellspacing=1 cellpadding=0 >" +
            "<tr><td><font size=3>" +
            NSStrings.get("Java Version:", "default", "") +
            "</font></td> <td><font size=3>" +
            System.getProperty("java.version") +
            "</font></td></tr>" +

            "<tr><td><font size=3>" +
            NSStrings.get("Java Vendor:", "default", "") +
            "</font></td><td><font size=3> " +
            System.getProperty("java.vendor") +
            "</font></td></tr>" +

            "<tr><td><font size=3>" +
            NSStrings.get("Java Runtime:", "default", "") +
            "</font> </td><font size=3>" +
            System.getProperty("java.specification.name") + "<br>" +
            System.getProperty("java.specification.vendor") + "<br>" +
            System.getProperty("java.specification.version") +
            "</font></td></tr>" +

            "<tr><td><font size=3>" +
            NSStrings.get("Java VM:", "default", "") +
            "</font></td> <td> <font size=3>" +
            System.getProperty("java.vm.name") + "<br>" +
            System.getProperty("java.vm.version") +
            "</font></td></tr>" +
            "</table>" +
            "</html>");

      javaBox.setBackground(Color.white);

      leftPane.add(aboutBox);
      leftPane.add(javaBox);

      JPanel rightPane = new JPanel();
      rightPane.setLayout(new BoxLayout(rightPane, BoxLayout.PAGE_AXIS));

      // The dbInfoBox field is set here, so the refresh code can update it later.
      dbInfoBox = createTextField(
            "<html><table cellpadding=1><tr><td><font size=3>" +
                  NSStrings.get("Cache length:", "default", "") +
                  "</font></td> <td><font size=3>" + m_conf.getDbTimeInMem() +
                  "</font></td></tr>" +

            "<tr><td><font size=3>" +
            NSStrings.get("Database size:", "default", "") +
            "</font></td> <td><font size=3>" +
            s_dbMax + " " +
            MessageFormat.format(
                  NSStrings.get("({0} % used)", "default", "percent of database used/filled"),
                  s_dbCur
            ) +
            "</font></td></tr>" +

            "<tr><td><font size=3>" +
            NSStrings.get("Number of Exporters:", "default", "") +
            "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</font></td> <td><font size=3>" +
            numExporters + " " +
            MessageFormat.format(
                  NSStrings.get("({0} enabled)", "default", "number of exporters enabled"),
                  Integer.valueOf(numEnabled)
            ) +
            "</font></td></tr>" +
            "</table></font></html>");
      dbInfoBox.setBackground(Color.white);

      JTextPane platformBox = createTextField(
            "<html><table cellpadding=1>" +

                  "<tr><td><font size=3>" +
                  NSStrings.get("Operating system:", "default", "") +
                  "</td><td><font size=3>" + m_conf.getOS() + "</td</tr>" +

                  "<tr><td><font size=3>" +
                  NSStrings.get("Platform architecture:", "default", "") +
                  "&nbsp;&nbsp;</td><td><font size=3>" + m_conf.getPlatform() +
                  " (" + m_conf.getBitCount() + " bit)" +
                  "" + "</td</tr>" +

                  "<tr><td><font size=3>" +
                  NSStrings.get("Server host name:", "default", "") +
                  "</td><td><font size=3>" + m_conf.getNodeName() + "</td</tr>" +

                  "<tr><td><font size=3>" +
                  NSStrings.get("Uptime:", "default", "") +
                  "</td><td><font size=3>" + getUptimeString() + "</td</tr>" +

                  "</table></html>");

      platformBox.setBackground(Color.white);

      // Registry string 3 is used as given; any links in it go through createTextField's hyperlink
      // handler.
      String sText = m_reg.getString(3);

      JTextPane supportBox = createTextField(sText);
      supportBox.setBackground(Color.white);

      rightPane.add(dbInfoBox);
      rightPane.add(platformBox);
      rightPane.add(supportBox);

      textPanel.add(leftPane);
      textPanel.add(rightPane);

      mainPanel.add(topPanel);
      mainPanel.add(textPanel);

      return (mainPanel);
   }

   /**
    * Read-only HTML pane that stays enabled so links can be activated. Only ACTIVATED events are
    * handled, and only when the main window reports it can handle URLs. The link is converted to a
    * URI and passed on; a link that is not a valid URI is dropped.
    */
   private JTextPane createTextField(String text) {
      JTextPane support = new JTextPane();
      support.setEditable(false);
      support.setEnabled(true);
      support.setContentType("text/html");
      support.setText(text);

      support.setBackground(Color.white);

      support.addHyperlinkListener(new HyperlinkListener() {

         public void hyperlinkUpdate(HyperlinkEvent arg0) {
            if (m_reg.getMain() != null && m_reg.getMain().canHandleURL() &&
                  arg0.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
               try {
                  m_reg.getMain().handleURL(arg0.getURL().toURI());
               }
               catch (URISyntaxException e) {
                  // malformed links are ignored
               }
            }
         }

      });
      return (support);
   }

   JLabel dbEstimate = null;

   /**
    * Puts the caller's table panel in a BorderLayout, adds a bottom bar with port fields, the
    * sFlow setup button and the database estimate, and inserts it all as the first tab. Reads help
    * texts from m_reg, so the registry must be set.
    */
   public void addExportersTab(JPanel tab) {
      // A null table adds no tab and leaves the port fields and dbEstimate null.
      if (tab == null)
         return;
      m_exporterPanel = new JPanel();
      m_exporterPanel.setLayout(new BorderLayout());
      m_exporterPanel.add(tab, BorderLayout.CENTER);

      JPanel p = new JPanel();
      p.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();

      c.gridx = 3;
      c.gridy = 1;
      c.anchor = GridBagConstraints.WEST;
      JButton addSFlow = new JButton(NSStrings.get("Add sFlow Exporter", "default", ""));
      addSFlow.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent e) {
            showSFlowExporterPopup();
         }

      });

      addSFlow.setToolTipText(NSStrings.get("Configure an sFlow exporter via SNMP v2", "help", ""));
      p.add(addSFlow, c);
      c.gridx = 4;
      c.gridy = 1;
      p.add(new NSHelpButton(m_reg.getLocale().getHelpMessage(2, ""), "Help"), c);

      c.gridx = 2;
      c.gridy = 0;
      c.anchor = GridBagConstraints.CENTER;
      p.add(new JLabel("            "), c);

      c.gridx = 3;
      c.gridy = 0;
      c.anchor = GridBagConstraints.EAST;
      p.add(new JLabel(NSStrings.get("Database remaining:", "default", "") + " "), c);

      // A fixed 150 by 20 size keeps the bar from shifting as the estimate text changes length.
      dbEstimate = new JLabel("                         ");
      dbEstimate.setText(NSStrings.get("(No exporters selected)", "default", ""));
      // Called from createConfigWindow, this runs before registerExporterList, so m_exportList is
      // null and the call returns at once, leaving the placeholder text until a later refresh.
      updateRateEstimate();
      dbEstimate.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
      dbEstimate.setBackground(Color.WHITE);
      dbEstimate.setOpaque(true);
      dbEstimate.setHorizontalAlignment(JLabel.LEFT);
      Dimension dim = new Dimension(150, 20);
      dbEstimate.setMinimumSize(dim);
      dbEstimate.setMaximumSize(dim);
      dbEstimate.setPreferredSize(dim);
      dbEstimate.setToolTipText(NSStrings.get("Estimated time until database is full", "help", ""));
      c.gridx = 4;
      c.gridwidth = 3;
      c.gridy = 0;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      p.add(dbEstimate, c);

      c.gridx = 8;
      c.gridwidth = 1;
      c.fill = GridBagConstraints.NONE;
      p.add(new NSHelpButton(m_reg.getLocale().getHelpMessage(3, ""), "Help"), c);

      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.EAST;
      p.add(new JLabel(NSStrings.get("NetFlow port:", "default", "")), c);

      // Filled from m_conf here and again by updateConfigValues; updateConfig reads both fields
      // and rejects equal ports.
      netflowPortField = new IntField(m_conf.getNetflowPort(), 0, (short) 6);
      netflowPortField.setToolTipText(
            NSStrings.get("Port the server should listen on for NetFlow", "default", "")
      );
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
      sFlowPortField = new IntField(m_conf.getsFlowPort(), 0, (short) 6);
      sFlowPortField.setToolTipText(
            NSStrings.get("Port the server should listen on for sFlow", "default", "")
      );
      p.add(sFlowPortField, c);

      c.gridx = 2;
      c.gridy = 0;
      p.add(
            new NSHelpButton(
                  "<html>" + MessageFormat.format(
                        NSStrings.get(
                              "The {0} service listens for netflow v1, v5, v7, v9 on this port. 2055 " +
                              "is the default port, but ports 9555 and 9995 are sometimes used.<br>IMFlows " +
                              "listens for sFlow on a separate port.  (default: 6343)<br>You must select " +
                              "different ports for netflow and sFlow.  Please ensure that the selected " +
                              "ports are not firewalled off from any of your exporters.",
                              "default",
                              ""
                        ),
                        m_reg.getString(1)
                  ) + "</html>",
                  "Help"
            ),
            c
      );

      c.gridx = 2;
      c.gridy = 1;
      p.add(
            new NSHelpButton(
                  "<html>" + MessageFormat.format(
                        NSStrings.get(
                              "The {0} service listens for sFlow on this port. 6343 is " +
                              "the default port. <br>IMFlows listens for netflow on a separate port.  " +
                              "(default: 2055) <br>You must select different ports for netflow and" +
                              " sFlow.  Please ensure that the selected ports are not firewalled " +
                              "off from any of your exporters.",
                              "default",
                              ""
                        ),
                        m_reg.getString(1)
                  ) + "</html>",
                  "Help"
            ),
            c
      );

      m_exporterPanel.add(p, BorderLayout.SOUTH);

      m_tabs.insertTab(
            NSStrings.get("Exporters", "default", ""),
            null,
            m_exporterPanel,
            NSStrings.get("View Exporter table and select netflow port", "default", ""),
            0
      );
      // Selects the tab titled About if there is one. createConfigWindow sets its own selection
      // after this call, so from there the requested or first tab wins.
      m_tabs.setSelectedIndex(m_tabs.indexOfTab(NSStrings.get("About", "default", "")));
   }

   NSExporters m_exportList = null;

   /**
    * Links both ways: the list learns this window, and updateRateEstimate and the about counts can
    * then read from the list.
    */
   public void registerExporterList(NSExporters exportList) {
      m_exportList = exportList;
      m_exportList.registerConfigWindow(this);
   }

   public NSExporters getExporterList() {
      return m_exportList;
   }

   /**
    * Sizes are session counts and the rate is flows per hour, so (max − current) / rate is hours.
    * Units step up at 24 hours, 30 days and 12 months, using integer division. Example: max
    * 8000000, 2000000 used, 10000 per hour gives 600 h, then 25 days, shown as ~25 days. A rate of
    * 0 returns the no-exporters text.
    */
   public String dbLeft(long maxSize, long currentSize, long flowRate) {
      if (flowRate == 0)
         return NSStrings.get("no exporters selected", "default", "");

      long time = (maxSize - currentSize) / flowRate;

      // A database at or over its maximum gives zero hours and is reported as full.
      if (time < 0) time = 0;
      String ts = "";

      if (time == 0)
         ts = NSStrings.get("Database is full", "default", "");
      else
         /* If less than 1 day, display # hours... */
         if (time < 24) {
            ts = MessageFormat.format(
                  NSStrings.getPlural(
                        "~{0} hour",
                        "~{0} hours",
                        time,
                        "default",
                        ""
                  ),
                  Long.valueOf(time)
            );
         }
         else {
            time = time / 24;

            /* If less than 1 month, display # days... */
            if (time < 30) {
               ts = MessageFormat.format(
                     NSStrings.getPlural("~{0} day",
                           "~{0} days",
                           time,
                           "default",
                           ""
                     ),
                     Long.valueOf(time)
               );
            }
            else {
               time = time / 30;

               /* If less than 1 year, display # month... */
               if (time < 12) {
                  ts = MessageFormat.format(
                        NSStrings
                              .getPlural(
                                    "~{0} month",
                                    "~{0} months",
                                    time,
                                    "default",
                                    ""
                              ),
                        Long.valueOf(time)
                  );
               }
               else {
                  // A year here is 12 thirty-day months. Example: 2000000 left at 100 per hour
                  // gives 20000 h, 833 days, 27 months, shown as ~2 years.
                  time = time / 12;

                  /* display # year... */
                  ts = MessageFormat.format(
                        NSStrings
                              .getPlural(
                                    "~{0} year",
                                    "~{0} years",
                                    time,
                                    "default",
                                    ""
                              ),
                        Long.valueOf(time)
                  );
               }
            }
         }

      return ts;
   }

   /**
    * The synchronized part covers only the checks and the posting. The work runs later on the
    * event thread, where m_destroyed and m_exportList are checked again. It re-sums m_flowsPerHour
    * from the exporter table, then refreshes the estimate label, the database help table, the
    * exporter counts in the filter manager and drop-down, and both info boxes.
    */
   public synchronized void updateRateEstimate() {
      if (null == this.m_exportList) {
         return;
      }

      if (m_destroyed) return;

      // The Thread object only serves as the Runnable handed to invokeLater; it is never started
      // as a thread.
      SwingUtilities.invokeLater(new Thread() {
         public void run() {
            if (m_destroyed)
               return;
            try {

               if (m_exportList == null)
                  return;
               ExporterTableModel model = m_exportList.getTableModel();

               if (model == null)
                  return;

               int rows = model.getRowCount();
               // The total is rebuilt from zero on every run, so rows removed from the table drop
               // out of the estimate.
               m_flowsPerHour = 0;
               boolean exporters_found = false;

               // sum the flow rates of all enabled exporters
               for (int i = 0; i < rows; i++) {
                  // Column 0 is read as text and compared with true; column 7 must hold an Integer
                  // flow rate. Example: enabled rows of 1200 and 300 give 1500 flows/hr. A row
                  // whose column 7 is not an Integer is logged and still counts as found.
                  if (model.getValueAt(i, 0).toString().equals("true")) {
                     try {
                        m_flowsPerHour += ((Integer) (model.getValueAt(i, 7))).intValue();
                     }
                     catch (ClassCastException cce) {
                        m_reg.getMain().logStack("flowsperhour calculation");
                     }
                     exporters_found = true;
                  }
               }

               // With a zero total, shows Flowrate Zero when enabled exporters exist and No
               // exporters selected otherwise.
               if (dbEstimate != null) {
                  if (m_flowsPerHour != 0) {
                     String timeString = " " + dbLeft(m_conf.getDbMaxSize(), m_conf.getDbCurrentSize(),
                           m_flowsPerHour);
                     dbEstimate.setText(timeString);
                     dbEstimate.setBackground(Color.WHITE);
                  }
                  else {
                     dbEstimate.setBackground(Color.WHITE);

                     if (exporters_found) {
                        dbEstimate.setText(NSStrings.get("(Flowrate Zero)", "default", ""));
                     }
                     else {
                        dbEstimate.setText(NSStrings.get("(No exporters selected)", "default", ""));
                     }
                  }

               }

               // Rebuilt after the sum so the help table's per-size estimates use the new rate.
               dbTableHelp.setText(getDBHelpText(m_conf.getDbCurrentSize()));

               float dbMax = m_conf.getDbMaxSize() * 128;
               float dbCur = m_conf.getDbCurrentSize() * 128;
               String s_dbMax = "";
               if (dbMax / 1000000000 > 1)
                  s_dbMax = (int) (dbMax / 1000000000) + " GB";
               else
                  if (dbMax / 1000000 > 1)
                     s_dbMax = (int) (dbMax / 1000000) + " MB";
                  else
                     s_dbMax = (int) (dbMax / 1000) + " KB";
               String s_dbCur = Integer.toString((int) ((100 * dbCur / dbMax)));

               int numExporters = 0;
               int numEnabled = 0;

               // Counts are pushed to the filter manager and exporter drop-down only when the
               // list, registry and filter manager all exist; otherwise the boxes below show
               // zeros.
               if ((m_exportList != null) && (m_reg != null) && (m_reg.getFilterManager() != null)) {
                  numExporters = m_exportList.getNumExporters();
                  numEnabled = m_exportList.getNumEnabledExporters();

                  if (m_reg.getFilterManager() != null) {
                     m_reg.getFilterManager().setNumExporters(
                           numExporters
                     );
                  }
                  
                  if (m_reg.getExporterDropDown() != null) {
                     m_reg.getExporterDropDown().updateNumExporters(
                           numExporters
                     );
                  }
               } // m_reg check
                  

               if (dbInfoBox != null) {
                  dbInfoBox.setText(
                        new StringBuilder()
                              .append("<html><table cellpadding=1><tr><td><font size=2>")
                              .append(NSStrings.get("Cache length:", "default", ""))
                              .append("</font></td> <td><font size=2>")
                              .append(m_conf.getDbTimeInMem())
                              .append("</font></td></tr>")

                              .append("<tr><td><font size=2>")
                              .append(NSStrings.get("Database size:", "default", ""))
                              .append("</font></td> <td><font size=2>")
                              .append(s_dbMax)
                              .append(" ")
                              .append(MessageFormat.format(NSStrings.get("({0} % used)", "default", ""), s_dbCur))
                              .append("</font></td></tr>")

                              .append("<tr><td><font size=2>")
                              .append(NSStrings.get("Number of Exporters:", "default", ""))
                              .append("&nbsp;</font></td> <td><font size=2>")
                              .append(numExporters)
                              .append(" ")
                              .append(MessageFormat.format(NSStrings.get("({0} enabled)", "default", ""), Integer.valueOf(numEnabled)))
                              .append(" </font></td></tr>")
                              .append("</table></font></html>")
                              .toString()
                  );
               }

               if (floating_dbInfoBox != null) {
                  floating_dbInfoBox.setText(
                        new StringBuilder()
                              .append("<html><table cellpadding=1><tr><td><font size=2>")
                              .append(NSStrings.get("Cache length:", "default", ""))
                              .append("</font></td> <td><font size=2>")
                              .append(m_conf.getDbTimeInMem())
                              .append("</font></td></tr>")

                              .append("<tr><td><font size=2>")
                              .append(NSStrings.get("Database size:", "default", ""))
                              .append("</font></td> <td><font size=2>")
                              .append(s_dbMax)
                              .append(" ")
                              .append(MessageFormat.format(NSStrings.get("({0} % used)", "default", ""), s_dbCur))
                              .append("</font></td></tr>")

                              .append("<tr><td><font size=2>")
                              .append(NSStrings.get("Number of Exporters:", "default", ""))
                              .append("&nbsp;</font></td> <td><font size=2>")
                              .append(numExporters)
                              .append(" ")
                              .append(MessageFormat.format(NSStrings.get("({0} enabled)", "default", ""), Integer.valueOf(numEnabled)))
                              .append(" </font></td></tr>")
                              .append("</table></font></html>").toString()
                  );
               }
            }
            catch (NullPointerException npe) {
               // Exceptions inside the queued refresh are logged through the main window instead
               // of propagating to the event thread.
               m_reg.getMain().logStack("updateRateEstimateNPE");
            }
            catch (Exception e) {
               m_reg.getMain().logStack("updateRateEstimate");
            }
         }
      });
   }

   /**
    * HTML table of the five preset sizes with session capacity, disk size and a dbLeft estimate
    * against currentSize at m_flowsPerHour. While the rate is 0, every estimate reads no exporters
    * selected. Called when the panel is built and after each rate refresh.
    */
   private String getDBHelpText(long currentSize) {
      return "<html>" + NSStrings.get("You can change the size of the current database.", "default", "") + "<br>"
            + NSStrings.get("Available sizes are: ", "default", "") + "<br> <table border='1'><tr><td>"
            + NSStrings.get("Size", "default", "")
            + "</td><td>"
            + NSStrings.get("# Session records", "default", "")
            + "</td><td>"
            + NSStrings.get("Size on disk", "default", "")
            + "</td><td>"
            + NSStrings.get("Estimated life at current flow rate", "default", "")
            + "<br>("
            + m_flowsPerHour
            + "flows/hr)</td></tr>"
            + "<tr><td>"
            + NSStrings.get("tiny", "default", "database size")
            + "</td><td>"
            + MessageFormat.format("{0}", Integer.valueOf(3000))
            + " </td><td> ~400 KB</td><td>"
            + dbLeft(3000, currentSize, m_flowsPerHour)
            + "</td></tr>"

            + "<br>"
            + NSStrings.get("small", "default", "database size")
            + "</td><td> "
            + NSStrings.get("~8 million", "default", "")
            + "</td><td> ~1000 MB</td><td>"
            + dbLeft(8000000, currentSize, m_flowsPerHour)
            + "</td></tr>"

            + "<br>"
            + NSStrings.get("medium", "default", "database size")
            + "</td><td>"
            + NSStrings.get("80 million", "default", "")
            + "</td><td> ~10 GB</td><td>"
            + dbLeft(80000000, currentSize, m_flowsPerHour)
            + "</td></tr>"

            + "<br>"
            + NSStrings.get("large", "default", "database size")
            + "</td><td>"
            + "800 million"
            + " </td><td> ~100 GB</td><td>"
            + dbLeft(800000000, currentSize, m_flowsPerHour)
            + "</td></tr>"

            + "<br>"
            + NSStrings.get("very large", "default", "database size")
            + "</td><td>"
            + NSStrings.get("2 billion", "default", "")
            + "</td><td> ~256 GB</td><td>"
            + dbLeft(2000000000, currentSize, m_flowsPerHour)
            + "</td></tr>"

            + "</table>"
            + "<br>"
            + NSStrings.get("Resizing a database is a gradual process.  " +
                  "Growing a database simply allocates more space for session " +
                  "records, while shrinking a database takes longer, as records " +
                  "are cropped over time, and the database may continue to grow before " +
                  "it shrinks.", "help", "")
            + "<br>"
            + NSStrings.get("In particular, this means that if you select a " +
                  "larger database size, even for a few minutes, it will need to " +
                  "grow to its full size before it can shrink again. If you are not " +
                  "sure whether your disk can hold the larger size, do not increase it.", "help", "")

            + "</html>";
   }

   /**
    * Clears the two builders and fills them with the caption and value for the license panel.
    * Returns true only when a maintenance license (types 4 to 7) has run out, which
    * updateConfigValues shows in red. Type 1 is treated as a demo and counted in minutes from the
    * expiration time; other types use the day count. Also stores the day count in daysLeft.
    */
   public synchronized boolean getLicenseDayTexts(StringBuilder daysText, StringBuilder daysValue) {

      boolean warn = false;
      daysLeft = Integer.toString(m_conf.getDaysLeft());
      Calendar cal = new GregorianCalendar();
      cal.setTime(new Date());
      cal.add(Calendar.DATE, m_conf.getDaysLeft());

      daysText.setLength(0);
      if (m_conf.getLicenseTypeInt() > 3)
         daysText.append(NSStrings.get("License is maintained through:", "default", ""));
      else
         if (m_conf.getLicenseTypeInt() == 1)
            daysText.append(NSStrings.get("Demo license expires in ", "default", ""));
         else
            daysText.append(NSStrings.get("License operates through:", "default", ""));

      /* get the remaining time as a millisecond value now */
      long expTimeLong = m_conf.getExpirationLong();
      Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      now.setTime(new Date());
      long nowMil = now.getTimeInMillis();
      // The expiration value is in seconds, hence × 1000 before subtracting the current epoch
      // milliseconds. Example: expiry 90 s ago gives −90000 ms, which divides to −1 minute and
      // prints as 1 minutes ago.
      long diffTime = (expTimeLong * 1000) - nowMil;

      daysValue.setLength(0);
      // Demo licenses always show minutes; the caption switches to the expired wording when the
      // remainder is negative.
      if (m_conf.getLicenseTypeInt() == 1) {
         if (diffTime < 0) {
            daysText.delete(0, daysText.length()).append(NSStrings.get("Demo license has expired:", "default", ""));

            long numMin = diffTime / (1000 * 60);
            daysValue.append(" ")
                  .append(Long.toString(-1 * numMin))
                  .append(" minutes ago");
         }
         else {
            long numMin = diffTime / (1000 * 60);
            daysValue.append(" ")
                  .append(Long.toString(numMin))
                  .append(" minutes");
         }
      }
      else {
         /* for maintenance or 'license' types of days remaining */
         if (m_conf.getDaysLeft() == 0) {
            // A day count of 0 means the license or maintenance period has ended; the exact date
            // comes from the expiration date, and diffTime decides between Today and days ago.
            Date exp = m_conf.getExpirationDate();
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern("dd MMM yyyy");

            // Types 4 to 7 are treated as maintenance: the message names updates and sets the
            // warning flag. Other types say the license to use has expired.
            if ((m_conf.getLicenseTypeInt() > 3) &&
                  (m_conf.getLicenseTypeInt() <= 7)) {
               daysText.delete(0, daysText.length())
                     .append(NSStrings.get("Your license to receive updates has expired as of:", "error", ""));

               warn = true;
               // A positive remainder on day 0 means the expiry moment is still ahead today.
               if (diffTime > 0) {
                  daysValue.append(" ").append(sdf.format(exp)).append(" ").append(
                        NSStrings.get(
                              "(Today)",
                              "default",
                              ""
                        )
                  );
               }
               else {
                  // Whole days since expiry, truncated: 36 hours gives 1 and prints Yesterday; 10
                  // hours gives 0.
                  long daysAgo = (diffTime * -1) / (24 * 60 * 60 * 1000);

                  if (daysAgo == 1)
                     daysValue.append(" ").append(sdf.format(exp)).append(" ").append(
                           NSStrings.get(
                                 "(Yesterday)",
                                 "default",
                                 ""
                           )
                     );
                  else
                     daysValue.append(" ").append(sdf.format(exp)).append(" (").append(Long.toString(daysAgo))
                           .append(" days ago)");
               }
            }
            else {
               daysText.delete(0, daysText.length())
                     .append(NSStrings.get("Your license to use this product has expired as of:", "default", ""));
               if (diffTime > 0) {
                  daysValue.append(" ").append(sdf.format(exp)).append(" ").append(
                        NSStrings.get(
                              "(Today)",
                              "default",
                              ""
                        )
                  );
               }
               else {
                  long daysAgo = (diffTime * -1) / (24 * 60 * 60 * 1000);

                  if (daysAgo == 1)
                     daysValue.append(" ").append(sdf.format(exp)).append(" ").append(
                           NSStrings.get(
                                 "(Yesterday)",
                                 "default",
                                 ""
                           )
                     );
                  else
                     daysValue.append(" ").append(sdf.format(exp)).append(" (").append(Long.toString(daysAgo))
                           .append(" days ago)");
               }
            }
         }
         else
            if (m_conf.getDaysLeft() == 1)
               daysValue.append(" ")
                     .append(calculateEndDate(m_conf.getDaysLeft()))
                     .append(" (")
                     .append(daysLeft)
                     .append(" day)");
            else
               if (m_conf.getDaysLeft() == -1)
                  daysValue.append(" ").append(calculateEndDate(m_conf.getDaysLeft())).append(" (").append(
                        Long.toString(-1 * m_conf.getDaysLeft())
                  ).append(" day ago)");
               else
                  daysValue.append(" ")
                        .append(calculateEndDate(m_conf.getDaysLeft()))
                        .append(" (")
                        .append(daysLeft)
                        .append(" days)");

      }

      return (warn);
   }

   /**
    * Queues a refresh of every widget from m_conf on the event thread and returns at once. With
    * exportersOnly true, the appearance, performance, database, registered-name and license-type
    * widgets are left alone. Afterwards it queues updateRateEstimate and repaints.
    */
   public synchronized void updateConfigValues(final boolean exportersOnly) {
      final JComponent myself = this;
      final boolean onlyRenderExporters = exportersOnly;
      if (m_destroyed) return;

      // Posted with invokeLater below; the Thread type is only used as a Runnable.
      Runnable r = new Thread() {
         public void run() {
            if (m_destroyed)
               return;
            // An exception anywhere in this block stops the remaining updates without a message or
            // log entry.
            try {
               if (!onlyRenderExporters) {

                  // Configuration values are 1-based, so subtracting 1 gives the combo index that
                  // updateConfig turns back into the same value.
                  portColor.setSelectedIndex(m_conf.getPortColor() - 1);
                  portColor.repaint();

                  hostColor.setSelectedIndex(m_conf.getHostColor() - 1);
                  hostColor.repaint();

                  // Example: 4 threads shows the slider at 4; 8 threads stores 8 in oldNumQThreads
                  // and shows the override button instead.
                  if (m_conf.getNumQThreads() <= 6) {
                     numQThreads.setValue(m_conf.getNumQThreads());
                     showThreadSlider();
                     numQThreads.repaint();
                  }
                  else {
                     oldNumQThreads = m_conf.getNumQThreads();
                     hideThreadSlider();
                  }

                  // Runs before the cache slider is set so its label colours match the server's
                  // bit count.
                  setBitCount(m_conf.getBitCount());

                  // setCacheSize returns false when the session count has no position; the raw
                  // count is then kept for the help text and the slider stays hidden.
                  if (setCacheSize(m_conf.getMemCacheSize()))
                     showCacheSlider();
                  else {
                     oldCacheSize = m_conf.getMemCacheSize();
                     hideCacheSlider();
                  }
                  cacheSize.repaint();

                  if (setStorageInterval(m_conf.getStorageInterval()))
                     showStorageSlider();
                  else {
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

                  // Sizes above 5 select a (custom) entry, which is added only once because the
                  // item count is checked first.
                  if (m_conf.getDbSize() > 5) {
                     int count = dbSize.getItemCount();
                     if (count <= 5) {
                        dbSize.addItem("(custom)");
                     }

                     dbSize.setSelectedIndex(dbSize.getItemCount() - 1);
                  }
                  else {
                     dbSize.setSelectedIndex(m_conf.getDbSize() - 1);
                  }
                  dbSize.repaint();

                  registeredTo = m_conf.getUserName();

                  regName.setText(" " + registeredTo);
                  // A user name of demo gets the evaluation tooltip; any other name clears it.
                  if (registeredTo.equals("demo"))
                     regName.setToolTipText(NSStrings.get(
                           "Without a valid serial number, the evaluation " +
                           "period for this software lasts 1 hour.",
                           "default",
                           ""
                     ));
                  else
                     regName.setToolTipText(null);

                  // Fills the key popup's name field only while it is empty, so text the user
                  // typed is not overwritten.
                  if ((userName != null) && (userName.getText().equalsIgnoreCase(""))) {
                     userName.setText("" + registeredTo);
                  }

                  regName.setForeground(Color.BLACK);

                  licenseType = m_conf.getLicenseType();
                  licenseIs.setText(" " + licenseType);
               }

               exporters = Integer.toString(m_conf.getMaxExporters());

               maxExportersText.setText("<html>" + NSStrings.get("License allows up to:", "default", "") + "</html>");

               maxExportersValue
                     .setText(MessageFormat.format(NSStrings.getPlural(
                           "{0} exporter",
                           "{0} exporters",
                           m_conf.getMaxExporters(),
                           "default",
                           ""
                     ), Integer.valueOf(m_conf.getMaxExporters())));

               // 65535 is treated as no sunset date, here and as None in getCopyText, so both
               // sunset labels are blanked and hidden.
               if (m_conf.getSunsetDays() == 65535) {
                  sunsetDaysText.setText(" ");
                  sunsetDaysText.setVisible(false);
                  sunsetDaysValue.setText(" ");
                  sunsetDaysValue.setVisible(false);
               }
               else {
                  sunSet = Integer.toString(m_conf.getSunsetDays());

                  sunsetDaysText.setText("<html>" + NSStrings.get("Sunset date:", "default", "") + "</html>");
                  sunsetDaysText.setVisible(true);

                  // 0 means the sunset date has passed; ±1 use singular wording; other values
                  // below 1 count days ago; the rest count days ahead, each with the date from
                  // calculateEndDate.
                  if (m_conf.getSunsetDays() == 0) {
                     sunsetDaysText.setText("<html>" + NSStrings.get("The sunset date has passed.", "default", "") + "</html>");
                     sunsetDaysValue.setText(" ");
                  }
                  else
                     if (m_conf.getSunsetDays() == 1) {
                        sunsetDaysValue.setText(" " +
                              calculateEndDate(m_conf.getSunsetDays()) +
                              " (" + sunSet + " day)");
                     }
                     else
                        if (m_conf.getSunsetDays() == -1) {
                           sunsetDaysValue
                                 .setText(" " + calculateEndDate(m_conf.getSunsetDays()) + " ("
                                       + (-1 * m_conf.getSunsetDays()) + " day ago)");

                        }
                        else
                           if (m_conf.getSunsetDays() < 1) {
                              sunsetDaysValue
                                    .setText(" " + calculateEndDate(m_conf.getSunsetDays()) + " ("
                                          + (-1 * m_conf.getSunsetDays()) + " days ago)");
                           }
                           else {
                              sunsetDaysValue.setText(" " +
                                    calculateEndDate(m_conf.getSunsetDays()) +
                                    " (" + sunSet + " days)");
                           }

                  sunsetDaysValue.setVisible(true);
               }

               final StringBuilder daysText = new StringBuilder(64);
               final StringBuilder daysValue = new StringBuilder(64);
               // A true result from getLicenseDayTexts, meaning maintenance has run out, colours
               // the caption red.
               if (getLicenseDayTexts(daysText, daysValue))
                  licenseDaysText.setText("<html><font color=red>" + daysText.toString() + " </font></html>");
               else
                  licenseDaysText.setText("<html>" + daysText.toString() + "</html>");

               licenseDaysValue.setText(daysValue.toString());

               String buildNum = getBuildNumber();
               if (buildNum == null || buildNum.equalsIgnoreCase("(Build 0000.0)"))
                  buildNum = "";

               // Refreshes the registered about window, if any, together with this panel.
               refreshAboutWin();

               // Same size and percentage calculation as in createNewAboutPanel: 128 bytes per
               // session and decimal units.
               float dbMax = m_conf.getDbMaxSize() * 128;
               float dbCur = m_conf.getDbCurrentSize() * 128;
               String s_dbMax = "";
               if (dbMax / 1000000000 > 1)
                  s_dbMax = (int) (dbMax / 1000000000) + " GB";
               else
                  if (dbMax / 1000000 > 1)
                     s_dbMax = (int) (dbMax / 1000000) + " MB";
                  else
                     s_dbMax = (int) (dbMax / 1000) + " KB";
               String s_dbCur = Integer.toString((int) ((100 * dbCur / dbMax)));

               int numExporters = 0;
               int numEnabled = 0;

               if (m_exportList != null) {
                  numExporters = m_exportList.getNumExporters();
                  numEnabled = m_exportList.getNumEnabledExporters();
               }
               if (dbInfoBox != null) {
                  dbInfoBox.setText(
                        new StringBuilder()
                              .append("<html><table cellpadding=1><tr><td><font size=2>")
                              .append(NSStrings.get("Cache length:", "default", ""))
                              .append("</font></td> <td><font size=2>")
                              .append(m_conf.getDbTimeInMem())
                              .append("</font></td></tr>")
                              .append("<tr><td><font size=2>")
                              .append(NSStrings.get("Database size:", "default", ""))
                              .append("</font></td> <td><font size=2>")
                              .append(s_dbMax)
                              .append(" ")
                              .append(
                                    MessageFormat.format(
                                          NSStrings.get("({0} % used)", "default", ""),
                                          s_dbCur
                                    )
                              )
                              .append("</font></td></tr>")
                              .append("<tr><td><font size=2>")
                              .append(NSStrings.get("Number of Exporters:", "default", ""))
                              .append("&nbsp;</font></td> <td><font size=2>")
                              .append(numExporters)
                              .append(" ")
                              .append(
                                    MessageFormat.format(
                                          NSStrings.get("({0} enabled)", "default", ""),
                                          Integer.valueOf(numEnabled)
                                    )
                              )
                              .append(" </font></td></tr>")
                              .append("</table></font></html>")
                              .toString()
                  );
               }
               if (floating_dbInfoBox != null) {
                  floating_dbInfoBox.setText(
                        new StringBuilder()
                              .append("<html><table cellpadding=1><tr><td><font size=2>")
                              .append(NSStrings.get("Cache length:", "default", ""))
                              .append("</font></td> <td><font size=2>")
                              .append(m_conf.getDbTimeInMem())
                              .append("</font></td></tr>")
                              .append("<tr><td><font size=2>")
                              .append(NSStrings.get("Database size:", "default", ""))
                              .append("</font></td> <td><font size=2>")
                              .append(s_dbMax)
                              .append(" ")
                              .append(
                                    MessageFormat.format(
                                          NSStrings.get("({0} % used)", "default", ""),
                                          s_dbCur
                                    )
                              )
                              .append("</font></td></tr>")
                              .append("<tr><td><font size=2>")
                              .append(NSStrings.get("Number of Exporters:", "default", ""))
                              .append("&nbsp;</font></td> <td><font size=2>")
                              .append(numExporters)
                              .append(" ")
                              .append(
                                    MessageFormat.format(
                                          NSStrings.get("({0} enabled)", "default", ""),
                                          Integer.valueOf(numEnabled)
                                    )
                              )
                              .append(" </font></td></tr>")
                              .append("</table></font></html>")
                              .toString()
                  );
               }

               // Rebuilds the text the database information button shows, with maximum and current
               // session counts and the time span from m_conf.
               m_dbInfoString =
                     "<html>" + NSStrings.get("The database used by the server can be " +
                           "resized, or a new database path can be provided to " +
                           "start a new database.  Both options <i>require</i> " +
                           "the service to be restarted.", "help", ""
                     )
                           + "<br>" + NSStrings.get("Decreasing the size of an existing " +
                                 "database will result in loss of data over time, and is " +
                                 "not recommended.", "help", ""
                           )
                           + "<br>"
                           + MessageFormat.format(NSStrings.get("Database holds a maximum of <b>{0}</b> sessions",
                                 "help",
                                 ""
                           ),
                                 Long.valueOf(m_conf.getDbMaxSize())
                           )
                           + "<br>"
                           + MessageFormat.format(NSStrings.get("Database currently holds <b>{0}</b> sessions ", "help", ""),
                                 Long.valueOf(m_conf.getDbCurrentSize())
                           )
                           + "<br>"
                           + MessageFormat.format(
                                 NSStrings.get("Database spans <b>{0}</b>", "help", ""),
                                 m_conf.getDbTimeSpan()
                           ) + "</html>";
               // Posted from inside this runnable, so the rate estimate runs after this refresh on
               // the event thread.
               updateRateEstimate();
               myself.invalidate();
               myself.repaint();
            }
            catch (Exception e) {
            }
         }
      };
      SwingUtilities.invokeLater(r);
   }

   /**
    * OK sends the changes and then always hides the dialog, including when updateConfig stopped at
    * the port clash dialog.
    */
   private JButton getSubmitButton() {
      JButton OKbutton = new JButton(NSStrings.get("OK", "default", ""));
      OKbutton.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent arg0) {
            updateConfig();
            closeWindow();
         }

      });
      return OKbutton;
   }

   /**
    * Cancel only hides the dialog; the edited widget values stay until the next updateConfigValues
    * overwrites them.
    */
   private JButton getCancelButton() {

      JButton cancelButton = new JButton(NSStrings.get("Cancel", "default", ""));
      cancelButton.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent arg0) {
            closeWindow();
         }

      });
      return cancelButton;
   }

   /**
    * Sends the current colours together with the key and the name as typed. updateRegKey sends 0
    * for both colours and a sanitised name instead.
    */
   public void updateSerialNumber() {
      m_reg.getSessionComm().sendSetConfig1(
            m_conf.getPortColor(),
            m_conf.getHostColor(),
            regKey.getText(),
            userName.getText()
      );
   }

   /**
    * The name passes through StringRoutines.Sanitize before sending, the same treatment
    * pasteNameAndSerial gives pasted names.
    */
   private void updateRegKey() {
      String rk = regKey.getText();
      String un = StringRoutines.Sanitize(userName.getText());

      m_reg.getSessionComm().sendSetConfig1(0, 0, rk, un);
   }

   /**
    * Builds a Configuration from the widgets, turning combo indices into 1-based values and the
    * cache slider into session counts. Example: cache slider at 4 gives a memory cache of 2097152
    * sessions and a table size of 104857. Equal ports stop it before anything is sent; otherwise
    * the diff decides which messages go out.
    */
   private void updateConfig() {
      Configuration currentConfig = new Configuration(
            portColor.getSelectedIndex() + 1,
            hostColor.getSelectedIndex() + 1,
            dbPath.getText(),
            dbSize.getSelectedIndex() + 1,
            getSessionCacheSize(),
            numQThreads.getValue(),
            getSessionTableSize(),
            getStorageInterval(),
            netflowPortField.getValue(),
            sFlowPortField.getValue(),
            "",
            ""
      );

      // NetFlow and sFlow need different ports. On a clash, both fields are reset to the server's
      // values and nothing is sent.
      if (currentConfig.getsFlowPort() == currentConfig.getNetflowPort()) {
         JOptionPane.showOptionDialog(
               null,
               NSStrings.get("The sFlow and Netflow ports cannot be the same.", "error", ""),
               NSStrings.get("Port Selection Error", "error", ""),
               JOptionPane.OK_CANCEL_OPTION,
               JOptionPane.ERROR_MESSAGE,
               null,
               null,
               null
         );
         netflowPortField.setValue(m_conf.getNetflowPort());
         sFlowPortField.setValue(m_conf.getsFlowPort());
         return;
      }

      // Colours travel in the first message and everything else in the second; each is sent only
      // when diffConfiguration set its flag.
      Configuration d = diffConfiguration(currentConfig, m_conf);
      if (d.sendConfig1)
         m_reg.getSessionComm().sendSetConfig1(d.getPortColor(), d.getHostColor(), "", "");
      // Ports, interval and size are cast to short, keeping the low 16 bits: a port of 40000
      // travels as −25536.
      if (d.sendConfig2)
         m_reg.getSessionComm().sendSetConfig2(
               d.getNumQThreads(),
               (short) d.getNetflowPort(),
               (short) d.getsFlowPort(),
               d.getConnTrackSize(),
               d.getMemCacheSize(),
               (short) d.getStorageInterval(),
               (short) d.getDbSize(),
               d.getDbPath(),
               d.getDebugLevel()
         );

   }

   /**
    * Returns a Configuration that holds only changes. Colours are always copied, so a change to
    * either sends both. Other fields are 0 or empty when unchanged or when their slider is hidden,
    * and sendConfig1 and sendConfig2 mark which messages are needed.
    */
   private Configuration diffConfiguration(Configuration new_conf, Configuration old_conf) {
      Configuration c = new Configuration();

      c.setPortColor(new_conf.getPortColor());
      if (new_conf.getPortColor() != old_conf.getPortColor())
         c.sendConfig1 = true;

      c.setHostColor(new_conf.getHostColor());
      if (new_conf.getHostColor() != old_conf.getHostColor())
         c.sendConfig1 = true;

      // An unchanged path becomes the empty string, so a non-empty path alone marks the second
      // message as needed.
      c.setDbPath(new_conf.getDbPath().equals(old_conf.getDbPath()) ? "" : new_conf.getDbPath());
      if (!c.getDbPath().equals(""))
         c.sendConfig2 = true;

      // Only sizes 1 to 5 can be sent. The custom entry yields 6 here and becomes 0, and an
      // unchanged size also becomes 0.
      if (new_conf.getDbSize() <= 5 && new_conf.getDbSize() != 0)
         c.setDbSize(new_conf.getDbSize() == old_conf.getDbSize() ? 0 : new_conf.getDbSize());
      else
         c.setDbSize(0);
      if (c.getDbSize() > 0)
         c.sendConfig2 = true;

      if (cacheSize.isVisible()) {
         // Cache counts within 1 percent count as unchanged. Example: old 2097152, new 2100000
         // differ by about 0.14 percent, so 0 is sent.
         c.setMemCacheSize(withinPercent(new_conf.getMemCacheSize(), old_conf.getMemCacheSize(), 1) ? 0 : new_conf
               .getMemCacheSize());
         if (c.getMemCacheSize() > 0)
            c.sendConfig2 = true;
         // The table size is set when it differs but does not set sendConfig2 itself, so it
         // travels only with another change.
         c.setConnTrackSize(new_conf.getConnTrackSize() == old_conf.getConnTrackSize() ? 0 : new_conf.getConnTrackSize());
      }
      else
         c.setMemCacheSize(0);

      if (numQThreads.isVisible()) {
         c.setNumQThreads(new_conf.getNumQThreads() == old_conf.getNumQThreads() ? 0 : new_conf.getNumQThreads());
         if (c.getNumQThreads() > 0)
            c.sendConfig2 = true;

      }
      else
         c.setNumQThreads(0);

      if (storageInterval.isVisible()) {
         c.setStorageInterval(new_conf.getStorageInterval() == old_conf.getStorageInterval() ? 0 : new_conf
               .getStorageInterval());
         if (c.getStorageInterval() > 0)
            c.sendConfig2 = true;
      }
      else
         c.setStorageInterval(0);

      // Ports follow the same rule: 0 when equal to the stored port, the new port otherwise.
      c.setNetflowPort(new_conf.getNetflowPort() == old_conf.getNetflowPort() ? 0 : new_conf.getNetflowPort());
      if (c.getNetflowPort() > 0)
         c.sendConfig2 = true;

      c.setsFlowPort(new_conf.getsFlowPort() == old_conf.getsFlowPort() ? 0 : new_conf.getsFlowPort());
      if (c.getsFlowPort() > 0)
         c.sendConfig2 = true;

      return c;
   }

   /**
    * Finds the jar holding this class from its resource URL, reads Implementation-Version from the
    * manifest and wraps it in parentheses, with the first lowercase word build replaced by its
    * localized form. Returns an empty string when the class is not loaded from a jar or any step
    * fails.
    */
   private String getBuildNumber() {
      String build = "";
      try {
         String path = getClass().getResource(getClass().getSimpleName() + ".class").toString();
         // A jar URL has the form jar:file:/dir/app.jar!/path/Class.class. Index 9 skips jar:file:
         // and the exclamation mark ends the jar path. Outside a jar, indexOf gives −1 and
         // substring throws, which is caught below.
         path = new String(path.substring(9, path.indexOf("!")));
         // Going through URI decodes escapes such as %20 into the real file path.
         File jarfile = new File(new URI(path).getPath());
         try (JarFile j = new JarFile(jarfile)) {
            Manifest m = j.getManifest();
            Attributes attr = m.getMainAttributes();
            String b = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            build = b.replaceFirst("build", NSStrings.get("Build", "default", "") + " ");
         }
         catch (IOException ioe) {
            return build;
         }

      }
      catch (Exception e) {
         return build;
      }
      return "(" + build + ")";
   }

   /**
    * Same jar lookup as getBuildNumber, reading the Build-Date manifest attribute. Returns an
    * empty string on failure and null when the attribute is absent.
    */
   private String getBuildDate() {
      String date = "";
      try {
         String path = getClass().getResource(getClass().getSimpleName() + ".class").toString();
         path = new String(path.substring(9, path.indexOf("!")));
         File jarfile = new File(new URI(path).getPath());
         try (JarFile j = new JarFile(jarfile)) {
            Manifest m = j.getManifest();
            Attributes attr = m.getMainAttributes();
            date = attr.getValue("Build-Date");
         }
         catch (IOException ioe) {
            return "";
         }

      }
      catch (Exception e) {
         return "";
      }
      return date;
   }

   /**
    * Decimal units, truncated: 1.5e9 bytes gives 1 GB and 999999999 gives 999 MB. Exactly 1e9 is
    * not above 1 GB and gives 1000 MB.
    */
   private String getBytes(float bytes) {
      String byteString = "";
      if (bytes / 1000000000 > 1)
         byteString = (int) (bytes / 1000000000) + " GB";
      else
         if (bytes / 1000000 > 1)
            byteString = (int) (bytes / 1000000) + " MB";
         else
            byteString = (int) (bytes / 1000) + " KB";
      return byteString;
   }

   /**
    * Builds a plain-text, tab-separated report of client, server, database and Java details. The
    * refresh it queues first runs later on the event thread, so the report reads m_conf directly;
    * only the storage interval comes from the slider state.
    */
   private String getCopyText() {

      updateConfigValues(false);

      if (m_conf == null)
         return "NULL configuration object, unable to collect Copy to Clipboard text.";

      float dbMax = (m_conf.getDbMaxSize() * 128);
      String s_dbMax = getBytes(dbMax);
      float dbCur = m_conf.getDbCurrentSize() * 128;

      // Percent used, truncated to an integer; the same calculation as the about panel.
      String s_dbCur = Integer.toString((int) ((100 * dbCur / dbMax)));

      String copy =
            "About "
                  + m_reg.getString(1)
                  + ":\n";

      copy = copy.concat(m_reg.getString(1)
            + " version:\t" + NSVersion.getVersion() +
            " " + getBuildNumber() + "\n");
      copy = copy.concat(m_reg.getString(1)
            + " build date:\t" + getBuildDate() + "\n");

      copy = copy.concat("Uptime:\t" + getUptimeString() + "\n");

      copy = copy.concat("Registered to:\t" + m_conf.getUserName() + "\n");
      copy = copy.concat("License Type: \t" + m_conf.getLicenseType() +
            " (number: " + m_conf.getLicenseTypeInt() + ")\n");

      // License types below 4 report a license end date and types 4 and up a maintenance end date,
      // matching the captions in getLicenseDayTexts.
      copy = copy.concat((m_conf.getLicenseTypeInt() < 4 ?
            "License End Date:\t" : "Maintenance End Date:\t") +
            (calculateEndDate(m_conf.getDaysLeft()) + "\n"));

      copy = copy.concat("Sunset Date:\t" +
                  (m_conf.getSunsetDays() == 65535 ? "None" :
                        calculateEndDate(m_conf.getSunsetDays())) + "\n");
      copy = copy.concat("Licensed number of exporters:\t" + m_conf.getMaxExporters() + "\n");

      copy = copy.concat("\nAbout the " + m_reg.getString(1) + " Server:\n");

      copy = copy.concat(m_reg.getString(1)
            + " Server build:\t" + m_conf.getFormattedBuildNumber() + "\n");
      copy = copy.concat("Server platform:\t" + m_conf.getPlatform() + "   (" + m_conf.getBitCount()
            + " bit)\n");
      copy = copy.concat("Server operating system:\t" + m_conf.getOS() + "\n");
      copy = copy.concat("Server node name:\t" + m_conf.getNodeName() + "\n");

      copy = copy.concat("Listening for Netflow on port:\t" + m_conf.getNetflowPort() + "\n");
      copy = copy.concat("Listening for sFlow on port:\t" + m_conf.getsFlowPort() + "\n");

      Vector<String> ipList = m_conf.getIPList();
      int select = m_conf.getServerSelection();
      if (ipList != null && ipList.size() > 0) {
         copy = copy.concat("Known IP addresses for server:\n");

         // The server selection is 1-based, so entry i is marked default when i + 1 equals it.
         for (int i = 0; i < ipList.size(); i++)
            copy = copy.concat("\t\t" +
                  ipList.elementAt(i) +
                  ((i + 1 == select) ? " (Default)" : "") + "\n");
      }
      // Counts of −1 in the report mean no exporter list is registered.
      int numExporters = -1;
      int numEnabled = -1;

      if (m_exportList != null) {
         numExporters = m_exportList.getNumExporters();
         numEnabled = m_exportList.getNumEnabledExporters();
      } else copy = copy.concat("[Unable to retrieve exporter list]\n");

      copy = copy.concat("Number of exporters:\t" + numExporters + " (" + numEnabled + " active)\n");

      copy = copy.concat("\nAbout the " + m_reg.getString(1) + " DataBase:\n");
      copy = copy.concat("Total flow rate:\t" + m_flowsPerHour + " flows/hr\n");
      copy = copy.concat("Database size:\t" + s_dbMax + " (up to " + m_conf.getDbMaxSize() + " sessions)\n");
      copy = copy.concat("Database current sessions:\t" + m_conf.getDbCurrentSize() + "(" + m_conf.getDbTimeSpan()
            + ", " + s_dbCur + "%)\n");
      copy = copy.concat("Cache spans:\t" + m_conf.getDbTimeInMem() + "\n");
      // Memory cache plus tracking table, in sessions, at 256 bytes each. Example: 2097152 +
      // 104857 sessions is 563714304 bytes, reported as 563 MB.
      final long cache = (m_conf.getConnTrackSize() + m_conf.getMemCacheSize());
      copy = copy.concat("Cache size:\t" + cache + " sessions (" + getBytes(cache * 256.0f) + ")\n");
      copy = copy.concat("Database path:\t" + m_conf.getDbPath() + "\n");
      copy = copy.concat("Storage interval:\t" + getStorageInterval() + " s\n");
      copy = copy.concat("Server threads:\t" + m_conf.getNumQThreads() + "\n");

      copy = copy.concat("\nAbout the client Java install:\n");
      copy = copy.concat("Java Version:\t" + System.getProperty("java.version") + "\n");
      copy = copy.concat("Java Vendor:\t" + System.getProperty("java.vendor") + "\n");
      copy =
            copy.concat("Java Runtime:\t"
                  + System.getProperty("java.specification.name") + "\n\t"
                  + System.getProperty("java.specification.vendor") + "\n\t"
                  + System.getProperty("java.specification.version") + "\n");
      copy =
            copy.concat("Java VM:\t" + System.getProperty("java.vm.name")
                  + "\n\t" + System.getProperty("java.vm.version") + "\n");
      copy = copy.concat(m_reg.getMain().getContextString() + "\n");

      // Any failure while getting the filter, including a missing filter manager, appends a fixed
      // note instead.
      try {
         NSFilterObject filter = m_reg.getFilterManager().getCurrentFilter();
         copy = copy.concat("Using filter: \t" + filter.toString() + "\n");
      }
      catch (Exception e) {
         copy = copy.concat("Unable to get further filter information");
      }

      return copy;
   }

   /**
    * Uptime in seconds, split into 30-day months, days, hours, minutes and seconds. Months and
    * days always print when non-zero; smaller units print only until two units have been shown.
    * Example: 90061 s gives 1 day 1 hour, 3725 s gives 1 hour 2 minutes, and 0 gives an empty
    * string.
    */
   public String getUptimeString() {

      int ut = m_conf.getUptime();
      String uts = "";
      int sig = 0;
      if ((ut / 2592000) > 0) {
         int n = (ut / 2592000);
         String result = NSStrings.getPlural("{0} month", "{0} months", n, "default", "");
         uts = uts.concat(MessageFormat.format(result, Integer.valueOf(n)) + " ");
         ut = ut % 2592000;
         sig++;
      }
      if ((ut / 86400) > 0) {
         int n = (ut / 86400);
         String result = NSStrings.getPlural("{0} day", "{0} days", n, "default", "");
         uts = uts.concat(MessageFormat.format(result, Integer.valueOf(n)) + " ");
         ut = ut % 86400;
         sig++;
      }
      if (((ut / 3600) > 0) && (sig < 2)) {
         int n = (ut / 3600);
         String result = NSStrings.getPlural("{0} hour", "{0} hours", n, "default", "");
         uts = uts.concat(MessageFormat.format(result, Integer.valueOf(n)) + " ");
         ut = ut % 3600;
         sig++;
      }
      if (((ut / 60) > 0) && (sig < 2)) {
         int n = (ut / 60);
         String result = NSStrings.getPlural("{0} minute", "{0} minutes", n, "default", "");
         uts = uts.concat(MessageFormat.format(result, Integer.valueOf(n)) + " ");
         ut = ut % 60;
         sig++;
      }
      if ((ut >= 1) && (sig < 2)) {
         String result = NSStrings.getPlural("{0} second", "{0} seconds", ut, "default", "");
         uts = uts.concat(MessageFormat.format(result, Integer.valueOf(ut)) + " ");
      }
      return uts.trim();

   }

   /**
    * Splits pasted multi-line text into a registered name and a serial number on the following
    * line and fills both fields when the key passes regKey.checkKey. Text without a line break, a
    * name on the last line, or more than two lines with no label each show an error and return
    * false. Splits on LF, or on CR when that gives one part; CR left over from CR LF is removed by
    * the per-line trim.
    */
   public boolean pasteNameAndSerial(String string) {
      String s = string.trim();

      if (!s.contains("\n") && !s.contains("\r")) {
         JOptionPane.showMessageDialog(
               regKey,
               NSStrings.get(
                     "The multi-line serial number and/or registered name you" +
                     " pasted is not correctly formatted.", "error", ""
               ),
               MessageFormat.format(
                     NSStrings.get("Invalid {0} Registered Name / Serial Number Pair", "error", ""),
                     m_reg.getString(1)
               ),
               JOptionPane.ERROR_MESSAGE
         );

         return false;
      }

      String[] parts = s.split("\n");

      if (parts.length == 1) {
         parts = s.split("\r");
      }

      // The last line containing the localized Registered Name label wins; the key must be on the
      // line after it.
      int nameRow = 0;
      boolean found = false;
      for (int i = 0; i < parts.length; i++) {
         if (parts[i].contains(NSStrings.get("Registered Name", "default", ""))) {
            nameRow = i;
            found = true;
         }
      }

      // A label on the final line leaves no line for the key.
      if (nameRow + 1 == parts.length) {
         JOptionPane.showMessageDialog(regKey, NSStrings.get(
               "There does not appear to be both a registered name and a serial number in the pasted text.",
               "error",
               ""
         ),
               MessageFormat.format(
                     NSStrings.get("Invalid {0} Registered Name / Serial Number Pair", "error", ""),
                     m_reg.getString(1)
               ),
               JOptionPane.ERROR_MESSAGE
         );
         return false;
      }

      // More than two lines need the label to locate the name. Exactly two lines use the first as
      // the name and the second as the key.
      if (parts.length > 2 && !found) {
         JOptionPane.showMessageDialog(regKey, NSStrings.get(
               "Unable to determine which line of the pasted text is the registered name",
               "error",
               ""
         ),
               MessageFormat.format(
                     NSStrings.get("Invalid {0} Registered Name / Serial Number Pair", "error", ""),
                     m_reg.getString(1)
               ),
               JOptionPane.ERROR_MESSAGE
         );
         return false;
      } else
         if (parts.length == 2)
            nameRow = 0;

      // Example: Registered Name: Example Org followed by Serial Number: ABCD gives the name
      // Example Org and the key ABCD, which checkKey then tests.
      String nameRaw = parts[nameRow].trim();
      String keyRaw = parts[nameRow + 1].trim();

      String[] nameParts;
      String name = "";
      if (nameRaw.contains(":")) {
         nameParts = nameRaw.split(":");
         name = nameParts[1].trim();
      }
      else
         name = nameRaw.trim();

      name = name.replace('"', ' ').trim();

      String key = "";
      String[] keyParts;
      if (keyRaw.contains(":")) {
         keyParts = keyRaw.split(":");
         key = keyParts[1].trim();
      }
      else
         key = keyRaw.trim();

      // Both fields change only when checkKey accepts the key, and the name is sanitised before it
      // is shown.
      if (regKey.checkKey(key)) {
         regKey.setText(key);
         userName.setText(StringRoutines.Sanitize(name));
         return true;
      }
      else {
         JOptionPane.showMessageDialog(
               regKey,
               MessageFormat.format(NSStrings.get(
                     "The serial number you entered ({0}) is incorrectly formatted.",
                     "error",
                     ""
               ), key),
               MessageFormat.format(
                     NSStrings.get("Invalid {0}Serial Number", "error", ""),
                     m_reg.getString(1)
               ),
               JOptionPane.ERROR_MESSAGE
         );
         return false;
      }
   }



   /**
    * Returns −1 when no exporter list is registered. showSFlowExporterPopup reads that as not
    * known yet, which is distinct from zero enabled.
    */
   public int getNumEnabledExporters() {
      if (m_exportList != null) {
         return m_exportList.getNumEnabledExporters();
      }
      else {
         return -1;
      }

   }

   /**
    * Sets the registry without calling registerConfigWindow, unlike the four-argument constructor.
    */
   public void registerRegistry(NSRegistry registry) {
      m_reg = registry;
   }

   /**
    * Refills the destination combo from m_conf's IP list; cnf is only checked for null. Nothing
    * happens until the sFlow pane exists or while the list is empty. The stored selection is
    * 1-based, and an out-of-range index is ignored.
    */
   public void updateServerList(Configuration cnf) {
      if (sFlowDest != null && cnf != null) {
         if (m_conf.getIPList() != null && m_conf.getIPList().size() > 0) {

            sFlowDest.removeAllItems();
            Vector<String> items = m_conf.getIPList();
            for (Enumeration<String> en = items.elements(); en.hasMoreElements();) {
               sFlowDest.addItem(en.nextElement());
            }
            try {
               sFlowDest.setSelectedIndex(m_conf.getServerSelection() - 1);
            }
            catch (Exception e) {
            }
         }
      }
   }
}
