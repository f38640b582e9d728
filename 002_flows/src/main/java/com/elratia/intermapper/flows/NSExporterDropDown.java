/*
 * A Swing drop-down for picking a flow exporter and, optionally, one of its interfaces. The panel
 * shows a label and an arrow icon, and a left click opens a paged popup. addItems fills that popup
 * from the accepted exporters. Exporters with more than one interface become submenus holding an
 * "All Interfaces" item plus one item per interface, and every item shares one ButtonGroup.
 * Choosing an item writes the "interface", "exporter", "interface tag" and "exporter tag" client
 * properties, with the public doUpdate flag cleared for all but the last write. setSelected
 * selects items from code with isHuman false, and is replayed from pendingExporter when the popup
 * is still empty.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.PopupMenu;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Selection state is kept only in client properties on this panel, so the outside code can read it
 * through getClientProperty or property change events.
 */
public class NSExporterDropDown extends JPanel {
	
	static final long serialVersionUID = 1L;
	
	private JLabel label = null;
	private NSExporterPopupMenu m_popup = null;
	private ButtonGroup m_buttons = null;
	private JLabel m_icon = null;
	/**
	 * Lets the anonymous listeners reach this panel, since inside them "this" is the listener.
	 */
	private final NSExporterDropDown me = this;
	/**
	 * Cleared by setSelected while it selects items from code, so the item listeners skip their
	 * label and property updates for those selections.
	 */
	private boolean isHuman = true;
	/**
	 * Cleared around the earlier property writes of a selection and restored before the final
	 * write, so anything reading it during those change events sees false except on that last
	 * write.
	 */
	public boolean doUpdate = true;
	/**
	 * The "All Exporters" item from the latest addItems, kept so updateNumExporters can append the
	 * count to its text.
	 */
	private JCheckBoxMenuItem m_all_e = null;
	/**
	 * A selection asked for before the popup had any items; addItems replays it once and then
	 * clears it.
	 */
	private SelectedExporter pendingExporter = null;
	
	public NSExporterDropDown() {
		initialize();
	}
	
	/**
	 * Strips exactly one leading '#', so "#core" becomes "core" and "##core" becomes "#core"; null
	 * stays null and "" stays "".
	 */
	private String removeHint(String tag) {
		if ( tag == null ) return null;
		if ( tag.length() == 0 ) return "";
		if ( tag.charAt( 0 ) == '#' )
			return new String( tag.substring( 1 ) );
		return tag;
	}
	
	/**
	 * Rebuilds the popup from the exporter list, replacing all earlier items, then replays any
	 * pending selection.
	 */
	public void addItems( final Vector<ExporterListData> exporters, final HostResolver resolv ) {
		if ( exporters == null ) return;
		
		if ( m_popup == null ) m_popup = new NSExporterPopupMenu();
		// A fresh group, so items from an earlier build don't stay tied to the new ones.
		m_buttons = new ButtonGroup();
		m_popup.removeAll();
		JCheckBoxMenuItem all_e = new JCheckBoxMenuItem();
		m_all_e = all_e;
		// The listener also fires when the previous item is deselected and on armed or rollover
		// changes; the isSelected test and the changed-value checks keep those events from
		// rewriting unchanged properties.
		all_e.addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent e) {
				if ( isHuman == false ) return;
				if ( ((JCheckBoxMenuItem)e.getSource()).isSelected() ) {
					label.setText( getTag( all_e.getText() ) );
					// Unboxing relies on "interface" holding an Integer, which initialize seeds
					// with 0.
					int oldInt = (Integer) me.getClientProperty("interface");
					String oldEx = (String) me.getClientProperty("exporter");
					Integer newInt = new Integer( 0 );
					boolean intChanged = oldInt != newInt.intValue();
					// "All Exporters" means an exporter of null, so the exporter only changes when
					// a non-null exporter was stored.
					boolean exChanged = oldEx != null;
					boolean oldDoUpdate = doUpdate;
					// Whichever property actually changes is written last with doUpdate restored:
					// "exporter" when the exporter changes, otherwise "interface". The tag writes
					// before it run with doUpdate false.
					if (intChanged)
						{ if (exChanged) {
								doUpdate = false;
								me.putClientProperty("interface", newInt);
								me.putClientProperty("interface tag", "");
							    me.putClientProperty("exporter tag", getOnlyTag( all_e.getText() ) );
								doUpdate = oldDoUpdate;
								me.putClientProperty("exporter", null);
							} else {
								doUpdate = false;
								me.putClientProperty("interface tag", "");
								doUpdate = oldDoUpdate;
								me.putClientProperty("interface", newInt);
							}}
					else {
						if (exChanged) {
							doUpdate = false;
							me.putClientProperty("exporter tag", getOnlyTag( all_e.getText() ) );
							doUpdate = oldDoUpdate;
							me.putClientProperty("exporter", null);
						}
					}
				}
			}
    	});
		// The text is looked up after the listener is attached; the listener reads it only when
		// fired.
		all_e.setText( NSStrings.get("All Exporters", "default", "") );
		m_popup.add( all_e );
		m_buttons.add( all_e );
		for ( int i=0; i < exporters.size(); i++ ) {
			// Exporters that are not accepted get no menu entry.
			if ( exporters.get( i ).getAccepted() == false )
				continue;
			
			// Several interfaces produce a submenu; otherwise a single check item stands for the
			// exporter as a whole (interface 0).
			if ( exporters.get( i ).getNumInterfaces() > 1 ) {
				
				// Menu text is the address, plus " -- " and the hint-free tag cut to 32 characters
				// when that tag is non-empty. removeTag and getTag later split this text at "--".
				String name = InetAddress2.toString( exporters.get( i ).getExporterId() ) +
				( removeHint(exporters.get( i ).getTag()).length() > 0 ? " -- " +
				shortenTag(removeHint(exporters.get( i ).getTag()), 32) : "" );
				final NSExporterMenu root = new NSExporterMenu( name );
				// Captured as finals so the listeners can build the exporter id string when they
				// fire.
				final short vers = exporters.get( i ).getVersion();
				final InetAddress id = exporters.get( i ).getExporterId();
				JCheckBoxMenuItem all = new JCheckBoxMenuItem();
				all.addChangeListener(new ChangeListener(){
					@Override
					public void stateChanged(ChangeEvent e) {
						if ( isHuman == false ) return;
						if ( ((JCheckBoxMenuItem)e.getSource()).isSelected() ) {
							label.setText( getTag( root.getText() ) );
				    		String addr = createExporterIdString( id , vers );
				    		int oldInt = (Integer) me.getClientProperty("interface");
				    		String oldEx = (String) me.getClientProperty("exporter");
				    		Integer newInt = new Integer(0);
				    		boolean intChanged = oldInt != newInt.intValue();
				    		boolean exChanged;
				    		// Null-aware comparison of the new exporter id with the stored one;
				    		// two nulls count as unchanged.
				    		if ( oldEx == null ) { if ( addr == null ) exChanged = false; else exChanged = true; }
				    		else { if (addr == null ) exChanged = true; else exChanged = !addr.equals( oldEx ); }
				    		boolean oldDoUpdate = doUpdate;
				    		if (intChanged)
				    			{ if (exChanged) {
				    					doUpdate = false;
				    					me.putClientProperty("interface", newInt);
										me.putClientProperty("interface tag", "");
									    me.putClientProperty("exporter tag", getOnlyTag( root.getText() ) );
										doUpdate = oldDoUpdate;
			    						me.putClientProperty("exporter", addr);
				    				} else {
				    					doUpdate = false;
										me.putClientProperty("interface tag", "");
									    doUpdate = oldDoUpdate;
				    					me.putClientProperty("interface", newInt);
				    				}}
				    		else {
				    			if (exChanged) {
				    				doUpdate = false;
				    				me.putClientProperty("exporter tag", getOnlyTag( root.getText() ) );
				    				doUpdate = oldDoUpdate;
				    				me.putClientProperty("exporter", addr);
				    			}
				    		}
				    	}
					}
		    	});
				// Selecting "All Interfaces" keeps this exporter but writes interface 0 and an
				// empty interface tag.
				all.setText( NSStrings.get("All Interfaces", "default", "") );
				root.add( all );
				m_buttons.add( all );
				// Interfaces are fetched by order from 1 up to getNumInterfaces inclusive.
				for ( int j=1; j <= exporters.get( i ).getNumInterfaces(); j++ ) {
					JCheckBoxMenuItem child = new JCheckBoxMenuItem();
					child.addChangeListener(new ChangeListener() {
						public void stateChanged(ChangeEvent e) {
							JCheckBoxMenuItem m = (JCheckBoxMenuItem) (e.getSource());
							if ( isHuman == false )
								return;
							if ( m.isSelected() ) {
								// The label shows the exporter's tag with the interface's tag in
								// brackets, or the plain text when there is no "--".
								label.setText( getTag( root.getText() ) + " [" + getTag( m.getText() ) + "]" );
								String addr = createExporterIdString( id , vers );
								int oldInt = (Integer) me.getClientProperty("interface");
								String oldEx = (String) me.getClientProperty("exporter");
								// The interface number is parsed from the item text before "--",
								// e.g. "3 -- wan" gives 3.
								Integer newInt = new Integer( removeTag( m.getText() ) );
								String newIntTag = getOnlyTag( m.getText() );
								String newExTag = getOnlyTag( root.getText() );
								boolean intChanged = oldInt != new Integer( removeTag( m.getText() ) ).intValue();
								boolean exChanged;
								if ( oldEx == null ) {
									if ( addr == null )
										exChanged = false;
									else
										exChanged = true;
								}
								else {
									if ( addr == null )
										exChanged = true;
									else
										exChanged = !addr.equals( oldEx );
								}
								boolean oldDoUpdate = doUpdate;
								if (intChanged)
								{ if (exChanged) {
										doUpdate = false;
										me.putClientProperty("interface", newInt);
										me.putClientProperty("interface tag", newIntTag);
										me.putClientProperty("exporter tag", newExTag);
										doUpdate = oldDoUpdate;
										me.putClientProperty("exporter", addr);
									} else {
										doUpdate = false;
										me.putClientProperty("interface tag", newIntTag);
										doUpdate = oldDoUpdate;
										me.putClientProperty("interface", newInt);
									}}
								else {
									if (exChanged) {
										doUpdate = false;
										me.putClientProperty("exporter tag", newExTag);
										doUpdate = oldDoUpdate;
										me.putClientProperty("exporter", addr);
									}
								}
							}
						}
					});
					// Item text is the interface number, plus " -- " and the hint-free tag cut to
					// 32 characters when that tag is non-empty.
					child.setText( Integer.toString( exporters.get( i ).getInterfaceByOrder( j ).getInterfaceNumber() ) +
							( removeHint(exporters.get( i ).getInterfaceByOrder( j ).getTag()).length() > 0 ? " -- " +
							shortenTag( removeHint(exporters.get( i ).getInterfaceByOrder( j ).getTag()), 32) : "" ) );
					// The tooltip carries the full tag, with any leading '#' left in place.
					child.setToolTipText( exporters.get( i ).getInterfaceByOrder( j ).getTag() );
					root.add( child );
					m_buttons.add( child );
				}
				// The submenu goes through the popup's icon-taking add, so it is paged like a
				// plain item.
				m_popup.add( root, getExporterIcon(exporters.get( i ).getVersion()) );
			} else {
				JCheckBoxMenuItem root = new JCheckBoxMenuItem( getExporterIcon(exporters.get( i ).getVersion()) );
				final short vers =  exporters.get( i ).getVersion();
				final InetAddress id = exporters.get( i ).getExporterId();
				// Same change logic as the "All Interfaces" item, except that doUpdate is set to
				// true, rather than to its earlier value, before the final write.
				root.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						if ( isHuman == false ) return;
						if ( ((JCheckBoxMenuItem)e.getSource()).isSelected() ) {
							label.setText( getTag( root.getText() ) );
				    		String addr = createExporterIdString( id , vers );
				    		int oldInt = (Integer) me.getClientProperty("interface");
				    		String oldEx = (String) me.getClientProperty("exporter");
				    		Integer newInt = new Integer( 0 );
				    		boolean intChanged = oldInt != newInt.intValue();
				    		boolean exChanged;
				    		if ( oldEx == null ) { if ( addr == null ) exChanged = false; else exChanged = true; }
				    		else { if (addr == null ) exChanged = true; else exChanged = !addr.equals( oldEx ); }
				    		if (intChanged)
				    			{ if (exChanged) {
				    					doUpdate = false;
				    					me.putClientProperty("interface", newInt);
										me.putClientProperty("interface tag", "");
									    me.putClientProperty("exporter tag", getOnlyTag( root.getText() ) );
										doUpdate = true;
			    						me.putClientProperty("exporter", addr);
				    				} else {
				    					doUpdate = false;
										me.putClientProperty("interface tag", "");
									    doUpdate = true;
				    					me.putClientProperty("interface", newInt);
				    				}}
				    		else {
				    			if (exChanged) {
				    				doUpdate = false;
				    				me.putClientProperty("exporter tag", getOnlyTag( root.getText() ) );
				    				doUpdate = true;
				    				me.putClientProperty("exporter", addr);
				    			}
				    		}
				    	}
					}
				});
				root.setText( InetAddress2.toString( exporters.get( i ).getExporterId() ) +
						( removeHint(exporters.get( i ).getTag()).length() > 0 ? " -- " +
								shortenTag( removeHint(exporters.get( i ).getTag()) , 32) : "" ) );
				// The tooltip here is the raw tag cut to 32 characters.
				root.setToolTipText( shortenTag( exporters.get( i ).getTag() , 32 ) );
				m_popup.add( root );
				m_buttons.add( root );
			}
		}
		// The field is cleared before makeSelection runs, so a selection that ends up stored again
		// is not lost by a later clear.
		if ( pendingExporter != null ) {
			SelectedExporter e = pendingExporter;
			pendingExporter = null;
			e.makeSelection( this );
			// Refreshes the popup layout after the replayed selection.
			m_popup.revalidate();
		}
	}
	
	/**
	 * Picks an icon resource for each listed version; any other version gets no icon.
	 */
	private ImageIcon getExporterIcon( short version ) {
		ImageIcon icon = null;
		try {
			switch ( version ) {
				case 1:
					icon = NSStrings.getImageIcon(getClass(), "/icons/nf1.png");
					break;
				case 5:
					icon = NSStrings.getImageIcon(getClass(), "/icons/nf5.png");
					break;
				case 9:
					icon = NSStrings.getImageIcon(getClass(), "/icons/nf9.png");
					break;
				case 16: case 17: case 18: case 19: case 20: case 21:
					icon = NSStrings.getImageIcon(getClass(), "/icons/sflow.png");
					break;
				default:
					icon = null;
					break;
			}
		}
		catch ( Exception e ) {
			return null;
		}
		
		return icon;
	}
	
	/**
	 * Strings shorter than len come back unchanged; longer or equal ones keep len-3 characters
	 * plus "...". With len 32, a 40-character tag becomes 29 characters plus "...", and a
	 * 32-character tag is also cut to 29 plus "...".
	 */
	private String shortenTag( String s , int len ) {
		if ( s.length() < len ) return s;
		String shortstr = new String( s.substring( 0 , len-3 ) );
		return shortstr.concat( "..." );
	}
	
	/**
	 * Returns the trimmed text before the " -- " separator: "10 -- eth0" finds "--" at 3 and keeps
	 * "10". It assumes a character precedes "--"; text without "--" is just trimmed.
	 */
	private String removeTag( String s ) {
		String str = s.substring( 0 );
		int i = str.indexOf( "--" );
		if ( i > -1 ) str = str.substring( 0 , i-1 );
		return str.trim();
	}
	
	/**
	 * Returns the trimmed text after "--", e.g. "10 -- eth0" gives "eth0"; text without "--" comes
	 * back whole and trimmed.
	 */
	private String getTag( String s ) {
		String str = s.substring( 0 );
		int i = str.indexOf( "--" );
		try {
			if ( i > -1 ) str = new String( str.substring( i+2 ) );
		}
		catch( Exception e ) {
			return s;
		}
		return str.trim();
	}
	
	/**
	 * Like getTag, but returns "" when there is no "--" and leaves the leading space untrimmed, so
	 * "10 -- eth0" gives " eth0".
	 */
	private String getOnlyTag( String s ) {
		String str = s.substring( 0 );
		int i = str.indexOf( "--" );
		try {
			if ( i > -1 ) str = new String( str.substring( i+2 ) );
			else return "";
		}
		catch( Exception e ) {
			return "";
		}
		return str;
	}
	
	/**
	 * The names of the client properties that hold the selection; saveProperties and initialize go
	 * over exactly these.
	 */
	private static final String[] propertyNames = {
		"interface", //int
		"exporter", //String
		"interface tag", //String
		"exporter tag", //String
		};
	
	/**
	 * Defaults matched to propertyNames by index, so both arrays must keep the same order and
	 * length.
	 */
	private static final Object[] propertyDefaultValues = {
		new Integer( 0 ),
		null,
		new String( "" ),
		new String( "" )
		};
	
	/**
	 * Returns a new map of the four selection properties with their current values, for
	 * setByProperties to restore later.
	 */
	public HashMap<String, Object> saveProperties() {
		HashMap<String, Object> result = new HashMap<String, Object>();
		for (String s : NSExporterDropDown.propertyNames) {
			result.put(s, me.getClientProperty(s));
		}
		return result;
	}
	
	/**
	 * Writes every map entry as a client property with doUpdate cleared, restoring it just before
	 * the last key. HashMap order decides which property that is.
	 */
	public void setByProperties(HashMap<String, Object> map) {
		if (map == null) return;
		boolean oldDoUpdate = doUpdate;
		Set<String> keys = map.keySet();
		int count = keys.size();
		doUpdate = false;
		for (String s : keys) {
		    // The count reaches zero only on the last key, e.g. with four keys only the fourth
		    // write runs with the old doUpdate.
		    if (--count == 0) doUpdate = oldDoUpdate;
		    me.putClientProperty(s, map.get(s));
		}
	}
	
	/**
	 * Seeds the selection properties and builds the fixed-size label, arrow icon and popup.
	 */
	private void initialize() {
		
		// Kept false while the defaults are seeded, and set back to true at the end.
		doUpdate = false;
		
		int k=0;
		for (String s : propertyNames) {
			me.putClientProperty(s, propertyDefaultValues[k++]);
		}
		
		setLayout( new BorderLayout() );
		setBorder( BorderFactory.createEtchedBorder());
		// The panel is fixed at 175x25 and the label at 150 wide, which leaves the rest for the
		// arrow icon on the east side.
		setMinimumSize( new Dimension( 175, 25 ) );
		setMaximumSize( new Dimension( 175, 25 ) );
		setPreferredSize( new Dimension( 175, 25 ) );
		label = new JLabel();
		label.setBackground( Color.WHITE );
		label.setOpaque( true );
		label.setMinimumSize( new Dimension( 150, 25 ) );
		label.setMaximumSize( new Dimension( 150, 25 ) );
		label.setPreferredSize( new Dimension( 150, 25 ) );
		label.setFont( new Font( label.getFont().getFontName(), Font.PLAIN, 10 ) );
		label.setHorizontalAlignment( JLabel.LEFT );
		ImageIcon icon1 = NSStrings.getImageIcon(this.getClass(), "/icons/exporter.png");
		if ( icon1 != null ) label.setIcon( icon1 );
		label.setHorizontalTextPosition( SwingConstants.RIGHT );
		// The starting text is a literal, while later "All Exporters" texts come from NSStrings.
		label.setText( "All Exporters" );
		m_popup = new NSExporterPopupMenu();
		// The label becomes the invoker because the mouse listener below shows the popup at the
		// label's origin.
		m_popup.setInvoker( label );
		m_buttons = new ButtonGroup();
		m_icon = new JLabel();
		ImageIcon icon2 = NSStrings.getImageIcon(this.getClass(), "/icons/sortdesc.png");
		if ( icon2 != null ) m_icon.setIcon( icon2 );
		m_icon.setBackground( Color.WHITE );
		m_icon.setOpaque( true );
		add( label , BorderLayout.CENTER );
		add( m_icon , BorderLayout.EAST );
		// Only a left click opens the popup; the click can land anywhere on the panel.
		addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked( MouseEvent e ) {
				if ( e.getButton() == MouseEvent.BUTTON1 ) {
					m_popup.setVisible( true );
					m_popup.show( label , 0 , 0 );
				}
			}
		});
		doUpdate = true;
	}
	
	/**
	 * Adds the count in parentheses to the "All Exporters" item, e.g. 4 gives "All Exporters (4)".
	 * A negative count shows the bare text.
	 */
	public void updateNumExporters( int numExporters ) {
		if ( m_all_e == null ) return;
		if ( numExporters >= 0 )
			m_all_e.setText(NSStrings.get("All Exporters", "default", "") + " (" + numExporters + ")" );
		else
			m_all_e.setText( NSStrings.get("All Exporters", "default", "") );
		if ( m_popup == null ) return;
		m_popup.repaint();
		return;
	}
	
	/**
	 * Selects the matching menu item from code and sets the label. isHuman stays false throughout,
	 * so the item listeners leave the properties alone, and it is set back to true on every return
	 * path.
	 */
	public void setSelected( InetAddress addr , short version , int iface , int numExporters , String expTag , String ifaceTag ) {
		isHuman = false;
		// With no popup, or with a popup that has no components yet, the request is stored and
		// addItems replays it after building the items.
		if ( m_popup == null ) {
			pendingExporter = new SelectedExporter( addr ,
					(Short) version , (Integer) iface , expTag , ifaceTag );
			isHuman = true;
			return;
		}
		Component[] s = m_popup.getComponents();
		if ( s.length < 1 ) {
			pendingExporter = new SelectedExporter( addr ,
					(Short) version , (Integer) iface , expTag , ifaceTag );
			isHuman = true;
			return;
		}
		// A null address selects the first popup component, which addItems makes the "All
		// Exporters" item.
		if ( addr == null ) {
			if ( s[ 0 ] instanceof JCheckBoxMenuItem )
				((JCheckBoxMenuItem)s[ 0 ]).setSelected( true );
			if ( numExporters >= 0 )
				label.setText(NSStrings.get("All Exporters", "default", "") + " (" + numExporters + ")" );
			else
				label.setText( NSStrings.get("All Exporters", "default", "") );
			isHuman = true;
			return;
		}
		
		// If either of the tags are substituted in, use
        // modify the label to show the most descriptive.
        String addText = InetAddress2.toString( addr );
        if (expTag != null) if (!expTag.equalsIgnoreCase("")) addText = expTag;
        String ifaceText = "" + iface;
        if (ifaceTag != null) if (!ifaceTag.equalsIgnoreCase("")) ifaceText = ifaceTag;
		// Interface 0 stands for the whole exporter, so no bracketed part is shown.
		if ( iface == 0 )
			label.setText( addText );
		else
			label.setText( addText + " [" + ifaceText + "]" );
        // Index 0 is "All Exporters" and the last component is the scroll panel, so both are
        // skipped. Only items on the page now in the popup are searched.
        for ( int i=1; i<s.length-1; i++ ) {
        	
			if ( s[i] instanceof JCheckBoxMenuItem ) {
				JCheckBoxMenuItem item = (JCheckBoxMenuItem)s[ i ];
				// Single-interface exporters are matched by the address part of their text.
				if ( removeTag( item.getText() ).equals( InetAddress2.toString( addr ) ) ) {
					item.setSelected( true );
					isHuman = true;
					return;
				}
			}
			
			else if ( s[i] instanceof JMenu ) {
				JMenu m = (JMenu)s[ i ];
				if ( removeTag( m.getText() ).equals( InetAddress2.toString( addr ) ) ) {
					// The last submenu component is its scroll panel, which is why the loop stops
					// one short of the end.
					Component[] ifs = m.getMenuComponents();
					for ( int j=0; j<ifs.length-1; j++ ) {
						if ( ifs[j] instanceof JCheckBoxMenuItem ) {
							JCheckBoxMenuItem item = (JCheckBoxMenuItem)ifs[ j ];
							// "All Interfaces" matches interface 0; any other item matches when
							// the number before "--" equals iface.
							if ( item.getText().equalsIgnoreCase(NSStrings.get("All Interfaces", "default", "")) ? iface == 0
								:
								Integer.parseInt(removeTag(item.getText())) == iface  ) {
								item.setSelected( true );
								isHuman = true;
								return;
							}
						}
					}
				}
			}

		}
		isHuman = true;
	}
	
	/**
	 * True only while the popup is on screen.
	 */
	public boolean isPopupVisible() {
		return m_popup.isShowing();
	}

	/**
	 * Sets the label and properties directly, without touching the menu items. "exporter" is
	 * written last, so it carries the restored doUpdate; with the same exporter, "interface" does.
	 */
	public void setExporterAndInterface(InetAddress addr, short version, int iface, String exTag, String ifaceTag) {
		// This label uses the address and interface number, never the tags.
		if ( iface > 0 )
			label.setText( InetAddress2.toString( addr ) + " [" + iface + "]" );
		else
			label.setText( InetAddress2.toString( addr ) );
		String exporter = createExporterIdString( addr , version );
		boolean oldDoUpdate = doUpdate;
		doUpdate = false;
		if ( !exporter.equals( me.getClientProperty("exporter") ) )
			me.putClientProperty("interface", iface);
		me.putClientProperty("interface tag", ifaceTag);
		me.putClientProperty("exporter tag", exTag);
		doUpdate = oldDoUpdate;
		me.putClientProperty("interface", iface);
		me.putClientProperty("exporter", exporter);
	}

	private String createExporterIdString(InetAddress addr, short version) {
		return new String( addr.getHostAddress() + "@" + version );
	}
	
	/**
	 * A popup that shows 10 items at a time above a fixed scroll panel, keeping every added item
	 * in items and rebuilding the visible page on each page change.
	 */
	private class NSExporterPopupMenu extends JPopupMenu {
		private static final long serialVersionUID = 1L;
		
		/* Our page size. Hardcoded to 10 */
		static final int PAGE_SIZE = 10;
		/* Number of attached objects */
		private int count = 0;
		/* Current first element index */
		private int current_start = 0;
		/* Upper element limit (1 past the actual index) */
		private int current_end = 0;
		/* Scroll up page */
		private final JLabel up_button;
		/* Scroll down page */
		private final JLabel down_button;
		/**
		 * Holds the up and down arrows; it is added first and always stays the last component, and
		 * new items are inserted just before it.
		 */
		private final JPanel scroll;
		/* Keep a list of what's being shown.
		 * When adding objects to the dropdown menu
		 * also add a reference to this vector. */
		private final Vector<MenuElement> items;
		
		public NSExporterPopupMenu() {
			super();
			up_button = new JLabel();
			NSStrings.setCompIcon(up_button, "/icons/sortasc.png", getClass());
			up_button.setHorizontalAlignment( SwingConstants.CENTER );
			up_button.addMouseListener( new MouseAdapter(){
				@Override
				public void mouseClicked( MouseEvent e ) {
					pageUp();
				}
			});
			// Both arrows start disabled; add enables down once more than a page of items exists.
			up_button.setEnabled( false );
			down_button = new JLabel();
			NSStrings.setCompIcon(down_button, "/icons/sortdesc.png", getClass());
			down_button.setHorizontalAlignment( SwingConstants.CENTER );
			down_button.addMouseListener( new MouseAdapter(){
				@Override
				public void mouseClicked( MouseEvent e ) {
					pageDown();
				}
			});
			down_button.setEnabled( false );
			scroll = new JPanel();
			scroll.setLayout( new GridLayout() );
			scroll.add( up_button );
			scroll.add( down_button );
			items = new Vector<MenuElement>();
		}
		
		/**
		 * The first add puts in the scroll panel. The first PAGE_SIZE items are shown; later ones
		 * are only stored in items and enable the down arrow.
		 */
		@Override
		public JMenuItem add( JMenuItem menuitem ) {
			// ignore nulls
			if ( menuitem == null ) return null;
			if ( super.getComponentCount() == 0 )
				super.add( scroll );
			items.add( menuitem );
			count++;
			if ( count > PAGE_SIZE ) {
				down_button.setEnabled( true );
			}
			else {
				// Inserting at count-1 places the item just above the scroll panel.
				super.add( menuitem , super.getComponentCount()-1 );
				current_end++;
			}
			return menuitem;
		}
		
		/**
		 * Same paging as the plain add, after putting the icon on the item.
		 */
		public JMenuItem add( JMenuItem menuitem , ImageIcon icon ) {
			// ignore nulls
			if ( menuitem == null ) return null;
			menuitem.setIcon( icon );
			if ( super.getComponentCount() == 0 )
				super.add( scroll );
			items.add( menuitem );
			count++;
			if ( count > PAGE_SIZE ) {
				down_button.setEnabled( true );
			}
			else {
				super.add( menuitem , super.getComponentCount()-1 );
				current_end++;
			}
			return menuitem;
		}

		/**
		 * Shows the previous page, or just disables the up arrow when already at the start.
		 */
		private void pageUp() {
			if ( current_start <= 0 ) {
				up_button.setEnabled( false );
				return;
			}
			// With 25 items on the last page 20..25, the range becomes 10..20, and from 10..20 it
			// becomes 0..10.
			current_end = current_start;
			current_start = (current_start-PAGE_SIZE)<=0 ? 0 : current_start-PAGE_SIZE;
			// remove all but the scroll panel from menu
			while ( super.getComponentCount() > 1 )
				super.remove( 0 );
			// add next set of items to top
			for ( int i=current_start; i<current_end; i++ )
				super.add( (JMenuItem)items.get( i ) , super.getComponentCount()-1 );
			if ( current_start <= 0 ) up_button.setEnabled( false );
			if ( items.size() > current_end ) down_button.setEnabled( true );
			// Hiding and showing the popup again makes it lay out the new page.
			super.setVisible( false );
			super.setVisible( true );
		}

		/**
		 * Clears the paging state and every item but the scroll panel, which stays in place, so
		 * the next add does not put in a second one.
		 */
		@Override
		public void removeAll() {
			count = 0;
			current_start = 0;
			current_end = 0;
			items.removeAllElements();
			while ( super.getComponentCount() > 1 )
				super.remove( 0 );
		}

		/**
		 * Shows the next page. With 25 items, 0..10 becomes 10..20 and then 20..25, where the down
		 * arrow is disabled.
		 */
		private void pageDown() {
			if ( current_end >= items.size() ) return;
			current_start = current_end;
			current_end = (current_end+PAGE_SIZE)>items.size() ? items.size() : current_end+PAGE_SIZE;
			up_button.setEnabled( true );
			// remove all but the scroll panel from menu
			while ( super.getComponentCount() > 1 )
				super.remove( 0 );
			// add next set of items to top
			for ( int i=current_start; i<current_end; i++ )
				super.add( (JMenuItem)items.get( i ) , super.getComponentCount()-1 );
			if ( current_end >= items.size() ) down_button.setEnabled( false );
			super.setVisible( false );
			super.setVisible( true );
		}

	}
	
	/**
	 * A submenu with the same paging as the popup, 20 items per page, working on the JMenu's own
	 * popup menu.
	 */
	private class NSExporterMenu extends JMenu {
		private static final long serialVersionUID = 1L;
		/* Number of attached objects */
		private int count = 0;
		/* Our page size. Hardcoded to 20 */
		static final int PAGE_SIZE = 20;
		/* Scroll up page */
		private final JLabel up_button;
		/* Scroll down page */
		private final JLabel down_button;
		private final JPanel scroll;
		/* Current first element index */
		private int current_start = 0;
		/* Upper element limit (1 past the actual index) */
		private int current_end = 0;
		/**
		 * The JMenu's popup; the scroll panel and the current page live here.
		 */
		private final JPopupMenu m_popup;
		/* Keep a list of what's being shown.
		 * When adding objects to the dropdown menu
		 * also add a reference to this vector. */
		private final Vector<MenuElement> items;
		
		public NSExporterMenu(final String s) {
			super( s != null ? s : "" );
			up_button = new JLabel();
			NSStrings.setCompIcon(up_button, "/icons/sortasc.png", getClass());
			up_button.setHorizontalAlignment( SwingConstants.CENTER );
			up_button.addMouseListener( new MouseAdapter(){
				@Override
				public void mouseClicked( MouseEvent e ) {
					pageUp();
				}
			});
			up_button.setEnabled( false );
			down_button = new JLabel();
			NSStrings.setCompIcon(down_button, "/icons/sortdesc.png", getClass());
			down_button.setHorizontalAlignment( SwingConstants.CENTER );
			down_button.addMouseListener( new MouseAdapter(){
				@Override
				public void mouseClicked( MouseEvent e ) {
					pageDown();
				}
			});
			down_button.setEnabled( false );
			scroll = new JPanel();
			scroll.setLayout( new GridLayout() );
			scroll.add( up_button );
			scroll.add( down_button );
			items = new Vector<MenuElement>();
			m_popup = super.getPopupMenu();
		}
		
		/**
		 * Component, String and PopupMenu adds go straight to JMenu and bypass paging and items.
		 */
		@Override
		public Component add( Component c ) {
			return super.add( c );
		}
		
		@Override
		public JMenuItem add( String s ) {
			return super.add( s );
		}
		
		@Override
		public void add( PopupMenu popup ) {
			super.add( popup );
		}
		
		/**
		 * The first add puts the scroll panel in the popup; items past PAGE_SIZE are only stored,
		 * and they enable the down arrow.
		 */
		@Override
		public JMenuItem add( JMenuItem menuitem ) {
			// ignore nulls
			if ( menuitem == null ) return null;
			if ( m_popup.getComponentCount() == 0 )
				m_popup.add( scroll );
			items.add( menuitem );
			count++;
			if ( count > PAGE_SIZE ) {
				down_button.setEnabled( true );
			}
			else {
				m_popup.add( menuitem , m_popup.getComponentCount()-1 );
				current_end++;
			}
			return menuitem;
		}		
		
		/**
		 * Same steps as the popup's pageUp, with 20 items per page on the submenu popup.
		 */
		private void pageUp() {
			if ( current_start <= 0 ) {
				up_button.setEnabled( false );
				return;
			}
			current_end = current_start;
			current_start = (current_start-PAGE_SIZE)<=0 ? 0 : current_start-PAGE_SIZE;
			// remove all but the scroll panel from menu
			while ( m_popup.getComponentCount() > 1 )
				m_popup.remove( 0 );
			// add next set of items to top
			for ( int i=current_start; i<current_end; i++ )
				m_popup.add( (JMenuItem)items.get( i ) , m_popup.getComponentCount()-1 );
			if ( current_start <= 0 ) up_button.setEnabled( false );
			if ( items.size() > current_end ) down_button.setEnabled( true );
			m_popup.setVisible( false );
			m_popup.setVisible( true );
		}
		
		/**
		 * Same steps as the popup's pageDown, e.g. 45 interfaces page as 0..20, 20..40, 40..45.
		 */
		private void pageDown() {
			if ( current_end >= items.size() ) return;
			current_start = current_end;
			current_end = (current_end+PAGE_SIZE)>items.size() ? items.size() : current_end+PAGE_SIZE;
			up_button.setEnabled( true );
			// remove all but the scroll panel from menu
			while ( m_popup.getComponentCount() > 1 )
				m_popup.remove( 0 );
			// add next set of items to top
			for ( int i=current_start; i<current_end; i++ )
				m_popup.add( (JMenuItem)items.get( i ) , m_popup.getComponentCount()-1 );
			if ( current_end >= items.size() ) down_button.setEnabled( false );
			m_popup.setVisible( false );
			m_popup.setVisible( true );
		}
		
		/**
		 * Resets paging and clears items, keeping the scroll panel in the submenu popup.
		 */
		@Override
		public void removeAll() {
			count = 0;
			current_start = 0;
			current_end = 0;
			items.removeAllElements();
			while ( m_popup.getComponentCount() > 1 )
				m_popup.remove( 0 );
		}
	}

}
