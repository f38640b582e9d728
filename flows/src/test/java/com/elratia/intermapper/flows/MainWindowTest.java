package com.elratia.intermapper.flows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.util.Vector;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import org.junit.jupiter.api.Test;

class MainWindowTest {
  private static final long MINUTE = 60000;

  private static long span(Harness h) {
    return h.filter().getEnd().getTimeInMillis() - h.filter().getStart().getTimeInMillis();
  }

  @Test
  void timeNavigationMovesTheQueriedRange() throws Exception {
    try (Harness h = new Harness()) {
      Harness.await("the first view", () -> h.filter().hasSavedViews());
      long start = h.filter().getStart().getTimeInMillis();
      h.act("the previous period", () -> h.button("Backward in time").doClick());
      assertEquals(start, h.filter().getEnd().getTimeInMillis());
      assertEquals(15 * MINUTE, span(h));
      h.act("the next period", () -> h.button("Forward in time").doClick());
      assertEquals(start, h.filter().getStart().getTimeInMillis());
      h.act("now", () -> h.button("Forward to now").doClick());
      assertTrue(System.currentTimeMillis() - h.filter().getEnd().getTimeInMillis() < MINUTE);
      JComboBox<?> durations = h.field("m_durations", JComboBox.class);
      h.act("half an hour", () -> durations.setSelectedItem("30 minutes"));
      assertEquals(30 * MINUTE, span(h));

      NSGraph stack = h.field("m_graphHostStacked", NSGraph.class);
      JLabel label = stack.getContents();
      h.act("the dragged range", () -> {
        int y = label.getHeight() / 2 + 30;
        for (int[] e : new int[][] {{MouseEvent.MOUSE_PRESSED, 200}, {MouseEvent.MOUSE_DRAGGED, 400}, {MouseEvent.MOUSE_RELEASED, 400}}) {
          label.dispatchEvent(new MouseEvent(label, e[0], System.currentTimeMillis(), 0, e[1], y, 1, false, MouseEvent.BUTTON1));
        }
      });
      assertTrue(span(h) < 30 * MINUTE / 2, "zoomed to " + span(h));
      javax.swing.JButton zoomOut = Harness.field(h.reg.getNavStat(), NSNavigationStatus.class, "m_zoomout", javax.swing.JButton.class);
      h.act("zoom out", zoomOut::doClick);
      assertEquals(30 * MINUTE, span(h));
    }
  }

  @Test
  void directionRanksHostsBySentReceivedOrBoth() throws Exception {
    try (Harness h = new Harness()) {
      HostUsageTableModel m = h.model(HostUsageTableModel.class);
      Harness.await("the first view", () -> h.filter().hasSavedViews() && m.getRowCount() > 0);
      for (HostUsageData d : rows(m)) {
        assertEquals(d.getSentBytes(), d.getTotalBytes());
      }
      h.act("listeners", () -> h.button("Show listeners only").doClick());
      Harness.await("the listeners' table", () -> rows(m).stream().allMatch(d -> d.getTotalBytes() == d.getRecvBytes()));
      h.act("both", () -> h.button("Show both talkers and listeners").doClick());
      Harness.await("the table of both", () -> rows(m).stream().allMatch(d -> d.getTotalBytes() == d.getRecvBytes() + d.getSentBytes()));
    }
  }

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
