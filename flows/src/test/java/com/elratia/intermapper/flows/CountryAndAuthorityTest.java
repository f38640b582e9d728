/*
 * Checks two address lookups: NSWhois maps an address to a country record, whose code also names a
 * country and a small flag in its country database, and IP2Authority picks a whois server from an
 * address or from a first octet alone.
 */
package com.elratia.intermapper.flows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.InetAddress;
import org.junit.jupiter.api.Test;

class CountryAndAuthorityTest {
  @Test
  void sampleHostGetsItsCountryNameAndFlag() throws Exception {
    NSWhois who = new NSWhois();
    InetAddress host = InetAddress.getByName("198.51.100.200");
    IP2Country.CountryDBElement country = who.ip2countryLookup(host.getHostAddress(), host);
    assertEquals("DE", country.getCountryCode());
    assertEquals("Germany", who.getCountryDB().getCountryName("DE"));
    assertNotNull(who.getCountryDB().getSmallFlag("DE"));
    // The loopback address gets the code "--" instead of a country.
    assertEquals("--", who.ip2countryLookup(InetAddress.getByName("127.0.0.1")).getCountryCode());
  }

  @Test
  void firstOctetNamesTheWhoisServer() throws Exception {
    IP2Authority auth = new IP2Authority();
    assertEquals("whois.apnic.net", auth.getAuthority(InetAddress.getByName("203.0.113.9")));
    // The int overload takes the first octet itself, so no address has to be built.
    assertEquals("whois.internic.net", auth.getAuthority(10));
  }
}
