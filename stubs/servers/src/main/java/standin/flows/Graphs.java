// Part of the flows server stand-in (stubs/): it stands in for the network-flows collector that
// the program talks to, which can't be had here. Draws its graph images and encodes them.
package standin.flows;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.ToDoubleBiFunction;

/** Stacked graphs over the query's time range, pies of the ranked items, and the RLE encoding. */
final class Graphs {
  /** The client maps the time axis to x = 45 ... width - 30. */
  static final int LEFT = 45;
  static final int RIGHT = 30;
  private static final int TOP = 12;
  private static final int BOTTOM = 16;

  private Graphs() {}

  private static Graphics2D canvas(BufferedImage img) {
    Graphics2D g = img.createGraphics();
    // Plain pixels only: every band and slice must keep its legend colour exactly.
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, img.getWidth(), img.getHeight());
    return g;
  }

  /**
   * Bands of the items' rates, stacked per pixel column. The y-axis tops at the fixed scale the
   * query asks for (units code and multiplier), or, with an Auto unit, at the largest column.
   *
   * @param value how much of a record belongs to an item (its key, or null for "Other")
   */
  static BufferedImage stacked(Query q, int w, int h, List<FlowRecord> records, List<Query.Item> items,
      ToDoubleBiFunction<FlowRecord, Object> value) {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = canvas(img);
    int plotW = Math.max(1, w - LEFT - RIGHT);
    int plotH = Math.max(1, h - TOP - BOTTOM);
    double span = Math.max(1, q.end - q.start);
    double[][] rate = new double[plotW][items.size()];
    double top = 0;
    for (int x = 0; x < plotW; x++) {
      long from = q.start + (long) (span * x / plotW);
      long to = q.start + (long) (span * (x + 1) / plotW);
      double seconds = Math.max(0.001, (to - from) / 1000.0);
      double sum = 0;
      for (FlowRecord r : records) {
        double share = Query.share(r, from, to);
        if (share == 0) {
          continue;
        }
        for (int i = 0; i < items.size(); i++) {
          rate[x][i] += value.applyAsDouble(r, items.get(i).key) * share / seconds;
        }
      }
      for (double v : rate[x]) {
        sum += v;
      }
      top = Math.max(top, sum);
    }
    boolean bits = (q.scaleUnits & 0x80) != 0 || (q.scaleUnits & 0x2A) != 0;
    double unit = unitBytes(q.scaleUnits);
    double max = unit > 0 ? unit * q.scaleValue : top * 1.1;
    if (max <= 0) {
      max = 1;
    }
    for (int x = 0; x < plotW; x++) {
      double y = 0;
      for (int i = 0; i < items.size(); i++) {
        double from = y;
        y += rate[x][i];
        int y0 = TOP + plotH - (int) Math.round(Math.min(from, max) / max * plotH);
        int y1 = TOP + plotH - (int) Math.round(Math.min(y, max) / max * plotH);
        if (y0 > y1) {
          g.setColor(new Color(items.get(i).rgb));
          g.fillRect(LEFT + x, y1, 1, y0 - y1);
        }
      }
    }
    g.setColor(Color.BLACK);
    g.drawLine(LEFT - 1, TOP, LEFT - 1, TOP + plotH);
    g.drawLine(LEFT - 1, TOP + plotH, LEFT + plotW, TOP + plotH);
    g.drawString(rateText(max, bits), 2, TOP - 2 + 10);
    g.drawString("0", LEFT - 10, TOP + plotH);
    SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
    g.drawString(f.format(new Date(q.start)), LEFT, h - 3);
    String end = f.format(new Date(q.end));
    g.drawString(end, LEFT + plotW - g.getFontMetrics().stringWidth(end), h - 3);
    g.dispose();
    return img;
  }

  /** Bytes per second in one unit of the scale code; 0 for the Auto codes. */
  static double unitBytes(int code) {
    switch (code & 0x7F) {
      case 0x02: return 1e3 / 8;
      case 0x04: return 1e3;
      case 0x08: return 1e6 / 8;
      case 0x10: return 1e6;
      case 0x20: return 1e9 / 8;
      case 0x40: return 1e9;
      default: return 0;
    }
  }

  static String rateText(double bytesPerSecond, boolean bits) {
    double v = bits ? bytesPerSecond * 8 : bytesPerSecond;
    String[] prefix = {"", "K", "M", "G", "T"};
    int p = 0;
    while (v >= 1000 && p < prefix.length - 1) {
      v /= 1000;
      p++;
    }
    return String.format("%.3g %s%s", v, prefix[p], bits ? "bit/s" : "B/s");
  }

  /** Slices of the items' values, clockwise from the top. */
  static BufferedImage pie(int w, int h, List<Query.Item> items) {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = canvas(img);
    double total = 0;
    for (Query.Item i : items) {
      total += i.value;
    }
    int d = Math.min(w, h) - 8;
    double angle = 90;
    for (Query.Item i : items) {
      if (total <= 0 || d <= 0) {
        break;
      }
      double extent = -360.0 * i.value / total;
      g.setColor(new Color(i.rgb));
      g.fill(new Arc2D.Double((w - d) / 2.0, (h - d) / 2.0, d, d, angle, extent, Arc2D.PIE));
      angle += extent;
    }
    g.dispose();
    return img;
  }

  /** Runs of one colour, row by row: a count of 1 to 255, then R, G, B. */
  static byte[] rle(BufferedImage img) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int w = img.getWidth();
    int n = w * img.getHeight();
    int i = 0;
    while (i < n) {
      int rgb = img.getRGB(i % w, i / w) & 0xFFFFFF;
      int run = 1;
      while (run < 255 && i + run < n && (img.getRGB((i + run) % w, (i + run) / w) & 0xFFFFFF) == rgb) {
        run++;
      }
      out.write(run);
      out.write(rgb >> 16);
      out.write(rgb >> 8);
      out.write(rgb);
      i += run;
    }
    return out.toByteArray();
  }
}
