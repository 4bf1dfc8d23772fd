import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Quit from the main menu. The emulator ends the MIDlet, so this class runs alone in its JVM.
 */
public class QuitTest {

    @Test
    public void quitDestroysTheMidletAndNotifiesTheEmulator() throws Exception {
        Phone.mainMenu();
        // Keeps the game MIDlet before quitting, since MainMidlet.instance is null afterwards and
        // the last check compares against it.
        MIDlet game = MainMidlet.instance;
        Phone.selectMainMenuItem(5);
        // The menu acts on the press; after it the MIDlet is gone
        Phone.press(Phone.FIRE);
        assertNull(MainMidlet.instance);
        assertNotSame("the emulator's launcher runs instead", game, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
