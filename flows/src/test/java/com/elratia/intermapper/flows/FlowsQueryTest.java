/*
 * Queries one host over the last hour and checks the result against totals worked out from the
 * sample records: the host's row in the hosts table, its legend colour in the pie chart, and the
 * number of its sessions.
 */
package com.elratia.intermapper.flows;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.InetAddress;
import java.util.Date;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class FlowsQueryTest {
  private static final String HOST = "192.0.2.10";

  @Test
  void hostFilterFillsHostsPieAndSessions() throws Exception {
    try (Harness h = new Harness()) {
      HostUsageTableModel hosts = h.model(HostUsageTableModel.class);
      Harness.await("the first query's hosts", () -> hosts.getRowCount() > 0);

      // The last hour holds every sample record; talkers rank by the bytes they sent.
      long[] sent = {0};
      // One-element arrays let the lambda below read the running totals, since lambdas need
      // effectively final variables.
      int[] count = {0};
      for (String[] f : Harness.sampleRecords()) {
        // A record adds field 11's bytes when field 7 is the host and field 12's when field 9 is.
        // It counts as one session whichever field holds the host.
        sent[0] += f[7].equals(HOST) ? Long.parseLong(f[11]) : 0;
        sent[0] += f[9].equals(HOST) ? Long.parseLong(f[12]) : 0;
        count[0] += f[7].equals(HOST) || f[9].equals(HOST) ? 1 : 0;
      }
      int sessions = count[0];
      Harness.onEdt(() -> {
        // 3590000 ms is ten seconds short of an hour, which keeps the range inside the last hour.
        h.reg.getFilterManager().changeTime(new Date(System.currentTimeMillis() - 3590000), new Date());
        h.reg.getFilterManager().selectHost(HOST);
        h.plugin.updatePanel();
      });
      InetAddress host = InetAddress.getByName(HOST);
      // Sent and total must both reach the records' sum; until they do, the table may still hold
      // an earlier query's rows.
      Harness.await("the host's bytes over the hour", () -> row(hosts, host) != null
          && row(hosts, host).getSentBytes() == sent[0] && row(hosts, host).getTotalBytes() == sent[0]);
      HostUsageData row = row(hosts, host);

      NSGraph pie = h.field("m_graphHostPie", NSGraph.class);
      // The pie is taken as drawn once its image is 200 wide.
      Harness.await("the host pie", () -> pie.getGraph().getIconWidth() == 200);
      // Masking off the alpha byte compares the row's colour with the pixels' RGB only.
      assertNotNull(Harness.pixel(pie.getGraph().getImage(), row.getColor().getRGB() & 0xFFFFFF), "the host's legend colour is in the pie");

      SessionTableModel table = h.model(SessionTableModel.class);
      // Every session row must involve the host, and there must be exactly as many as the records
      // that name it.
      Harness.await("the host's sessions", () -> table.getRowCount() == sessions && sessionsOf(table, host) == sessions);
    }
  }

  /**
   * Counts sessions whose client or server address is the host, over a copy of the rows.
   */
  private static int sessionsOf(SessionTableModel t, InetAddress host) {
    int n = 0;
    for (Object o : new Vector<>(t.getDataVector())) {
      SessionData s = (SessionData) o;
      n += host.equals(s.getClientIP()) || host.equals(s.getServerIP()) ? 1 : 0;
    }
    return n;
  }

  /**
   * Returns the first row for the host, or null while the table doesn't hold it yet.
   */
  private static HostUsageData row(HostUsageTableModel m, InetAddress host) {
    for (Object o : new Vector<>(m.getDataVector())) {
      HostUsageData d = (HostUsageData) o;
      if (host.equals(d.getHostAddress())) {
        return d;
      }
    }
    return null;
  }
}
