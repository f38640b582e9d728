/*
 * Drives the back and forward buttons of the navigation status bar and checks that each one
 * restores the set of host addresses the hosts table showed in that saved view. Filter changes run
 * on the event thread. Each check then polls the table model from the test thread until the rows
 * match.
 */
package com.elratia.intermapper.flows;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import javax.swing.JButton;
import org.junit.jupiter.api.Test;

class FilterHistoryTest {
  /**
   * Iterates over a copy of the data vector, so rows replaced by a query while it runs don't break
   * the loop.
   */
  private static Set<InetAddress> hosts(HostUsageTableModel m) {
    Set<InetAddress> set = new HashSet<>();
    for (Object o : new Vector<>(m.getDataVector())) {
      set.add(((HostUsageData) o).getHostAddress());
    }
    return set;
  }

  @Test
  void backAndForwardRestoreTheSavedViews() throws Exception {
    try (Harness h = new Harness()) {
      HostUsageTableModel m = h.model(HostUsageTableModel.class);
      // More than five hosts and a saved view give a view to go back to that the host filter can
      // narrow.
      Harness.await("the first view", () -> m.getRowCount() > 5 && h.reg.getFilterManager().getCurrentFilter().hasSavedViews());
      Set<InetAddress> all = hosts(m);
      // Selecting the host only changes the filter; updatePanel then runs the query, both on the
      // event thread.
      Harness.onEdt(() -> {
        h.reg.getFilterManager().selectHost("2001:db8::30");
        h.plugin.updatePanel();
      });
      // The filtered set must differ from the full one, or coming back to the full set would prove
      // nothing.
      Harness.await("the host's view", () -> m.getRowCount() > 0 && !hosts(m).equals(all)
          && h.reg.getFilterManager().getCurrentFilter().hasSavedViews());
      Set<InetAddress> filtered = hosts(m);
      NSNavigationStatus nav = h.reg.getNavStat();
      // m_rev is private, so it is read by reflection and clicked on the event thread.
      Harness.onEdt(Harness.field(nav, NSNavigationStatus.class, "m_rev", JButton.class)::doClick);
      Harness.await("the first view back", () -> hosts(m).equals(all));
      // The restored view also carries its VLAN pie graph.
      assertNotNull(h.reg.getFilterManager().getCurrentFilter().getVlanPieGraph());
      Harness.onEdt(Harness.field(nav, NSNavigationStatus.class, "m_fwd", JButton.class)::doClick);
      Harness.await("the host's view again", () -> hosts(m).equals(filtered));
    }
  }
}
