/*
 * Holds one page content stream and writes it out as a PDF stream object. setStream deflates the
 * text when isCompressed() is true, and /FlateDecode is added only in that case.
 */
package com.elratia.intermapper.flows.pdf;

public class NSPDFContent extends NSPDFObject{
	private String m_stream = new String("");
	/**
	 * Field initializers run in order, so this starts at 0 for the empty stream; setStream updates
	 * it to the stored, possibly deflated, length used for /Length.
	 */
	private long m_len = m_stream.length();

	public NSPDFContent(int ref) {
		super(ref, true);
	}

	public void setStream(String s){
		m_stream = super.isCompressed()?super.deflate(s):s;
		m_len = m_stream.length();
	}

	public String getStream(){
		return m_stream;
	}

	public long getStreamLength(){
		return m_len;	
	}

	 public String toString(){
		 String string = getReferenceNumber() + " 0 obj " + NSPDFUtilities.crlf +
         "<< " +
         "/Length " + getStreamLength() + 
         (isCompressed()?" /Filter /FlateDecode ":"") +
         " >>" + NSPDFUtilities.crlf + 
         "stream" + NSPDFUtilities.crlf + 
         getStream() +
         NSPDFUtilities.crlf + "endstream" + NSPDFUtilities.crlf  + 
         "endobj" + NSPDFUtilities.crlf;
		return (string);
	 }
}
