// Part of the flows server stand-in (stubs/): it stands in for the network-flows collector that
// the program talks to, which can't be had here. One flow record of its records file.
package standin.flows;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A session as the collector stored it. In the records file each line is
 * start_ago,duration,exporter,version,in_if,out_if,proto,client,client_port,server,server_port,
 * client_bytes,server_bytes,client_pkts,server_pkts,vlan_in,vlan_out
 * where start_ago is the number of seconds before the stand-in started that the session began.
 */
final class FlowRecord {
  final long start;
  final long end;
  final InetAddress exporter;
  final int version;
  final int inIf;
  final int outIf;
  final int proto;
  final InetAddress client;
  final int clientPort;
  final InetAddress server;
  final int serverPort;
  final long clientBytes;
  final long serverBytes;
  final int clientPkts;
  final int serverPkts;
  final int vlanIn;
  final int vlanOut;

  private FlowRecord(String[] f, long now) throws IOException {
    long ago = Long.parseLong(f[0].trim());
    start = now - ago * 1000;
    end = start + Math.max(1, Long.parseLong(f[1].trim())) * 1000;
    exporter = literal(f[2]);
    version = Integer.parseInt(f[3].trim());
    inIf = Integer.parseInt(f[4].trim());
    outIf = Integer.parseInt(f[5].trim());
    proto = Integer.parseInt(f[6].trim());
    client = literal(f[7]);
    clientPort = Integer.parseInt(f[8].trim());
    server = literal(f[9]);
    serverPort = Integer.parseInt(f[10].trim());
    clientBytes = Long.parseLong(f[11].trim());
    serverBytes = Long.parseLong(f[12].trim());
    clientPkts = Integer.parseInt(f[13].trim());
    serverPkts = Integer.parseInt(f[14].trim());
    vlanIn = Integer.parseInt(f[15].trim());
    vlanOut = Integer.parseInt(f[16].trim());
  }

  long bytes() {
    return clientBytes + serverBytes;
  }

  /** The service a session belongs to: its server port and protocol (no port for ICMP). */
  int servicePort() {
    return proto == 6 || proto == 17 ? serverPort : 0;
  }

  /** Parses an address literal; a name is refused, so nothing is ever looked up. */
  static InetAddress literal(String s) throws IOException {
    s = s.trim();
    if (!s.matches("[0-9a-fA-F.:]+")) {
      throw new IOException("not an address literal: " + s);
    }
    return InetAddress.getByName(s);
  }

  static List<FlowRecord> read(Path file, long now) throws IOException {
    List<FlowRecord> list = new ArrayList<>();
    for (String line : Files.readAllLines(file)) {
      if (line.isBlank() || line.startsWith("#")) {
        continue;
      }
      list.add(new FlowRecord(line.split(","), now));
    }
    return list;
  }
}
