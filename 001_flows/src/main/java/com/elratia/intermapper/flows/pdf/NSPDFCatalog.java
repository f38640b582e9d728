/*
 * Produces the PDF catalog object text, whose /Pages entry points at the object number passed to
 * setPagesRef, which stays 0 until that is called.
 */
package com.elratia.intermapper.flows.pdf;

public class NSPDFCatalog extends NSPDFObject {
	private int m_pagesref = 0;
	
	public NSPDFCatalog (int ref) {
		super(ref, false);
	}
	
	public void setPagesRef(int ref) {
		m_pagesref = ref;
	}
		
	public String toString() {
		return new String (getReferenceNumber() + " 0 obj " +
                "<< " +
                "/Type /Catalog " +
                "/Outlines 1 0 R " + 
				"/Pages  " + m_pagesref + " 0 R " + 
                ">>" +
                "endobj" + NSPDFUtilities.crlf);
	}

}
