/*
 * Exercises the table's pause menu through Phone. A round is paused by hiding the canvas and then
 * resumed. From one game each pause item is then used in turn: continue, restart, options kept or
 * restored, and save and exit. The save is continued later at the same table and at the other one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The pause menu at the table.
 */
public class PauseTest {

    @Test
    public void hidingTheGameWhileDealingPausesItAndContinueResumesTheRound() throws Exception {
        Phone.betting();
        Phone.rig(8, 5, 7, 21);
        Phone.bet(0);
        Phone.onEventThread(() -> {
            assertEquals("dealing", 5, BlackjackCanvas.state);
            // Showing another Displayable mid-deal hides the canvas; the test then waits for state
            // 20.
            Phone.display().setCurrent(new Form("call"));
        });
        Phone.waitState(20);
        // The canvas shown again stays in state 20 until fire picks item 0.
        Phone.onEventThread(() -> Phone.display().setCurrent(MainMidlet.screen));
        Phone.waitFor("the canvas", () -> Phone.display().getCurrent() == MainMidlet.screen);
        assertEquals(20, BlackjackCanvas.state);

        Phone.key(Phone.FIRE);
        Phone.waitTurn();
        Phone.choose(1);
        Phone.waitBetting();
    }

    private static void selectPauseItem(int item) throws Exception {
        while (BlackjackCanvas.menuIndex != item) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
    }

    /**
     * Skips sound on, sound volume, music on and music volume to read the vibration flag, the
     * fifth field of the first "A" record.
     */
    private static boolean savedVibration() throws Exception {
        java.io.DataInputStream settings = Phone.record("A");
        settings.readBoolean();
        settings.readByte();
        settings.readBoolean();
        settings.readByte();
        return settings.readBoolean();
    }

    @Test
    public void thePauseMenuContinuesRestartsSetsOptionsAndSaves() throws Exception {
        Phone.betting();
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(20, BlackjackCanvas.state);
        selectPauseItem(0);
        assertEquals(6, BlackjackCanvas.state);

        // Restart: a new game of the same type
        Phone.choose(2);
        Phone.key(Phone.RIGHT_SOFT);
        selectPauseItem(1);
        assertEquals(15, BlackjackCanvas.state);
        // Restart clears the $10 chip placed by choose(2) and gives a fresh $200 wallet.
        assertEquals(200, BlackjackCanvas.chips);
        assertEquals(0, BlackjackCanvas.bet1Dollars);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.waitBetting();

        // Options: the right soft key keeps them, the left soft key restores them
        Phone.key(Phone.LEFT_SOFT);
        selectPauseItem(2);
        assertEquals(21, BlackjackCanvas.state);
        while (BlackjackCanvas.optionIndex != 0) {
            Phone.key(Phone.DOWN);
        }
        boolean vibration = BlackjackCanvas.vibrationEnabled;
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(20, BlackjackCanvas.state);
        assertEquals(!vibration, savedVibration());
        selectPauseItem(2);
        Phone.key(Phone.FIRE);
        // The left soft key restores what was kept, so the flip saved earlier with the right soft
        // key remains.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(20, BlackjackCanvas.state);
        assertEquals(!vibration, BlackjackCanvas.vibrationEnabled);

        // Save and exit, then continue from the main menu: a $5 blackjack leaves cents
        selectPauseItem(0);
        Phone.rig(12, 24, 7, 6);
        Phone.bet(1);
        Phone.waitBetting();
        Phone.choose(2);
        Phone.key(Phone.LEFT_SOFT);
        selectPauseItem(3);
        Phone.waitState(3);
        assertEquals("continue", 0, BlackjackCanvas.menuIndex);
        assertNotNull(Phone.record("C"));
        Phone.key(Phone.FIRE);
        Phone.waitBetting();
        // A $5 blackjack paying $7.50 makes $207.50 and maxChips 207. The $10 chip placed by
        // choose(2) before saving then leaves $197.50 with bet1Dollars 10. The continue brings all
        // of these back.
        assertEquals(197, BlackjackCanvas.chips);
        assertEquals(50, BlackjackCanvas.chipCents);
        assertEquals(10, BlackjackCanvas.bet1Dollars);
        assertEquals("the score", 207, BlackjackCanvas.maxChips);
        assertEquals(1, BlackjackCanvas.gamesPlayed);
        assertEquals(5, BlackjackCanvas.lastBet);

        // The end of the game deletes the save
        Phone.choose(5);
        Phone.loseTheGame(0);
        Phone.waitState(3);
        // Losing the game removes record "C", so continue is no longer offered.
        assertNull(Phone.record("C"));
        assertFalse(BlackjackCanvas.canContinue);

        // A save of the other table, continued after the phone restarts (which resets the type
        // and the table loaded), comes back at its own table with the deck in its place
        Phone.newGame(1);
        Phone.key(Phone.LEFT_SOFT);
        selectPauseItem(3);
        Phone.waitState(3);
        // Type 0 and no loaded table, as after a restart, so the continue has to load type 1 and
        // its table from the save.
        Phone.onEventThread(() -> {
            BlackjackCanvas.gameType = 0;
            BlackjackCanvas.cachedGameType = -1;
        });
        Phone.key(Phone.FIRE);
        Phone.waitBetting();
        assertEquals(1, BlackjackCanvas.gameType);
        assertEquals("the table loaded", 1, BlackjackCanvas.cachedGameType);
        assertEquals("the deck", 39, BlackjackCanvas.moveX);
    }
}
