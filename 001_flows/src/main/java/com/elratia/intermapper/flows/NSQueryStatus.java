/*
 * Builds and owns the query window's status widgets: an action button that switches between
 * refresh and cancel, a progress bar, a data-source icon label, message and session-count labels,
 * and a splash. Each setter captures its arguments and posts a Runnable with
 * SwingUtilities.invokeLater, so widget changes happen on the event thread in the order the calls
 * were made. setStatus drives the button: READY attaches the refresh Action and resets progress
 * and the source icon, BUSY attaches the cancel Action, and STARTUP disables the button. The
 * Actions come from addAction and are only attached by a setStatus call made after they were
 * added.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.text.MessageFormat;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Class for main query window status panel.
 *
 * Handles server busy/ready indicator, status bar, and splash screen.
 */

public class NSQueryStatus
{

    /**
     * Starts with the refresh icon; setStatus later swaps its Action, icon and tooltip.
     */
    private JButton m_action = null;
    private JLabel m_read_state = null;

    private JLabel m_message = null;
    private JLabel m_answers = null;

    private JProgressBar m_progress = null;

    /**
     * Holds READY, BUSY or STARTUP. The posted Runnables read it when they run on the event
     * thread.
     */
    private int m_status;

    private Action m_cancelAction = null;
    private Action m_refreshAction = null;

    private NSSplash m_splash = null;

    /**
     * Button states for setStatus. MEM_READ, DISK_READ and DONE below reuse the values 0 to 2 but
     * form a separate set, used only by updateDataFetchStatus.
     */
    public static final int READY = 0;
    public static final int BUSY = 1;
    public static final int STARTUP = 2;

    public static final int MEM_READ = 0;
    public static final int DISK_READ = 1;
    public static final int DONE = 2;


    public NSQueryStatus()
    {
        m_action = new JButton();
        m_action.setAlignmentY(Component.CENTER_ALIGNMENT);
        // Setting minimum, preferred and maximum to the same size keeps the button a fixed 25 by
        // 25 square.
        m_action.setPreferredSize(new Dimension(25, 25));
        m_action.setMaximumSize(new Dimension(25, 25));
        m_action.setMinimumSize(new Dimension(25, 25));
        m_action.setIcon(new ImageIcon(getClass().getResource("/icons/refresh.png")));
        m_action.setToolTipText(NSStrings.get("Refresh", "default", "server status tooltip"));

        m_progress = new JProgressBar();
        // Matching minimum and preferred widths, plus a 100-pixel maximum, hold the bar at 100
        // pixels wide.
        m_progress.setMinimumSize(new Dimension(100, m_progress.getHeight()));
        m_progress.setPreferredSize(new Dimension(100, m_progress.getHeight()));
        m_progress.setMaximumSize(new Dimension(100, 50));
        m_progress.setFont(m_progress.getFont().deriveFont((float) 11.0));

        // Painting the string lets the percentage or the Ready text appear inside the bar.
        m_progress.setStringPainted(true);
        m_splash = new NSSplash();

        // The field starts at READY, but no Action is attached until setStatus is called.
        m_status = READY;

        m_read_state = new JLabel();

        m_message = new JLabel();
        m_message.setFont(new Font("Sans Serif", Font.PLAIN, 11));

        m_answers = new JLabel();
        m_answers.setFont(new Font("Sans Serif", Font.PLAIN, 11));
        m_answers.setToolTipText(NSStrings.get("Number of sessions that matched filter", "default", "server status tooltip"));
    }

    public void addAction(Action _action, String _type)
    {
        // Matches exact lowercase type names; any other name is ignored. A null type throws
        // NullPointerException at equals.
        if (_type.equals("refresh"))
        {
            m_refreshAction = _action;
            return;
        }

        if (_type.equals("cancel"))
        {
            m_cancelAction = _action;
            return;
        }
    }

    public JButton getActionButton()
    {
        return m_action;
    }

    public JProgressBar getProgressBar()
    {
        return m_progress;
    }

    public JLabel getDataFetchIcon()
    {
        return m_read_state;
    }

    public NSSplash getSplash()
    {
        return m_splash;
    }

    public int getStatus()
    {
        return m_status;
    }

    /**
     * The lock only covers writing m_status, because the Runnable reads the field later. Example:
     * READY then BUSY called before the event thread runs means both Runnables see BUSY.
     */
    public synchronized void setStatus(int _status)
    {
        m_status = _status;

        Runnable r = new Thread()
        {
            @Override
            public void run()
            {
                if (m_status == READY)
                {
                    // Re-enables the button, since STARTUP disables it.
                    m_action.setEnabled(true);
                    if (m_refreshAction != null)
                    {
                        // setAction copies the Action's properties onto the button, so the icon
                        // and tooltip are set after it to override them.
                        m_action.setAction(m_refreshAction);
                    }
                    m_action.setIcon(new ImageIcon(getClass().getResource("/icons/refresh.png")));
                    m_action.setToolTipText(NSStrings.get("Refresh", "default", "refresh data from server"));
                    m_progress.setValue(0);
                    m_progress.setString(NSStrings.get("Ready", "default", "server status indicator"));
                    // Posts a second Runnable, which runs after this one and shows the ready icon.
                    updateDataFetchStatus(DONE);
                }

                if (m_status == BUSY)
                {
                    // BUSY does not re-enable the button, so STARTUP followed by BUSY leaves it
                    // disabled.
                    if (m_cancelAction != null)
                    {
                        m_action.setAction(m_cancelAction);
                    }
                    m_action.setIcon(new ImageIcon(getClass().getResource("/icons/stop.png")));
                    m_action.setToolTipText(NSStrings.get("Cancel", "default", "interrupt server command"));
                    // Only the text is reset to 0%. The bar keeps its previous value until
                    // updateProgressBar runs.
                    m_progress.setString("0%");
                }

                if (m_status == STARTUP)
                {
                    // Leaves the current Action and icon in place and only disables the button.
                    m_action.setEnabled(false);
                }

            }
        };

        SwingUtilities.invokeLater(r);

    }

    public synchronized void updateDataFetchStatus(final int _type)
    {

        Runnable r = new Thread()
        {
            @Override
            public void run()
            {
                // Any value other than the three constants leaves the icon unchanged.
                if (_type == MEM_READ)
                {
                    m_read_state.setIcon(new ImageIcon(getClass().getResource("/icons/memory.png")));
                }
                if (_type == DISK_READ)
                {
                    m_read_state.setIcon(new ImageIcon(getClass().getResource("/icons/disk.png")));
                }
                if (_type == DONE)
                {
                    m_read_state.setIcon(new ImageIcon(getClass().getResource("/icons/ready.png")));
                }
            }
        };

        SwingUtilities.invokeLater(r);

    }

    public synchronized void updateProgressBar(final int _value)
    {
        // Values of 100 or more are dropped, so the bar stops at 99%. The reset happens through
        // setStatus(READY), which sets 0 and Ready. Negative values are not filtered.
        if (_value > 99)
        {
            return;
        }

        Runnable r = new Thread()
        {
            @Override
            public void run()
            {
                m_progress.setValue(_value);
                m_progress.setString(_value + "%");
            }
        };

        SwingUtilities.invokeLater(r);
    }

    public JLabel getMessage()
    {
        return m_message;
    }

    public JLabel getAnswer()
    {
        return m_answers;
    }

    public void setRecordsInfo(final long numSessions, final String trafficString)
    {
        Runnable r = new Thread()
        {
            @Override
            public void run()
            {

                // Zero or negative counts blank the label and skip the traffic text.
                if (numSessions < 1)
                {
                    m_answers.setText("");
                    return;
                }
                // getPlural picks the singular or plural pattern from the count. MessageFormat
                // then inserts the count with locale grouping; for example, 1500 becomes "1,500
                // sessions in current view" in a US locale. The traffic string follows after a
                // space.
                String ns = MessageFormat.format(NSStrings.getPlural("{0} session in current view", "{0} sessions in current view", numSessions, "default", ""), numSessions);
                m_answers.setText(ns + " " + trafficString);
            }
        };

        SwingUtilities.invokeLater(r);

    }

    public void setMessage(final String _message)
    {
        Runnable r = new Thread()
        {
            @Override
            public void run()
            {
                m_message.setText(_message);
            }
        };

        SwingUtilities.invokeLater(r);
    }

    /*
     * Cleanup references so the garbage collector can take them
     */

    public void stop()
    {
        // Only drops the splash reference; the other widgets stay held.
        m_splash = null;
    }

}
