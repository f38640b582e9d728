/*
 * Adapts the flows viewer to a host extension interface. start and stop tell registered
 * ExtensionListener objects, and getComponent reads a Context (addresses, flow exporters,
 * interface, server name, admin flag) to preselect a host or an exporter interface in the
 * registry's filter manager and exporter drop-down. When the component joins a window, an ancestor
 * listener merges save, view, settings and about items into the host frame's menu bar, or installs
 * its own bar, and sets up the glass pane. Error reports, URL opening and context dumps go to a
 * NetFlowContext when one is held and otherwise to the superclass.
 */
package com.elratia.intermapper.flows.remote;

import com.dartware.intermapper.ext.Context;
import com.dartware.intermapper.ext.Extension;
import com.dartware.intermapper.ext.ExtensionListener;
import com.dartware.intermapper.ext.NetFlowContext;
import com.elratia.intermapper.flows.NSFlows;
import com.elratia.intermapper.flows.NSGlassPane;
import com.elratia.intermapper.flows.NSRegistry;
import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class NSPluginIMFlows extends NSFlows implements Extension {
  private static final long serialVersionUID = 1L;
  
  /**
   * Static and shared by all instances; each constructor call adds one and nothing shown lowers
   * it, so it counts the instances created so far.
   */
  private static int instanceCount = 0;
  
  public static boolean DEBUG = false;
  
  /**
   * Set by getComponent and read by getContextString, throwError, canHandleURL and handleURL;
   * until getComponent runs it is null, and those methods take their non-context path.
   */
  private Context m_context = null;
  
  public NSPluginIMFlows() {
    instanceCount++;
  }
  
  @Override
  public synchronized void start(InputStream in, OutputStream out, Logger l) {
    // The superclass starts first, so listeners are told only after the viewer is running.
    super.start(in, out, l);
    ExtensionListener[] ext = (ExtensionListener[])this.listenerList.getListeners(ExtensionListener.class);
    for (int i = 0; i < ext.length; i++)
      ext[i].extensionStarted(this); 
  }
  
  @Override
  public synchronized void stop() {
    // Listeners hear extensionStopped only while the viewer is running, so a second stop sends no
    // second notice; the superclass stop runs either way.
    if (isRunning()) {
      ExtensionListener[] l = (ExtensionListener[])this.listenerList.getListeners(ExtensionListener.class);
      for (int i = 0; i < l.length; i++)
        l[i].extensionStopped(this); 
    } 
    super.stop();
  }
  
  public JComponent getComponent(Context context) {
    return getComponent(context, "InterMapper Flows ");
  }
  
  public synchronized JComponent getComponent(Context context, String defaultWindowTitle) {
    this.m_context = context;
    NSRegistry m_reg = getRegistry();
    JComponent m_Component = this;
    m_Component.setFocusable(true);
    String interfaceString = null;
    // The default title stays unless the context has a "servername" attribute, e.g. "srv1" gives
    // "srv1 : InterMapper Flows".
    this.m_windowTitle = defaultWindowTitle;
    if (context instanceof NetFlowContext) {
      m_context_exporters = ((NetFlowContext)context).getFlowExporters();
      m_context_addresses = ((NetFlowContext)context).getAddresses();
      interfaceString = ((NetFlowContext)context).getInterface();
      String servername = context.getAttribute("servername");
      if (servername != null)
        this.m_windowTitle = String.valueOf(servername) + " : " + "InterMapper Flows"; 
      int k;
      // Cuts each exporter and address at its first "%", e.g. "fe80::1%en0" becomes "fe80::1", so
      // the case-insensitive comparisons below and the name lookup see bare addresses.
      for (k = 0; k < m_context_exporters.length; k++) {
        int index = m_context_exporters[k].indexOf("%");
        if (index > -1)
          m_context_exporters[k] = new String(m_context_exporters[k].substring(0, index)); 
      } 
      for (k = 0; k < m_context_addresses.length; k++) {
        int index = m_context_addresses[k].indexOf("%");
        if (index > -1)
          m_context_addresses[k] = new String(m_context_addresses[k].substring(0, index)); 
      } 
    } 
    // Preselection happens only when the address array is non-empty; without a NetFlowContext the
    // arrays keep whatever they already held.
    if (m_context_addresses != null && m_context_addresses.length > 0) {
      if (context instanceof NetFlowContext) {
        if (m_context_exporters.length > 0) {
          // devStr is the first exporter equal to the first address, ignoring case, and otherwise
          // the first exporter in the list.
          String devStr = m_context_exporters[0];
          int k;
          for (k = 0; k < m_context_exporters.length; k++) {
            if (m_context_exporters[k].equalsIgnoreCase(m_context_addresses[0])) {
              devStr = m_context_exporters[k];
              break;
            } 
          } 
          // A name that cannot be resolved leaves devip null, which later skips the exporter
          // selection.
          InetAddress devip = null;
          try {
            devip = InetAddress.getByName(devStr);
          } catch (UnknownHostException uhex) {
            devip = null;
          } 
          // A missing or non-numeric interface string, such as "eth0", gives interface 0.
          int iface = 0;
          try {
            if (interfaceString != null)
              iface = Integer.parseInt(interfaceString); 
          } catch (Exception e) {
            iface = 0;
          } 
          boolean hostReported = false;
          boolean hostIsExporter = false;
          String addStr = "";
          // hostIsExporter becomes true when the first address equals any exporter, ignoring case.
          if (m_context_addresses.length > 0) {
            hostReported = true;
            addStr = m_context_addresses[0];
            hostIsExporter = false;
            for (k = 0; k < m_context_exporters.length; k++) {
              if (addStr.equalsIgnoreCase(m_context_exporters[k]))
                hostIsExporter = true; 
            } 
            if (m_reg != null && m_reg.getSessionComm() != null)
              m_reg.getSessionComm().logMsg("Getting Data for host " + addStr); 
          } 
          // A host that is not itself an exporter is selected as a host in the filter; a host that
          // is an exporter has devStr and iface applied to both the filter manager and the
          // drop-down, and only when devip resolved.
          if (hostReported)
            if (!hostIsExporter) {
              if (m_reg.getFilterManager() != null)
                m_reg.getFilterManager().selectHost(addStr, false); 
            } else if (m_reg.getExporterDropDown() != null && 
              m_reg.getFilterManager() != null) {
              if (m_reg.getSessionComm() != null)
                m_reg.getSessionComm().logMsg("Getting Data for exporter:" + devStr + " interface: " + iface); 
              if (devip != null) {
                m_reg.getFilterManager().setExporterInterface(devip, new Integer(iface), false, "", "");
                m_reg.getExporterDropDown().setExporterAndInterface(devip, (short)0, iface, "", "");
              } 
            }  
        } else if (m_context_addresses.length > 0) {
          // With no exporters in the context, the first address is simply selected as a host.
          String addStr = m_context_addresses[0];
          if (m_reg.getSessionComm() != null)
            m_reg.getSessionComm().logMsg("Getting Data for host " + addStr); 
          if (m_reg.getFilterManager() != null)
            m_reg.getFilterManager().selectHost(addStr, false); 
        } 
      }
      // Runs after any preselection above, whether or not the context was a NetFlowContext.
      m_reg.getFilterManager().getCurrentFilter().setSavedViews(false);
    } 
    // Menu and window setup waits until the component has an ancestor, because only then is its
    // enclosing window known.
    addAncestorListener(new AncestorListener() {
          @Override
          public void ancestorAdded(AncestorEvent e) {
            NSRegistry m_reg = NSPluginIMFlows.this.getRegistry();
            // Each early return shows a message and leaves the window's menus and glass pane
            // unchanged.
            if (m_reg == null) {
              JOptionPane.showMessageDialog(null, "Internal Directory Not Initialized."); 
              return;
            } 
            JFrame j1 = null;
            Window w = SwingUtilities.windowForComponent(e.getComponent());
            if (m_reg.getSessionComm() == null) {
              JOptionPane.showMessageDialog(null, "Socket Interrupted.");
              return;
            } 
            m_reg.getSessionComm().registerParent(w); 
            if (w == null) {
              JOptionPane.showMessageDialog(null, "Frame Destroyed. Exiting.");
              return;
            } 
            if (w instanceof JFrame) {
              j1 = (JFrame)w;
              NSPluginIMFlows.this.setFrame(j1);
              // Preferred, minimum and maximum are all set to 800x600, which pins the frame to
              // that size.
              Dimension dim = new Dimension(800, 600);
              w.setPreferredSize(dim);
              w.setMinimumSize(dim);
              w.setMaximumSize(dim);
              NSPluginIMFlows.this.setWindowTitle("");
              JMenuBar menuBar = j1.getJMenuBar();
              if (menuBar != null) {
                int menus = menuBar.getMenuCount();
                // Menu 0 is taken as the File menu; Save goes first with the platform shortcut key
                // plus key code 83 (VK_S).
                JMenu file = menuBar.getMenu(0);
                JMenuItem save = new JMenuItem(NSPluginIMFlows.this.getActionMap().get("save"));
                save.setAccelerator(KeyStroke.getKeyStroke(83, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
                save.setText(NSStrings.get("Save", "default", "menu"));
                save.setMnemonic('S');
                file.insert(save, 0);
                JMenuItem file_print = new JMenuItem(NSPluginIMFlows.this.getActionMap().get("print"));
                file_print.setAccelerator(KeyStroke.getKeyStroke(80, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
                file_print.setText("Print...");
                file_print.setMnemonic('P');
                // The print action is put into the menu bar's action map under "print"; key code
                // 80 in the accelerator above is VK_P.
                menuBar.getActionMap().put("print", NSPluginIMFlows.this.getActionMap().get("print"));
                boolean foundview = false;
                JMenu view = null;
                // Matches menus by component name, not visible text, so a menu titled View but not
                // named "view" is not found.
                if (menuBar != null)
                  for (int i = 0; i < menus; i++) {
                    if (menuBar.getMenu(i) != null) {
                      String str = menuBar.getMenu(i).getName();
                      if (str != null && 
                        str.equalsIgnoreCase("view")) {
                        foundview = true;
                        view = menuBar.getMenu(i);
                        break;
                      } 
                    } 
                  }  
                // With no View menu, the viewer's own is added at index 2 when the host has more
                // than one menu and at index 0 otherwise, e.g. 3 menus put it third.
                if (!foundview) {
                  view = NSPluginIMFlows.this.getViewMenu();
                  menuBar.add(view, (menus > 1) ? 2 : 0);
                } else {
                  // Key codes 49 to 52 are VK_1 to VK_4, so hosts, ports, VLANs and sessions get
                  // the shortcut key plus 1 to 4.
                  JMenuItem vhost = new JMenuItem(NSPluginIMFlows.this.getActionMap().get("view-host"));
                  vhost.setText(NSStrings.get("Hosts", "default", "menu"));
                  vhost.setAccelerator(KeyStroke.getKeyStroke(49, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
                  vhost.setMnemonic('1');
                  JMenuItem vport = new JMenuItem(NSPluginIMFlows.this.getActionMap().get("view-port"));
                  vport.setText(NSStrings.get("Ports", "default", "menu"));
                  vport.setAccelerator(KeyStroke.getKeyStroke(50, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
                  vport.setMnemonic('2');
                  JMenuItem vvlan = new JMenuItem(NSPluginIMFlows.this.getActionMap().get("view-vlan"));
                  vvlan.setText(NSStrings.get("VLANs", "default", "menu"));
                  vvlan.setAccelerator(KeyStroke.getKeyStroke(51, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
                  vvlan.setMnemonic('3');
                  JMenuItem vsession = new JMenuItem(NSPluginIMFlows.this.getActionMap().get("view-session"));
                  vsession.setText(NSStrings.get("Sessions", "default", "menu"));
                  vsession.setAccelerator(KeyStroke.getKeyStroke(52, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
                  vsession.setMnemonic('4');
                  JMenuItem vWhois = new JMenuItem(NSPluginIMFlows.this.getActionMap().get("view-whois"));
                  vWhois.setText(NSStrings.get("Whois Lookup", "default", "menu"));
                  // On macOS each of the first four items of the existing View menu is removed and
                  // its replacement put in that slot; elsewhere the four are inserted ahead,
                  // pushing existing items down.
                  if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
                    view.remove(0);
                    view.insert(vhost, 0);
                    view.remove(1);
                    view.insert(vport, 1);
                    view.remove(2);
                    view.insert(vvlan, 2);
                    view.remove(3);
                    view.insert(vsession, 3);
                    view.add(vWhois);
                  } else {
                    view.insert(vhost, 0);
                    view.insert(vport, 1);
                    view.insert(vvlan, 2);
                    view.insert(vsession, 3);
                    view.add(vWhois);
                  } 
                } 
                // The settings item goes into whichever View menu is in use, and is disabled for
                // non-administrators.
                JMenuItem prefs = new JMenuItem(NSPluginIMFlows.this.getActionMap().get("settings"));
                prefs.setText(NSStrings.get("InterMapper Flows Settings", "default", ""));
                view.add(prefs);
                if (!NSPluginIMFlows.this.isAdmin())
                  prefs.setEnabled(false); 
                JMenu help = null;
                JMenuItem about = null;
                // Looks for a menu named "help" among all but the last menu, using the count taken
                // before any View menu was added, e.g. 4 menus check indices 0 to 2.
                for (int i = 0; i < menus - 1; i++) {
                  if (menuBar.getMenu(i) != null) {
                    String str = menuBar.getMenu(i).getName();
                    if (str != null && 
                      str.equalsIgnoreCase("help")) {
                      help = menuBar.getMenu(i);
                      break;
                    } 
                  } 
                } 
                about = new JMenuItem(NSPluginIMFlows.this.getActionMap().get("view-about"));
                about.setText(NSStrings.get("About InterMapper Flows", "default", ""));
                // Recounted because a View menu may have been added above.
                menus = menuBar.getMenuCount();
                // Without a help menu, About goes at index 1 of the last menu; with one, it goes
                // at index 1 of help, and on macOS help is moved to the end of the bar.
                if (help == null) {
                  menuBar.getMenu(menus - 1).insert(about, 1);
                } else {
                  help.insert(about, 1);
                  if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
                    menuBar.remove(help);
                    menuBar.add(help);
                    help.revalidate();
                  } 
                } 
              } else {
                // menuBar is reread after installing the viewer's own bar so the glass pane below
                // gets the bar actually in use.
                j1.setJMenuBar(NSPluginIMFlows.this.getMyMenuBar());
                menuBar = j1.getJMenuBar();
              } 
              // The glass pane is created once and reused on later ancestor events, then installed
              // on the frame's root pane and hidden.
              if (NSPluginIMFlows.this.getGlassPane() == null)
                NSPluginIMFlows.this.setGlassPane(new NSGlassPane(j1, menuBar)); 
              if (j1.getRootPane() == null)
                JOptionPane.showMessageDialog(null, "getRootPane is null"); 
              j1.getRootPane().setGlassPane(NSPluginIMFlows.this.getGlassPane());
              NSPluginIMFlows.this.getGlassPane().setVisible(false);
            } 
            // A dialog only takes the window title; it gets no menus or glass pane.
            if (w instanceof JDialog) {
              JDialog j2 = (JDialog)w;
              j2.setTitle(NSPluginIMFlows.this.m_windowTitle);
            } 
          }
          
          @Override
          public void ancestorRemoved(AncestorEvent e) {}
          
          @Override
          public void ancestorMoved(AncestorEvent e) {}
        });
    // A host whose NetFlowContext has no isAdministrator raises NoSuchMethodError, which is
    // logged; any other exception is ignored, and either way the admin flag keeps its earlier
    // value.
    try {
      if (context != null && context instanceof NetFlowContext)
        setAdmin(((NetFlowContext)context).isAdministrator()); 
    } catch (NoSuchMethodError nsme) {
      if (m_reg.getSessionComm() != null)
        m_reg.getSessionComm().logMsg("isAdministrator() method not available in this version"); 
    } catch (Exception e) {}
    enableSettings(isAdmin());
    // The component itself is also fixed at 800x600 through its size limits and current size.
    Dimension dim = new Dimension(800, 600);
    m_Component.setPreferredSize(dim);
    m_Component.setMinimumSize(dim);
    m_Component.setMaximumSize(dim);
    m_Component.setSize(dim);
    return m_Component;
  }
  
  public void addExtensionListener(ExtensionListener l) {
    // Listeners added here are the ones start and stop notify.
    this.listenerList.add(ExtensionListener.class, l);
  }
  
  public void removeExtensionListener(ExtensionListener l) {
    this.listenerList.remove(ExtensionListener.class, l);
  }
  
  @Override
  public int getInstanceCount() {
    return instanceCount;
  }
  
  @Override
  public String getContextString() {
    String copy = "InterMapper Context Data (instance " + instanceCount + ")\n";
    if (this.m_context instanceof NetFlowContext) {
      String[] exporters = ((NetFlowContext)this.m_context).getFlowExporters();
      String[] addresses = ((NetFlowContext)this.m_context).getAddresses();
      String iface = ((NetFlowContext)this.m_context).getInterface();
      String servername = this.m_context.getAttribute("servername");
      copy = String.valueOf(copy) + "ServerName:\t" + servername + "\n";
      copy = String.valueOf(copy) + "Exporters:\n";
      if (exporters != null)
        for (int k = 0; k < exporters.length; k++)
          copy = String.valueOf(copy) + "\t" + exporters[k] + "\n";  
      copy = String.valueOf(copy) + "Interface: " + iface + "\n";
      copy = String.valueOf(copy) + "Addresses:\n";
      if (addresses != null)
        for (int k = 0; k < addresses.length; k++)
          copy = String.valueOf(copy) + "\t" + addresses[k] + "\n";  
      copy = String.valueOf(copy) + "Attribute keys:\n";
      Iterator<?> iter = this.m_context.getAttributeKeys();
      while (iter.hasNext()) {
        String key = iter.next().toString();
        String val = this.m_context.getAttribute(key);
        copy = String.valueOf(copy) + key + ":" + val + "\n";
      } 
    } 
    return copy;
  }
  
  @Override
  public void throwError(String message, Throwable exception) {
    // The host's error reporting is preferred; if the host lacks that method or it throws, the
    // superclass reports instead.
    try {
      if (this.m_context != null && this.m_context instanceof NetFlowContext) {
        ((NetFlowContext)this.m_context).throwError(message, exception);
      } else {
        super.throwError(message, exception);
      }
    } catch (NoSuchMethodError nsme) {
      super.throwError(message, exception);
    } catch (Exception e) {
      super.throwError(message, exception);
    } 
  }
  
  @Override
  public boolean canHandleURL() {
    // True exactly when a NetFlowContext is held; the catch blocks only pass the question to the
    // superclass.
    try {
      if (this.m_context == null || 
        !(this.m_context instanceof NetFlowContext))
        return false; 
      return true;
    } catch (NoSuchMethodError nsme) {
      return super.canHandleURL();
    } catch (Exception e) {
      return super.canHandleURL();
    } 
  }
  
  @Override
  public void handleURL(URI url) {
    try {
      // Without a NetFlowContext nothing happens; the superclass opens the URL only when the
      // host's openURL is missing or throws.
      if (this.m_context != null && this.m_context instanceof NetFlowContext)
        this.m_context.openURL(url); 
    } catch (NoSuchMethodError nsme) {
      super.handleURL(url);
    } catch (Exception e) {
      super.handleURL(url);
    } 
  }
}
