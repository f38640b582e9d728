/*
 * A Swing text field that keeps an int value and checks the typed text only when it permanently
 * loses focus. focusGained saves the current text; focusLost parses any changed text, checks the
 * optional inclusive bounds, and either stores the number or shows an error dialog and restores
 * the saved text. The value and the text are set separately by the constructors, so getValue
 * returns the constructor's value until a valid edit or a setValue call.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class IntField extends JTextField implements FocusListener {

	private static final long serialVersionUID = 1L;

	int value = 0;
	int lowerVal = 0;
	boolean hasLower = false;
	int upperVal = 0;
	/**
	 * Every constructor assigns hasUpper, so this initial true never reaches the checks.
	 */
	boolean hasUpper = true;

	public IntField() {

		super("0");
		value = 0;
		hasLower = false;
		hasUpper = false;

		addFocusListener(this);
	}

	public IntField(int value, String text) {

		super(text);
		this.value = value;
		hasLower = false;
		hasUpper = false;

		addFocusListener(this);
	}

	public IntField(int value, int lowerVal, String text) {

		super(text);

		hasLower = true;
		hasUpper = false;

		this.lowerVal = lowerVal;
		this.value = value;

		addFocusListener(this);
	}

	public IntField(int value, int lowerVal, String text, short width) {

		super(text, width);

		hasLower = true;
		hasUpper = false;

		this.lowerVal = lowerVal;
		this.value = value;

		addFocusListener(this);
	}

	public IntField(int value, int lowerVal, short width) {

		super("" + value, width);

		hasLower = true;
		hasUpper = false;

		this.lowerVal = lowerVal;
		this.value = value;

		addFocusListener(this);
	}

	public IntField(int value, int lowerVal, int upperVal, String text) {

		super(text);

		hasLower = true;
		hasUpper = true;

		this.lowerVal = lowerVal;
		this.upperVal = upperVal;

		this.value = value;

		addFocusListener(this);
	}

	public int getValue() {
		return value;
	}

	/**
	 * Changes the text without going through the focus check, so the new value is not
	 * bounds-checked.
	 */
	public void setValue(int v) {
		value = v;
		setText("" + v);
	}

	String oldText = "";

	@Override
	public void focusGained(FocusEvent event) {

		// Temporary focus changes, such as moving to another window, neither save nor check the
		// text.
		if (!event.isTemporary()) {

			oldText = getText();
		}
	}

	@Override
	public void focusLost(FocusEvent event) {

		boolean fail = false;

		if (!event.isTemporary()) {

			String newText = getText();

			// Unchanged text is never re-parsed, even if it is not a valid number.
			if (!newText.equals(oldText)) {

				Integer n = null;

				try {
					// Non-numeric input such as "abc" makes valueOf throw, which counts as a
					// failure.
					n = Integer.valueOf(newText);
				} catch (Exception e) {
					n = null;
				}

				if (n == null) {
					fail = true;
				}

				else if (hasLower && n < lowerVal) {
					fail = true;
				}

				else if (hasUpper && n > upperVal) {
					fail = true;
				}

				if (fail) {
					// The dialog text follows the bounds that exist; no constructor sets an upper
					// bound without a lower one.
					if (hasLower && hasUpper) {
						JOptionPane.showMessageDialog(this,
								MessageFormat.format(
										NSStrings.get("Please enter an integer value between {0} and {1}.", "error",
												""),
										lowerVal, upperVal),
								NSStrings.get("Invalid Value", "error", ""), JOptionPane.ERROR_MESSAGE);
					}

					else if (hasLower) {
						JOptionPane
								.showMessageDialog(
										this, MessageFormat.format(
												NSStrings.get("Please enter an integer value above {0}.", "error", ""),
												lowerVal),
										NSStrings.get("Invalid Value", "error", ""), JOptionPane.ERROR_MESSAGE);
					}

					else {
						JOptionPane.showMessageDialog(this,
								NSStrings.get("Please enter an integer value.", "error", ""),
								NSStrings.get("Invalid Value", "error", ""), JOptionPane.ERROR_MESSAGE);
					}

					// Restoring the text saved on focus gain keeps the text matching the last
					// accepted value.
					setText(oldText);
				}

				else {
					value = n.intValue();
				}
			}
		}
	}
}
