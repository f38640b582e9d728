// Part of the flows server stand-in (stubs/): it stands in for the network-flows collector that
// the program talks to, which can't be had here. One statistics query and its answers.
package standin.flows;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** A parsed 0x0174 request: what to select, and the sizes of the answers. */
final class Query {
  int sid;
  int direction;
  int version;
  int flags;
  InetAddress exporter;
  long start;
  long end;
  int pstackW, pstackH, hstackW, hstackH, maxHosts, hpieW, hpieH, maxPorts, ppieW, ppieH;
  int scaleUnits;
  int scaleValue;
  int iface;
  String text;

  static Query parse(ByteBuffer b) throws java.io.IOException {
    Query q = new Query();
    q.sid = b.getInt();
    q.direction = b.get() & 0x7F;
    q.version = b.get() & 0xFF;
    q.flags = b.get() & 0xFF;
    int type = b.get();
    byte[] slot = new byte[16];
    b.get(slot);
    boolean all = true;
    for (byte x : slot) {
      all &= x == 0;
    }
    q.exporter = all ? null : InetAddress.getByAddress(type == 6 ? slot : Arrays.copyOf(slot, 4));
    q.start = Connection.timestamp(b);
    q.end = Connection.timestamp(b);
    q.pstackW = b.getShort() & 0xFFFF;
    q.pstackH = b.getShort() & 0xFFFF;
    q.hstackW = b.getShort() & 0xFFFF;
    q.hstackH = b.getShort() & 0xFFFF;
    q.maxHosts = b.getShort() & 0xFFFF;
    q.hpieW = b.getShort() & 0xFFFF;
    q.hpieH = b.getShort() & 0xFFFF;
    q.maxPorts = b.getShort() & 0xFFFF;
    q.ppieW = b.getShort() & 0xFFFF;
    q.ppieH = b.getShort() & 0xFFFF;
    b.getShort();
    q.scaleUnits = b.getShort() & 0xFFFF;
    q.scaleValue = b.getInt();
    q.iface = b.getInt();
    b.position(100);
    q.text = Connection.string(b);
    return q;
  }

  /** Whether a record falls in the query's time range and passes its exporter and filter. */
  boolean matches(FlowRecord r) {
    if (r.start > end || r.end < start) {
      return false;
    }
    if (exporter != null && !exporter.equals(r.exporter)) {
      return false;
    }
    if (version != 0 && version != r.version) {
      return false;
    }
    if (iface > 0 && r.inIf != iface && r.outIf != iface) {
      return false;
    }
    for (String token : text.trim().split("\\s+")) {
      int eq = token.indexOf('=');
      if (eq < 1) {
        continue;
      }
      boolean not = token.charAt(eq - 1) == '!';
      String key = token.substring(0, not ? eq - 1 : eq);
      String value = token.substring(eq + 1);
      if (tokenMatches(r, key, value) == not) {
        return false;
      }
    }
    return true;
  }

  private static boolean tokenMatches(FlowRecord r, String key, String value) {
    try {
      switch (key) {
        case "ip":
          InetAddress a = FlowRecord.literal(value);
          return a.equals(r.client) || a.equals(r.server);
        case "port":
          int port = Integer.parseInt(value);
          return r.clientPort == port || r.serverPort == port;
        case "proto":
          return r.proto == Integer.parseInt(value);
        case "vlan":
          int vlan = Integer.parseInt(value);
          return r.vlanIn == vlan || r.vlanOut == vlan;
        default:
          return true;
      }
    } catch (java.io.IOException | NumberFormatException e) {
      return false;
    }
  }

  /** The share of a record's bytes that falls between two times, spread evenly over the session. */
  static double share(FlowRecord r, long from, long to) {
    long overlap = Math.min(to, r.end) - Math.max(from, r.start);
    return overlap <= 0 ? 0 : (double) overlap / (r.end - r.start);
  }

  /** One ranked item of a list: a host, a port/protocol or a VLAN, with its totals. */
  static final class Item {
    final Object key;
    long value;
    long sent, received, asClient, asServer, packets, flows;
    int rgb;

    Item(Object key) {
      this.key = key;
    }
  }

  /** The top items of a list, the "Other" item (key null) last when more items exist. */
  static List<Item> rank(Map<Object, Item> all, int max, Palette palette) {
    List<Item> sorted = new ArrayList<>(all.values());
    sorted.removeIf(i -> i.value <= 0);
    sorted.sort(Comparator.comparingLong((Item i) -> -i.value).thenComparing(i -> i.key.toString()));
    List<Item> top = new ArrayList<>(sorted.subList(0, Math.min(max, sorted.size())));
    for (int i = 0; i < top.size(); i++) {
      top.get(i).rgb = palette.color(i, top.size());
    }
    if (sorted.size() > max) {
      Item other = new Item(null);
      for (Item i : sorted.subList(max, sorted.size())) {
        other.value += i.value;
        other.sent += i.sent;
        other.received += i.received;
        other.asClient += i.asClient;
        other.asServer += i.asServer;
        other.packets += i.packets;
        other.flows += i.flows;
      }
      other.rgb = Palette.OTHER;
      top.add(other);
    }
    return top;
  }

  /** Hosts by the bytes they sent (talkers), received (listeners) or both. */
  Map<Object, Item> hosts(List<FlowRecord> records) {
    Map<Object, Item> map = new LinkedHashMap<>();
    for (FlowRecord r : records) {
      addHost(map, r.client, r.clientBytes, r.serverBytes, true, r.clientPkts);
      addHost(map, r.server, r.serverBytes, r.clientBytes, false, r.serverPkts);
    }
    return map;
  }

  private void addHost(Map<Object, Item> map, InetAddress host, long sent, long received, boolean client, long packets) {
    Item i = map.computeIfAbsent(host, Item::new);
    i.sent += sent;
    i.received += received;
    if (client) {
      i.asClient += sent + received;
    } else {
      i.asServer += sent + received;
    }
    i.packets += packets;
    i.flows++;
    i.value = hostValue(i.sent, i.received);
  }

  /** The ranking value of a host: 1 talkers rank by bytes sent, 2 listeners by received, 3 both. */
  long hostValue(long sent, long received) {
    return direction == 1 ? sent : direction == 2 ? received : sent + received;
  }

  /** The value of a record for one host, by the query's direction. */
  long hostValue(FlowRecord r, InetAddress host) {
    long sent = 0;
    long received = 0;
    if (host.equals(r.client)) {
      sent += r.clientBytes;
      received += r.serverBytes;
    }
    if (host.equals(r.server)) {
      sent += r.serverBytes;
      received += r.clientBytes;
    }
    return hostValue(sent, received);
  }

  static Map<Object, Item> group(List<FlowRecord> records, Function<FlowRecord, Object> key) {
    Map<Object, Item> map = new HashMap<>();
    for (FlowRecord r : records) {
      Item i = map.computeIfAbsent(key.apply(r), Item::new);
      i.value += r.bytes();
      i.packets += r.clientPkts + r.serverPkts;
      i.flows++;
    }
    return map;
  }

  static Object portKey(FlowRecord r) {
    return Arrays.asList(r.proto, r.servicePort());
  }

  static Object vlanKey(FlowRecord r) {
    return r.vlanIn;
  }
}
