/*
 * Builds a PDF in memory from numbered objects and also serves stored page images to Java
 * printing. The constructor reserves reference numbers 1 to 3 for the fixed outline, procedure set
 * and font objects, then gives the catalog and page tree the next two. Callers create pages with
 * newPage, render JTables into content text with tableToObject, and register objects with
 * addObject; toString or writeToFile then assembles the header, the objects sorted by reference,
 * and the xref table and trailer. All reference numbers come from getNextRef, which keeps the xref
 * count equal to the highest number handed out.
 */
package com.elratia.intermapper.flows.pdf;

import com.elratia.intermapper.flows.NSTableModel;
import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTable;

public class NSPDFDocument implements java.awt.print.Pageable, java.awt.print.Printable {

    public static final int DEFAULT_USER_SPACE_UNIT_DPI = 72;
    public static final int PAGE_WIDTH = 792; // 11 inches * 72dpi, letter size in landscape
    public static final int PAGE_HEIGHT = 612;
    public static final int MARGIN = 50;
    public static final int LINESPACE = 20;
    
	public static final int OUTLINE_REF = 1;
	public static final int PROCSET_REF = 2;
	public static final int FONT_REF = 3;
	
	private Vector<NSPDFObject> m_objects;
	private NSPDFPages m_pages;
	private NSPDFCatalog m_catalog;
	private NSPDFXRefTable m_xreftable;
	private String m_name;
	
	private int m_refcount; // last object reference number handed out
    private Vector<byte[]> m_pageables;
	private boolean m_fixedAdded;
	
	/**
	 * With refs 1 to 3 reserved, the catalog gets 4 and the page tree 5, so the first newPage call
	 * yields 6.
	 */
	public NSPDFDocument(String name) {
		m_name = name;
		// reserve a reference for outline, procset, and font	
		m_refcount = 3;
		m_objects = new Vector<NSPDFObject>();
		m_xreftable = new NSPDFXRefTable();
		m_xreftable.m_count = 3;	
		m_catalog = new NSPDFCatalog(getNextRef()); 
		m_xreftable.setDocumentRoot(m_catalog.getReferenceNumber());
		m_pages = new NSPDFPages(getNextRef());		
		m_catalog.setPagesRef(m_pages.getReferenceNumber());		
	}
	
    public String getHeader() {
        return new String("%PDF-1.3"+NSPDFUtilities.crlf);
    }

    public NSPDFObject getOutlines(int ref) { 
		NSPDFObject o = new NSPDFObject(ref,false);
		o.setContents(new String(ref+" 0 obj << /Type /Outlines /Count 0 >> endobj"+NSPDFUtilities.crlf));
		return o;
	}
	
	public NSPDFObject getProcSet(int ref) {
		NSPDFObject o = new NSPDFObject(ref,false);
		o.setContents(new String(ref+" 0 obj [/PDF /Text /ImageC /ImageI /ImageB] endobj"+NSPDFUtilities.crlf));
		return o;
	}
	
	public NSPDFObject getFont(int ref) {
		NSPDFObject o = new NSPDFObject(ref,false);
        o.setContents(new String(ref+" 0 obj << /Type /Font /Subtype /Type1 /Name /F1 /BaseFont /Helvetica "+">> endobj"+NSPDFUtilities.crlf));
		return o;
	}

	/**
	 * Each call also raises the xref count, so every number handed out, even for an object never
	 * added, is counted there.
	 */
	public synchronized int getNextRef() { // synchronized for thread safety
		m_refcount++;
		m_xreftable.m_count = m_refcount;
		return m_refcount;
	}
	
	public NSPDFPage newPage() {
		// The page is put into the object list directly rather than through addObject, so no size
		// is passed to the xref table for it.
		NSPDFPage page = new NSPDFPage(getNextRef(),m_pages.getReferenceNumber());
		m_pages.addKid(page.getReferenceNumber());
		m_objects.add(page);
		return page;
	}

	public void addObject(NSPDFObject o) {
		m_objects.add(o);
		// The xref receives the object's reference number and the byte length of its text in the
		// default charset.
		m_xreftable.add(o.getReferenceNumber(),o.toString().getBytes().length);
	}

	/**
	 * The first call adds the five fixed objects to the list and the xref; later calls reuse them.
	 */
	public String toString() {
		String s = new String("");
		// The fixed objects are added here rather than in the constructor, so pages and images
		// registered earlier get the lower list positions until the sort below orders everything
		// by reference number.
		s += getHeader();
		if (!m_fixedAdded) {
			m_fixedAdded = true;
			addObject(getOutlines(OUTLINE_REF));
			addObject(getProcSet(PROCSET_REF));
			addObject(getFont(FONT_REF));
			addObject(m_catalog);
			addObject(m_pages);
		}
		// Sorting is needed because refs are handed out in a different order than objects are
		// added, and the output must list them ascending.
		Collections.sort(m_objects);
		for (int i=0;i<m_objects.size();i++) {
			NSPDFObject o = m_objects.get(i);
			s+=o.toString();
		}
		s+=m_xreftable.getXRefTable();
		s+=m_xreftable.getTrailer();
		return s;
	}

	public boolean writeToFile() {
		try {
			File f = new File(new String(m_name));
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
			DataOutputStream dos = new DataOutputStream(bos);
			try {
				// writeBytes keeps only the low byte of each char, which matches the
				// one-char-per-byte ISO8859_1 strings that deflated streams are stored as.
				dos.writeBytes(toString());
				dos.flush();
			} finally {
				dos.close();
			}
		} catch(Exception e) {
			// Any failure while opening, writing or closing is reported only as false.
			return false;
		}
		return true;
	}

	public String tableToObject(JTable t,NSPDFPage page,int fontsize,int row_offset,int row_limit,int x_offset,int y_offset) {
		/* x_offset is for non-table content
		 */ 
		 
		if (t==null) {
			return "";
		}
        // The cast needs the table's model to be an NSTableModel; any other model throws
        // ClassCastException.
        NSTableModel model = (NSTableModel)t.getModel();
        int startx = 50+x_offset;
		// Negative because PDF y grows upward; with fontsize 8 each text line moves down 10 units.
		int linespace = -(fontsize+2);
		int[] boundary = new int[t.getColumnCount()]; // right edge x position of each column
		
		/*
		 * PDF user space has its origin at the bottom left of the page,
		 * so y positions decrease as the table grows down the page.
		 */
		int row_lines = 0;
		String header = "";
        // With y_offset 0 this is 562, the y at which the top border and column lines start.
        int ypos = PAGE_HEIGHT-50-y_offset; // the absolute y page position	
        for(int col=0;col<t.getColumnCount();col++) {		
			// Each column takes its share of the usable width; a column of width 100 in a model
			// totalling 400 with x_offset 0 gets (692)*0.25 = 173 units, so its right boundary is
			// 173+50 = 223.
			double pct = ((double)model.getColumnWidth(col)/(double)(model.getTotalWidth()));
			int width = (int)(((PAGE_WIDTH-100)-x_offset)*pct);			
			if(width<30) { width = 30; }
			// These fixed widths override the proportional width and the 30-unit minimum for
			// colour, calendar and address columns.
			if(model.getColumnClass(col)==java.awt.Color.class) { width = 20; }
			if(model.getColumnClass(col)==java.util.GregorianCalendar.class) { width = 40; }
			if(model.getColumnClass(col)==java.net.InetAddress.class) { width = 65; }
			boundary[col] = (col>0 ? (boundary[col-1]+width) : width+50+x_offset);
			// Header text sits fontsize units below the top border, e.g. y 554 for fontsize 8 and
			// y_offset 0.
			header+="BT "+(col==0 ? 50+x_offset : boundary[col-1]+2)+" "+((562-y_offset-fontsize))+" Td /F1 "+fontsize+" Tf";
            header+=" ("+(model.getColumnNameEnglish(col).replaceAll("Packets","Pkts").replaceAll("Sessions","Sess."))+") Tj ET ";
		}
		header+="\r\n";
		String data = "";
        // First data baseline: with fontsize 8 and y_offset 0 this is 562-8-10-5 = 539.
        ypos = PAGE_HEIGHT-50-y_offset-fontsize+linespace-5;
        for (int row=0;row<t.getRowCount();row++) {
			// A row_limit of 0 or less prints every row; otherwise only rows before row_limit-1
			// print, plus any row whose column 1 text matches the localized "Other" string, e.g.
			// limit 10 keeps rows 0 to 8 and any "Other" rows.
			if (row_limit<=0 || row<row_limit-1 ||
				model.getStringValueAt(row,1).equalsIgnoreCase(NSStrings.get("Other","default",""))) {
				row_lines = 0;
				int xpos = 50+x_offset + 2;
				int j = 0;
				for(int col=0;col<t.getColumnCount();col++) {		
					double pct = ((double)model.getColumnWidth(col)/(double)(model.getTotalWidth())); 
					int width = (int)(((PAGE_WIDTH-100)-x_offset)*pct);
					boolean line_wrapped = false;
	        		boolean isColor = false, isIcon = false;
	        		String []wrapped = null;
					String box = "";
					String icon = "";
					if (model.getValueAt(row,col)==null) {
						wrapped = NSPDFUtilities.lineWrapColumn(" ",width);
					} else if (model.getColumnClass(col)==java.awt.Color.class) {
						isColor = true;
						java.awt.Color c = (java.awt.Color)model.getValueAt(row,col);
						double r = c.getRed()/255.0;
						double g = c.getGreen()/255.0;
						double b = c.getBlue()/255.0;
          				if(c==null) { 
							box+=" "; 
							isColor = false; 
						} else {  
							java.text.DecimalFormat df = new java.text.DecimalFormat("#.##");
          					box+=df.format(r)+" "+df.format(g)+" "+df.format(b)+" RG ";
          					box+=df.format(r)+" "+df.format(g)+" "+df.format(b)+" rg ";
							box+=(xpos)+" "+(ypos-2)+" 8 8 re B "; // box fill
						}
          				wrapped = NSPDFUtilities.lineWrapColumn(" ",width);
					} else if (model.getColumnClass(col)==java.util.Date.class || 
							   model.getColumnClass(col)==java.util.GregorianCalendar.class) {
						wrapped = NSPDFUtilities.lineWrapDateColumn(model.getStringValueAt(row,col));
					} else if (model.getColumnClass(col)==java.net.InetAddress.class) {
						wrapped = NSPDFUtilities.lineWrapInetAddressColumn(model.getStringValueAt(row,col));
					} else if (model.getColumnClass(col)==javax.swing.ImageIcon.class) {
						if (model.getValueAt(row,col) instanceof ImageIcon) {
							ImageIcon theImage = (ImageIcon)model.getValueAt(row,col);
							if(theImage!=null) {
								isIcon = true;
								// we want to put a tiny image in 
								NSPDFImage img = new NSPDFImage(getNextRef());
								String name = new String("col"+col+"row"+row);
								page.addXObject(name,img.getReferenceNumber());
								img.setStream(NSPDFUtilities.getImageStream(theImage));
								img.setSize(theImage.getIconWidth(),theImage.getIconHeight());
								addObject(img);
								// The cm matrix scales the unit image to 16 by 8 units and places
								// it just right of the column's left edge.
								icon+="q 16 0 0 8  "+((col==0 ? 53 : boundary[col-1]+3))+" "+(ypos-2)+" cm /"+name+" Do Q"+"\r\n";
							}
						}
						if(model.getStringValueAt(row,col).equals("") || model.getValueAt(row,col)==null) {
							wrapped = NSPDFUtilities.lineWrapColumn(" ",width);
						} else {
							wrapped = NSPDFUtilities.lineWrapColumn(model.getStringValueAt(row,col),width);
						}
					} else {
						// Only a slash after the first character selects the protocol split, which
						// breaks the text at every slash.
						if (model.getStringValueAt(row,col).indexOf("/")>0) { // must be a protocol name
							wrapped = NSPDFUtilities.lineWrapProtocol(model.getStringValueAt(row,col), width);
						} else {
							// The boundary span is scaled by pct a second time; spans under 5 fall
							// back to 12, and one is subtracted before wrapping.
							int adjusted_w = (int)Math.floor((col>0?(boundary[col]-boundary[col-1]):(boundary[col]-50-x_offset))*pct);
							wrapped = NSPDFUtilities.lineWrapColumn(model.getStringValueAt(row,col).toString(),(adjusted_w<5?12:adjusted_w)-1);
						}
					}
					if (wrapped.length>1) { line_wrapped = true; } 
					if (isColor) {
						data+=(box);
						data+="0.0 0.0 0.0 RG "; // reset stroke and fill color to black
                        data+="0.0 0.0 0.0 rg"+"\r\n ";
					} else if (isIcon) {
						data+=(icon);                      
						// The text is moved 20 units right to clear the 16-unit icon, and only the
						// first wrapped line is shown.
						data+="BT "+(col==0 ? 50+x_offset : boundary[col-1]+20)+" "+(ypos)+" Td /F1 "+fontsize+" Tf ";
                        data+=("  ("+wrapped[0]+") Tj ET"+"\r\n");
					} else {
						data+="BT "+(col==0 ? 50+x_offset : boundary[col-1]+2)+" "+(ypos)+" Td /F1 "+fontsize+" Tf ";
						for (j=0;j<wrapped.length;j++) {
							// At most three lines are drawn per cell; the third line always gets
							// "..." appended when the text wrapped.
							if (j>2) break;
							if (line_wrapped) {
								if (j==0) {
                                    data+=("  ("+wrapped[j]+") Tj ");
								} else {
                                    String coldata = wrapped[j]; if (j>=2) { coldata+="..."; } 
									data+=" ET BT  /F1 "+fontsize+" Tf ";
                                    data+=(col==0 ? 50+x_offset : boundary[col-1]+2)+" "+(ypos+(j*linespace))+" Td ("+coldata+") Tj ";
									data+=("ET ");
								}
							} else {
                                data+=(" ("+wrapped[j]+") Tj ");
							}						
						}
						data+=("ET")+"\r\n";
					}
					// j is the line count drawn in the last text cell; colour and icon cells leave
					// it unchanged, so row_lines tracks the tallest text cell.
					if (j>row_lines) { row_lines = j; }
					xpos=boundary[col]+2;
				}
				// A single-line cell leaves row_lines 1, decremented to 0; with fontsize 8 the
				// separator lands at ypos-4 and ypos drops by 14, e.g. 539 to 525; a three-line
				// cell drops it by 34.
				row_lines--;
        		// The row separator runs from the left edge to x 742, the same x as the right
        		// border.
        		data+=("1 w "+startx+" ")+((ypos+(row_lines*linespace)-4))+(" m\r\n ")+(742)+" "+((ypos+(row_lines*linespace)-4))+" l s\r\n";
				ypos = ypos + (row_lines*linespace) + linespace-4;
			}
		}
		// the end is actually ypos-linespace
        data+=(50+x_offset)+" "+(ypos-linespace)+(" m ")+(50+x_offset)+" "+(562-y_offset)+" l s\r\n"; // left border
		// The last boundary is skipped because the right border at 742 is drawn separately.
		for (int i=0;i<boundary.length-1;i++) {
			data+=boundary[i]+" "+(ypos-linespace)+(" m ")+boundary[i]+" "+(562-y_offset)+" l s\r\n";
		}
        data+=(742)+" "+(ypos-linespace)+(" m ")+(742)+" "+(562-y_offset)+" l s\r\n"; // right border
        // The top border and header are placed before the row data even though the data was built
        // first, and a second line under the header sits one linespace below the top border.
        String content = new String("1 w "+startx+" ")+((562-y_offset))+(" m\r\n ")+(742)+" "+((562-y_offset))+(" l\r\n s\r\n") + // top border
				header                                                    + // defines the header row containing column names
				1+" w "+startx+" "+((562-y_offset+linespace))+(" m\n ")+(742)+" "+((562-y_offset+linespace))+(" l\r\n s\r\n")+
				data;
		return content;
	}
    
    public void addPageable(java.awt.image.BufferedImage b) { 
        if (m_pageables == null) { m_pageables = new Vector<byte[]>(); }
        // Pages are held compressed and only decompressed in print.
        m_pageables.add(com.elratia.intermapper.flows.filter.NSFilterObject.compressImage(b,b.getWidth(),b.getHeight()));
    }
    
    public int getNumberOfPages() {
        return m_pageables == null ? 0 : m_pageables.size();
    }
    
    public java.awt.print.PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
        java.awt.print.PageFormat pf = java.awt.print.PrinterJob.getPrinterJob().defaultPage();
        // Landscape matches the 792 by 612 page size used for the stored images.
        pf.setOrientation(java.awt.print.PageFormat.LANDSCAPE);
        java.awt.print.Paper paper = pf.getPaper();
        paper.setImageableArea(0, 0, PAGE_WIDTH, PAGE_HEIGHT);
        return pf;
    }

    public java.awt.print.Printable getPrintable(int index) throws IndexOutOfBoundsException {
        // Every page index shares this object, and print picks the image by index.
        return this;
    }

    /**
     * Draws the stored page image for the given page index.
     */
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
        if (pageIndex<0 || pageIndex>=getNumberOfPages()) {
            return Printable.NO_SUCH_PAGE;
        }
        Graphics2D g2d = (Graphics2D)g;
        // The stored bytes are decompressed at the full page size and drawn at the origin; the
        // graphics context is disposed straight after.
        g2d.drawImage(com.elratia.intermapper.flows.filter.NSFilterObject.decompressImage(m_pageables.get(pageIndex),PAGE_WIDTH,PAGE_HEIGHT), 0, 0, null);
        g2d.dispose();
        return Printable.PAGE_EXISTS;
    }
	
}
