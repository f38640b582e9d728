/*
 * Drives the main window through the harness as a user would and checks the current filter and
 * tables after each step. It covers time navigation, typed start times, duration choice, dragging
 * and centring on the stacked host graph, talker and listener direction, the graph scale, the
 * auto-refresh countdown, the exporter and interface menu, and the host, port and VLAN filter
 * fields and tables. Most steps go through act. act runs the step on the event thread and waits
 * for the stacked graph to be redrawn and a view to be saved, so each assertion sees the finished
 * query.
 */
package com.elratia.intermapper.flows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import org.junit.jupiter.api.Test;

class MainWindowTest {
  private static final long MINUTE = 60000;

  /**
   * Length of the current filter's range in milliseconds.
   */
  private static long span(Harness h) {
    return h.filter().getEnd().getTimeInMillis() - h.filter().getStart().getTimeInMillis();
  }

  @Test
  void timeNavigationMovesTheQueriedRange() throws Exception {
    try (Harness h = new Harness()) {
      Harness.await("the first view", () -> h.filter().hasSavedViews());
      long start = h.filter().getStart().getTimeInMillis();
      // Backward moves the range back by its own length, so the old start becomes the new end and
      // the span stays 15 minutes.
      h.act("the previous period", () -> h.button("Backward in time").doClick());
      assertEquals(start, h.filter().getEnd().getTimeInMillis());
      assertEquals(15 * MINUTE, span(h));
      h.act("the next period", () -> h.button("Forward in time").doClick());
      assertEquals(start, h.filter().getStart().getTimeInMillis());
      // Forward to now puts the range's end within a minute of the clock.
      h.act("now", () -> h.button("Forward to now").doClick());
      assertTrue(System.currentTimeMillis() - h.filter().getEnd().getTimeInMillis() < MINUTE);
      // The start spinner's editor text field is where a user types the start time.
      JFormattedTextField typed = ((JSpinner.DefaultEditor) h.field("spin_start", JSpinner.class).getEditor()).getTextField();
      long typedStart = h.filter().getStart().getTimeInMillis() + 5 * MINUTE;
      h.act("a start time typed and entered", () -> {
        typed.setText(new SimpleDateFormat("MM/dd/yy HH:mm").format(new Date(typedStart)));
        try {
          typed.commitEdit(); // what Enter does in a focused field; its release then asks for the query
        } catch (java.text.ParseException e) {
          throw new AssertionError(e);
        }
        KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(typed,
            new KeyEvent(typed, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
      });
      // Dividing and multiplying by MINUTE drops the seconds: 725,000 ms becomes 720,000.
      assertEquals(typedStart / MINUTE * MINUTE, h.filter().getStart().getTimeInMillis()); // the field holds whole minutes
      JComboBox<?> durations = h.field("m_durations", JComboBox.class);
      // Choosing a duration in the combo box sets the span to it.
      h.act("half an hour", () -> durations.setSelectedItem("30 minutes"));
      assertEquals(30 * MINUTE, span(h));

      NSGraph stack = h.field("m_graphHostStacked", NSGraph.class);
      JLabel label = stack.getContents();
      Runnable drag = () -> {
        // Presses at x 200 and releases at x 400, 30 pixels below the label's middle, with button
        // 1, as a range drag on the graph.
        int y = label.getHeight() / 2 + 30;
        for (int[] e : new int[][] {{MouseEvent.MOUSE_PRESSED, 200}, {MouseEvent.MOUSE_DRAGGED, 400}, {MouseEvent.MOUSE_RELEASED, 400}}) {
          label.dispatchEvent(new MouseEvent(label, e[0], System.currentTimeMillis(), 0, e[1], y, 1, false, MouseEvent.BUTTON1));
        }
      };
      h.act("the dragged range", drag);
      // The drag must zoom in to less than half of the 30 minutes.
      assertTrue(span(h) < 30 * MINUTE / 2, "zoomed to " + span(h));
      // Picking 30 minutes again resets the span before the second drag.
      h.act("half an hour picked again", () -> durations.setSelectedItem("30 minutes"));
      assertEquals(30 * MINUTE, span(h));
      h.act("the dragged range", drag);
      javax.swing.JButton zoomOut = Harness.field(h.reg.getNavStat(), NSNavigationStatus.class, "m_zoomout", javax.swing.JButton.class);
      // m_zoomout is private to the navigation bar; after the drag, zooming out brings the span
      // back to 30 minutes.
      h.act("zoom out", zoomOut::doClick);
      assertEquals(30 * MINUTE, span(h));
      // centre is the time under x 200 on the graph, read before the move and the action.
      long centre = stack.getOverlayTime(200).getTime();
      h.act("the range centred on a point", () -> {
        // The mouse move puts the pointer at x 200, then center_here is called directly on the
        // graph's action map.
        label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 200, 100, 0, false));
        stack.getActionMap().get("center_here").actionPerformed(null);
      });
      assertEquals(30 * MINUTE, span(h));
      // A 30-minute range centred on that time starts 15 minutes before it; a second of slack is
      // allowed.
      assertTrue(Math.abs(centre - h.filter().getStart().getTimeInMillis() - 15 * MINUTE) <= 1000, "centred on the point");

      long end = h.filter().getEnd().getTimeInMillis();
      h.act("a range dragged past the graph's right edge", () -> {
        // Dragging 100 pixels past the label's right edge must still give a range that ends no
        // more than a minute before the old end.
        for (int[] e : new int[][] {{MouseEvent.MOUSE_PRESSED, 200}, {MouseEvent.MOUSE_DRAGGED, label.getWidth() + 100}, {MouseEvent.MOUSE_RELEASED, label.getWidth() + 100}}) {
          label.dispatchEvent(new MouseEvent(label, e[0], System.currentTimeMillis(), 0, e[1], label.getHeight() / 2 + 30, 1, false, MouseEvent.BUTTON1));
        }
      });
      assertTrue(h.filter().getEnd().getTimeInMillis() >= end - MINUTE, "ends at the graph's end");
    }
  }

  @Test
  void directionRanksHostsBySentReceivedOrBoth() throws Exception {
    try (Harness h = new Harness()) {
      HostUsageTableModel m = h.model(HostUsageTableModel.class);
      Harness.await("the first view", () -> h.filter().hasSavedViews() && m.getRowCount() > 0);
      // By default each row's total equals its sent bytes.
      for (HostUsageData d : rows(m)) {
        assertEquals(d.getSentBytes(), d.getTotalBytes());
      }
      h.act("listeners", () -> h.button("Show listeners only").doClick());
      // In listeners mode each total equals the received bytes; in both mode it is sent plus
      // received.
      Harness.await("the listeners' table", () -> rows(m).stream().allMatch(d -> d.getTotalBytes() == d.getRecvBytes()));
      h.act("both", () -> h.button("Show both talkers and listeners").doClick());
      Harness.await("the table of both", () -> rows(m).stream().allMatch(d -> d.getTotalBytes() == d.getRecvBytes() + d.getSentBytes()));
    }
  }

  /** Whether a band of the host stack reaches the upper fifth of the plot. */
  private static boolean tall(NSGraph stack) {
    java.awt.Image img = stack.getGraph().getImage();
    // Drawing into an RGB buffer makes the pixels readable whatever kind of Image the graph holds.
    java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(img.getWidth(null), img.getHeight(null), java.awt.image.BufferedImage.TYPE_INT_RGB);
    b.createGraphics().drawImage(img, 0, 0, null);
    // Any pixel that is neither white nor black counts as a band. For a 500 by 200 image the scan
    // covers x 60 to 459 and y 15 to 39.
    for (int x = 60; x < b.getWidth() - 40; x++) {
      for (int y = 15; y < b.getHeight() / 5; y++) {
        int rgb = b.getRGB(x, y) & 0xFFFFFF;
        if (rgb != 0xFFFFFF && rgb != 0) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  void graphScaleSetsTheYAxis() throws Exception {
    try (Harness h = new Harness()) {
      Harness.await("the first view", () -> h.filter().hasSavedViews());
      NSGraph stack = h.field("m_graphHostStacked", NSGraph.class);
      // The default scale fits the data, so a band reaches the top fifth.
      assertTrue(tall(stack), "Auto scales to the data");
      javax.swing.JPopupMenu scales = h.field("m_scalemenu", javax.swing.JPopupMenu.class);
      // Under the 10GB/s scale the sample traffic no longer reaches the top fifth.
      h.act("10GB/s", Harness.menuItem(scales, "10GB/s")::doClick);
      Harness.await("the flat graph", () -> !tall(stack));
    }
  }

  @Test
  void autoRefreshCountsDownToAQuery() throws Exception {
    // A stored rate of 1 starts the countdown near a minute; the finally block stores 3 again.
    new NSPreferences().put("IMFLOWS_refresh_rate", "1");
    try (Harness h = new Harness()) {
      NSDropDownButton box = h.field("m_autoRefreshComboBox", NSDropDownButton.class);
      // Text starting " 0:5" means between 50 and 59 seconds are left.
      Harness.await("the first view", () -> h.filter().hasSavedViews() && box.getText().startsWith(" 0:5"));
      javax.swing.JPopupMenu rates = h.field("m_autorefreshMenu", javax.swing.JPopupMenu.class);
      Harness.onEdt(Harness.menuItem(rates, "OFF")::doClick);
      // OFF stops the countdown and shows "--:--".
      Harness.await("the stopped countdown", () -> box.getText().equals("--:--"));
      Harness.onEdt(Harness.menuItem(rates, "1 minute")::doClick);
      java.lang.reflect.Field left = NSFlows.class.getDeclaredField("secondsLeft");
      left.setAccessible(true);
      // Setting the private secondsLeft to 2 brings the automatic query within seconds; act waits
      // for it to redraw the graph.
      h.act("the automatic query", () -> {
        try {
          left.setInt(h.plugin, 2);
        } catch (IllegalAccessException e) {
          throw new AssertionError(e);
        }
      });
    } finally {
      new NSPreferences().put("IMFLOWS_refresh_rate", "3");
    }
  }

  @Test
  void exporterAndInterfaceChoiceNarrowsTheQuery() throws Exception {
    try (Harness h = new Harness()) {
      SessionTableModel sessions = h.model(SessionTableModel.class);
      // The exporter drop-down's popup is private, so it is read by reflection.
      javax.swing.JPopupMenu popup = Harness.field(h.reg.getExporterDropDown(), NSExporterDropDown.class, "m_popup", javax.swing.JPopupMenu.class);
      // Waits until an item "3" is in the menu, so the click below has a target.
      Harness.await("the exporters", () -> h.filter().hasSavedViews() && Harness.menuItem(popup, "3") != null);
      h.act("exporter 192.0.2.2, interface 3", Harness.menuItem(popup, "3")::doClick);
      InetAddress exporter = InetAddress.getByName("192.0.2.2");
      Harness.await("its sessions", () -> sessions.getRowCount() > 0);
      // Each session must come from that exporter and use interface 3 as its input or output.
      for (Object o : new Vector<>(sessions.getDataVector())) {
        SessionData s = (SessionData) o;
        assertEquals(exporter, s.getExporterIP());
        assertTrue(s.getInputInterface() == 3 || s.getOutputInterface() == 3);
      }
      // Back and forward select the saved exporter's interface in its submenu again.
      NSNavigationStatus nav = h.reg.getNavStat();
      h.act("back", Harness.field(nav, NSNavigationStatus.class, "m_rev", javax.swing.JButton.class)::doClick);
      h.act("forward", Harness.field(nav, NSNavigationStatus.class, "m_fwd", javax.swing.JButton.class)::doClick);
      Harness.await("interface 3 selected again", Harness.menuItem(popup, "3")::isSelected);
      // The host program picks another interface of the same exporter.
      h.act("interface 2", () -> h.reg.getExporterDropDown().setExporterAndInterface(exporter, (short) 9, 2, "", ""));
      // The filter takes the interface given by the host program.
      assertEquals(2, h.filter().getInterface());
    }
  }

  @Test
  void filtersFromFieldsTablesAndClearButtons() throws Exception {
    try (Harness h = new Harness()) {
      HostUsageTableModel hosts = h.model(HostUsageTableModel.class);
      ProtocolDistributionTableModel ports = h.model(ProtocolDistributionTableModel.class);
      Harness.await("the first view", () -> h.filter().hasSavedViews() && hosts.getRowCount() > 0);
      javax.swing.JTextField hostField = Harness.field(h.reg.getNavStat(), NSNavigationStatus.class, "m_hostTextField", javax.swing.JTextField.class);
      h.act("the typed host", () -> {
        // postActionEvent fires the field's action as pressing Enter would.
        hostField.setText("alpha.example.com");
        hostField.postActionEvent();
      });
      // The typed name ends up in the filter as its address.
      assertEquals("ip=192.0.2.10", h.filter().getFilterString().trim());
      h.act("the cleared host", () -> h.button("Clear host filter").doClick());
      assertEquals("", h.filter().getFilterString().trim());

      javax.swing.JTable portTable = h.field("m_protoTable", NSProtocolList.class).getProtoTable();
      // The first row's port is the one to exclude.
      int port = ((ProtocolDistributionData) ports.getDataVector().get(0)).getPort();
      h.act("the excluded port", () -> {
        portTable.setRowSelectionInterval(0, 0);
        // port_filter_exclude acts on the selected port table row.
        h.plugin.getActionMap().get("port_filter_exclude").actionPerformed(null);
      });
      assertTrue(h.filter().getFilterString().contains("port!=" + port), h.filter().getFilterString());
      // The port must leave the table once the query returns.
      Harness.await("the ports without it", () -> new Vector<>(ports.getDataVector()).stream()
          .noneMatch(o -> ((ProtocolDistributionData) o).getPort() == port));

      NSGraph pie = h.field("m_graphHostPie", NSGraph.class);
      HostUsageData first = rows(hosts).get(0);
      // Finds a pie pixel in the first host's colour.
      java.awt.Point at = Harness.pixel(pie.getGraph().getImage(), first.getColor().getRGB() & 0xFFFFFF);
      h.act("the host double-clicked in the pie", () -> {
        JLabel l = pie.getContents();
        // The image is centred in the label, so half the spare width and height are added: a
        // 200-wide image in a 300-wide label shifts x by 50.
        int x = at.x + (l.getWidth() - pie.getGraph().getIconWidth()) / 2;
        int y = at.y + (l.getHeight() - pie.getGraph().getIconHeight()) / 2;
        // A click count of 2 makes this a double click.
        l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 2, false, MouseEvent.BUTTON1));
      });
      assertTrue(h.filter().getFilterString().contains("ip=" + first.getHostAddress().getHostAddress()), h.filter().getFilterString());

      javax.swing.JTable hostTable = h.field("m_hostTable", NSHostsList.class).getHostTable();
      InetAddress top = rows(hosts).get(0).getHostAddress();
      h.act("the host from the table", () -> {
        hostTable.setRowSelectionInterval(0, 0);
        // host_filter acts on the selected host table row.
        h.plugin.getActionMap().get("host_filter").actionPerformed(null);
      });
      assertTrue(h.filter().getFilterString().contains("ip=" + top.getHostAddress()), h.filter().getFilterString());
      javax.swing.JTextField portField = Harness.field(h.reg.getNavStat(), NSNavigationStatus.class, "m_portTextField", javax.swing.JTextField.class);
      h.act("the port with an excluded protocol", () -> {
        portField.setText("443/!UDP");
        portField.postActionEvent();
      });
      // "/!UDP" becomes a protocol exclusion after the port.
      assertTrue(h.filter().getFilterString().contains("port=443 proto!=17"), h.filter().getFilterString());
      // The field's tooltip shows the port filter as entered.
      Harness.await("the field showing it", () -> "Port 443/!UDP".equals(portField.getToolTipText()));
      javax.swing.JTextField vlanField = Harness.field(h.reg.getNavStat(), NSNavigationStatus.class, "m_vlanTextField", javax.swing.JTextField.class);
      h.act("the typed VLAN", () -> {
        vlanField.setText("30");
        vlanField.postActionEvent();
      });
      // Text that is no VLAN keeps the VLAN filter.
      Harness.onEdt(() -> {
        vlanField.setText("abc");
        vlanField.postActionEvent();
      });
      // The VLAN filter of 30 stays at the end of the filter string.
      assertTrue(h.filter().getFilterString().endsWith("vlan=30"), h.filter().getFilterString());
      // A hex-only name that doesn't resolve, and a bare "!", are refused like other bad text.
      String kept = h.filter().getFilterString();
      // Each piece of bad text leaves the filter string as it was and turns the field's text red.
      for (String text : new String[] {"cafe", "!"}) {
        Harness.onEdt(() -> {
          hostField.setText(text);
          hostField.postActionEvent();
        });
        assertEquals(kept, h.filter().getFilterString());
        assertEquals(java.awt.Color.RED, hostField.getForeground());
      }
    }
  }

  /**
   * Copies the table's rows, leaving out those whose type is 0.
   */
  static Vector<HostUsageData> rows(HostUsageTableModel m) {
    Vector<HostUsageData> v = new Vector<>();
    for (Object o : new Vector<>(m.getDataVector())) {
      if (((HostUsageData) o).getType() != 0) {
        v.add((HostUsageData) o);
      }
    }
    return v;
  }
}
