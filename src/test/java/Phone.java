import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

/**
 * Starts the game in MicroEmulator in-process without a window, once per JVM, sends it keys
 * on its display's event thread and waits for its state.
 */
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = Canvas.KEY_NUM2;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int FIRE = Canvas.KEY_NUM5;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int DOWN = Canvas.KEY_NUM8;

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
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MainMidlet"});
        }
        waitFor("the canvas", () -> MainMidlet.screen != null && display().getCurrent() != null);
    }

    /**
     * Starts the game, answers the sound question with the given soft key and skips the splash
     * screens up to the main menu.
     */
    static void toMainMenu(int answer) throws Exception {
        start();
        waitState(22);
        key(answer);
        skipSplashes();
    }

    /**
     * Presses fire on the splash and loading screens until the main menu shows.
     */
    static void skipSplashes() throws Exception {
        while (BlackjackCanvas.state != 3) {
            onEventThread(() -> {
                int s = BlackjackCanvas.state;
                if (s == 1 || s == 2 || s == 19) {
                    MainMidlet.screen.keyPressed(FIRE);
                    MainMidlet.screen.keyReleased(FIRE);
                }
            });
            Thread.sleep(50);
        }
    }

    static Display display() {
        return Display.getDisplay(MainMidlet.instance);
    }

    static void waitFor(String what, Condition condition) throws Exception {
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
                result.wait(100);
            }
        }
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
            if (current instanceof MenuScreen) {
                ((MenuScreen) current).keyPressed(keyCode);
            } else {
                MainMidlet.screen.keyPressed(keyCode);
            }
        });
    }

    static void release(final int keyCode) throws Exception {
        onEventThread(() -> {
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
     * A table key: held down across a game tick.
     */
    static void hold(int keyCode) throws Exception {
        press(keyCode);
        Thread.sleep(120);
        release(keyCode);
    }

    /**
     * Returns the first record of the store, or null when there is none.
     */
    static DataInputStream record(final String name) throws Exception {
        final byte[][] data = new byte[1][];
        onEventThread(() -> {
            try {
                RecordStore store = RecordStore.openRecordStore(name, false);
                data[0] = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
                store.closeRecordStore();
            } catch (Exception e) {
                data[0] = null;
            }
        });
        return data[0] == null ? null : new DataInputStream(new ByteArrayInputStream(data[0]));
    }
}
