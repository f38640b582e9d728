/*
 * Builds a preferences form with three rows, each holding a label, a combo box and a help button,
 * and writes each choice back through NSPreferences as soon as it is selected. Each combo box
 * starts from the value read under the same key it later writes, so the form shows what is stored.
 * When nothing is saved, the defaults are Yes, 3 minutes and Bytes. getPrefs creates the
 * NSPreferences instance lazily, and the initial reads and every listener share it.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NSPreferencesPanel extends JPanel{
	private NSPreferences m_prefs=null;

	private static final long serialVersionUID = 8675309L;
	public NSPreferencesPanel(){
		super();
		this.initialize();
	}
	private void initialize(){
		NSPreferences pref = this.getPrefs();
		this.setLayout(new GridBagLayout());
		
		boolean resolve;
		Insets spacing = new Insets(3,3,3,3);
		// gridx and gridy are logical positions, NOT graphical ones
		// Every object has to increment gridy as necessary by hand
		GridBagConstraints c = new GridBagConstraints();
		// One constraints object is reused for every add, so a fill or gridwidth set for one
		// component stays in force for later ones unless changed; the help buttons, for example,
		// inherit HORIZONTAL fill.
		c.insets = spacing;
		c.anchor = GridBagConstraints.WEST;
		
		c.gridx = 0; c.gridy = 0;
		JLabel performanceLabel = new JLabel(NSStrings.get("Local Preferences", "default", "preference pane label"));
		performanceLabel.setFont(performanceLabel.getFont().deriveFont(14.0f));
		performanceLabel.setForeground(Color.BLUE);
		this.add(performanceLabel,c);
		
		// Should we resolve hostnames?
		c.gridy = 1; c.gridx = 0; c.gridwidth = 1;
		this.add(new JLabel(NSStrings.get("Resolve hostnames?", "default","")),c);
		c.gridx = 1; 
		c.fill = GridBagConstraints.HORIZONTAL;
		// The same key is read here and written by the listener; NSPreferences adds its prefix on
		// both paths, so the two stay matched.
		resolve = pref.getBoolean("IMFLOWS_resolve_host",true);
		JComboBox resolveHostsBox = this.getTrueFalseComboBox(resolve,"IMFLOWS_resolve_host", "Yes","No");
		this.add(resolveHostsBox,c);
		
		// Columns 2 and 3 hold no component, so GridBagLayout gives them no width and the help
		// button sits beside the combo box.
		c.gridx = 4;
		NSHelpButton resolveHelp = new NSHelpButton(NSStrings.get("The Flows client can attempt to reverse resolve IP addresses into hostnames. This behavior can be turned off to improve performance or security, and Flows will instead show only IP addresses.", "default",""),NSStrings.get("Help", "help",""));
		this.add(resolveHelp, c);

		// Now, default refresh rate
		c.gridx = 0; c.gridy = 2; c.gridwidth = 1;
		this.add(new JLabel(NSStrings.get("Default Refresh Rate", "default","")),c);
		c.gridx = 1; 
		c.fill = GridBagConstraints.HORIZONTAL;
		// The stored value is the minute count written by the refresh combo box; when nothing is
		// saved, 3 selects the 3 minutes entry.
		int refreshRate = pref.getInt("IMFLOWS_refresh_rate", 3);
		JComboBox refreshRateBox = this.getRefreshComboBox(refreshRate);
		this.add(refreshRateBox,c);
		
		c.gridx = 4;
		NSHelpButton refreshHelp = new NSHelpButton(NSStrings.get("Set the default refresh rate for a new window, or turn it off. This setting can be overridden via the refresh rate dropdown for individual Flows windows.", "default",""),NSStrings.get("Help", "help",""));
		this.add(refreshHelp, c);
		
		// Next, auto bits/bytes
		c.gridx = 0; c.gridy = 3; c.gridwidth = 1;
		this.add(new JLabel(NSStrings.get("Auto bits/bytes", "default","")),c);
		c.gridx = 1; 
		boolean useBytes;
		useBytes = pref.getBoolean("IMFLOWS_bytes_def",true);
		JComboBox bitsBytes = this.getTrueFalseComboBox(useBytes, "IMFLOWS_bytes_def","Bytes","Bits");
		this.add(bitsBytes,c);
		
		c.gridx = 4;
		NSHelpButton bitsBytesHelp = new NSHelpButton(NSStrings.get("Graphs in new Flows windows first display in bits or bytes according to this preference. This setting can be overridden for individual Flows windows via the dropdown at the upper left corner of a stack graph.", "default",""),NSStrings.get("Help", "help",""));
		this.add(bitsBytesHelp, c);

	}
	/**
	 * Each label's minute count, 0 for OFF, is kept in a parallel vector at the same index and
	 * attached to the item as its "length" client property.
	 */
	private JComboBox getRefreshComboBox(int preferredRefreshRate){
		Vector<String> v = new Vector<String>();
		Vector<Integer> len = new Vector<Integer>();
		
		v.add(NSStrings.get("OFF", "default", "Menu option to turn off autorefresh"));
		len.add(0);
		
		v.add(NSStrings.get("1 minute", "default", "Menu option to set autorefresh rate"));
		len.add(1);
		
		v.add(NSStrings.get("2 minutes", "default", "Menu option to set autorefresh rate"));
		len.add(2);
		
		v.add(NSStrings.get("3 minutes", "default", "Menu option to set autorefresh rate"));
		len.add(3);

		v.add(NSStrings.get("5 minutes", "default", "Menu option to set autorefresh rate"));
		len.add(5);
		
		v.add(NSStrings.get("7 minutes", "default", "Menu option to set autorefresh rate"));
		len.add(7);

		v.add(NSStrings.get("10 minutes", "default", "Menu option to set autorefresh rate"));
		len.add(10);
		
		v.add(NSStrings.get("15 minutes", "default", "Menu option to set autorefresh rate"));
		len.add(15);
		
		v.add(NSStrings.get("1 hour", "default", "Menu option to set autorefresh rate"));
		len.add(60);
		
		final JComboBox box = new JComboBox();
				
		for(int i=0; i<v.size(); i++){
			// The toString override makes the combo box show the item's label.
			JCheckBoxMenuItem j = new JCheckBoxMenuItem(v.get(i)){
				private static final long serialVersionUID = -8210480084773939378L;
				public String toString(){
					return(this.getText());
				}
			};
			box.addItem(j);
			j.putClientProperty("length", len.get(i));
			// The matching entry is selected before the listener is attached, so the initial
			// selection is not written back. A stored value that matches no entry, such as 4,
			// leaves the first added item, OFF, selected.
			if(len.get(i).intValue()==preferredRefreshRate){
				box.setSelectedIndex(i);
			}
		}
		box.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.DESELECTED){
				}
				if (e.getStateChange() == ItemEvent.SELECTED){
					JCheckBoxMenuItem j = ((JCheckBoxMenuItem)box.getSelectedItem());
					// The minutes are stored as text; for example, the 15 minutes entry stores
					// "15", which getInt on the same key reads back as 15.
					getPrefs().put("IMFLOWS_refresh_rate", j.getClientProperty("length").toString());
				}
			}

		});
		return(box);
	}
	private JComboBox getTrueFalseComboBox(boolean defaultValue, final String key, String trueString, String falseString){
		final JComboBox box = new JComboBox();
		box.addItem(trueString);
		box.addItem(falseString);
		// Index 0 is always the true label and index 1 the false label; the listener relies on
		// this to map the selected index back to a boolean.
		if(defaultValue){
			box.setSelectedIndex(0);
		}
		else{
			box.setSelectedIndex(1);
		}
		box.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.DESELECTED){
				}
				if (e.getStateChange() == ItemEvent.SELECTED){
					int i = box.getSelectedIndex();
					boolean value = true;
					if(i != 0){
						value = false;
					}
					// Stored as "true" or "false", the text Preferences.getBoolean reads back.
					getPrefs().put(key,Boolean.toString(value));
				}
			}
		});
		return(box);
	}
	private NSPreferences getPrefs(){
		if(m_prefs==null){
			m_prefs = new NSPreferences();
		}
		return(m_prefs);
	}
}
