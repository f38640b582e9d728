/*
 * Shows a popup menu just below a small icon button when it is pressed. The menu can come from a
 * constructor or from setPopup, which also sets the button as the menu's invoker. Until a menu is
 * given, pressing the button does nothing. Without an icon argument, the scale icon is loaded
 * instead.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

public class NSDropDownButton extends JButton
{
    final static long serialVersionUID= 1L;
    private JPopupMenu m_popup= null;
    /**
     * Holds this button so the anonymous listener can pass it as the menu's anchor.
     */
    private JButton b= null;

    public NSDropDownButton(JPopupMenu items)
    {
        m_popup= items;
        b= this;
        ImageIcon icon= NSStrings.getImageIcon(getClass(), "/icons/scale.png");
        initialize(icon);
    }

    public NSDropDownButton()
    {
        b= this;
        ImageIcon icon= NSStrings.getImageIcon(getClass(), "/icons/scale.png");
        initialize(icon);
    }

    public NSDropDownButton(JPopupMenu items, ImageIcon icon)
    {
        m_popup= items;
        b= this;
        initialize(icon);
    }

    public NSDropDownButton(ImageIcon icon)
    {
        b= this;
        initialize(icon);
    }

    public void setPopup(JPopupMenu items)
    {
        m_popup= items;
        m_popup.setInvoker(this);
    }

    private void initialize(ImageIcon icon)
    {
        if (icon != null)
            setIcon(icon);
        // The menu's 25-pixel offset in the listener matches this 25-pixel height, so the menu
        // opens at the bottom edge.
        setPreferredSize(new Dimension(25, 25));

        if (m_popup != null)
            m_popup.setInvoker(this);

        addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (m_popup == null)
                    return;
                m_popup.show(b, 0, 25);
            }
        });
    }
}
