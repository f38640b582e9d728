package com.elratia.intermapper.flows;

/**
 * One table column: its title, English title, default width, alignment, tooltip description and
 * preferences key. The width the user last gave the column, saved by NSTableHeaderRenderer under
 * "<key>/width", wins over the default.
 */
public class ColumnData {
	public String m_title;
	public int m_width;
	public int m_alignment;
	public String m_description;
	public String m_key;
	public String m_englishTitle;

	public ColumnData(String title, int width, int alignment, String description, String key, String englishTitle) {
		m_title = title;
		m_width = width;
		m_alignment = alignment;
		m_description = description;
		m_key = key;
		m_englishTitle = englishTitle;
	}

	public int getWidth() {
		if (m_key == null) {
			return m_width;
		}
		return new NSPreferences().getInt(m_key + "/width", m_width);
	}
}
