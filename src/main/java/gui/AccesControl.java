/*
 * Shows a small window for the devices that SMILink reports, one char of the getSysInfo array per
 * device, and lets the user log in to one with a password, log out of it, or remove it. Panel
 * keeps that array in sysInfo, and the combo box holds one item per char in the same order, so a
 * selected index is used directly as an index into sysInfo. refresh reloads the array and the
 * combo, then enableAction asks SMILink for the lock status of the selection to decide whether
 * login or logout is active. Refresh, extract and a successful login or logout all end in refresh,
 * and paint places every control by hand because the panel has no layout manager.
 */
package gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import link.SMILink;

/**
 * Top-level window whose content pane is a Panel given this frame, so the panel can retitle it and
 * use it as the owner of its dialogs.
 */
public class AccesControl extends JFrame
{
    /**
     * Static, so one SMILink is shared by this frame and the static nested Panel, which uses it in
     * its field initializers and handlers.
     */
    static SMILink link = new SMILink();
    
    public AccesControl()
    {
        setContentPane(new Panel(this));
        setSize(400, 300);
        setMinimumSize(new Dimension(400, 300)); 
        // Centres the 400 by 300 window on the screen: on a 1920 by 1080 screen it is placed at
        // (760, 390).
        Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((int)((ss.getWidth() / 2.0) - (getWidth() / 2)), (int)((ss.getHeight() / 2.0) - (getHeight() / 2)));
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);            
        setTitle("Control de acceso");
    }
    
    /**
     * Holds the controls and the device state; ac is kept so handlers can change the frame title
     * and own the message dialogs.
     */
    static class Panel extends JPanel
    {
        JComboBox comboDisk = new JComboBox();
        JLabel devices = new JLabel("Dispositivos instalados:");
        JLabel passL = new JLabel("Contrasena para ingresar:");
        JButton refresher = new JButton("Refrescar");
        JButton extractor = new JButton("Extraer");
        JButton login = new JButton("Entrar");
        JButton logout = new JButton("Salir");
        JTextField pass = new JTextField();
        AccesControl ac;
        /**
         * Read while the panel is built, before the constructor body runs; one char per device, in
         * the same order as the combo items, and replaced wholesale by refresh.
         */
        char[] sysInfo = link.getSysInfo(null, null);
        /**
         * Lock status of the first device, or false when none is reported; enableAction overwrites
         * it for whichever device is selected.
         */
        boolean logged = sysInfo.length > 0 ? link.getLockStatus(sysInfo[0]) : false;
        
        public Panel(AccesControl ac) 
        {
            this.ac = ac;
            // With no layout manager every child needs explicit bounds, which paint sets again on
            // each repaint.
            setLayout(null);
            add(devices);
            add(comboDisk);
            add(refresher);
            add(extractor);
            add(pass);
            add(passL);
            add(login);
            add(logout);
            
            // A panel that has not been sized yet reports width 0, so this first placement puts
            // the combo at x = -50; paint moves it to the centre once the real width is known.
            int w = getWidth();
            int tw, th;
            tw = 100;
            th = 20;
            comboDisk.setBounds(w / 2 - tw / 2, 40, tw, th);
            actions();
            
            // Wait until the panel is shown before loading the device list
            new Thread()
            {
                public void run()
                {
                    while(!isVisible())
                    {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // refresh changes Swing components, so it is queued on the event dispatch
                    // thread instead of running on this worker thread.
                    SwingUtilities.invokeLater(Panel.this::refresh);
                }
            }.start();
        }
        
        /**
         * Wires the controls once; each handler that needs a device first checks that the combo
         * index lies within sysInfo, since the combo reports -1 while it is empty.
         */
        private void actions()
        {
            comboDisk.addActionListener(new ActionListener()
            {                
                @Override
                public void actionPerformed(ActionEvent e) 
                {
                    // Retitles the frame with the chosen char and updates the login, logout and
                    // password states for it.
                    int si = comboDisk.getSelectedIndex();
                    if (si >= 0 && si < sysInfo.length)
                    {
                        ac.setTitle("Control de acceso a: " + sysInfo[si]);
                        enableAction();
                    }
                }
            });
            
            refresher.addActionListener(new ActionListener()
            {                
                @Override
                public void actionPerformed(ActionEvent e) 
                {
                    refresh();
                }
            });
            
            extractor.addActionListener(new ActionListener()
            {                
                @Override
                public void actionPerformed(ActionEvent e) 
                {
                    int si = comboDisk.getSelectedIndex();
                    if (si >= 0 && si < sysInfo.length)
                    {
                        // Asks SMILink to remove the selected device, then reloads so the list
                        // shows the devices that remain.
                        link.doSafeRemove(sysInfo[si]);
                        refresh();
                    }
                }
            });
            
            login.addActionListener(new ActionListener()
            {                
                @Override
                public void actionPerformed(ActionEvent e) 
                {
                    int si = comboDisk.getSelectedIndex();
                    if (si >= 0 && si < sysInfo.length)
                    {
                        // The typed password is passed as plain text with the selected char; only
                        // a true result confirms and reloads, which through enableAction disables
                        // login and the password field. On false nothing changes but the error
                        // dialog.
                        if (link.login(pass.getText(), sysInfo[si]))
                        {
                            JOptionPane.showMessageDialog(ac, "Ha entrado exitosamente", "Confirmaci?n", JOptionPane.INFORMATION_MESSAGE);
                            refresh();
                        }
                        else
                            JOptionPane.showMessageDialog(ac, "Contrase?a incorrecta", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            
            logout.addActionListener(new ActionListener()
            {                
                @Override
                public void actionPerformed(ActionEvent e) 
                {
                    int si = comboDisk.getSelectedIndex();
                    if (si >= 0 && si < sysInfo.length)
                    {
                        // On success the reload re-enables login and the password field for the
                        // selected device.
                        if (link.logout(sysInfo[si]))
                        {
                            JOptionPane.showMessageDialog(ac, "Ha salido exitosamente", "Confirmaci?n", JOptionPane.INFORMATION_MESSAGE);
                            refresh();
                        }
                        else
                            JOptionPane.showMessageDialog(ac, "No se ha podido salir", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
        }
        
        /**
         * Reloads sysInfo and rebuilds the combo from it. Adding to an emptied combo selects its
         * first item, which is why the title uses sysInfo[0] and enableAction then works on index
         * 0.
         */
        private void refresh()
        {
            sysInfo = link.getSysInfo(null, null);
            comboDisk.removeAllItems();
            if (sysInfo.length > 0)
            {
                comboDisk.setEnabled(true);
                extractor.setEnabled(true);
                for (int i = 0; i < sysInfo.length; i++)
                    comboDisk.addItem((""+sysInfo[i]).trim());
                ac.setTitle("Control de acceso a: " + sysInfo[0]);
                enableAction();
            }
            else
            {
                // With no devices only the combo and the extract button are disabled; login,
                // logout and the password field keep whatever state they had.
                comboDisk.setEnabled(false);
                extractor.setEnabled(false);
            }
        }
        
        /**
         * Asks SMILink for the selected device's lock status on every call; true leaves logout as
         * the only usable action, false enables login and the password field.
         */
        private void enableAction()
        {
            int si = comboDisk.getSelectedIndex();
            if (si >= 0 && si < sysInfo.length)
            {
                logged = link.getLockStatus(sysInfo[si]);
                login.setEnabled(!logged);
                logout.setEnabled(logged);
                pass.setEnabled(!logged);
            }
        }

        /**
         * Recomputes all bounds from the current size before painting, so the layout follows
         * resizes. Upper controls are centred at fixed y; lower ones are anchored to the bottom:
         * at height 300 the password label is at y 170, the field at 190, login at 230 and logout
         * at 260.
         */
        public void paint(Graphics g)
        {
            int w = getWidth();
            int h = getHeight();
            int tw, th;
            tw = 140;
            th = 20;
            devices.setBounds(w / 2 - tw / 2, 15, tw, th);
            tw = 100;
            comboDisk.setBounds(w / 2 - tw / 2, 40, tw, th);
            refresher.setBounds(w / 2 - tw / 2, 70, tw, th);
            extractor.setBounds(w / 2 - tw / 2, 100, tw, th);
            
            tw = 150;
            passL.setBounds(w / 2 - tw / 2, h - 130, tw, th);
            tw = 200;
            pass.setBounds(w / 2 - tw / 2, h - 110, tw, th);
            tw = 100;
            login.setBounds(w / 2 - tw / 2, h - 70, tw, th);
            logout.setBounds(w / 2 - tw / 2, h - 40, tw, th);
            
            // Called after the setBounds calls so the children are painted at their new positions.
            super.paint(g);
        }
    }
    
    private void startPainting()
    {
        new Thread()
        {
            public void run()
            {
                while(!isVisible())
                {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                System.out.println("painting");
                setSize(getWidth()+1, getHeight()+1);
                repaint();
            }
        }.start();
    }
    
    /**
     * A failure to load the JTattoo look and feel is only printed, and the window opens with the
     * look and feel already in place.
     */
    public static void main(String[] args)
    {
        try {
            UIManager.setLookAndFeel("com.jtattoo.plaf.mcwin.McWinLookAndFeel");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        AccesControl ac = new AccesControl();
        ac.setVisible(true);
    }
}
