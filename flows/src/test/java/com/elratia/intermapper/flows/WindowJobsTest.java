/*
 * Exercises jobs done from the main window. These cover copying host rows and addresses to the
 * system clipboard and session actions that rewrite the filter. They also cover header clicks that
 * sort and column moves saved to preferences, plus the status bar's texts and layout. Service
 * names in the ports table, the About window's server statistics and the dialog shown when the
 * server shuts down are checked too. Each test opens its own Harness and reaches controls through
 * action maps, private fields or component searches. It checks models and labels rather than
 * pixels.
 */
package com.elratia.intermapper.flows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import org.junit.jupiter.api.Test;

class WindowJobsTest {
  /**
   * Reads the system clipboard as a plain string; it throws if the clipboard holds no string.
   */
  private static String clipboard() throws Exception {
    return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
  }

  @Test
  void copyRowsAndAddresses() throws Exception {
    try (Harness h = new Harness()) {
      HostUsageTableModel hosts = h.model(HostUsageTableModel.class);
      Harness.await("the hosts", () -> h.filter().hasSavedViews() && hosts.getRowCount() > 2);
      JTable table = h.field("m_hostTable", NSHostsList.class).getHostTable();
      String first = hosts.getDataAt(0).getHostAddress().getHostAddress();
      String second = hosts.getDataAt(1).getHostAddress().getHostAddress();
      Harness.onEdt(() -> {
        // Rows 0 and 1 are selected first, and host_copy_ip is expected to join their addresses
        // with "\n", for example "a\nb".
        table.setRowSelectionInterval(0, 1);
        h.plugin.getActionMap().get("host_copy_ip").actionPerformed(null);
      });
      assertEquals(first + "\n" + second, clipboard());
      // host_copy is expected to put the two whole rows on two lines.
      Harness.onEdt(() -> h.plugin.getActionMap().get("host_copy").actionPerformed(null));
      String rows = clipboard();
      assertTrue(rows.split("\n").length == 2 && rows.contains(first) && rows.contains(second), rows);
    }
  }

  @Test
  void sessionsMenuFindsLikeSessionsAndFitsTheTime() throws Exception {
    try (Harness h = new Harness()) {
      SessionTableModel sessions = h.model(SessionTableModel.class);
      Harness.await("the sessions", () -> h.filter().hasSavedViews() && sessions.getRowCount() > 0);
      NSSessions tab = h.field("m_sessionTable", NSSessions.class);
      JTable table = tableOf(h, sessions);
      SessionData s = sessions.getRow(0);
      h.act("sessions like the first", () -> {
        table.setRowSelectionInterval(0, 0);
        tab.getActionMap().get("query_sessions").actionPerformed(null);
      });
      assertEquals("ip=" + s.getServerIP().getHostAddress() + " port=" + s.getServerPort() + " proto=" + s.getProto(),
          h.filter().getFilterString().trim().replaceAll("\\s+", " "));
      Harness.await("the like sessions", () -> sessions.getRowCount() > 0);
      // Every row left after the query must share the first session's server address; the loop
      // walks a copy of the data vector.
      for (Object o : new Vector<>(sessions.getDataVector())) {
        assertEquals(s.getServerIP(), ((SessionData) o).getServerIP());
      }
      // Row 0 of the new result, taken before the time action runs on it.
      SessionData t = sessions.getRow(0);
      h.act("the session's time", () -> {
        table.setRowSelectionInterval(0, 0);
        tab.getActionMap().get("expand_time_query").actionPerformed(null);
      });
      // The filter's start and end must equal the session's start time and last update, to the
      // millisecond.
      assertEquals(t.getStartTime().getTime(), h.filter().getStart().getTimeInMillis());
      assertEquals(t.getLastUpdate().getTime(), h.filter().getEnd().getTimeInMillis());
    }
  }

  /**
   * Finds the JTable in the main frame whose model is the given object by identity, and fails the
   * test if there is none.
   */
  private static JTable tableOf(Harness h, Object model) {
    for (java.awt.Component c : Harness.all(h.frame.getContentPane())) {
      if (c instanceof JTable && ((JTable) c).getModel() == model) {
        return (JTable) c;
      }
    }
    throw new AssertionError("no table");
  }

  @Test
  void columnsSortAndKeepTheirWidths() throws Exception {
    try (Harness h = new Harness()) {
      HostUsageTableModel hosts = h.model(HostUsageTableModel.class);
      Harness.await("the hosts", () -> h.filter().hasSavedViews() && hosts.getRowCount() > 2);
      JTable table = tableOf(h, hosts);
      JTableHeader header = table.getTableHeader();
      // Model column 4 is the one sorted by total bytes, as the check below requires.
      int bytes = 4;
      Harness.onEdt(() -> {
        // The model index is converted to a view index because columns may be reordered. The click
        // lands 5 pixels inside the left edge of that header cell.
        int x = header.getHeaderRect(table.convertColumnIndexToView(bytes)).x + 5;
        header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, x, 5, 1, false, MouseEvent.BUTTON1));
      });
      assertEquals(bytes, hosts.getSortColumn());
      Vector<HostUsageData> rows = MainWindowTest.rows(hosts);
      // The direction is not fixed; either way neighbouring rows must be in order, so 10, 20, 20
      // passes ascending.
      boolean asc = hosts.isSortAsc();
      for (int i = 1; i < rows.size(); i++) {
        long a = rows.get(i - 1).getTotalBytes();
        long b = rows.get(i).getTotalBytes();
        assertTrue(asc ? a <= b : a >= b, "sorted by bytes");
      }
      // Records the model index of each view column, then swaps positions 1 and 2 to predict the
      // order after moveColumn(1, 2).
      int[] order = new int[table.getColumnCount()];
      for (int i = 0; i < order.length; i++) {
        order[i] = table.convertColumnIndexToModel(i);
      }
      int moved = order[1];
      order[1] = order[2];
      order[2] = moved;
      Harness.onEdt(() -> {
        table.getColumnModel().moveColumn(1, 2);
        // Sets the width of the column for model index 1 to 211.
        table.getColumnModel().getColumn(table.convertColumnIndexToView(1)).setWidth(211);
        // The header release is sent to trigger saving. The values are then read back through a
        // fresh HostUsageTableModel and NSPreferences.
        header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
      });
      assertEquals(211, new HostUsageTableModel(null).getColumnWidth(1));
      // The expected order is the model indexes joined by ";", for example "0;2;1;3", stored under
      // the model key plus "columnOrder".
      assertEquals(java.util.Arrays.stream(order).mapToObj(Integer::toString).collect(java.util.stream.Collectors.joining(";")),
          new NSPreferences().get(hosts.getKey() + "columnOrder", ""));
    }
  }

  @Test
  void statusBarShowsTheViewTheDatabaseAndTheServerState() throws Exception {
    try (Harness h = new Harness()) {
      NSQueryStatus status = h.field("m_status", NSQueryStatus.class);
      // The answer must read like "120 sessions in current view 3.4 MB", and the message must
      // mention the database total.
      Harness.await("the status", () -> h.filter().hasSavedViews()
          && status.getAnswer().getText().matches("\\d+ sessions in current view .*B.*")
          && status.getMessage().getText().contains("total in database"));
      h.reg.getSessionComm().sendServerStateRequest();
      // With the default data the server reports three exporters in the state label's tooltip.
      Harness.await("the server state", () -> "Collecting from 3 exporters".equals(stateLabel(h).getToolTipText()));
      ExporterTableModel exporters = h.field("m_exporterTable", NSExporters.class).getTableModel();
      Harness.onEdt(() -> {
        // Disables every exporter, then asks the server for its state again.
        for (int i = 0; i < exporters.getRowCount(); i++) {
          exporters.setValueAt(false, i, 0);
        }
      });
      h.reg.getSessionComm().sendServerStateRequest();
      Harness.await("the warning", () -> "No exporters enabled".equals(stateLabel(h).getText()));
      h.act("the empty view", () -> h.button("Refresh").doClick());
      assertTrue(status.getProgressBar().getHeight() > 5, "the progress bar shows");
      // Each label must show in full: at least its preferred width, with its right edge inside the
      // status panel.
      for (JLabel l : new JLabel[] {status.getMessage(), stateLabel(h), status.getDataFetchIcon()}) {
        assertTrue(l.getWidth() >= l.getPreferredSize().width && l.getX() + l.getWidth() <= h.reg.getStatusPanel().getWidth(), l.getText());
      }
    }
  }

  /**
   * Reads NSStatusPanel's private m_serverState label by reflection and turns reflection errors
   * into an AssertionError.
   */
  private static JLabel stateLabel(Harness h) {
    try {
      return Harness.field(h.reg.getStatusPanel(), NSStatusPanel.class, "m_serverState", JLabel.class);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  void servicesAreNamedInThePortsTable() throws Exception {
    try (Harness h = new Harness()) {
      ProtocolDistributionTableModel ports = h.model(ProtocolDistributionTableModel.class);
      Harness.await("the ports", () -> h.filter().hasSavedViews() && ports.getRowCount() > 0);
      // The rows and their service names are checked under separate conditions. Port 443 must show
      // "HTTPS" in column 1.
      Harness.await("the service names", () -> {
        for (int r = 0; r < ports.getRowCount(); r++) {
          ProtocolDistributionData d = (ProtocolDistributionData) ports.getDataVector().get(r);
          if (d.getPort() == 443 && "HTTPS".equals(ports.getStringValueAt(r, 1))) {
            return true;
          }
        }
        return false;
      });
    }
  }

  @Test
  void aboutShowsTheServerStatistics() throws Exception {
    // The machine's node name, which the server is expected to report.
    String node = Files.readString(Path.of("/etc/hostname")).trim();
    try (Harness h = new Harness()) {
      Harness.await("the server statistics", () -> node.equals(h.reg.getConfigWindow().getConf().getNodeName()));
      Harness.onEdt(() -> h.plugin.getActionMap().get("view-about").actionPerformed(null));
      Harness.await("the About window", () -> {
        for (Window w : Window.getWindows()) {
          if (w instanceof com.elratia.intermapper.flows.about.AboutWin && w.isShowing()) {
            return Harness.all(w).stream().anyMatch(c -> c instanceof JLabel && node.equals(((JLabel) c).getText()));
          }
        }
        return false;
      });
      // Disposes every AboutWin on the event thread, shown or not.
      for (Window w : Window.getWindows()) {
        if (w instanceof com.elratia.intermapper.flows.about.AboutWin) {
          SwingUtilities.invokeAndWait(w::dispose);
        }
      }
    }
  }

  @Test
  void serverShutdownIsShownAndClosesTheConnection() throws Exception {
    try (Harness h = new Harness()) {
      Harness.await("the first view", () -> h.filter().hasSavedViews());
      // After the server shuts down, the client must show an Error dialog. Once it is dismissed,
      // the session connection must stop running.
      h.server.shutdown();
      Harness.await("the shutdown dialog", () -> Harness.dialog("Error") != null);
      Harness.click(Harness.dialog("Error"), "Continue");
      Harness.await("the closed connection", () -> !h.reg.getSessionComm().isRunning());
    }
  }
}
