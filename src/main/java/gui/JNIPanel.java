/*
 * A base panel for other views: it uses absolute positioning, draws a centred titled line border,
 * can run itself on a new thread, and leaves empty hooks for subclasses to fill in. On each paint
 * it draws the children first, then calls updateBounds and paint0. MyFrame wraps a panel in a
 * centred window that exits the program when closed.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class JNIPanel extends JPanel implements Runnable {

    private static final long serialVersionUID = 1L;

    boolean run = false;
    protected String title;

    /**
     * The thread starts only when both run and start are true; init runs first in either case.
     */
    public JNIPanel(boolean run, boolean start) {
        setLayout(null);
        this.run = run;
        init();
        if (start) {
            start(run);
        }
    }

    protected void init() {
        // Called from the constructor before any subclass field initializer or constructor body
        // runs, so the border takes whatever title holds at that moment.
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), title, TitledBorder.CENTER, TitledBorder.TOP));

    }

    private void start(boolean run) {
        if (run) {
            new Thread(this).start();
        }
    }

    @Override
    public void run() {

    }

    @Override
    public void paint(Graphics g) {
        // Bounds changed in updateBounds after the children are drawn take effect on the next
        // paint; paint0 draws over the children.
        super.paint(g);
        updateBounds();
        paint0((Graphics2D) g);
    }

    protected void updateBounds() {

    }

    protected void paint0(Graphics2D g) {

    }

    protected void actions() {

    }

    protected void enableAction() {

    }
    
    public static JFrame showFrame(final JNIPanel panel){
        return new MyFrame(panel);
    }
    
    public String getTitle(){
        return title;
    }
    
    public static class MyFrame extends JFrame{

        public MyFrame(final JNIPanel panel) {
                // Size and minimum size are copied from the panel, so the panel needs them set
                // before it is wrapped; a panel never sized gives a 0 by 0 window.
                super(panel.title);
                setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                setContentPane(panel);

                Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
                setSize(panel.getWidth(), panel.getHeight());
                setMinimumSize(panel.getMinimumSize());
                setLocation(
                        (int) (ss.getWidth() / 2 - getWidth() / 2),
                        (int) (ss.getHeight() / 2 - getHeight() / 2));
                setVisible(true);
                startPainting();
        }
    
    
    // Nudges the frame size once it is visible to force a full repaint
    public void startPainting() {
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
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Growing and then shrinking by one pixel on the event thread forces a
                        // layout and a repaint while leaving the final size unchanged.
                        setSize(getWidth() + 1, getHeight() + 1);
                        repaint();
                        setSize(getWidth() - 1, getHeight() - 1);
                        repaint();
                    }
                });
            }
        }.start();
    }
    
    
}
}
