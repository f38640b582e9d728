/*
 * Shows the known flow exporters in a Swing table and sends the user's changes back through the
 * session connection held by the registry. Incoming messages call addExporter and the update
 * methods. These change the ExporterTableModel and then schedule a redraw, either with a
 * two-second one-shot timer or with SwingUtilities.invokeLater. A sixty-second timer asks the
 * session for fresh exporter data while the session is running. A model listener turns edits to
 * the enable checkbox or the tag column into session messages, and a right-click menu offers tag
 * editing, deletion and an sFlow settings dialog. shutdown stops both timers and clears the shared
 * references.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.help.NSIntroPanel;
import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class NSExporters extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Table wrapper whose JTable carries the mouse listeners below. It is cleared by shutdown.
	 */
	private NSTablePanel m_exporterTable = null;

	/**
	 * Model shared by the listeners, the timers and every update method. Rows come either from a
	 * top-level exporter or from one of its interfaces.
	 */
	private ExporterTableModel m_ExporterTableModel = null;

	private HostResolver m_resolv = null;

	private JLabel m_title;

	private NSExporterDropDown m_dropdown = null;

	private NSConfigWindow m_config = null;

	/**
	 * Set by setCompleted and read by hasNoExporters(true). It gates the intro window.
	 */
	public boolean m_completed = false;

	/**
	 * Starts true and becomes false once the intro window has been opened, so that window appears
	 * at most once per panel.
	 */
	private boolean m_first_check = true;

	/**
	 * Set to true when refreshExporterList sends its requests, and back to false in setCompleted.
	 */
	public boolean m_refreshing = false;
	/**
	 * Sixty-second poll timer started at the end of initialize.
	 */
	private Timer timer = null;
	private NSRegistry m_reg = null;

	/**
	 * Resolver and registry are stored before initialize, because the model is built from the
	 * resolver and the listeners and timer read m_reg.
	 */
	public NSExporters(HostResolver resolver, NSRegistry reg) {
		m_resolv = resolver;
		m_reg = reg;
		initialize();
	}

	private void initialize() {
		setLayout(new BorderLayout());
		m_title = new JLabel();
		m_title.setText(NSStrings.get("Current Flow Exporters", "default", ""));

		m_exporterTable = new NSTablePanel(NSStrings.get("Current Exporters", "default", ""));

		m_ExporterTableModel = new ExporterTableModel(m_resolv);
		// Turns single-cell model changes into session messages. Whole-table events such as
		// fireTableDataChanged report column -1, and header events report row -1. Both are dropped
		// here, so refreshTable never sends anything back.
		m_ExporterTableModel.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				if (e == null) {
					return;
				}
				if (e.getColumn() < 0 || e.getFirstRow() < 0) {
					return;
				}

				// The Boolean column 0 is the enable checkbox. The row's exporter is read back and
				// its current accepted value is sent, with the interface narrowed to short.
				if (m_ExporterTableModel.getColumnClass(e.getColumn()).equals(Boolean.class) && e.getColumn() == 0) {
					ExporterListData d = m_ExporterTableModel.getExporter(e.getFirstRow());

					m_reg.getSessionComm().sendExporterStatus(d.getExporterId(), d.getVersion(), ((short) d.getInterface()),
							d.getAccepted());

				} else // Column was not the checkmark enabled column
				{
					String columnName = m_ExporterTableModel.getColumnName(e.getColumn());

					if (columnName == null) {
						return;
					}
					// The tag column is found by its localized header name, not by its index.
					if (columnName.equalsIgnoreCase(NSStrings.get("tag", "default", ""))) {
						ExporterListData d = m_ExporterTableModel.getExporter(e.getFirstRow());
						int iface = 0;
						String tag = "";
						// An offset of 0 means the row is the exporter itself, which is sent as
						// interface 0 with the exporter's tag. A larger offset is an interface's
						// order under that exporter. For example, offset 2 sends the interface
						// number and tag of getInterfaceByOrder(2).
						int ifaceOrder = m_ExporterTableModel.getExporterOffset(e.getFirstRow());
						if (ifaceOrder == 0) {
							iface = 0;
							tag = d.getTag();
						} else {
							InterfaceListData ild = d.getInterfaceByOrder(ifaceOrder);
							iface = ild.getInterfaceNumber();
							tag = ild.getTag();
						}
						// The tag is sent with action code 0x2B2B.
						m_reg.getSessionComm().sendSetExporterOptions(d.getType(), d.getExporterId(), d.getVersion(), iface, (short) 0x2B2B, tag);
					}

				}
			}

		});
		// Opens the row menu. Only press and release events whose isPopupTrigger is true open it,
		// because platforms differ on which of the two carries the trigger. A right-button click
		// sets isEvaluating before calling evaluatePopup, so that call only clears the flag and
		// returns.
		m_exporterTable.getTable().addMouseListener(new MouseAdapter() {

			// Exporter under the pointer when the menu was opened. The delete and sFlow actions
			// use this value rather than the selection at the time they run.
			ExporterListData row = null;

			boolean isEvaluating = false;

			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					isEvaluating = true;
					evaluatePopup(e);
					isEvaluating = false;
				}
			}

			public void mousePressed(MouseEvent e) {
				evaluatePopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				evaluatePopup(e);
			}

			private void evaluatePopup(MouseEvent e) {
				if (isEvaluating) {
					isEvaluating = false;
					return;
				}
				if (!e.isPopupTrigger()) {
					isEvaluating = false;
					return;
				}
				isEvaluating = true;
				if (m_exporterTable == null) {
					return;
				}
				if (m_exporterTable.getTable() == null) {
					return;
				}
				// The row under the pointer is selected first, so the menu and the Edit Tag action
				// refer to it. The getSelectedRow check below covers the case where no row is
				// selected.
				int i = m_exporterTable.getTable().rowAtPoint(e.getPoint());
				m_exporterTable.getTable().getSelectionModel().setSelectionInterval(i, i);

				if (m_exporterTable.getTable().getSelectedRow() < 0) {
					return;
				}

				int r = m_exporterTable.getTable().getSelectedRow();
				ExporterTableModel etm = (ExporterTableModel) m_exporterTable.getTable().getModel();
				if (etm == null) {
					return;
				}
				row = etm.getExporter(r);
				int niface = etm.getExporterOffset(r);
				// Interface rows have a positive offset and get no menu. Only top-level exporter
				// rows do.
				if (niface > 0) {
					return;
				}
				JPopupMenu m = new JPopupMenu();
				Action tag = new AbstractAction() {
					private static final long serialVersionUID = 1L;

					public void actionPerformed(ActionEvent e) {
						int r = m_exporterTable.getTable().getSelectedRow();

						if (r > -1) {
							// Column index 4 is fixed here, so it has to remain the tag column.
							// Starting the edit leads to the tag branch of the model listener once
							// the cell changes.
							m_exporterTable.getTable().editCellAt(r, 4);
						}

					}

				};
				JMenuItem mtag = new JMenuItem(tag);
				mtag.setText(NSStrings.get("Edit Tag", "default", ""));
				m.add(mtag);
				Action delete = new AbstractAction() {
					private static final long serialVersionUID = 1L;

					public void actionPerformed(ActionEvent e) {
						int confirm = JOptionPane.showConfirmDialog(m_exporterTable, NSStrings.get("Deleting this exporter cannot be undone. Continue?", "default", ""),
								NSStrings.get("Delete Exporter?", "default", "confirm deletion of exporter"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null);
						// Only a Yes answer goes on. No, Cancel and closing the dialog all return.
						if (confirm == JOptionPane.CANCEL_OPTION || confirm == JOptionPane.NO_OPTION || confirm == JOptionPane.CLOSED_OPTION) {
							return;
						}
						if (m_reg.getSessionComm() == null) {
							return;
						}
						// Deletion is sent as an options message with action code 0x1a1a and an
						// empty tag. No row is removed from the local model here.
						m_reg.getSessionComm().sendSetExporterOptions(row.getType(), row.getExporterId(), row.getVersion(), row.getInterface(), (short) 0x1a1a, "");

					}

				};
				JMenuItem mi = new JMenuItem(delete);
				mi.setText(NSStrings.get("Delete Exporter", "default", ""));
				m.add(mi);

				// The sFlow settings entry is offered only for sFlow exporters whose own interface
				// number is 0.
				if (row != null && row.isSFlow() && row.getInterface() == 0) {
					Action change = new AbstractAction() {
						private static final long serialVersionUID = 1L;

						public void actionPerformed(ActionEvent e) {
							InetAddress dest = row.getDestination();
							if (m_reg == null) {
								return;
							}
							if (m_reg.getConfigWindow() == null) {
								return;
							}
							if (m_reg.getConfigWindow().getConf() == null) {
								return;
							}
							Vector<String> list = m_reg.getConfigWindow().getConf().getIPList();
							if (list == null) {
								return;
							}
							// Preselect the exporter's current destination, if it is among the local addresses
							int index = -1;
							// Addresses are compared as host-address strings, ignoring case. When
							// the destination is null or not listed, index stays -1 and the dialog
							// falls back to the configured server selection.
							if (dest != null) {
								for (int i = 0; i < list.size(); i++) {
									if (list.elementAt(i).equalsIgnoreCase(dest.getHostAddress())) {
										index = i;
										break;
									}
								}
							}
							showSFlowExporterPopup(row.getExporterId(), row.getVersion(), row.getType(), row.getCommString(), index, row.getDesiredRate(), row.getActualRate());
						}

					};
					JMenuItem dest = new JMenuItem(change);
					String text = NSStrings.get("Configure sFlow Exporter", "default", "");
					dest.setText(text);
					m.add(dest);
				}
				// The menu appears at the event's position in the table's coordinates.
				m.show(e.getComponent(), e.getX(), e.getY());
				isEvaluating = false;
			}

		});

		// Builds a tooltip for the exporter row under the pointer. Dragging does nothing.
		m_exporterTable.getTable().addMouseMotionListener(new MouseMotionListener() {

			public void mouseDragged(MouseEvent e) {
			}

			public void mouseMoved(MouseEvent e) {
				try {
					if (m_exporterTable == null) {
						return;
					}
					if (m_exporterTable.getTable() == null) {
						return;
					}
					// The tooltip is cleared first, so every early return below leaves no stale
					// text from a previous row.
					m_exporterTable.getTable().setToolTipText(null);
					int i = m_exporterTable.getTable().rowAtPoint(e.getPoint());
					int j = m_exporterTable.getTable().columnAtPoint(e.getPoint());

					TableColumnModel colMod = m_exporterTable.getTable().getColumnModel();
					if (colMod == null) {
						return;
					}
					TableColumn column = colMod.getColumn(j);
					if (column == null) {
						return;
					}
					String colName = (String) column.getHeaderValue();
					if (colName == null) {
						return;
					}
					// The Enabled, Status and Expand columns show no row tooltip.
					if (colName.equalsIgnoreCase(NSStrings.get("Enabled", "default", ""))) {
						return;
					}
					if (colName.equalsIgnoreCase(NSStrings.get("Status", "default", ""))) {
						return;
					}
					if (colName.equalsIgnoreCase(NSStrings.get("Expand", "default", ""))) {
						return;
					}

					ExporterTableModel etm = (ExporterTableModel) m_exporterTable.getTable().getModel();
					if (etm == null) {
						return;
					}
					ExporterListData data = etm.getExporter(i);
					if (data == null) {
						return;
					}
					// An sFlow tooltip lists the id, the tag, the destination, the community
					// string and the rates. For example, an observed rate of 0 with a desired rate
					// of 512 gives "Requested flow rate: 512 (no flows observed)". A tooltip for
					// any other exporter holds only the id and the tag.
					if (data.isSFlow()) {
						String text = "<html>" + data.getExporterIdString();
						if (!data.getTag().equalsIgnoreCase("")) {
							text += " (" + data.getTag() + ")";
						}

						if (data.getDestination() == null) {
							text += "<br>" + NSStrings.get("Exporter not configured via SNMP", "default", "");
						}
						else {
							text += "<br>Exporting to " + data.getDestination().getHostAddress();

							if (data.getCommString() != null && !data.getCommString().equalsIgnoreCase("")) {
								text += "<br>" + NSStrings.get("Community read/write string: ", "default", "") + data.getCommString();
							}
							else {
								text += "<br>" + NSStrings.get("Community read/write string not set", "default", "");
							}

							if (data.getActualRate() == 0) {
								if (data.getDesiredRate() == 0) {
									text += "<br>" + NSStrings.get("Flow rate information not available", "default", "");
								}
								else {
									text += "<br>" + NSStrings.get("Requested flow rate: ", "default", "") + data.getDesiredRate() + " " + NSStrings.get("(no flows observed)", "default", "");
								}

							}
							else {
								text += "<br>" + NSStrings.get("Requested flow rate: ", "default", "") + data.getDesiredRate() + " " + NSStrings.get("(Observed rate: ", "default", "") + data.getActualRate() + ")";
							}
						}
						text += "</html>";
						m_exporterTable.getTable().setToolTipText(text);
					}
					else {

						if (!data.getTag().equalsIgnoreCase("")) {
							m_exporterTable.getTable().setToolTipText("<html>" + data.getExporterIdString() + " (" + data.getTag() + ")</html>");
						}
						else {
							m_exporterTable.getTable().setToolTipText("<html>" + data.getExporterIdString() + "</html>");
						}

					}
				}
				catch (NullPointerException npe) {
					return;
				}
			}

		});

		m_exporterTable.setupModelAndColumns(m_ExporterTableModel, new Vector<String>());
		m_exporterTable.getTable().getTableHeader().setBackground(Color.LIGHT_GRAY);
		m_exporterTable.getTable().getTableHeader().setForeground(Color.black);
		m_exporterTable.getTable().getTableHeader().setFont(new Font(m_exporterTable.getFont().getFontName(), Font.BOLD, 10));
		m_exporterTable.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		m_exporterTable.getTable().setFont(new Font(m_exporterTable.getFont().getFontName(), Font.PLAIN, 10));

		add(m_exporterTable, BorderLayout.CENTER);
		// Fires every 60000 ms. If the session is missing or no longer running, the timer stops
		// itself, and nothing in this class starts it again.
		timer = new Timer(60000, new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				if (m_reg.getSessionComm() != null && m_reg.getSessionComm().isRunning()) {
					refreshExporterList();
				}
				else {
					timer.stop();
				}
			}

		});
		timer.start();
	}

	/**
	 * Both timers are stopped and their listeners removed before the fields are cleared, so a
	 * queued tick cannot reach the cleared registry or model. Afterwards getNumExporters and
	 * getNumEnabledExporters return 0, getFirstExporter returns null and hasNoExporters(false)
	 * returns true.
	 */
	public void shutdown() {
		if (timer != null) {
			timer.stop();
			ActionListener[] actions = timer.getActionListeners();
			for (int i = 0; actions != null && i < actions.length; i++) {
				timer.removeActionListener(actions[i]);
			}
			timer = null;
		}
		m_reg = null;
		m_resolv = null;
		m_title = null;

		if (updateTimer != null) {
			updateTimer.stop();
			ActionListener[] actions = updateTimer.getActionListeners();
			for (int i = 0; actions != null && i < actions.length; i++) {
				updateTimer.removeActionListener(actions[i]);
			}
		}
		updateTimer = null;
		m_config = null;
		m_dropdown = null;
		m_exporterTable = null;
		m_ExporterTableModel = null;
	}

	/**
	 * Shows a modal OK/Cancel dialog with the exporter address (read only), the community string,
	 * the destination address and the sampling rate. On OK it sends the additional-parameters
	 * message and returns the JOptionPane result. exporter must be non-null, and the registry's
	 * config window and its Configuration must exist.
	 */
	public int showSFlowExporterPopup(InetAddress exporter, int version, int type, String snmpString, int initialIndex, int initialRate, int observedRate) {
		JPanel p = new JPanel();

		Configuration conf = m_reg.getConfigWindow().getConf();

		p.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		p
				.add(
						new JLabel(
								"<html>"
										+ NSStrings
												.get(
														"You can edit the SNMP community string or select a new destination IP address if InterMapper Flows is not receiving flows from the selected exporter.",
														"default", "") + "</html>"), c);

		c.anchor = GridBagConstraints.EAST;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		p.add(new JLabel(NSStrings.get("sFlow Exporter/Switch Address: ", "default", "")), c);

		JTextField sFlowExporter = new JTextField(exporter.getHostAddress(), 15);
		sFlowExporter.setEnabled(false);
		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		p.add(sFlowExporter, c);
		c.gridx = 3;
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;

		c.anchor = GridBagConstraints.EAST;
		p.add(new JLabel(NSStrings.get("SNMP Read/Write Community String: ", "default", "")), c);

		JTextField snmpField = new JTextField(snmpString, 15);
		snmpField.setToolTipText("<html>" + NSStrings.get("Enter the SNMP community string to give InterMapper Flows read/write access to this device.", "default", "") + "</html>");
		c.gridx = 1;
		c.gridy = 2;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		p.add(snmpField, c);
		c.gridx = 3;
		p.add(new NSHelpButton("<html>" + NSStrings.get("The SNMP Read/Write community string acts as a "
				+ "password for access to your SNMP v2-capable device.  " + "InterMapper Flows needs this string to be able to connect to your device "
				+ "and add itself to the list of sFlow recipients.", "help", "") + "</html>", NSStrings.get("Help", "help", "")), c);

		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		p.add(new JLabel(NSStrings.get("sFlow Destination: ", "default", "")), c);

		JComboBox sFlowDest = new JComboBox(conf.getIPList());

		// An index of -1 means the current destination was not found. getServerSelection() is
		// treated as one-based, so a stored selection of 1 picks entry 0.
		if (initialIndex != -1) {
			sFlowDest.setSelectedIndex(initialIndex);
		}
		else {
			sFlowDest.setSelectedIndex(conf.getServerSelection() - 1);
		}

		sFlowDest.setToolTipText("<html>" + NSStrings.get("Select the IP address to which the sFlow collector should export.", "default", "") + "</html>");

		c.gridx = 1;
		c.gridy = 3;
		c.gridwidth = 1;

		c.anchor = GridBagConstraints.WEST;
		p.add(sFlowDest, c);
		c.gridx = 3;
		p.add(new NSHelpButton("<html>" + NSStrings.get("Your server will occasionally have multiple network devices "
				+ "and so multiple IP addresses.  InterMapper Flows makes its "
				+ "best guess as to which IP address should be listed as your "
				+ "sFlow collector, but it may guess wrong.  Please verify and/or "
				+ "correct the chosen IP address to register with your sFlow exporter.", "help", "") + "</html>", NSStrings.get("Help", "help", "")), c);

		String[] rates = { "128", "256", "512", "1024", "2048" };
		JComboBox sFlowRate = new JComboBox(rates);

		// Only the five listed rates are matched. Any other value, including 0, preselects 512
		// (index 2).
		switch (initialRate) {
		case 128:
			sFlowRate.setSelectedIndex(0);
			break;
		case 256:
			sFlowRate.setSelectedIndex(1);
			break;
		case 512:
			sFlowRate.setSelectedIndex(2);
			break;
		case 1024:
			sFlowRate.setSelectedIndex(3);
			break;
		case 2048:
			sFlowRate.setSelectedIndex(4);
			break;
		default:
			sFlowRate.setSelectedIndex(2);
			break;
		}

		// MessageFormat formats the number with the locale's grouping, so 1024 can appear as
		// "1,024".
		sFlowRate.setToolTipText(MessageFormat.format(NSStrings.get("Request a specific flow rate (currently observed at one sFlow message per {0} packets)", "default", ""), observedRate));

		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		p.add(new JLabel("Desired Flow Rate (1 per N packets): "), c);

		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		p.add(sFlowRate, c);
		c.gridx = 3;
		p.add(new NSHelpButton("<html>"
				+ NSStrings.get("You can request your SNMP v2-capable device to export an sFlow update every N packets.  "
						+ "Your exporter may not be able to honor this request, so InterMapper Flows "
						+ "keeps track of the actual update rate as well.", "help", "") + "</html>", NSStrings
				.get("Help", "help", "")), c);

		// With a null parent, the dialog is not tied to this panel's window. The call blocks until
		// the dialog closes.
		int result = JOptionPane.showOptionDialog(null, p, NSStrings.get("Enter sFlow Information", "default", ""), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,
				null, null);

		if (result == JOptionPane.OK_OPTION) {
			String commString = snmpField.getText();
			// The selected item is always one of the five numeric strings in rates, so parseInt
			// gets a plain number.
			int rate = Integer.parseInt((String) sFlowRate.getSelectedItem());
			int index = sFlowDest.getSelectedIndex();
			commString = commString.trim();
			// The combo index is converted to the destination bytes that are sent. When that
			// returns null, no message goes out, although OK is still returned.
			byte[] payload = conf.getServerSelectionByteArray(index);
			if (payload != null) {
				m_reg.getSessionComm().sendSetExporterAdditionalParameters(type, exporter, (short) version, (short) rate, payload, commString);
			}
		}
		return result;
	}

	/**
	 * Asks the session for extended exporter info and for the interface lists. The replies arrive
	 * through addExporter and the update methods. m_refreshing is set even when no session exists.
	 */
	private void refreshExporterList() {
		if (m_reg.getSessionComm() != null) {

			// Send extended info request
			m_reg.getSessionComm().sendExtendedExporterInfoRequest();

			// Send request for exporter interfaces
			m_reg.getSessionComm().sendGetExporterInterfaces();
		}
		m_refreshing = true;
	}

	/**
	 * Size of the model's data vector, or 0 when the model or vector is null. It shares the
	 * instance lock with the other synchronized methods.
	 */
	synchronized public int getNumExporters() {
		if (m_ExporterTableModel == null) {
			return 0;
		}
		Vector v = m_ExporterTableModel.getDataVector();

		if (v == null) {
			return 0;
		}
		return v.size();
	}

	/**
	 * InetAddress.toString gives "hostname/literal" with the hostname part possibly empty, so the
	 * result is not a bare address. It returns null when the model is empty or cleared.
	 */
	public String getFirstExporter() {
		if (m_ExporterTableModel == null) {
			return null;
		}

		Enumeration e = m_ExporterTableModel.getDataElements();
		if (e.hasMoreElements()) {
			ExporterListData eld = (ExporterListData) e.nextElement();
			return eld.getExporterId().toString();
		}

		return null;
	}

	/**
	 * Counts the entries whose accepted flag is set, walking the model's data elements.
	 */
	synchronized public int getNumEnabledExporters() {
		if (m_ExporterTableModel == null) {
			return 0;
		}
		int num = 0;

		Enumeration e = m_ExporterTableModel.getDataElements();
		while (e.hasMoreElements()) {
			ExporterListData eld = (ExporterListData) e.nextElement();
			if (eld.getAccepted()) {
				num++;
			}
		}

		return num;
	}

	public void setDropDown(NSExporterDropDown edd) {
		this.m_dropdown = edd;
	}

	/**
	 * Records the completion flag and queues the table refresh and the follow-up work on the event
	 * thread. If hasNoExporters(true) holds, an intro window opens and the dropdown is left
	 * untouched. Otherwise the dropdown is refilled, unless its popup is showing. m_refreshing is
	 * cleared right away, before the queued work runs.
	 */
	synchronized public void setCompleted(boolean b) {
		final NSExporters exporters = this;
		this.m_completed = b;

		// SwingUtilities.invokeLater calls run on the event thread. The Thread object is used only
		// as a Runnable and is never started.
		Runnable r = new Thread() {
			public void run() {
				refreshTable();
				if (hasNoExporters(true)) {
					m_first_check = false;
					final JFrame frame = new JFrame();

					// Close action passed to the intro panel. It hides and disposes the frame.
					Action a = new AbstractAction() {
						private static final long serialVersionUID = -6292743263243295876L;

						public void actionPerformed(ActionEvent e) {
							frame.setVisible(false);
							frame.dispose();
						}
					};

					NSIntroPanel p = new NSIntroPanel(m_reg, exporters, a);

					frame.add(p);
					frame.pack();
					frame.setVisible(true);

					return;
				}

				if (m_dropdown != null && !m_dropdown.isPopupVisible()) {
					m_dropdown.addItems(m_ExporterTableModel.getDataVector(), m_resolv);
				}
			}
		};
		SwingUtilities.invokeLater(r);
		m_refreshing = false;
	}

	/**
	 * Merges a report into the model. An entry matches on the same id and version, or on the same
	 * id with stored version 16, which then takes the incoming version. A positive iface adds that
	 * interface to the matched entry once, but creates nothing when there is no match, so null is
	 * returned. With iface 0, an unmatched report creates an entry, which also requests details
	 * for sFlow, and a matched report refreshes the last-report time, the totals and the average.
	 */
	synchronized public ExporterListData addExporter(int type, int accept, InetAddress exporter_id, short version, Date first_report, Date last_report, int total_flows, int flowavg,
			int iface, String tag) {
		ExporterListData ex = null;

		Enumeration exen = m_ExporterTableModel.getDataElements();

		while (exen != null && exen.hasMoreElements()) {

			ExporterListData this_ex = (ExporterListData) exen.nextElement();

			if (this_ex.getExporterId().equals(exporter_id) && this_ex.getVersion() == version) {
				ex = this_ex;

				if (iface > 0) {
					if (!this_ex.hasInterface(iface)) {
						this_ex.addInterface(total_flows, flowavg, iface, tag);
					}
				}
				break;
			}
			else if (this_ex.getExporterId().equals(exporter_id) && this_ex.getVersion() == 16) {
				ex = this_ex;
				this_ex.setVersion(version);
				if (iface > 0) {
					if (!this_ex.hasInterface(iface)) {
						this_ex.addInterface(total_flows, flowavg, iface, tag);
					}
				}
				break;
			}
		}
		if (ex == null && iface == 0) {
			ex = new ExporterListData(type, accept, exporter_id, version, first_report, last_report, total_flows, flowavg, iface, tag);
			m_ExporterTableModel.addExporter(ex);
			if (ex.isSFlow()) {
				m_reg.getSessionComm().sendGetExporterDetails(type, exporter_id, version, 0);
			}
		}
		else if (ex != null && iface == 0) {
			ex.setLastReport(last_report);
			ex.setTotalFlows(total_flows);
			ex.setFlowAvg(flowavg);
		}

		// Each call restarts the two-second clock, so a burst of reports produces one table
		// refresh two seconds after the last one.
		startUpdateClock();

		return ex;
	}

	/**
	 * Created on first use by startUpdateClock and cleared by shutdown.
	 */
	Timer updateTimer = null;

	/**
	 * Debounces table redraws with a one-shot 2000 ms timer. A running timer is restarted, which
	 * pushes the refresh back by another two seconds. A stopped timer is started again.
	 */
	synchronized public void startUpdateClock() {
		if (updateTimer == null) {
			updateTimer = new Timer(2000, new AbstractAction() {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					refreshTable();
				}
			});
			updateTimer.setRepeats(false);
			updateTimer.setInitialDelay(2000);

			updateTimer.start();
		}
		else {

			if (updateTimer.isRunning()) {
				updateTimer.restart();
			}
			else {
				updateTimer.start();
			}
		}
	}

	/**
	 * Updates the accepted flag in the model, then refreshes the dropdown, the table and the
	 * config window on the event thread. m_config is used without a check, so registerConfigWindow
	 * must be called before this runs.
	 */
	public void updateExporter(InetAddress exporter_id, short vers, int iface, boolean accept) {
		m_ExporterTableModel.updateExporter(exporter_id, vers, iface, accept);
		Runnable r = new Thread() {
			public void run() {
				if (m_dropdown != null && !m_dropdown.isPopupVisible()) {
					m_dropdown.addItems(m_ExporterTableModel.getDataVector(), m_resolv);
				}
				refreshTable();
				m_config.updateRateEstimate();
				m_config.updateConfigValues(true);
			}
		};
		SwingUtilities.invokeLater(r);
	}

	/**
	 * A null id is ignored. No redraw is scheduled here, so the change appears at the next table
	 * refresh.
	 */
	public void updateExporterCommunityString(InetAddress exporter_id, short version, int iface, String commString) {
		if (exporter_id == null) {
			return;
		}
		m_ExporterTableModel.updateExporterCommunityString(exporter_id, version, iface, commString);

	}

	/**
	 * Updates the destination in the model and schedules the debounced refresh.
	 */
	public void updateExporterDestination(InetAddress exporter_id, short version, int iface, InetAddress dest_id) {
		m_ExporterTableModel.updateExporterDestination(exporter_id, version, iface, dest_id);
		startUpdateClock();
	}

	/**
	 * Applies an action code and tag to the model. The debounce clock is started only when the
	 * dropdown exists and its popup is closed.
	 */
	public void updateExporter(InetAddress exporter_id, short vers, int iface, short action, String tag) {
		m_ExporterTableModel.updateExporter(exporter_id, vers, iface, action, tag);
		Runnable r = new Thread() {
			public void run() {
				refreshTable();
				if (m_dropdown != null && !m_dropdown.isPopupVisible()) {
					m_dropdown.addItems(m_ExporterTableModel.getDataVector(), m_resolv);
					startUpdateClock();
				}
			}
		};
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Keeps the selection across fireTableDataChanged by remembering the selected exporter object
	 * and finding its new row. For example, an exporter selected at row 3 that moves to row 5 ends
	 * up selected at row 5. Any exception ends the refresh without restoring the selection.
	 */
	synchronized public void refreshTable() {
		try {
			JTable table = m_exporterTable.getTable();
			int row = table.getSelectedRow();
			ExporterListData exporter = m_ExporterTableModel.getExporter(row);
			m_ExporterTableModel.fireTableDataChanged();
			int newRow = m_ExporterTableModel.getRowForExporter(exporter);
			if (newRow >= 0) {
				table.setRowSelectionInterval(newRow, newRow);
			}
		}
		catch (Exception e) {
			return;
		}

	}

	public void registerConfigWindow(NSConfigWindow config) {
		m_config = config;
	}

	public ExporterTableModel getTableModel() {
		return m_ExporterTableModel;
	}

	/**
	 * Pairs a display name with an address. toString returns the name, so list and combo
	 * components show it.
	 */
	public class ExporterListItem {
		private final InetAddress m_value;

		private final String m_name;

		private final Vector m_interfaces;

		private JTree m_tree;

		public ExporterListItem(String name, InetAddress value) {
			m_name = name;
			m_value = value;
			m_interfaces = new Vector();
			m_tree = null;
		}

		public void setTree(JTree t) {
			m_tree = t;
		}

		/**
		 * setTree must have been called first, or m_tree is null. Only the tree's row 0 is
		 * checked.
		 */
		public boolean isExpanded() {
			return m_tree.isExpanded(0);
		}

		public InetAddress getValue() {
			return m_value;
		}

		public String toString() {
			return m_name;
		}

		public int getNumInterfaces() {
			return m_interfaces.size();
		}
	}

	/**
	 * A null id is ignored. Otherwise the desired and observed rates are stored and the debounced
	 * refresh is scheduled.
	 */
	public void updateExporterRates(InetAddress exporter_id, short version, int iface, int desiredRate, int observedRate) {
		if (exporter_id == null) {
			return;
		}

		m_ExporterTableModel.updateExporterRates(exporter_id, version, iface, desiredRate, observedRate);
		startUpdateClock();
	}

	/**
	 * With safe set, it returns true only when the intro window has not been shown yet,
	 * setCompleted has run with true, and the model holds an empty vector. A missing model gives
	 * false. Without safe, a missing model or vector counts as empty and returns true.
	 */
	public boolean hasNoExporters(boolean safe) {
		if (safe) {
			return m_first_check && m_completed && m_ExporterTableModel != null && m_ExporterTableModel.getDataVector() != null
					&& m_ExporterTableModel.getDataVector().size() < 1;
		}
		if (m_ExporterTableModel == null) {
			return true;
		}
		if (m_ExporterTableModel.getDataVector() == null) {
			return true;
		}
		return m_ExporterTableModel.getDataVector().size() < 1;
	}
}
