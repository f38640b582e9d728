/*
 * Keeps one reference each to the main window, navigation and status panels, exporter drop-down,
 * session link, filter manager, config window, whois helper and message catalog, so other code can
 * fetch them from this registry instead of passing them between windows. Most register methods
 * refuse null and return false. Several also call registerRegistry on the object they receive so
 * it can reach this registry. reset(boolean) clears everything, or on a restart carries over the
 * exporter's saved properties, a filter manager rebuilt from the current filter, and the message
 * catalog. getString maps the CON_ constants to fixed product strings and to the icon resource
 * paths the icon getters load.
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

/**
 * This class allows several important classes and elements to be registered for later
 * use elsewhere in the application without having to pass a handle from window to
 * window.
 *
 * It also deals with getting various strings.
 */
public class NSRegistry {

    private NSFlows m_main = null;
    private NSNavigationStatus m_nav = null;
    private NSExporterDropDown m_expd = null;
    private NSStatusPanel m_status = null;
    private SessionComm m_sessionComm = null;
    private NSFilterManager m_filterMan = null;
    private NSMessages m_locale = null;
    private NSWhois m_whois = null;
    private NSConfigWindow m_config = null;
    /**
     * Filled only by reset(true) from the exporter's saveProperties. reset(false) does not clear
     * it, so it keeps the last saved map, or null before any restart.
     */
    private HashMap<String, Object> dropProperties;

    /*
     * Constants used by getString
     */

    public static final int CON_PRODUCT_NAME = 1;
    public static final int CON_PRODUCT_SHORT = 2;
    public static final int CON_SUPPORT_TEXT = 3;
    public static final int CON_SUPPORT_EMAIL = 4;
    public static final int CON_SALES_EMAIL = 5;
    public static final int CON_INFO_EMAIL = 6;
    public static final int CON_WEBSITE = 7;
    public static final int CON_LOGO_PATH = 9;
    public static final int CON_ICON_PATH = 10;
    public static final int CON_IMLOGO_PATH = 11;

    /*
     * Constants used for configuration preference keys
     */
    public static final String KEY_REFRESH_RATE = "IMFLOWS_refresh_rate";
    public static final String KEY_REFRESH_SIZE = "IMFLOWS_refresh_size";
    public static final String KEY_RESOLVE_HOST = "IMFLOWS_resolve_host";
    public static final String KEY_USE_BYTES_DEF = "IMFLOWS_bytes_def";

    /**
     * Returns the stored map itself, not a copy.
     */
    public HashMap<String, Object> getDropProperties() {
        return dropProperties;
    }

    public void reset(boolean restarting) {
        // erase registered objects

        // if restarting (in response to connection change)
        // save some objects states
        m_main = null;
        m_nav = null;
        // Saves only when restarting and an exporter is registered; otherwise the earlier map is
        // kept.
        if (m_expd != null && restarting) {
            dropProperties = m_expd.saveProperties();
        }
        m_expd = null;
        m_status = null;
        m_sessionComm = null;
        if (m_filterMan != null) {
            // Copies the current filter before destroying the old manager, so a restart begins
            // with the same filter. A plain reset leaves no manager.
            NSFilterObject f = new NSFilterObject(m_filterMan.getCurrentFilter());
            m_filterMan.destroy();
            m_filterMan = restarting ? new NSFilterManager(f) : null;
        }
        if (!restarting) {
            // The message catalog survives a restart. After a full reset, getLocale builds a new
            // one when it is next asked for.
            m_locale = null;
        } // do not clear on restart.
        m_whois = null;

        // The config window is destroyed, not just released.
        if (m_config != null) {
            m_config.destroy();
            m_config = null;
        }
    }

    /**
     * Full teardown that carries no state forward.
     */
    public void reset() {
        reset(false);
    }

    public boolean registerMain(NSFlows main) {
        if (main == null) {
            return false;
        }
        m_main = main;
        return (true);
    }

    public NSFlows getMain() {
        return (m_main);
    }

    public String getString(int value) {
        String ret = "";

        switch (value) {
        case 1:
            ret = "InterMapper Flows";
            break;

        case 2:
            ret = "IMFlows";
            break;

        case 3:
            // Builds HTML label text from localized field names and fixed contact details, with a
            // trailing space after the closing tag.
            ret = "<html><font size=3>" + NSStrings.get("For questions and support, contact:", "help", "") + "<br>" + NSStrings.get("Web: ", "default", "")
                    + " <a href=\"http://www.vendor.example\">www.vendor.example</a>" + "<br>" + NSStrings.get("Email: ", "default", "")
                    + " <a href=\"mailto:support@vendor.example?subject=InterMapper Flows Question\">support@vendor.example</a>" + "<br>"
                    + NSStrings.get("Telephone: ", "default", "") + " +1 555.010.0100" + "<br>" + NSStrings.get("Toll Free: ", "default", "") + " 800.555.0199"
                    + "</font></html> ";
            break;

        case 4:
            ret = "support@vendor.example";
            break;

        case 5:
            ret = "sales@vendor.example";
            break;

        case 6:
            ret = "info@vendor.example";
            break;

        case 7:
            ret = "http://www.vendor.example";
            break;

        case 9:
            ret = "/icons/IMF-logo_150x45.png";
            break;

        case 10:
            ret = "/icons/IMF_icon_120x150.png";
            break;

        case 11:
            ret = "/icons/logos/logo.png";
            break;
        }

        return (ret);
    }// end getString

    public ImageIcon getFlowsIcon() {
        // The leading slash in each path makes getResource search from the classpath root rather
        // than this class's package.
        return (new ImageIcon(getClass().getResource(getString(CON_ICON_PATH))));
    }

    public ImageIcon getLogoIcon() {
        return (new ImageIcon(getClass().getResource(getString(CON_LOGO_PATH))));
    }

    public ImageIcon getInterMapperIcon() {
        return (new ImageIcon(getClass().getResource(getString(CON_IMLOGO_PATH))));
    }

    public boolean registerSessionComm(SessionComm sessionComm) {
        if (sessionComm == null) {
            return false;
        }
        m_sessionComm = sessionComm;
        // Gives the session object a back-reference to this registry.
        sessionComm.registerRegistry(this);
        return (true);
    }

    public SessionComm getSessionComm() {
        return (m_sessionComm);
    }

    public boolean registerFilterManager(NSFilterManager filterMan) {
        if (filterMan == null) {
            return false;
        }
        m_filterMan = filterMan;

        return (true);
    }

    public NSFilterManager getFilterManager() {
        return (m_filterMan);
    }

    public boolean registerConfigWindow(NSConfigWindow config) {
        if (config == null) {
            return false;
        }
        m_config = config;
        // Gives the config window a back-reference to this registry, which reset later uses when
        // destroying the window.
        config.registerRegistry(this);
        return (true);
    }

    public NSConfigWindow getConfigWindow() {
        return (m_config);
    }

    public boolean registerNavStat(NSNavigationStatus nav) {
        if (nav == null) {
            return false;
        }
        m_nav = nav;
        // Gives the navigation panel a back-reference to this registry.
        nav.registerRegistry(this);
        return (true);
    }

    public NSNavigationStatus getNavStat() {
        return (m_nav);
    }

    public boolean registerExporterDropDown(NSExporterDropDown expd) {
        if (expd == null) {
            return false;
        }
        m_expd = expd;

        return (true);
    }

    public NSExporterDropDown getExporterDropDown() {
        return (m_expd);
    }

    public boolean registerStatusPanel(NSStatusPanel statpanel) {
        if (statpanel == null) {
            return false;
        }
        m_status = statpanel;

        return (true);
    }

    public NSStatusPanel getStatusPanel() {
        return (m_status);
    }

    /**
     * Accepts null, in which case getLocale creates a fresh catalog on its next call.
     */
    public void registerLocale(NSMessages locale) {
        m_locale = locale;
    }

    public NSMessages getLocale() {
        // Created lazily with this registry, so callers never get null from here.
        if (m_locale == null) {
            m_locale = new NSMessages(this);
        }

        return (m_locale);
    }

    /**
     * Accepts null without a check, unlike most register methods.
     */
    public void registerWhois(NSWhois whois) {
        m_whois = whois;
    }

    public NSWhois getWhois() {
        return (m_whois);
    }

    /**
     * Removes key, component, focus, input-method, mouse and mouse-motion listeners from this
     * component only. Its children and other listener kinds are left alone.
     */
    public static void removeAllListeners(Component comp) {
        if (comp == null) {
            return;
        }

        // Each getter returns an array, so removing listeners during the loop does not disturb the
        // iteration.
        KeyListener kl[] = comp.getKeyListeners();

        for (int i = 0; i < kl.length; ++i) {
            comp.removeKeyListener(kl[i]);
        }

        ComponentListener cl[] = comp.getComponentListeners();

        for (int i = 0; i < cl.length; ++i) {
            comp.removeComponentListener(cl[i]);
        }

        FocusListener fl[] = comp.getFocusListeners();
        
        for (int i = 0; i < fl.length; ++i) {
            comp.removeFocusListener(fl[i]);
        }

        InputMethodListener il[] = comp.getInputMethodListeners();

        for (int i = 0; i < il.length; ++i) {
            comp.removeInputMethodListener(il[i]);
        }

        MouseListener ml[] = comp.getMouseListeners();

        for (int i = 0; i < ml.length; ++i) {
            comp.removeMouseListener(ml[i]);
        }

        MouseMotionListener mml[] = comp.getMouseMotionListeners();

        for (int i = 0; i < mml.length; ++i) {
            comp.removeMouseMotionListener(mml[i]);
        }

    }

}
