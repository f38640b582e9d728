/*
 * Helpers for turning icons into raw RGB pixel text and for splitting cell text into lines for the
 * table renderer. Wrapping either cuts fixed-width chunks or splits on spaces or slashes depending
 * on the column kind.
 */
package com.elratia.intermapper.flows.pdf;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.swing.ImageIcon;

public class NSPDFUtilities {

    /**
     * This is the platform line separator, so it is a CR LF pair only on platforms that use one.
     */
    public static String crlf = System.getProperty("line.separator");

    public static String getImageStream(javax.swing.ImageIcon icon) {
        ByteArrayOutputStream baos;
        try {
            // A null icon yields an empty stream, while an exception yields null.
            if (icon == null) return "";
            // Drawing into an RGB image with no alpha fills any transparent icon areas with the
            // image's initial black pixels.
            BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = bi.createGraphics();
            g2.drawImage(icon.getImage(), 0, 0, icon.getIconWidth(), icon.getIconHeight(), null);
            // the pixels are arranged into an RGB byte array, then
            // turned into a string of 8-bit characters
            // using the ISO8859_1 "alphabet"
            int[] rgba_array = bi.getRGB(0,0,bi.getWidth(),bi.getHeight(),null,0,bi.getWidth());
            byte[] rgb_array = getRGBArray(rgba_array);
            baos = new ByteArrayOutputStream();
            baos.write(rgb_array);
            //return a string for the content stream
            return baos.toString("ISO8859_1"); 		
        } catch (Exception ioe) {
            ioe.printStackTrace();
            return null;
        }
    } 
        
    private static byte[] getRGBArray(int[] arr) {
        // Each pixel becomes 3 bytes with the top alpha byte dropped; for example 0xFF336699 gives
        // 0x33, 0x66, 0x99.
        int size = 3 * arr.length;
        byte[] samples = new byte[size];
        int count = 0;
        for(int i=0; i<arr.length; i++) {
            int mask = 255;
            int pixel = arr[i];
            //RGB 
            int red = (mask & (pixel >> 16));
            samples[count] = (byte) red;
            count++;
            int green = (mask & (pixel >> 8));
            samples[count] = (byte) green;
            count++;
            int blue = (mask & (pixel));
            samples[count] = (byte) blue;
            count++;
        }
        return samples;
    }

	public static String[] lineWrapColumn(String col,int width) {
		int pos=0;
        // One chunk per started run of width characters. Example: 25 chars at width 10 gives 3
        // chunks.
        double m = Math.ceil((double)col.length()/width);
		// The 3-character slack keeps slightly long text on one line, e.g. 12 characters at width
		// 10 stays whole.
		int max_width = width+3;
		if (col.length()<=max_width) {
			String l[] = new String[1]; 
			l[0] = col;
			return l;
		} else {                                        
			String l[] = new String[(int)m]; 
			for(int j=0;j<m;j++){
				if(pos+width>col.length()) {                                               
					l[j] = new String(col.substring(pos));
				} else {                  
					l[j] = new String(col.substring(pos,pos+width));
				}                                                                          
				pos+=width;                                                                
			}
			return l;
		}
	}
    
    public static String[] lineWrapDateColumn(String col) {
        String l[] = col.split(" ");
        return l;
    }
    
    public static String[] lineWrapProtocol(String col,int width) {
        // The width argument is not used; the text splits at every slash.
        String l[] = col.split("/");
        return l;
    }
	
	public static String[] lineWrapInetAddressColumn(String col) {
		// At width 60 a 39-character address still returns one line, since it fits within 60 plus
		// the 3-character slack.
		return lineWrapInetAddressColumn(col, 60);
	}

	/** Text longer than 15 characters wraps at width. */
	public static String[] lineWrapInetAddressColumn(String col, Integer width) {
		// Text of 15 characters or fewer is returned unsplit without consulting width.
		if (col.length()>15) {
			return lineWrapColumn(col,width);
		}
		String l[] = new String[1]; 
		l[0] = col;
		return l;
	}
}
