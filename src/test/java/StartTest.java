/*
 * Answers with the left soft key, checks that both flags are on and saved to record A, then
 * presses fire in states 1, 2 and 19 in turn until state 3 shows new game selected and resources
 * loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * The start: the sound question, the splash screens and the main menu.
 */
public class StartTest {

    @Test
    public void yesTurnsMusicAndSoundOnAndTheSplashesLeadToTheMainMenu() throws Exception {
        Phone.start();
        Phone.waitState(22);

        Phone.key(Phone.LEFT_SOFT);
        assertTrue(BlackjackCanvas.musicEnabled);
        assertTrue(BlackjackCanvas.soundEnabled);
        DataInputStream settings = Phone.record("A");
        assertTrue("sound saved", settings.readBoolean());
        // Skips the byte between the two flags.
        settings.readByte();
        assertTrue("music saved", settings.readBoolean());

        for (int splash : new int[] {1, 2, 19}) {
            Phone.waitState(splash);
            Phone.key(Phone.FIRE);
        }
        Phone.waitState(3);
        assertEquals("new game selected", 1, BlackjackCanvas.menuIndex);
        assertTrue(BlackjackCanvas.resourcesLoaded);
    }
}
