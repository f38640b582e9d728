package com.elratia.intermapper.flows.about;

import com.elratia.intermapper.flows.Configuration;
import com.elratia.intermapper.flows.NSConfigWindow;
import com.elratia.intermapper.flows.NSExporters;
import com.elratia.intermapper.flows.NSFlows;
import com.elratia.intermapper.flows.NSRegistry;
import com.elratia.intermapper.flows.SessionComm;
import com.elratia.intermapper.flows.text.NSStrings;
import com.elratia.intermapper.flows.text.NSVersion;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * The "About InterMapper Flows" window.
 * 
 * <p>
 * This class creates the window. The About window has 3 tabs:
 * </p>
 * <dl>
 * <dt><b>About</b>
 * <dd>Basic information about the product.
 * <dt><b>Credits</b>
 * <dd>Attribution information.
 * <dt><b>Stats</b>
 * <dd>Running stats about the software and the host system.
 * </dl>
 */
public class AboutWin extends JFrame {
	private static final long serialVersionUID = -1;

	private final NSRegistry m_reg;

	// The stats window
	private StatsPanel m_statsText;

	// The about window
	private JTextPane m_aboutText;

	// The credits window
	private JTextPane m_creditsText;

	// The tab control panel
	private ControlPanel m_controlPane;

	public static final String URL_ATTRIBUTE = "ABOUT_URL";
	public static final String TAB_ATTRIBUTE = "ABOUT_TAB";
	public static final String CLICKABLE_ATTRIBUTE = "ABOUT_CLICKABLE";
	public static final String LICENSE_ATTRIBUTE = "ABOUT_LICENSE";

	// Cursor swapping
	private final ClickableCursorHandler cursorHandler = new ClickableCursorHandler();
	// Link navigation
	private final AboutClickHandler clickHandler = new AboutClickHandler();

	// Offset into the about panel where the licensing information starts
	private int licensingTextOffset = -1;

	// The name of the About text style
	private static final String ABOUT_TEXT_STYLE = "im-about-text";

	// The name of the text style for links
	private static final String ABOUT_BOLD_LINK_STYLE = "im-about-bold-link";

	// The name of the title style
	private static final String ABOUT_TITLE_STYLE = "im-about-title";

	// The name of the text style for blue text
	private static final String ABOUT_BLUE_TEXT_STYLE = "im-about-blue-text";

	// The fields in the stats panel
	public static final String HEAP_USED_LABEL = NSStrings.get("Heap Used:", "default", "");
	public static final String RUNNING_FOR_LABEL = NSStrings.get("Running For:", "default", "");
	public static final String PLATFORM_ARCH_LABEL = NSStrings.get("Platform Architecture:", "default", "");
	public static final String OPERATING_SYS_LABEL = NSStrings.get("Operating System:", "default", "");
	public static final String JAVA_VERSION_LABEL = NSStrings.get("Java Version:", "default", "");
	public static final String JAVA_VENDOR_LABEL = NSStrings.get("Java Vendor:", "default", "");
	public static final String JAVA_RUNTIME_LABEL = NSStrings.get("Java Runtime:", "default", "");
	public static final String JAVA_VM_LABEL = NSStrings.get("Java VM:", "default", "");
	public static final String CACHE_LENGTH_LABEL = NSStrings.get("Cache Length:", "default", "");
	public static final String DATABASE_SIZE_LABEL = NSStrings.get("Database Size:", "", "");
	public static final String SERVER_HOST_LABEL = NSStrings.get("Server Host Name:", "default", "");
	public static final String SERVER_UPTIME_LABEL = NSStrings.get("Server Uptime:", "default", "");
	public static final String EXPORTERS_LABEL = NSStrings.get("Number of Exporters:", "default", "");

	/**
	 * Construct a new win using the specified registry.
	 * 
	 * <p>
	 * The construction and initialization of the window is delegated to the
	 * <code>createAboutWindow()</code> method.
	 * </p>
	 * 
	 * @param reg the registry to be used
	 * 
	 * @see #createAboutWindow()
	 */
	public AboutWin(NSRegistry reg) {
		super("About"); // TODO: locale'ize the title
		m_reg = reg;

		createAboutWindow();
	}

	/**
	 * Append a string of text to a StyledDocument using the specified style.
	 * 
	 * @param doc the styled document to append to
	 * @param text the plain unformatted string to append
	 * @param style the style to apply to the text
	 * 
	 * @throws IllegalStateException as a substitute for BadLocationException
	 */
	private static void appendStringToDoc(StyledDocument doc, String text, Style style) {
		// Locking the document makes reading the length and inserting at that length a single step
		// with respect to other code that locks the same document.
		synchronized (doc) {
			try {
				doc.insertString(doc.getLength(), text, style);
			} catch(BadLocationException e) {
				throw new IllegalStateException("Could not append styled text to document", e);
			}
		}
	}

	/**
	 * Append a string of text to a StyledDocument using the specified pre-formed attribute set.
	 * 
	 * @param doc the styled document to append to
	 * @param text the plain unformatted string to append
	 * @param attrs the attributes to apply to the text
	 * 
	 * @throws IllegalStateException as a substitute for BadLocationException
	 */
	private static void appendStringToDoc(StyledDocument doc, String text, SimpleAttributeSet attrs) {
		synchronized (doc) {
			try {
				doc.insertString(doc.getLength(), text, attrs);
			} catch(BadLocationException e) {
				throw new IllegalStateException("Could not append attributed text to document", e);
			}
		}
	}

	/**
	 * Truncate the document at the specified length.
	 * 
	 * <p>
	 * If the specified length is not less than the existing document length then no action is taken.
	 * </p>
	 * 
	 * @param doc the document to truncate
	 * @param newLength the length at which to truncate
	 */
	private static void truncateDoc(StyledDocument doc, int newLength) {
		synchronized (doc) {
			int length = doc.getLength();
			// A newLength at or beyond the current length leaves the document untouched.
			if( length > newLength ) {
				try {
					doc.remove(newLength, length - newLength);
				} catch(BadLocationException e) {
					throw new IllegalStateException("Could not truncate styled document", e);
				}
			}
		}
	}

	/** Obtain the element at the mouse location within the event. */
	private static Element eventToElement(MouseEvent event) {
		// Returns null when the source is not a JTextPane or when the lookup throws.
		Element result = null;

		Object source = event.getSource();

		try {
			if( source instanceof JTextPane ) {
				JTextPane pane = (JTextPane)source;
				Point2D location = event.getPoint();

				// Get the element at the mouse location
				StyledDocument doc = pane.getStyledDocument();
				int offset = pane.viewToModel((Point)location);
				result = doc.getCharacterElement(offset);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Create a window with the About information for the Intermapper client software, the Credits and the Stats tabs.
	 * 
	 * <p>
	 * A card layout controls the three different windows: about, credits, and stats.
	 * </p>
	 * 
	 * <p>
	 * The licensing part of the about panel is appended by <code>setLicensingInfo</code> and replaced on each
	 * <code>refresh</code>.
	 * </p>
	 * 
	 * @see #setLicensingInfo()
	 */
	private void createAboutWindow() {
		// This replaces the title passed to the superclass constructor.
		String title = NSStrings.get("About InterMapper Flows", "default", "");
		setTitle(title);

		Configuration config = m_reg.getConfigWindow().getConf();

		// The About window stays usable while an application-modal dialog is open.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

		// Use a white background for the
		// window, as opposed to the default grey.
		setBackground(Color.white);

		// Closing the window runs dispose(), which releases the mouse handlers and the tab timer.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setResizable(false);

		getRootPane().putClientProperty("Window.minimizable", "false");

		Container contentPane = getContentPane();

		((JComponent)contentPane).setOpaque(true);
		contentPane.setBackground(Color.white);

		contentPane.setLayout(new BorderLayout(10, 10));

		((JComponent)contentPane).setBorder(BorderFactory.createEmptyBorder(16, 19, 2, 19));

		JPanel topPane = new JPanel(null);
		topPane.setOpaque(false);
		topPane.setLayout(new BoxLayout(topPane, BoxLayout.LINE_AXIS));

		JLabel label = new JLabel(m_reg.getInterMapperIcon());
		label.setHorizontalAlignment(SwingConstants.LEADING);

		topPane.add(label);
		topPane.add(Box.createHorizontalGlue());

		CardLayout layout = new CardLayout();
		JPanel body = new JPanel(layout);
		body.setOpaque(false);

		contentPane.add(body, BorderLayout.CENTER);
		contentPane.add(topPane, BorderLayout.PAGE_START);

		String aboutID = NSStrings.get("About", "default", "");
		String creditsID = NSStrings.get("Credits", "default", "");
		String statsID = NSStrings.get("Stats", "default", "");

		// Create the about pane.
		JTextPane aboutPane = new JTextPane();
		m_aboutText = aboutPane;

		// The handlers are attached on the event thread after construction. dispose() removes them
		// again.
		SwingUtilities.invokeLater(() -> {
			aboutPane.addMouseListener(clickHandler);
			aboutPane.addMouseMotionListener(cursorHandler);
		});

		// Set the font style for each element
		StyledDocument adoc = m_aboutText.getStyledDocument();

		// Create the normal styles used in the document
		Style baseStyle = adoc.getStyle(StyleContext.DEFAULT_STYLE);
		// Compress the text a bit.
		StyleConstants.setLineSpacing(baseStyle, -0.1f);

		// Styles are registered by name in the document so that setLicensingInfo can fetch them on
		// every refresh.
		Style titleStyle = adoc.addStyle(ABOUT_TITLE_STYLE, baseStyle);
		StyleConstants.setBold(titleStyle, true);
		// Increase the font size.
		StyleConstants.setFontSize(titleStyle, m_aboutText.getFont().getSize() + 1);

		Style textStyle = adoc.addStyle(ABOUT_TEXT_STYLE, baseStyle);

		// Values for styled text fields
		Style blueTextStyle = adoc.addStyle(ABOUT_BLUE_TEXT_STYLE, textStyle);
		StyleConstants.setForeground(blueTextStyle, Color.blue);

		// Small text and clickable styles
		Style smallTextStyle = adoc.addStyle("im-about-small-text", baseStyle);
			StyleConstants.setFontSize(smallTextStyle, m_aboutText.getFont().getSize() - 1);

		Style linkStyle = adoc.addStyle("im-about-link", baseStyle);
			StyleConstants.setForeground(linkStyle, Color.blue);
			// Make web links stand out
			StyleConstants.setUnderline(linkStyle, true);

		Style smallLinkStyle = adoc.addStyle("im-about-small-link", smallTextStyle);
			StyleConstants.setForeground(smallLinkStyle, Color.blue);
			StyleConstants.setUnderline(smallLinkStyle, true);

		// Clickable, Bold styles
		Style boldLinkStyle = adoc.addStyle(ABOUT_BOLD_LINK_STYLE, linkStyle);
			StyleConstants.setForeground(boldLinkStyle, Color.blue);
			StyleConstants.setUnderline(boldLinkStyle, true);
			StyleConstants.setBold(boldLinkStyle, true);

		String aboutTitle = NSStrings.get("Network Monitoring & Alerting Software", "default", "") + "\n";
		appendStringToDoc(adoc, aboutTitle, titleStyle);

		String aboutClient = m_reg.getString(1) + " Client " + NSVersion.getVersion() + " " + getBuildNumber() + "\n";
		appendStringToDoc(adoc, aboutClient, textStyle);

		String aboutServer = MessageFormat.format(NSStrings.get("InterMapper Flows Server (Build {0})", "default", ""), config.getFormattedBuildNumber()) + "\n\n";
		appendStringToDoc(adoc, aboutServer, textStyle);

		String aboutNews = NSStrings.get("For the latest news, visit the ", "default", "");
		appendStringToDoc(adoc, aboutNews, smallTextStyle);

		// Link to the webpage
		String webAnchorText = NSStrings.get("InterMapper Web Page", "default", "");

		// The copy carries the link style's attributes plus the URL and clickable marker, so the
		// shared style itself is not changed.
		SimpleAttributeSet webAttrs = new SimpleAttributeSet(smallLinkStyle);
		webAttrs.addAttribute(URL_ATTRIBUTE, "http://www.product.example/");
		webAttrs.addAttribute(CLICKABLE_ATTRIBUTE, webAnchorText);

		appendStringToDoc(adoc, webAnchorText, webAttrs);

		String aboutFeedback = ".\n" + NSStrings.get("For feedback and technical support, send e-mail to", "default", "") + " ";
		appendStringToDoc(adoc, aboutFeedback, smallTextStyle);

		// link to the technical support e-mail address
		String mailAnchorText = "help@vendor.example";

		SimpleAttributeSet mailAttrs = new SimpleAttributeSet(smallLinkStyle);
		mailAttrs.addAttribute(URL_ATTRIBUTE, "mailto:help@vendor.example");
		mailAttrs.addAttribute(CLICKABLE_ATTRIBUTE, "help@vendor.example");

		appendStringToDoc(adoc, "help@vendor.example", mailAttrs);

		String terminator = ".\n";
		appendStringToDoc(adoc, ".\n", smallTextStyle);

		setLicensingInfo();

		// Now we want to remove the border and background particulars, so it looks like
		// a colored label.
		m_aboutText.setOpaque(false);
		m_aboutText.setEditable(false);
		m_aboutText.setCursor(null);

		// make sure it doesn't stretch!
		m_aboutText.setPreferredSize(null);

		body.add(m_aboutText, aboutID);

		/////////////////////////////////////////////////////////////////////
		m_statsText = new StatsPanel(m_reg.getString(1) + " version " + NSVersion.getVersion() + " " + getBuildNumber());

		m_statsText.setOpaque(false);
		m_statsText.setCursor(null);

		// These will be getting updated *live*
		m_statsText.add(HEAP_USED_LABEL, " ");
		m_statsText.add(RUNNING_FOR_LABEL, " ");
		m_statsText.add("", "");
		m_statsText.add(PLATFORM_ARCH_LABEL, System.getProperty("os.arch"));
		
		// OS name and version -> "Mac OS X (10.12.6)" or "Windows 10 (10.0)" 
		String osVersionStr = System.getProperty("os.version");
		// An empty or missing version adds no parentheses.
		if(osVersionStr != null && !osVersionStr.isEmpty()) {
			osVersionStr = " (" + osVersionStr + ")";
		}
		osVersionStr = System.getProperty("os.name") + osVersionStr;
		m_statsText.add(OPERATING_SYS_LABEL, osVersionStr);
		m_statsText.add("", "");
		m_statsText.add(JAVA_VERSION_LABEL, System.getProperty("java.version"));
		m_statsText.add(JAVA_VENDOR_LABEL, System.getProperty("java.vendor"));

		StringBuilder javaInfo = new StringBuilder();
		javaInfo.append(System.getProperty("java.runtime.name")).append(" [").append(System.getProperty("java.runtime.version")).append("]");
		m_statsText.add(JAVA_RUNTIME_LABEL, javaInfo.toString());

		javaInfo.setLength(0);
		javaInfo.append(System.getProperty("java.vm.name")).append(" [").append(System.getProperty("java.vm.version")).append("]");
		m_statsText.add(JAVA_VM_LABEL, javaInfo.toString());

		// Server statistics, filled in by the stats updater
		m_statsText.add("", "");
		m_statsText.add(SERVER_HOST_LABEL, config.getNodeName());
		m_statsText.add(SERVER_UPTIME_LABEL, " ");
		m_statsText.add(CACHE_LENGTH_LABEL, " ");
		m_statsText.add(DATABASE_SIZE_LABEL, " ");
		m_statsText.add(EXPORTERS_LABEL, " ");

		body.add(m_statsText, statsID);

		// Reset the String Builder
		javaInfo.setLength(0);

		///////////////////////////////////////////////////////////////
		JTextPane creditsPane = new JTextPane();
		m_creditsText = creditsPane;

		StyledDocument cdoc = m_creditsText.getStyledDocument();

		SwingUtilities.invokeLater(() -> {
			creditsPane.addMouseListener(clickHandler);
			creditsPane.addMouseMotionListener(cursorHandler);
		});

		Style cBaseStyle = cdoc.getStyle(StyleContext.DEFAULT_STYLE);

		Style cTitleStyle = cdoc.addStyle("im-credits-title", cBaseStyle);
		StyleConstants.setBold(cTitleStyle, true);

		Style cTextStyle = cdoc.addStyle("im-credits-text", cBaseStyle);

		Style cLinkStyle = cdoc.addStyle("im-credits-link", cTextStyle);
		StyleConstants.setForeground(cLinkStyle, Color.blue);
		StyleConstants.setUnderline(cLinkStyle, true);

		// Copyright notice
		String creditsLine = "Copyright ©Example Vendor, LLC and its group of companies.\n";
		appendStringToDoc(cdoc, creditsLine, cTitleStyle);

		creditsLine = "\nSounds copyright © ";
		appendStringToDoc(cdoc, creditsLine, cTextStyle);

		// The sounds provider, as plain text
		creditsLine = "Ambrosia Software, Inc.";
		Style styleSet = cTextStyle;
		SimpleAttributeSet sas = new SimpleAttributeSet(styleSet);

		appendStringToDoc(cdoc, creditsLine, sas);

		creditsLine = " Used with permission.\n";
		appendStringToDoc(cdoc, creditsLine, cTextStyle);

		// other credits...
		creditsLine = "BrowserLauncher by Jane Doe © 1999-2001.\n";
		appendStringToDoc(cdoc, creditsLine, cTextStyle);

		creditsLine = "JTreeTable Copyright © 1997-2000 Sun MicroSystems, Inc. All Rights Reserved.\n";
		appendStringToDoc(cdoc, creditsLine, cTextStyle);

		creditsLine = "MigLayout Copyright © 2004, John Doe, MiG InfoCom AB. All Rights Reserved.\n";
		appendStringToDoc(cdoc, creditsLine, cTextStyle);

		// Now, we want to remove the border and background particulars, so it looks like
		// a colored label.
		m_creditsText.setOpaque(false);
		m_creditsText.setEditable(false);
		m_creditsText.setCursor(null);

		body.add(m_creditsText, creditsID);

		///////////////////////////////////////////////////////////////
		pack();

		// Create the tab controls
		m_controlPane = new ControlPanel(layout, body, new StatsUpdater(m_statsText, m_reg), aboutID, creditsID, statsID);

		topPane.add(m_controlPane);
		topPane.add(Box.createHorizontalGlue());

		pack();

		Dimension size = topPane.getPreferredSize();

		// Now, we adjust the size of the stats panel to account
		// for the topPane size.

		m_statsText.setSize(size);

		pack();

		Insets insets = m_statsText.getInsets();
		size = m_statsText.getPreferredSize();
		// This relies on the pack() just above having given the card panel its width. The stats
		// panel's insets are taken off the height.
		size.width = body.getWidth();
		size.height -= (insets.top + insets.bottom);

		m_statsText.setPreferredSize(size);
		// And we propagate this size thru to the cardPane as well
		body.setMaximumSize(size);

		// Now, we fix the size of the topPanel
		size = topPane.getPreferredSize();
		topPane.setMaximumSize(size);
		topPane.setMinimumSize(size);
		topPane.setPreferredSize(size);
		topPane.revalidate();

		// Show the about tab initially
		m_controlPane.select(aboutID);
		pack();

		// Add some padding around the content
		setSize(getWidth() + 16, getHeight() + 16);
	}

	/**
	 * Add license information to the about pane.
	 * 
	 * <p>
	 * Get the license information from the config window and display it in the about window: registered user,
	 * license type, license day texts, and the number of enabled exporters against the licensed maximum.
	 * </p>
	 */
	private void setLicensingInfo() {
		StyledDocument adoc = m_aboutText.getStyledDocument();

		// The labels are in titleStyle, the values in textStyle or blueTextStyle.
		Style titleStyle = adoc.getStyle(ABOUT_TITLE_STYLE);
		Style blueTextStyle = adoc.getStyle(ABOUT_BLUE_TEXT_STYLE);
		Style textStyle = adoc.getStyle(ABOUT_TEXT_STYLE);

		Configuration config = m_reg.getConfigWindow().getConf();

		// Everything before licensingTextOffset is the fixed header built in createAboutWindow.
		// That header must be appended before the first call, because the first call records the
		// current length and each later call cuts back to it before appending again.
		if( licensingTextOffset < 0 ) {
			// Record the end of the document (offset of start of licensing info)
			licensingTextOffset = adoc.getLength();
		} else {
			// Truncate document so this info doesn't keep overflowing the text area...
			truncateDoc(adoc, licensingTextOffset);
		}

		// We want to show the registration info and the current # of
		// exporters and maximum in the about window
		String registration = "\n" + NSStrings.get("Registered to:", "default", "") + " ";
		boolean isSubscription = registration.indexOf("(Subscription)") >= 0;
		appendStringToDoc(adoc, registration, titleStyle);

		appendStringToDoc(adoc, config.getUserName() + "\n", textStyle);

		String license = isSubscription ? "Subscription" : NSStrings.get("License type:", "default", "") + " ";
		appendStringToDoc(adoc, license, titleStyle);
		appendStringToDoc(adoc, config.getLicenseType() + "\n", textStyle);

		// We need some details about expiring licenses...
		StringBuilder ln = new StringBuilder(64);
		StringBuilder lv = new StringBuilder(64);
		// The config window fills both builders. Their texts are shown back to back on one line.
		m_reg.getConfigWindow().getLicenseDayTexts(ln, lv);
		appendStringToDoc(adoc, ln.toString() + lv.toString() + "\n", titleStyle);

		// Collect details about available and monitored exporters
		NSExporters exporters = m_reg.getConfigWindow().getExporterList();
		int max = config.getMaxExporters();
		// A missing exporter list counts as zero enabled exporters.
		int enabled = exporters != null ? exporters.getNumEnabledExporters() : 0;

		String monitoring = NSStrings.get("InterMapper Flows is currently monitoring", "default", "");
		appendStringToDoc(adoc, monitoring, textStyle);

		String areEnabled = " " + enabled + " ";
		appendStringToDoc(adoc, areEnabled, blueTextStyle);

		String of = NSStrings.get("exporters of the licensed", "default", "");
		appendStringToDoc(adoc, of, textStyle);

		String isMaximum = " " + max + " ";
		appendStringToDoc(adoc, isMaximum, blueTextStyle);

		String maximum = NSStrings.get("maximum", "default", "") + ".\n";
		appendStringToDoc(adoc, maximum, textStyle);

		String terminator = "\n";
		appendStringToDoc(adoc, "\n", textStyle);
	}

	/**
	 * Refresh the license info...
	 */
	public final void refresh() {
		// The document is a Swing model, so it is changed only on the event dispatch thread. Calls
		// from other threads are queued there.
		if( SwingUtilities.isEventDispatchThread() ) {
			setLicensingInfo();
		} else {
			SwingUtilities.invokeLater(() -> setLicensingInfo());
		}
	}

	/**
	 * A name/value row of the stats panel.
	 */
	private class StatsPanelRow {
		private String name;
		private String value;
		private JLabel leftLabel;
		private JLabel rightLabel;

		StatsPanelRow(String name, String value) {
			this.name = name;
			// The trailing spaces keep a gap between the name and value columns.
			this.leftLabel = new JLabel(this.name + "    ", JLabel.RIGHT);
			this.value = value;
			this.rightLabel = new JLabel(this.value, JLabel.LEFT);
		}

		private JLabel getLeftLabel() {
			return leftLabel;
		}

		private JLabel getRightLabel() {
			return rightLabel;
		}

		private void setValue(String value) {
			this.value = value;
			this.rightLabel.setText(this.value);
		}
	}

	/**
	 * Panel showing system information status in the stats tab.
	 */
	private class StatsPanel extends JPanel {
		private static final long serialVersionUID = -1;

		private JLabel topVersion = new JLabel();
		private final Font labelFont;
		private final Font versionFont;
		private final TabularLayout layout;
		private final int labelHeight;

		private int rowCount = 0;
		private Map<String, StatsPanelRow> rows = new HashMap<String, StatsPanelRow>();

		public StatsPanel(String title) {
			Font currentFont = getFont();
			String fontName = currentFont.getName();
			int fontStyle = currentFont.getStyle();
			int fontSize = currentFont.getSize();
			labelFont = new Font(fontName, fontStyle, fontSize - 1);
			versionFont = new Font(fontName, fontStyle | Font.BOLD, fontSize + 1);

			// Establish the height of labels...
			AffineTransform aftransform = new AffineTransform();
			FontRenderContext frc = new FontRenderContext(aftransform, true, true);
			// The label height is the rounded line height plus 2. For example, a line height of
			// 14.6 gives 17. Each spacer row is half of that.
			labelHeight = 2 + (int)(labelFont.getLineMetrics("My Sample String", frc).getHeight() + 0.5f);

			layout = new TabularLayout(this, 0, -2);
			setLayout(layout);

			layout.addComponent(0, topVersion, 2);

			topVersion.setFont(versionFont);
			topVersion.setForeground(Color.blue);
			topVersion.setText(title);

			layout.setColumnWidthFitText(0, 15);
			layout.setColumnTextHoriAlign(0, JLabel.RIGHT);

			layout.addSpaceRow(labelHeight / 2);
		}

		public void add(String name, String value) {
			// An empty name adds only a half-height spacer. Its value is ignored and nothing is
			// stored, so update() cannot reach it.
			if( name.isEmpty() ) {
				layout.addSpaceRow(labelHeight / 2);
			} else {
				StatsPanelRow row = new StatsPanelRow(name, value);

				// Add the left label
				JLabel left = row.getLeftLabel();
				left.setForeground(Color.blue);
				left.setFont(labelFont);
				Dimension size = left.getPreferredSize();
				left.setPreferredSize(new Dimension(size.width, labelHeight));

				// Row 0 holds the title and row 1 the spacer added in the constructor, so added
				// rows start at 2. Spacer rows also advance rowCount, which keeps the indices in
				// step with the rows added.
				layout.addComponent(rowCount + 2, left);

				// Add the right label
				JLabel right = row.getRightLabel();
				right.setForeground(Color.black);
				right.setFont(labelFont);
				size = right.getPreferredSize();
				right.setPreferredSize(new Dimension(size.width, labelHeight));
				layout.addComponent(rowCount + 2, right);

				// Rows are keyed by their label text. A second row with the same label replaces
				// the first in the map, so update() reaches only the newer one.
				rows.put(name, row);
			}

			rowCount++;
		}

		public void update(String name, String value) {
			// Unknown names are ignored.
			StatsPanelRow row = rows.get(name);
			if( row != null ) {
				row.setValue(value);
			}
		}
	}

	/**
	 * Timer that refreshes the statistics shown in the stats panel.
	 */
	private static class StatsUpdater extends javax.swing.Timer implements ActionListener {
		private static final long serialVersionUID = -1;

		// Update every 3 seconds
		private static final int UPDATE_PERIOD = 3000;

		// Update the running time every 20 timer ticks
		private static final int UPTIME_CHECK_LOOP = 20;

		// Request new stats from the server every 20 timer ticks
		private static final int UPDATE_LOOP = 20;

		private final StringBuilder buffer = new StringBuilder(255);
		private final StatsPanel textPane;
		private final NSRegistry registry;

		// The status field updater
		private int loop_counter = 0;
		/**
		 * update_counter starts at UPDATE_LOOP, so the first server request goes out on tick 20,
		 * about 60 seconds after starting. After that it goes out every 21 ticks, about 63
		 * seconds. loop_counter starts at 0, so the running time is shown on the first tick.
		 */
		private int update_counter = UPDATE_LOOP;

		StatsUpdater(StatsPanel text, NSRegistry reg) {
			// The listener cannot be passed here because "this" may not be referenced before the
			// superclass constructor returns. It is registered right after instead.
			super(UPDATE_PERIOD, null);

			textPane = text;
			registry = reg;

			addActionListener(this);
			// A zero initial delay fills the stats panel as soon as the tab is shown, instead of 3
			// seconds later.
			setInitialDelay(0);
			setRepeats(true);
		}

		@Override
		public void start() {
			// Resetting loop_counter makes the running time refresh on the first tick after every
			// start, rather than waiting out the previous countdown.
			loop_counter = 0;
			super.start();
		}

		public boolean isRunnable() {
			return textPane != null && textPane.isShowing();
		}

		/**
		 * Constructs a time span string from a provided time value in milliseconds.
		 * 
		 * @param delta the time span in milliseconds
		 * 
		 * @return the time span string
		 */
		public static final String getTimeLeftMillis(long delta) {
			// Whole seconds only: 1,999 ms is treated as 1 second.
			return getTimeLeft(delta / 1000);
		}

		/**
		 * Constructs a time span string from a provided time value in seconds.
		 * 
		 * @param delta the time span in seconds
		 * 
		 * @return the time span string
		 */
		public static final String getTimeLeft(long delta) {
			StringBuilder builder = new StringBuilder(50);
			// Units are separated by ", " and seconds appear only when the whole span is under a
			// minute. For example, 90,061 seconds gives "1 day, 1 hour, 1 minute", 3,600 gives "1
			// hour", and 0 gives "0 seconds".
			long value = delta / 86400;
			String result;

			if( value > 0 ) {
				result = NSStrings.getPlural("{0} day", "{0} days", (int)(value & 0xffffffff), "default", "");
				builder.append(MessageFormat.format(result, (int)(value & 0xffffffff)));
				delta %= 86400;
			}

			value = delta / 3600;
			if( value > 0 ) {
				if( builder.length() > 0 ) {
					builder.append(", ");
				}
				result = NSStrings.getPlural("{0} hour", "{0} hours", (int)(value & 0xffffffff), "default", "");
				builder.append(MessageFormat.format(result, (int)(value & 0xffffffff)));
				delta %= 3600;
			}

			value = delta / 60;
			if( value > 0 ) {
				if( builder.length() > 0 ) {
					builder.append(", ");
				}
				result = NSStrings.getPlural("{0} minute", "{0} minutes", (int)(value & 0xffffffff), "default", "");
				builder.append(MessageFormat.format(result, (int)(value & 0xffffffff)));
			} else if( delta < 60 && builder.length() == 0 ) {
				// Seconds only when that is all there is
				value = delta;
				result = NSStrings.getPlural("{0} second", "{0} seconds", (int)(value & 0xffffffff), "default", "");
				builder.append(MessageFormat.format(result, (int)(value & 0xffffffff)));
			}

			return new String(builder);
		}

		private void requestNewStats() {
			SessionComm comm = registry.getSessionComm();

			if( comm != null ) {
				comm.sendGetConfig1();
				comm.sendGetConfig2();
				comm.sendGetDBStatistics();

				comm.sendServerStatisticsRequest();
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				if( isRunnable() ) {
					long start = NSFlows.START_TIME;

					Runtime runtime = Runtime.getRuntime();
					long totalMem = runtime.totalMemory();
					long usedMem = totalMem - runtime.freeMemory();

					// Example: 51,200k used of 102,400k allocated shows "(50%)". The percentage is
					// truncated, and the maximum is shown in whole megabytes.
					buffer.append(usedMem / 1024).append("k of ").append(totalMem / 1024).append("k allocated (").append(usedMem * 100 / totalMem).append("%) [").append(runtime.maxMemory() / 1048576).append("M max]");

					String status = buffer.toString();
					textPane.update(HEAP_USED_LABEL, status);

					buffer.setLength(0);

					NSConfigWindow cw = registry.getConfigWindow();
					if( cw != null ) {
						Configuration config = registry.getConfigWindow().getConf();

						// Update the cache time display
						textPane.update(CACHE_LENGTH_LABEL, config.getDbTimeInMem());

						float dbMax = config.getDbMaxSize() * 128L;
						float dbCur = config.getDbCurrentSize() * 128L;

						String s_dbMax = "";
						// The unit is chosen by strict comparison. For example, exactly
						// 1,000,000,000 is not above 1 GB, so it shows as "1000 MB".
						if( dbMax / 1000000000f > 1.0f ) {
							// Case: gigabyte
							s_dbMax = (int)(dbMax / 1000000000f) + " GB";
						} else if( dbMax / 1000000f > 1.0f ) {
							// Case: megabyte
							s_dbMax = (int)(dbMax / 1000000f) + " MB";
						} else {
							// Case: kilobyte
							s_dbMax = (int)(dbMax / 1000f) + " KB";
						}

						// The percentage is truncated toward zero, so 37.9 shows as 37. When dbMax
						// is 0 the ratio is NaN, and the int cast turns it into 0.
						String databaseSize = s_dbMax + " " + MessageFormat.format(NSStrings.get("({0} % used)", "default", "percent of database used/filled"), Integer.toString((int)(100f * dbCur / dbMax)));
						textPane.update(DATABASE_SIZE_LABEL, databaseSize);

						int numExporters = 0;
						int numEnabled = 0;

						NSExporters exporters = registry.getConfigWindow().getExporterList();
						if( exporters != null ) {
							numExporters = exporters.getNumExporters();
							numEnabled = exporters.getNumEnabledExporters();
						}

						String numberOfExporters = numExporters + " " + MessageFormat.format(NSStrings.get("({0} enabled)", "default", "number of exporters enabled"), numEnabled);
						textPane.update(EXPORTERS_LABEL, numberOfExporters);

						textPane.update(SERVER_UPTIME_LABEL, getUptimeString(config.getUptime()));

						// The running time is measured from NSFlows.START_TIME, not from the
						// server uptime shown above.
						if( loop_counter <= 0 ) {
							loop_counter = UPTIME_CHECK_LOOP;

							long delta = System.currentTimeMillis() - start;
							status = getTimeLeftMillis(delta);

							// While the running time is still in seconds, update on every tick
							if( status.endsWith("seconds") ) {
								loop_counter = 0;
							}

							if( status.length() > 0 ) {
								// buffer was cleared after the heap line, so it now holds only the
								// running-time text plus the final period.
								status = buffer.append(status).append('.').toString();
								textPane.update(RUNNING_FOR_LABEL, status);
							}

							buffer.setLength(0);
						} else {
							loop_counter--;
						}

						if( update_counter <= 0 ) {
							requestNewStats();

							update_counter = UPDATE_LOOP;
						} else {
							update_counter--;
						}
					}
				} else {
					// The timer stops itself once the stats panel is no longer showing, such as
					// when another tab is selected or the window is hidden.
					stop();
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		private String getUptimeString(int ut) {
			String uts = "";
			int sig = 0; // Only print up to 2 significant times

			// A month counts as 30 days, and at most two units are printed. For example, 3,000,000
			// seconds gives 1 month, leaving 408,000 seconds, then 4 days, and hours are skipped:
			// "1 month 4 days". 3,725 seconds gives "1 hour 2 minutes", and the remaining 5
			// seconds are dropped. Zero gives an empty string.
			if( ut / (30 * 86400) > 0 ) {
				int n = ut / (30 * 86400);
				String result = NSStrings.getPlural("{0} month", "{0} months", n, "default", "");
				uts = uts.concat(MessageFormat.format(result, n) + " ");
				ut = ut % (30 * 86400);
				sig++;
			}

			// Days are printed regardless of the count so far, because at most one unit, the
			// month, can precede them.
			if( ut / (86400) > 0 ) {
				int n = ut / 86400;
				String result = NSStrings.getPlural("{0} day", "{0} days", n, "default", "");
				uts = uts.concat(MessageFormat.format(result, n) + " ");
				ut = ut % (86400);
				sig++;
			}

			if( ut / (3600) > 0 && sig < 2 ) {
				int n = ut / 3600;
				String result = NSStrings.getPlural("{0} hour", "{0} hours", n, "default", "");
				uts = uts.concat(MessageFormat.format(result, n) + " ");
				ut = ut % (3600);
				sig++;
			}

			if( ut / (60) > 0 && sig < 2 ) {
				int n = ut / 60;
				String result = NSStrings.getPlural("{0} minute", "{0} minutes", n, "default", "");
				uts = uts.concat(MessageFormat.format(result, n) + " ");
				ut = ut % (60);
				sig++;
			}

			if( ut >= 1 && sig < 2 ) {
				String result = NSStrings.getPlural("{0} second", "{0} seconds", ut, "default", "");
				uts = uts.concat(MessageFormat.format(result, ut) + " ");
			}

			return uts.trim();
		}
	}

	/**
	 * Return the build string for the class.
	 * 
	 * @return String representation of the application build
	 */
	private String getBuildNumber() {
		String build = "";

		try {
			String path = getClass().getResource(getClass().getSimpleName() + ".class").toString();
			// The resource URL of a class inside a jar has the form
			// "jar:file:/path/app.jar!/com/...", so skipping the 9 characters of "jar:file:" and
			// cutting at "!" leaves the jar path. When the class is not in a jar there is no "!",
			// the substring call throws, and the method returns an empty string.
			path = new String(path.substring(9, path.indexOf("!")));

			File jarfile = new File(new URI(path).getPath());

			try (JarFile j = new JarFile(jarfile)) {
				Manifest m = j.getManifest();

				Attributes attr = m.getMainAttributes();
				String implVersion = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
				// A manifest without Implementation-Version gives null here. The resulting
				// exception is caught by the outer handler and yields "".
				build = implVersion.replaceFirst("build", (NSStrings.get("Build", "default", "") + " "));
			} catch(IOException ioe) {
				return build;
			}
		} catch(Exception e) {
			return build;
		}

		// Only a successful manifest read is wrapped in parentheses. Every failure path returns
		// the bare empty string, so callers get no stray "()". For example, an
		// Implementation-Version of "build123" becomes "(Build 123)", using the localized "Build"
		// text.
		return "(" + build + ")";
	}

	/**
	 * Cleans up non-garbage collected objects.
	 */
	@Override
	public void dispose() {
		// Each part is released once and then nulled, so repeated calls skip work already done.
		if( m_aboutText != null ) {
			// Release the handlers, which refer to this window.
			m_aboutText.removeMouseListener(clickHandler);
			m_aboutText.removeMouseMotionListener(cursorHandler);

			m_aboutText = null;
		}

		if( m_creditsText != null ) {
			// Release the handlers, which refer to this window.
			m_creditsText.removeMouseListener(clickHandler);
			m_creditsText.removeMouseMotionListener(cursorHandler);

			m_creditsText = null;
		}

		if( m_statsText != null ) {
			// Called directly so the control panel drops its mouse listeners before the window is
			// disposed.
			m_statsText.removeNotify();
			m_statsText = null;
		}

		if( m_controlPane != null ) {
			m_controlPane.removeNotify();
			m_controlPane = null;
		}

		super.dispose();
		// The root pane is emptied only after the superclass has disposed the native window.
		getRootPane().removeAll();
	}

	/**
	 * Display the window.
	 * 
	 * @deprecated the <code>show</code> method is deprecated in favor of the <code>setVisible</code> method. It is
	 * final here so as to avoid surprising behaviour from the older method.
	 */
	@Deprecated
	@Override
	public final void show() {
		super.show();
	}

	/**
	 * Display or hide the window.
	 * 
	 * @param makeVisible if <code>true</code> then make the window visible, otherwise hide it.
	 */
	@Override
	public final void setVisible(boolean makeVisible) {
		super.setVisible(makeVisible);
	}

	/**
	 * <h2>A navigation bar with a choice of topics</h2>
	 * This bar creates three choice "button"-like labels which, when clicked, will change the view.
	 */
	private static class ControlPanel extends JPanel implements MouseListener {
		private static final long serialVersionUID = -1;

		// The name handles for the card values
		private final String aboutID;
		private final String creditsID;
		private final String statsID;

		// The (card) panel to be controlled and the control center
		private final CardLayout panelController;
		private final Container panel;

		// The stats panel updater
		private final StatsUpdater statsUpdater;

		// The about text widget
		private final JTextPane about = new JTextPane();
		// The credits text widget
		private final JTextPane credits = new JTextPane();
		// The stats text widget
		private final JTextPane stats = new JTextPane();

		// Cursor swapping
		private final ClickableCursorHandler cursorHandler = new ClickableCursorHandler();

		// Margin for default control text
		private static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

		// Style name for unselected button
		private static final String UNSELECTED_STYLE = "unselected-pane";
		// Style name for selected button
		private static final String SELECTED_STYLE = "selected-pane";

		/**
		 * Construct a new control panel around an existing layout...
		 * 
		 * @param layout the card layout to be controlled
		 * @param panel the container managed by the card layout
		 * @param memAction the stats panel updater
		 * @param aID the first label reference ID
		 * @param cID the second label reference ID
		 * @param sID the third label reference ID
		 */
		public ControlPanel(CardLayout layout, Container panel, StatsUpdater memAction, String aID, String cID, String sID) {
			// The layout is set later because BoxLayout needs a reference to this panel.
			super(null);
			setOpaque(false);
			setFocusable(false);

			panelController = layout;
			this.panel = panel;

			statsUpdater = memAction;

			aboutID = aID;
			creditsID = cID;
			statsID = sID;

			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

			// Create the "buttons"
			createTab(about, aboutID);
			createTab(credits, creditsID);
			createTab(stats, statsID);

			// Create the about button
			about.setOpaque(false);
			about.setEditable(false);
			about.setCursor(null);
			about.setFocusable(false);
			about.setSize(150, 18);
			about.setBorder(null);
			about.setMargin(EMPTY_INSETS);

			about.addMouseListener(this);

			// And add it!
			add(about, aboutID);

			// Create the credits button
			credits.setOpaque(false);
			credits.setEditable(false);
			credits.setCursor(null);
			credits.setFocusable(false);
			credits.setSize(150, 18);
			credits.setBorder(null);
			credits.setMargin(EMPTY_INSETS);

			credits.addMouseListener(this);
			// And add it!
			add(credits, creditsID);

			// Finally, create the stats button
			stats.setOpaque(false);
			stats.setEditable(false);
			stats.setCursor(null);
			stats.setFocusable(false);
			stats.setSize(150, 18);
			stats.setBorder(null);
			stats.setMargin(EMPTY_INSETS);

			stats.addMouseListener(this);
			// And add it!
			add(stats, statsID);

			// Now, get them all to be the same...
			setSelected(credits, true);
			Dimension size = credits.getPreferredSize();

			// Start at about and move on...
			setSelected(about, true);
			Dimension size2 = about.getPreferredSize();
			if( size2.width > size.width ) {
				size.width = size2.width;
			}

			if( size2.height > size.height ) {
				size.height = size2.height;
			}

			// The last one
			size2 = stats.getPreferredSize();

			if( size2.width > size.width ) {
				size.width = size2.width;
			}

			if( size2.height > size.height ) {
				size.height = size2.height;
			}

			// Add a little padding...
			size.width += 8;

			credits.setPreferredSize(size);
			credits.setMinimumSize(size);
			credits.setMaximumSize(size);

			about.setPreferredSize(size);
			about.setMinimumSize(size);
			about.setMaximumSize(size);

			stats.setPreferredSize(size);
			stats.setMinimumSize(size);
			stats.setMaximumSize(size);

			// And the this container too...
			size = getPreferredSize();
			setPreferredSize(size);
			setMinimumSize(size);
			setMaximumSize(size);

			// And finally, set the default to the about page...
			setSelected(about, true);
		}

		/**
		 * Configure tab selection information.
		 * 
		 * <p>
		 * Add the selected and unselected styles to the pane's document, insert the text and attach the cursor handler.
		 * </p>
		 * 
		 * @param textPane the pane to be controlled
		 * @param text the tab label
		 * 
		 * @return the configured <code>StyledDocument</code>
		 */
		private StyledDocument createTab(JTextPane textPane, String text) {
			StyledDocument doc = textPane.getStyledDocument();

			Style unselected = doc.addStyle(UNSELECTED_STYLE, doc.getStyle(StyleContext.DEFAULT_STYLE));

			StyleConstants.setForeground(unselected, Color.blue);
			StyleConstants.setBold(unselected, false);
			StyleConstants.setUnderline(unselected, true);

			Style selected = doc.addStyle(SELECTED_STYLE, doc.getStyle(StyleContext.DEFAULT_STYLE));
			StyleConstants.setForeground(selected, Color.black);
			StyleConstants.setBold(selected, true);
			StyleConstants.setUnderline(selected, false);

			try {
				// The text starts in the unselected style. setSelected later reinserts it with the
				// clickable and tab attributes.
				doc.insertString(0, text, unselected);
			} catch(BadLocationException e) {
				e.printStackTrace();
			}

			textPane.addMouseMotionListener(cursorHandler);

			return doc;
		}

		/**
		 * Clean up all handlers and event references for garbage collection.
		 */
		@Override
		public void removeNotify() {
			about.removeMouseListener(this);
			about.removeMouseMotionListener(cursorHandler);

			credits.removeMouseListener(this);
			credits.removeMouseMotionListener(cursorHandler);

			stats.removeMouseListener(this);
			stats.removeMouseMotionListener(cursorHandler);

			super.removeNotify();
			// Children are removed only after super.removeNotify has run on them. Clearing caret
			// and UI afterwards detaches the look-and-feel listeners from the three panes.
			removeAll();

			about.setCaret(null);
			credits.setCaret(null);
			stats.setCaret(null);

			about.setUI(null);
			credits.setUI(null);
			stats.setUI(null);
		}

		/**
		 * Either select or deselect the specified <code>JTextPane</code>.
		 * 
		 * @param tab the text pane
		 * @param selected <code>true</code> if the pane is to be selected
		 */
		private void setSelected(JTextPane tab, boolean selected) {
			StyledDocument doc = tab.getStyledDocument();
			// The current text is read before it is removed, then reinserted with the new style.
			// TAB_ATTRIBUTE carries that same text, so the tab label must equal its card name for
			// a click to reach select().
			String text = tab.getText();

			Style margin = selected ? doc.getStyle(SELECTED_STYLE) : doc.getStyle(UNSELECTED_STYLE);

			try {
				doc.remove(0, doc.getLength());
				SimpleAttributeSet sas = new SimpleAttributeSet(margin);

				sas.addAttribute(CLICKABLE_ATTRIBUTE, text);
				sas.addAttribute(TAB_ATTRIBUTE, text);

				doc.insertString(0, text, sas);
			} catch(BadLocationException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Select the specified choice and show the associated window.
		 * 
		 * @param selection the choice being selected
		 */
		public void select(String selection) {
			if( selection.equals(creditsID) ) {
				setSelected(about, false);
				setSelected(stats, false);

				setSelected(credits, true);
			} else if( selection.equals(statsID) ) {
				setSelected(about, false);
				setSelected(credits, false);

				setSelected(stats, true);
			} else {
				setSelected(stats, false);
				setSelected(credits, false);

				setSelected(about, true);
			}

			// CardLayout does nothing for a name it does not know. An unknown selection therefore
			// highlights About but leaves the visible card as it was.
			panelController.show(panel, selection);

			// Give focus to the card now showing
			for( Component c : panel.getComponents() ) {
				if( c.isShowing() ) {
					c.requestFocusInWindow();
					break;
				}
			}

			// Activate/deactivate (stop/start) the stats updating timer
			if( statsUpdater != null ) {
				// This check must follow panelController.show. The stats panel is showing only
				// when its card is the one just selected, so choosing any other tab stops the
				// timer. During construction, while the window is not yet visible, it stops as
				// well.
				if( statsUpdater.isRunnable() ) {
					statsUpdater.restart();
				} else {
					statsUpdater.stop();
				}
			}
		}

		/**
		 * Switch panels by clicking "button..."
		 * 
		 * @param event the click event
		 */
		@Override
		public final void mouseClicked(MouseEvent event) {
			Element elem = eventToElement(event);

			if( elem != null ) {
				AttributeSet as = elem.getAttributes();
				if( as != null ) {
					// The value is the tab label stored by setSelected. It is passed straight to
					// select() as the card name.
					String av = (String)as.getAttribute(TAB_ATTRIBUTE);

					if( av != null && !av.isEmpty() ) {
						select(av);
					}
				}
			}
		}

		/**
		 * Unused.
		 * 
		 * @param event the release event
		 */
		@Override
		public final void mouseReleased(MouseEvent event) {
		}

		/**
		 * Unused.
		 * 
		 * @param event the event of entry into the mouse region
		 */
		@Override
		public final void mouseEntered(MouseEvent event) {
		}

		/**
		 * Unused.
		 * 
		 * @param event the event of exit from the mouse region
		 */
		@Override
		public final void mouseExited(MouseEvent event) {
		}

		/**
		 * Unused.
		 * 
		 * @param event the press event
		 */
		@Override
		public final void mousePressed(MouseEvent event) {
		}
	}

	/**
	 * <h2>During mouse motion, fix up the cursor to and from a link cursor</h2>
	 * 
	 * <p>
	 * Here the cursor is changed to indicate document stylistic state which is stored in appropriately named hardwired
	 * attributes.
	 * </p>
	 * 
	 * <p>
	 * There are only two cursors used: default and link.
	 * </p>
	 * 
	 * @see java.awt.Cursor
	 * @see javax.swing.text.Style
	 */
	protected static class ClickableCursorHandler implements MouseMotionListener {
		// The cursor affiliated with a link
		private static final Cursor LINK_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

		/**
		 * Dragging leaves the cursor unchanged.
		 */
		@Override
		public final void mouseDragged(MouseEvent event) {
		}

		/**
		 * Cursor style management.
		 * 
		 * @param event the motion event
		 */
		@Override
		public final void mouseMoved(MouseEvent event) {
			// If none of the links, then unset cursor!
			Object source = event.getSource();
			JTextPane textPane = (source instanceof JTextPane) ? (JTextPane)source : null;
			Cursor defaultCursor = Cursor.getDefaultCursor();

			Element elem = eventToElement(event);

			if( elem != null ) {
				AttributeSet as = elem.getAttributes();
				// Any run carrying CLICKABLE_ATTRIBUTE gets the hand cursor. This covers both URL
				// links and tab labels.
				if( as != null && as.getAttribute(CLICKABLE_ATTRIBUTE) != null ) {

					// elem is non-null only when the source is a JTextPane, so textPane is set at
					// this point.
					if( textPane.getCursor() != LINK_CURSOR ) {
						// Want to change cursor if correct label...
						textPane.setCursor(LINK_CURSOR);
					}

					return;
				}
			}

			// Reset the cursor to the default one if we are in normal text...
			if( textPane != null && textPane.getCursor() != defaultCursor ) {
				textPane.setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	/**
	 * Management of clicks on links in the About window.
	 */
	private class AboutClickHandler implements MouseListener {
		/**
		 * Open the URL attached to the clicked text.
		 */
		@Override
		public final void mouseClicked(MouseEvent event) {
			Element elem = eventToElement(event);

			if( elem != null ) {
				AttributeSet as = elem.getAttributes();
				if( as != null ) {
					String av = (String)as.getAttribute(URL_ATTRIBUTE);

					// Make sure that there is of course a URL!
					if( av != null && !av.isEmpty() && m_reg.getMain().canHandleURL() ) {

						URI u = null;
						try {
							u = new URI(av);
						} catch(URISyntaxException e) {
							// We deal with null below...
						}

						if( u != null ) {
							m_reg.getMain().handleURL(u);
						}
					}
				}
			}
		}

		/**
		 * Unused.
		 */
		@Override
		public final void mouseReleased(MouseEvent event) {
		}

		/**
		 * Unused.
		 */
		@Override
		public final void mouseEntered(MouseEvent event) {
		}

		/**
		 * Unused.
		 */
		@Override
		public final void mouseExited(MouseEvent event) {
		}

		/**
		 * Unused.
		 */
		@Override
		public final void mousePressed(MouseEvent event) {
		}
	}
}
