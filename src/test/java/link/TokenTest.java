/*
 * Covers the token's jobs through SMILink on a new token E plugged before each test. The tests
 * exercise safe removal, passwords and partition switching, disk modes, formatting with its error
 * codes and writing images to the CD-ROM. SMITest and HelloJNI are run as whole programs. One test
 * edits the token's state file on disk directly to reach a format error.
 */
package link;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import test.SMITest;

/** The token's jobs through SMILink, as the windows and SMITest call it. */
class TokenTest {

    SMILink link = new SMILink();

    @BeforeEach
    void plug() throws Exception {
        Fixtures.plugNew('E');
    }

    private static boolean has(char[] letters, char c) {
        return new String(letters).indexOf(c) >= 0;
    }

    @Test
    void safeRemoveTakesTheTokenOffTheList() {
        assertTrue(has(link.getSysInfo(null, null), 'E'));
        // The first safe removal returns false yet takes E off the list and removes its folder; a
        // second removal returns true.
        assertFalse(link.doSafeRemove('E'));
        assertFalse(has(link.getSysInfo(null, null), 'E'));
        assertFalse(new File("E:").exists());
        assertTrue(link.doSafeRemove('E'));
    }

    @Test
    void loginShowsTheSecurePartitionUntilLogout() throws Exception {
        // Before any password is forced, login with an empty one fails.
        assertFalse(link.login("", 'E'));
        assertTrue(link.forceChangePassword("1234", "pista", 'E'));
        assertEquals("pista", link.getHint('E'));
        assertFalse(link.login("mala", 'E'));
        Files.writeString(Path.of("E:", "publico.txt"), "p");
        // Login switches E to the empty secure partition, hiding publico.txt until logout.
        assertTrue(link.login("1234", 'E'));
        assertTrue(link.getLockStatus('E'));
        assertEquals(Set.of(), Fixtures.names(new File("E:")));
        Files.writeString(Path.of("E:", "seguro.txt"), "s");
        assertTrue(link.logout('E'));
        assertFalse(link.getLockStatus('E'));
        // A second logout still returns true.
        assertTrue(link.logout('E'));
        assertEquals(Set.of("publico.txt"), Fixtures.names(new File("E:")));
    }

    @Test
    void changeAndClearPasswordNeedTheOldOne() throws Exception {
        link.forceChangePassword("1234", "h", 'E');
        assertFalse(link.changePassword("mala", "1212", "h2", 'E'));
        assertTrue(link.changePassword("1234", "1212", "h2", 'E'));
        assertEquals("h2", link.getHint('E'));
        link.login("1212", 'E');
        Files.writeString(Path.of("E:", "seguro.txt"), "s");
        // Clearing needs the current password; it empties the hint and, as the last login shows,
        // the secure partition.
        assertFalse(link.clearPassword("1234", "", 'E'));
        assertTrue(link.clearPassword("1212", "", 'E'));
        assertEquals("", link.getHint('E'));
        assertFalse(link.login("1212", 'E'));
        link.forceChangePassword("1", "", 'E');
        assertTrue(link.login("1", 'E'));
        assertEquals(Set.of(), Fixtures.names(new File("E:")));
    }

    @Test
    void newTokenHasACdromAtTheNextLetter() {
        DiskStatus mode = link.getDiskCurrentMode('E');
        assertEquals(131072, mode.totalLBA);
        assertEquals(DiskStatus.Status.CDROM_PUBLIC_SECURITY, mode.diskStatus);
        // The four areas, all in sectors, must fit within the total.
        assertTrue(mode.publicLBA + mode.securityLBA + mode.indLunLBA + mode.reservAreaLBA <= mode.totalLBA);
        // getRelatedLetter pairs E with its CD-ROM letter F both ways and gives 0 for a letter it
        // does not know.
        assertEquals('F', link.getRelatedLetter('E'));
        assertEquals('E', link.getRelatedLetter('F'));
        assertEquals(0, link.getRelatedLetter('Q'));
    }

    @Test
    void formatErrorCodes() throws Exception {
        int security = DiskStatus.Status.PUBLIC_SECURITY.ordinal();
        // The status is passed as its ordinal, and 0 means success. The nonzero codes below come
        // from a 131072-sector reserved area, a status of 6, and 131000 + 100 sectors, which
        // exceed the 131072 total.
        assertEquals(0, link.doLBAFormat(0, 10, 0, 0, security, 'E', "P", "S", ""));
        assertEquals(18, link.doLBAFormat(10, 10, 0, 131072, security, 'E', "P", "S", ""));
        assertEquals(16, link.doLBAFormat(10, 10, 0, 0, 6, 'E', "P", "S", ""));
        assertEquals(20, link.doLBAFormat(131000, 100, 0, 0, security, 'E', "P", "S", ""));
        Path state = Path.of("E.token", "token.txt");
        // Switching wp from 0 to 1 in the state file makes a format that succeeded above return
        // 19.
        Files.writeString(state, Files.readString(state).replace("wp=0", "wp=1"));
        assertEquals(19, link.doLBAFormat(10, 10, 0, 0, security, 'E', "P", "S", ""));
    }

    @Test
    void formatEmptiesTheTokenAndStoresTheNewMode() throws Exception {
        link.forceChangePassword("1234", "h", 'E');
        Files.writeString(Path.of("E:", "a.txt"), "a");
        // This format returns 1, wipes E and its password, records the new mode and sizes, and
        // leaves no F.
        assertEquals(1, link.doLBAFormat(1000, 0, 0, 100, DiskStatus.Status.PUBLIC_ONLY.ordinal(), 'E', "P", "", ""));
        DiskStatus mode = link.getDiskCurrentMode('E');
        assertEquals(DiskStatus.Status.PUBLIC_ONLY, mode.diskStatus);
        assertEquals(1000, mode.publicLBA);
        assertEquals(100, mode.reservAreaLBA);
        assertEquals(Set.of(), Fixtures.names(new File("E:")));
        assertFalse(link.login("1234", 'E'));
        assertFalse(has(link.getCDROMLetter(), 'F'));
        assertFalse(new File("F:").exists());
    }

    @Test
    void writeToCdromPutsTheImageFilesOnIt() throws Exception {
        File iso = Fixtures.image(Fixtures.tree("cd-src", "a.txt", "dir/b.txt"), "cd.iso");
        assertTrue(has(link.getCDROMLetter(), 'F'));
        new File("F:", "viejo.txt").createNewFile();
        // With letter '\0' the image still lands on F and replaces the old file.
        assertTrue(link.writeToCDROM(iso.getPath(), true, '\0'));
        assertEquals(Set.of("a.txt", "dir", "dir/b.txt"), Fixtures.names(new File("F:")));
        // Writing fails for a missing image, for the non-CD-ROM letter E, and for F once E has
        // been reformatted as shown.
        assertFalse(link.writeToCDROM("falta.iso", true, 'F'));
        assertFalse(link.writeToCDROM(iso.getPath(), true, 'E'));
        link.doLBAFormat(1000, 0, 1, 0, DiskStatus.Status.CDROM_PUBLIC_ONLY.ordinal(), 'E', "", "", "");
        assertFalse(link.writeToCDROM(iso.getPath(), true, 'F'));
    }

    @Test
    void smiTestFormatsAndChecksThePasswords() throws Exception {
        // Standard output is captured so SMITest's printed progress can be checked, and it is
        // restored even if main throws.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            SMITest.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString().contains("login y logout OK\nzona reservada inicializada"), out.toString());
        assertEquals("1235540000001", link.getSerialNumber('E'));
    }

    @Test
    void helloJniPrintsAGreeting() throws Exception {
        // HelloJNI runs in a child JVM that gets this test's class path and library path, so it
        // finds its classes and native library the same way.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), "link.HelloJNI").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.startsWith("Hola"), out);
    }
}
