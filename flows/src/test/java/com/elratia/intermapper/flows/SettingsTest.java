/*
 * Checks the exporter and settings side of the client. Disabling an exporter removes it from the
 * exporter drop-down, and a tag set by one client is seen by a second client on the same server. A
 * new NetFlow port survives the settings window being rebuilt, and refused serial keys leave the
 * licence as it was. The drop-down's entries are read from its private m_popup menu by reflection.
 * Table edits go through setValueAt on the event thread.
 */
package com.elratia.intermapper.flows;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import org.junit.jupiter.api.Test;

class SettingsTest {
  /**
   * Returns the first row whose exporter id starts with the given text and whose exporter offset
   * is 0, or -1 when there is none; rows with a non-zero offset are passed over.
   */
  private static int row(ExporterTableModel m, String exporter) {
    for (int i = 0; i < m.getRowCount(); i++) {
      if (m.getExporter(i).getExporterIdString().startsWith(exporter) && m.getExporterOffset(i) == 0) {
        return i;
      }
    }
    return -1;
  }

  private static List<String> dropDown(Harness h) throws Exception {
    return Harness.texts(Harness.field(h.reg.getExporterDropDown(), NSExporterDropDown.class, "m_popup", JPopupMenu.class));
  }

  private static boolean listed(Harness h, String exporter) {
    try {
      return dropDown(h).stream().anyMatch(t -> t != null && (t + " ").startsWith(exporter + " "));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  @Test
  void disablingAnExporterTakesItOutOfTheDropDown() throws Exception {
    try (Harness h = new Harness()) {
      ExporterTableModel m = h.field("m_exporterTable", NSExporters.class).getTableModel();
      Harness.await("the exporters", () -> listed(h, "192.0.2.1") && row(m, "192.0.2.1") >= 0);
      // Column 0 takes the enabled flag as a Boolean.
      Harness.onEdt(() -> m.setValueAt(false, row(m, "192.0.2.1"), 0));
      Harness.await("the exporter to leave the drop-down", () -> !listed(h, "192.0.2.1") && listed(h, "192.0.2.2"));
    }
  }

  @Test
  void tagShowsInTheNextExporterList() throws Exception {
    try (Harness h = new Harness()) {
      ExporterTableModel m = h.field("m_exporterTable", NSExporters.class).getTableModel();
      Harness.await("the exporters", () -> row(m, "192.0.2.2") >= 0);
      // Column 4 takes the tag.
      Harness.onEdt(() -> m.setValueAt("core", row(m, "192.0.2.2"), 4));
      Harness.await("the tag in the drop-down", () -> listed(h, "192.0.2.2 -- core"));
      // The second Harness is a new client on the same server, so the tag it reads must have come
      // through the server.
      try (Harness second = new Harness(h.server)) {
        ExporterTableModel m2 = second.field("m_exporterTable", NSExporters.class).getTableModel();
        Harness.await("the second client's list", () -> row(m2, "192.0.2.2") >= 0);
        assertEquals("core", m2.getExporter(row(m2, "192.0.2.2")).getTag());
      }
    }
  }

  @Test
  void netflowPortChangeIsAcceptedAndReadBack() throws Exception {
    try (Harness h = new Harness()) {
      NSConfigWindow cw = h.reg.getConfigWindow();
      // All four values must match the ones the server starts with, so the window is not caught
      // half filled.
      Harness.await("the settings window's values", () -> cw.getConf().getNetflowPort() == 2055
          && cw.netflowPortField.getValue() == 2055 && cw.sFlowPortField.getValue() == 6343 && cw.numQThreads.getValue() == 2);
      javax.swing.AbstractButton ok = Harness.buttonIn(cw, "OK");
      Harness.onEdt(() -> {
        cw.netflowPortField.setValue(2056);
        ok.doClick();
      });
      // A new port needs a server restart; the rebuilt window reads the settings back.
      Harness.await("the new port", () -> h.reg.getConfigWindow() != cw && h.reg.getConfigWindow() != null
          && h.reg.getConfigWindow().getConf().getNetflowPort() == 2056);
      // The database size shows that settings other than the port came back unchanged.
      assertEquals(2, h.reg.getConfigWindow().getConf().getDbSize(), "the database size the server had");
    }
  }

  @Test
  void serialKeyIsRefusedAndEachRefusalShows() throws Exception {
    try (Harness h = new Harness()) {
      Harness.await("the free licence", () -> h.reg.getConfigWindow().getConf().getLicenseTypeInt() == 7);
      NSConfigWindow cw = h.reg.getConfigWindow();
      // Two passes check that a second refusal also raises its own dialog.
      for (int i = 0; i < 2; i++) {
        Harness.onEdt(() -> {
          cw.regKey.setText("ABCDE-12345-FGHIJ");
          cw.updateSerialNumber();
        });
        Harness.await("the error dialog", () -> Harness.dialog("Error") != null);
        JDialog d = Harness.dialog("Error");
        Harness.click(d, "Continue");
        // The old dialog must be gone before the next pass, or Harness.dialog("Error") would find
        // it again.
        Harness.await("the dialog to close", () -> Harness.dialog("Error") == null);
      }
      // The config is fetched again and given 500 ms to arrive. The licence type must still be 7
      // and the key empty, so neither refusal was stored.
      Harness.onEdt(() -> h.reg.getSessionComm().sendGetConfig1());
      Thread.sleep(500);
      assertEquals(7, h.reg.getConfigWindow().getConf().getLicenseTypeInt());
      assertEquals("", h.reg.getConfigWindow().getConf().getRegKey());
    }
  }
}
