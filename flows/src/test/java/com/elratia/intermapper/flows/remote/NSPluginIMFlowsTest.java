package com.elratia.intermapper.flows.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dartware.intermapper.ext.Extension;
import com.dartware.intermapper.ext.ExtensionListener;
import com.elratia.intermapper.flows.Harness;
import com.elratia.intermapper.flows.HostUsageTableModel;
import standin.flows.FlowsServer;

import com.dartware.intermapper.ext.NetFlowContext;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class NSPluginIMFlowsTest {
  /** A host context as the host program builds it; the tests' own double of the host's type. */
  static class HostContext implements NetFlowContext {
    final String[] exporters;
    final String[] addresses;
    final Map<String, String> attrs;
    final List<String> errors = new java.util.ArrayList<>();

    HostContext(String[] exporters, String[] addresses, Map<String, String> attrs) {
      this.exporters = exporters;
      this.addresses = addresses;
      this.attrs = attrs;
    }

    public String getAttribute(String key) { return attrs.get(key); }
    public Iterator<?> getAttributeKeys() { return attrs.keySet().iterator(); }
    /**
     * Opening URLs does nothing here.
     */
    public void openURL(URI url) {}
    public String[] getFlowExporters() { return exporters; }
    public String[] getAddresses() { return addresses; }
    public String getInterface() { return "0"; }
    public boolean isAdministrator() { return true; }
    public void throwError(String message, Throwable exception) { errors.add(message); }
  }

  @Test
  void hostContextPreselectsTheHostAndIsListed() {
    HostContext ctx = new HostContext(new String[] {"192.0.2.1"}, new String[] {"192.0.2.10"},
        Map.of("servername", "flows.example"));
    NSPluginIMFlows plugin = new NSPluginIMFlows();
    // Only getComponent is called; the plug-in is neither started nor connected.
    plugin.getComponent(ctx);

    String filter = plugin.getRegistry().getFilterManager().getCurrentFilter().getFilterString();
    // The context's address must appear in the current filter as an ip= term.
    assertTrue(filter.contains("ip=192.0.2.10"), filter);
    String context = plugin.getContextString();
    // Each exporter and address must appear on its own tab-prefixed line, and the attribute must
    // appear as "servername:flows.example".
    assertTrue(context.contains("\t192.0.2.1\n") && context.contains("\t192.0.2.10\n")
        && context.contains("servername:flows.example"), context);
  }

  @Test
  void startedPluginQueriesOnItsOwnAndStopsCleanly() throws Exception {
    HostContext ctx = new HostContext(new String[0], new String[0], Map.of("servername", "flows.example"));
    // A list that can be added to from any thread.
    List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();
    ExtensionListener listener = new ExtensionListener() {
      public void extensionStarted(Extension e) { events.add("started"); }
      public void extensionStopped(Extension e) { events.add("stopped"); }
    };
    FlowsServer server = Harness.serve(Harness.RECORDS);
    Harness h = new Harness(server, ctx, listener);
    try {
      HostUsageTableModel hosts = h.model(HostUsageTableModel.class);
      Harness.await("the first query's hosts", () -> hosts.getRowCount() > 0);
      // The plug-in's throwError must pass the message through to the context.
      h.plugin.throwError("report this", null);
      assertEquals(List.of("report this"), ctx.errors);
      // After stop, the listener must have seen exactly "started" then "stopped", in that order.
      Harness.onEdt(h.plugin::stop);
      assertEquals(List.of("started", "stopped"), events);
      Harness.await("the connection to close", h.socket::isClosed);
    } finally {
      // Closing and shutting down run even when an assertion fails.
      h.close();
      server.shutdown();
    }
  }
}
