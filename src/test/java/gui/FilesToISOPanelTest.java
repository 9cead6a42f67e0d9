/*
 * Builds an ISO from two loose files and one folder through the file-to-image panel, as its main
 * starts it. It then checks with bsdtar that the loose files sit at the image root and that the
 * folder keeps its name and contents.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import link.Fixtures;

/** The window that makes an image from files, as its main starts it. */
class FilesToISOPanelTest {

    @Test
    void makesAnImageFromTwoFilesAndAFolder() throws Exception {
        File src = Fixtures.tree("archivos origen", "a.txt", "b.txt", "carpeta/c.txt");
        File out = Fixtures.tree("archivos salida");
        FilesToISOPanel panel = new FilesToISOPanel(true, false);
        JFrame frame = JNIPanel.showFrame(panel);
        panel.fill(new File[]{new File(src, "a.txt"), new File(src, "b.txt"), new File(src, "carpeta")});
        panel.outputISOT.setText(out.getPath());
        Fixtures.type(panel.outputISONameT, "archivos");
        SwingUtilities.invokeAndWait(panel.create::doClick);
        // Retyping the name fires the field's key listener again; the test still expects create to
        // be disabled until the success dialog is answered.
        Fixtures.type(panel.outputISONameT, "archivos");
        assertFalse(panel.create.isEnabled());
        // answer polls up to 600 times at 50 ms, about 30 seconds, for the dialog, so a slow image
        // build still gets its message.
        assertEquals("Se ha creado la imagen ISO exitosamente", Fixtures.answer());
        assertEquals(Set.of("a.txt", "b.txt", "carpeta", "carpeta/c.txt"), Fixtures.entries(new File(out, "archivos.iso")));
        frame.dispose();
    }
}
