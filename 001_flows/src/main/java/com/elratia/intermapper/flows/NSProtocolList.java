/*
 * Shows protocol distribution rows in one table and keeps the vector that feeds it. Callers either
 * add rows one at a time with addProtocolData and then call setCompleted(true), or swap in a whole
 * vector with replaceProtocolData. The table model is handed the vector through setData inside a
 * Runnable posted to the Swing event thread. The m_completed flag links the two phases: once it is
 * set, the next addProtocolData empties the vector first, so a new batch replaces the old rows
 * instead of adding to them.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Color;
import java.awt.Font;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * The Protocol View Window.
 */
public class NSProtocolList extends JPanel
{
    private static final long serialVersionUID = 1L;

    private NSTablePanel m_protocolTable = null;
    private ProtocolDistributionTableModel m_protocolTableModel = null;

    private Vector<ProtocolDistributionData> m_proto_vector;

    private SessionComm m_sc = null;
    private ServicesResolver m_sr = null;

    private JLabel m_title;
    public boolean m_completed = false;


    public NSProtocolList()
    {
        initialize();
    }

    private void initialize()
    {
        // Lays children out left to right, so the table panel added at the end takes the row.
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

        m_title = new JLabel();
        m_title.setText(NSStrings.get("Top Ports & Protocols", "default", "window title"));

        m_protocolTable = new NSTablePanel(NSStrings.get("Most Active Hosts", "default", "table title"));

        m_proto_vector = new Vector<ProtocolDistributionData>();

        m_protocolTableModel = new ProtocolDistributionTableModel();
        m_protocolTable.setupModelAndColumns(m_protocolTableModel, null);
        // Gives the header a bold 12-point font and the cells a plain 10-point font, both using
        // the panel's font name.
        m_protocolTable.getTable().getTableHeader().setBackground(Color.LIGHT_GRAY);
        m_protocolTable.getTable().getTableHeader().setForeground(Color.black);
        m_protocolTable.getTable().getTableHeader().setFont(new Font(m_protocolTable.getFont().getFontName(), Font.BOLD, 12));
        m_protocolTable.getTable().setFont(new Font(m_protocolTable.getFont().getFontName(), Font.PLAIN, 10));
        // AUTO_RESIZE_ALL_COLUMNS spreads any width change over every column, so the columns fill
        // the visible width.
        m_protocolTable.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        add(m_protocolTable);
    }

    /**
     * Counts the entries in the backing vector. These can be ahead of what the table shows until
     * setData runs on the event thread.
     */
    public int getNumHosts()
    {
        return m_proto_vector.size();
    }

    /**
     * Fires no model event; call refresh afterwards so the table repaints.
     */
    public void clearList()
    {
        m_proto_vector.clear();
    }

    public void refresh()
    {
        // Does not call setData, so it only shows new rows if the model was already given the
        // current vector.
        m_protocolTableModel.fireTableDataChanged();
    }

    public void reset()
    {
        m_proto_vector.clear();

        // The anonymous Thread is used only as a Runnable: invokeLater runs its run method on the
        // event thread and never starts it as a thread.
        Runnable r = new Thread()
        {
            @Override
            public void run()
            {
                m_protocolTableModel.setData(m_proto_vector);
                m_protocolTableModel.fireTableDataChanged();
            }
        };

        SwingUtilities.invokeLater(r);
    }

    public void replaceProtocolData(Vector<ProtocolDistributionData> _vector)
    {
        // Keeps the caller's vector itself rather than a copy, so later addProtocolData calls
        // append to it, and a completed flag makes them clear it.
        m_proto_vector = _vector;

        Runnable r = new Thread()
        {
            @Override
            public void run()
            {
                // Reads the field when the Runnable runs, not when it was posted, so two quick
                // replacements both install the newer vector.
                m_protocolTableModel.setData(m_proto_vector);
                m_protocolTableModel.fireTableDataChanged();
            }
        };

        SwingUtilities.invokeLater(r);
    }

    public void setCompleted(boolean value)
    {
        // The flag changes at once; only the model update waits for the event thread.
        m_completed = value;

        if (value)
        {
            // The field can be null after replaceProtocolData(null).
            if (m_proto_vector != null)
            {
                Runnable r = new Thread()
                {
                    @Override
                    public void run()
                    {
                        m_protocolTableModel.setData(m_proto_vector);
                    }
                };

                SwingUtilities.invokeLater(r);
            }
        }
    }

    public void setSessionComm(SessionComm sc)
    {
        m_sc = sc;
    }

    public SessionComm getSessionComm()
    {
        return m_sc;
    }

    public void setServiceResolver(ServicesResolver sr)
    {
        m_sr = sr;
        m_protocolTableModel.setServiceResolver(m_sr);
    }

    public void addProtocolData(ProtocolDistributionData p)
    {
        // Rebuilds the vector if replaceProtocolData stored null.
        if (m_proto_vector == null)
        {
            m_proto_vector = new Vector<ProtocolDistributionData>();
        }

        // Example: after setCompleted(true) with 5 rows, the next call clears them and adds one
        // row, giving 1. It also drops the flag, so further calls add rows normally.
        if (m_completed)
        {
            m_proto_vector.clear();
            m_completed = false;
        }

        m_proto_vector.add(p);
    }

    public JTable getProtoTable()
    {
        return m_protocolTable.getTable();
    }

    public ProtocolDistributionData getSelectedData()
    {
        // getSelectedRow returns -1 when nothing is selected. Otherwise the view row index is
        // passed to getDataAt unchanged.
        if (m_protocolTable.getTable().getSelectedRow() == -1)
        {
            return null;
        }
        return m_protocolTableModel.getDataAt(m_protocolTable.getTable().getSelectedRow());
    }

    public Vector<ProtocolDistributionData> getProtocolVector()
    {
        // Returns the live backing vector, not a copy.
        return m_proto_vector;
    }
}
