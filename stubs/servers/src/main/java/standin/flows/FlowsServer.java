// The flows server stand-in (stubs/): it stands in for the network-flows collector that the
// program talks to, which can't be had here. It listens on this machine only, computes every
// answer from the flow records file it is given, and never opens a connection to anything.
package standin.flows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Usage: FlowsServer PORT RECORDS_FILE. Keeps what the settings window sets for as long as it
 * runs. It reports the free licence and refuses every serial key.
 */
public final class FlowsServer {
  /** One exporter, as the collector knows it: (address, version). */
  static final class Exporter {
    final InetAddress addr;
    int version;
    boolean enabled = true;
    boolean deleted;
    final Map<Integer, String> tags = new LinkedHashMap<>();
    int rate = 512;
    byte[] destination = new byte[20];
    String community = "public";

    Exporter(InetAddress addr, int version) {
      this.addr = addr;
      this.version = version;
    }

    boolean isSFlow() {
      return version >= 16 && version <= 21;
    }
  }

  final long started = System.currentTimeMillis();
  final List<FlowRecord> records;
  final List<Exporter> exporters = new ArrayList<>();
  final List<Connection> connections = new CopyOnWriteArrayList<>();
  private final ServerSocket socket;

  // Settings: config1 (colour schemes) and config2 (server tuning).
  int portScheme = 1;
  int hostScheme = 1;
  int threads = 2;
  int debugLevel = 15;
  int netflowPort = 2055;
  int sflowPort = 6343;
  int tableSize = 13107;
  long cacheSize = 262144;
  int interval = 60;
  int dbSize = 2;
  String dbPath = "./SESSIONDB";

  public FlowsServer(int port, Path recordsFile) throws IOException {
    records = FlowRecord.read(recordsFile, started);
    for (FlowRecord r : records) {
      if (exporter(r.exporter, r.version) == null) {
        exporters.add(new Exporter(r.exporter, r.version));
      }
    }
    socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  public int getPort() {
    return socket.getLocalPort();
  }

  synchronized Exporter exporter(InetAddress addr, int version) {
    for (Exporter e : exporters) {
      if (e.addr.equals(addr) && (e.version == version || e.isSFlow() && version >= 16 && version <= 21)) {
        return e;
      }
    }
    return null;
  }

  /** The records of exporters that are neither disabled nor deleted. */
  synchronized List<FlowRecord> liveRecords() {
    List<FlowRecord> list = new ArrayList<>();
    for (FlowRecord r : records) {
      Exporter e = exporter(r.exporter, r.version);
      if (e.enabled && !e.deleted) {
        list.add(r);
      }
    }
    return list;
  }

  /** Serves clients until the socket closes; each client gets a thread. */
  public void serve() {
    while (!socket.isClosed()) {
      try {
        Socket s = socket.accept();
        Connection c = new Connection(this, s);
        connections.add(c);
        c.start();
      } catch (IOException e) {
        if (!socket.isClosed()) {
          e.printStackTrace();
        }
      }
    }
  }

  /** Tells every client that the server shuts down, then closes. */
  public void shutdown() {
    try {
      socket.close();
    } catch (IOException e) {
      // already closed
    }
    for (Connection c : connections) {
      c.shutdown();
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: FlowsServer PORT RECORDS_FILE");
      System.exit(2);
    }
    FlowsServer server = new FlowsServer(Integer.parseInt(args[0]), Path.of(args[1]));
    Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
    System.out.println("Flows server stand-in on 127.0.0.1:" + server.getPort() + ", "
        + server.records.size() + " records");
    server.serve();
  }
}
