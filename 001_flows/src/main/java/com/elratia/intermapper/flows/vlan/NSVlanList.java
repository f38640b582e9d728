package com.elratia.intermapper.flows.vlan;

import com.elratia.intermapper.flows.NSTablePanel;
import com.elratia.intermapper.flows.SessionComm;

import java.awt.Color;
import java.awt.Font;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Panel for the "Most Active VLANs" table. Entries collected by addVlanNumber reach the table
 * model only through setCompleted(true) or replaceVlanList.
 */
public class NSVlanList extends JPanel {

	private static final long serialVersionUID = 1L;
	private NSTablePanel m_VLANTable = null;
	private VlanTableModel m_VLANTableModel = null;
	private Vector<VlanData> m_VLANvector;
	private SessionComm m_sc = null;
	/**
	 * Set true once a session's entries are all in. The next addVlanNumber then starts a fresh
	 * list.
	 */
	public boolean m_completed = false;
	


	public NSVlanList() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		m_VLANTable = new NSTablePanel("Most Active VLANs");
		m_VLANvector = new Vector<VlanData>();

		m_VLANTableModel = new VlanTableModel();
		// setup the model and columns to match the table model
		m_VLANTable.setupModelAndColumns(m_VLANTableModel, null);

		m_VLANTable.getTable().getTableHeader().setBackground(Color.LIGHT_GRAY);

		m_VLANTable.getTable().getTableHeader().setForeground(Color.black);
		m_VLANTable.getTable().getTableHeader().setFont(new Font(m_VLANTable.getFont().getFontName(), Font.BOLD, 10));

		
		m_VLANTable.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		m_VLANTable.getTable().setFont(new Font(m_VLANTable.getFont().getFontName(), Font.PLAIN, 10));
		this.add(m_VLANTable);

		
	}
	
    public int getNum(){
    	return m_VLANvector.size();
    }
    
    public void clearTable(){
    	this.m_VLANvector.clear();
    }
    
    /**
     * The model copies these entries into its own list and re-sorts them, so later changes to
     * new_vector don't show until the next update. The runnable reads the field when it runs on
     * the event thread, not when it is queued.
     */
    public void replaceVlanList(Vector<VlanData> new_vector) {

        m_VLANvector = new_vector;
        Runnable r = new Thread() {
            public void run() {
            	m_VLANTableModel.setData(m_VLANvector);
            	m_VLANTableModel.fireTableDataChanged();
            }
        };
        SwingUtilities.invokeLater(r);
    }
    /*
     * Set completed and update the UI.
     * If we have completely updated the data.
     */
    public void setCompleted(boolean b) { 
        // The runnable rereads m_completed on the event thread, so a setCompleted(false) made
        // before it runs cancels the refresh.
        m_completed = b;
        Runnable r = new Thread() {
            public void run() {
            	//If it is completely finished and we have data.
            	if(m_completed){
                    if(m_VLANvector != null) {
                    	//Update the UI with the data that has been saved.
	                	m_VLANTableModel.setData(m_VLANvector);
                    }
            	}
            }
        };
        SwingUtilities.invokeLater(r);
    }
    
    /*
     * SessionComm generic getter and setter.
     */
	public void setSessionComm(SessionComm sc){
		m_sc = sc;
	}
	public SessionComm getSessionComm(){
		return m_sc;
	}
	

    /*
     * Add a VLAN entry
     */
    public void addVlanNumber(VlanData ex){
    	//If the vector doesnt exist
    	 if(m_VLANvector == null) { 
    		 //Create the vector.
    		 m_VLANvector = new Vector<VlanData>();
         }
    	//If we have made it all the way through a session.
    	if(m_completed) { 
    		// Only the panel's list is cleared. The table keeps showing the previous session's
    		// rows until the next setCompleted(true).
    		m_VLANvector.clear();
    		m_completed = false;
    	}
    	
    	//Add the entry.
    	m_VLANvector.add(ex);
    }
    
    /*
     * Returns the table that holds the VLAN info.
     */
    public JTable getVlanTable() {
        return m_VLANTable.getTable();
    }
    
    /*
     * Returns the VlanData of the selected row, or null if nothing is selected.
     */
    public VlanData getSelectedData() {
    	
        if(m_VLANTable.getTable().getSelectedRow() == -1)  {
            return null;
          }
          return m_VLANTableModel.getDataAt(m_VLANTable.getTable().getSelectedRow());
    }
    
    /**
     * Returns the live list, not a copy.
     */
    public Vector<VlanData> getVlanVector(){
    	return this.m_VLANvector;
    }
}
