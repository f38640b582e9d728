/*
 * Builds a Swing status strip with host, port and VLAN filter fields, back and forward buttons,
 * and a time zoom-out history, and passes accepted entries to the registry's filter manager. Each
 * field commits on Enter through an action listener, or on focus loss when Enter was not used.
 * Input is checked by changeHost, changePort or changeVLAN, then applied with a select call on the
 * filter manager, followed by the update action. Each field keeps shared per-field state: an old
 * value, a saved flag and a valid flag. The init flag silences the listeners that check it while
 * fields are written in code. registerRegistry and the set*Action methods must run before
 * getHostPortStatus and getBackAndForward, because the buttons take their actions when they are
 * built. The setQuery*, get* and clear* methods need those components to exist.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.GregorianCalendar;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.Border;

public class NSNavigationStatus {
	/**
	 * Source of the filter manager and the main frame. The listeners, the clear methods and
	 * changeHost all dereference it, so registerRegistry must be called first.
	 */
	NSRegistry m_reg = null;
	/**
	 * zoomIn drops the oldest entry only when the size is above this value, before it pushes. A
	 * stack of 16 drops to 15 and goes back to 16, so at most 16 ranges are kept.
	 */
	private static final int ZOOM_HISTORY_SIZE = 15;

	/**
	 * Pushed by zoomIn and popped by zoomOut. The top entry's text is the tooltip on the zoom-out
	 * button.
	 */
	private Stack<timeRange> m_timestack = null;
	
	/**
	 * Emptied whenever a host or port query is set directly through setQueryHost or setQueryPort.
	 */
	private Stack<queryHostPort> m_fwdStack = null;
	
	
	/**
	 * The button is supplied from outside through registerZoomOutButton. zoomIn, zoomOut and
	 * clearTimeZoom all assume it has been registered.
	 */
	private JButton m_zoomout = null;
	
	/**
	 * Created by getReverseButton and getForwardButton. enableBack, enableForward, setQueryHost
	 * and setQueryPort use whichever instances were built last.
	 */
	private JButton m_rev = null;
	private JButton m_fwd = null;
	
	/**
	 * The border colour of each panel shows the filter state. It is green after a setQuery*Field
	 * call and light gray after the field is cleared.
	 */
	private JPanel hosts_panel = null;
	private JPanel ports_panel = null;
	private JPanel vlan_panel = null;
	
	
	private JTextField m_hostTextField = null;
	
	private JTextField m_portTextField = null;
	
	private JTextField m_vlanTextField = null;
	
	JButton port_button = null;
	JButton host_button = null;
	JButton vlan_button = null;
	
	private Action m_clearhost = null;
	private Action m_clearport = null;
	private Action m_clearvlan = null;
	
	private Action forward = null;
	private Action backward = null;
	private Action m_updatePanel = null;
	
	/**
	 * Holds the field text from when focus was gained or from the last accepted Enter. It is used
	 * to spot unchanged input and to put the text back after a rejected entry.
	 */
	String oldHost = "";
	/**
	 * Stays false from focus gain until Enter is handled. While it is false, focusLost tries to
	 * apply the typed text.
	 */
	boolean hostSaved = true;
	/**
	 * Set false when Enter is pressed on text that changeHost rejects. clearHost then restores
	 * oldHost instead of clearing the filter.
	 */
	boolean hostValid = true;
	
	String oldPort = "";
	boolean portSaved = true;
	boolean portValid = true;
	
	/**
	 * Parsed from the field on focus gain. It is null when the field holds text that is not a
	 * number, such as the "All VLANs" label.
	 */
	VlanSelection oldVLAN = null;
	boolean vlanSaved = true;
	boolean vlanValid = true;
	
	
	/**
	 * While true, the action listeners and the port and VLAN focus-lost handlers return at once.
	 * setQueryHostField and setQueryVlanField save the previous value and restore it, so nested
	 * calls keep it raised.
	 */
	boolean init = false;
	
	
	public class queryHostPort{
		
	}
	
	
	/**
	 * Stores a zoom history entry. The start and end times are set into new calendars, so later
	 * changes to the caller's calendars do not alter the history. The text is the HTML tooltip
	 * built by zoomIn.
	 */
	public class timeRange{
		public GregorianCalendar start = new GregorianCalendar();
		public GregorianCalendar end;
		public String text;
		
		public timeRange(GregorianCalendar s, GregorianCalendar e, String t){
			start.setTime(s.getTime());
			end = new GregorianCalendar();
			end.setTime(e.getTime());
			text = t;
		}
	}
	
	
	public NSNavigationStatus(){
		initialize();
	}
	
	
	/**
	 * Both stacks are created here at construction, so no later method finds them null.
	 */
	private void initialize(){
		m_timestack = new Stack<timeRange>();
		m_fwdStack = new Stack<queryHostPort>();
	}
	
	
	/**
	 * Only stores the actions. getHostPortStatus attaches them to the clear buttons when it builds
	 * them, so this call must come first to have any effect.
	 */
	public void setClearActions(Action host, Action port, Action vlan){
		m_clearhost = host;
		m_clearport = port;
		m_clearvlan = vlan;
	}
	
	
	public void setUpdateAction(Action u){
		m_updatePanel = u;
	}
	
	
	/**
	 * A query set directly discards the forward history and disables the forward button. This
	 * needs getBackAndForward or getForwardButton to have run, or m_fwd is null.
	 */
	public void setQueryHost(String hostname){
		m_fwdStack.clear();
		m_fwd.setEnabled(false);
		setQueryHostField(hostname);
	}
	
	
	/**
	 * Changes only the display. Nothing is sent to the filter manager, and oldHost is left
	 * unchanged.
	 */
	public void setQueryHostField(String hostname){
		boolean oi = init; // disable all events
		init=true;
		m_hostTextField.setText(hostname);
		m_hostTextField.setToolTipText(NSStrings.get("Filtering by host: ", "default", "tooltip, followed by an IP address") + hostname);
		hosts_panel.setBorder(BorderFactory.createLineBorder(Color.GREEN)); // need to add the case that the host field is empty but the filter is not
		host_button.setEnabled(true);
		host_button.setToolTipText(NSStrings.get("Clear host filter", "default", ""));
		init=oi;
	}
	
	
	public void setHostToolTip(String tt){
		m_hostTextField.setToolTipText(tt);
	}
	
	public void setPortToolTip(String tt){
		m_portTextField.setToolTipText(tt);
	}
	
	
	public void setQueryPort(String p){
		m_fwdStack.clear();
		m_fwd.setEnabled(false);
		setQueryPortField(p);
	}
	
	
	/**
	 * Changes only the display, like setQueryHostField, but it does not raise init while the field
	 * is written.
	 */
	public void setQueryPortField(String p){
		m_portTextField.setText(p);
		m_portTextField.setToolTipText("Filtering on port " + p);
		ports_panel.setBorder(BorderFactory.createLineBorder(Color.GREEN));
		port_button.setEnabled(true);
		port_button.setToolTipText(NSStrings.get("Clear port filter", "default", ""));
	}

	
	/**
	 * Returns the raw field text. This can be a label such as "All Ports" rather than a port
	 * value.
	 */
	public String getPort(){
		return m_portTextField.getText();
	}
	
	
	public String getHost(){
		return m_hostTextField.getText();
	}
	
	
	public String getVlan(){
		return m_vlanTextField.getText();
	}


	/**
	 * If the last entry was accepted, this clears the host filter in the filter manager and resets
	 * the field. If the field shows rejected red text, it only puts back oldHost and leaves the
	 * filter alone.
	 */
	public void clearHost() {
		if(hostValid){ // want to restore only if value is incorrect
			m_reg.getFilterManager().clearHosts();
			clearHostField(true);
		}else
			restoreHostField();
	}
	
	
	/**
	 * Resets the text, tooltip and valid flag. The border and the clear button are not changed.
	 */
	public void restoreHostField(){
		m_hostTextField.setText(oldHost);
		String text = NSStrings.get("Filtering by host: ", "default", "tooltip, followed by an IP address");
		m_hostTextField.setToolTipText(text+oldHost);
		hostValid=true;
	}
	
	
	public void restorePortField(){
		m_portTextField.setText(oldPort);
		String text = NSStrings.get("Filtering by port: ", "default", "tooltip, followed by an IP address");
		m_portTextField.setToolTipText(text+oldPort);
		portValid=true;
	}
	
	
	/**
	 * oldVLAN must be non-null here, because its text form is written straight into the field.
	 */
	public void restoreVlanField(){
			m_vlanTextField.setText(oldVLAN.toString());
		String text = NSStrings.get("Filtering by VLAN: ","default", "");
		m_vlanTextField.setToolTipText(text+oldVLAN.toString());
		vlanValid=true;
	}
	
	
	/**
	 * When focus is true, the port field is asked to pass focus to the next component in traversal
	 * order.
	 */
	public void clearHostField(boolean focus){
		m_hostTextField.setText(NSStrings.get("All Hosts", "default", "filter box text for filtering on all IP addresses"));
		m_hostTextField.setToolTipText(null);
		hosts_panel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		host_button.setEnabled(false);
		host_button.setToolTipText(null);
		if(focus)
			m_portTextField.transferFocus();
	}
	
	
	// this function depends on the IPv4 regex function still used here
	public String changeHost(String oldHost, String newHost){
		// Returns the text to use as the host filter: the input unchanged when it is an IPv4 or
		// IPv6 literal, or else the address a DNS lookup finds. A leading "!" is kept as a
		// negation mark, and a "/suffix" is kept after the resolved address. For example,
		// "!web/24" becomes host "web/24", then "web" is resolved to a.b.c.d and the result is
		// "!a.b.c.d/24".
		if(newHost==null)
			return "";
		if(newHost.equalsIgnoreCase(oldHost)){
			return "";
		}
		
		String[] hostSplit = newHost.split("!");
		String host="";
		boolean not = false;
		if(newHost.contains("!")){
			
			host = hostSplit.length>1 ? hostSplit[1] : "";
			not=true;
		}else
			host= newHost.trim();
		if(host.isEmpty())
			return "";
		
		// A literal is returned exactly as typed, including any "!" prefix and surrounding spaces.
		if(isValidIPv4(host) || isValidIPv6(host)){ // host passed the regex, use it as entered
			return newHost;
		}else{
			/* changing the cursor to waiting */
			Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
			try {
				Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
				m_reg.getMain().getFrame().setCursor(hourglassCursor);
				// Only the part before the first "/" is resolved. hostSplit[1] is then appended,
				// so text after a second "/" is lost.
				hostSplit = host.split("/");
				InetAddress ia = null;
				if(hostSplit.length>1){
						ia = InetAddress.getByName(hostSplit[0]);
						m_reg.getMain().getFrame().setCursor(normalCursor);
						if(not)
							return "!"+ia.getHostAddress()+"/"+hostSplit[1]; // resubmit ip adderss
						return ia.getHostAddress()+"/"+hostSplit[1]; // resubmit ip adderss
				}else{
					ia = InetAddress.getByName(host);
					m_reg.getMain().getFrame().setCursor(normalCursor);
					if(not)
						return "!"+ia.getHostAddress();
					return ia.getHostAddress();
				}
				
			} catch (UnknownHostException e) {
				m_reg.getMain().getFrame().setCursor(normalCursor);			// failed to resolve to an address
			}catch (NullPointerException e){
			}
		}
		// An empty string is the failure result. It covers unresolvable names, a null input, no
		// host text, and input equal to the old host ignoring case. Callers treat an empty string
		// as invalid text.
		return "";
	}
	

	
	public boolean isValidIPv4(String addr){
		if(addr==null)
			return false;
		
		String m_addr = addr.substring(0);
		String regex="\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(/\\d{1,2})?";
		Pattern p;
		Matcher m;
		
		p = Pattern.compile(regex);
		m = p.matcher(m_addr);
		if(!m.matches()){
			return false;
		}
		
		// now test for address validity
		// break up octets
		int mask_start =m_addr.indexOf("/");
		
		String addr_str = (mask_start>0) ? m_addr.substring(0, mask_start) : m_addr;
		String mask_str = (mask_start>0) ? m_addr.substring(mask_start+1) : "";
		
		if(mask_str.length()>0){
			try{
				int mask = Integer.parseInt(mask_str);
				if(mask<0||mask>32){
					return false;
				}
			}catch(NumberFormatException nfe){
				return false;
			}
		}
		// The regex guarantees exactly four digit-only octets, so parsing cannot see a sign. Only
		// the upper bound of 255 can reject a value here.
		String[] octets = addr_str.split("\\.");
		
		for(int i=0; i< octets.length;i++){ 
			try{
				int s = Integer.parseInt(octets[i]);
				if(s<0 || s>255){
					return false;
				}
			}catch(NumberFormatException nfe){
				return false;
			} // end try catch
		}	// end for

 		return true;
	} // end is validIPv4
	
	
	/**
	 * Rejects any text with more than one "::", then tries each pattern in turn and returns true
	 * on the first full match.
	 */
	public static boolean isValidIPv6(String addr){
		if(addr==null)
			return false;
		String m_addr = addr.substring(0); //make sure we don't hurt the original string
		
		String[] parts = m_addr.split("::");
		if(parts.length>2)
			return false;
		
		
		// Prefix lengths in these patterns are 1-3 digits and are not range-checked afterwards.
		String std_ipv6 = "([0-9a-fA-F]{1,4}:){7}([0-9a-fA-F]{1,4}(/\\d{1,3})?)"; 	//8 segments no compression
		String medium_ipv6 = "::([0-9a-fA-F]{1,4}:){0,6}([0-9a-fA-F]{1,4}(/\\d{1,3})?)"; //8 segments ending -- and ::
		// Matches "::" followed by one digit and an optional prefix, such as "::1" or "::1/128".
		String short_ipv6 = "::\\d(/\\d{1,3})?";										// short address localhost
		
		// These patterns accept dotted IPv4 tails, both after six hex groups and after "::". Their
		// octet values are not range-checked.
		String ipv4_mapped1 = "([0-9a-fA-F]{1,4}:){6}\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(/\\d{1,2})?";
		String ipv4_mapped2 = "::([0-9a-fA-F]{1,4}):\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(/\\d{1,2})?";
		String ipv4_mapped3 = "::\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(/\\d{1,2})?";
		
		// Needs at least one "group::" at the start, followed by optional groups. For example,
		// "fe80::1" matches: "fe80::" is the leading part, zero middle groups follow, and "1" is
		// the last group.
		String condensed = "(^([0-9a-fA-F]{1,4}::)++)([0-9a-fA-F]{1,4}:)*+([0-9a-fA-F]{1,4})*+(/\\d{1,3})?";
		
		Pattern p = null;
		Matcher m = null;
		
		p = Pattern.compile(std_ipv6);
		m = p.matcher(m_addr);
		if(m.matches()) return true;
		
		p = Pattern.compile(medium_ipv6);
		m = p.matcher(m_addr);
		if(m.matches()) return true;
	
		p = Pattern.compile(short_ipv6);
		m = p.matcher(m_addr);
		if(m.matches()) return true;
		
		
		p = Pattern.compile(ipv4_mapped1);
		m = p.matcher(m_addr);
		if(m.matches()) return true;
		
		p = Pattern.compile(ipv4_mapped2);
		m = p.matcher(m_addr);
		if(m.matches()) return true;
		
		p = Pattern.compile(ipv4_mapped3);
		m = p.matcher(m_addr);
		if(m.matches()) return true;
		
		p = Pattern.compile(condensed);
		m = p.matcher(m_addr);
		if(m.matches()) return true;
		
		return false;
	} // end is validIPv6
	
	
	/**
	 * Returns the port as an int, with 0 meaning unchanged or not a number. Callers treat 0 as
	 * rejected, so a typed "0" is refused too. "!" becomes "-", so "!80" gives -80, which marks an
	 * excluded port.
	 */
	public int changePort(String oldPort, String newPort){
		if(newPort==null)
			return 0;
		if(newPort.equalsIgnoreCase(oldPort))
			return 0;
		int newPortInt=0;
		String port = newPort.replace('!', '-');
		try{
			newPortInt=Integer.parseInt(port);	
		}catch(Exception e){
			return 0;
		}
		return newPortInt;
	}

	
	// this is a wrapper to getting a VLANSelection object from a string
	public VlanSelection getVLANFromString(String newVlanText){
		if(newVlanText==null){
			return null;
		}
		
		boolean include = true; // a leading "!" excludes the VLAN
		
		if (newVlanText.contains("!")){
			include=false;
			newVlanText = newVlanText.replace('!', ' ').trim();	
		}
		
		// -1 is the sentinel value, so typing "-1" also gives null. Other negative numbers pass
		// through.
		int vlan=-1;
		
		try{
			vlan=Integer.parseInt(newVlanText);
		}catch(Exception e){
			return null;
		}

		if(vlan==-1)
			return null;
		
		VlanSelection newVlan = new VlanSelection(vlan, include);
		return newVlan;
	}
	
	
	// This function is for use with two vlans, first given by an old vlan selection, second as a string
	// Swing uses text as the standard and converts to objects so we should do the same
	public VlanSelection changeVLAN(VlanSelection oldVlan, String newVlanText){
		// Returns null when the text cannot be parsed or equals oldVlan in both number and include
		// flag. With a null oldVlan, equals returns false, so any value that parses is returned.
		VlanSelection newVlan = getVLANFromString(newVlanText);
		
		if(newVlan==null)
			return null;
		if(newVlan.equals(oldVlan))
			return null;
		
		
		return newVlan;
	}
	
	
	/**
	 * Works like clearHost, but clears both the port and the protocol in the filter manager.
	 */
	public void clearPort() {
		if(portValid){
			m_reg.getFilterManager().clearPortAndProto();
			clearPortField();
		}else
			restorePortField();
	}
	public void clearPortField(){
		m_portTextField.setText(NSStrings.get("All Ports", "default", ""));
		m_portTextField.setToolTipText(null);
		ports_panel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		port_button.setEnabled(false);
		port_button.setToolTipText(null);
	}
	
	
	/**
	 * Works like clearHost, but for the VLAN filter.
	 */
	public void clearVLAN() {
		if(vlanValid){
			m_reg.getFilterManager().clearVLAN();
			clearVlanField();
		}else
			restoreVlanField();
	}
	
	public void clearVlanField(){
		m_vlanTextField.setText(NSStrings.get("All VLANs", "default", ""));
		m_vlanTextField.setToolTipText(null);
		vlan_panel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		vlan_button.setEnabled(false);
		vlan_button.setToolTipText(null);
	}
	

	
	
	/**
	 * Moves only when the filter manager has forward history. Button states are changed separately
	 * through enableForward.
	 */
	public void forward(){
		if(m_reg.getFilterManager().forwardBufferNotEmpty()){
			m_reg.getFilterManager().goForward();
		}
	}
	
	
	/**
	 * Moves only when the filter manager has back history. Button states are changed separately
	 * through enableBack.
	 */
	public void backward(){
		if(m_reg.getFilterManager().backBufferNotEmpty()){
			m_reg.getFilterManager().goBack();
		}	
	}
	
	
	
	
	/**
	 * Only stores the actions. getReverseButton and getForwardButton apply them at build time, so
	 * set them before building the buttons.
	 */
	public void setForwardBackwardActions(Action b, Action f){
		backward = b;
		forward = f;
	}
	

	
	public void enableBack(boolean enable){
		m_rev.setEnabled(enable);
	}
	
	
	public void enableForward(boolean enable){
		m_fwd.setEnabled(enable);
	}
	
	
	
	/**
	 * Each call builds new buttons and replaces m_rev and m_fwd. Only the toolbar from the latest
	 * call responds to enableBack, enableForward, setQueryHost and setQueryPort.
	 */
	public JToolBar getBackAndForward(){
		JToolBar t= new JToolBar();
		t.setEnabled(false);
		t.setAlignmentX(Component.LEFT_ALIGNMENT);
		t.setFloatable(false);
		
		getReverseButton();
		getForwardButton();
		
		t.add(m_rev);
		t.add(m_fwd);
		
		return t;
	} // end getBAckandForward
	
	
	/**
	 * setAction comes first because Swing copies the action's properties onto the button. The
	 * icon, enabled state and tooltip set afterwards override them. The client properties ask look
	 * and feels that support segmented buttons to draw back and forward as one control.
	 */
	public JButton getForwardButton(){
		 m_fwd = new JButton();
		 m_fwd.setAlignmentY(Component.CENTER_ALIGNMENT);
		 if(forward!=null)
			 m_fwd.setAction(forward);
		 NSStrings.setCompIcon(m_fwd, "/icons/forward.png",getClass());
		 m_fwd.setPreferredSize(new Dimension(25,25));
		 m_fwd.setEnabled(false);
		 m_fwd.setToolTipText(NSStrings.get("Show next", "default", ""));
		 m_fwd.putClientProperty("JButton.buttonType", "segmented");
		 m_fwd.putClientProperty("JButton.segmentPosition", "last");
		return m_fwd;
	}
	
	
	public JButton getReverseButton(){
		m_rev  = new JButton();
		 m_rev.setAlignmentY(Component.CENTER_ALIGNMENT);
		 if(backward!=null)
			 m_rev.setAction(backward);
		 NSStrings.setCompIcon(m_rev, "/icons/back.png",getClass());
		 m_rev.setPreferredSize(new Dimension(25,25));
		 m_rev.setEnabled(false);
		 m_rev.setToolTipText(NSStrings.get("Show previous", "default", ""));
		 m_rev.putClientProperty("JButton.buttonType", "segmented");
		 m_rev.putClientProperty("JButton.segmentPosition", "first");
		return m_rev;
	}
	
	
	
	/**
	 * Must be called before zoomIn, zoomOut or clearTimeZoom, which all use this button. The
	 * button starts disabled because the history is empty.
	 */
	public void registerZoomOutButton(JButton b){
		m_zoomout = b;
		m_zoomout.setPreferredSize(new Dimension(25,25));
		m_zoomout.setToolTipText(NSStrings.get("Time Zoom Out","default","Toolbar buttons tooltips"));
		m_zoomout.setEnabled(false);
	}
	
	
	/**
	 * Pushes the given range with an HTML tooltip that names it. This is the range zoomOut will
	 * return. When more than 15 entries are held, index 0, the oldest entry at the bottom of the
	 * stack, is removed first.
	 */
	public void zoomIn(GregorianCalendar s, GregorianCalendar e){
		String t = "<html>"+NSStrings.get("Zoom out to view:", "default", "")+" <br>"+s.getTime().toString()+" - "+e.getTime().toString()+"</html>";
		if(m_timestack.size()>ZOOM_HISTORY_SIZE)
			m_timestack.remove(0);
		m_timestack.add(new timeRange(s,e,t));
		if(!m_zoomout.isEnabled())
			m_zoomout.setEnabled(true);
		m_zoomout.setToolTipText(t);
	}
	
	
	/**
	 * Returns null when there is no history. Otherwise it pops the newest range. It then shows the
	 * next range's text as the tooltip, or resets the tooltip and disables the button when nothing
	 * is left.
	 */
	public timeRange zoomOut(){
		if(m_timestack.isEmpty())
			return null;
		timeRange t = m_timestack.pop();
		if(m_timestack.isEmpty()){
			m_zoomout.setEnabled(false);
			m_zoomout.setToolTipText(NSStrings.get("Time Zoom Out","default","Toolbar buttons tooltips"));
		}else{
			m_zoomout.setToolTipText(m_timestack.peek().text);
		}
		return t;
	}
	/**
	 * Empties the history and disables the button. The tooltip keeps its last text.
	 */
	public void clearTimeZoom(){
		m_timestack.removeAllElements();
		m_zoomout.setEnabled(false);
	}
	
	
	/**
	 * Creates the JPanel with JTextFields, and a clear button for the host, port and VLAN fields
	 * 
	 * Also creates the actionListeners for the Fields
	 * @return JPanel of the status bar
	 */
	public JPanel getHostPortStatus(){
		// All three fields, buttons and panels are created here. Every method that touches them
		// needs this to have run. The clear, update and registry setters must come before it.
		JLabel host_icon = new JLabel();
		host_icon.setAlignmentY(Component.CENTER_ALIGNMENT);
		host_icon.setBackground(Color.WHITE);
		NSStrings.setCompIcon(host_icon, "/icons/host.png",getClass());
		host_icon.setOpaque(true);
		host_icon.setPreferredSize(new Dimension(15,15));
		
		m_hostTextField = new JTextField(NSStrings.get("All Hosts","default","filter box text for filtering on all IP addresses"));
		m_hostTextField.setAlignmentY(Component.CENTER_ALIGNMENT);
		m_hostTextField.setBackground(Color.WHITE);
		m_hostTextField.setOpaque(true);
		m_hostTextField.setFont(new java.awt.Font(m_hostTextField.getFont().getFontName(), java.awt.Font.PLAIN, 10));
		// The field's own border is swapped for an empty border with the same insets. This keeps
		// the text spacing while the panel's line border draws the outline.
		Border b = m_hostTextField.getBorder();
		Insets ins = b.getBorderInsets(m_hostTextField);
		m_hostTextField.setBorder(BorderFactory.createEmptyBorder(ins.top, ins.left, ins.bottom, ins.right)); 
		m_hostTextField.setPreferredSize(new Dimension(100,25));
		m_hostTextField.setMaximumSize(new Dimension(100,25));
		m_hostTextField.setMinimumSize(new Dimension(100,25));
		m_hostTextField.setToolTipText(NSStrings.get("Host Filter","default","Toolbar buttons tooltips"));
		// On Enter with unchanged text, nothing happens. Rejected text turns red, hostValid
		// becomes false, and the clear button is enabled so it can restore the old text. hostSaved
		// is set true so focus loss does not retry. Accepted text is sent to the filter manager in
		// its resolved form, but oldHost keeps the typed form.
		m_hostTextField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent event) {
				if(init)
					return;
				
				if(oldHost.equalsIgnoreCase(m_hostTextField.getText())){
					return;
				}
				m_hostTextField.setForeground(Color.BLACK);

				String ht = changeHost(oldHost, m_hostTextField.getText());
				if(ht.equalsIgnoreCase("")){
					hostValid = false;
					host_button.setEnabled(true);
					m_hostTextField.setForeground(Color.RED);				
					hostSaved=true;
					return;
				}
				// State is saved only when an update action is set. Without one, a valid entry
				// changes no filter or flags.
				if(m_updatePanel!=null){
					m_reg.getFilterManager().selectHost(ht);
					m_updatePanel.actionPerformed(null);
					oldHost=new String(m_hostTextField.getText());
					hostSaved=true;
					hostValid=true;
				}
			}
		});
			

		// Handles text left without pressing Enter. changeHost returns "" for both unchanged and
		// rejected text, and in both cases the field is reset to oldHost. After a rejected Enter,
		// the red text is reverted here as well.
		m_hostTextField.addFocusListener(new java.awt.event.FocusListener(){
			public void focusGained(FocusEvent event) {
				oldHost = new String(m_hostTextField.getText());
				hostSaved=false;
			}


			public void focusLost(FocusEvent event) {
				if(!hostSaved){
					String ht = changeHost(oldHost, m_hostTextField.getText());
					if(ht.equalsIgnoreCase("")){
						m_hostTextField.setText(oldHost);			
						return;				
					}
					if(m_updatePanel!=null){
						m_reg.getFilterManager().selectHost(ht);
						m_updatePanel.actionPerformed(null);
					}
				}
				if(!hostValid){		
					m_hostTextField.setForeground(Color.BLACK);
					m_hostTextField.setText(oldHost);			
				}
				hostSaved=true;
			}
		});
		

		host_button = new JButton();
		host_button.setAlignmentY(Component.CENTER_ALIGNMENT);
		host_button.setBackground(Color.WHITE);
		if(m_clearhost!=null)
			host_button.setAction(m_clearhost);
		NSStrings.setCompIcon(host_button, "/icons/clearfilter.png",getClass());
		host_button.setPreferredSize(new Dimension(15,15));
		host_button.setEnabled(false);
		host_button.setToolTipText(NSStrings.get("Clear host filter","default",""));

		hosts_panel = new JPanel();
		hosts_panel.setAlignmentY(Component.CENTER_ALIGNMENT);
		hosts_panel.setPreferredSize(new Dimension(165,25));
		hosts_panel.setMaximumSize(new Dimension(165,25));
		hosts_panel.setMinimumSize(new Dimension(165,25));
		hosts_panel.setLayout(new BorderLayout());
		hosts_panel.add(host_icon, BorderLayout.WEST);
		hosts_panel.add(m_hostTextField, BorderLayout.CENTER);
		hosts_panel.add(host_button,BorderLayout.EAST);
		hosts_panel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		

		JLabel port_icon = new JLabel();
		port_icon.setAlignmentY(Component.CENTER_ALIGNMENT);
		port_icon.setBackground(Color.WHITE);
		NSStrings.setCompIcon(port_icon, "/icons/port.png",getClass());
		port_icon.setOpaque(true);
		port_icon.setPreferredSize(new Dimension(18,18));
		
		m_portTextField = new JTextField(NSStrings.get("All Ports","default",""));
		m_portTextField.setAlignmentY(Component.CENTER_ALIGNMENT);
		m_portTextField.setBackground(Color.WHITE);
		m_portTextField.setOpaque(true);
		m_portTextField.setFont(new java.awt.Font(m_portTextField.getFont().getFontName(), java.awt.Font.PLAIN, 10));
		b = m_portTextField.getBorder();
		ins = b.getBorderInsets(m_portTextField);
		m_portTextField.setBorder(BorderFactory.createEmptyBorder(ins.top, ins.left, ins.bottom, ins.right)); 
		m_portTextField.setPreferredSize(new Dimension(70,25));
		m_portTextField.setMaximumSize(new Dimension(70,25));
		m_portTextField.setMinimumSize(new Dimension(70,25));
		m_portTextField.setToolTipText(NSStrings.get("Port filter","default",""));
		// Accepts "port", "port/protocol" or a bare protocol name, after upper-casing. For
		// example, with "443/TCP", if Protocol.isProtocol accepts "TCP", then useProto is set and
		// oldPort is cleared so the port is not seen as unchanged. changePort("", "443") gives
		// 443, and selectPort(443, getProtocol("TCP"), true) is called.
		m_portTextField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed( ActionEvent event) {
				if(init)
					return;
				String text = m_portTextField.getText().toUpperCase();
				String protoText = text; // backup
				if(oldPort.equalsIgnoreCase(text))
					return;
				int protocol = 6;
				
				String[] parts = text.split("/");
				boolean useProto = false;
				
				if(parts.length>1){
					text=parts[0];
					// check to see if this part is protocol
				
					try{
						int p = Integer.parseInt(parts[1]);
						parts[1] = Protocol.toStringProtocol(p, false);
					}catch(Exception e){
						// purposely left blank
					}
					
					
					boolean isProtocol = Protocol.isProtocol(parts[1]);
					if(isProtocol){
						protoText=parts[1].trim();	
						oldPort=""; // reset the old port
						useProto=true;
					}else{
						text ="";
						protoText="";
					}
				}
				
				
				m_portTextField.setForeground(Color.BLACK);

				
				// Without a "/", protoText is the whole text. A bare protocol name can therefore
				// pass even though pt is 0. With pt 0, only selectProtocol is called. Otherwise
				// the protocol defaults to 6.
				int pt = changePort(oldPort, text);
				boolean isProto = Protocol.isProtocol(protoText);	
				if(pt==0 && !isProto){
					portValid = false;
					port_button.setEnabled(true);
					m_portTextField.setForeground(Color.RED);				
					portSaved=true;
					return;
				}
				if(isProto)
					protocol = getProtocol(protoText);
				if(m_updatePanel!=null){
					if(pt==0){
						m_reg.getFilterManager().selectProtocol(protocol);
						
					}else{
						m_reg.getFilterManager().selectPort(pt, protocol, useProto);
					}
					
					m_updatePanel.actionPerformed(null);
					// Only the port part is kept as oldPort, not the protocol suffix.
					oldPort=new String(text);
					portSaved=true;
					portValid=true;
				}
			}
		});
		
		// On focus loss the raw text is parsed as a plain port, with no protocol handling. If
		// accepted, it is applied with protocol 6 and useProto false. Unchanged or unparsable text
		// is reverted to oldPort.
		m_portTextField.addFocusListener(new java.awt.event.FocusListener(){
			public void focusGained(FocusEvent event) {
				oldPort = new String(m_portTextField.getText());
				portSaved=false;
			}

			public void focusLost(FocusEvent event) {
				if(init)
					return;
				if(!portSaved){
					int pt = changePort(oldPort, m_portTextField.getText());
					if(pt==0){
						m_portTextField.setText(oldPort);			
						return;								
					}
					if(m_updatePanel!=null){
						m_reg.getFilterManager().selectPort(pt, 6, false);
						m_updatePanel.actionPerformed(null);
					}
				}
				if(!portValid){	
					NSStrings.debug("PortValid");
					m_portTextField.setForeground(Color.BLACK);
					m_portTextField.setText(oldPort);			
				}
				portSaved=true;
			}
		});

		port_button = new JButton();
		port_button.setAlignmentY(Component.CENTER_ALIGNMENT);
		port_button.setBackground(Color.WHITE);
		if(m_clearport!=null)
			port_button.setAction(m_clearport);	
		NSStrings.setCompIcon(port_button, "/icons/clearfilter.png",getClass());
		port_button.setPreferredSize(new Dimension(15,15));
		port_button.setEnabled(false);
		port_button.setToolTipText(NSStrings.get("Clear port filter","default",""));
		
		ports_panel = new JPanel();
		ports_panel.setAlignmentY(Component.CENTER_ALIGNMENT);
		ports_panel.setPreferredSize(new Dimension(110,25));
		ports_panel.setMaximumSize(new Dimension(110,25));
		ports_panel.setMinimumSize(new Dimension(110,25));
		ports_panel.setLayout(new BorderLayout());
		ports_panel.add(port_icon, BorderLayout.WEST);
		ports_panel.add(m_portTextField, BorderLayout.CENTER);
		ports_panel.add(port_button,BorderLayout.EAST);
		ports_panel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		
		
		/*------------ VLAN PANEL ---------------------*/
		
		
		
		
		JLabel vlan_icon = new JLabel();
		vlan_icon.setAlignmentY(Component.CENTER_ALIGNMENT);
		vlan_icon.setBackground(Color.WHITE);
		NSStrings.setCompIcon(vlan_icon, "/icons/host.png",getClass());
		vlan_icon.setOpaque(true);
		vlan_icon.setPreferredSize(new Dimension(15,15));
		
		m_vlanTextField = new JTextField(NSStrings.get("All VLANs","default",""));
		m_vlanTextField.setAlignmentY(Component.CENTER_ALIGNMENT);
		m_vlanTextField.setBackground(Color.WHITE);
		m_vlanTextField.setOpaque(true);
		m_vlanTextField.setFont(new java.awt.Font(m_vlanTextField.getFont().getFontName(), java.awt.Font.PLAIN, 10));
		b = m_vlanTextField.getBorder();
		ins = b.getBorderInsets(m_vlanTextField);
		m_vlanTextField.setBorder(BorderFactory.createEmptyBorder(ins.top, ins.left, ins.bottom, ins.right)); 
		m_vlanTextField.setPreferredSize(new Dimension(100,25));
		m_vlanTextField.setMaximumSize(new Dimension(100,25));
		m_vlanTextField.setMinimumSize(new Dimension(100,25));
		m_vlanTextField.setToolTipText(NSStrings.get("VLAN filter","default",""));
		// Unchanged or unparsable entries are ignored here. They stay in the field until focus
		// loss reverts them.
		m_vlanTextField.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed( ActionEvent event) {
					if(init)
						return;
					String text = m_vlanTextField.getText().toUpperCase();				
					m_vlanTextField.setForeground(Color.BLACK);

					
					// The result is null when the text is unchanged or unparsable, and then
					// nothing is applied.
					VlanSelection vlan = changeVLAN(oldVLAN, text);
					if(vlan==null)
						return;
					if(m_updatePanel!=null){
						m_reg.getFilterManager().selectVlan(vlan);
						m_updatePanel.actionPerformed(null);
						oldVLAN=vlan;
						vlanSaved=true;
						vlanValid=true;
					}
				}
			});
		
		vlan_button = new JButton();
		vlan_button.setAlignmentY(Component.CENTER_ALIGNMENT);
		vlan_button.setBackground(Color.WHITE);
		if(m_clearvlan!=null)
			vlan_button.setAction(m_clearvlan);
		NSStrings.setCompIcon(vlan_button, "/icons/clearfilter.png",getClass());
		vlan_button.setPreferredSize(new Dimension(15,15));
		vlan_button.setEnabled(false);
		vlan_button.setToolTipText(NSStrings.get("Clear VLAN filter","default",""));
		
		vlan_panel = new JPanel();
		vlan_panel.setAlignmentY(Component.CENTER_ALIGNMENT);
		vlan_panel.setPreferredSize(new Dimension(115,25));
		vlan_panel.setMaximumSize(new Dimension(115,25));
		vlan_panel.setMinimumSize(new Dimension(115,25));
		vlan_panel.setLayout(new BorderLayout());
		vlan_panel.add(vlan_icon, BorderLayout.WEST);
		vlan_panel.add(m_vlanTextField, BorderLayout.CENTER);
		vlan_panel.add(vlan_button,BorderLayout.EAST);
		vlan_panel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		
		// On focus loss, a null result from changeVLAN puts back the text of oldVLAN. If there was
		// none, for example when the field showed the label, the field is reset to its cleared
		// state.
		m_vlanTextField.addFocusListener(new java.awt.event.FocusListener(){
			public void focusGained(FocusEvent event) {
				oldVLAN = getVLANFromString(m_vlanTextField.getText());
				vlanSaved=false;
			}

			public void focusLost(FocusEvent event) {
				if(init)
					return;
				if(!vlanSaved){
					VlanSelection pt = changeVLAN(oldVLAN, m_vlanTextField.getText());
					if(pt==null){
						if(oldVLAN!=null){
							m_vlanTextField.setText(oldVLAN.toString());
						}else{
							clearVlanField();
						}
						return;								
					}
					if(m_updatePanel!=null){
						m_reg.getFilterManager().selectVlan(pt);
						m_updatePanel.actionPerformed(null);
					}
				}
				if(!vlanValid){	
					m_vlanTextField.setForeground(Color.BLACK);
					m_vlanTextField.setText(oldVLAN.toString());			
				}
				vlanSaved=true;
			}
		});		
		
		
		// Places the host, port and VLAN panels left to right with 5-pixel gaps, on a transparent
		// container.
		JPanel t= new JPanel();
		
		t.setLayout(new BoxLayout(t,BoxLayout.X_AXIS));
		t.setAlignmentX(Component.LEFT_ALIGNMENT);
		t.setAlignmentY(Component.CENTER_ALIGNMENT);
		t.add(hosts_panel);
		t.add(Box.createHorizontalStrut(5));
		t.add(ports_panel);
		
		
		t.add(Box.createHorizontalStrut(5));
		t.add(vlan_panel);
		t.setOpaque(false);
		
		
		
		
		return t;
	} // end getHostPortStatus


	/**
	 * Converts the protocol text to its protocol number.
	 * 
	 * A "!" in the text excludes the protocol and makes the number negative.
	 * 
	 * @param text protocol text
	 * @return the protocol number
	 */
	protected int getProtocol(String text) {
		// Every "!" is removed, not only a leading one. For example, "!UDP" is looked up as "UDP",
		// and the resulting number is negated.
		boolean include=true;
		if(text.contains("!"))
			include = false;
		String protoString = text.replace('!', ' ').trim();	
		int protocol = Protocol.toIntProtocol(protoString);
		if(!include)
			protocol *=-1; // convert to a negative
		return protocol;

	}


	/**
	 * This is the object passed around to all of the components here. the get from 
	 * this object in various ways.
	 * @param reg
	 * @return true of successful
	 * 
	 */
	public boolean registerRegistry(NSRegistry reg) {
		// Always returns true. The value is only stored; nothing is checked.
		m_reg = reg;
		return true;
	}

	/**
	 * This set the field and tooltips. This does not create a filter.
	 * 
	 */
	public void setQueryVlanField(String vlanText) {
		// Like setQueryHostField, this leaves oldVLAN unchanged. The focus listener re-parses the
		// field text the next time focus is gained.
		boolean oi = init; // disable all events
		init=true;
		m_vlanTextField.setText(vlanText);
		m_vlanTextField.setToolTipText(NSStrings.get("Filtering by VLAN: ","default","")+vlanText);
		vlan_panel.setBorder(BorderFactory.createLineBorder(Color.GREEN)); 
		vlan_button.setEnabled(true);
		vlan_button.setToolTipText(NSStrings.get("Clear VLAN filter","default",""));
		init=oi;
		
	}

	
	/**
	 * An immutable pair of a VLAN number and an include flag. toString produces text that
	 * getVLANFromString reads back to an equal value, for example (12, false) becomes "!12" and
	 * then (12, false) again.
	 */
	public class VlanSelection {
		
		public final int vlan;
		public final boolean include;
		
		public VlanSelection(int number, boolean include){
			vlan=number;
			this.include=include;
		}
		
		/**
		 * The no-argument form gives VLAN 0, included.
		 */
		public VlanSelection(){
			this(0, true);
		}
		
		@Override
		public String toString(){
			if(include)
				return Integer.toString(vlan);
			return "!"+Integer.toString(vlan);
		}
		
		
		/**
		 * changeVLAN relies on this comparison to treat re-entered text as unchanged.
		 */
		@Override
		public boolean equals(Object o) {
			if( ! (o instanceof VlanSelection) )
				return false;
			VlanSelection that = (VlanSelection) o;
			
			return include == that.include && vlan == that.vlan;
		}
		
		
		@Override
		public int hashCode() {
			// VLAN 0 is replaced by 31, and the result is multiplied by 37 when included or 59
			// when excluded. For example, (12, true) gives 444, (12, false) gives 708, and (0,
			// true) gives 1147. Equal objects therefore always get equal hashes.
			int returnhash = 31;
			int h = (vlan != 0 ? vlan : returnhash );
			
			return h * ((include) ? 37 : 59); 
		}

		
		
	}
	

	
	


}
