/*
 * A text field for a serial key that checks its text each time it loses permanent focus.
 * focusGained stores the text as it was, and focusLost checks the new text with checkKey. If the
 * check fails, it shows an error dialog and puts the old text back.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class RegKeyField extends JTextField implements FocusListener{
	/**
	 * checkKey uses these length bounds, which are inclusive.
	 */
	public int MINLENGTH = 30;
	public int MAXLENGTH = 45;
	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds the constructor's text only, because editing the field never updates it.
	 */
	String value = null;
	
	public RegKeyField() {
		this.value = "";
		super.addFocusListener(this);
	}
	
	public RegKeyField(String arg0) {
		super(arg0);
		this.value = arg0;
		super.addFocusListener(this);
	}
	
	public RegKeyField(String arg0, int arg1) {
		super(arg0, arg1);
		this.value = arg0;
		super.addFocusListener(this);
	}
	
	String oldVal = null;
	
	/**
	 * Returns true when the index is past the end, so it only reports a dash that is really there.
	 */
	private boolean notDash(String s, int ind) {
		if (s.length() <= ind) return true;
		if (s.charAt(ind) != '-') return true;
		return false;
	}
	
	/**
	 * The key must be exactly 30 characters longer than the index of the first dash, and that dash
	 * must sit at index 4 or later. There must be dashes at offsets 5, 10, 15, 20 and 25 after it,
	 * and only letters, digits or dashes after it. For example, a first dash at index 4 needs a
	 * total length of 34, with groups of four characters. Characters before the first dash are not
	 * checked.
	 */
	public boolean checkKey(String key) {
		// length
		NSStrings.debug("Checking " + key);
		if (key.length() < MINLENGTH || key.length() > MAXLENGTH) {
			NSStrings.debug("LENGTH");
			return false;
		}
		if (!key.contains("-")) {
			NSStrings.debug("NO DASH");
			return false;
		}
		int dash = key.indexOf("-");
		if (dash < 4) {
			NSStrings.debug("FIRST DASH");
			return false;
		}
		
		if (key.length() >= dash+30 && key.length() <= dash+30) {
			if (!notDash(key, dash+5) && !notDash(key, dash+10) && !notDash(key, dash+15) && !notDash(key, dash+20) && !notDash(key, dash+25)) {
				for(int i = dash+1; i < key.length(); i++) {
					char c = key.charAt(i);
					if (!Character.isLetterOrDigit(c) && notDash(key, i)) {
						NSStrings.debug("Character " + c + " at position " + i + " is invalid");
						return false;
					}
				}
			} else {
				NSStrings.debug("DASH SPACING");
				return false;
			}
		} else {
			NSStrings.debug("AFTER DASH");
			return false;
		}
		return true;
	}
	
	
	public String getValue() {
		return this.value;
	}
	

	/**
	 * Temporary focus changes, such as a popup, are ignored so the saved text stays in place.
	 */
	public void focusGained(FocusEvent arg0) {
		if (!arg0.isTemporary()) {
			oldVal = this.getText();
		}
	}

	public void focusLost(FocusEvent arg0) {
		boolean valid = true;
		// An empty field, or text equal to the saved text ignoring case, is left unchecked.
		if (!arg0.isTemporary() && this.getText().length() != 0 && !oldVal.equalsIgnoreCase(this.getText())) {
			this.setText(this.getText().trim());
			valid = this.checkKey(StringRoutines.Sanitize(this.getText()));
			if (!valid) {
				JOptionPane.showMessageDialog(null, NSStrings.get("The serial number you entered is incorrectly formatted.", "error", ""), NSStrings.get("Invalid Flows Serial Number", "error", ""), JOptionPane.ERROR_MESSAGE);
				setText(oldVal);
			}
		}
	}
}
