/*
 * Exercises the ISO images window: creating an image from a folder, which the create button allows
 * only once a name is typed, and burning images to the CD-ROM of a new token. JUnit makes a new
 * instance for each test, so each test gets its own window from the field initializers. The window
 * is disposed after each test.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import link.Fixtures;

/** The ISO images window, as its main starts it. */
class ISOUITest {

    ISOUI frame = new ISOUI();
    ISOUI.Panel panel = (ISOUI.Panel) frame.getContentPane();

    @AfterEach
    void close() {
        frame.dispose();
    }

    @Test
    void createsAnImageOfAFolderOnlyWithAName() throws Exception {
        File out = Fixtures.tree("ui salida");
        frame.setVisible(true);
        panel.inputDir.setText(Fixtures.tree("ui origen", "a.txt", "b.txt").getPath());
        panel.outputDir.setText(out.getPath());
        // Typing an empty name through Fixtures.type fires the key listener, which must leave
        // create disabled.
        Fixtures.type(panel.isoName, "");
        assertFalse(panel.create.isEnabled());
        Fixtures.type(panel.isoName, "imagen");
        assertTrue(panel.create.isEnabled());
        assertEquals("Se ha creado la imagen exitosamente", Fixtures.click(panel.create));
        assertEquals(Set.of("a.txt", "b.txt"), Fixtures.entries(new File(out, "imagen.iso")));
    }

    @Test
    void burnsTheImageThatItsFieldShows() throws Exception {
        Fixtures.plugNew('E');
        File out = Fixtures.tree("ui grabar");
        File other = Fixtures.image(Fixtures.tree("ui otra", "otro.txt"), "otra.iso");
        frame.setVisible(true);
        panel.inputDir.setText(Fixtures.tree("ui origen", "a.txt", "b.txt").getPath());
        panel.outputDir.setText(out.getPath());
        // The name is typed with its .iso suffix; the expected path shows the suffix is not added
        // twice.
        Fixtures.type(panel.isoName, "disco.iso");
        assertEquals("Se ha creado la imagen exitosamente", Fixtures.click(panel.create));
        assertEquals(new File(out, "disco.iso").getPath(), panel.isoPath.getText());
        assertTrue(Fixtures.click(panel.burn).startsWith("Se ha grabado la imagen exitosamente"));
        // F, the CD-ROM letter paired with E, holds the burned files.
        assertEquals(Set.of("a.txt", "b.txt"), Fixtures.names(new File("F:")));
        // Pointing isoPath at another image makes burn use that image, and its files replace what
        // F held.
        panel.isoPath.setText(other.getPath());
        assertTrue(Fixtures.click(panel.burn).startsWith("Se ha grabado la imagen exitosamente"));
        assertEquals(Set.of("otro.txt"), Fixtures.names(new File("F:")));
    }
}
