// Part of the flows server stand-in (stubs/): it stands in for the network-flows collector that
// the program talks to, which can't be had here. The legend colours of its lists and graphs.
package standin.flows;

/** Colours for ranked items: 1 = by contrast (distinct hues), 2 = by value (one hue, darker first). */
final class Palette {
  static final int OTHER = 0xA0A0A0;
  private static final int[] CONTRAST = {
    0x3366CC, 0xDC3912, 0xFF9900, 0x109618, 0x990099, 0x0099C6, 0xDD4477, 0x66AA00, 0xB82E2E,
    0x316395, 0x994499, 0x22AA99, 0xAAAA11, 0x6633CC, 0xE67300, 0x8B0707, 0x651067, 0x329262,
    0x5574A6, 0x3B3EAC, 0xB77322, 0x16D620, 0xB91383, 0xF4359E, 0x9C5935, 0xA9C413
  };

  private final int scheme;

  Palette(int scheme) {
    this.scheme = scheme;
  }

  int color(int rank, int count) {
    if (scheme == 2) {
      int step = count > 1 ? rank * 180 / (count - 1) : 0;
      return (20 + step / 3) << 16 | (40 + step / 2) << 8 | (120 + step * 2 / 3);
    }
    return CONTRAST[rank % CONTRAST.length];
  }
}
