/*
 * Base for every PDF object, holding a reference number, text contents, and an optional Deflater
 * that compresses strings. Objects order by reference number, which the document relies on when it
 * sorts them for output.
 */
package com.elratia.intermapper.flows.pdf;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.Deflater;

public class NSPDFObject implements Comparable<Object> {
	
	private int m_ref;
	private Deflater m_deflate = null;
	private String m_contents;

    
	public NSPDFObject(int ref,boolean deflate) {
		if (deflate) {
			m_deflate = new Deflater();
		}
		m_ref = ref;
	}

	public int getReferenceNumber() { return m_ref; }

    public boolean isCompressed() {
        if (m_deflate==null) { return false; }
        return true;
    }

	public int compareTo(Object o) {
		// Objects of other types compare as equal to everything.
		if (!(o instanceof NSPDFObject)) {
			return 0;
		}
		NSPDFObject obj = (NSPDFObject)o;
		return new Integer(m_ref).compareTo(obj.getReferenceNumber());
	}

	public String deflate(String s) {
		try{
			if (m_deflate==null) {
				return s;
			} else {
				// ISO8859_1 maps each char to one byte and back, so compressed bytes survive being
				// stored in a String.
				byte[] bytes = s.getBytes("ISO8859_1");
				m_deflate.setInput(bytes);
				m_deflate.finish();
				byte[] compressed = new byte[bytes.length + 1];
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Output is pulled in chunks the size of the input plus one until the Deflater
				// reports all input consumed.
				while (!m_deflate.finished()) {
					int len = m_deflate.deflate(compressed);
					out.write(compressed, 0, len);
				}
				return new String(out.toByteArray(),"ISO8859_1"); 
			}
		}catch(Exception e) {
			// On any failure the uncompressed input is returned instead.
			return s;
		}
	}
	
	public void setContents(String s) { 
		m_contents = s;
	}
	
	public String toString() {
		try {
			// Encoding and decoding as UTF-8 gives back text equal to the contents; subclasses
			// replace this with their own dictionary text.
			return new String(m_contents.getBytes("UTF-8"),"UTF-8");
		} catch(UnsupportedEncodingException usee) {
			return m_contents;
		}
	} 
}
