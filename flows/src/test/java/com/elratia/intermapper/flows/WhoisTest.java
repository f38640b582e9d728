package com.elratia.intermapper.flows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.BindException;
import java.net.InetAddress;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.whois.WhoisServer;

class WhoisTest {
  private static WhoisServer whois;

  @BeforeAll
  static void startWhois() throws Exception {
    try {
      whois = new WhoisServer(Path.of("../stubs/data/whois.txt"), 43, 4343);
    } catch (BindException e) {
      // the start script's whois stand-in, on the same data, already answers
    }
  }

  @AfterAll
  static void stopWhois() throws Exception {
    if (whois != null) {
      whois.close();
    }
  }

  @Test
  void sampleAddressIsAnsweredByItsAuthority() {
    String[] info = new NSWhois().whoisLookup("192.0.2.10");
    assertEquals("whois.arin.net", info[0]);
    assertTrue(info[1].contains("TEST-NET-1"), info[1]);
  }

  @Test
  void referralIsFollowed() throws java.io.IOException {
    long before = leftOpen();
    String[] info = new NSWhois().whoisLookup("example.com");
    assertEquals("whois.example.net", info[0]);
    assertTrue(info[1].contains("ReferralServer") && info[1].contains("Example Registrant"), info[1]);
    // Both connections, to the first server and to the referred one, are closed.
    assertEquals(before, leftOpen());
  }

  /** Connections to a whois port that the server has closed and the client has not. */
  private static long leftOpen() throws java.io.IOException {
    long n = 0;
    for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
      for (String line : java.nio.file.Files.readAllLines(Path.of(table))) {
        String[] c = line.trim().split("\\s+");
        if (c[3].equals("08") && (c[2].endsWith(":002B") || c[2].endsWith(":10F7"))) {
          n++;
        }
      }
    }
    return n;
  }

  @Test
  void unknownNameTakesTheNoMatchPath() {
    String[] info = new NSWhois().whoisLookup("nosuch.example.org");
    // No match sends the client on to whois.arin.net with the name's address, which has none.
    assertTrue(info[1].startsWith("No match for") && info[1].contains("Unable to fetch information from"), info[1]);
  }

  @Test
  void hostResolverNamesSampleAddress() throws Exception {
    HostResolver resolver = new HostResolver(null);
    InetAddress a = InetAddress.getByAddress(new byte[] {(byte) 192, 0, 2, 11});
    resolver.getHostName(a);
    Harness.await("the name", () -> resolver.getHostName(a).equals("bravo.example.com"));
  }
}
