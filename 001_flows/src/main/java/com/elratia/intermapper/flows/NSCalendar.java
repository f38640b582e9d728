/*
 * Shows a small borderless month grid under a date spinner and writes the clicked day back into
 * the spinner's SpinnerDateModel. The constructor builds a 7x7 label grid (a weekday header row
 * plus six week rows) and a month/year bar with back and forward arrows, then places the dialog
 * just below the spinner. m_calendar is the shared state: it holds the month being shown, the
 * arrows shift it by one month, and focus gain and resetCalendar redraw from it. A day click sets
 * its day and stores the result, then hides and disposes the dialog; losing focus only hides it.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;
import javax.swing.event.MouseInputAdapter;

public class NSCalendar extends JDialog implements FocusListener{
	
	/**
	 * Spinner that supplies the initial and highlighted date and receives the picked date; its
	 * model must be a SpinnerDateModel because the constructor and resetCalendar cast it.
	 */
	private JSpinner parent=null;
	private static final long serialVersionUID = 78L;

	private static final int rows=7;
	private static final int cols=7;
	
	private JPanel m_month_year;
	private JLabel m_month;
	private JLabel m_year;
	private JPanel m_alldays;
	private JLabel m_back;
	private JLabel m_forward;
	/**
	 * Holds the month and year being displayed; the arrows roll it by a month, and a day click
	 * overwrites only its day before it is sent to the spinner.
	 */
	private GregorianCalendar m_calendar;
	/**
	 * Row 0 holds the weekday headers, marked with the "Header" client property; rows 1 to 6 hold
	 * day numbers, which is enough for a 31-day month starting on Saturday.
	 */
	private JLabel[][] m_days;

	private Timer m_timer;

	private Color selectedColor=null;
	
	public NSCalendar(JSpinner spinner, JFrame par){
		super(par,false);
		this.setUndecorated(true);
		selectedColor = new Color(40,130,250);
		addFocusListener(this);
		
		parent=spinner;
		
		m_calendar = new GregorianCalendar();
		m_calendar.setTime(((SpinnerDateModel)spinner.getModel()).getDate());
		

		setLayout(new BorderLayout());
		
		m_days = new JLabel[rows][cols];
		for(int i=0;i<rows;i++){
			for(int j=0;j<cols;j++){
				m_days[i][j]=new JLabel();
				m_days[i][j].setFont(new Font(m_days[i][j].getFont().getName(),Font.PLAIN,8));
				m_days[i][j].setHorizontalAlignment(SwingConstants.CENTER);
				m_days[i][j].setOpaque(true);
				m_days[i][j].setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
				// Each cell gets its own listener; each handler ignores blank cells and header
				// cells, so only day numbers react.
				m_days[i][j].addMouseListener(new MouseInputAdapter() {
					public void mouseClicked(MouseEvent e) {
						if(!(e.getSource() instanceof JLabel))return;
						
						JLabel me = (JLabel)e.getSource();
						if(me.getText().trim().equals(""))return;
						if(me.getClientProperty("Header")!=null)return;
						
						// m_calendar already carries the displayed month and year, so setting only
						// the day gives the full date. For example, after one forward click from
						// March, clicking 5 yields April 5 with the original time of day.
						m_calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(me.getText().trim()));
						if(parent!=null){
							parent.getModel().setValue(m_calendar.getTime());
						}
						
						me.setBackground(selectedColor);
						
						setVisible(false);
						dispose();
					}
					public void mouseEntered(MouseEvent e){
						if(!(e.getSource() instanceof JLabel))return;
						
						JLabel me = (JLabel)e.getSource();
						if(me.getText().trim().equals(""))return;
						if(me.getClientProperty("Header")!=null)return;
						
						// Cells coloured by drawCalendar (today or selected) keep their background
						// and get white text instead; plain white cells turn light gray.
						if(!me.getBackground().equals(Color.WHITE))
							me.setForeground(Color.WHITE);
						else
							me.setBackground(Color.LIGHT_GRAY);
						
					}
					
					public void mouseExited(MouseEvent e){

						if(!(e.getSource() instanceof JLabel))return;
						
						JLabel me = (JLabel)e.getSource();
						if(me.getText().trim().equals(""))return;
						if(me.getClientProperty("Header")!=null)return;
						
						// Restores black text, and turns only the light gray hover colour back to
						// white, so the today and selected colours survive.
						if(!me.getForeground().equals(Color.BLACK))
							me.setForeground(Color.BLACK);
						
						if(!me.getBackground().equals(Color.LIGHT_GRAY))
							return;

						me.setBackground(Color.WHITE);
					}

				});
			}
		}
		
		// getMonthYear must run before getDays, because getDays calls drawCalendar, which writes
		// into m_month and m_year.
		m_month_year = getMonthYear();
		m_alldays = getDays();

		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		p.add(m_month_year,BorderLayout.CENTER);
		add(p,BorderLayout.NORTH);
		add(m_alldays,BorderLayout.CENTER);
		
		setSize(new Dimension(150,150));
		// Puts the dialog flush under the spinner's bottom edge; getLocationOnScreen needs the
		// spinner to be showing.
		setLocation(spinner.getLocationOnScreen().x,spinner.getLocationOnScreen().y+spinner.getHeight());

		getTimer();
		
		
	}
	
	/**
	 * Lazily builds a one-shot 500 ms timer that hides the dialog when it fires; later calls
	 * return the same instance.
	 */
	public Timer getTimer(){
		if(m_timer==null){
			
			m_timer= new Timer(500,new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
			
			m_timer.setRepeats(false);
		}
		
		return m_timer;
	}
	

	public void focusGained(FocusEvent e) {
		// Redraws on each focus gain, so the today and selected highlights follow the spinner's
		// current value.
		drawCalendar(m_calendar.get(Calendar.MONTH),m_calendar.get(Calendar.YEAR));		
	}


	public void focusLost(FocusEvent e) {
		m_timer.start();
		setVisible(false);
	}
	
	/**
	 * Rebuilds m_calendar from the spinner's current date, discarding any month navigation, and
	 * redraws.
	 */
	public void resetCalendar(JSpinner spinner){
		
		m_calendar = new GregorianCalendar();
		m_calendar.setTime(((SpinnerDateModel)spinner.getModel()).getDate());
		
		drawCalendar(m_calendar.get(Calendar.MONTH),m_calendar.get(Calendar.YEAR));		
	}

	private JPanel getMonthYear(){
		JPanel m = new JPanel ();
	
		m.setLayout(new BoxLayout(m,BoxLayout.LINE_AXIS));
		m_back = getBackButton();
		m_forward = getForwardButton();
		m_month = new JLabel(toMonthString(m_calendar.get(Calendar.MONTH)));
		m_year = new JLabel(Integer.toString(m_calendar.get(Calendar.YEAR)));
		
		m.add(Box.createRigidArea(new Dimension(10,10)));
		m.add(m_back);
		m.add(Box.createGlue());
		m.add(m_month);
		m.add(Box.createRigidArea(new Dimension(10,10)));
		m.add(m_year);
		m.add(Box.createGlue());
		m.add(m_forward);
		m.add(Box.createRigidArea(new Dimension(10,10)));
		
		
		return m;
	}
	
	private JLabel getBackButton(){
		JLabel m= new JLabel();
		m.setIcon(new ImageIcon(getClass().getResource("/icons/back.png")));
		m.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e){
				// Calendar.add rolls the year too, so January 2014 minus one month gives December
				// 2013.
				m_calendar.add(Calendar.MONTH,-1);
				drawCalendar(m_calendar.get(Calendar.MONTH),m_calendar.get(Calendar.YEAR));
			}
		});
		return m;
	}
	
	private JLabel getForwardButton(){
		JLabel m= new JLabel();
		m.setIcon(new ImageIcon(getClass().getResource("/icons/forward.png")));
		m.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e){
				m_calendar.add(Calendar.MONTH,1);
				drawCalendar(m_calendar.get(Calendar.MONTH),m_calendar.get(Calendar.YEAR));
			}
		});
		return m;
	}
	
	private JPanel getDays(){
		JPanel m = new JPanel();
		m.setLayout( new GridLayout(rows,cols));
		
		for(int i=0; i< rows; i++){
			for(int j=0; j< cols; j++){
				m.add(m_days[i][j]);
			}
		}
		
		// j runs 1 to 7 to match Calendar.SUNDAY through SATURDAY, so column 0 is Sunday, as
		// drawCalendar assumes.
		for(int j=1; j<=7; j++){
			m_days[0][j-1].setText(toDayStringShort(j));
			m_days[0][j-1].putClientProperty("Header",true);
		}
		
		
		drawCalendar(m_calendar.get(Calendar.MONTH),m_calendar.get(Calendar.YEAR));
		
		return m;
	}
	
	private void drawCalendar(int month,int year){
		
		for(int i=1;i<rows;i++){
			for(int j=0;j<cols;j++){
				m_days[i][j].setText("");
				m_days[i][j].setBackground(Color.WHITE);
				m_days[i][j].setForeground(Color.BLACK);
				
			}
		}
		
		GregorianCalendar today = new GregorianCalendar();
		// A null model value means no day gets the selected colour.
		Date time = (Date) parent.getModel().getValue();
        GregorianCalendar selected = new GregorianCalendar();
		if(time!=null)
			selected.setTime(time);
		
		// Starts from now and overrides the month, year and day to reach the first of the
		// requested month.
		GregorianCalendar g = new GregorianCalendar();
		g.set(Calendar.MONTH,month);
		g.set(Calendar.YEAR,year);
		g.set(Calendar.DAY_OF_MONTH,1);
		
		
		int firstday = g.get(Calendar.DAY_OF_WEEK);
		m_month.setText(toMonthString(g.get(Calendar.MONTH)));
		m_year.setText(Integer.toString(g.get(Calendar.YEAR)));

		
		int i=1,day=1;
		
		firstday--; //DAY_OF_WEEK starts at 1, the columns start at 0
		// Walks every day of the month, moving one column per day and to the next row whenever the
		// column wraps to 0 after the first day. For a 31-day month whose 1st is Saturday, day 1
		// sits at row 1 column 6, wraps happen on days 2, 9, 16, 23 and 30, and the month ends in
		// row 6.
		for(int j=0;j<g.getActualMaximum(Calendar.DAY_OF_MONTH);j++){
			int col = firstday%cols;
			if(j>0 && col==0){
				i++;
			}
			
			m_days[i][col].setText(Integer.toString(day));
			
			if(day==today.get(Calendar.DAY_OF_MONTH) 
					&& month == today.get(Calendar.MONTH) 
						&& year == today.get(Calendar.YEAR) ){
				m_days[i][col].setBackground(new Color(223,212,100));
				m_days[i][col].setForeground(Color.BLACK);
			}
			
			// This check comes after the today test, so when today is also the selected date the
			// selected colour wins.
			if(time!=null && day==selected.get(Calendar.DAY_OF_MONTH) 
					&& month == selected.get(Calendar.MONTH) 
						&& year == selected.get(Calendar.YEAR) ){
				m_days[i][col].setBackground(selectedColor);
				m_days[i][col].setForeground(Color.BLACK);
			}

			firstday++;
			day++;
		}
		
	}	
	
	
	/**
	 * Maps Calendar.MONTH values 0 to 11 to names fetched through NSStrings; any other value
	 * yields "-".
	 */
	private String toMonthString(int month){
		switch(month){
			case 0:
				return NSStrings.get("January", "default", "1st month of the year");
			case 1:
				return NSStrings.get("February", "default", "2nd month of the year");
			case 2:
				return NSStrings.get("March", "default", "3rd month of the year");
			case 3:
				return NSStrings.get("April", "default", "4th month of the year");
			case 4:
				return NSStrings.get("May", "default", "5th month of the year");
			case 5:
				return NSStrings.get("June", "default", "6th month of the year");
			case 6:
				return NSStrings.get("July", "default", "7th month of the year");
			case 7:
				return NSStrings.get("August", "default", "8th month of the year");
			case 8:
				return NSStrings.get("September", "default", "9th month of the year");
			case 9:
				return NSStrings.get("October", "default", "10th month of the year");
			case 10:
				return NSStrings.get("November", "default", "11th month of the year");
			case 11:
				return NSStrings.get("December", "default", "12th month of the year");
			default:
				return "-";
		}
	}

	/**
	 * Maps Calendar.DAY_OF_WEEK values 1 (Sunday) to 7 (Saturday); any other value yields "-".
	 */
	private String toDayStringShort(int day){
		switch(day){
			case 1:
				return NSStrings.get("Sun",  "default", "Short for Sunday");
			case 2:
				return NSStrings.get("Mon",  "default", "Short for Monday");
			case 3:
				return NSStrings.get("Tue",  "default", "Short for Tuesday");
			case 4:
				return NSStrings.get("Wed",  "default", "Short for Wednesday");
			case 5:
				return NSStrings.get("Thu",  "default", "Short for Thursday");
			case 6:
				return NSStrings.get("Fri",  "default", "Short for Friday");
			case 7:
				return NSStrings.get("Sat",  "default", "Short for Saturday");
			default:
				return "-";
		}
	}
}
