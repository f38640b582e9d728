/*
 * Builds a report twice in step: each add method appends one page of PDF objects and content
 * operators to an NSPDFDocument, and paints the same layout onto raster pages handed to
 * addPageable for printing. PDF y values rise from the bottom, so titles sit at 562, while raster
 * y values grow downward from 50, which is why each layout appears mirrored between the two
 * halves. Pages come out in call order; finalizePDF writes the file and printPDF passes the
 * document to a PrinterJob as its Pageable.
 */
package com.elratia.intermapper.flows.pdf;

import com.elratia.intermapper.flows.NSTableModel;
import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class NSPDFCreator {
	private NSPDFDocument doc;
	private String m_filename;
	/**
	 * Enlarges the raster page size and the fonts drawn with a scaled transform; PDF operators
	 * never read it, so set it before adding pages.
	 */
	public float scaling = 1.0f;

	public NSPDFCreator(String filename){
		try{
			// Appends the extension unless the name ends in lower- or upper-case .pdf: report
			// becomes report.pdf, while a.Pdf becomes a.Pdf.pdf. Exceptions are printed and
			// swallowed, so m_filename can be set while doc stays null.
			if(!filename.endsWith(".pdf") && !filename.endsWith(".PDF")){
				filename += ".pdf";
			}
			m_filename = filename;
			doc = new NSPDFDocument(filename);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public NSPDFCreator(File pdffile){
		try{
			// doc is built before m_filename is assigned, so if construction throws, both stay
			// null.
			doc = new NSPDFDocument(pdffile.getAbsolutePath());
			m_filename = pdffile.getAbsolutePath();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static String generationTimeText() {
		// Formats month/day/year, 24-hour time and zone; it is called separately for the PDF and
		// raster pages, so the two stamps can differ by a second.
		return "Report Generated " + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z").format(new Date());
	}

	public void addSummaryPage(List<String> summary, ImageIcon l){
		//calculate where our summary should be 
		int summary_pos = 562 - l.getIconHeight() - 20 ;
		String s = new String("");
		for (int i = 0; i < summary.size(); i++) {
			// Backslashes are escaped before parentheses so the escapes added for ( and ) are not
			// doubled; an unescaped parenthesis would end the PDF string early.
			s += "BT /F1 12 Tf 0 Tr 50 " + summary_pos + " Td (" +
			summary.get(i).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET\r\n";
			summary_pos -= 20;
		}

		NSPDFImage logo = new NSPDFImage(doc.getNextRef());
		logo.setStream(NSPDFUtilities.getImageStream(l));
		logo.setSize(l.getIconWidth(), l.getIconHeight());
		doc.addObject(logo);
		NSPDFPage page = doc.newPage();
		NSPDFContent content = new NSPDFContent(doc.getNextRef());
		page.setContents(content.getReferenceNumber());
		page.addXObject("Logo", logo.getReferenceNumber());
		
		// The cm matrix stretches the unit image to the logo's width and height with its
		// bottom-left at (50, linepos), so its top edge meets 562.
		int linepos = 562 - logo.getHeight();
		String content_stream = new String("");
		content_stream        += "q " + logo.getWidth() + " 0 0 " + 
		logo.getHeight() + "  " + 
		50 + " " + 
		linepos +
		" cm /Logo Do Q\r\n";
		// Rule 5 points under the logo, running to x 742, which is 50 in from the 792 right edge.
		content_stream        += "50 " + 
		(linepos - 5) + 
		" m " + 742 + " " + (linepos - 5) + 
		" l s\r\n";
		// The timestamp starts 50 points right of the logo, with its baseline at the logo's
		// vertical middle.
		content_stream        += "BT /F1 16 Tf 0.5 0.5 0.5 RG 0 Tr " + 
		(50 + logo.getWidth() + 50) + " " + 
		(linepos + logo.getHeight()/2) + 
		"  Td " +
		"(" + generationTimeText() + ") Tj ET\r\n";
		content_stream        += s;
		content.setStream(content_stream);
		doc.addObject(content);

		// Raster copy with y growing downward: logo top at 50, rule 5 below it, summary lines from
		// 20 below the logo in 20-pixel steps.
		BufferedImage bi = getBlankPage();
		Graphics2D g2 = bi.createGraphics();
		AffineTransform gat =  g2.getTransform();
		g2.setColor(Color.BLACK);
		g2.drawImage(l.getImage(), 50, 
						50, l.getIconWidth(), l.getIconHeight(), 
						Color.WHITE, null);
		g2.drawLine(50, 50 + l.getIconHeight() + 5, 742, 
				50 + l.getIconHeight() + 5);
		Font font = new Font(g2.getFont().getFontName(), Font.PLAIN, 16);
		AffineTransform at = font.getTransform();
		at.scale(scaling, scaling);
		g2.setFont(font.deriveFont(at));
		
		g2.drawString(generationTimeText(), 
				50 + l.getIconWidth() + 50, 
				50 + l.getIconHeight()/2);
		// deriveFont with only a size keeps the scaled transform of the current font, so the
		// summary lines are scaled as well.
		g2.setFont(g2.getFont().deriveFont(12.0f));
		for(int i = 0; i < summary.size(); i++){
			g2.drawString(summary.get(i), 50, 
					50 + l.getIconHeight() + 20 + i * 20);		
		}
		g2.setTransform(gat);
		doc.addPageable(bi);
		g2.dispose();
	}

	/**
	 * Lays out a stacked chart scaled to 692 by 256 under the title, a 173-square pie below its
	 * left end, and the host table to the right of the pie.
	 */
	public void addHostPageAndContents(JTable host_table, ImageIcon stack, 
			ImageIcon pie){
		NSPDFPage page = doc.newPage();
		// The content object takes its number first but is added only after setStream, so the
		// stored stream is complete whenever it is written.
		NSPDFContent contents = new NSPDFContent(doc.getNextRef());
		page.setContents(contents.getReferenceNumber());
		NSPDFImage stackchart = new NSPDFImage(doc.getNextRef());
		stackchart.setStream(NSPDFUtilities.getImageStream(stack));
		stackchart.setSize(stack.getIconWidth(), stack.getIconHeight());
		stackchart.scaleTo(692, 256);
		doc.addObject(stackchart);
		// This name must match the /HostStack used by the Do operator below.
		page.addXObject("HostStack", stackchart.getReferenceNumber());
		NSPDFImage piechart = new NSPDFImage(doc.getNextRef());
		piechart.setStream(NSPDFUtilities.getImageStream(pie));
		piechart.setSize(pie.getIconWidth(), pie.getIconHeight());
		piechart.scaleTo(173, 173);
		doc.addObject(piechart);
		page.addXObject("HostPie", piechart.getReferenceNumber());
		// Arguments mirror the raster drawTableObject call below: 8-point type, first row 0, row
		// limit 10, x offset just past the pie, y offset 283.
		String table = doc.tableToObject(host_table, page, 
				8, 0, 10, (int)piechart.getScaledWidth() + 10, 283);
		String contentstream = new String("");
		contentstream += "BT /F1 16 Tf 0.5 0.5 0.5 RG 0 Tr 50" + 
		" 562  Td " + "(Top Host Activity) Tj ET\r\n";
		contentstream += table;
		// The stack chart's bottom is at 281, so a 256-high image reaches 537, below the title at
		// 562.
		contentstream += "q " +   stackchart.getScaledWidth() + 
		" 0 0 " + stackchart.getScaledHeight() + " " +
		50 + " " + 
		281 + " cm  " + "/HostStack Do Q\r\n";
		// The pie's bottom is 281 minus its scaled height, which puts its top edge against the
		// stack chart's bottom.
		contentstream += "q " +   piechart.getScaledWidth() + 
		" 0 0 " + piechart.getScaledHeight() + " " +
		50 + " " + 
		(281 - (int)piechart.getScaledHeight()) + " cm  " + "/HostPie Do Q\r\n";
		contents.setStream(contentstream);
		doc.addObject(contents);
		BufferedImage bi = getBlankPage();
		Graphics2D g2 = (Graphics2D) bi.getGraphics();
		g2.setColor(Color.BLACK);
		g2.setFont(new Font(g2.getFont().getFontName(), Font.PLAIN, 16));
		g2.drawString("Top Host Activity", 50, 
				50);
		// The raster layout mirrors the PDF: stack from 70 to 326, pie from 326, and the table
		// offset by a fixed 183, which is 173 plus 10.
		g2.drawImage(stack.getImage(), 50 , 70,
				692, 256, null);
		g2.drawImage(pie.getImage(), 50, 326,
				173, 173, null);	
		drawTableObject(host_table, g2, 8, 0, 10, 183, 283);
		doc.addPageable(bi);
		g2.dispose();
	}

	
	/**
	 * Same layout as the host page, with the caller's title; type prefixes both XObject names, and
	 * these must match the /<type>Stack and /<type>Pie Do operators.
	 */
	public void addGenericPageAndContents(JTable port_table, ImageIcon stack, 
			ImageIcon pie, String title, String type){
		NSPDFPage page = doc.newPage();
		NSPDFContent contents = new NSPDFContent(doc.getNextRef());
		page.setContents(contents.getReferenceNumber());
		NSPDFImage stackchart = new NSPDFImage(doc.getNextRef());
		stackchart.setStream(NSPDFUtilities.getImageStream(stack));
		stackchart.setSize(stack.getIconWidth(), stack.getIconHeight());
		stackchart.scaleTo(692, 256);
		doc.addObject(stackchart);
		page.addXObject(type + "Stack", stackchart.getReferenceNumber());
		NSPDFImage piechart = new NSPDFImage(doc.getNextRef());
		piechart.setStream(NSPDFUtilities.getImageStream(pie));
		piechart.setSize(pie.getIconWidth(), pie.getIconHeight());
		piechart.scaleTo(173, 173);
		doc.addObject(piechart);
		page.addXObject(type + "Pie", piechart.getReferenceNumber());
		String table = doc.tableToObject(port_table, page, 
				8, 0, 10, (int)piechart.getScaledWidth() + 10, 283);
		String contentstream = new String("");
		contentstream += "BT /F1 16 Tf 0.5 0.5 0.5 RG 0 Tr 50" + 
		" 562  Td " + "(" + title +") Tj ET\r\n";
		contentstream += table;
		contentstream += "q " +   stackchart.getScaledWidth() + 
		" 0 0 " + stackchart.getScaledHeight() + " " +
		50 + " " + 
		281 + " cm  " + "/" + 
		type + "Stack Do Q\r\n";
		contentstream += "q " +   piechart.getScaledWidth() + 
		" 0 0 " + piechart.getScaledHeight() + " " +
		50 + " " + 
		(281 - (int)piechart.getScaledHeight()) + " cm  " + "/"+ 
		type + "Pie Do Q\r\n";
		contents.setStream(contentstream);
		doc.addObject(contents);
		BufferedImage bi = getBlankPage();
		Graphics2D g2 = (Graphics2D) bi.getGraphics();
		g2.setColor(Color.BLACK);
		g2.setFont(new Font(g2.getFont().getFontName(), Font.PLAIN, 16));
		g2.drawString(title, 50, 
				50);
		g2.drawImage(stack.getImage(), 50 , 70,
				692, 256, null);
		g2.drawImage(pie.getImage(), 50, 326,
				173, 173, null);	
		drawTableObject(port_table, g2, 8, 0, 10, 183, 283);
		doc.addPageable(bi);
		g2.dispose();
	}
	

	/**
	 * The single PDF page holds the table in 6-point type with a row limit of 25, while the raster
	 * copy uses 7-point type, no limit, and runs onto further pages.
	 */
	public void addSessionPageAndContents(JTable session_table) {
		NSPDFPage page = doc.newPage();
		NSPDFContent contents = new NSPDFContent(doc.getNextRef());
		page.setContents(contents.getReferenceNumber());
		String table = doc.tableToObject(session_table, page, 6, 0, 25, 0, 10);
		String contentstream = new String("");
		contentstream += "BT /F1 16 Tf 0.5 0.5 0.5 RG 0 Tr " 
			+ 50 + " " + 562 + "  Td " +
			"(Top Sessions) Tj ET\r\n";
		contentstream += table;
		contents.setStream(contentstream);
		doc.addObject(contents);
		BufferedImage bi = getBlankPage();
		Graphics2D g2 = (Graphics2D) bi.getGraphics();
		g2.setColor(Color.BLACK);
		Font font = new Font(g2.getFont().getFontName(), Font.PLAIN, 16);
		AffineTransform at = font.getTransform();
		at.scale(scaling, scaling);
		g2.setFont(font.deriveFont(at));
		g2.drawString("Top Sessions", 50, 50);
		// Row limit 0 turns off filtering; the returned count is how many rows fitted above y 562,
		// and the loop below resumes from there.
		int done = drawTableObject(session_table, g2, 7, 0, 0, 0, 10);
		doc.addPageable(bi);
		g2.dispose();
		// remaining rows go onto further pages
		while(done < session_table.getRowCount()){
			BufferedImage bb = this.getBlankPage();
			Graphics2D gg = bb.createGraphics();
			gg.setColor(Color.BLACK);
			// Continuation pages have no title; each call starts at row done and adds the rows it
			// fitted, repeating while done is below the row count.
			done += drawTableObject(session_table, gg, 7, done, 0, 0, 10);
			doc.addPageable(bb);
			gg.dispose();
		}
	}

	public void finalizePDF(){
		// writeToFile reports failure by returning false; the dialog has no parent window.
		boolean success = doc.writeToFile();
		if(!success){
			JOptionPane.showMessageDialog(null, 
			"Report could not be written to file.", "Error", JOptionPane.ERROR_MESSAGE, null);
		}
	}

	public void printPDF(){
		PrinterJob pjob = PrinterJob.getPrinterJob();
		pjob.setJobName("Printing Report");
		pjob.setPageable(doc);
		// Printing runs only if the user confirms the print dialog.
		if(pjob.printDialog()){
			try{
				pjob.print();
			}catch (PrinterException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, 
						"Error printing report", "Error", JOptionPane.ERROR_MESSAGE, null);
			} 
		}
	}

	public String getFileName(){
		return m_filename;
	}
	
	/**
	 * Creates a 792 by 612 page multiplied by scaling, e.g. 1.5 gives 1188 by 918; TYPE_INT_RGB
	 * starts black, hence the white clearRect.
	 */
	private BufferedImage getBlankPage (){
		int widthPx = Math.round(792.0f * scaling);
		int heightPx = Math.round(612.0f * scaling);
		BufferedImage b = new BufferedImage(widthPx, heightPx, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = (Graphics2D)b.getGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);		
		graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, b.getWidth(), b.getHeight());
		return b;
	}

	/**
	 * Draws a table whose model is an NSTableModel onto a raster page, starting at row_offset, and
	 * returns how many rows it drew before reaching y 562. Column right edges go into boundary,
	 * over-wide headers split word by word, and each cell shows at most three lines. A row_limit
	 * above 0 keeps rows before row_limit - 1 plus any row whose column 1 reads the localized
	 * Other; 0 keeps all rows.
	 */
	public int drawTableObject(JTable t, Graphics2D g2d, int fontsize, int row_offset,
			int row_limit, int x_offset, int y_offset){
		int rowsdone = 0;
		//run through the JTable and draw it onto the page image
		if(t == null)
			return rowsdone;
		Font font = new Font(g2d.getFont().getFontName(), Font.PLAIN, fontsize);
		AffineTransform at = font.getTransform();
		at.scale(scaling, scaling);
		g2d.setFont(font.deriveFont(at));
		// The cast requires an NSTableModel; any other model throws ClassCastException.
		NSTableModel model = (NSTableModel)t.getModel();
		FontMetrics fm = g2d.getFontMetrics();
		int startx = 50 + x_offset ;
		//line spacing
		int linespace = (int)(fm.getHeight()) + 2;
		int boundary[] = new int[t.getColumnCount()];
		int row_lines = 0;
		int width;
		String header = "";
		int ypos = 562 - y_offset;	
		boolean doubleheaderline = false;
		for(int col = 0; col < t.getColumnCount(); col++){
			// The column's share of the 692-wide area minus x_offset; e.g. width 100 of a 400
			// total with x_offset 0 gives 173.
			double pct = ((double)model.getColumnWidth(col))/model.getTotalWidth();
			width = (int)((692 - x_offset)*pct);
			
			// Columns under 30 widen to 35; the class and name checks below override this, later
			// ones winning, so an Integer column whose name contains % gets the percent width.
			if(width < 30)
				width = 35;
			
			if(model.getColumnClass(col) == Color.class)
				width = 20;
			
			if(model.getColumnClass(col) == Integer.class)
				width = fm.charsWidth("2147483647".toCharArray(),0,10);
			
			if(model.getColumnClass(col) == Long.class)
				width = fm.charsWidth("999.99KB".toCharArray(),0,8);
			
			if(model.getColumnClass(col) == GregorianCalendar.class){
				width = fm.charsWidth("99/99/99.999".toCharArray(),0,12) + 2;}
			
			if(model.getColumnName(col).contains("%"))
				width = fm.charsWidth("999.99".toCharArray(),0,6) + 2;
			
			if(model.getColumnClass(col) == InetAddress.class)
				width = 4 * fm.charsWidth("255.".toCharArray(),0,4);
			
			// boundary holds cumulative right edges; the first column starts at 50 + x_offset.
			boundary[col] = col > 0 ? boundary[col - 1] + width :(width + 
					50 + x_offset);
			
			header = model.getColumnNameEnglish(col);
			// Headers at least as wide as the column minus 5 are split on spaces, one word per
			// line, and doubleheaderline moves the separator and the first row down.
			if(fm.charsWidth(header.toCharArray(),0, header.length()) >= width - 5){

				String[] h = header.split(" ");
				for(int i = 0; i < h.length; i++)
					g2d.drawString(h[i], col==0?50 + x_offset: 
					boundary[col - 1] + 2, (50 + 
							y_offset + fontsize + (i * linespace)));
				doubleheaderline = true;}
			else{
				g2d.drawString(header, col==0?50 + x_offset: 
					boundary[col - 1] + 2, 50 + y_offset + fontsize);
			}
		}
		g2d.drawLine(50 + x_offset,50 + 
				y_offset,boundary[boundary.length - 1],50 + y_offset);
		//separate header from rows
		if(doubleheaderline)
			g2d.drawLine(50 + x_offset,
					50 + y_offset + 
					fontsize + fontsize + 5,boundary[boundary.length - 1],50 + 
					y_offset + fontsize + fontsize + 5);
		else
			g2d.drawLine(50 + x_offset,
					50 + y_offset + fontsize + 2,boundary[boundary.length - 1],
					50 + y_offset + fontsize + 2);

		// First row baseline; e.g. y_offset 10, font 7 and linespace 11 give 83, or 94 after a
		// split header.
		ypos = (50 + y_offset + fontsize + linespace + 
				5);
		if(doubleheaderline)
			ypos += linespace;
		//now we are ready for the rows
		for(int row = row_offset; row < t.getRowCount(); row++){
			if(row_limit > 0){
				// With a limit of 10, rows 0 to 8 are drawn and later rows only when column 1
				// matches Other; skipped rows are not counted in rowsdone.
				if(row >= row_limit - 1 && 
						!model.getStringValueAt(row, 1).equalsIgnoreCase(
								NSStrings.get("Other", "default", ""))){
					continue;
				}
			}
			// Stops at the bottom margin; the caller picks up the undrawn rows through the
			// returned count.
			if(ypos >= 562) break;
			//row_lines is for the multi-line rows 
			row_lines = 0;
			int xpos = 50 + x_offset + 2;
			int j = 0;
			for(int col = 0; col < t.getColumnCount(); col++){
				//calculate proper width for each cell
				double pct = ((double)model.getColumnWidth(col))/model.getTotalWidth();
				width = (int)((692 - x_offset)*pct);
				String[] wrapped = null;
				boolean line_wrapped = false;
				boolean isColor = false;
				boolean isIcon = false;
				//figure out the string value to draw to the screen
				if(model.getValueAt(row, col) == null){
					wrapped = NSPDFUtilities.lineWrapColumn(" ", width);
				}else if(model.getColumnClass(col) == Color.class){
					isColor =true;
					Color c = (Color)model.getValueAt(row, col);
					if(c == null)
						isColor = false;
					else{
						g2d.setColor(c);
						// Colour cells draw an 8-high swatch just above the baseline and no text;
						// the colour is reset to black after the cell.
						g2d.fillRect(xpos, ypos - 6, 14, 8);
					}
					wrapped = NSPDFUtilities.lineWrapColumn(" ", width);
				}else if(model.getColumnClass(col) == java.util.Date.class || 
						model.getColumnClass(col) == java.util.GregorianCalendar.class){
					wrapped = NSPDFUtilities.lineWrapDateColumn(model.getStringValueAt(row, col));
				}else if(model.getColumnClass(col) == java.net.InetAddress.class){
					wrapped = NSPDFUtilities.lineWrapInetAddressColumn(model.getStringValueAt(row, col));
				}else if(model.getColumnClass(col) == javax.swing.ImageIcon.class){
					if(model.getValueAt(row, col) instanceof ImageIcon){
						ImageIcon theImage = (ImageIcon) model.getValueAt(row, col);
						if(theImage !=null){
							isIcon = true;
							// Icons are drawn 20 by 10 at the cell's left, and their text starts
							// 25 past the column edge to clear them.
							g2d.drawImage(theImage.getImage(),col==0?54: 
								boundary[col - 1] +  4,ypos - 10 + 2,20,10,null);
						}
					}
					if(model.getStringValueAt(row, col).equals("") || model.getValueAt(row, col) == null){
						wrapped = NSPDFUtilities.lineWrapColumn(" ", width);
					}else{
						wrapped = NSPDFUtilities.lineWrapColumn(model.getStringValueAt(row, col), width);
					}
				}else if(model.getStringValueAt(row, col).indexOf("/") > 0){
					wrapped = NSPDFUtilities.lineWrapProtocol(model.getStringValueAt(row, col), width);
				}else{
					// The wrap width is the column's edge gap multiplied again by pct, raised to
					// 12 below 5, then reduced by 1; e.g. a gap of 173 with pct 0.25 gives 43,
					// then 42.
					int adjusted_w = (int)Math.floor((col>0?((boundary[col]- boundary[col - 1])):
							(boundary[col]- (50 + x_offset)))*pct);
					if(adjusted_w < 5)
						adjusted_w = 12;
					wrapped = NSPDFUtilities.lineWrapColumn(model.getStringValueAt(row, col).toString(), 
							adjusted_w - 1);
				}

				if(wrapped.length > 1) line_wrapped = true;
				if(isColor)
					g2d.setColor(Color.BLACK);
				else if(isIcon){
					g2d.drawString(wrapped[0], col==0?50 + x_offset: 
						(boundary[col - 1] + 20 + 5) , ypos);
					
				}else{
					// At most three lines are drawn; in a wrapped cell the third line gets ...
					// appended even when it is the last one.
					for(j = 0;j < wrapped.length && j <= 2; j ++){
						if(line_wrapped){
							//draw the string, print a ... for the last line on a wrapped cell
							if(j == 0)
								g2d.drawString(wrapped[j], col==0?50 + x_offset: 
									boundary[col - 1] + 2, ypos);
							else{
								String coldata = wrapped[j];
								if(j >= 2)
									coldata+= "...";
								g2d.drawString(coldata,  col==0?50 + x_offset: 
									boundary[col - 1] + 2, ypos + (j * linespace) );
							}
						}else {
							g2d.drawString(wrapped[j], col==0?50 + x_offset: 
								boundary[col - 1] + 2, ypos);
						}
					}
					
				}
				// j is the number of lines drawn, 0 for colour and icon cells; the row's height
				// follows its tallest cell.
				if(j > row_lines) row_lines = j;
				xpos = boundary[col] + 2;
			}
			// row_lines becomes the count of extra lines; e.g. 3 lines with linespace 11 put the
			// separator 26 below the baseline and the next row 37 below.
			row_lines--;
			//separate rows with a line
			g2d.drawLine(startx, ypos + (linespace * row_lines) + 4,
					boundary[boundary.length - 1],ypos + (linespace * row_lines) + 4);
			//increase the y position to the next line(s)
			ypos += (row_lines * linespace) + linespace + 4;
			rowsdone++;
		}
		// Vertical rules run from the top rule down to ypos - linespace, which equals the last
		// separator's y; e.g. a single-line row at 83 with linespace 11 leaves ypos at 98, so both
		// land at 87.
		g2d.drawLine(50 + x_offset,ypos - linespace,
				50 + x_offset, 50 + y_offset);
		for(int i = 0; i < boundary.length; i++)
			g2d.drawLine(boundary[i],ypos - linespace,boundary[i],
					50 + y_offset);


		return rowsdone;
	}
}
