/*
 * Models one page object that points to its parent page tree, a content stream reference, and
 * named image XObjects. Its resources always name the document's reserved procedure set and font
 * references.
 */
package com.elratia.intermapper.flows.pdf;

import java.util.Enumeration;
import java.util.Hashtable;

public class NSPDFPage extends NSPDFObject {

	private int m_parent;
	/**
	 * Reference of the content stream; 0 until setContents(int) is called, which is separate from
	 * the inherited string setContents.
	 */
	private int m_contents;	
    private java.util.Hashtable<String,Integer> m_xobjects;
    	
	public NSPDFPage(int ref,int parent) {
		super(ref,false);
		m_parent = parent;
		m_contents = 0;
		m_xobjects = new Hashtable<String,Integer>();
	}

	public int getParent() { return m_parent; }
	public int getContents() { return m_contents; }
	public void setContents(int ref) { m_contents = ref; }

	public void addXObject(String name,int ref) {
		m_xobjects.put(name, new Integer(ref));
	}
	
    public String getXObjects() {
        // Hashtable key order is unspecified, so XObject entries may appear in any order.
        Enumeration e = m_xobjects.keys();
        String list = "";
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            list+=" /"+key+" "+m_xobjects.get(key)+" 0 R ";
        }
        return list;
    }
	
	public String toString() {
		String s = new StringBuilder().append(super.getReferenceNumber()).append(" 0 obj ")
					+ "<< /Type /Page "
					+ "/Parent "+m_parent+" 0 R "
					+ "/Contents "+m_contents+" 0 R "
					+ "/MediaBox [0 0 "+ NSPDFDocument.PAGE_WIDTH+" "+ NSPDFDocument.PAGE_HEIGHT+"] "
					+ "/Resources << /ProcSet "+NSPDFDocument.PROCSET_REF+" 0 R "+"/Font << /F1 "+NSPDFDocument.FONT_REF+" 0 R >> "
                    + "/XObject << "+getXObjects()+" >> "
                    + ">> >> "
                    + "endobj"+NSPDFUtilities.crlf;
		return s;
	}
}
