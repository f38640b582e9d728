/*
 * Provides a console panel: a read-only, word-wrapped text area inside a scroll pane whose
 * viewport paints a white background with a logo badge. Text is appended on the Swing event
 * thread, either with a timestamp through addMsg or as is through logMsg. The boolean constructor
 * also hooks a handler into the package logger, so log records from it and from loggers below it
 * in that name hierarchy reach the text area. The handler is attached while the panel is
 * displayable and detached while it is not.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class NSConsole extends JPanel
{
    private static final long serialVersionUID= 1L;
    private JTextArea m_textArea;
    private JScrollPane m_scroll;
    private Logger m_logger;
    private StreamHandler m_handler;

    public NSConsole()
    {
        initialize();
    }

    /**
     * The argument is not read; choosing this constructor is enough to turn on log capture.
     */
    public NSConsole(boolean isLogger)
    {
        initialize();
        m_logger= Logger.getLogger("com.elratia.intermapper.flows"); // ALL logging messages starting with com.elratia.intermapper.flows

        // Level.ALL lets records of every level from this logger and its descendants reach the
        // handler.
        m_logger.setLevel(Level.ALL);

        m_handler= new StreamHandler()
        {
            @Override
            public void publish(LogRecord record)
            {
                if (record == null)
                    return;
                // Shows the raw record message, so message parameters are not substituted and
                // level and time are not added.
                logMsg(record.getMessage()); // add a message to the console
            }

        };
        m_logger.addHandler(m_handler);
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        if (m_handler != null)
        {
            // Removing before adding keeps a single registration when the panel is added to a
            // container more than once.
            m_logger.removeHandler(m_handler);
            m_logger.addHandler(m_handler);
        }
    }

    @Override
    public void removeNotify()
    {
        super.removeNotify();
        if (m_handler != null)
            m_logger.removeHandler(m_handler);
    }

    private void initialize()
    {
        setSize(300, 200);
        setLayout(new BorderLayout());

        m_textArea= new JTextArea();
        m_textArea.setLineWrap(true);
        m_textArea.setEditable(false);
        m_textArea.setWrapStyleWord(true);

        m_textArea.setText("\n\n" + NSStrings.get("InterMapper Flows Console", "default", "") + "\n");
        m_textArea.setText(m_textArea.getText() + "Copyright (c)Example Software, LLC and its group of companies.\n");

        NSScrollPaneWatermark watermark= new NSScrollPaneWatermark();
        // A failure while setting the badge is swallowed, so the console is still built without
        // it.
        try
        {
            watermark.setBackground(Color.WHITE);
            URL imgurl= getClass().getResource("/icons/logos/flows_small.png");
            if (imgurl != null)
                watermark.setForegroundBadge(imgurl);
        }
        catch (IOException e)
        {
        }

        watermark.setView(m_textArea);

        m_scroll= new JScrollPane();
        m_scroll.setViewport(watermark);

        add(m_scroll, BorderLayout.CENTER);

    }

    /**
     * Returns null when the panel was built with the no-argument constructor.
     */
    public Logger getLogger()
    {
        return m_logger;
    }

    public void addMsg(String msg)
    {
        // Prefixes each line with "[dd.MM.yy H:mm:ss] " using the time when the Runnable runs on
        // the event thread.
        final SimpleDateFormat sdf= new SimpleDateFormat("dd.MM.yy H:mm:ss");
        // The Thread object serves only as a Runnable; invokeLater runs its run method on the
        // event thread and never starts the thread.
        Runnable r= new Thread()
        {
            @Override
            public void run()
            {
                m_textArea.setText(m_textArea.getText() + "[" + sdf.format(new Date()) + "] " + msg + "\n");
            }
        };
        SwingUtilities.invokeLater(r);
    }

    /**
     * Appends the text with only a trailing newline, queued on the event thread in call order.
     */
    public void logMsg(final String msg)
    {
        Runnable r= new Thread()
        {
            @Override
            public void run()
            {
                m_textArea.setText(m_textArea.getText() + msg + "\n");
            }
        };
        SwingUtilities.invokeLater(r);
    }
}
