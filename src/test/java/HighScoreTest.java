/*
 * Drives the high score screen through Phone. It opens the list from the main menu and leaves it
 * with the left soft key. It types a name by multi-tap for a 12000 score and checks its rank and
 * the records of store "B". Finally it checks that a 0 score skips the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The high score screen: the list from the main menu, and a new score after a game.
 */
public class HighScoreTest {

    @Test
    public void theListShowsAndBackReturnsToHighScoresInTheMainMenu() throws Exception {
        Phone.mainMenu();
        Phone.selectMainMenuItem(4);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.display().getCurrent() instanceof MenuScreen);
        final MenuScreen menu = (MenuScreen) Phone.display().getCurrent();
        // paint is called directly on an off-screen 208 by 208 image, on the event thread as a
        // real repaint would be, to run the list drawing.
        Phone.onEventThread(() -> menu.paint(Image.createImage(208, 208).getGraphics()));
        assertEquals(5, MainMidlet.screen.highScoreValues.size());

        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(3);
        assertSame(MainMidlet.screen, Phone.display().getCurrent());
        assertEquals(4, BlackjackCanvas.menuIndex);
    }

    @Test
    public void aNewBestScoreIsTypedAndKeptAtItsRank() throws Exception {
        Phone.mainMenu();
        Phone.loseTheGame(12000);
        assertTrue(Phone.display().getCurrent() instanceof MenuScreen);
        final MenuScreen menu = (MenuScreen) Phone.display().getCurrent();

        // An empty name is refused: the entry stays open
        Phone.key(Phone.RIGHT_SOFT);
        // Multi-tap: 2 2 2 gives "c"; after a pause 2 starts "a"; 3 gives "d", erased
        Phone.key(Phone.DIGIT2);
        Phone.key(Phone.DIGIT2);
        Phone.key(Phone.DIGIT2);
        // 1100 ms is past MULTI_TAP_DELAY of 1000 ms, so the next 2 appends a new character
        // instead of cycling the last one.
        Thread.sleep(1100);
        Phone.key(Phone.DIGIT2);
        Phone.key(Phone.DIGIT3);
        // The left soft key erases the character typed with 3 and resets lastKey, so a following 3
        // would not cycle.
        Phone.key(Phone.LEFT_SOFT);
        Phone.onEventThread(() -> menu.paint(Image.createImage(208, 208).getGraphics()));
        Phone.key(Phone.RIGHT_SOFT);

        // Two kept scores, 20000 and 15000, are not lower than 12000, so rankOf gives 2 and 10000
        // moves down to 3.
        assertEquals("ca", MainMidlet.screen.highScoreNames.elementAt(2));
        assertEquals(new Integer(12000), MainMidlet.screen.highScoreValues.elementAt(2));
        assertEquals(new Integer(10000), MainMidlet.screen.highScoreValues.elementAt(3));
        assertEquals(5, MainMidlet.screen.highScoreValues.size());
        // saveScore rewrites the store with one record per kept score, a UTF name then an int, so
        // the ints sum to 20000 + 15000 + 12000 + 10000 + 5000 = 62000.
        List<DataInputStream> records = Phone.records("B");
        assertEquals(5, records.size());
        int total = 0;
        for (DataInputStream record : records) {
            record.readUTF();
            total += record.readInt();
        }
        assertEquals(20000 + 15000 + 12000 + 10000 + 5000, total);

        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(3);
        assertSame(MainMidlet.screen, Phone.display().getCurrent());
    }

    @Test
    public void aScoreBelowTheFifthGoesStraightToTheMainMenu() throws Exception {
        Phone.mainMenu();
        Phone.loseTheGame(0);
        Phone.waitState(3);
        assertSame(MainMidlet.screen, Phone.display().getCurrent());
        assertEquals(1, BlackjackCanvas.menuIndex);
    }
}
