/*
 * Builds an ISO image from a chosen source folder into a chosen destination folder, then can burn
 * that image to disc. Panel holds the form, and its create listener runs mkiso.createISO on a
 * worker thread. The same listener starts the frame itself as a second thread, whose run copies
 * mkiso.getPercent into the shared bar until it reads 100 or sees the end flag the worker sets.
 * The static link supplies the combo entries, the removal call and the burn call. enableAction
 * recomputes after each field change which of the create and burn buttons may be pressed.
 */
package gui;

import iso.ISOGeneral;
import iso.PowerISO;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import link.SMILink;

public class ISOUI extends JFrame implements Runnable {

    static SMILink link = new SMILink();
    static ISOGeneral mkiso = new PowerISO();
    /**
     * Range 0..100; shared by the panel, which lays it out, and by run, which writes the polled
     * percent into it.
     */
    JProgressBar bar = new JProgressBar(0, 100);

    public ISOUI() {

        setContentPane(new Panel(this));

        setSize(650, 350);

        setMinimumSize(new Dimension(650, 300));

        // Size is set before the location so getWidth and getHeight already give 650 by 350; on a
        // 1920 by 1080 screen the window lands at (635, 365).
        Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((int) (ss.getWidth() / 2 - getWidth() / 2), (int) (ss.getHeight() / 2 - getHeight() / 2));

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Imágenes ISO");

    }

    /**
     * With the null layout set below, every child's position comes from paint, which recomputes
     * all bounds from the current width on each paint.
     */
    static class Panel extends JPanel {

        JComboBox comboDisk = new JComboBox<>();

        JLabel devices = new JLabel("Dispositivos instalados:");

        JLabel srcDirL = new JLabel("Directorio fuente");
        JLabel destDirL = new JLabel("Directorio destino");
        JLabel isoNameL = new JLabel("Nombre de la imagen");
        JLabel isoPathL = new JLabel("Dirección de la imagen");

        JButton refresher = new JButton("Refrescar");
        JButton extractor = new JButton("Extraer");
        JButton create = new JButton("Crear imagen ISO");
        JButton burn = new JButton("Grabar en disco");

        JButton browseSrc = new JButton("Examinar...");
        JButton browseDest = new JButton("Examinar...");
        JButton browseISO = new JButton("Examinar...");

        JTextField inputDir = new JTextField();
        JTextField outputDir = new JTextField();
        JTextField isoName = new JTextField();
        JTextField isoPath = new JTextField();

        JFileChooser openSrc = new JFileChooser(".");
        JFileChooser openDest = new JFileChooser(".");
        JFileChooser openISO = new JFileChooser(".");

        ISOUI frame;

        /**
         * Read when the panel is created and replaced by refresh; combo index i maps to
         * sysInfo[i], so the two are rebuilt together.
         */
        char[] sysInfo = link.getSysInfo(null, null);
        /**
         * Holds the lock status of the first entry, or false when the list is empty, so sysInfo[0]
         * is never read on an empty array.
         */
        boolean logged = sysInfo.length > 0 ? link.getLockStatus(sysInfo[0]) : false;

        public Panel(ISOUI frame) {

            this.frame = frame;

            setLayout(null);

            add(inputDir);
            add(outputDir);
            add(isoName);
            add(isoPath);
            add(isoPathL);
            add(browseISO);
            add(destDirL);
            add(srcDirL);
            add(isoNameL);
            add(browseSrc);
            add(browseDest);
            add(create);
            add(burn);
            // Burn starts disabled; enableAction, called below, turns it on only once isoPath has
            // text.
            burn.setEnabled(false);
            add(frame.bar);

            // The path fields can't be typed into; they are filled by the file choosers, by the
            // create result or by the name key listener.
            isoPath.setEditable(false);

            inputDir.setEditable(false);
            outputDir.setEditable(false);

            frame.bar.setString("Progreso en la creación de la imagen ISO");
            frame.bar.setStringPainted(true);

            // The panel has no size yet, so w is 0 here and the combo starts at x -50; paint moves
            // it to its real position.
            int w = getWidth();

            int tw = 100;
            int th = 20;

            comboDisk.setBounds(w / 2 - tw / 2, 40, tw, th);

            actions();
            enableAction();

            // Fill the device list once the panel is shown
            new Thread() {
                @Override
                public void run() {
                    // Polls every 10 ms until visible, then waits 100 ms more; refresh is handed
                    // to the event thread because it changes Swing components.
                    while (!isVisible()) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    SwingUtilities.invokeLater(Panel.this::refresh);
                }
            }.start();

        }

        private void actions() {
            comboDisk.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {

                    int si = comboDisk.getSelectedIndex();

                    if (si >= 0 && si < sysInfo.length) {

                    }
                }
            });

            browseISO.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The chooser is reconfigured on each click: only .iso files, the all-files
                    // filter removed, one selection.
                    openISO.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    openISO.setFileFilter(new FileNameExtensionFilter("Imagen ISO", "iso"));
                    openISO.setAcceptAllFileFilterUsed(false);
                    openISO.setMultiSelectionEnabled(false);
                    int val = openISO.showOpenDialog(Panel.this);
                    if (val == JFileChooser.APPROVE_OPTION) {
                        if (openISO.getSelectedFile() != null) {
                            isoPath.setText(openISO.getSelectedFile().getAbsolutePath());
                        }
                        // Runs only when the dialog is approved, so cancel leaves the fields and
                        // buttons as they were.
                        enableAction();
                    }
                }
            });

            browseSrc.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Directories only; the chosen path goes into inputDir, whose existence
                    // enableAction then checks.
                    openSrc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    openSrc.setMultiSelectionEnabled(false);
                    int val = openSrc.showOpenDialog(Panel.this);
                    if (val == JFileChooser.APPROVE_OPTION) {
                        if (openSrc.getSelectedFile() != null) {
                            inputDir.setText(openSrc.getSelectedFile().getAbsolutePath());
                        }
                        enableAction();
                    }
                }
            });

            browseDest.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Same as the source chooser, but fills outputDir.
                    openDest.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    openDest.setMultiSelectionEnabled(false);
                    int val = openDest.showOpenDialog(Panel.this);
                    if (val == JFileChooser.APPROVE_OPTION) {
                        if (openDest.getSelectedFile() != null) {
                            outputDir.setText(openDest.getSelectedFile().getAbsolutePath());
                        }
                        enableAction();
                    }
                }
            });

            refresher.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    refresh();
                }
            });

            extractor.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int si = comboDisk.getSelectedIndex();

                    // The index check keeps an empty selection (-1) or a stale index from reaching
                    // sysInfo; refresh then rebuilds the list so indices match again.
                    if (si >= 0 && si < sysInfo.length) {
                        link.doSafeRemove(sysInfo[si]);
                        refresh();
                    }
                }
            });

            create.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // createISO runs off the event thread so the window keeps repainting while the
                    // bar updates. The end flag tells the updater when it has returned.
                    create.setEnabled(false);
                    burn.setEnabled(false);
                    // The end flag is cleared before either thread starts, so the poller can't see
                    // a true left over from an earlier run.
                    mkiso.setEndProccess(false);
                    new Thread() {
                        @Override
                        public void run() {
                            // The fields are read on the worker thread; the returned code picks
                            // the message below.
                            int generateISO = mkiso.createISO(
                                    new File(inputDir.getText()),
                                    new File(outputDir.getText()),
                                    isoName.getText());
                            // Set right after createISO returns, whatever its result, so the
                            // poller stops even if the percent never reaches 100.
                            mkiso.setEndProccess(true);

                            // The result is shown and the buttons are set on the event thread.
                            SwingUtilities.invokeLater(() -> {
                                // A return of 0 counts as success and anything else as failure.
                                if (generateISO == 0) {
                                    // Adds .iso only when it is missing: name backup with
                                    // destination /out gives /out/backup.iso, and name backup.iso
                                    // gives the same path.
                                    isoPath.setText(new File(outputDir.getText(), isoName.getText() + (isoName.getText().endsWith(".iso") ? "" : ".iso")).getAbsolutePath());
                                    JOptionPane.showMessageDialog(Panel.this, "Se ha creado la imagen exitosamente", "Información", JOptionPane.INFORMATION_MESSAGE);
                                } else {
                                    JOptionPane.showMessageDialog(Panel.this, "Ha ocurrido un error en la creación de la imagen", "Error", JOptionPane.ERROR_MESSAGE);

                                }
                                // The bar resets once the dialog closes; burn is enabled after
                                // enableAction, so it ends enabled whatever enableAction decided.
                                frame.bar.setValue(0);
                                enableAction();
                                burn.setEnabled(true);
                            });
                        }
                    }.start();

                    // Progress bar updater
                    new Thread(frame).start();
                }
            });

            burn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    burn.setEnabled(false);
                    create.setEnabled(false);
                    // Burns the image that isoPath shows. The write runs inside this listener, so
                    // the window waits until it returns.
                    boolean writeToCDROM = link.writeToCDROM(isoPath.getText(), true, '\0');

                    if (writeToCDROM) {
                        JOptionPane.showMessageDialog(Panel.this, "Se ha grabado la imagen exitosamente\nPor favor, reinserte el disco para actualizar la información grabada", "Información", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(Panel.this, "La imagen no ha podido ser grabada en el disco", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    // enableAction restores create from the fields, then burn is forced back on.
                    enableAction();
                    burn.setEnabled(true);
                }
            });

            isoName.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    // Only looks for an image that already exists. With destination /out and name
                    // backup it checks /out/backup.iso and, if that file exists, shows it in
                    // isoPath; otherwise isoPath keeps its text. The suffix is appended without a
                    // check, so name backup.iso checks /out/backup.iso.iso.
                    if (!outputDir.getText().isEmpty()) {
                        if (new File(outputDir.getText()).exists()) {
                            File file = new File(outputDir.getText() + File.separator + isoName.getText() + ".iso");
                            if (file.exists()) {
                                isoPath.setText(file.getAbsolutePath());
                            }
                        }
                    }
                    enableAction();
                }

            });
        }

        /**
         * Reloads sysInfo and rebuilds the combo so each char becomes the item at the same index;
         * removeAllItems first keeps old entries from piling up. With no entries the combo and
         * extractor are disabled and enableAction isn't called.
         */
        private void refresh() {
            sysInfo = link.getSysInfo(null, null);
            comboDisk.removeAllItems();
            if (sysInfo.length > 0) {
                comboDisk.setEnabled(true);
                extractor.setEnabled(true);
                for (int i = 0; i < sysInfo.length; i++) {
                    // Concatenating with an empty string makes a one-character string; trim turns
                    // a whitespace char into an empty item.
                    comboDisk.addItem(("" + sysInfo[i]).trim());
                }
                enableAction();
            } else {
                comboDisk.setEnabled(false);
                extractor.setEnabled(false);
            }
        }

        /**
         * Create needs a non-empty name and both folders set and existing on disk. Burn needs only
         * a non-empty isoPath; the file itself isn't checked. The existence checks query the file
         * system on each call.
         */
        private void enableAction() {
            create.setEnabled(!(outputDir.getText().isEmpty()
                    || !new File(outputDir.getText()).exists())
                    && !(inputDir.getText().isEmpty()
                    || !new File(inputDir.getText()).exists())
                    && !(isoName.getText().isEmpty()));
            burn.setEnabled(!isoPath.getText().isEmpty());
        }

        @Override
        public void paint(Graphics g) {

            // Bounds are set before super.paint, so children are drawn at their new place in the
            // same pass. For w = 650: text fields are 350 wide at x 150, labels start at x 25,
            // browse buttons sit at x 510, create at y 140, the bar (550 wide at x 50) at y 180
            // and burn at y 220.
            int w = getWidth();

            int tw = 140;
            int th = 20;

            devices.setBounds(w / 2 - tw / 2, 15, tw, th);

            tw = 100;
            comboDisk.setBounds(w / 2 - tw / 2, 40, tw, th);
            refresher.setBounds(w / 2 - tw / 2, 70, tw, th);
            extractor.setBounds(w / 2 - tw / 2, 100, tw, th);

            tw = w - 300;

            inputDir.setBounds(w / 2 - tw / 2, 20, tw, th);
            outputDir.setBounds(w / 2 - tw / 2, 60, tw, th);
            isoName.setBounds(w / 2 - tw / 2, 100, tw, th);

            tw = 250;

            srcDirL.setBounds(inputDir.getX()-tw/2, inputDir.getY(), tw, th);
            destDirL.setBounds(outputDir.getX()-tw/2, outputDir.getY(), tw, th);
            isoNameL.setBounds(isoName.getX()-tw/2, isoName.getY(), tw, th);

            tw = 100;

            browseSrc.setBounds(inputDir.getX() + inputDir.getWidth() + 10, inputDir.getY(), tw, th);
            browseDest.setBounds(outputDir.getX() + inputDir.getWidth() + 10, outputDir.getY(), tw, th);

            tw = 150;
            create.setBounds(w / 2 - tw / 2, isoName.getY() + isoName.getHeight() + 20, tw, th);

            tw = w - 300;
            // isoPath and its label are placed below burn, whose bounds are set further down, so
            // this uses burn's bounds from the previous paint; on the first paint burn is still at
            // y 0.
            isoPath.setBounds(w / 2 - tw / 2, burn.getY() + burn.getHeight() + 20, tw, th);

            tw = 270;
            isoPathL.setBounds(isoPath.getX()-tw/2, burn.getY() + burn.getHeight() + 20, tw, th);

            tw = 100;
            browseISO.setBounds(isoPath.getX() + isoPath.getWidth() + 10, isoPath.getY(), tw, th);
            
            tw = w - 100;
            frame.bar.setBounds(w / 2 - tw / 2, create.getY() + create.getHeight() + 20, tw, th);

            tw = 150;
            burn.setBounds(w / 2 - tw / 2, frame.bar.getY() + frame.bar.getHeight() + 20, tw, th);

            super.paint(g);

        }
    }

    /**
     * Waits until the frame is visible plus 100 ms, then grows its width and height by one pixel
     * so the content is laid out and repainted at a new size.
     */
    private void startPainting() {
        new Thread() {
            @Override
            public void run() {
                while (!isVisible()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                System.out.println("painting");
                setSize(getWidth() + 1, getHeight() + 1);
                repaint();
            }
        }.start();
    }

    public static void main(String[] args) {
        try {
            // Sets the look and feel by class name; if the class can't be loaded, the exception is
            // printed and the default look and feel stays.
            UIManager.setLookAndFeel("com.jtattoo.plaf.mcwin.McWinLookAndFeel");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ISOUI frame = new ISOUI();
        frame.setVisible(true);
    }

    @Override
    public void run() {
        // Three sleeps give createISO 300 ms before the first read; after that each loop sleeps
        // 100 ms, copies the percent into the bar and repaints.
        waitForMKISO();
        waitForMKISO();
        waitForMKISO();
        while (true) {
            waitForMKISO();
            // The cast truncates, so 99.9 becomes 99. The bar's model limits values to 0..100, so
            // the loop ends once getPercent is at least 100, or once createISO has returned.
            bar.setValue((int) mkiso.getPercent());
            if (bar.getValue() == 100 || mkiso.endProccess()) {
                return;
            }
            repaint();
        }

    }

    /**
     * Sleeps the calling thread for 100 ms.
     */
    private synchronized void waitForMKISO() {
        // synchronized holds the frame's lock during the sleep, so two pollers on the same frame
        // would take turns at each 100 ms wait.
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
