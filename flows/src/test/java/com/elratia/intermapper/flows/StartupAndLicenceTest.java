/*
 * Covers first start and the free licence. With an empty data file, the client opens a setup
 * wizard inside a JFrame. Adding an sFlow exporter through the config window's popup moves the
 * wizard to its finished slide. With the default data, a query two hours back raises the free-time
 * popup and leaves the shown filter in place. A third test runs StringComparator's main in a
 * separate JVM and requires exit code 0.
 */
package com.elratia.intermapper.flows;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elratia.intermapper.flows.help.NSIntroPanel;
import java.awt.Component;
import java.awt.Window;
import java.nio.file.Path;
import java.util.GregorianCalendar;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class StartupAndLicenceTest {
  /**
   * Searches every component of each showing JFrame's content pane for an NSIntroPanel, returning
   * null until one appears.
   */
  private static NSIntroPanel wizard() {
    for (Window w : Window.getWindows()) {
      if (w instanceof JFrame && w.isShowing()) {
        for (Component c : Harness.all(((JFrame) w).getContentPane())) {
          if (c instanceof NSIntroPanel) {
            return (NSIntroPanel) c;
          }
        }
      }
    }
    return null;
  }

  @Test
  void wizardOpensWithoutExportersAndFinishesOnceOneIsAdded() throws Exception {
    try (Harness h = new Harness(Path.of("../stubs/data/empty.csv"))) {
      Harness.await("the setup wizard", () -> wizard() != null);
      NSIntroPanel wizard = wizard();
      Harness.await("the server's addresses", () -> h.reg.getConfigWindow().getConf().getIPList() != null
          && !h.reg.getConfigWindow().getConf().getIPList().isEmpty());
      NSConfigWindow cw = h.reg.getConfigWindow();
      // The popup is queued rather than waited on, since the test then has to find and answer its
      // dialog.
      SwingUtilities.invokeLater(cw::showSFlowExporterPopup);
      Harness.await("the sFlow dialog", () -> Harness.dialog("Enter sFlow Information") != null);
      Harness.onEdt(() -> cw.sFlowExporter.setText("203.0.113.50"));
      Harness.click(Harness.dialog("Enter sFlow Information"), "OK");
      // The finished slide is recognised by a showing JEditorPane whose text contains "now
      // receiving flow data".
      Harness.await("the finished slide", () -> Harness.all(wizard).stream().anyMatch(c -> c.isShowing()
          && c instanceof javax.swing.JEditorPane && ((javax.swing.JEditorPane) c).getText().contains("now receiving flow data")));
      // The wizard's window is disposed on the event thread before the harness closes.
      SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(wizard).dispose());
    }
  }

  @Test
  void freeLicenceKeepsQueriesInTheLastHour() throws Exception {
    try (Harness h = new Harness()) {
      Harness.await("the free licence", () -> h.filter().hasSavedViews()
          && h.reg.getConfigWindow().getConf().getLicenseTypeInt() == 7);
      // The filter on show before the out-of-range query, for comparison afterwards.
      Object shown = h.filter();
      NSFlows main = h.plugin;
      Harness.onEdt(() -> {
        // At 12:00 this makes end 10:00 and start 09:45, so the whole range lies outside the last
        // hour.
        GregorianCalendar end = new GregorianCalendar();
        end.add(GregorianCalendar.HOUR, -2);
        GregorianCalendar start = (GregorianCalendar) end.clone();
        start.add(GregorianCalendar.MINUTE, -15);
        // The filter is copied before the time is set, and updatePanel then runs the query. The
        // assertion below checks that the copy did not replace the shown filter.
        h.reg.getFilterManager().copyFilter();
        h.reg.getFilterManager().setTime(start, end);
        h.plugin.updatePanel();
      });
      Harness.await("the free-time warning", () -> main.m_freePopup != null && main.m_freePopup.isShowing());
      assertEquals(shown, h.filter());
      Harness.onEdt(() -> main.m_freePopup.dispose());
    }
  }

  @Test
  void stringComparatorSelfTestPasses() throws Exception {
    // Uses the running JVM's own java binary and class path. Standard error is merged in, and all
    // output is read so the child cannot stall before waitFor.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "com.elratia.intermapper.flows.about.StringComparator")
        .redirectErrorStream(true).start();
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
  }
}
