/*
 * Moves images between a new token E with password 1234 and local folders. An image is unpacked to
 * the public partition, and another goes to the secure partition only with the right password;
 * images are then built back from each partition. E lists whichever partition is active, so after
 * the secure unpack E shows only s.txt.
 */
package iso;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Set;

import org.junit.jupiter.api.Test;

import link.Fixtures;
import link.SMILink;

/** Images to and from the token's partitions, through ISOGeneral on PowerISO with a SMILink. */
class PartitionImagesTest {

    @Test
    void imagesGoToAndComeFromThePublicAndSecurePartitions() throws Exception {
        Fixtures.plugNew('E');
        SMILink link = new SMILink();
        link.forceChangePassword("1234", "", 'E');
        PowerISO iso = new PowerISO();
        File out = Fixtures.tree("particiones salida");
        Set<String> pub = Set.of("a.txt", "carpeta", "carpeta/c.txt");
        assertEquals(0, iso.extractISOToPublic('E', Fixtures.image(Fixtures.tree("publica", "a.txt", "carpeta/c.txt"), "publica.iso"), link));
        assertEquals(pub, Fixtures.names(new File("E:")));
        File secure = Fixtures.image(Fixtures.tree("segura", "s.txt"), "segura.iso");
        // A wrong password returns -1 and leaves E unchanged for the correct attempt that follows.
        assertEquals(-1, iso.extractISOToPrivate('E', "mala", secure, link));
        assertEquals(0, iso.extractISOToPrivate('E', "1234", secure, link));
        assertEquals(Set.of("s.txt"), Fixtures.names(new File("E:")));
        assertEquals(0, iso.createISOFromPrivate('E', "1234", out, "privada", link));
        assertEquals(Set.of("s.txt"), Fixtures.entries(new File(out, "privada.iso")));
        assertEquals(0, iso.createISOFromPublic('E', out, "publica", link));
        assertEquals(pub, Fixtures.entries(new File(out, "publica.iso")));
    }
}
