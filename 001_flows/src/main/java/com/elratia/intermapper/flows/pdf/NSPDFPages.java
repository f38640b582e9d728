/*
 * Holds the page tree object, listing page references in the order added with a count kept
 * alongside.
 */
package com.elratia.intermapper.flows.pdf;

public class NSPDFPages extends NSPDFObject {

	private java.util.Vector<Integer> m_kids = new java.util.Vector<Integer>();
	private int m_count;
	
	public NSPDFPages(int ref) {
		super(ref,false);
		m_count = 0;
	}
	
	public void addKid(int ref) {
		m_kids.add(new Integer(ref));
		// Count grows with each added kid, duplicates included, so it equals the list size.
		m_count++;
	}
	
	public String getKids() {
		String s = "";
		for (int i=0;i<m_kids.size();i++) {
			s+=m_kids.get(i)+" 0 R ";
		}
		return s;
	}
	
	public String toString() {
		String s = new StringBuilder().append(super.getReferenceNumber()).append(" 0 obj ")
					+ "<< /Type /Pages "
					+ "/Kids [ "+getKids()+"] "
					+ "/Count "+m_count
					+ " >> endobj"+NSPDFUtilities.crlf;
		return s;
	}
}
