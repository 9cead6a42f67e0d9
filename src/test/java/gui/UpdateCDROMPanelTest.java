/*
 * Drives the CD-ROM update panel against a new token E whose CD-ROM shows as F; open gives each
 * test a fresh token and window, and close disposes the window. An update writes a source folder
 * onto F, can keep an image of that folder, and can back up the old CD-ROM contents as an image.
 * The last test calls the same ISO job directly with bare file names.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import link.Fixtures;

/** The CD-ROM update window, as its main starts it. */
class UpdateCDROMPanelTest {

    UpdateCDROMPanel panel;
    JFrame frame;

    @BeforeEach
    void open() throws Exception {
        Fixtures.plugNew('E');
        panel = new UpdateCDROMPanel(true, true);
        frame = JNIPanel.showFrame(panel);
    }

    @AfterEach
    void close() {
        frame.dispose();
    }

    @Test
    void updatesTheCdromKeepingTheImageAndABackup() throws Exception {
        // Expecting the char 'F' means the combo must hold Character entries; a String "F" would
        // not be equal.
        assertEquals('F', panel.combo.getItemAt(0));
        // This file is already on the CD-ROM before the update, so only the backup image should
        // keep it.
        Files.writeString(Path.of("F:", "viejo.txt"), "v");
        File keep = Fixtures.tree("cd guardar", "x");
        File backup = Fixtures.tree("cd respaldo", "x");
        panel.inputDirT.setText(Fixtures.tree("cd origen", "a.txt", "carpeta/b.txt").getPath());
        panel.createISOCB.setSelected(true);
        panel.inputISOT.setText(keep.getPath());
        panel.inputISONameT.setText("nuevo");
        panel.backupISOCB.setSelected(true);
        panel.backupISOT.setText(backup.getPath());
        panel.backupISONameT.setText("respaldo");
        SwingUtilities.invokeAndWait(panel.updateCD::doClick);
        SwingUtilities.invokeAndWait(() -> panel.combo.setSelectedIndex(0));
        // The button is expected to stay disabled until the success dialog is answered.
        assertFalse(panel.updateCD.isEnabled());
        assertEquals("Se ha actualizado el CD-ROM exitosamente", Fixtures.answer());
        Set<String> files = Set.of("a.txt", "carpeta", "carpeta/b.txt");
        assertEquals(files, Fixtures.names(new File("F:")));
        assertEquals(files, Fixtures.entries(new File(keep, "nuevo.iso")));
        // The backup captures F as it was before the update, holding only viejo.txt.
        assertEquals(Set.of("viejo.txt"), Fixtures.entries(new File(backup, "respaldo.iso")));
    }

    @Test
    void backsUpAnEmptyCdromAndRefusesAnEmptySource() throws Exception {
        File backup = Fixtures.tree("cd respaldo vacio", "x");
        panel.inputDirT.setText(Fixtures.tree("cd origen2", "a.txt").getPath());
        panel.backupISOCB.setSelected(true);
        panel.backupISOT.setText(backup.getPath());
        panel.backupISONameT.setText("vacio");
        assertEquals("Se ha actualizado el CD-ROM exitosamente", Fixtures.click(panel.updateCD));
        // A new token's CD-ROM holds nothing, so the backup image has no entries.
        assertEquals(Set.of(), Fixtures.entries(new File(backup, "vacio.iso")));
        panel.inputDirT.setText(Fixtures.tree("cd vacio").getPath());
        // An empty source folder is refused with a dialog, and F keeps the single file from the
        // update just before.
        assertEquals("El directorio está vacío", Fixtures.click(panel.updateCD));
        assertEquals(Set.of("a.txt"), Fixtures.names(new File("F:")));
    }

    @Test
    void keepsImagesNamedWithoutAFolderInTheWorkingFolder() throws Exception {
        File src = Fixtures.tree("cd origen3", "a.txt");
        // Image names without a folder resolve against the working directory, so both the kept
        // image and the backup land there.
        assertTrue(panel.iso.updateCDROM('F', src.getPath(), "sin carpeta.iso", "respaldo sin carpeta.iso", panel.link));
        assertEquals(Set.of("a.txt"), Fixtures.entries(new File("sin carpeta.iso")));
        assertTrue(new File("respaldo sin carpeta.iso").isFile());
    }
}
