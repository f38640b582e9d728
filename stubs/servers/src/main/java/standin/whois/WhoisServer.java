// The whois stand-in (stubs/): it stands in for the internet's whois servers, which can't be
// reached here. It listens on this machine only and answers each query from a data file.
package standin.whois;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage: WhoisServer DATA_FILE PORT [PORT ...]. In the data file a line "[PORT KEY]" starts the
 * record that the server on PORT gives for KEY: a name, matched whole and ignoring case, or an
 * IPv4 range "a.b.c.d/len" that holds the queried address. Any other query gets "No match".
 */
public final class WhoisServer {
  private final Map<String, List<String>> records = new LinkedHashMap<>();
  private final List<ServerSocket> sockets = new ArrayList<>();

  public WhoisServer(Path data, int... ports) throws IOException {
    List<String> current = null;
    for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
      if (line.startsWith("[") && line.endsWith("]")) {
        current = new ArrayList<>();
        records.put(line.substring(1, line.length() - 1).trim().toLowerCase(), current);
      } else if (current != null && !line.startsWith("#")) {
        current.add(line);
      }
    }
    for (int port : ports) {
      ServerSocket s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      sockets.add(s);
      Thread t = new Thread(() -> serve(s), "whois-" + port);
      t.setDaemon(true);
      t.start();
    }
  }

  /** Each client is served on its own thread, so one that never sends its query blocks nobody. */
  private void serve(ServerSocket s) {
    while (!s.isClosed()) {
      try {
        Socket c = s.accept();
        Thread t = new Thread(() -> reply(s.getLocalPort(), c), "whois-client");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        // the server socket was closed
      }
    }
  }

  private void reply(int port, Socket client) {
    try (Socket c = client;
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
        PrintWriter out = new PrintWriter(c.getOutputStream(), true)) {
      String query = in.readLine();
      for (String line : answer(port, query == null ? "" : query.trim())) {
        out.print(line + "\r\n");
      }
      out.flush();
    } catch (IOException e) {
      // the client went away
    }
  }

  List<String> answer(int port, String query) {
    for (Map.Entry<String, List<String>> r : records.entrySet()) {
      String[] head = r.getKey().split("\\s+", 2);
      if (Integer.parseInt(head[0]) == port && matches(head[1], query.toLowerCase())) {
        return r.getValue();
      }
    }
    return List.of("No match for \"" + query + "\".");
  }

  private static boolean matches(String key, String query) {
    if (!key.contains("/")) {
      return key.equals(query);
    }
    String[] range = key.split("/");
    long q = ipv4(query);
    long net = ipv4(range[0]);
    long mask = -1L << (32 - Integer.parseInt(range[1])) & 0xFFFFFFFFL;
    return q >= 0 && (q & mask) == (net & mask);
  }

  private static long ipv4(String s) {
    if (!s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
      return -1;
    }
    long v = 0;
    for (String octet : s.split("\\.")) {
      v = v << 8 | Integer.parseInt(octet);
    }
    return v;
  }

  public void close() throws IOException {
    for (ServerSocket s : sockets) {
      s.close();
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: WhoisServer DATA_FILE PORT [PORT ...]");
      System.exit(2);
    }
    int[] ports = new int[args.length - 1];
    for (int i = 1; i < args.length; i++) {
      ports[i - 1] = Integer.parseInt(args[i]);
    }
    new WhoisServer(Path.of(args[0]), ports);
    System.out.println("Whois stand-in on 127.0.0.1, ports " + String.join(" ", List.of(args).subList(1, args.length)));
    Thread.currentThread().join();
  }
}
