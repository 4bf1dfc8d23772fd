/*
 * Starts the game, answers with the right soft key in state 22 and checks that both flags go off
 * and are written to record A.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * The sound question answered with no.
 */
public class SoundOffTest {

    @Test
    public void noTurnsMusicAndSoundOffAndSavesThem() throws Exception {
        Phone.start();
        Phone.waitState(22);

        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(1, BlackjackCanvas.state);
        assertFalse(BlackjackCanvas.musicEnabled);
        assertFalse(BlackjackCanvas.soundEnabled);
        DataInputStream settings = Phone.record("A");
        assertFalse("sound saved", settings.readBoolean());
        // Skips the byte stored between the sound and music flags.
        settings.readByte();
        assertFalse("music saved", settings.readBoolean());
    }
}
