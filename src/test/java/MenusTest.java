/*
 * Walks the main menu, the options screen and the instructions with menu keys. It checks the
 * selected indexes, the volume steps and limits, and the settings record "A" written when options
 * are kept. It also checks the page limits of the instructions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * The main menu, the options and the instructions.
 */
public class MenusTest {

    @Test
    public void theMainMenuWrapsAndSkipsContinueWithoutASavedGame() throws Exception {
        Phone.mainMenu();
        Phone.selectMainMenuItem(1);
        // From item 1, up wraps to the last item, 5, and down from 5 comes back to 1, passing over
        // item 0 since no game is saved.
        Phone.key(Phone.UP);
        assertEquals(5, BlackjackCanvas.menuIndex);
        Phone.key(Phone.DOWN);
        assertEquals(1, BlackjackCanvas.menuIndex);
        Phone.key(Phone.DOWN);
        assertEquals(2, BlackjackCanvas.menuIndex);
    }

    private static void selectOption(int option) throws Exception {
        // Relies on down wrapping through the three options to reach any of them.
        while (BlackjackCanvas.optionIndex != option) {
            Phone.key(Phone.DOWN);
        }
    }

    @Test
    public void optionsAreKeptWithTheRightSoftKeyAndRestoredWithTheLeft() throws Exception {
        Phone.mainMenu();
        Phone.selectMainMenuItem(3);
        Phone.key(Phone.FIRE);
        Phone.waitState(9);

        selectOption(0);
        boolean vibration = BlackjackCanvas.vibrationEnabled;
        Phone.key(Phone.FIRE);
        assertEquals(!vibration, BlackjackCanvas.vibrationEnabled);
        Phone.key(Phone.UP);
        assertEquals("up wraps", 2, BlackjackCanvas.optionIndex);
        Phone.key(Phone.DOWN);
        assertEquals("down wraps", 0, BlackjackCanvas.optionIndex);

        // Music: the volume rises in steps of 5 up to 100, and stays while the music is off
        selectOption(1);
        Phone.key(Phone.RIGHT);
        // One step of 5 gave 55, so the volume started at 50; ten more steps would reach 105 but
        // stop at 100.
        assertEquals(55, BlackjackCanvas.musicVolume);
        for (int i = 0; i < 10; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals(100, BlackjackCanvas.musicVolume);
        Phone.key(Phone.FIRE);
        assertFalse(BlackjackCanvas.musicEnabled);
        Phone.key(Phone.LEFT);
        assertEquals(100, BlackjackCanvas.musicVolume);
        Phone.key(Phone.FIRE);
        assertTrue(BlackjackCanvas.musicEnabled);

        // Sound: the volume falls in steps of 5 down to 0
        selectOption(2);
        for (int i = 0; i < 6; i++) {
            Phone.key(Phone.LEFT);
        }
        assertEquals(0, BlackjackCanvas.soundVolume);
        Phone.key(Phone.FIRE);
        assertFalse(BlackjackCanvas.soundEnabled);

        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(3);
        assertEquals(3, BlackjackCanvas.menuIndex);
        // The reads show the field order: sound on, sound volume, music on, music volume,
        // vibration. Sound is off at 0 and music is on at 100.
        DataInputStream settings = Phone.record("A");
        assertFalse(settings.readBoolean());
        assertEquals(0, settings.readByte());
        assertTrue(settings.readBoolean());
        assertEquals(100, settings.readByte());
        assertEquals(!vibration, settings.readBoolean());

        // A change left with the left soft key is undone
        Phone.key(Phone.FIRE);
        Phone.waitState(9);
        Phone.key(Phone.FIRE);
        assertTrue(BlackjackCanvas.soundEnabled);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(3);
        assertFalse(BlackjackCanvas.soundEnabled);
        assertEquals(3, BlackjackCanvas.menuIndex);
    }

    @Test
    public void theInstructionsTurnPagesWithinTheText() throws Exception {
        Phone.mainMenu();
        Phone.selectMainMenuItem(2);
        Phone.key(Phone.FIRE);
        Phone.waitState(12);
        BlackjackCanvas canvas = MainMidlet.screen;
        assertTrue(canvas.pageCount >= 2);
        assertEquals(0, canvas.currentPage);

        Phone.key(Phone.UP);
        assertEquals(0, canvas.currentPage);
        // pageCount presses are one more than needed from page 0, which checks that down stops at
        // the last page.
        for (int i = 0; i < canvas.pageCount; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(canvas.pageCount - 1, canvas.currentPage);
        Phone.key(Phone.UP);
        assertEquals(canvas.pageCount - 2, canvas.currentPage);

        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(3);
        assertEquals(2, BlackjackCanvas.menuIndex);
    }
}
