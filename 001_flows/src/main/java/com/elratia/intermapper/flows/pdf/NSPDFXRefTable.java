/*
 * Builds the cross-reference table and trailer text of a PDF from the byte length recorded for
 * each object number. add stores one length per object and keeps a running byte total.
 * getXRefTable turns the stored lengths into offsets, and getTrailer uses m_count, m_root and that
 * total.
 */
package com.elratia.intermapper.flows.pdf;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;

public class NSPDFXRefTable {
  private long m_totalbytes = 0L;
  
  private NumberFormat m_format = new DecimalFormat("0000000000");
  
  private Hashtable<Integer, Long> m_xref = new Hashtable<Integer, Long>();
  
  private String m_trailer = new String("trailer" + NSPDFUtilities.crlf);
  
  public int m_count = 0;
  
  private int m_root = 0;
  
  /**
   * The same ref added twice replaces the stored length, but m_totalbytes still counts both
   * lengths.
   */
  public void add(int ref, long len) {
    this.m_totalbytes += len;
    this.m_xref.put(new Integer(ref), new Long(len));
  }
  
  public void setDocumentRoot(int ref) {
    this.m_root = ref;
  }
  
  public String getTrailer() {
    this
      
      .m_trailer = new StringBuilder(String.valueOf(this.m_trailer)).append("<< /Size ").append(this.m_count).append(" ").append("/Root ").append(this.m_root).append(" 0 R ").append(">>").append(NSPDFUtilities.crlf).append("startxref").append(NSPDFUtilities.crlf).append(this.m_totalbytes - 1L).append(NSPDFUtilities.crlf).append("%%EOF").toString();
    return this.m_trailer;
  }
  
  public String getXRefTable() {
    long m_pos = 0L;
    // The free entry for object 0 always comes first; each present key then gets the running sum
    // of lengths up to and including its own, e.g. lengths 15 and 40 for keys 0 and 1 give offsets
    // 0000000015 and 0000000055.
    String xref = "xref" + NSPDFUtilities.crlf + "0 " + this.m_count + NSPDFUtilities.crlf + this.m_format.format(0L) + " 65535 f" + NSPDFUtilities.crlf;
    for (int i = 0; i < this.m_count; i++) {
      Integer key = new Integer(i);
      Long value = this.m_xref.get(key);
      // Object numbers with no stored length are skipped, so they get no line and add nothing to
      // later offsets.
      if (value != null) {
        m_pos += value.longValue();
        xref = String.valueOf(xref) + this.m_format.format(m_pos) + " 00000 n" + NSPDFUtilities.crlf;
      } 
    } 
    return xref;
  }
}
