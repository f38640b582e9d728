/*
 * Measures the pixel width and height of text for AWT and Swing layout. A static initializer first
 * builds rendering hints into HINTS, taking the desktop font hints, then an OS default, then user
 * preferences, each step overriding the one before. getDefaultFontRenderContext uses HINTS to
 * build one FontRenderContext and caches it in DEFAULT_FRC. The width and height methods measure
 * text line by line against that cached context, and getComponentTextWidth pulls the text out of
 * common components before measuring it. Because the context is cached, later changes to
 * preferences or desktop hints do not affect measurement.
 */
package com.elratia.intermapper.flows.about;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class GraphicsUtilities
{
	private static RenderingHints HINTS;
	private static FontRenderContext DEFAULT_FRC = null;
	private static final String EMPTY_STR = "";

	static
	{
		try
		{
			String os = System.getProperty("os.name").toLowerCase();
			boolean isMac      = os.startsWith("mac");
			Version osVersion  = new Version(System.getProperty("os.version", "10.3"));
			boolean isMac_10_5 = ( isMac && (osVersion.major >= 10 && osVersion.minor >= 5 ) );
			boolean isWindows  = (!isMac && os.startsWith("win"));
			boolean isXP       = (isWindows && osVersion.major == 5 && osVersion.minor >= 1);
			boolean isVista    = (isWindows && (osVersion.major >= 6) );
			boolean isWin7     = (isWindows && 
								  ( (osVersion.major > 6 ) || 
									(osVersion.major == 6 && osVersion.minor >= 1)
								  )
								 );
			boolean isSolaris  = (!isMac && !isWindows && (os.indexOf("solaris", 0) >= 0 || os.indexOf("sunos", 0) >= 0) );
			boolean isLinux    = (!isMac && !isWindows && !isSolaris);
			
			// The hints start empty, so only keys that are explicitly added later end up in HINTS.
			RenderingHints hints = new RenderingHints(null);
			
			// get the desktop values
			Map<?, ?> map = (Map<?, ?>)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
			// Desktop hints go in first, so the preference reads below can override them.
			if( map != null )
				hints.putAll(map);

			// Turn antialiasing on for MacOS and Windows 7 when the desktop hints don't set it
			if( map == null || ! map.containsKey(RenderingHints.KEY_ANTIALIASING) )
			{
				if(isMac || isWin7)
					hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			}

			Preferences prefs = Preferences.userRoot().node( "/com/dartware" );
			// If a profile/preference is specified, then that overrides the above
			String value = prefs.get("antialias", null);
			// Only a value equal to "true", ignoring case, turns antialiasing on; any other stored
			// value turns it off. When no preference exists on macOS, the system property is
			// cleared so an earlier setting does not linger.
			if(value != null)
			{
				boolean enabled = value.equalsIgnoreCase(String.valueOf(true));
				hints.put(RenderingHints.KEY_ANTIALIASING, enabled ? RenderingHints.VALUE_ANTIALIAS_ON :
					RenderingHints.VALUE_ANTIALIAS_OFF);
				if(isMac)
				{
					String property = "apple.awt.antialiasing";
					value = enabled ? "on" : "off";
					System.setProperty(property, value);
				}
			}
			else if(isMac)
			{
				String property = "apple.awt.antialiasing";
				System.clearProperty(property);
			}

			value = prefs.get("text_antialias", null);
			if(value != null)
			{
				boolean enabled = value.equalsIgnoreCase(String.valueOf(true));
				hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, enabled ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : 
					RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
				if(isMac)
				{
					String property = "apple.awt.textantialiasing";
					value = enabled ? "on" : "off";
					System.setProperty(property, value);
				}
			}
			else if(isMac)
			{
				String property = "apple.awt.textantialiasing";
				System.clearProperty(property);
			}

			// image scaling preference, skipped on MacOS before 10.5
			if( !isMac || isMac_10_5 )
			{
				// "bicubic" and "bilinear" select those interpolations, and any other value falls
				// back to nearest neighbour. The raw preference string is also copied into the
				// system property.
				value = prefs.get("image_scaling_algorithm", null);
				if( value != null )
				{
					Object hint;

					if( "bicubic".equalsIgnoreCase(value) )
						hint = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
					else if( "bilinear".equalsIgnoreCase(value) )
						hint = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
					else
						hint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;

					hints.put(RenderingHints.KEY_INTERPOLATION, hint);
					System.setProperty("apple.awt.interpolation", value);
				}
			}
			
			// HINTS stays null when nothing was collected, and getDefaultFontRenderContext then
			// uses the desktop hints directly. HINTS is assigned only here, as the last step, so
			// any throwable caught below also leaves it null.
			if( !hints.isEmpty() )
				HINTS = hints;
		}
		catch(Throwable ee)
		{    
		}
	}

	/**
	 * Text without '\n' is measured as one line. Otherwise the text is split on runs of CR/LF. The
	 * non-empty pieces are summed, and each empty piece is charged the average of the non-empty
	 * heights. For example, "\nab\ncd" splits into ["", "ab", "cd"]; with 15 pixels per line that
	 * gives 30 + 15 = 45. Runs of breaks count as one break, and trailing breaks add nothing
	 * because split drops trailing empty strings.
	 */
	public static int getTextHeight(String szText, Font font1)
	{
		if(szText == null || szText.isEmpty())
			return 0;

		FontRenderContext frc = getDefaultFontRenderContext();
		Rectangle2D rcBounds;
		
		int totalHeight = 0;
		if( szText.indexOf('\n') < 0 )
		{
			rcBounds     = font1.getStringBounds(szText, frc);
			// The bounds height is rounded to the nearest pixel, so 14.6 becomes 15.
			totalHeight  = (int)(Math.abs(rcBounds.getHeight()) + 0.5);
			return totalHeight;
		}
		else
		{
			String[] strArray = szText.split("[\n\r]+");
			if( strArray != null && strArray.length > 0 )
			{
				int nonEmptpyLineCount = 0;
				int index;
				for(index = 0; index < strArray.length; index++)
				{
					if(strArray[index] != null && !strArray[index].isEmpty())
					{
						rcBounds = font1.getStringBounds(strArray[index], frc);
						totalHeight += (int)(Math.abs(rcBounds.getHeight()) + 0.5);
						nonEmptpyLineCount++;
					}
				}
				if( nonEmptpyLineCount > 0 && nonEmptpyLineCount < strArray.length )
				{
					int aivergeHeight = totalHeight/nonEmptpyLineCount;
					totalHeight += aivergeHeight * (strArray.length - nonEmptpyLineCount);
				}
			}
			return totalHeight;
		}
	}

	/**
	 * The branches are tested in order, and only the listed component types give text. Any other
	 * component, a null component, or null or empty text returns 0. A null font falls back to the
	 * component's own font.
	 */
	public static int getComponentTextWidth(Component comp, Font font)
	{
		if(comp != null)
		{
			String text = null;
			if(comp instanceof JLabel)
			{
				JLabel label = (JLabel) comp;
				text = label.getText();
			}
			else if (comp instanceof Label)
			{
				Label label = (Label) comp;
				text = label.getText();
			}
			else if(comp instanceof JTextField)
			{
				JTextField field = (JTextField) comp;
				text = field.getText();
			}
			else if(comp instanceof TextField)
			{
				TextField field = (TextField) comp;
				text = field.getText();
			}
			else if(comp instanceof JTextArea)
			{
				JTextArea area = (JTextArea) comp;
				text = area.getText();
			}
			else if(comp instanceof TextArea)
			{
				TextArea area = (TextArea) comp;
				text = area.getText();
			}
			else if(comp instanceof JButton)
			{
				JButton btn = (JButton) comp;
				text = btn.getText();
			}
			else if(comp instanceof Button)
			{
				Button btn = (Button) comp;
				text = btn.getLabel();
			}
			else if(comp instanceof JCheckBox)
			{
				JCheckBox btn = (JCheckBox) comp;
				text = btn.getText();
			}
			else if(comp instanceof Checkbox)
			{
				Checkbox btn = (Checkbox) comp;
				text = btn.getLabel();
			}

			if(text != null && !text.isEmpty())
			{
				if(font == null)
					font = comp.getFont();
				int getTextWidth = getTextWidth(text, font);
				return getTextWidth;
			}
		}
		return 0;
	}

	public static FontRenderContext getDefaultFontRenderContext()
	{
		// The context is built lazily on first use and then reused for every later measurement.
		if (DEFAULT_FRC == null)
		{
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gd = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gd.getDefaultConfiguration();
			AffineTransform tx = gc.getDefaultTransform();
			RenderingHints hints = HINTS;
			Object antialias   = (hints != null) ? hints.get(RenderingHints.KEY_TEXT_ANTIALIASING) : null;
			// A missing or DEFAULT text-antialias entry in HINTS is replaced by the desktop
			// setting, when the toolkit provides one.
			if (antialias == null || antialias == RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT)
			{
				// get the desktop values
				Map<?, ?> map = (Map<?, ?>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
				if (map != null)
					antialias = map.get(RenderingHints.KEY_TEXT_ANTIALIASING);
			}
			// FontRenderContext doesn't accept a null antialias hint, so use the generic default
			if (antialias == null)
				antialias = RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT;
			DEFAULT_FRC = new FontRenderContext(tx, antialias, RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT);
			if (DEFAULT_FRC == null)
			{
				boolean aa = (antialias != RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
				DEFAULT_FRC = new FontRenderContext(tx, aa, false);
			}
		}
		return DEFAULT_FRC;
	}

	
	/**
	 * Returns the smallest index at or after startIndex where any character of chars occurs, or -1
	 * if there is none. ptRet, when given, receives that index in x and, in y, the position within
	 * chars of the character that matched. For example, "ab\r\ncd" with "\r\n" from 0 returns 2
	 * with y = 0. With no match on a non-empty input, x is -1 and y is 0.
	 */
	private static int minPosOfChars(String szIn, int startIndex, String chars, Point ptRet)
	{
		if(ptRet != null)
		{
			ptRet.x = -1;
			ptRet.y = -1;
		}
		if(szIn == null || szIn.isEmpty() || chars == null || chars.isEmpty())
			return -1;
		
		int minIndex = -1;
		int which = 0;
		int k;
		int ch;
		for(ch = 0; ch < chars.length(); ch++)
		{
			k = szIn.indexOf(chars.charAt(ch), startIndex);
			if(k < 0)
				continue;
			if(minIndex < 0 || minIndex > k)
			{
				minIndex = k;
				which    = ch;
			}
		}
		if(ptRet != null)
		{
			ptRet.x = minIndex;
			ptRet.y = which;
		}
		return minIndex;
	}

	/**
	 * Works the same as the String overload, searching the builder for a one-character string
	 * built from each character of chars.
	 */
	private static int minPosOfChars(StringBuilder szIn, int startIndex, String chars, Point ptRet)
	{
		if(ptRet != null)
		{
			ptRet.x = -1;
			ptRet.y = -1;
		}
		if(szIn == null || szIn.length() == 0 || chars == null || chars.isEmpty())
			return -1;
		
		int minIndex = -1;
		int which = 0;
		int k;
		int ch;
		for(ch = 0; ch < chars.length(); ch++)
		{
			k = szIn.indexOf(EMPTY_STR + chars.charAt(ch), startIndex);
			if(k < 0)
				continue;
			if(minIndex < 0 || minIndex > k)
			{
				minIndex = k;
				which    = ch;
			}
		}
		if(ptRet != null)
		{
			ptRet.x = minIndex;
			ptRet.y = which;
		}
		return minIndex;
	}
	
	/**
	 * Returns the width of the widest line, with each line rounded to the nearest pixel. Text with
	 * no CR or LF is measured in one call.
	 */
	public static int getTextWidth(String szText, Font font1)
	{
		if(szText == null || szText.isEmpty())
			return 0;
		
		FontRenderContext frc = getDefaultFontRenderContext();
		Rectangle2D rcBounds;
		int startIndex = 0;
		int index = minPosOfChars(szText, startIndex, "\r\n", null);
		
		if(index < 0)
		{
			rcBounds = font1.getStringBounds(szText, frc);
			return (int)(rcBounds.getWidth() + 0.5);
		}
		String str;
		int width;
		int maxWidth = 0;
		while(index >= 0)
		{
			// A leading break gives an empty first piece of width 0, which cannot raise the
			// maximum.
			str      = szText.substring(startIndex, index);
			rcBounds = font1.getStringBounds(str, frc);
			width    = (int)(rcBounds.getWidth() + 0.5);
			if(maxWidth < width)
				maxWidth = width;
			
			/**
			 * There may be multiple consecutive line break characters. 
			 */
			while(index < szText.length() && "\r\n".indexOf(szText.charAt(index)) >= 0)
				index++;
			// For "abc\r\n\r\nde", the first pass measures "abc", skips the four break characters
			// to index 7, and finds no further break, so the loop ends.
			startIndex = index;
			index = minPosOfChars(szText, startIndex, "\r\n", null);
		}
		// The part after the last break is measured here, such as "de" in that example. Trailing
		// breaks leave startIndex at the string length, so nothing more is measured.
		if(startIndex < szText.length())
		{
			str      = szText.substring(startIndex);
			rcBounds = font1.getStringBounds(str, frc);
			width    = (int)(rcBounds.getWidth() + 0.5);
			if(maxWidth < width)
				maxWidth = width;
		}
		return maxWidth;
	}
}
