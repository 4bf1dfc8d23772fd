import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the game in MicroEmulator in-process without a window, once per JVM, sends it keys
 * on its display's event thread and waits for its state.
 */
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * Directions are digit keys, so UP and DIGIT2 are the same code.
     */
    static final int UP = Canvas.KEY_NUM2;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int FIRE = Canvas.KEY_NUM5;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int DIGIT2 = Canvas.KEY_NUM2;
    static final int DIGIT3 = Canvas.KEY_NUM3;

    /**
     * The emulator starts once per JVM, so all tests share the game's static state and record
     * stores.
     */
    private static boolean started = false;

    interface Condition {
        boolean holds() throws Exception;
    }

    interface Action {
        void run() throws Exception;
    }

    private Phone() {
    }

    /**
     * Starts MicroEmulator with the game unless it runs already, and waits for the canvas.
     */
    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            // Record stores are kept in memory, so each JVM starts with none.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MainMidlet"});
        }
        // Waited for on every call, also when the emulator runs already.
        waitFor("the canvas", () -> MainMidlet.screen != null && display().getCurrent() != null);
    }

    /**
     * Starts the game and gets it past the start: answers the sound question with yes and
     * skips the splash screens when they are still to come.
     */
    static void pastTheStart() throws Exception {
        start();
        if (BlackjackCanvas.state == 22) {
            key(LEFT_SOFT);
        }
        skipSplashes();
    }

    /**
     * Starts the game and brings it to the main menu.
     */
    static void mainMenu() throws Exception {
        pastTheStart();
        waitState(3);
    }

    /**
     * Starts the game and brings it to the betting of a game of type 0.
     */
    static void betting() throws Exception {
        pastTheStart();
        if (BlackjackCanvas.state == 3) {
            newGame(0);
        }
        waitBetting();
    }

    /**
     * Presses fire on the splash and loading screens until the main menu shows.
     */
    static void skipSplashes() throws Exception {
        final int[] state = new int[1];
        do {
            onEventThread(() -> {
                state[0] = BlackjackCanvas.state;
                // The state is read and the key sent in the same event-thread call, so the key
                // reaches the state that was checked.
                if (state[0] == 1 || state[0] == 2 || state[0] == 19) {
                    MainMidlet.screen.keyPressed(FIRE);
                    MainMidlet.screen.keyReleased(FIRE);
                }
            });
            // Gives the game time to move on before the state is read again.
            Thread.sleep(50);
        } while (state[0] == 1 || state[0] == 2 || state[0] == 19);
    }

    /**
     * Moves the main menu selection to the given item.
     */
    static void selectMainMenuItem(int item) throws Exception {
        while (BlackjackCanvas.menuIndex != item) {
            key(DOWN);
        }
    }

    /**
     * Starts a new game of the given table type from the main menu, up to the betting.
     */
    static void newGame(int type) throws Exception {
        selectMainMenuItem(1);
        key(FIRE);
        waitState(13);
        while (BlackjackCanvas.gameTypeIndex != type) {
            key(DOWN);
        }
        key(FIRE);
        waitState(15);
        key(FIRE);
        waitState(16);
        key(FIRE);
        waitBetting();
    }

    static void waitBetting() throws Exception {
        waitFor("the betting", () -> BlackjackCanvas.state == 6 && BlackjackCanvas.moveKind == 0);
    }

    static void waitTurn() throws Exception {
        waitFor("the player's turn", () -> BlackjackCanvas.state == 6 && BlackjackCanvas.moveKind == 1);
    }

    /**
     * Decides the next cards: player, player, dealer up card, dealer hole card, then each card
     * drawn. Only during the betting, right after the shuffle.
     */
    static void rig(int... cards) {
        // Each card must still be in the deck at position i or later. A card named twice needs two
        // copies there.
        int[] deck = BlackjackCanvas.deck;
        for (int i = 0; i < cards.length; i++) {
            // Swaps each card into place, so the deck keeps each card once
            int j = i;
            while (deck[j] != cards[i]) {
                j++;
            }
            deck[j] = deck[i];
            deck[i] = cards[i];
        }
    }

    /**
     * Returns the wallet in cents.
     */
    static int wallet() {
        // Example: $197.50 gives 19750.
        return BlackjackCanvas.chips * 100 + BlackjackCanvas.chipCents;
    }

    /**
     * Bets the given chips (0: $1, 1: $5, 2: $10, 3: $25), deals and waits for the cards.
     */
    static void bet(int... chipButtons) throws Exception {
        for (int i = 0; i < chipButtons.length; i++) {
            choose(chipButtons[i]);
        }
        choose(4);
    }

    /**
     * Loses the game with a $1 wallet, the player standing on 17 against 19, after raising the
     * score to the given value, and presses fire on the game over.
     */
    static void loseTheGame(int score) throws Exception {
        betting();
        BlackjackCanvas.chips = 1;
        BlackjackCanvas.maxChips = score;
        rig(8, 5, 7, 21);
        bet(0);
        waitTurn();
        choose(1);
        waitState(18);
        key(FIRE);
    }

    /**
     * Selects the given betting button or play action with left and right, then presses fire.
     */
    static void choose(int index) throws Exception {
        // Gives up after six moves, when the index cannot be reached.
        for (int i = 0; BlackjackCanvas.actionIndex != index; i++) {
            if (i == 6) {
                throw new AssertionError("cannot select " + index);
            }
            // Held, not just pressed, because the table reads keys on its tick.
            hold(index < BlackjackCanvas.actionIndex ? LEFT : RIGHT);
        }
        hold(FIRE);
    }

    static Display display() {
        return Display.getDisplay(MainMidlet.instance);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Waits up to 30 s. The failure names the current state.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + BlackjackCanvas.state + ")");
            }
            Thread.sleep(10);
        }
    }

    static void waitState(final int state) throws Exception {
        waitFor("state " + state, () -> BlackjackCanvas.state == state);
    }

    /**
     * Runs the action on the display's event thread and waits for it to end.
     */
    static void onEventThread(final Action action) throws Exception {
        // result[0] marks the end of the action, and result[1] keeps what it threw.
        final Object[] result = new Object[2];
        display().callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                result[1] = t;
            }
            synchronized (result) {
                result[0] = Boolean.TRUE;
                result.notifyAll();
            }
        });
        synchronized (result) {
            long end = System.currentTimeMillis() + 30000;
            while (result[0] == null && System.currentTimeMillis() < end) {
                // After 30 s the wait returns even if the action has not run.
                result.wait(100);
            }
        }
        // Exceptions are rethrown as they are. Errors such as failed assertions are wrapped in an
        // AssertionError.
        if (result[1] instanceof Exception) {
            throw (Exception) result[1];
        }
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
    }

    static void press(final int keyCode) throws Exception {
        onEventThread(() -> {
            Displayable current = display().getCurrent();
            // Key presses go to the high score screen when it shows, otherwise to the canvas, even
            // while another screen is shown.
            if (current instanceof MenuScreen) {
                ((MenuScreen) current).keyPressed(keyCode);
            } else {
                MainMidlet.screen.keyPressed(keyCode);
            }
        });
    }

    static void release(final int keyCode) throws Exception {
        onEventThread(() -> {
            // Releases reach only the canvas, and only while it is current.
            if (display().getCurrent() == MainMidlet.screen) {
                MainMidlet.screen.keyReleased(keyCode);
            }
        });
    }

    /**
     * A menu key: pressed and released at once.
     */
    static void key(int keyCode) throws Exception {
        press(keyCode);
        release(keyCode);
    }

    /**
     * A table key: held down until a game tick has read it.
     */
    static void hold(int keyCode) throws Exception {
        press(keyCode);
        // keyMask back at 0 means a tick has read the key.
        waitFor("the tick to read the key", () -> BlackjackCanvas.keyMask == 0);
        release(keyCode);
    }

    /**
     * Returns the records of the store, none when it does not exist.
     */
    static List<DataInputStream> records(final String name) throws Exception {
        final List<DataInputStream> records = new ArrayList<DataInputStream>();
        onEventThread(() -> {
            String[] names = RecordStore.listRecordStores();
            // listRecordStores returns null when no store exists.
            if (names == null || !Arrays.asList(names).contains(name)) {
                return;
            }
            RecordStore store = RecordStore.openRecordStore(name, false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                records.add(new DataInputStream(new ByteArrayInputStream(enumeration.nextRecord())));
            }
            store.closeRecordStore();
        });
        return records;
    }

    /**
     * Returns the first record of the store, or null when there is none.
     */
    static DataInputStream record(String name) throws Exception {
        List<DataInputStream> records = records(name);
        return records.isEmpty() ? null : records.get(0);
    }
}
