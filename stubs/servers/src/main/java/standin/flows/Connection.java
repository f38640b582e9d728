// Part of the flows server stand-in (stubs/): it stands in for the network-flows collector that
// the program talks to, which can't be had here. Speaks its protocol with one client.
package standin.flows;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import standin.flows.FlowsServer.Exporter;

/**
 * Reads the client's requests on one thread and queues each answer whole for a writer thread, so
 * it keeps reading while the client is busy sending.
 */
final class Connection {
  private static final int FLAG_RLE = 1;
  private static final int FLAG_DISKREAD = 2;
  /** Records younger than this are "in memory"; a query reaching further back reads the disk. */
  private static final long MEMORY_SPAN = 30 * 60 * 1000L;
  private static final byte[] CLOSE = new byte[0];

  private final FlowsServer server;
  private final Socket socket;
  private final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
  private static Map<String, String> services;

  Connection(FlowsServer server, Socket socket) {
    this.server = server;
    this.socket = socket;
  }

  void start() {
    Thread reader = new Thread(this::read, "flows-reader");
    Thread writer = new Thread(this::write, "flows-writer");
    reader.setDaemon(true);
    writer.setDaemon(true);
    reader.start();
    writer.start();
  }

  void send(Msg m) {
    outgoing.add(m.toBytes());
  }

  /** Announces the shutdown, then closes once the announcement is out. */
  void shutdown() {
    send(new Msg(0x0021));
    outgoing.add(CLOSE);
    try {
      Thread.sleep(300);
      socket.close();
    } catch (InterruptedException | IOException e) {
      // closing anyway
    }
  }

  private void write() {
    try (OutputStream out = socket.getOutputStream()) {
      for (byte[] b = outgoing.take(); b != CLOSE; b = outgoing.take()) {
        out.write(b);
        out.flush();
      }
    } catch (IOException | InterruptedException e) {
      // the client went away
    } finally {
      close();
    }
  }

  private void close() {
    server.connections.remove(this);
    try {
      socket.close();
    } catch (IOException e) {
      // already closed
    }
  }

  private void read() {
    try {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      while (true) {
        int matched = 0;
        while (matched < 4) {
          int b = in.readUnsignedByte();
          int want = new int[] {'P', 'Q', 'S', 0xE8}[matched];
          matched = b == want ? matched + 1 : (b == 'P' ? 1 : 0);
        }
        int length = in.readInt();
        int cmd = in.readUnsignedShort();
        in.readUnsignedShort();
        in.readUnsignedShort();
        byte[] payload = new byte[length];
        in.readFully(payload);
        handle(cmd, ByteBuffer.wrap(payload));
      }
    } catch (IOException e) {
      outgoing.add(CLOSE);
    }
  }

  static long timestamp(ByteBuffer b) {
    long seconds = b.getLong();
    int nanos = b.getInt();
    return seconds * 1000 + nanos / 1000000;
  }

  static String string(ByteBuffer b) {
    int len = b.getInt();
    if (len <= 0) {
      return "";
    }
    byte[] s = new byte[len];
    b.get(s);
    int end = 0;
    while (end < len && s[end] != 0) {
      end++;
    }
    return new String(s, 0, end, StandardCharsets.ISO_8859_1);
  }

  private static InetAddress address(ByteBuffer b, int type) throws IOException {
    byte[] slot = new byte[16];
    b.get(slot);
    return InetAddress.getByAddress(type == 6 ? slot : Arrays.copyOf(slot, 4));
  }

  /** The start of an exporter request: id, address type, storage-manager version, exporter, flow version. */
  private static final class ExporterRequest {
    final int id;
    final int type;
    final int smv;
    final InetAddress addr;
    final int version;

    ExporterRequest(ByteBuffer b) throws IOException {
      id = b.getInt();
      type = b.get();
      smv = b.get();
      addr = address(b, type);
      version = b.getShort() & 0xFFFF;
    }

    /** A reply that echoes the request's start. */
    Msg reply(int cmd) {
      return new Msg(cmd).i32(id).i8(type).i8(smv).addr(addr).u16(version);
    }
  }

  private void handle(int cmd, ByteBuffer b) throws IOException {
    switch (cmd) {
      case 0x0020: restart(); break;
      case 0x0104: setExporter(b); break;
      case 0x0106: exporterList(b.getInt(), false); break;
      case 0x010A: exporterList(b.getInt(), true); break;
      case 0x0108: setOptions(b); break;
      case 0x010B: details(b); break;
      case 0x010D: setParams(b); break;
      case 0x0173: break; // each query is answered whole before the next request is read
      case 0x0174: query(Query.parse(b)); break;
      case 0x0302: config1(b.getInt()); break;
      case 0x0304: setConfig1(b); break;
      case 0x0305: config2(b.getInt()); break;
      case 0x0307: setConfig2(b); break;
      case 0x0308: dbStats(b.getInt()); break;
      case 0x030A: serverState(b.getInt()); break;
      case 0x030C: serverAddresses(b.getInt()); break;
      case 0x0310: serverStats(b.getInt()); break;
      case 0x0330: service(b); break;
      default: System.err.println("flows stand-in: unknown request 0x" + Integer.toHexString(cmd));
    }
  }

  // ---- exporters ------------------------------------------------------------------------------

  /** Exporter rows (interface 0), or interface rows, of every exporter not deleted. */
  private void exporterList(int id, boolean interfaces) {
    List<Msg> rows = new ArrayList<>();
    synchronized (server) {
      for (Exporter e : server.exporters) {
        if (e.deleted) {
          continue;
        }
        Set<Integer> ifaces = new java.util.TreeSet<>();
        if (interfaces) {
          for (FlowRecord r : server.records) {
            if (r.exporter.equals(e.addr) && r.version == e.version) {
              ifaces.addAll(Arrays.asList(r.inIf, r.outIf));
            }
          }
          ifaces.remove(0);
        } else {
          ifaces.add(0);
        }
        for (int iface : ifaces) {
          rows.add(exporterRow(e, iface));
        }
      }
    }
    Msg m = new Msg(0x0107).i32(id).u16(rows.size()).u16(rows.size()).u16(0xFFFF);
    for (Msg row : rows) {
      m.bytes(row.payload());
    }
    send(m);
  }

  private Msg exporterRow(Exporter e, int iface) {
    long first = Long.MAX_VALUE;
    long last = 0;
    int reports = 0;
    int lastHour = 0;
    long now = System.currentTimeMillis();
    for (FlowRecord r : server.records) {
      if (r.exporter.equals(e.addr) && r.version == e.version && (iface == 0 || r.inIf == iface || r.outIf == iface)) {
        first = Math.min(first, r.start);
        last = Math.max(last, r.end);
        reports++;
        lastHour += r.end > now - 3600000 ? 1 : 0;
      }
    }
    Msg m = new Msg(0).i8(type(e.addr)).i8(e.enabled ? 1 : 0).addr(e.addr).u16(e.version);
    m.time(reports == 0 ? now : first).time(reports == 0 ? now : last).i32(reports).i32(lastHour).i32(iface);
    return m.zeros(22).str(e.tags.getOrDefault(iface, ""));
  }

  private static int type(InetAddress a) {
    return a instanceof Inet6Address ? 6 : 4;
  }

  private void setExporter(ByteBuffer b) throws IOException {
    int id = b.getInt();
    int type = b.get();
    int accept = b.get();
    InetAddress addr = address(b, type);
    int version = b.getShort() & 0xFFFF;
    int iface = b.getShort() & 0xFFFF;
    Exporter e = server.exporter(addr, version);
    if (e != null) {
      e.enabled = accept == 1;
    }
    send(new Msg(0x0105).i32(id).i8(type).i8(e != null && e.enabled ? 1 : 0).addr(addr).u16(version).u16(iface));
  }

  /** A tag (0x2B2B) or a delete (0x1A1A); the confirmation echoes the request's layout. */
  private void setOptions(ByteBuffer b) throws IOException {
    ExporterRequest r = new ExporterRequest(b);
    int iface = r.smv == 3 ? b.getInt() : b.getShort() & 0xFFFF;
    int action = b.getShort() & 0xFFFF;
    String tag = string(b);
    Exporter e = server.exporter(r.addr, r.version);
    if (e != null) {
      synchronized (server) {
        if (action == 0x1A1A) {
          e.deleted = true;
        } else if (action == 0x2B2B) {
          e.tags.put(iface, tag);
        }
      }
    }
    Msg m = r.reply(0x0109);
    if (r.smv == 3) {
      m.i32(iface);
    } else {
      m.u16(iface);
    }
    send(m.u16(action).str(tag));
  }

  /** The sFlow details the collector keeps for an exporter. */
  private void details(ByteBuffer b) throws IOException {
    ExporterRequest r = new ExporterRequest(b);
    Exporter e = server.exporter(r.addr, r.version);
    if (e == null) {
      return;
    }
    Msg m = r.reply(0x010C);
    if (r.smv == 3) {
      m.i32(0).zeros(6);
    } else {
      m.u16(0).zeros(8);
    }
    m.u16(e.rate).u16(observedRate(e)).zeros(12);
    send(m.bytes(e.destination).str(e.community));
  }

  /** Packets per flow record the exporter sent: the rate at which it was seen to sample. */
  private int observedRate(Exporter e) {
    long packets = 0;
    int n = 0;
    for (FlowRecord r : server.records) {
      if (r.exporter.equals(e.addr) && r.version == e.version) {
        packets += r.clientPkts + r.serverPkts;
        n++;
      }
    }
    return n == 0 ? 0 : (int) Math.min(65535, Math.max(1, packets / n));
  }

  /** Stores an sFlow exporter's rate, destination and community; the exporter is never contacted. */
  private void setParams(ByteBuffer b) throws IOException {
    ExporterRequest r = new ExporterRequest(b);
    b.position(34);
    int rate = b.getShort() & 0xFFFF;
    b.position(50);
    byte[] destination = new byte[20];
    b.get(destination);
    String community = string(b);
    Exporter e;
    synchronized (server) {
      e = server.exporter(r.addr, r.version);
      if (e == null || e.deleted) {
        e = new Exporter(r.addr, r.version);
        server.exporters.add(e);
      }
      e.rate = rate == 0 ? 512 : rate;
      e.destination = destination;
      e.community = community;
    }
    Msg m = r.reply(0x010E).u16(0).zeros(8);
    send(m.u16(e.rate).zeros(14).bytes(destination).str(community));
  }

  // ---- the statistics query --------------------------------------------------------------------

  private void query(Query q) {
    long now = System.currentTimeMillis();
    int flags = q.start < now - MEMORY_SPAN ? FLAG_DISKREAD : 0;
    send(new Msg(0x0172, flags).i32(q.sid).i32(50000).i64(0));
    List<FlowRecord> records = new ArrayList<>();
    for (FlowRecord r : server.liveRecords()) {
      if (q.matches(r)) {
        records.add(r);
      }
    }
    Palette hostColours = new Palette(server.hostScheme);
    Palette portColours = new Palette(server.portScheme);
    List<Query.Item> hosts = Query.rank(q.hosts(records), q.maxHosts, hostColours);
    List<Query.Item> ports = Query.rank(Query.group(records, Query::portKey), q.maxPorts, portColours);
    List<Query.Item> vlans = Query.rank(Query.group(records, Query::vlanKey), q.maxPorts, portColours);
    Set<Object> topHosts = keys(hosts);
    Set<Object> topPorts = keys(ports);
    Set<Object> topVlans = keys(vlans);

    if ((q.flags & 0x04) != 0) {
      hostList(q.sid, hosts);
    }
    if ((q.flags & 0x10) != 0) {
      sendList(0x0153, q.sid, ports, i -> {
        List<?> k = (List<?>) i.key;
        return new Msg(0).i8(k == null ? 0 : (Integer) k.get(0)).i8(0).u16(k == null ? 0 : (Integer) k.get(1));
      });
    }
    if ((q.flags & 0x14) != 0) {
      sendList(0x0163, q.sid, vlans, i -> new Msg(0).u16(i.key == null ? 0xFFFF : (Integer) i.key).u16(0));
    }
    if ((q.flags & 0x40) != 0) {
      sessions(q.sid, records);
    }
    if ((q.flags & 0x02) != 0) {
      image(0x0147, q.sid, Graphs.stacked(q, q.hstackW, q.hstackH, records, hosts,
          (r, k) -> k == null ? otherHosts(q, r, topHosts) : q.hostValue(r, (InetAddress) k)));
    }
    if ((q.flags & 0x01) != 0) {
      image(0x0145, q.sid, Graphs.stacked(q, q.pstackW, q.pstackH, records, ports,
          (r, k) -> byKey(r, k, Query.portKey(r), topPorts)));
    }
    if ((q.flags & 0x03) != 0) {
      image(0x0165, q.sid, Graphs.stacked(q, q.pstackW, q.pstackH, records, vlans,
          (r, k) -> byKey(r, k, Query.vlanKey(r), topVlans)));
    }
    if ((q.flags & 0x08) != 0) {
      image(0x0151, q.sid, Graphs.pie(q.hpieW, q.hpieH, hosts));
    }
    if ((q.flags & 0x20) != 0) {
      image(0x0155, q.sid, Graphs.pie(q.ppieW, q.ppieH, ports));
    }
    if ((q.flags & 0x28) != 0) {
      image(0x0164, q.sid, Graphs.pie(q.ppieW, q.ppieH, vlans));
    }
    send(new Msg(0x0172, flags).i32(q.sid).i32(100000).i64(records.size()));
  }

  private static Set<Object> keys(List<Query.Item> items) {
    Set<Object> keys = new java.util.HashSet<>();
    for (Query.Item i : items) {
      keys.add(i.key);
    }
    return keys;
  }

  private static double byKey(FlowRecord r, Object key, Object recordKey, Set<Object> top) {
    boolean mine = key == null ? !top.contains(recordKey) : key.equals(recordKey);
    return mine ? r.bytes() : 0;
  }

  private static double otherHosts(Query q, FlowRecord r, Set<Object> top) {
    double v = 0;
    for (InetAddress h : new LinkedHashSet<>(Arrays.asList(r.client, r.server))) {
      v += top.contains(h) ? 0 : q.hostValue(r, h);
    }
    return v;
  }

  private static long total(List<Query.Item> items) {
    long t = 0;
    for (Query.Item i : items) {
      t += i.value;
    }
    return t;
  }

  private void hostList(int sid, List<Query.Item> hosts) {
    long total = total(hosts);
    Msg m = new Msg(0x0149).i32(sid).u16(hosts.size()).i32(hosts.size()).i32(-1);
    for (Query.Item i : hosts) {
      InetAddress a = (InetAddress) i.key;
      m.i8(a == null ? 0 : type(a)).i8(0).addr(a).i64(i.value).i32(percent(i.value, total));
      m.i64(i.received).i64(i.sent).i64(i.asClient).i64(i.asServer).i64(i.packets).i64(i.flows);
      m.i8(i.rgb >> 16).i8(i.rgb >> 8).i8(i.rgb).i8(0).i32(0);
    }
    send(m);
  }

  /** A port or VLAN list: each row's key part, then bytes, percent, packets, flows and colour. */
  private void sendList(int cmd, int sid, List<Query.Item> items, java.util.function.Function<Query.Item, Msg> key) {
    long total = total(items);
    Msg m = new Msg(cmd).i32(sid).u16(items.size()).i32(items.size()).i32(-1);
    for (Query.Item i : items) {
      m.bytes(key.apply(i).payload());
      m.i64(i.value).i32(percent(i.value, total)).i64(i.packets).i64(i.flows);
      m.i8(i.rgb >> 16).i8(i.rgb >> 8).i8(i.rgb).zeros(5);
    }
    send(m);
  }

  private static int percent(long value, long total) {
    return total == 0 ? 0 : (int) (value * 100000 / total);
  }

  /** The query's sessions, largest first, in record version 2 layout. */
  private void sessions(int sid, List<FlowRecord> records) {
    List<FlowRecord> sorted = new ArrayList<>(records);
    sorted.sort(Comparator.comparingLong(FlowRecord::bytes).reversed());
    sorted = sorted.subList(0, Math.min(500, sorted.size()));
    Msg m = new Msg(0x0156).i32(sid).u16(sorted.size()).i32(-1);
    for (FlowRecord r : sorted) {
      int family = 0x01 | (r.exporter instanceof Inet6Address ? 0x40 : 0)
          | (r.client instanceof Inet6Address ? 0x20 : 0) | (r.server instanceof Inet6Address ? 0x10 : 0);
      m.i8(family == 0x71 ? 0x06 : family).i8(r.proto).addr(r.exporter).addr(r.client).addr(r.server);
      m.u16(r.clientPort).u16(r.serverPort).i8(2).i8(r.version).u16(0).time(r.start).time(r.end);
      m.i32(r.clientPkts).i32(r.serverPkts).i64(r.clientBytes).i64(r.serverBytes);
      m.u16(r.inIf).u16(r.outIf).i32(0).u16(r.vlanIn).u16(r.vlanOut).zeros(10);
    }
    send(m);
  }

  /** An RLE image: a first chunk with the size and all runs, then an empty last chunk. */
  private void image(int cmd, int sid, BufferedImage img) {
    int w = img.getWidth();
    int h = img.getHeight();
    if (w < 1 || h < 1) {
      return;
    }
    byte[] runs = Graphs.rle(img);
    send(new Msg(cmd, FLAG_RLE).i32(sid).u16(w).u16(h).i32(0).i32(runs.length + 4).u16(w).u16(h).bytes(runs));
    send(new Msg(cmd, FLAG_RLE).i32(sid).u16(w).u16(h).i32(-1).i32(0));
  }

  // ---- configuration, statistics and services ---------------------------------------------------

  private void config1(int id) {
    long now = System.currentTimeMillis() / 1000;
    // Build 65 as a plain number (bit 31); licence type 7, the free licence, with no key.
    Msg m = new Msg(0x0303).i32(id).i8(server.portScheme).i8(server.hostScheme).i32(0x80000000 | 65);
    m.i8(7).i8(0).u16(Math.max(10, server.exporters.size())).u16(365).u16(65535).i32((int) (now + 365 * 86400L));
    send(m.zeros(12).str("").str(""));
  }

  /** Colour schemes are taken; a serial key never is. */
  private void setConfig1(ByteBuffer b) {
    int id = b.getInt();
    int portScheme = b.get();
    int hostScheme = b.get();
    b.position(32);
    String key = string(b);
    if (!key.isEmpty()) {
      send(new Msg(0x0209).i32(id).str("Serial numbers are not accepted by this test server"));
      return;
    }
    synchronized (server) {
      server.portScheme = portScheme == 0 ? server.portScheme : portScheme;
      server.hostScheme = hostScheme == 0 ? server.hostScheme : hostScheme;
    }
    send(new Msg(0x0301).i32(id).i8(0).i8(0));
  }

  private void config2(int id) {
    Msg m = new Msg(0x0306).i32(id).i8(server.threads).i8(server.debugLevel).u16(server.netflowPort);
    m.u16(server.sflowPort).u16(0).i32(0).i32(server.tableSize).i64(server.cacheSize).i32(0).i32(0);
    send(m.u16(server.interval).u16(server.dbSize).str(server.dbPath));
  }

  /** Takes the changed settings (0 or "" is unchanged); ports, cache and database need a restart. */
  private void setConfig2(ByteBuffer b) {
    int id = b.getInt();
    int threads = b.get();
    int debug = b.get();
    int netflow = b.getShort() & 0xFFFF;
    int sflow = b.getShort() & 0xFFFF;
    b.position(16);
    int table = b.getInt();
    long cache = b.getLong();
    b.position(36);
    int interval = b.getShort() & 0xFFFF;
    int dbSize = b.getShort() & 0xFFFF;
    String path = string(b);
    boolean restart;
    synchronized (server) {
      int newNetflow = netflow != 0 ? netflow : server.netflowPort;
      int newSflow = sflow != 0 ? sflow : server.sflowPort;
      if (newNetflow == newSflow) {
        send(new Msg(0x0210).i32(newNetflow).str("Port in use"));
        return;
      }
      restart = newNetflow != server.netflowPort || newSflow != server.sflowPort
          || cache != 0 && cache != server.cacheSize || dbSize != 0 && dbSize != server.dbSize
          || !path.isEmpty() && !path.equals(server.dbPath);
      server.threads = threads != 0 ? threads : server.threads;
      server.debugLevel = debug != 0 ? debug : server.debugLevel;
      server.netflowPort = newNetflow;
      server.sflowPort = newSflow;
      server.tableSize = table != 0 ? table : server.tableSize;
      server.cacheSize = cache != 0 ? cache : server.cacheSize;
      server.interval = interval != 0 ? interval : server.interval;
      server.dbSize = dbSize != 0 ? dbSize : server.dbSize;
      server.dbPath = path.isEmpty() ? server.dbPath : path;
    }
    send(new Msg(0x0301).i32(id).i8(restart ? 1 : 0).i8(0));
  }

  /** The start-up after a restart: starting, loading the sessions, complete. */
  private void restart() {
    int total = server.records.size();
    send(new Msg(0x0203));
    send(new Msg(0x0204).i32(total).i32(0).u16(11));
    send(new Msg(0x0204).i32(total).i32(total / 2).u16(22));
    send(new Msg(0x0204).i32(total).i32(total).u16(33));
  }

  private void dbStats(int id) {
    long now = System.currentTimeMillis();
    long first = now;
    for (FlowRecord r : server.records) {
      first = Math.min(first, r.start);
    }
    long capacity = 1L << (18 + 2 * server.dbSize);
    Msg m = new Msg(0x0309).i32(id).i64(capacity).i64(server.records.size()).i64((now - first) / 1000);
    send(m.i32((int) (Math.min(now - first, MEMORY_SPAN) / 1000)).zeros(12));
  }

  private void serverStats(int id) {
    com.sun.management.OperatingSystemMXBean os =
        (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    long mb = 1024 * 1024;
    int uptime = (int) ((System.currentTimeMillis() - server.started) / 1000);
    Msg m = new Msg(0x0311).i32(id).i32(uptime).i32((int) (os.getTotalMemorySize() / mb));
    m.i32((int) ((os.getTotalMemorySize() - os.getFreeMemorySize()) / mb)).i32((int) (os.getCpuLoad() * 100));
    m.u16(System.getProperty("os.arch").contains("64") ? 64 : 32).u16(0).i32(0).zeros(16);
    send(m.str(System.getProperty("os.name") + "|" + System.getProperty("os.version") + "|"
        + System.getProperty("os.arch") + "|" + nodeName()));
  }

  private static String nodeName() {
    try {
      return Files.readString(Path.of("/etc/hostname")).trim();
    } catch (IOException e) {
      return "localhost";
    }
  }

  private void serverState(int id) {
    int enabled = 0;
    synchronized (server) {
      for (Exporter e : server.exporters) {
        enabled += e.enabled && !e.deleted ? 1 : 0;
      }
    }
    int code = enabled == 0 ? 10 : 0;
    String text = enabled == 0 ? "No exporters enabled" : "Collecting from " + enabled + " exporters";
    send(new Msg(0x030B).i32(id).i32(code).zeros(12).str(text));
  }

  /** This machine's own addresses, as sFlow destinations. */
  private void serverAddresses(int id) throws IOException {
    List<InetAddress> list = new ArrayList<>();
    for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InetAddress a : Collections.list(n.getInetAddresses())) {
        if (!a.isLinkLocalAddress()) {
          list.add(a);
        }
      }
    }
    Msg m = new Msg(0x030D).i32(id).u16(list.size()).u16(1).i32(0).i32(0);
    for (InetAddress a : list) {
      m.i8(type(a)).i8(0).u16(server.sflowPort).addr(a);
    }
    send(m);
  }

  /** A port's service name from the machine's services table, else the port number. */
  private void service(ByteBuffer b) {
    int id = b.getInt();
    int port = b.getShort() & 0xFFFF;
    int proto = b.get() & 0xFF;
    String name = services().get(port + "/" + (proto == 17 ? "udp" : "tcp"));
    if (name == null) {
      name = proto == 1 ? "icmp" : proto == 58 ? "ipv6-icmp" : Integer.toString(port);
    }
    send(new Msg(0x0331).i32(id).u16(port).i8(proto).i8(0).str(name));
  }

  private static synchronized Map<String, String> services() {
    if (services == null) {
      services = new HashMap<>();
      try {
        for (String line : Files.readAllLines(Path.of("/etc/services"))) {
          String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
          if (f.length >= 2 && f[1].contains("/")) {
            services.putIfAbsent(f[1], f[0]);
          }
        }
      } catch (IOException e) {
        // no services table: every port is shown by its number
      }
    }
    return services;
  }
}
