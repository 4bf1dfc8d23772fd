import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The pause menu at the table.
 */
public class PauseTest {

    @Test
    public void hidingTheGameWhileDealingPausesItAndContinueResumesTheRound() throws Exception {
        Phone.mainMenu();
        Phone.newGame(0);
        Phone.rig(8, 5, 7, 21);
        Phone.choose(0);
        Phone.choose(4);
        Phone.onEventThread(() -> {
            assertEquals("dealing", 5, BlackjackCanvas.state);
            Phone.display().setCurrent(new Form("call"));
        });
        Phone.waitState(20);
        Phone.onEventThread(() -> Phone.display().setCurrent(MainMidlet.screen));
        Phone.waitFor("the canvas", () -> Phone.display().getCurrent() == MainMidlet.screen);
        assertEquals(20, BlackjackCanvas.state);

        Phone.key(Phone.FIRE);
        Phone.waitTurn();
    }
}
