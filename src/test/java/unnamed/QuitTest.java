/*
 * Checks that Back on the menu ends the MIDlet by polling for up to 2 s, 40 tries of 50 ms, until
 * the emulator drops the MIDlet's context.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void backOnTheMenuEndsTheMidlet() throws Exception {
        MIDlet midlet = Phone.start();
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        Phone.command("Back");
        for (int i = 0; i < 40 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            Thread.sleep(50);
        }
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
