/*
 * Shows an undecorated, non-modal date-picker popup just below a JSpinner whose SpinnerDateModel
 * supplies the starting date. The popup has a month and year header with back and forward labels,
 * and a 7x7 grid of labels: row 0 holds weekday names and rows 1 to 6 hold the days. The field
 * m_calendar holds the month being shown and is shared by the navigation labels, the click handler
 * and drawCalendar, which rebuilds the grid and highlights today and the spinner's current value.
 * Clicking a day writes that date into the spinner model and disposes the dialog, and losing focus
 * hides it. The constructor must build the day labels before getMonthYear and getDays, because
 * getDays draws into both the labels and the month and year text.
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

/**
 * A simple GUI calendar.
 */
public class NSCalendar extends JDialog implements FocusListener
{
    private static final long serialVersionUID= 78L;
    private JPanel m_month_year;
    private JLabel m_month;
    private JLabel m_year;

    private JPanel m_alldays;
    private JLabel m_back;
    private JLabel m_forward;
    private GregorianCalendar m_calendar;
    /**
     * Grid of labels indexed [row][column]; row 0 is the weekday header and column 0 is Sunday,
     * matching Calendar.DAY_OF_WEEK minus one.
     */
    private JLabel[][] m_days;
    /**
     * Spinner that receives the picked date; drawCalendar also reads its value to mark the current
     * selection.
     */
    private JSpinner parent= null;

    private static final int rows= 7;
    private static final int cols= 7;
    /**
     * One-shot timer that hides the dialog half a second after focus is lost; created in the
     * constructor so focusLost can start it.
     */
    private Timer m_timer;
    /**
     * Background of the selected day; the hover handlers treat any background other than white as
     * a marked cell and leave it alone.
     */
    private Color selectedColor= null;

    /**
     * The spinner's model must be a SpinnerDateModel, and the spinner must be showing on screen,
     * because its screen location positions the dialog.
     */
    public NSCalendar(JSpinner spinner, JFrame par)
    {
        super(par, false);
        setUndecorated(true);
        selectedColor= new Color(40, 130, 250);
        addFocusListener(this);

        parent= spinner;
        m_calendar= new GregorianCalendar();
        m_calendar.setTime(((SpinnerDateModel)spinner.getModel()).getDate());

        setLayout(new BorderLayout());

        m_days= new JLabel[rows][cols];
        for (int i= 0; i < rows; i++)
        {
            for (int j= 0; j < cols; j++)
            {
                m_days[i][j]= new JLabel();
                // Every cell, header included, uses an 8-point plain font so seven columns fit
                // into the 150-pixel-wide dialog.
                m_days[i][j].setFont(new Font(m_days[i][j].getFont().getName(), Font.PLAIN, 8));
                m_days[i][j].setHorizontalAlignment(SwingConstants.CENTER);
                m_days[i][j].setOpaque(true);
                m_days[i][j].setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
                m_days[i][j].addMouseListener(new MouseInputAdapter()
                {
                    @Override
                    public void mouseClicked(MouseEvent e)
                    {
                        if (!(e.getSource() instanceof JLabel))
                            return;
                        JLabel me= (JLabel)e.getSource();
                        // Blank cells are padding before the 1st or after the last day of the
                        // month, and drawCalendar clears them to empty text.
                        if (me.getText().trim().equals(""))
                            return;

                        if (me.getClientProperty("Header") != null)
                            return; // don't do anything when I click on the header

                        // m_calendar already holds the displayed month and year, so setting only
                        // the day gives the full picked date.
                        m_calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(me.getText().trim()));
                        if (parent != null)
                            parent.getModel().setValue(m_calendar.getTime()); // set the value
                        me.setBackground(selectedColor);
                        setVisible(false);
                        dispose();
                    }

                    @Override
                    public void mouseEntered(MouseEvent e)
                    {
                        if (!(e.getSource() instanceof JLabel))
                            return;
                        JLabel me= (JLabel)e.getSource();
                        if (me.getText().trim().equals(""))
                            return;

                        if (me.getClientProperty("Header") != null)
                            return; // don't do anything when I move over the header

                        // Cells marked as today or selected keep their colour on hover; only their
                        // text turns white, and mouseExited turns it back to black.
                        if (!me.getBackground().equals(Color.WHITE))
                        { // if I have selected, don't change the appearance
                            me.setForeground(Color.WHITE);
                            return;
                        }
                        me.setBackground(Color.LIGHT_GRAY);
                    }

                    @Override
                    public void mouseExited(MouseEvent e)
                    {
                        if (!(e.getSource() instanceof JLabel))
                            return;
                        JLabel me= (JLabel)e.getSource();
                        if (me.getText().trim().equals(""))
                            return;

                        if (me.getClientProperty("Header") != null)
                            return; // don't do anything when I move out of the header

                        if (!me.getForeground().equals(Color.BLACK))
                        {
                            me.setForeground(Color.BLACK);
                        }
                        // Only the light-grey hover colour is reset to white, so the today and
                        // selected backgrounds survive the mouse leaving.
                        if (!me.getBackground().equals(Color.LIGHT_GRAY))
                            return;
                        me.setBackground(Color.WHITE);
                    }

                });
            }
        }

        m_month_year= getMonthYear();
        m_alldays= getDays();
        JPanel p= new JPanel();
        p.setLayout(new BorderLayout());
        p.add(m_month_year, BorderLayout.CENTER);
        add(p, BorderLayout.NORTH);

        add(m_alldays, BorderLayout.CENTER);

        setSize(new Dimension(150, 150));

        setLocation(spinner.getLocationOnScreen().x, spinner.getLocationOnScreen().y + spinner.getHeight());

        // Creates the timer now; focusLost starts it without checking for null.
        getTimer();
    }

    /**
     * Creates the hide timer on first call and returns the same instance afterwards.
     */
    public Timer getTimer()
    {
        if (m_timer == null)
        {
            m_timer= new Timer(500, new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent arg0)
                {
                    setVisible(false);
                }

            });
            m_timer.setRepeats(false);
        }
        return m_timer;
    }

    /**
     * Redraws whenever the dialog gains focus, so a spinner value changed since the last showing
     * is highlighted again.
     */
    @Override
    public void focusGained(FocusEvent e)
    {
        drawCalendar(m_calendar.get(GregorianCalendar.MONTH), m_calendar.get(GregorianCalendar.YEAR));
    }

    @Override
    public void focusLost(FocusEvent e)
    {
        // The timer hides the dialog once more after 500 ms; setRepeats(false) keeps it from
        // firing again.
        m_timer.start();
        setVisible(false);
    }

    /**
     * Reloads the shown month from the given spinner's date. Highlighting of the selected day
     * still reads the spinner passed to the constructor.
     */
    public void resetCalendar(JSpinner spinner)
    {
        m_calendar= new GregorianCalendar();
        m_calendar.setTime(((SpinnerDateModel)spinner.getModel()).getDate());
        drawCalendar(m_calendar.get(GregorianCalendar.MONTH), m_calendar.get(GregorianCalendar.YEAR));
    }

    /**
     * Builds the header row: the back label, the month name and year centred between glue, and the
     * forward label, padded by 10-pixel rigid areas at both ends.
     */
    private JPanel getMonthYear()
    {
        JPanel m= new JPanel();
        m.setLayout(new BoxLayout(m, BoxLayout.LINE_AXIS));

        m_back= getBackButton();
        m_forward= getForwardButton();
        m_month= new JLabel(toMonthString(m_calendar.get(GregorianCalendar.MONTH)));
        m_year= new JLabel(Integer.toString(m_calendar.get(GregorianCalendar.YEAR)));

        m.add(Box.createRigidArea(new Dimension(10, 10)));
        m.add(m_back);
        m.add(Box.createGlue());
        m.add(m_month);
        m.add(Box.createRigidArea(new Dimension(10, 10)));
        m.add(m_year);
        m.add(Box.createGlue());
        m.add(m_forward);
        m.add(Box.createRigidArea(new Dimension(10, 10)));

        return m;
    }

    private JLabel getBackButton()
    {
        JLabel m= new JLabel();
        ImageIcon icon= NSStrings.getImageIcon(getClass(), "/icons/back.png");
        if (icon != null)
            m.setIcon(icon);

        m.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Calendar.add rolls the year over, so going back from January shows December of
                // the previous year.
                m_calendar.add(GregorianCalendar.MONTH, -1);
                drawCalendar(m_calendar.get(GregorianCalendar.MONTH), m_calendar.get(GregorianCalendar.YEAR));
            }

        });
        return m;
    }

    private JLabel getForwardButton()
    {
        JLabel m= new JLabel();
        ImageIcon icon= NSStrings.getImageIcon(getClass(), "/icons/forward.png");
        if (icon != null)
            m.setIcon(icon);

        m.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                m_calendar.add(GregorianCalendar.MONTH, 1);
                drawCalendar(m_calendar.get(GregorianCalendar.MONTH), m_calendar.get(GregorianCalendar.YEAR));
            }

        });
        return m;
    }

    /**
     * Lays out all 49 labels row by row in a 7x7 GridLayout, labels row 0 with weekday names and
     * marks it with the "Header" client property so the mouse handlers skip it, then draws the
     * current month.
     */
    private JPanel getDays()
    {
        JPanel m= new JPanel();
        m.setLayout(new GridLayout(rows, cols));

        for (int i= 0; i < rows; i++)
            for (int j= 0; j < cols; j++)
                m.add(m_days[i][j]);

        // now fill the header
        for (int j= 1; j <= 7; j++)
        {
            m_days[0][j - 1].setText(toDayStringShort(j));
            m_days[0][j - 1].putClientProperty("Header", true);
        }

        drawCalendar(m_calendar.get(GregorianCalendar.MONTH), m_calendar.get(GregorianCalendar.YEAR));
        return m;
    }

    /**
     * Clears rows 1 to 6, then writes the day numbers 1 to the month's length into the grid,
     * starting in the column of the 1st's weekday and moving to a new row after each Saturday.
     * Example: if the 1st is a Wednesday, DAY_OF_WEEK is 4, so day 1 goes to row 1, column 3, and
     * day 5 wraps to row 2, column 0. A 31-day month starting on Saturday needs all six rows.
     */
    private void drawCalendar(int month, int year)
    {
        for (int i= 1; i < rows; i++)
            for (int j= 0; j < cols; j++)
            {
                m_days[i][j].setText("");
                m_days[i][j].setBackground(Color.WHITE);
                m_days[i][j].setForeground(Color.BLACK);
            }

        GregorianCalendar today= new GregorianCalendar(); // current date
        // The spinner may hold no date; then no cell is marked as selected.
        Date time= (Date)parent.getModel().getValue();
        GregorianCalendar selected= new GregorianCalendar();
        if (time != null)
            selected.setTime(time); // selected date

        // Starts from the current date and overwrites month, year and day, so only the 1st of the
        // requested month matters.
        GregorianCalendar g= new GregorianCalendar();
        g.set(Calendar.MONTH, month);
        g.set(Calendar.YEAR, year);
        g.set(Calendar.DAY_OF_MONTH, 1); // first day of the month
        int firstday= g.get(Calendar.DAY_OF_WEEK);
        m_month.setText(toMonthString(g.get(Calendar.MONTH)));
        m_year.setText(Integer.toString(g.get(Calendar.YEAR)));

        int i= 1;
        int day= 1;
        // Turns DAY_OF_WEEK (Sunday = 1) into a zero-based column, so Sunday lands under the "Sun"
        // header in column 0.
        firstday -= 1;
        for (int j= 0; j < g.getActualMaximum(GregorianCalendar.DAY_OF_MONTH); j++)
        {
            int col= firstday % 7;

            // Column 0 after the first placed day means a new week has begun; this check leaves
            // day 1 on row 1 even when it falls on a Sunday.
            if (j > 0 && col == 0)
            {
                i++;
            }
            m_days[i][col].setText(Integer.toString(day));

            if (day == today.get(Calendar.DAY_OF_MONTH) && month == today.get(Calendar.MONTH) && year == today.get(Calendar.YEAR))
            {
                m_days[i][col].setBackground(new Color(223, 212, 100));
                m_days[i][col].setForeground(Color.BLACK);
            }

            // When today is also the selected day, this branch runs second, so the selected colour
            // wins.
            if (time != null && day == selected.get(Calendar.DAY_OF_MONTH) && month == selected.get(Calendar.MONTH) && year == selected.get(Calendar.YEAR))
            {
                m_days[i][col].setBackground(selectedColor);
                m_days[i][col].setForeground(Color.BLACK);
            }

            firstday++;
            day++;

        }
    }

    /**
     * Maps a zero-based Calendar.MONTH value to its localized name; any value outside 0 to 11
     * gives "-".
     */
    private String toMonthString(int month)
    {
        switch (month)
        {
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
        }
        return "-";
    }

    /**
     * Maps a Calendar.DAY_OF_WEEK value (1 = Sunday to 7 = Saturday) to a short localized name;
     * other values give "-".
     */
    private String toDayStringShort(int day)
    {
        switch (day)
        {
            case 1:
                return NSStrings.get("Sun", "default", "Short for Sunday");
            case 2:
                return NSStrings.get("Mon", "default", "Short for Monday");
            case 3:
                return NSStrings.get("Tue", "default", "Short for Tuesday");
            case 4:
                return NSStrings.get("Wed", "default", "Short for Wednesday");
            case 5:
                return NSStrings.get("Thu", "default", "Short for Thursday");
            case 6:
                return NSStrings.get("Fri", "default", "Short for Friday");
            case 7:
                return NSStrings.get("Sat", "default", "Short for Saturday");
        }
        return "-";
    }

}
