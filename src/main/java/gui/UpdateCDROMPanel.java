/*
 * Swing panel that rewrites a CD-ROM from a chosen source directory, optionally saving the burned
 * image and a backup image of the disc into chosen folders. The user picks a drive letter listed
 * by SMILink in the combo, and updateCD passes that letter, the validated paths and the link to
 * iso.updateCDROM on a worker thread. A second thread runs this panel's run(), polling the same
 * iso object for percent, message and end, and copies them into the progress bar. The updating
 * flag, cdLetter and the two checkboxes are state shared across these threads, and enableAction
 * recomputes from them which controls are usable.
 */
package gui;

import iso.ISOGeneral;
import iso.PowerISO;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import link.SMILink;

public class UpdateCDROMPanel extends JNIPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * These panels use a null layout, so their children get their positions and sizes only from
     * updateBounds.
     */
    JPanel inputDirP = new JPanel(null);
    JPanel inputISOP = new JPanel(null);
    JPanel backupISOP = new JPanel(null);

    /**
     * new File("") resolves to the working directory, so each path field starts with its absolute
     * path; the fields are made read-only, so only the browse dialogs change them.
     */
    JTextField inputDirT = new JTextField(new File("").getAbsolutePath());
    JTextField inputISOT = new JTextField(new File("").getAbsolutePath());
    JTextField backupISOT = new JTextField(new File("").getAbsolutePath());
    JTextField backupISONameT = new JTextField();
    JTextField inputISONameT = new JTextField();
    JLabel inputISONameL = new JLabel("Nombre de la imagen:");
    JLabel backupISONameL = new JLabel("Nombre de la imagen:");
    JLabel cdLetterL = new JLabel("Letra del CD:");

    JButton browseInputDir = new JButton("Examinar...");
    JButton browseInputISO = new JButton("Examinar...");
    JButton browseBackupISO = new JButton("Examinar...");
    JButton refreshCD = new JButton("Refrescar");
    JButton updateCD = new JButton("Actualizar CD-ROM");

    /**
     * createISOCB enables the saved-image group and backupISOCB the backup group; both start
     * unselected.
     */
    JCheckBox createISOCB = new JCheckBox("Guardar ISO a grabar en CD-ROm");
    JCheckBox backupISOCB = new JCheckBox("Crear ISO del CD-ROM");

    JComboBox combo = new JComboBox();
    JProgressBar bar = new JProgressBar(0, 100);

    /**
     * link supplies the drive letters for the combo and is also passed to updateCDROM.
     */
    SMILink link = new SMILink();
    /**
     * iso performs the update and is also the source of the progress that run() polls.
     */
    ISOGeneral iso = new PowerISO();

    /**
     * Stays 0 until the combo listener stores a selected letter; it is passed unchanged to
     * updateCDROM.
     */
    private char cdLetter = 0;
    /**
     * True from a click on updateCD until its update has ended, so only one update runs at a time.
     */
    private volatile boolean updating = false;

    public UpdateCDROMPanel(boolean run, boolean start)
    {
        super(run, start);
        add(inputDirP);
        add(inputISOP);
        add(backupISOP);

        inputDirP.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Directorio origen:", TitledBorder.CENTER, TitledBorder.TOP));
        inputISOP.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Guardar imagen a grabar en CD-ROM", TitledBorder.CENTER, TitledBorder.TOP));
        backupISOP.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Imagen de resguardo:", TitledBorder.CENTER, TitledBorder.TOP));

        inputDirP.add(browseInputDir);
        inputDirP.add(inputDirT);

        inputISOP.add(inputISOT);
        inputISOP.add(browseInputISO);
        inputISOP.add(createISOCB);
        inputISOP.add(inputISONameL);
        inputISOP.add(inputISONameT);

        backupISOP.add(backupISOT);
        backupISOP.add(backupISOCB);
        backupISOP.add(browseBackupISO);
        backupISOP.add(backupISONameL);
        backupISOP.add(backupISONameT);

        add(refreshCD);
        add(combo);
        add(cdLetterL);
        add(updateCD);
        add(bar);

        // The bar shows this text while idle, and run() restores it when an update ends.
        bar.setString("Progreso");
        bar.setStringPainted(true);

        createISOCB.setSelected(false);
        backupISOCB.setSelected(false);

        inputDirT.setEditable(false);
        inputISOT.setEditable(false);
        backupISOT.setEditable(false);
        // actions() must run before refresh(). When refresh() adds the first letter, the combo
        // selects it and fires the listener that stores it in cdLetter. Without the listener,
        // cdLetter would stay 0 until the user picked a letter.
        actions();
        // Sets the initial enabled states, so the combo and update button start disabled even if
        // refresh finds no letter.
        enableAction();
        refresh();
    }

    /**
     * Registers every listener; each checkbox change and combo change reruns enableAction so the
     * enabled states follow the current choices.
     */
    @Override
    protected void actions()
    {
        createISOCB.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                enableAction();
            }
        });
        backupISOCB.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                enableAction();
            }
        });
        // Keeps cdLetter in step with the combo, which is the only place a letter enters the
        // update.
        combo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The selection is null while the combo is being emptied
                Object selected = combo.getSelectedItem();
                if (selected != null)
                    cdLetter = (Character) selected;
                enableAction();
            }
        });
        refreshCD.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                refresh();
            }
        });
        // The three browse handlers share one shape: pick a single directory, starting from the
        // field's current path when it exists, else from ".". The choice is accepted only if it
        // exists, is a directory and lists at least one entry; an empty or unlistable directory
        // (listFiles null) shows an error and keeps the old text.
        browseInputDir.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                JFileChooser opener = new JFileChooser(".");

                opener.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                opener.setMultiSelectionEnabled(false);
                opener.setAcceptAllFileFilterUsed(false);

                File dir = new File(inputDirT.getText());
                if (dir.exists())
                    opener.setCurrentDirectory(dir);

                int result = opener.showOpenDialog(UpdateCDROMPanel.this);
                if (result == JFileChooser.APPROVE_OPTION)
                {
                    if (opener.getSelectedFile() != null)
                    {
                        if (opener.getSelectedFile().exists() && opener.getSelectedFile().isDirectory())
                        {
                            File[] list = opener.getSelectedFile().listFiles();
                            if (list == null || list.length == 0)
                                JOptionPane.showMessageDialog(UpdateCDROMPanel.this, "El directorio está vacío", "Error", JOptionPane.ERROR_MESSAGE);
                            else
                                inputDirT.setText(opener.getSelectedFile().getAbsolutePath());
                        }
                    }
                }
            }
        });
        browseBackupISO.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                JFileChooser opener = new JFileChooser(".");

                opener.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                opener.setMultiSelectionEnabled(false);
                opener.setAcceptAllFileFilterUsed(false);

                File dir = new File(backupISOT.getText());
                if (dir.exists())
                    opener.setCurrentDirectory(dir);

                int result = opener.showOpenDialog(UpdateCDROMPanel.this);
                if (result == JFileChooser.APPROVE_OPTION)
                {
                    if (opener.getSelectedFile() != null)
                    {
                        if (opener.getSelectedFile().exists() && opener.getSelectedFile().isDirectory())
                        {
                            File[] list = opener.getSelectedFile().listFiles();
                            if (list == null || list.length == 0)
                                JOptionPane.showMessageDialog(UpdateCDROMPanel.this, "El directorio está vacío", "Error", JOptionPane.ERROR_MESSAGE);
                            else
                                backupISOT.setText(opener.getSelectedFile().getAbsolutePath());
                        }
                    }
                }
            }
        });
        browseInputISO.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                JFileChooser opener = new JFileChooser(".");

                opener.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                opener.setMultiSelectionEnabled(false);
                opener.setAcceptAllFileFilterUsed(false);

                File dir = new File(inputISOT.getText());
                if (dir.exists())
                    opener.setCurrentDirectory(dir);

                int result = opener.showOpenDialog(UpdateCDROMPanel.this);
                if (result == JFileChooser.APPROVE_OPTION)
                {
                    if (opener.getSelectedFile() != null)
                    {
                        if (opener.getSelectedFile().exists() && opener.getSelectedFile().isDirectory())
                        {
                            File[] list = opener.getSelectedFile().listFiles();
                            if (list == null || list.length == 0)
                                JOptionPane.showMessageDialog(UpdateCDROMPanel.this, "El directorio está vacío", "Error", JOptionPane.ERROR_MESSAGE);
                            else
                                inputISOT.setText(opener.getSelectedFile().getAbsolutePath());
                        }
                    }
                }
            }
        });
        // Sets updating and disables the button on the event thread before any thread starts, so a
        // second click cannot begin another update while this one runs.
        updateCD.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                updating = true;
                enableAction();
                new Thread() {
                    @Override
                    public void run()
                    {
                        // validateDir returns null for a missing, non-directory or empty source;
                        // the update is then skipped completely and only its error dialog is
                        // shown.
                        String dir = validateDir(inputDirT.getText());
                        if (dir != null)
                        {
                            String isoName = null;
                            // The saved-image path is built only when the box is checked, its
                            // folder validates and the name is non-empty; otherwise it stays null
                            // and the update still runs without saving. Example: folder C:\out and
                            // name disc give C:\out\disc.iso, disc.iso is kept as is, and since
                            // endsWith is case-sensitive disc.ISO becomes disc.ISO.iso.
                            if (createISOCB.isSelected())
                            {
                                isoName = inputISONameT.getText();
                                String isoDir = validateDir(inputISOT.getText());
                                if (isoDir != null && !isoName.isEmpty())
                                {
                                    isoName = isoDir + File.separator + isoName;
                                    if (!isoName.endsWith(".iso"))
                                        isoName += ".iso";
                                }
                                else
                                    isoName = null;
                            }
                            // Same rules as the saved image: a null backupName means no backup
                            // image is requested.
                            String backupName = null;
                            if (backupISOCB.isSelected())
                            {
                                backupName = backupISONameT.getText();
                                String backupDir = validateDir(backupISOT.getText());
                                if (backupDir != null && !backupName.isEmpty())
                                {
                                    backupName = backupDir + File.separator + backupName;
                                    if (!backupName.endsWith(".iso"))
                                        backupName += ".iso";
                                }
                                else
                                    backupName = null;
                            }
                            // Blocks this worker thread until the update ends; the boolean result
                            // picks the success or error dialog below.
                            boolean updated = iso.updateCDROM(cdLetter, dir, isoName, backupName, link);
                            // The result is shown on the event thread, and this thread waits until it is closed.
                            try
                            {
                                SwingUtilities.invokeAndWait(() -> {
                                    if (updated)
                                        JOptionPane.showMessageDialog(UpdateCDROMPanel.this, "Se ha actualizado el CD-ROM exitosamente", "Actualización completada", JOptionPane.INFORMATION_MESSAGE);
                                    else
                                        JOptionPane.showMessageDialog(UpdateCDROMPanel.this, "No se ha actualizado el CD-ROM", "Error", JOptionPane.ERROR_MESSAGE);
                                });
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        // Reached on every path, including an invalid source, so the button is
                        // enabled again; enableAction is posted to the event thread because it
                        // changes Swing components.
                        updating = false;
                        SwingUtilities.invokeLater(UpdateCDROMPanel.this::enableAction);
                    }
                }.start();
                // The poller runs this panel's run() at the same time as the worker, reading
                // progress from the shared iso object.
                new Thread(UpdateCDROMPanel.this).start();
            }
        });
    }

    /**
     * Replaces the combo contents with the letters from link; a null array leaves the combo empty.
     * Enabled states are updated through the combo listener, which ignores the null selection
     * while the items are removed.
     */
    protected void refresh()
    {
        char[] letter = link.getCDROMLetter();
        combo.removeAllItems();
        if (letter != null)
            for (int i = 0; i < letter.length; i++)
                combo.addItem(letter[i]);
    }

    @Override
    protected void enableAction()
    {
        // Each group's path field, name field and browse button follow its checkbox, so unchecked
        // groups cannot be edited.
        inputISOT.setEnabled(createISOCB.isSelected());
        inputISONameT.setEnabled(createISOCB.isSelected());
        browseInputISO.setEnabled(createISOCB.isSelected());

        backupISOT.setEnabled(backupISOCB.isSelected());
        backupISONameT.setEnabled(backupISOCB.isSelected());
        browseBackupISO.setEnabled(backupISOCB.isSelected());

        combo.setEnabled(combo.getItemCount() > 0);
        // The update is only possible while none is running and at least one CD-ROM letter is
        // listed.
        updateCD.setEnabled(!updating && combo.getItemCount() > 0);
    }

    /**
     * Sets the minimum size, size and title, then hands over to the superclass init.
     */
    @Override
    protected void init()
    {
        setMinimumSize(new Dimension(400, 400));
        title = "Actualizar CD-ROM";
        setSize(500, 450);
        super.init();
    }

    @Override
    protected void updateBounds()
    {
        // Manual layout, recomputed from the current width. Example at width 500: halfWidth 250,
        // so the 100-pixel combo sits at x 200, its label at 120 and the refresh button at 310.
        int halfWidth = getWidth() / 2;

        int otherWidth = getWidth() - 20;

        combo.setBounds(halfWidth - 50, 20, 100, 20);
        cdLetterL.setBounds(combo.getX() - 80, 20, 80, 20);
        refreshCD.setBounds(combo.getX() + combo.getWidth() + 10, 20, 100, 20);

        // The group panels are width minus 20 wide (480 at width 500) and centred at x 10, stacked
        // with 10-pixel gaps: y 60 (height 60), 130 and 240 (height 100 each).
        inputDirP.setBounds(halfWidth - otherWidth / 2, 20 + 40, otherWidth, 60);
        inputISOP.setBounds(halfWidth - otherWidth / 2, inputDirP.getY() + inputDirP.getHeight() + 10, otherWidth, 100);
        backupISOP.setBounds(halfWidth - otherWidth / 2, inputISOP.getY() + inputISOP.getHeight() + 10, otherWidth, 100);

        // Child bounds from here on are relative to their group panel; path fields are width minus
        // 180 wide (320 at width 500), leaving room for a 100-pixel button at x 350.
        otherWidth = getWidth() - 180;

        inputDirT.setBounds(20, 20, otherWidth, 20);
        browseInputDir.setBounds(inputDirT.getX() + inputDirT.getWidth() + 10, inputDirT.getY(), 100, 20);

        otherWidth = 250;
        createISOCB.setBounds(halfWidth - otherWidth / 2, 20, otherWidth, 20);

        otherWidth = getWidth() - 180;

        inputISOT.setBounds(20, createISOCB.getY() + createISOCB.getHeight() + 5, otherWidth, 20);
        browseInputISO.setBounds(inputISOT.getX() + inputISOT.getWidth() + 10, inputISOT.getY(), 100, 20);
        inputISONameL.setBounds(inputISOT.getX(), inputISOT.getY() + inputISOT.getHeight() + 5, 130, 20);
        // Name field width is the path width minus the 130-pixel label, so it ends where the path
        // field ends.
        inputISONameT.setBounds(inputISONameL.getX() + inputISONameL.getWidth(), inputISONameL.getY(), inputISOT.getWidth() - inputISONameL.getWidth(), 20);

        otherWidth = 200;
        backupISOCB.setBounds(halfWidth - otherWidth / 2, 20, otherWidth, 20);

        otherWidth = getWidth() - 180;

        backupISOT.setBounds(20, backupISOCB.getY() + backupISOCB.getHeight() + 5, otherWidth, 20);
        // Uses inputISOT's y, which equals backupISOT's: both rows sit at 45, below a checkbox at
        // y 20 of height 20 plus a 5-pixel gap.
        browseBackupISO.setBounds(backupISOT.getX() + backupISOT.getWidth() + 10, inputISOT.getY(), 100, 20);
        backupISONameL.setBounds(backupISOT.getX(), backupISOT.getY() + backupISOT.getHeight() + 5, 130, 20);
        backupISONameT.setBounds(backupISONameL.getX() + backupISONameL.getWidth(), backupISONameL.getY(), backupISOT.getWidth() - backupISONameL.getWidth(), 20);

        otherWidth = 150;

        // At width 500 the update button sits at y 350, and the bar below it at y 380, spanning
        // width minus 20.
        updateCD.setBounds(getWidth() / 2 - otherWidth / 2, backupISOP.getY() + backupISOP.getHeight() + 10, otherWidth, 20);

        otherWidth = getWidth() - 20;

        bar.setBounds(getWidth() / 2 - otherWidth / 2, updateCD.getY() + updateCD.getHeight() + 10, otherWidth, 20);
    }

    /**
     * Returns the absolute path only for an existing directory with at least one entry; otherwise
     * it shows one of three error dialogs and returns null, which callers treat as invalid.
     */
    private String validateDir(String text)
    {
        File dir = new File(text);
        if (dir.exists())
        {
            if (dir.isDirectory())
            {
                File file[] = dir.listFiles();
                if (file != null && file.length != 0)
                    return dir.getAbsolutePath();
                else
                    JOptionPane.showMessageDialog(UpdateCDROMPanel.this, "El directorio está vacío", "Error", JOptionPane.ERROR_MESSAGE);
            }
            else
                JOptionPane.showMessageDialog(UpdateCDROMPanel.this, "El archivo seleccionado no es un directorio", "Error", JOptionPane.ERROR_MESSAGE);
        }
        else
            JOptionPane.showMessageDialog(UpdateCDROMPanel.this, "El directorio no existe", "Error", JOptionPane.ERROR_MESSAGE);

        return null;
    }

    // Polls the ISO process and mirrors its progress in the bar until it ends
    @Override
    public void run()
    {
        // Waits 300 ms before the first poll, then 100 ms before each one; the do-while always
        // takes at least one sample, even if the process has already ended.
        sleep();
        sleep();
        sleep();
        do
        {
            sleep();
            // The percent is cast to int, so a fractional value such as 42.9 shows as 42.
            bar.setValue((int) iso.getPercent());
            bar.setString(iso.getMessage());
            repaint();
        }
        while (!iso.endProccess());

        // Puts the bar back to its idle text and zero for the next update.
        bar.setString("Progreso");
        bar.setValue(0);
    }

    /**
     * Pauses 100 ms; an interruption is printed and ignored, so polling continues.
     */
    private void sleep()
    {
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Tries to set the JTattoo McWin look and feel; if that fails, the trace is printed and the
     * default look is kept before the panel is shown.
     */
    public static void main(String[] args)
    {
        try
        {
            UIManager.setLookAndFeel("com.jtattoo.plaf.mcwin.McWinLookAndFeel");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        showFrame(new UpdateCDROMPanel(true, true));
    }

    /**
     * Copies a fixed file from drive h: to drive c: in 1,000,000-byte chunks, resuming at the
     * destination's current length. It pauses 2 seconds per chunk and prints the whole megabytes
     * written so far.
     */
    @SuppressWarnings("unused")
    private static void copyFile()
    {
        String name = "Presentación(1).mpg";

        File srcFile = new File("h:" + File.separator + name);
        if (srcFile.exists())
        {
            try
            {
                RandomAccessFile src = new RandomAccessFile(srcFile, "r");

                File dstFile = new File("c:" + File.separator + name);
                RandomAccessFile dst = new RandomAccessFile(dstFile, "rw");

                long chunkSize = 1000000;
                // The destination's existing length is the resume point, so a partial copy
                // continues instead of restarting from 0.
                long offset = dst.length();

                dst.seek(offset);
                byte[] buffer = new byte[(int) chunkSize];
                long fileLength = src.length();
                if (offset < fileLength)
                    for (int i = 0; i <= fileLength / chunkSize; i++)
                    {
                        src.seek(offset);
                        src.read(buffer, 0, (int) chunkSize);
                        dst.write(buffer);
                        offset += chunkSize;
                        // Shrinks the chunk toward the end. For 2,500,000 bytes, after the second
                        // chunk the offset is 2,000,000 and the chunk size becomes min(500,000,
                        // 1,000,000) = 500,000; after the third it is 0.
                        chunkSize = Math.min(fileLength - offset, chunkSize);
                        Thread.sleep(2000);
                        // Integer division prints whole megabytes: an offset of 2,000,000 prints
                        // 1.
                        System.out.println("escritos " + offset / 1024 / 1024 + " megabytes");
                    }

                src.close();
                dst.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            System.out.println();
        }
    }
}
