package com.elratia.intermapper.flows;

import com.dartware.intermapper.ext.Context;
import com.dartware.intermapper.ext.ExtensionListener;
import com.elratia.intermapper.flows.remote.NSPluginIMFlows;
import java.awt.Component;
import java.awt.Container;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import standin.flows.FlowsServer;

/** The plug-in in a frame, started on a connection to the flows server stand-in. */
public class Harness implements AutoCloseable {
  public static final Path RECORDS = Path.of("../stubs/data/flows.csv");

  public final FlowsServer server;
  public final NSPluginIMFlows plugin = new NSPluginIMFlows();
  public final NSRegistry reg = plugin.getRegistry();
  public final JFrame frame = new JFrame();
  public final Socket socket;
  private boolean ownsServer;

  public Harness() throws Exception {
    this(RECORDS);
  }

  public Harness(Path records) throws Exception {
    this(serve(records), null, null);
    ownsServer = true;
  }

  /** A further client of a server that already runs. */
  public Harness(FlowsServer server) throws Exception {
    this(server, null, null);
  }

  /** The plug-in as a host starts it: its component for a context, then start on a socket. */
  public Harness(FlowsServer server, Context context, ExtensionListener listener) throws Exception {
    this.server = server;
    JMenuBar bar = new JMenuBar();
    for (String name : new String[] {"File", "Edit", "View", "Help"}) {
      JMenu m = new JMenu(name);
      m.setName(name);
      bar.add(m);
    }
    if (listener != null) {
      plugin.addExtensionListener(listener);
    }
    SwingUtilities.invokeAndWait(() -> {
      frame.setJMenuBar(bar);
      frame.add(plugin.getComponent(context));
      frame.pack();
      frame.setVisible(true);
    });
    socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
    plugin.start(socket.getInputStream(), socket.getOutputStream(), Logger.getLogger("flows-test"));
  }

  public static FlowsServer serve(Path records) throws java.io.IOException {
    FlowsServer server = new FlowsServer(0, records);
    Thread t = new Thread(server::serve);
    t.setDaemon(true);
    t.start();
    return server;
  }

  /** Waits up to 20 s for a condition. */
  public static void await(String what, BooleanSupplier condition) throws InterruptedException {
    long until = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > until) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(50);
    }
  }

  /** The table of the window whose model is of the given class. */
  public <T> T model(Class<T> type) {
    for (Component c : all(frame.getContentPane())) {
      if (c instanceof JTable && type.isInstance(((JTable) c).getModel())) {
        return type.cast(((JTable) c).getModel());
      }
    }
    throw new AssertionError("no table of " + type.getSimpleName());
  }

  /** A private field of the main panel, such as one of its graphs. */
  public <T> T field(String name, Class<T> type) throws ReflectiveOperationException {
    return field(plugin, NSFlows.class, name, type);
  }

  /** A private field, declared by the given class, of an object. */
  public static <T> T field(Object target, Class<?> declaring, String name, Class<T> type)
      throws ReflectiveOperationException {
    java.lang.reflect.Field f = declaring.getDeclaredField(name);
    f.setAccessible(true);
    return type.cast(f.get(target));
  }

  /** Runs on the event thread, as the window's own actions do. */
  public static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /** The sample records' lines, split into their fields. */
  public static List<String[]> sampleRecords() throws java.io.IOException {
    List<String[]> list = new ArrayList<>();
    for (String line : java.nio.file.Files.readAllLines(RECORDS)) {
      if (!line.startsWith("#")) {
        list.add(line.split(","));
      }
    }
    return list;
  }

  public static List<Component> all(Container root) {
    List<Component> list = new ArrayList<>();
    for (Component c : root.getComponents()) {
      list.add(c);
      if (c instanceof Container) {
        list.addAll(all((Container) c));
      }
    }
    return list;
  }

  public com.elratia.intermapper.flows.filter.NSFilterObject filter() {
    return reg.getFilterManager().getCurrentFilter();
  }

  /** Does what a user does on the event thread, then waits for the query it sends to complete. */
  public void act(String what, Runnable action) throws Exception {
    NSGraph stack = field("m_graphHostStacked", NSGraph.class);
    Object before = stack.getGraph();
    onEdt(action);
    await(what, () -> stack.getGraph() != before && filter().hasSavedViews());
  }

  /** The button of the window with the given tooltip. */
  public javax.swing.AbstractButton button(String tooltip) {
    for (Component c : all(frame.getContentPane())) {
      if (c instanceof javax.swing.AbstractButton && tooltip.equals(((javax.swing.JComponent) c).getToolTipText())) {
        return (javax.swing.AbstractButton) c;
      }
    }
    throw new AssertionError("no button " + tooltip);
  }

  /** The menu item with the given text under a menu, its submenus included. */
  public static javax.swing.JMenuItem menuItem(Container root, String text) {
    for (Component c : all(root)) {
      if (c instanceof javax.swing.JMenuItem && text.equals(((javax.swing.JMenuItem) c).getText())) {
        return (javax.swing.JMenuItem) c;
      }
      if (c instanceof JMenu) {
        javax.swing.JMenuItem item = menuItem(((JMenu) c).getPopupMenu(), text);
        if (item != null) {
          return item;
        }
      }
    }
    return null;
  }

  /** A point of an image in the given colour, or null. */
  public static java.awt.Point pixel(java.awt.Image img, int rgb) {
    java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(img.getWidth(null), img.getHeight(null), java.awt.image.BufferedImage.TYPE_INT_RGB);
    b.createGraphics().drawImage(img, 0, 0, null);
    for (int x = 0; x < b.getWidth(); x++) {
      for (int y = 0; y < b.getHeight(); y++) {
        if ((b.getRGB(x, y) & 0xFFFFFF) == rgb) {
          return new java.awt.Point(x, y);
        }
      }
    }
    return null;
  }

  /** The texts of the menu items under a component, such as the exporter drop-down's popup. */
  public static List<String> texts(Container root) {
    List<String> list = new ArrayList<>();
    for (Component c : all(root)) {
      if (c instanceof javax.swing.AbstractButton) {
        list.add(((javax.swing.AbstractButton) c).getText());
      }
    }
    return list;
  }

  /** The first showing dialog whose title holds a text. */
  public static javax.swing.JDialog dialog(String title) {
    for (java.awt.Window w : java.awt.Window.getWindows()) {
      if (w instanceof javax.swing.JDialog && w.isShowing() && ((javax.swing.JDialog) w).getTitle().contains(title)) {
        return (javax.swing.JDialog) w;
      }
    }
    return null;
  }

  /** Clicks the button with the given text under a component, on the event thread. */
  public static void click(Container root, String text) throws Exception {
    onEdt(buttonIn(root, text)::doClick);
  }

  public static javax.swing.AbstractButton buttonIn(Container root, String text) {
    for (Component c : all(root)) {
      if (c instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) c).getText())) {
        return (javax.swing.AbstractButton) c;
      }
    }
    throw new AssertionError("no button " + text);
  }

  @Override
  public void close() throws Exception {
    onEdt(plugin::stop);
    socket.close();
    if (ownsServer) {
      server.shutdown();
    }
    SwingUtilities.invokeAndWait(frame::dispose);
  }
}
