/*
 * Lets the user gather files and directories into a table, choose an output directory and image
 * name, and build an ISO image from them through the iso object. The table model is the one list
 * of chosen paths: fill adds to it without duplicates, deleteFiles removes selected rows, and
 * getTableSet reads it back as a sorted set of path strings. Clicking create sets the creating
 * flag and starts a worker that calls createISO, while a second thread running this panel's run
 * method polls the same iso object for percent and message until its end flag is set. enableAction
 * recomputes the button states after every table, key or build event.
 */
package gui;

import iso.ISOGeneral;
import iso.PowerISO;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import link.SMILink;

/**
 * Overrides the actions, enableAction, init, updateBounds and run hooks of JNIPanel; run serves as
 * the progress poller that the create worker starts as a Runnable.
 */
public class FilesToISOPanel extends JNIPanel
{
    private static final long serialVersionUID = 1L;
    JPanel outputISOP = new JPanel(null);
    JPanel filesP = new JPanel(null);
    /**
     * Starts as the absolute path of the working directory, the default output location; it is not
     * editable, so only the browse dialog changes it.
     */
    JTextField outputISOT = new JTextField(new File("").getAbsolutePath());
    JTextField outputISONameT = new JTextField();
    JLabel outputISONameL = new JLabel("Nombre de la imagen:");
    JButton browseFiles = new JButton("+ A?adir archivos...");
    JButton deleteFiles = new JButton("Eliminar selecci?n");
    JButton browseOutputISO = new JButton("Examinar...");
    JButton create = new JButton("Crear imagen ISO");
    JProgressBar bar;
    /**
     * Cells cannot be edited, so rows change only through fill and deleteFiles; each row holds one
     * File.
     */
    DefaultTableModel model = new DefaultTableModel(null, new String[]{"Direcc??n del archivo"})
    {
        private static final long serialVersionUID = 1L;

        public boolean isCellEditable(int row, int column)
        {
            return false;
        }
    };
    JTable filesT = new JTable(model);
    JScrollPane scroll = new JScrollPane(filesT);
    JPanel cont = new JPanel();
    SMILink link = new SMILink();
    /**
     * Shared by the build worker, which resets and runs it, and the progress poller, which reads
     * its percent, message and end flag.
     */
    ISOGeneral iso = new PowerISO();
    /**
     * True from a click on create until its build has ended, so only one build runs at a time.
     */
    private volatile boolean creating = false;
    
    public FilesToISOPanel(boolean run, boolean start)
    {
        super(run, start);
        add(outputISOP);
        add(filesP);
        outputISOP.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Direcci?n de la imagen a crear", TitledBorder.CENTER, TitledBorder.TOP));
        filesP.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Selecci?n de archivos", TitledBorder.CENTER, TitledBorder.TOP));
        filesP.add(browseFiles);
        filesP.add(deleteFiles);
        outputISOP.add(outputISOT);
        outputISOP.add(browseOutputISO);
        outputISOP.add(outputISONameL);
        outputISOP.add(outputISONameT);
        add(create);
        add(bar = new JProgressBar(0, 100));
        bar.setString("Progreso");
        bar.setStringPainted(true);
        outputISOT.setEditable(false);
        // The table's scroll pane is wrapped in cont, whose GroupLayout stretches it to fill
        // whatever bounds updateBounds gives cont; every other component sits in a null-layout
        // panel.
        GroupLayout layout = new GroupLayout(cont);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(scroll, GroupLayout.DEFAULT_SIZE, 10, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(scroll, GroupLayout.DEFAULT_SIZE, 10, Short.MAX_VALUE));
        cont.setLayout(layout);
        filesP.add(cont);
        actions();
        // Runs once with an empty table, so create and delete both start disabled.
        enableAction();
    }
    
    @Override
    protected void actions()
    {
        outputISONameT.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent e) 
            {
                enableAction();
            }
        });
        
        filesT.addKeyListener(new KeyAdapter() 
        {
            @Override
            public void keyReleased(KeyEvent e) 
            {
                // The Delete key removes the selected rows just as the delete button does.
                if (e.getKeyCode() == KeyEvent.VK_DELETE)
                    deleteFiles();
                enableAction();
            }
        });
        
        filesT.addMouseListener(new MouseAdapter() 
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Clicks change the selection, so the delete button is switched on or off after
                // each one.
                enableAction();
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                enableAction();
            }
        });
        
        deleteFiles.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                deleteFiles();
                enableAction();
            }
        });
        
        browseFiles.addActionListener(new ActionListener()
        {                
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                // Files and directories may both be picked, several at once; fill skips any path
                // already in the table.
                JFileChooser opener = new JFileChooser(".");
                opener.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                opener.setMultiSelectionEnabled(true);
                
                int result = opener.showOpenDialog(FilesToISOPanel.this);
                if (result == JFileChooser.APPROVE_OPTION)
                {
                    if (opener.getSelectedFiles() != null && opener.getSelectedFiles().length > 0)
                    {
                        File[] listFiles = opener.getSelectedFiles();
                        if (listFiles != null && listFiles.length != 0)
                            fill(listFiles);
                        else
                            JOptionPane.showMessageDialog(FilesToISOPanel.this, "Debe seleccionar al menos un archivo", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
        
        browseOutputISO.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                JFileChooser opener = new JFileChooser(".");
                opener.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                opener.setMultiSelectionEnabled(false);
                opener.setAcceptAllFileFilterUsed(false);
                
                // Opens at the current output directory when it still exists, otherwise at the
                // working directory given to the constructor.
                File dir = new File(outputISOT.getText());
                if (dir.exists())
                    opener.setCurrentDirectory(dir);
                
                int result = opener.showOpenDialog(FilesToISOPanel.this);
                if (result == JFileChooser.APPROVE_OPTION)
                {
                    // Only an existing directory replaces the output path; anything else leaves it
                    // unchanged and shows an error.
                    if (opener.getSelectedFile() != null && opener.getSelectedFile().exists() && opener.getSelectedFile().isDirectory())
                        outputISOT.setText(opener.getSelectedFile().getAbsolutePath());
                    else
                        JOptionPane.showMessageDialog(FilesToISOPanel.this, "El directorio no existe", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        
        create.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                // createISO runs off the event thread, so the progress bar can be updated while it
                // works. Create stays disabled until that thread ends.
                creating = true;
                enableAction();
                new Thread()
                {
                    public void run()
                    {
                        // The name and file list are read once as the worker starts; the TreeSet
                        // hands the files to createISO in sorted path order.
                        final String isoName = outputISONameT.getText();
                        Set<String> tableSet = getTableSet();
                        
                        File[] list = new File[tableSet.size()];
                        int i = 0;
                        for (String fn : tableSet)
                            list[i++] = new File(fn);
                        
                        File outputDir = new File(outputISOT.getText());
                        // If the output directory is missing nothing is built and no message is
                        // shown, but the flag below is still cleared.
                        if (outputDir.exists() && outputDir.isDirectory())
                        {
                            // The end flag must be reset before the poller starts: run loops while
                            // it is false, so a flag left true by the previous build would stop
                            // the poller after one pass.
                            iso.setPercent(0);
                            iso.setMessage("Creando imagen ISO");
                            iso.setEndProccess(false);
                            
                            // Progress bar updater
                            new Thread(FilesToISOPanel.this).start();
                            
                            // Blocks this worker until the image is done; a result of 0 counts as
                            // success below and any other value as failure.
                            int createISO = iso.createISO(list, outputDir, isoName);
                            
                            // Ends the poller's loop, after which the poller resets the bar to 0.
                            iso.setEndProccess(true);
                            bar.setString("Progreso");
                                
                            // The result is shown on the event thread, and this thread waits until it is closed.
                            try {
                                SwingUtilities.invokeAndWait(() -> {
                                    if (createISO == 0)
                                        JOptionPane.showMessageDialog(FilesToISOPanel.this, "Se ha creado la imagen ISO exitosamente", "Actualizaci?n completada", JOptionPane.INFORMATION_MESSAGE);
                                    else
                                        JOptionPane.showMessageDialog(FilesToISOPanel.this, "No se creado la imagen ISO", "Error", JOptionPane.ERROR_MESSAGE);
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Cleared only after the result dialog is closed, so create stays off
                        // until the user has seen the outcome.
                        creating = false;
                        SwingUtilities.invokeLater(FilesToISOPanel.this::enableAction);
                    }
                }.start();
            }
        });
    }
    
    /**
     * Removes rows from the highest index down so earlier indices stay valid: with rows 1 and 3
     * selected, row 3 goes first, whereas removing row 1 first would shift the old row 3 to index
     * 2 and delete the wrong file.
     */
    private void deleteFiles()
    {
        if (filesT.getSelectedRowCount() > 0)
        {
            int[] selectedRows = filesT.getSelectedRows();
            for (int i = selectedRows.length - 1; i >= 0; i--)
                model.removeRow(selectedRows[i]);
        }
    }
    
    /**
     * Starts from the paths already in the table; add returns false for a path already listed or
     * met earlier in this same array, so picking a.txt twice adds one row. Rows store the File,
     * and its toString is what getTableSet compares later.
     */
    protected void fill(File[] listFiles)
    {
        Set<String> set = getTableSet();
        
        for (int i = 0; i < listFiles.length; i++)
        {
            File file = listFiles[i];
            if (set.add(file.toString()))
                model.addRow(new Object[]{file});
        }
        
        enableAction();
    }

    /**
     * Builds a fresh TreeSet on each call, so callers get the paths sorted and unique, and changes
     * to the set never reach the model.
     */
    private Set<String> getTableSet()
    {
        Set<String> set = new TreeSet<>();
        for (int i = 0; i < model.getRowCount(); i++)
            set.add(model.getValueAt(i, 0).toString());
        return set;
    }
    
    @Override
    protected void enableAction()
    {
        // Delete is usable only while at least one row is selected.
        deleteFiles.setEnabled(filesT.getSelectedRowCount() > 0);
        // Creating needs no build running, at least one file and a non-empty image name. The name
        // is re-checked on every key release.
        create.setEnabled(!creating && model.getRowCount() > 0 && !outputISONameT.getText().isEmpty());
    }
    
    /**
     * Sets the minimum size, title and size before delegating to super.init so they are in place
     * when it runs.
     */
    @Override
    protected void init()
    {
        setMinimumSize(new Dimension(400, 400));
        title = "Crear imagen ISO desde archivos";
        setSize(500, 400);
        super.init();
    }
    
    @Override
    protected void updateBounds()
    {
        // For a 500 by 400 panel the files box is 480 by 200 at (10, 20), the table 440 by 140,
        // the add and delete buttons at x 100 and 260 with y 170, the output box at y 250, create
        // at y 340 and the bar at y 370.
        int w = getWidth();
        int h = getHeight();
        int w2 = w / 2;
        int ww = w - 20;
        int fh = h - 200;
        filesP.setBounds(w2 - ww / 2, 20, ww, fh);
        cont.setBounds(20, 20, ww - 40, fh - 60);
        
        ww = 140;
        browseFiles.setBounds(w2 - ww - 10, fh - 30, ww, 20);
        deleteFiles.setBounds(w2 + 10, fh - 30, ww, 20);
        
        ww = w - 20;
        outputISOP.setBounds(w2 - ww / 2, h - 150, ww, 80);
        ww = w - 180;
        outputISOT.setBounds(20, 20, ww, 20);
        outputISONameL.setBounds(outputISOT.getX(), outputISOT.getY() + outputISOT.getHeight() + 5, 130, 20);
        // The name field starts after the 130 px label and ends where the path field ends, so the
        // two rows line up: at width 500 the path field is 320 wide and the name field 190.
        outputISONameT.setBounds(outputISONameL.getX() + outputISONameL.getWidth(), outputISONameL.getY(), outputISOT.getWidth() - outputISONameL.getWidth(), 20);
        
        // The browse button sits 10 px right of the path field, which is 180 px narrower than the
        // panel to leave room for it.
        browseOutputISO.setBounds(outputISOT.getX() + outputISOT.getWidth() + 10, outputISOT.getY(), 100, 20);
        
        ww = 150;
        create.setBounds(w / 2 - ww / 2, outputISOP.getY() + outputISOP.getHeight() + 10, ww, 20);
        ww = w - 20;
        bar.setBounds(w / 2 - ww / 2, create.getY() + create.getHeight() + 10, ww, 20);
    }
    
    private String validateDir(String text)
    {
        File dir = new File(text);
        if (dir.exists())
        {
            if (dir.isDirectory())
            {
                File[] listFiles = dir.listFiles();
                if (listFiles != null && listFiles.length != 0)    
                    return dir.getAbsolutePath();
                else
                    JOptionPane.showMessageDialog(this, "El directorio est? vac?o", "Error", JOptionPane.ERROR_MESSAGE);
            }
            else
                JOptionPane.showMessageDialog(this, "El archivo seleccionado no es un directorio", "Error", JOptionPane.ERROR_MESSAGE);
        }
        else
            JOptionPane.showMessageDialog(this, "El directorio no existe", "Error", JOptionPane.ERROR_MESSAGE);
        return null;
    }
    
    @Override
    public void run() 
    {
        // Waits 300 ms, then every 100 ms copies the iso object's percent and message into the
        // bar; the do-while always updates at least once and stops only after it sees the end flag
        // set once createISO returns.
        sleep();
        sleep();
        sleep();
        do
        {
            sleep();
            System.out.println("bar=" + iso.getPercent());
            // Cast to int because the bar holds whole values between 0 and 100.
            bar.setValue((int) iso.getPercent());
            bar.setString(iso.getMessage());
            repaint();
        }
        while(!iso.endProccess());
        
        // Resets the shared percent and the bar so the next build starts from 0.
        iso.setPercent(0);
        bar.setString("Progreso");
        bar.setValue(0);
    }
    
    /**
     * An interruption is only printed, and the caller simply carries on.
     */
    private void sleep()
    {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    public static void main(String[] args)
    {
        // Running the panel alone: a look and feel that fails to load is only printed, and the
        // default one stays in use.
        try {
            UIManager.setLookAndFeel("com.jtattoo.plaf.mcwin.McWinLookAndFeel");
        } catch (Exception e) {
            e.printStackTrace();
        }
        showFrame(new FilesToISOPanel(true, false));
    }
    
    private static void copyFile()
    {
        String name = "Presentaci?n(1).mpg";
        File f = new File("h:" + File.separator + name);
        if (f.exists())
        {
            try 
            {
                RandomAccessFile r = new RandomAccessFile(f, "r");
                File file = new File("c:" + File.separator + name);
                RandomAccessFile r2 = new RandomAccessFile(file, "rw");
                long l = 1000000L;
                long o = r2.length();
                r2.seek(o);
                byte[] b = new byte[(int)l];
                long fl = r.length();
                if (o < fl)
                {
                    for (int i = 0; i <= fl / l; i++)
                    {
                        r.seek(o);
                        r.read(b, 0, (int) l);
                        r2.write(b);
                        o+= l;
                        l = Math.min(fl - o, l);
                        Thread.sleep(2000);
                        System.out.println("escritos " + o / 1024 / 1024 + " megabytes");
                    }
                }
                r.close();
                r2.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            System.out.println();
        }
    }
}
