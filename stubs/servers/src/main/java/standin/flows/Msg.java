// Part of the flows server stand-in (stubs/): it stands in for the network-flows collector that
// the program talks to, which can't be had here. Builds one message of its wire protocol.
package standin.flows;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Date;

/** One outgoing message: the 14-byte header, then the payload, all big-endian. */
final class Msg {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final int cmd;
  private final int flags;

  Msg(int cmd) {
    this(cmd, 0);
  }

  Msg(int cmd, int flags) {
    this.cmd = cmd;
    this.flags = flags;
  }

  Msg i8(int v) {
    out.write(v);
    return this;
  }

  Msg u16(int v) {
    out.write(v >> 8);
    out.write(v);
    return this;
  }

  Msg i32(int v) {
    return u16(v >>> 16).u16(v & 0xFFFF);
  }

  Msg i64(long v) {
    return i32((int) (v >>> 32)).i32((int) v);
  }

  Msg bytes(byte[] b) {
    out.write(b, 0, b.length);
    return this;
  }

  Msg zeros(int n) {
    return bytes(new byte[n]);
  }

  /** An address slot: IPv4 is its 4 bytes and 12 zeros, IPv6 its 16 bytes, null 16 zeros. */
  Msg addr(InetAddress a) {
    byte[] slot = new byte[16];
    if (a != null) {
      byte[] b = a.getAddress();
      System.arraycopy(b, 0, slot, 0, b.length);
    }
    return bytes(slot);
  }

  Msg time(long millis) {
    return i64(Math.floorDiv(millis, 1000)).i32((int) Math.floorMod(millis, 1000) * 1000000);
  }

  Msg time(Date d) {
    return time(d.getTime());
  }

  /** A string: its length with the closing NUL, its bytes, the NUL. The client keeps only
   * letters, digits and a few signs, so every other character goes out as a space. */
  Msg str(String s) {
    StringBuilder clean = new StringBuilder();
    for (char c : s.toCharArray()) {
      clean.append(Character.isLetterOrDigit(c) && c < 128 || ".,|/()'-_@?+&*;%$#[]:\\! ".indexOf(c) >= 0 ? c : ' ');
    }
    byte[] b = clean.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    i32(b.length + 1);
    bytes(b);
    return i8(0);
  }

  byte[] payload() {
    return out.toByteArray();
  }

  byte[] toBytes() {
    byte[] payload = out.toByteArray();
    ByteBuffer b = ByteBuffer.allocate(14 + payload.length);
    b.put(new byte[] {'P', 'Q', 'S', (byte) 0xE8});
    b.putInt(payload.length).putShort((short) cmd).putShort((short) flags).putShort((short) 0x0600);
    b.put(payload);
    return b.array();
  }
}
