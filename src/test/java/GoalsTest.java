/*
 * Plays one winning $10 round up to each goal in turn. It checks the score at each goal, the $200
 * wallet after the first goal, the high score entry after the final goal, and that a new game
 * starts back at stage 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The goals: $5000 goes on to the final goal, $20000 ends the game.
 */
public class GoalsTest {

    /**
     * Wins a $10 round with the wallet $10 short of the goal: 18 against 17.
     */
    private static void winTo(int goal) throws Exception {
        // With goal 5000 the wallet starts at 4990, and the $10 win brings it to exactly 5000.
        BlackjackCanvas.chips = goal - 10;
        Phone.rig(8, 6, 7, 19);
        Phone.bet(2);
        Phone.waitTurn();
        Phone.choose(1);
    }

    @Test
    public void theFirstGoalGoesOnFrom200AndTheFinalGoalEndsTheGame() throws Exception {
        Phone.betting();
        winTo(5000);
        Phone.waitState(14);
        assertEquals(1, BlackjackCanvas.stage);
        assertEquals("the wallet and the bonus for one round", 5000 + 5000 - 1, BlackjackCanvas.maxChips);
        Phone.key(Phone.FIRE);
        Phone.waitState(15);
        // Passing the first goal leaves a $200 wallet to play on to the final goal.
        assertEquals(200, BlackjackCanvas.chips);
        Phone.key(Phone.FIRE);
        Phone.waitState(16);
        Phone.key(Phone.FIRE);
        Phone.waitBetting();

        winTo(20000);
        Phone.waitState(17);
        assertEquals(20000 + 20000 - 1, BlackjackCanvas.maxChips);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.display().getCurrent() instanceof MenuScreen);
        // One digit gives a non-empty name, so the right soft key saves the score instead of being
        // refused.
        Phone.key(Phone.DIGIT2);
        Phone.key(Phone.RIGHT_SOFT);
        // The saved value is the score, 20000 + 20000 - 1 = 39999, and rankOf puts it first.
        assertEquals(new Integer(39999), MainMidlet.screen.highScoreValues.elementAt(0));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(3);

        // The next game starts before the first goal again
        Phone.selectMainMenuItem(1);
        Phone.key(Phone.FIRE);
        Phone.waitState(13);
        Phone.key(Phone.FIRE);
        Phone.waitState(15);
        // stage was 1 after the first goal, and a new game puts it back to 0.
        assertEquals(0, BlackjackCanvas.stage);
    }
}
