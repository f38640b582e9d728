/*
 * Central holder that program parts register with and look up from. It keeps the NSFlows instance,
 * navigation status, exporter drop-down, status panel, session communication, filter manager,
 * messages, whois and config window. Most register methods reject null by returning false. The
 * session, config and navigation registrations also call registerRegistry so that part can reach
 * back to this registry. reset drops the references, and on a restart carries over the exporter
 * properties, the current filter and the messages object. Fixed strings and icon paths are looked
 * up by int constants, and a static helper strips listeners from a component.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.filter.NSFilterManager;
import com.elratia.intermapper.flows.filter.NSFilterObject;
import com.elratia.intermapper.flows.text.NSMessages;
import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Component;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class NSRegistry {

	private NSFlows m_main				= null;
	private NSNavigationStatus m_nav 	= null;
	private NSExporterDropDown m_expd	= null;
	private NSStatusPanel m_status		= null;
	private SessionComm m_sessionComm	= null;
	private NSFilterManager m_filterMan	= null;
	private NSMessages m_locale			= null;
	private NSWhois m_whois				= null;
	private NSConfigWindow m_config		= null;
	/**
	 * Set only by reset(true) from the exporter drop-down's saved properties. It is null until the
	 * first restart, and no reset clears it afterwards.
	 */
	private HashMap<String, Object> dropProperties;
	
	public HashMap<String, Object> getDropProperties() {
		return dropProperties;
	}
	
	/**
	 * With restarting true, it saves the exporter properties, rebuilds the filter manager around a
	 * copy of its current filter, and keeps the messages object. With false, the filter manager
	 * and messages object are dropped. In both cases every other reference is nulled.
	 */
	public void reset(boolean restarting) {
		this.m_main			= null;
		this.m_nav			= null;
		if(m_expd != null && restarting){
			dropProperties = m_expd.saveProperties();
		}
		this.m_expd			= null;
		this.m_status		= null;
		this.m_sessionComm	= null;
		if(this.m_filterMan != null){
			// The copy is taken before destroy so the filter outlives the old manager's teardown.
			NSFilterObject f = new NSFilterObject(this.m_filterMan.getCurrentFilter());
			this.m_filterMan.destroy();
	
			if(restarting) {
				// A manager is rebuilt only if one was registered; otherwise m_filterMan stays
				// null even when restarting.
				this.m_filterMan	= new NSFilterManager(f);
			} else {
				this.m_filterMan = null;
			}
		}
		if( ! restarting ) {
			this.m_locale		= null;
		}
		this.m_whois		= null;
	
		// Apart from the filter manager, the config window is the only part destroyed here; the
		// other references are simply dropped.
		if(this.m_config != null) {
			this.m_config.destroy();
			this.m_config = null;
		}
	
	}

	public void reset() {
		reset(false);
	}

	/**
	 * A null argument returns false and leaves the existing reference in place.
	 */
	public boolean registerMain(NSFlows main) {
		if (main == null)
			return false;
		this.m_main = main;
		return true;
	}
	
	public NSFlows getMain() {
		return this.m_main;
	}
	
	/**
	 * Keys for getString. There is no key 8, and any unlisted key yields an empty string.
	 */
	public static final int CON_PRODUCT_NAME		= 1;
	public static final int CON_PRODUCT_SHORT		= 2;
	public static final int CON_SUPPORT_TEXT		= 3;
	public static final int CON_SUPPORT_EMAIL		= 4;
	public static final int CON_SALES_EMAIL			= 5;
	public static final int CON_INFO_EMAIL			= 6;
	public static final int CON_WEBSITE				= 7;
	public static final int CON_LOGO_PATH			= 9;
	public static final int CON_ICON_PATH			= 10;
	public static final int CON_IMLOGO_PATH			= 11;

	/**
	 * Preference key names; this class does not use them itself.
	 */
	public static final String KEY_REFRESH_RATE		= "IMFLOWS_refresh_rate";
	public static final String KEY_REFRESH_SIZE		= "IMFLOWS_refresh_size";
	public static final String KEY_RESOLVE_HOST		= "IMFLOWS_resolve_host";
	public static final String KEY_USE_BYTES_DEF	= "IMFLOWS_bytes_def";


	/**
	 * The support text is HTML so that a Swing label renders its line breaks and links; its
	 * captions come from NSStrings.get.
	 */
	public String getString(int value) {
		switch (value) {
			case CON_PRODUCT_NAME:
				return "InterMapper Flows";
			case CON_PRODUCT_SHORT:
				return "IMFlows";
			case CON_SUPPORT_TEXT:
				return "<html><font size=3>" + NSStrings.get("For questions and support, contact:", "help", "") 
					+ "<br>" + NSStrings.get("Web: ", "default", "") + " <a href=\"http://www.vendor.example\">www.vendor.example</a>"
					+ "<br>" + NSStrings.get("Email: ", "default", "") + " <a href=\"mailto:support@vendor.example?subject=InterMapper Flows Question\">support@vendor.example</a>"
					+ "<br>" + NSStrings.get("Telephone: ", "default", "") + " +1 555.010.0100"
					+ "<br>" + NSStrings.get("Toll Free: ", "default", "") + " 800.555.0199"
					+ "</font></html> ";
			case CON_SUPPORT_EMAIL:
				return "support@vendor.example";
			case CON_SALES_EMAIL:
				return "sales@vendor.example";
			case CON_INFO_EMAIL:
				return "info@vendor.example";
			case CON_WEBSITE:
				return "https://www.vendor.example/product";
			case CON_LOGO_PATH:
				return "/icons/IMF-logo_150x45.png";
			case CON_ICON_PATH:
				return "/icons/IMF_icon_120x150.png";
			case CON_IMLOGO_PATH:
				return "/icons/logos/logo.png";
			default:
				return "";
		}
	}
	
	/**
	 * Each call loads the image again from the path given by getString; nothing is cached.
	 */
	public ImageIcon getFlowsIcon() {
		return NSStrings.getImageIcon(this.getClass(), getString(CON_ICON_PATH));
	}
	public ImageIcon getLogoIcon() {
		return NSStrings.getImageIcon(this.getClass(), getString(CON_LOGO_PATH));
	}
	public ImageIcon getInterMapperIcon() {
		return NSStrings.getImageIcon(this.getClass(), getString(CON_IMLOGO_PATH));
	}
	
	/**
	 * The registry calls back so the session communication object holds a reference to it.
	 */
	public boolean registerSessionComm(SessionComm sessionComm) {
		if (sessionComm == null)
			return false;
		this.m_sessionComm = sessionComm;
		sessionComm.registerRegistry(this);
		return true;
	}
	
	public SessionComm getSessionComm() {
		return this.m_sessionComm;
	}
	
	
	
	public boolean registerFilterManager(NSFilterManager filterMan) {
		if (filterMan == null)
			return false;
		this.m_filterMan = filterMan;
		return true;
	}
	
	public NSFilterManager getFilterManager() {
		return this.m_filterMan;
	}
	
	
	
	public boolean registerConfigWindow(NSConfigWindow config) {
		if (config == null)
			return false;
		this.m_config = config;
		config.registerRegistry(this);
		return true;
	}
	
	public NSConfigWindow getConfigWindow() {
		return this.m_config;
	}
	
	
	
	public boolean registerNavStat(NSNavigationStatus nav) {
		if (nav == null)
			return false;
		this.m_nav = nav;
		nav.registerRegistry(this);
		return true;
	}
	
	public NSNavigationStatus getNavStat() {
		return this.m_nav;
	}
	
	
	
	public boolean registerExporterDropDown(NSExporterDropDown expd) {
		if (expd == null)
			return false;
		this.m_expd = expd;
		return true;
	}
	
	public NSExporterDropDown getExporterDropDown() {
		return this.m_expd;
	}
	
	
	
	public boolean registerStatusPanel(NSStatusPanel statpanel) {
		if (statpanel == null)
			return false;
		this.m_status = statpanel;
		return true;
	}
	
	public NSStatusPanel getStatusPanel() {
		return this.m_status;
	}
	
	
	
	/**
	 * null is accepted; getLocale then creates a fresh instance on its next call.
	 */
	public void registerLocale(NSMessages locale) {
		this.m_locale = locale;
	}
	
	/**
	 * The messages object is created lazily, bound to this registry, on the first call or after
	 * reset(false) cleared it.
	 */
	public NSMessages getLocale() {
		if(this.m_locale == null){
			this.m_locale = new NSMessages(this);
		}
		return this.m_locale;
	}
	
	
	
	public void registerWhois(NSWhois whois) {
		this.m_whois = whois;
	}
	
	public NSWhois getWhois() {
		return this.m_whois;
	}	

	
	/**
	 * Removes key, component, focus, input-method, mouse and mouse-motion listeners; any other
	 * listener types stay. Each array is fetched before its loop, so removing listeners does not
	 * disturb the iteration. A null component is ignored.
	 */
	public static void removeAllListeners(Component comp) {
		if(comp == null) return;

		KeyListener[] kl = comp.getKeyListeners();
		for(int i=0; i < kl.length; i++) {
			comp.removeKeyListener(kl[i]);
		}
		ComponentListener[] cl = comp.getComponentListeners();
		for(int i=0; i < cl.length; i++) {
			comp.removeComponentListener(cl[i]);
		}
		FocusListener[] fl = comp.getFocusListeners();
		for(int i=0; i < fl.length; i++) {
			comp.removeFocusListener(fl[i]);
		}
		InputMethodListener[] il = comp.getInputMethodListeners();
		for(int i=0; i < il.length; i++) {
			comp.removeInputMethodListener(il[i]);
		}
		MouseListener[] ml = comp.getMouseListeners();
		for(int i=0; i < ml.length; i++) {
			comp.removeMouseListener(ml[i]);
		}
		MouseMotionListener[] mml = comp.getMouseMotionListeners();
		for(int i=0; i < mml.length; i++) {
			comp.removeMouseMotionListener(mml[i]);
		}
	}
}
