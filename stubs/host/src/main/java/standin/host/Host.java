// The host stand-in (stubs/): it stands in for the host program that loads the plug-in, which
// can't be had here. It does the host's part and no more: a frame with the host's own menus, a
// context from the command line, and a connection to the flows server handed to the plug-in.
package standin.host;

import com.dartware.intermapper.ext.Extension;
import com.dartware.intermapper.ext.ExtensionListener;
import com.dartware.intermapper.ext.NetFlowContext;
import java.awt.event.ActionEvent;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Usage: Host [--server HOST:PORT] [--servername NAME] [--exporter ADDR]... [--address ADDR]...
 * [--interface N] [--admin true|false]
 */
public final class Host {
  static final String PLUGIN = "com.elratia.intermapper.flows.remote.NSPluginIMFlows";

  /** The context the host hands to the plug-in: what its user chose, from the command line. */
  static final class Context implements NetFlowContext {
    final Map<String, String> attributes = new LinkedHashMap<>();
    final List<String> exporters = new ArrayList<>();
    final List<String> addresses = new ArrayList<>();
    String iface = "0";
    boolean admin = true;

    public String getAttribute(String key) {
      return attributes.get(key);
    }

    public Iterator<?> getAttributeKeys() {
      return attributes.keySet().iterator();
    }

    public void openURL(URI url) {
      System.out.println("host: open " + url);
    }

    public String[] getFlowExporters() {
      return exporters.toArray(new String[0]);
    }

    public String[] getAddresses() {
      return addresses.toArray(new String[0]);
    }

    public String getInterface() {
      return iface;
    }

    public boolean isAdministrator() {
      return admin;
    }

    public void throwError(String message, Throwable exception) {
      System.out.println("host: error from the plug-in: " + message);
      if (exception != null) {
        exception.printStackTrace(System.out);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    String server = "127.0.0.1:17474";
    Context context = new Context();
    context.attributes.put("servername", "localhost");
    for (int i = 0; i + 1 < args.length; i += 2) {
      switch (args[i]) {
        case "--server": server = args[i + 1]; break;
        case "--servername": context.attributes.put("servername", args[i + 1]); break;
        case "--exporter": context.exporters.add(args[i + 1]); break;
        case "--address": context.addresses.add(args[i + 1]); break;
        case "--interface": context.iface = args[i + 1]; break;
        case "--admin": context.admin = Boolean.parseBoolean(args[i + 1]); break;
        default: throw new IllegalArgumentException("unknown option " + args[i]);
      }
    }
    Extension plugin = Class.forName(PLUGIN).asSubclass(Extension.class).getDeclaredConstructor().newInstance();
    plugin.addExtensionListener(new ExtensionListener() {
      public void extensionStarted(Extension e) {
        System.out.println("host: extension started");
      }

      public void extensionStopped(Extension e) {
        System.out.println("host: extension stopped");
      }
    });
    JFrame frame = new JFrame("Flows");
    SwingUtilities.invokeAndWait(() -> {
      JMenuBar bar = new JMenuBar();
      JMenu file = menu(bar, "File");
      JMenuItem print = new JMenuItem("Print");
      print.addActionListener(e -> {
        Action a = bar.getActionMap().get("print");
        if (a != null) {
          a.actionPerformed(new ActionEvent(bar, ActionEvent.ACTION_PERFORMED, "print"));
        }
      });
      file.add(print);
      JMenuItem close = new JMenuItem("Close");
      close.addActionListener(e -> frame.dispose());
      frame.addWindowListener(new java.awt.event.WindowAdapter() {
        @Override
        public void windowClosing(java.awt.event.WindowEvent e) {
          close.doClick();
        }

        /** However the frame went (Close, its close box, or the plug-in's Exit), the host stops the plug-in and ends. */
        @Override
        public void windowClosed(java.awt.event.WindowEvent e) {
          if (plugin.isRunning()) {
            plugin.stop();
          }
          System.exit(0);
        }
      });
      file.add(close);
      menu(bar, "Edit");
      menu(bar, "View");
      menu(bar, "Help");
      frame.setJMenuBar(bar);
      JComponent c = plugin.getComponent(context);
      frame.add(c);
      frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      frame.pack();
      frame.setVisible(true);
    });
    String[] hostPort = server.split(":");
    Socket socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
    plugin.start(socket.getInputStream(), socket.getOutputStream(), Logger.getLogger("host"));
  }

  private static JMenu menu(JMenuBar bar, String name) {
    JMenu m = new JMenu(name);
    m.setName(name);
    bar.add(m);
    return m;
  }
}
