/*
 * Tests the token's reserved area through SMILink, and images moved into and out of it through
 * PowerISO. Before each test a new token E gets a 100000-byte reserved capacity, which the size
 * figures start from. Paths inside the area use backslashes, folder names end in one, and the
 * empty string is the root.
 */
package link;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import iso.PowerISO;

/** The reserved (hidden) area, through SMILink and ISOGeneral as they call each other. */
class ReservTest {

    SMILink link = new SMILink();

    @BeforeEach
    void plug() throws Exception {
        Fixtures.plugNew('E');
        assertTrue(link.initReserv('E', 100000));
    }

    @Test
    void initReservSetsTheCapacityWithinTheArea() {
        long area = link.getDiskCurrentMode('E').reservAreaLBA;
        // getReservSize reports the area in sectors, the same figure as reservAreaLBA.
        assertEquals(area, link.getReservSize('E'));
        // The capacity can be at most area times SECTOR_SIZE bytes; one byte more is refused.
        assertFalse(link.initReserv('E', area * SMILink.SECTOR_SIZE + 1));
        assertTrue(link.writeFileFromBufferToReserv('E', new byte[300], "a.bin", ""));
        assertEquals(300, link.getReservOccupiedSize('E'));
        // Free space is the capacity less the bytes written: 100000 - 300 = 99700.
        assertEquals(100000 - 300, link.getReservFreeSize('E'));
        // Reinitializing drops existing files, and at a 200-byte capacity a 300-byte file no
        // longer fits.
        assertTrue(link.initReserv('E', 200));
        assertFalse(link.checkReservFileExist('E', "a.bin"));
        assertFalse(link.writeFileFromBufferToReserv('E', new byte[300], "a.bin", ""));
    }

    @Test
    void folderWithSubfoldersGoesInAndComesBackWhole() throws Exception {
        File src = Fixtures.tree("reserva origen", "a.txt", "sub/b.txt", "sub/deep/c.txt");
        // Only files are returned, as paths relative to the root with backslashes.
        assertEquals(Set.of("a.txt", "sub\\b.txt", "sub\\deep\\c.txt"), Set.of(link.writeReservFromDir('E', src.getPath(), "")));
        // Each file's text is its own path, so the folder's size is 9 + 14 = 23 bytes.
        assertEquals("sub/b.txt".length() + "sub/deep/c.txt".length(), link.getDirSize('E', "sub\\"));
        File out = Fixtures.tree("reserva destino");
        // Three files come back, and their folders are recreated locally, so both trees list the
        // same.
        assertEquals(3, link.readReservToDir('E', "", out.getPath()).length);
        assertEquals(Fixtures.names(src), Fixtures.names(out));
        assertEquals("sub/deep/c.txt", Files.readString(out.toPath().resolve("sub/deep/c.txt")));
    }

    @Test
    void writeReadAndDeleteRules() throws Exception {
        assertTrue(link.createReservDir('E', "d\\"));
        assertTrue(link.writeFileFromBufferToReserv('E', "hola".getBytes(), "f.txt", "d\\"));
        assertFalse(link.writeFileFromBufferToReserv('E', "x".getBytes(), "f.txt", "falta\\"));
        File local = new File(Fixtures.tree("reserva local", "g.txt"), "g.txt");
        assertTrue(link.writeFileToReserv('E', local, "d\\"));
        // Writing the same file name into d a second time is refused.
        assertFalse(link.writeFileToReserv('E', local, "d\\"));
        assertArrayEquals("hola".getBytes(), link.readFileReservToBuffer('E', "f.txt", "d\\", ""));
        // Offset 1 and length 2 of hola give ol.
        assertArrayEquals("ol".getBytes(), link.readFileReservToSubBuffer('E', "f.txt", "d\\", 1, 2, ""));
        assertNull(link.readFileReservToBuffer('E', "falta.txt", "d\\", ""));
        assertTrue(link.getFileSize('E', "d\\falta.txt") < 0);
        // With the flag false the non-empty folder d is kept; with true it is removed.
        assertFalse(link.deleteFileOrDir('E', "d\\", false, ""));
        assertTrue(link.deleteFileOrDir('E', "d\\", true, ""));
        assertFalse(link.checkReservFileExist('E', "d"));
    }

    @Test
    void reservPasswordNeedsTheOldOne() {
        // A new area's password is empty, so an empty old password is accepted.
        assertTrue(link.changeReservPassword('E', "", "clave"));
        assertFalse(link.changeReservPassword('E', "mala", "otra"));
        assertTrue(link.changeReservPassword('E', "clave", "otra"));
        assertTrue(link.setReservHint('E', "pista"));
        assertEquals("pista", link.getReservHint('E'));
    }

    @Test
    void sectorBufferReadsBackWhatWasWrittenWithinItsBounds() {
        byte[] data = new byte[600];
        Arrays.fill(data, (byte) 7);
        assertTrue(link.writeReservSectorsFromBuffer('E', 2, data, true));
        // 600 bytes fill one sector and part of a second, so reading two 512-byte sectors returns
        // the data followed by 424 zero bytes.
        byte[] expected = new byte[1024];
        System.arraycopy(data, 0, expected, 0, 600);
        assertArrayEquals(expected, link.readHiddenSectorsToBuffer('E', 2, 2));
        // Sector 0 was not written in this test, so it reads back as zeros.
        assertArrayEquals(new byte[512], link.readHiddenSectorsToBuffer('E', 0, 1));
        assertNull(link.readHiddenSectorsToBuffer('E', 100, 28));
        assertFalse(link.writeReservSectorsFromBuffer('E', 126, new byte[1024], true));
        // With the last flag false the same 600 bytes at sector 126 are accepted, and one sector
        // there reads back their first 512 bytes.
        assertTrue(link.writeReservSectorsFromBuffer('E', 126, data, false));
        assertArrayEquals(Arrays.copyOf(data, 512), link.readHiddenSectorsToBuffer('E', 126, 1));
    }

    @Test
    void imageGoesIntoTheReservedAreaAndBack() throws Exception {
        File image = Fixtures.image(Fixtures.tree("reserva imagen", "a.txt", "sub/b.txt"), "reserva.iso");
        PowerISO iso = new PowerISO();
        // The image passes through a local temporary folder into the area's root, and a second
        // temporary folder is used to rebuild it.
        assertEquals(0, iso.extractISOToReserv('E', "", Fixtures.tree("reserva temp").getPath(), image, link));
        File out = Fixtures.tree("reserva salida");
        assertEquals(0, iso.createISOFromReserv('E', "", Fixtures.tree("reserva temp2").getPath(), out, "copia", link));
        assertEquals(Set.of("a.txt", "sub", "sub/b.txt"), Fixtures.entries(new File(out, "copia.iso")));
    }
}
