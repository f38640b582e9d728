/*
 * Represents an image XObject whose raw RGB pixel text is always Flate-compressed when set and
 * written out with its dimensions and compressed length. The scaled size is only stored and
 * returned here.
 */
package com.elratia.intermapper.flows.pdf;

import java.awt.Dimension;

public class NSPDFImage extends NSPDFObject {

	private Dimension m_size;
	private long m_streamlength;
	private String m_stream;
	
	public NSPDFImage(int ref) {
		// Passing true gives the object its Deflater, so setStream compresses.
		super(ref,true); // rasters are always compressed
		m_size = new Dimension(0,0);
		m_streamlength = 0;
		m_stream = null;
	}
	
	public void setSize(int w,int h) {
		m_size.setSize(w,h);
	}
	
	public void setHeight(int h) {
		m_size.height = h;
	}
	
	public int getHeight() {
		return m_size.height;
	}
	
	public void setWidth(int w) {
		m_size.width = w;
	}
	
	public int getWidth() {
		return m_size.width;
	}

	public String getStream() { return m_stream; }
	
	public void setStream(String stream) {
		// The compressed result stays one char per byte, so its length equals the byte length
		// written as /Length.
		m_stream = new String(deflate(stream));
		m_streamlength = m_stream.length();
	}
	
	public String toString() {
		String obj = new StringBuilder().append(getReferenceNumber()).append(" 0 obj").append(NSPDFUtilities.crlf)
					+ "<< /Type /XObject "
					+ "/Subtype /Image "
					+ "/Width "+getWidth()+" "
					+ "/Height "+getHeight()+" "					
					+ "/ColorSpace /DeviceRGB "
	      			+ "/BitsPerComponent 8 " // full color
	     			+ "/Length "+m_streamlength+" "
	     			+ "/Filter /FlateDecode "
					+ " >>"+NSPDFUtilities.crlf
					+ "stream"+NSPDFUtilities.crlf
					+ m_stream+NSPDFUtilities.crlf
					+ "endstream"+NSPDFUtilities.crlf
					+ "endobj"+NSPDFUtilities.crlf;
		return obj;
	}
	
	double scaled_width = 0f;
	double scaled_height = 0f;  
	
	public void scaleTo(double w,double h) {
		scaled_width = w;
		scaled_height = h;
	}    
    
	public double getScaledWidth() {
		return scaled_width;
	}
	
	public double getScaledHeight() {
		return scaled_height;
	}
}
