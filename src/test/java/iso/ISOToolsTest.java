/*
 * Runs the PowerISO and Mkisofs wrappers and SMILink.format against real folders and checks the
 * results with bsdtar. Before each test the source and output folders are rebuilt from scratch.
 * The source path contains spaces and a nested folder, and FILES lists what an image of it should
 * hold.
 */
package iso;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import link.Fixtures;
import link.SMILink;

/** The outside programs, through PowerISO, Mkisofs and SMILink as the windows call them. */
class ISOToolsTest {

    /**
     * The expected image entries, with the nested folder listed as an entry of its own.
     */
    static final Set<String> FILES = Set.of("a.txt", "b.txt", "carpeta", "carpeta/c.txt");
    File src, out;

    @BeforeEach
    void folders() throws Exception {
        src = Fixtures.tree("origen con espacios", "a.txt", "b.txt", "carpeta/c.txt");
        out = Fixtures.tree("salida");
    }

    @Test
    void powerIsoPutsFilesAtTheRootAndFoldersUnderTheirName() throws Exception {
        File[] inputs = {new File(src, "a.txt"), new File(src, "b.txt"), new File(src, "carpeta")};
        // Loose files go to the image root while the folder keeps its name; a return of 0 means
        // success.
        assertEquals(0, new PowerISO().createISO(inputs, out, "archivos"));
        assertEquals(FILES, Fixtures.entries(new File(out, "archivos.iso")));
    }

    @Test
    void powerIsoMakesAnImageOfAFolderAndExtractsIt() throws Exception {
        PowerISO iso = new PowerISO();
        // The name may already carry .iso; the image is still written as carpeta.iso.
        assertEquals(0, iso.createISO(src, out, "carpeta.iso"));
        File image = new File(out, "carpeta.iso");
        assertEquals(FILES, Fixtures.entries(image));
        File dest = Fixtures.tree("extraido");
        assertEquals(0, iso.extractISO(image, dest));
        assertEquals(FILES, Fixtures.names(dest));
        // A missing image returns -1, and a missing source returns some nonzero code. A folder
        // already occupying the image's name returns -1.
        assertEquals(-1, iso.extractISO(new File("falta.iso"), dest));
        assertNotEquals(0, iso.createISO(new File("falta"), out, "x"));
        new File(out, "ocupado.iso/dentro").mkdirs();
        assertEquals(-1, iso.createISO(src, out, "ocupado"));
    }

    @Test
    void mountPutsTheImageFilesInTheDrive() throws Exception {
        Fixtures.plugNew('E');
        // Logging out first puts E on its public partition, where TokenTest shows that login would
        // switch it away.
        new SMILink().logout('E');
        File image = Fixtures.image(src, "montar.iso");
        assertEquals(0, new PowerISO().mountISO(image, new File("E:")));
        assertEquals(FILES, Fixtures.names(new File("E:")));
    }

    @Test
    void createDaaConvertsBackToTestIso() throws Exception {
        assertEquals(0, new PowerISO().createDAA(src, out, "seguro", "clave"));
        assertTrue(new File(out, "seguro.daa").isFile());
        // Besides the .daa file, createDAA leaves a test.iso with the whole tree in the output
        // folder.
        assertEquals(FILES, Fixtures.entries(new File(out, "test.iso")));
    }

    @Test
    void mkisofsMakesAnImageOfAFolder() throws Exception {
        assertEquals(0, new Mkisofs().createISO(src, out, "mk"));
        // containsAll is used because the Mkisofs image may hold entries beyond the tree.
        assertTrue(Fixtures.entries(new File(out, "mk.iso")).containsAll(FILES));
    }

    @Test
    void formatEmptiesTheDriveFolder() throws Exception {
        Fixtures.plugNew('E');
        new SMILink().logout('E');
        new File("E:", "a.txt").createNewFile();
        new File("E:", "dir").mkdir();
        assertTrue(SMILink.format("E:"));
        assertEquals(Set.of(), Fixtures.names(new File("E:")));
        // Q is not a plugged token, so formatting it returns false.
        assertFalse(SMILink.format("Q:"));
    }
}
