/*
 * Drives the client's report features through a Harness. One test fires the "save" action and
 * answers the file dialog it raises with a folder and a bare file name. It then reads the text of
 * the PDF that appears there using the external pdftotext tool. The other test renders each
 * printable page into an in-memory image and looks for the top host's colour on the host page.
 * Both tests take the top host from the first row of HostUsageTableModel once that model has rows.
 */
package com.elratia.intermapper.flows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.FileDialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class ReportTest {
  /**
   * Returns the first showing FileDialog among all of the JVM's windows, or null while none is up.
   * It serves both as the await condition and as the way to fetch the dialog.
   */
  private static FileDialog fileDialog() {
    for (Window w : Window.getWindows()) {
      if (w instanceof FileDialog && w.isShowing()) {
        return (FileDialog) w;
      }
    }
    return null;
  }

  @Test
  void saveWritesTheReportIntoTheChosenFolder() throws Exception {
    try (Harness h = new Harness()) {
      HostUsageTableModel hosts = h.model(HostUsageTableModel.class);
      Harness.await("the hosts", () -> hosts.getRowCount() > 0);
      String top = hosts.getDataAt(0).getHostAddress().getHostAddress();
      Path dir = Files.createTempDirectory("flows.reports");
      // The action is queued with invokeLater and not waited on, so the test thread stays free to
      // find and answer the file dialog the action opens.
      SwingUtilities.invokeLater(() -> h.plugin.getActionMap().get("save").actionPerformed(null));
      Harness.await("the file dialog", () -> fileDialog() != null);
      FileDialog fd = fileDialog();
      Harness.onEdt(() -> {
        // The trailing "/" marks the value as a directory path.
        fd.setDirectory(dir + "/");
        fd.setFile("flows"); // no extension, in a folder whose name holds a '.'
        // Hiding the dialog is what hands the chosen directory and name back to the save action.
        fd.setVisible(false);
      });
      // The PDF is expected at "flows.pdf": the extension must be added to the bare name even
      // though the folder name "flows.reports..." already holds a dot.
      Path pdf = dir.resolve("flows.pdf");
      // A size over 1000 bytes keeps a partly written file from passing, and the text must hold
      // the top host's address.
      Harness.await("the report", () -> pdf.toFile().length() > 1000 && text(pdf).contains(top));
      String start = new java.text.SimpleDateFormat("HH:mm").format(h.plugin.getStartDate());
      // The start time formatted as HH:mm (for example "14:05") must sit on the same line after
      // "Report For Time Range:", because [^\n]* cannot cross a newline while (?s) lets the outer
      // .* span lines; the whole text is the failure message.
      assertTrue(text(pdf).matches("(?s).*Report For Time Range: [^\\n]*" + start + ".*"), text(pdf));
    }
  }

  /** The report's text, as a PDF reader gives it. */
  private static String text(Path pdf) {
    try {
      // The "-" argument makes pdftotext write to standard output; any failure, including the tool
      // being absent, yields "", which leaves await conditions false.
      Process p = new ProcessBuilder("pdftotext", pdf.toString(), "-").start();
      String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // All output is read before waitFor, so the child cannot stall on a full pipe.
      p.waitFor();
      return text;
    } catch (Exception e) {
      return "";
    }
  }

  @Test
  void printRendersEveryPageWithTheTopHostOnTheHostPage() throws Exception {
    try (Harness h = new Harness()) {
      HostUsageTableModel hosts = h.model(HostUsageTableModel.class);
      Harness.await("the hosts", () -> hosts.getRowCount() > 0);
      // Masking with 0xFFFFFF drops the alpha byte, so the value compares with the pixels of a
      // TYPE_INT_RGB image.
      int colour = hosts.getDataAt(0).getColor().getRGB() & 0xFFFFFF;
      // Called before the page count and the per-page calls below.
      h.plugin.getPrintableStacksNPies();
      int pages = h.plugin.getNumberOfPages();
      assertTrue(pages >= 5, "pages: " + pages);
      for (int i = 0; i < pages; i++) {
        java.awt.print.PageFormat pf = h.plugin.getPageFormat(i);
        // One pixel per unit of the page format's width and height.
        BufferedImage img = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        assertEquals(Printable.PAGE_EXISTS, h.plugin.getPrintable(i).print(g, pf, i), "page " + i);
        g.dispose();
        // Page index 1 is treated as the host page.
        if (i == 1) {
          assertTrue(Harness.pixel(img, colour) != null, "the host page shows the top host's colour");
        }
      }
    }
  }
}
