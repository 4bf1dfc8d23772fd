/*
 * Opens the table menu from the main menu, checks its type selection and leaving it, then starts a
 * game of type 1 and checks its table image, stage 0 and the $200 wallet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A new game: the table menu, the start and goal dialogs, the betting.
 */
public class NewGameTest {

    @Test
    public void theTableMenuStartsAGameOfTheChosenType() throws Exception {
        Phone.mainMenu();
        Phone.selectMainMenuItem(1);
        Phone.key(Phone.FIRE);
        Phone.waitState(13);
        Phone.key(Phone.UP);
        assertEquals(1, BlackjackCanvas.gameTypeIndex);
        Phone.key(Phone.DOWN);
        assertEquals(0, BlackjackCanvas.gameTypeIndex);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(3);
        assertEquals(1, BlackjackCanvas.menuIndex);

        // Fire opens the table menu again with type 1 still selected, so the game started is of
        // type 1.
        Phone.key(Phone.FIRE);
        Phone.waitState(13);
        Phone.key(Phone.FIRE);
        Phone.waitState(15);
        assertEquals(1, BlackjackCanvas.gameType);
        int[] pixel = new int[1];
        BlackjackCanvas.images[16].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals("the blue table, /b2.png", 0x0A2A6A, pixel[0] & 0xFFFFFF);
        assertEquals(0, BlackjackCanvas.stage);
        Phone.key(Phone.FIRE);
        Phone.waitState(16);
        Phone.key(Phone.FIRE);
        Phone.waitBetting();
        assertEquals(200, BlackjackCanvas.chips);
    }
}
