/*
 * Runs the access control window through a whole session on a new token E whose password is forced
 * to 1234. The test fails login with an empty and a wrong password, then logs in and checks that
 * the buttons swap. It then logs out, extracts the token and expects the drive list to empty.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;
import static link.Fixtures.click;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import link.Fixtures;
import link.SMILink;

/** The access control window, as its main starts it. */
class AccesControlTest {

    @Test
    void entersWithThePasswordLeavesAndExtracts() throws Exception {
        Fixtures.plugNew('E');
        new SMILink().forceChangePassword("1234", "", 'E');
        AccesControl ac = new AccesControl();
        ac.setVisible(true);
        AccesControl.Panel panel = (AccesControl.Panel) ac.getContentPane();
        // Polls up to 100 times at 50 ms, about five seconds, because the drive list may still be
        // empty when the window shows.
        for (int i = 0; i < 100 && panel.comboDisk.getItemCount() == 0; i++)
            Thread.sleep(50);
        assertEquals("E", panel.comboDisk.getItemAt(0));
        assertEquals("Contrase?a incorrecta", click(panel.login));
        panel.pass.setText("mala");
        assertEquals("Contrase?a incorrecta", click(panel.login));
        panel.pass.setText("1234");
        assertEquals("Ha entrado exitosamente", click(panel.login));
        // An empty task queued and awaited on the event thread lets the button changes made after
        // the login dialog land before they are checked.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(panel.logout.isEnabled());
        assertFalse(panel.login.isEnabled());
        assertEquals("Ha salido exitosamente", click(panel.logout));
        SwingUtilities.invokeAndWait(panel.extractor::doClick);
        assertEquals(0, panel.comboDisk.getItemCount());
        ac.dispose();
    }
}
