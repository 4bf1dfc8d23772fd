import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The game canvas: splash screens, menus, options and the blackjack table.
 */
public final class BlackjackCanvas extends GameCanvas implements Runnable {

    /** Background of the splash screens and of the menus. */
    public static Image backgroundImage;

    /**
     * The current game type (selects the table image and the deck position).
     */
    public static int gameType = 0;

    /**
     * The current game stage.
     * 0: before the first goal; 1: between the first goal and the final one.
     */
    public static int stage = 0;

    /**
     * The game type whose table image is currently loaded.
     */
    public static int cachedGameType = -1;

    /**
     * The single Runtime instance.
     */
    public static final Runtime runtime = Runtime.getRuntime();

    /**
     * The shared text buffer.
     */
    public static final StringBuffer textBuffer = new StringBuffer();

    /**
     * The array of images used in the game.
     */
    public static Image[] images = new Image[17];

    /**
     * The array of sprites used in the game.
     */
    public static Sprite[] sprites = null;

    /**
     * The total number of resources to be loaded.
     */
    public int loadTotal = 0;

    /**
     * The current resource index being loaded (0 based).
     */
    public int loadIndex = 0;

    /**
     * A hashtable used to avoid loading the same string several times.
     */
    public Hashtable stringCache = new Hashtable();

    /**
     * Tone data played as sound effects: a card dealt (also the volume feedback) and a chip bet.
     */
    private static final byte[] cardTone = new byte[] { 2, 74, 58, -128, 64, 0, -13, 72, 34, -61, 76, 53, 2, -84, 34, -64, 0 };
    private static final byte[] chipTone = new byte[] { 2, 74, 58, -128, 64, 1, 82, 72, 45, 2, 113, 73, 24, 32, -44, 18, 114, 0, 0 };

    /**
     * The font used by the game for the menus and as default text.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * The height of a text line.
     */
    public static int lineHeight = font.getHeight() + 1;

    /**
     * The current game finite state.
     */
    public static int state;

    /**
     * The state to return to when leaving the in-game menu.
     */
    public static int lastState;

    /**
     * A timer used to show a splash screen for a short time.
     */
    public static int transitionTimer = 3000;

    /**
     * The last time the game run() was called.
     */
    private static long lastTick = 0;

    /**
     * The game action related to the last key event.
     */
    public static int lastGameAction = 9999;

    /**
     * A bit mask of the table keys pressed since the last game tick:
     * <ul>
     *   <li>0x002: UP key</li>
     *   <li>0x004: LEFT key</li>
     *   <li>0x020: RIGHT key</li>
     *   <li>0x040: DOWN key</li>
     *   <li>0x100: FIRE key</li>
     * </ul>
     */
    public static int keyMask = 0;

    /**
     * True while one of the keyboard keys is pressed.
     */
    public static boolean keyHeld = false;

    /**
     * The code of the last pressed key.
     */
    public static int lastKeyCode = 0;

    /**
     * Booleans used to record which keys are pressed.
     */
    public static boolean leftSoftPressed, rightSoftPressed, fireHeld, leftHeld, rightHeld, upHeld, downHeld;

    /**
     * The horizontal origin of the menu panels and twice that value.
     */
    public int panelX = 0;
    public int panelInset = 0;

    public int maxParticles = 200;

    /**
     * The record stores used to save/load the settings and the game.
     */
    public static RecordStore settingsStore = null;
    public static RecordStore gameStore = null;

    /**
     * The high score names and values.
     */
    public Vector highScoreNames = new Vector();
    public Vector highScoreValues = new Vector();

    /**
     * A single Random instance.
     */
    public static final Random random = new Random();

    /**
     * The game sound settings: enabled/disabled and its volume.
     */
    public static boolean soundEnabled;
    public static byte soundVolume;
    private Sound sound = null;

    /**
     * The game music settings: enabled/disabled and its volume.
     */
    public static boolean musicEnabled;
    public static byte musicVolume;
    private Player player = null;

    /**
     * The game vibration setting: enabled/disabled.
     */
    public static boolean vibrationEnabled;

    /**
     * The high score screen.
     */
    public MenuScreen menu = null;

    /**
     * The horizontal origin and the width of the high score panel.
     */
    public int margin = 16;
    public int panelWidth = 208 - 2 * margin;

    /**
     * The timer used to pause the dealing sequence.
     */
    public static int dealTimer;

    /**
     * The bets: dollars and cents for each hand.
     */
    public static int bet1Dollars, bet2Dollars, bet1Cents, bet2Cents;

    /**
     * The bonuses: dollars and cents for each hand.
     */
    public static int bonus1Dollars, bonus2Dollars, bonus1Cents, bonus2Cents;

    /**
     * The current phase of the dealing sequence.
     */
    public static byte dealPhase;

    /**
     * The playing deck (52 cards).
     */
    public static int[] deck = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51 };

    /**
     * The current index into the deck.
     */
    public static int deckIndex;

    /**
     * The width and height of a card.
     */
    public static int cardWidth, cardHeight;

    /**
     * True when the dealer hole card is shown.
     */
    public static boolean dealerHoleRevealed;

    /**
     * The dealer cards and total value.
     */
    public static int[] dealerHand = new int[12];
    public static int dealerTotal;

    /**
     * The flying card and the flying chips animations.
     */
    public static int moveFrames, moveX, moveY;
    public static int animFrames, animX, animY;

    /**
     * The table keys read at the last game tick.
     */
    public static boolean leftFlag, rightFlag, upFlag, downFlag, actionFlag;

    /**
     * The player wallet in dollars and cents.
     */
    public static int chips, chipCents;

    /**
     * The score of the player.
     */
    public static int maxChips;

    /**
     * The player hands (two if split) and their total values.
     */
    public static int[] playerHand1 = new int[12];
    public static int[] playerHand2 = new int[12];
    public static int playerTotal1, playerTotal2, activeHand;

    /**
     * The action mode (0: betting, 1: playing) and the selected action.
     */
    public static int moveKind, actionIndex;

    /**
     * The last bet played.
     */
    public static int lastBet;

    /**
     * The timer for the blinking active hand marker.
     */
    public static int flashTimer = 0;

    /**
     * The number of rounds played.
     */
    public static int gamesPlayed;

    /**
     * The particle engine, a single array for each property.
     */
    public static int[] particleX = new int[200];
    public static int[] particleY = new int[200];
    public static int[] particleVx = new int[200];
    public static int[] particleVy = new int[200];
    public static int[] particleAx = new int[200];
    public static int[] particleAy = new int[200];
    public static int[] particleColor = new int[200];
    public static int[] particleSize = new int[200];
    public static int[] particleLife = new int[200];
    public static Image[] particleImages = new Image[200];

    /**
     * True once the initial images and sprites are loaded.
     */
    public static boolean resourcesLoaded = false;

    /**
     * True when a saved game exists.
     */
    public static boolean canContinue;

    /**
     * The wrapped lines of the instructions text.
     */
    public Vector messageLines;

    /**
     * The instructions paging: lines per page, current page and page count.
     */
    public int linesPerPage, currentPage, pageCount;

    /**
     * The selected item of the menus.
     */
    public static int menuIndex;
    public static int optionIndex;
    public static int gameTypeIndex;

    /**
     * The main menu items.
     */
    private Vector mainMenuItems = null;

    /**
     * The in-game menu items.
     */
    private Vector ingameMenuItems = null;

    /**
     * The game type menu items.
     */
    private Vector gameTypeItems = null;

    /**
     * Creates the canvas, loads the settings, the texts and the high scores.
     */
    public BlackjackCanvas() {
        super(false);
        setFullScreenMode(true);

        System.err.println("Game() - in");

        updateLineHeight();

        // Sets the initial menu indices
        menuIndex = 0;
        optionIndex = 0;
        gameTypeIndex = 0;

        // Loads the player options from the record store
        setDefaultSettings();
        loadSettings();

        mainMenuItems = new Vector();
        mainMenuItems.addElement(getString("21"));
        mainMenuItems.addElement(getString("20"));
        mainMenuItems.addElement(getString("23"));
        mainMenuItems.addElement(getString("22"));
        mainMenuItems.addElement(getString("24"));
        mainMenuItems.addElement(getString("25"));

        ingameMenuItems = new Vector();
        ingameMenuItems.addElement(getString("21"));
        ingameMenuItems.addElement(getString("26"));
        ingameMenuItems.addElement(getString("22"));
        ingameMenuItems.addElement(getString("27"));

        gameTypeItems = new Vector();
        gameTypeItems.addElement(getString("4"));
        gameTypeItems.addElement(getString("5"));

        // Fills the default high scores
        initScores();

        // Loads the saved high scores
        readTopScores();

        // Starts with the sound question screen
        state = 22;

        System.err.println("Game() - out");
    }

    /**
     * Called when the canvas is shown.
     */
    public final void showNotify() {
        repaint();

        // Starts or re-starts the game main loop
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    /**
     * Called when the canvas is hidden.
     */
    public final void hideNotify() {
        // If playing pause the game
        if (state == 5) {
            lastState = state;
            showIngameMenu();
        }
    }

    /**
     * Starts a new game.
     */
    private void newGame() {
        System.err.println("newGame() - in");
        System.err.print("free memory:");
        System.err.println(runtime.freeMemory());
        restartGame();
        System.err.println("newGame() - out");
    }

    private void restartGame() {
        System.err.println("restartGame() - in");

        stopSong();

        // Resets the player score
        maxChips = 0;
        stage = 0;
        prepareGame();

        System.err.println("restartGame() - out");
    }

    private void prepareGame() {
        System.err.print("prepareGame(gameType=");
        System.err.print(gameType);
        System.err.print(") - in [");
        System.err.print(Runtime.getRuntime().freeMemory());
        System.err.println(" byte(s) free]");

        System.gc();

        loadTable();

        initGame();

        state = 15;

        System.err.println("prepareGame() - out");
    }

    /**
     * Loads the table image of the current game type.
     */
    private static void loadTable() {
        // Only reloads the table image when the game type changed
        if (cachedGameType != gameType) {
            images[16] = null;
            System.gc();
            loadGameResources(gameType);
            cachedGameType = gameType;
        }
    }

    /**
     * Shows the main menu.
     */
    private void showMainMenu() {
        System.err.println("mainMenu() - in");

        // Without a saved game the "continue" item is skipped
        canContinue = canLoadGame();
        // menuIndex 0 is "continue". It is moved to "new game" when there is no save to load.
        if (menuIndex == 0 && !canContinue) {
            menuIndex = 1;
        }

        playMainMusic();

        state = 3;

        repaint();
        serviceRepaints();
        Display.getDisplay(MainMidlet.instance).callSerially(this);

        System.err.println("mainMenu() - out");
    }

    /**
     * Shows the in-game (pause) menu.
     */
    private void showIngameMenu() {
        menuIndex = 0;
        state = 20;
        repaint();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    /**
     * Initializes the dealer, the player and the effects.
     */
    private void initGame() {
        System.err.println("initGame() - in");
        initDealer();
        initPlayer();
        resetEffects();
        System.err.println("initGame() - out");
    }

    /**
     * A single tick of the game engine.
     */
    private void tick() {
        updateGame();
        updateRoundAction();
        updateParticles();
    }

    /**
     * The game main loop.
     */
    public final void run() {
        Thread.yield();

        // Keeps the loop at one tick every 40 ms
        if (System.currentTimeMillis() - lastTick < 40L) {
            Display.getDisplay(MainMidlet.instance).callSerially(this);
            return;
        }

        // The loop stops while another displayable, such as the high score screen, is shown.
        // showNotify() restarts it.
        if (Display.getDisplay(MainMidlet.instance).getCurrent() != this) {
            return;
        }

        switch (state) {
        case 1:
            if (transitionTimer > 0) {
                transitionTimer -= 40;
            } else {
                // The old background is dropped and collected before the next image is loaded, so
                // two splash images are never held at once.
                backgroundImage = null;
                System.gc();
                backgroundImage = loadImage("/p.png");
                state = 2;
                transitionTimer = 3000;
                repaint();
            }
            Display.getDisplay(MainMidlet.instance).callSerially(this);
            break;

        case 2:
            if (transitionTimer > 0) {
                transitionTimer -= 40;
            } else {
                backgroundImage = null;
                System.gc();
                backgroundImage = loadImage("/s.png");
                state = 19;
                transitionTimer = 3000;
                repaint();
            }
            Display.getDisplay(MainMidlet.instance).callSerially(this);
            break;

        case 5:
        case 6:
        case 7:
        case 8:
            tick();
            // falls through
        case 15:
        case 16:
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
            break;

        case 19:
            // Loads the resources while the splash screen shows
            if (!resourcesLoaded) {
                playMainMusic();
                loadInitialResources();
            }

            if (transitionTimer > 0) {
                transitionTimer -= 40;
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;
            }
            showMainMenu();
            return;

        default:
            break;
        }

        lastTick = System.currentTimeMillis();
    }

    /**
     * Refreshes the key flags from the raw key code and current game action.
     *
     * @param keyCode the raw key code that produced the event
     */
    private static void updateKeyFlags(int keyCode) {
        // -6 and -7 are compared by absolute value, so soft key codes match whichever sign the
        // device reports.
        leftSoftPressed  = keyHeld && Math.abs(keyCode) == Math.abs(-6);
        rightSoftPressed = keyHeld && Math.abs(keyCode) == Math.abs(-7);
        fireHeld  = keyHeld && (keyCode == KEY_NUM5 || lastGameAction == FIRE);
        leftHeld  = keyHeld && (keyCode == KEY_NUM4 || lastGameAction == LEFT);
        rightHeld = keyHeld && (keyCode == KEY_NUM6 || lastGameAction == RIGHT);
        upHeld    = keyHeld && (keyCode == KEY_NUM2 || lastGameAction == UP);
        downHeld  = keyHeld && (keyCode == KEY_NUM8 || lastGameAction == DOWN);
    }

    /**
     * Clears the raw key code and the current game action.
     */
    private void clearKeyState() {
        lastKeyCode = 9999;
        lastGameAction = 9999;
        updateKeyFlags(9999);
    }

    /**
     * Clears the key state, repaints and schedules the next run() tick.
     */
    private void refreshAfterKey() {
        System.err.println("keyReleasedHandled() - in");
        clearKeyState();
        repaint();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
        System.err.println("keyReleasedHandled() - out");
    }

    /**
     * Handles the keys of the table and of the simple dialogs.
     *
     * @param keyCode the raw key code
     */
    private void handleGameKey(int keyCode) {
        updateKeyFlags(keyCode);

        switch (state) {
        case 5:
        case 6:
            // Diagonal keys set two directions at once
            if (keyCode == KEY_NUM9) {
                // The diagonals set two directions at once and clear the opposite ones, so the
                // mask never holds both up and down, or both left and right.
                keyMask = keyMask | 0x40 | 0x20;
                keyMask &= ~6;
            } else if (keyCode == KEY_NUM3) {
                keyMask = keyMask | 2 | 0x20;
                keyMask &= ~0x44;
            } else if (keyCode == KEY_NUM7) {
                keyMask = keyMask | 0x40 | 4;
                keyMask &= ~0x22;
            } else if (keyCode == KEY_NUM1) {
                keyMask = keyMask | 2 | 4;
                keyMask &= ~0x60;
            } else if (keyCode == KEY_NUM8 || lastGameAction == DOWN) {
                keyMask |= 0x40;
            } else if (keyCode == KEY_NUM2 || lastGameAction == UP) {
                keyMask |= 2;
            } else if (keyCode == KEY_NUM4 || lastGameAction == LEFT) {
                keyMask |= 4;
                keyMask &= ~0x20;
            } else if (keyCode == KEY_NUM6 || lastGameAction == RIGHT) {
                keyMask |= 0x20;
                keyMask &= ~4;
            } else if (keyCode == KEY_NUM5 || lastGameAction == FIRE) {
                // Fire adds 256 instead of OR-ing it. A second press before the next tick carries
                // into bit 0x200, which the tick does not read.
                keyMask += 256;
            }

            // A soft key pauses the game
            if (!leftSoftPressed && !rightSoftPressed) {
                break;
            }
            lastState = state;
            showIngameMenu();
            return;

        case 14:
            if (!rightSoftPressed && !fireHeld) {
                break;
            }
            prepareGame();
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
            return;

        case 15:
            if (fireHeld) {
                state = 16;
                refreshAfterKey();
                return;
            }
            break;

        case 16:
            if (fireHeld) {
                state = 5;
                refreshAfterKey();
                return;
            }
            break;

        case 17:
        case 18:
            if (!rightSoftPressed && !fireHeld) {
                break;
            }
            // The game is over: the saved game is no longer valid
            deleteSavedGame();
            createMenu();
            if (menu.isHighScore(maxChips)) {
                state = 0;
                menu.enterScore(maxChips);
                Display.getDisplay(MainMidlet.instance).setCurrent(menu);
                menu.start();
                Thread.yield();
            } else {
                menu = null;
                runGc();
            }
            showMainMenu();
            // Set after showMainMenu() so that canContinue has already been refreshed.
            menuIndex = (canContinue ? 0 : 1);
            return;

        default:
            break;
        }
    }

    /**
     * Synchronizes the key flags with the released key code.
     *
     * @param keyCode the raw key code
     */
    private void syncKeyFlags(int keyCode) {
        updateKeyFlags(keyCode);
    }

    private void selectMainMenuItem() {
        // Continue the saved game
        if (menuIndex == 0) {
            stopSong();
            loadGame();
        }
        // New game: game type sub-menu
        if (menuIndex == 1) {
            state = 13;
            return;
        }
        // Instructions (read-only text)
        if (menuIndex == 2) {
            messageLines = null;
            System.gc();

            loadTextResource("/ins.d");

            int lineStep = lineHeight + 1;

            // Pages fit under the header and banner. With lineHeight 14: (208 - 45 - 19) / 15 - 1
            // = 8 lines.
            linesPerPage = (208 - 3 * lineStep - (lineHeight + 5)) / lineStep - 1;

            // Splits the text into lines that fit the panel
            messageLines = wrapText(textBuffer.toString(), 172);
            // This is a ceiling division. For example, 17 lines at 8 per page give 3 pages.
            pageCount = messageLines.size() / linesPerPage + (messageLines.size() % linesPerPage > 0 ? 1 : 0);

            currentPage = 0;

            state = 12;
            return;
        }
        // Options sub-menu
        if (menuIndex == 3) {
            state = 9;
            return;
        }
        // High scores
        if (menuIndex == 4) {
            state = 0;

            createMenu();

            Display.getDisplay(MainMidlet.instance).setCurrent(menu);

            menu.start();

            Thread.yield();
            return;
        }
        // Quit
        if (menuIndex == 5) {
            state = 0;
            MainMidlet.quitApp();
        }
    }

    private void selectInGameItem() {
        // Continue the paused game
        if (menuIndex == 0) {
            state = lastState;
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }
        // Restarts the game
        if (menuIndex == 1) {
            restartGame();
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }
        // In-game options
        if (menuIndex == 2) {
            state = 21;
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }
        // Saves the game and returns to the main menu
        if (menuIndex == 3) {
            saveGame();
            stopSong();
            showMainMenu();
            menuIndex = (canContinue ? 0 : 1);
        }
    }

    private void handleMenuKey(int keyCode) {
        updateKeyFlags(keyCode);

        switch (state) {
        case 3:
            if (upHeld) {
                // Without a saved game, index 0 ("continue") is never selected, so the wrap goes
                // to 1.
                if (menuIndex > (canContinue ? 0 : 1)) {
                    menuIndex--;
                } else {
                    menuIndex = mainMenuItems.size() - 1;
                }
                refreshAfterKey();
                return;
            }
            if (downHeld) {
                menuIndex = (menuIndex < mainMenuItems.size() - 1 ? menuIndex + 1 : (canContinue ? 0 : 1));
                refreshAfterKey();
                return;
            }
            if (fireHeld) {
                selectMainMenuItem();
                // The high score screen and quit set state 0 and leave this canvas, so no repaint
                // is scheduled then.
                if (state != 0) {
                    refreshAfterKey();
                    return;
                }
            }
            break;

        case 9:
        case 21:
            if (upHeld) {
                if (optionIndex > 0) {
                    optionIndex--;
                } else {
                    optionIndex = 2;
                }
                refreshAfterKey();
            }

            if (downHeld) {
                if (optionIndex < 2) {
                    optionIndex++;
                } else {
                    optionIndex = 0;
                }
                refreshAfterKey();
            }

            if (rightHeld) {
                if (optionIndex == 1 && musicEnabled) {
                    // Increases the music volume
                    if (musicVolume < 100) {
                        // Steps of 5 stay within 0..100 because the values start as multiples of
                        // 5.
                        musicVolume += 5;
                    }
                    setMusicVolume(musicVolume);
                }

                if (optionIndex == 2 && soundEnabled) {
                    // Increases the sound volume
                    if (soundVolume < 100) {
                        soundVolume += 5;
                    }
                    playVolumeFeedback();
                }

                if (optionIndex == 0) {
                    vibrationEnabled = !vibrationEnabled;
                    // Vibrates to test it
                    if (vibrationEnabled) {
                        vibrate(200);
                    }
                }

                refreshAfterKey();
            }

            if (leftHeld) {
                if (optionIndex == 1 && musicEnabled) {
                    // Decreases the music volume
                    if (musicVolume > 0) {
                        musicVolume -= 5;
                    }
                    setMusicVolume(musicVolume);
                }

                if (optionIndex == 2 && soundEnabled) {
                    // Decreases the sound volume
                    if (soundVolume > 0) {
                        soundVolume -= 5;
                    }
                    playVolumeFeedback();
                }

                if (optionIndex == 0) {
                    vibrationEnabled = !vibrationEnabled;
                }
                refreshAfterKey();
            }

            if (fireHeld) {
                if (optionIndex == 0) {
                    vibrationEnabled = !vibrationEnabled;
                    // Vibrates to test it
                    if (vibrationEnabled) {
                        vibrate(200);
                    }
                }

                if (optionIndex == 1) {
                    musicEnabled = !musicEnabled;
                    // Music can only be restarted from the main options (state 9). The in-game
                    // options never start it.
                    if (!musicEnabled) {
                        stopSong();
                    } else if (state == 9) {
                        playMainMusic();
                    }
                }

                if (optionIndex == 2) {
                    soundEnabled = !soundEnabled;
                }

                refreshAfterKey();
            }

            // Cancel: restores the saved settings
            if (leftSoftPressed) {
                stopSong();

                loadSettings();

                if (state == 9) {
                    menuIndex = 3;
                    showMainMenu();
                }
                if (state == 21) {
                    showIngameMenu();
                }

                refreshAfterKey();
            }

            // Confirm: saves the current settings
            if (rightSoftPressed) {
                saveSettings();

                if (state == 9) {
                    menuIndex = 3;
                    showMainMenu();
                }
                if (state == 21) {
                    showIngameMenu();
                    return;
                }
            }
            break;

        case 10:
            System.err.println("MODE_MAINMENU_HIGHSCORE");

            state = 0;
            createMenu();

            Display.getDisplay(MainMidlet.instance).setCurrent(menu);

            menu.start();

            Thread.yield();
            break;

        case 12:
            if (downHeld) {
                if (currentPage < pageCount - 1) {
                    // Next page
                    currentPage++;
                    refreshAfterKey();
                    return;
                }
                break;
            }
            if (upHeld) {
                if (currentPage > 0) {
                    // Previous page
                    currentPage--;
                    refreshAfterKey();
                    return;
                }
                break;
            }
            if (!fireHeld && !leftSoftPressed) {
                break;
            }
            // Returns to the main menu
            menuIndex = 2;
            showMainMenu();
            refreshAfterKey();
            return;

        case 13:
            if (upHeld) {
                if (gameTypeIndex > 0) {
                    gameTypeIndex--;
                } else {
                    gameTypeIndex = gameTypeItems.size() - 1;
                }
                refreshAfterKey();
                return;
            }
            if (downHeld) {
                if (gameTypeIndex < gameTypeItems.size() - 1) {
                    gameTypeIndex++;
                } else {
                    gameTypeIndex = 0;
                }
                refreshAfterKey();
                return;
            }
            // Returns to the main menu
            if (leftSoftPressed) {
                menuIndex = 1;
                showMainMenu();
                refreshAfterKey();
                return;
            }
            // Starts a game of the selected type
            if (fireHeld) {
                gameType = gameTypeIndex;
                refreshAfterKey();
                stopSong();
                newGame();
                return;
            }
            break;

        case 20:
            if (upHeld) {
                if (menuIndex > 0) {
                    menuIndex--;
                } else {
                    menuIndex = ingameMenuItems.size() - 1;
                }
                refreshAfterKey();
            }
            if (downHeld) {
                if (menuIndex < ingameMenuItems.size() - 1) {
                    menuIndex++;
                } else {
                    menuIndex = 0;
                }
                refreshAfterKey();
            }
            if (fireHeld) {
                selectInGameItem();
                refreshAfterKey();
                return;
            }
            break;

        default:
            break;
        }
    }

    public final void keyPressed(int keyCode) {
        keyHeld = true;

        lastKeyCode = keyCode;

        // Soft keys have no game action
        lastGameAction = 9999;
        // Soft keys skip getGameAction(), so they cannot also act as a direction or fire.
        if (Math.abs(lastKeyCode) != Math.abs(-6) && Math.abs(lastKeyCode) != Math.abs(-7)) {
            lastGameAction = getGameAction(lastKeyCode);
        }

        // Both handlers see every key. Each one switches on the state, so only the one for the
        // current state acts.
        handleMenuKey(lastKeyCode);

        handleGameKey(lastKeyCode);
    }

    /**
     * Handles the key releases of the splash and sound question screens.
     *
     * @param keyCode the raw key code of the release
     */
    private void handleKeyRelease(int keyCode) {
        switch (state) {
        // Skips the splash screens
        case 1:
        case 2:
        case 19:
            if (fireHeld) {
                transitionTimer = 0;
                return;
            }
            break;

        case 22:
            // Left soft key enables music and sound, right soft key disables them. Either choice
            // is saved and starts the splash.
            if (Math.abs(keyCode) == Math.abs(-6)) {
                // Activates music and sound
                musicEnabled = true;
                soundEnabled = true;

                saveSettings();

                state = 1;
                transitionTimer = 3000;
            }
            if (Math.abs(keyCode) == Math.abs(-7)) {
                // Deactivates music and sound
                musicEnabled = false;
                soundEnabled = false;

                saveSettings();

                state = 1;
                transitionTimer = 3000;
            }
            refreshAfterKey();
            return;

        default:
            break;
        }
    }

    public final void keyReleased(int keyCode) {
        // Soft keys have no game action
        lastGameAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            lastGameAction = getGameAction(keyCode);
        }

        // Clears the released directions from the key mask
        if (keyCode == KEY_NUM9) {
            // Each diagonal release clears the same two bits its press set.
            keyMask &= ~0x60;
        } else if (keyCode == KEY_NUM3) {
            keyMask &= ~0x22;
        } else if (keyCode == KEY_NUM7) {
            keyMask &= ~0x44;
        } else if (keyCode == KEY_NUM1) {
            keyMask &= ~6;
        } else if (keyCode == KEY_NUM8 || lastGameAction == DOWN) {
            keyMask &= ~0x40;
        } else if (keyCode == KEY_NUM2 || lastGameAction == UP) {
            keyMask &= ~2;
        } else if (keyCode == KEY_NUM4 || lastGameAction == LEFT) {
            keyMask &= ~4;
        } else if (keyCode == KEY_NUM6 || lastGameAction == RIGHT) {
            keyMask &= ~0x20;
        } else if (keyCode == KEY_NUM5 || lastGameAction == FIRE) {
            keyMask &= ~0x100;
        }

        keyHeld = false;

        handleKeyRelease(keyCode);

        syncKeyFlags(keyCode);
    }

    /**
     * Draws the splash screens, the loading bar and the sound question.
     *
     * @param g the graphics context to draw on
     */
    private void paintOverlay(Graphics g) {
        switch (state) {
        case 1:
        case 2:
            g.setColor(0x000000);
            g.fillRect(0, 0, 208, 208);

            if (backgroundImage != null) {
                g.drawImage(backgroundImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            break;

        // The splash screen with the loading progress bar
        case 19:
            g.setColor(0x000000);
            g.fillRect(0, 0, 208, 208);

            if (backgroundImage != null) {
                g.drawImage(backgroundImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
            }

            // loadImages() sets loadTotal and loadIndex and repaints before each image, so this
            // bar advances as each image loads.
            if (loadTotal > 0 && loadIndex < loadTotal - 1) {
                g.setColor(0x000000);
                g.fillRect(0, 208 - lineHeight - 2, 208, lineHeight + 2);

                // Width of the bar in 8.8 fixed point arithmetic
                int loadStep = ((((loadIndex << 8) << 8) / ((loadTotal - 1) << 8)) * (208 << 8)) >> 8 >> 8;
                g.setColor(0x35C879);
                g.fillRect(0, 208 - lineHeight - 2, loadStep, lineHeight + 2);

                g.setColor(0xFFFFFF);
                drawCenteredTextOnCanvas(getString("38"), 208 - lineHeight - 1, g, this);

                // The label is drawn twice: first whole, then clipped to the filled width so the
                // part over the bar is redrawn on top of it.
                g.setClip(0, 0, loadStep, 208);
                g.setColor(0xFFFFFF);
                drawCenteredTextOnCanvas(getString("38"), 208 - lineHeight - 1, g, this);

                g.setColor(0x000000);
                g.drawRect(0, 208 - lineHeight - 2, 208, lineHeight + 2);
            }
            break;

        // Asks whether to enable the sound
        case 22:
            g.setColor(0x000000);
            g.fillRect(0, 0, 208, 208);

            g.setColor(0xFFFFFF);
            drawCenteredText(getString("42"), (208 - lineHeight) / 2, g);

            textBuffer.setLength(0);
            textBuffer.append(getString("43"));
            drawLeftText(textBuffer.toString(), 208 - lineHeight - 1, g);

            textBuffer.setLength(0);
            textBuffer.append(getString("44"));
            drawRightText(textBuffer.toString(), 208 - lineHeight - 1, g);
            return;

        default:
            break;
        }
    }

    /**
     * Paints the background of every menu screen: the background image
     * centered in the canvas.
     *
     * @param g the graphics context to draw on
     */
    private void paintMenuBackground(Graphics g) {
        System.err.println("paintMenuBackground() - in");

        panelX = 41;
        panelInset = panelX * 2;

        g.setClip(0, 0, 208, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 208, 208);

        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
        }

        System.err.println("paintMenuBackground() - out");
    }

    /**
     * Draws a framed panel with an optional title header.
     *
     * @param g             the graphics context to draw on
     * @param text          the panel title
     * @param headerVisible true to show the header block
     * @param x             the panel horizontal origin
     * @param y             the panel vertical origin
     * @param width         the panel width
     * @param height        the panel height
     */
    private void drawPanel(Graphics g, String text, boolean headerVisible, int x, int y, int width, int height) {
        g.setClip(0, 0, 208, 208);

        g.setColor(0x4E7849);
        g.fillRect(x, y, width, height);

        int cornerWidth = sprites[8].getWidth();
        int cornerHeight = sprites[8].getWidth();
        int edgeWidth = sprites[9].getWidth();
        int edgeHeight = sprites[10].getHeight();

        g.setColor(0x4E7849);
        g.fillRect(x - cornerWidth, y - cornerHeight, width + 2 * cornerWidth, height + 2 * cornerHeight);

        // Draws the corners
        sprites[8].setFrame(0);
        sprites[8].setPosition(x - cornerWidth, y - cornerHeight);
        sprites[8].paint(g);
        sprites[8].setFrame(1);
        sprites[8].setPosition(x + width, y - cornerHeight);
        sprites[8].paint(g);
        sprites[8].setFrame(2);
        sprites[8].setPosition(x - cornerWidth, y + height);
        sprites[8].paint(g);
        sprites[8].setFrame(3);
        sprites[8].setPosition(x + width, y + height);
        sprites[8].paint(g);

        // Draws the upper and lower borders
        int edgeX = x;
        while (true) {
            // The last tile is pulled back to end flush with the right edge. The tiles can
            // overlap, but the border never overruns a width that is not a whole number of tiles.
            if (edgeX > x + width - edgeWidth) {
                edgeX = x + width - edgeWidth;
            }

            sprites[9].setFrame(0);
            sprites[9].setPosition(edgeX, y - cornerHeight);
            sprites[9].paint(g);
            sprites[9].setFrame(1);
            sprites[9].setPosition(edgeX, y + height);
            sprites[9].paint(g);

            if (edgeX == x + width - edgeWidth) {
                // Draws the left and right borders
                int edgeY = y;
                while (true) {
                    if (edgeY > y + height - edgeHeight) {
                        edgeY = y + height - edgeHeight;
                    }

                    sprites[10].setFrame(0);
                    sprites[10].setPosition(x - cornerWidth, edgeY);
                    sprites[10].paint(g);

                    sprites[10].setFrame(1);
                    sprites[10].setPosition(x + width, edgeY);
                    sprites[10].paint(g);

                    if (edgeY == y + height - edgeHeight) {
                        if (headerVisible) {
                            g.setColor(0x35C879);
                            g.fillRect(x, y, width, lineHeight + 4);

                            // The header clip lets drawCenteredText() center within the panel
                            // instead of the whole screen.
                            g.setClip(x, 0, width, 208);

                            textBuffer.setLength(0);
                            textBuffer.append(text.toLowerCase());
                            g.setColor(0xFFFFFF);

                            drawCenteredText(textBuffer.toString(), y + 2, g);

                            // Draws the separator below the header
                            int separatorX = x;
                            while (true) {
                                if (separatorX > x + width - edgeWidth) {
                                    separatorX = x + width - edgeWidth;
                                }

                                g.drawImage(images[12], separatorX, y + lineHeight + 4, Graphics.TOP | Graphics.LEFT);

                                if (separatorX == x + width - edgeWidth) {
                                    return;
                                }

                                separatorX += edgeWidth;
                            }
                        }
                        return;
                    }

                    edgeY += edgeHeight;
                }
            }

            edgeX += edgeWidth;
        }
    }

    /**
     * Paints a single menu entry, highlighted when selected.
     *
     * @param g           the graphics context to draw on
     * @param label       the item label
     * @param itemY       the item vertical origin
     * @param selected    true when the entry is the selected one
     */
    private void drawMenuItem(Graphics g, String label, int itemY, boolean selected) {
        g.setClip(0, 0, 208, 208);

        g.setColor(0xFFFFFF);

        if (selected) {
            g.setColor(0x35C879);
            g.fillRect(panelX, itemY, 208 - panelInset, lineHeight + 4);
            g.setColor(0xFFFFFF);

            // Draws the decoration along the highlight edges
            int markWidth = images[11].getWidth();
            int markHeight = images[11].getHeight();
            int markX = panelX;
            while (true) {
                if (markX > panelX + (208 - panelInset) - markWidth) {
                    markX = panelX + (208 - panelInset) - markWidth;
                }

                g.drawImage(images[11], markX, itemY - markHeight / 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[11], markX, itemY + lineHeight + 4 - markHeight / 2, Graphics.TOP | Graphics.LEFT);

                if (markX == panelX + (208 - panelInset) - markWidth) {
                    break;
                }

                markX += markWidth;
            }
        }

        g.setClip(0, 0, 208, 208);

        drawCenteredText(label.toLowerCase(), itemY + 2, g);
    }

    /**
     * Paints a single option item: the option name on the left and the
     * option value on the right, highlighted when selected.
     *
     * @param g           the graphics context to draw on
     * @param optionName  the option label
     * @param optionValue the current option value
     * @param itemY       the item vertical origin
     * @param selected    true when the entry is the selected one
     */
    private void drawOptionItem(Graphics g, String optionName, String optionValue, int itemY, boolean selected) {
        g.setClip(panelX, 0, 208 - panelInset, 208);

        g.setColor(0xFFFFFF);

        if (selected) {
            g.setColor(0x35C879);
            g.fillRect(panelX, itemY, 208 - panelInset, lineHeight + 4);
            g.setColor(0xFFFFFF);

            // Draws the decoration along the highlight edges
            int markWidth = images[11].getWidth();
            int markHeight = images[11].getHeight();
            int markX = panelX;
            while (true) {
                if (markX > panelX + (208 - panelInset) - markWidth) {
                    markX = panelX + (208 - panelInset) - markWidth;
                }

                g.drawImage(images[11], markX, itemY - markHeight / 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[11], markX, itemY + lineHeight + 4 - markHeight / 2, Graphics.TOP | Graphics.LEFT);

                if (markX == panelX + (208 - panelInset) - markWidth) {
                    break;
                }

                markX += markWidth;
            }
        }

        g.setClip(panelX, 0, 208 - panelInset, 208);

        drawLeftText(optionName, itemY + 2, g);

        drawRightText(optionValue, itemY + 2, g);
    }

    /**
     * Paints a single option row with both texts in small letters.
     *
     * @param g           the graphics context to draw on
     * @param optionName  the option label
     * @param optionValue the current option value
     * @param itemY       the row vertical origin
     * @param selected    true when the entry is the selected one
     */
    private void drawOptionRow(Graphics g, String optionName, String optionValue, int itemY, boolean selected) {
        drawOptionItem(g, optionName.toLowerCase(), optionValue.toLowerCase(), itemY, selected);
    }

    /**
     * Paints the main menu.
     */
    private void paintMainMenu(Graphics g) {
        System.err.println("paintMainMenu() - in");

        int count = mainMenuItems.size();

        int itemHeight = lineHeight + 4;

        // The "continue" item is hidden without a saved game
        int listHeight = count * itemHeight - (canContinue ? 0 : itemHeight);

        listHeight += 4;

        int headerHeight = 4 + (lineHeight + 4 + images[12].getHeight());

        int panelHeight = listHeight + headerHeight;

        int panelY = (208 - panelHeight) / 2;

        drawPanel(g, getString("18"), true, panelX, panelY, 208 - panelInset, panelHeight);

        int itemY = panelY + headerHeight;

        for (int i = 0; i < count; i++) {
            if (i >= (canContinue ? 0 : 1)) {
                drawMenuItem(g, mainMenuItems.elementAt(i).toString(), itemY, i == menuIndex);

                itemY += itemHeight;
            }
        }

        System.err.println("paintMainMenu() - out");
    }

    /**
     * Paints the in-game menu.
     */
    private void paintIngameMenu(Graphics g) {
        System.err.println("Game.paintIngameMenu() - in");

        int count = ingameMenuItems.size();

        int itemHeight = lineHeight + 4;

        int listHeight = count * itemHeight;

        int headerHeight = 4 + lineHeight + 4 + images[12].getHeight();

        int panelHeight = listHeight + (headerHeight + 4);

        int panelY = (208 - panelHeight) / 2;

        drawPanel(g, getString("19"), true, panelX, panelY, 208 - panelInset, panelHeight);

        int itemY = panelY + headerHeight;

        for (int i = 0; i < count; i++) {
            drawMenuItem(g, ingameMenuItems.elementAt(i).toString(), itemY, i == menuIndex);

            itemY += itemHeight;
        }
        System.err.println("Game.paintIngameMenu() - out");
    }

    /**
     * Paints the game type menu.
     */
    private void paintGameTypeMenu(Graphics g) {
        System.err.println("paintGameType() - in");

        int count = gameTypeItems.size();

        int itemHeight = lineHeight + 4;

        int listHeight = count * itemHeight;

        listHeight += 4;

        int headerHeight = 4 + (lineHeight + 4 + images[12].getHeight());

        int panelHeight = listHeight + headerHeight;

        int panelY = (208 - panelHeight) / 2;

        drawPanel(g, getString("3"), true, panelX, panelY, 208 - panelInset, panelHeight);

        int itemY = panelY + headerHeight;

        for (int i = 0; i < count; i++) {
            drawMenuItem(g, gameTypeItems.elementAt(i).toString(), itemY, i == gameTypeIndex);

            itemY += itemHeight;
        }

        paintBanner(g);

        System.err.println("paintGameType() - out");
    }

    /**
     * A paginated reader for the instructions text.
     *
     * @param g the graphics context to draw on
     */
    private void paintMessageList(Graphics g) {
        int firstLine = currentPage * linesPerPage;
        int lineCount = messageLines.size();
        int lineStep = lineHeight + 1;

        // The last page may be shorter
        int remaining = lineCount - firstLine;
        // A full page is 2 px taller than a short last page.
        int textHeight = linesPerPage * lineStep + 2;
        if (remaining < linesPerPage) {
            textHeight = remaining * lineStep;
        }

        textHeight += 4;

        int headerHeight = 4 + (lineHeight + 4 + images[12].getHeight());

        int panelHeight = textHeight + headerHeight;

        int textTop = headerHeight;

        g.setClip(0, 0, 208, 208);

        g.setColor(0x4E7849);
        g.fillRect(10, 7, 188, panelHeight);
        drawPanel(g, getString("23"), true, 10, 7, 188, panelHeight);

        g.setClip(10 + sprites[10].getWidth(), 0, 188, 208);

        g.setColor(0xFFFFFF);

        for (int i = firstLine; i < lineCount && i < firstLine + linesPerPage; i++) {
            String message = (String) messageLines.elementAt(i);
            drawCenteredText(message, 7 + textTop + (i - firstLine) * lineStep, g);
        }

        paintBanner(g);

        // Shows the page counter "1/x"
        if (pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(currentPage + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            drawBanner(g, textBuffer.toString(), false);
        }
    }

    /**
     * Shows the options: vibration, music and sound.
     */
    private void paintOptions(Graphics g) {
        System.err.println("Game.paintOptions() - in");

        int itemHeight = lineHeight + 4;

        paintBanner(g);

        drawBanner(g, getString("31"), false);

        g.setClip(panelX, 0, 208 - panelX, 208);

        // Three option rows
        int listHeight = itemHeight;
        listHeight += itemHeight;
        listHeight += itemHeight;

        int headerHeight = 4 + lineHeight + 4 + images[12].getHeight();

        int panelHeight = listHeight + (headerHeight + 4);

        int panelY = (208 - panelHeight) / 2;

        drawPanel(g, getString("22"), true, panelX, panelY, 208 - panelInset, panelHeight);

        int itemY = panelY + headerHeight;

        // The row whose top lies within one item height of this y is the highlighted one. The -1
        // keeps the row below from matching as well.
        int selectedY = itemY + (optionIndex * itemHeight) - 1;

        g.setColor(0xFFFFFF);

        drawOptionRow(g, getString("28"), (vibrationEnabled ? getString("33") : getString("34")), itemY, (itemY >= selectedY && itemY <= selectedY + itemHeight));
        itemY += itemHeight;

        if (musicEnabled) {
            drawOptionRow(g, getString("29"), musicVolume + "%", itemY, (itemY >= selectedY && itemY <= selectedY + itemHeight));
        } else {
            drawOptionRow(g, getString("29"), getString("34"), itemY, (itemY >= selectedY && itemY <= selectedY + itemHeight));
        }
        itemY += itemHeight;

        if (soundEnabled) {
            drawOptionRow(g, getString("30"), soundVolume + "%", itemY, (itemY >= selectedY && itemY <= selectedY + itemHeight));
        } else {
            drawOptionRow(g, getString("30"), getString("34"), itemY, (itemY >= selectedY && itemY <= selectedY + itemHeight));
        }

        System.err.println("Game.paintOptions() - out");
    }

    /**
     * Renders the table and the game dialogs for the current state.
     *
     * @param g the graphics context to draw on
     */
    private void paintState(Graphics g) {
        switch (state) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 20:
        case 21:
            paintTable(g);
            return;

        case 14:
            paintTable(g);
            // Fires only in state 14 (the first goal dialog), so the game keeps the chips reached
            // and goes on in stage 1; prepareGame() does not reset stage, and initPlayer() keeps
            // maxChips when stage is not 0.
            paintPrompt(g);
            return;

        case 15:
            paintTable(g);
            paintStartPrompt(g);
            return;

        case 16:
            paintTable(g);
            paintGoalPrompt(g);
            return;

        case 17:
            paintGameEnd(g);
            break;

        case 18:
            paintTable(g);
            paintGameOver(g);
            return;

        default:
            break;
        }
    }

    /**
     * Renders the table image, the hands, the bets and the particles.
     *
     * @param g the graphics context to draw on
     */
    private void paintTable(Graphics g) {
        g.setClip(0, 0, 208, 208);

        g.drawImage(images[16], 0, 208 - images[16].getHeight(), Graphics.TOP | Graphics.LEFT);

        paintGameTable(g);
        paintBoard(g);
        paintParticles(g);
    }

    /**
     * The dialog shown when the first goal is reached.
     *
     * @param g the graphics context to draw on
     */
    private void paintPrompt(Graphics g) {
        g.setColor(0xFFFFFF);
        drawDialog(g, getString("40"));
    }

    /**
     * The dialog shown before the game starts, depending on the stage.
     *
     * @param g the graphics context to draw on
     */
    private void paintStartPrompt(Graphics g) {
        g.setColor(0xFFFFFF);

        if (stage == 0) {
            drawDialog(g, getString("2"));
            return;
        }
        drawDialog(g, getString("1"));
    }

    /**
     * The dialog showing the goal of the current stage.
     *
     * @param g the graphics context to draw on
     */
    private void paintGoalPrompt(Graphics g) {
        g.setColor(0xFFFFFF);

        if (stage == 0) {
            drawDialog(g, getString("0") + " " + 5000);
            return;
        }
        drawDialog(g, getString("0") + " " + 20000);
    }

    /**
     * The screen shown when the final goal is reached.
     *
     * @param g the graphics context to draw on
     */
    private void paintGameEnd(Graphics g) {
        System.err.println("paintGameEnd() - in");

        paintMenuBackground(g);

        g.setClip(0, 0, 208, 208);

        drawDialog(g, getString("41").toLowerCase());

        textBuffer.setLength(0);
        textBuffer.append(getString("21"));
        drawBanner(g, textBuffer.toString().toLowerCase(), false);

        System.err.println("paintGameEnd() - out");
    }

    /**
     * The game over dialog.
     *
     * @param g the graphics context to draw on
     */
    private void paintGameOver(Graphics g) {
        g.setClip(0, 0, 208, 208);

        drawDialog(g, getString("39").toLowerCase());

        textBuffer.setLength(0);
        textBuffer.append(getString("21"));
        drawBanner(g, textBuffer.toString().toLowerCase(), false);
    }

    /**
     * Paints the game, then the menus, then the splash screens.
     *
     * @param g the graphics context to draw on
     */
    public final void paint(Graphics g) {
        g.setFont(font);

        paintState(g);

        paintScreen(g);

        paintOverlay(g);
    }

    /**
     * Draws the menu screens.
     *
     * @param g the graphics context to draw on
     */
    private void paintScreen(Graphics g) {
        switch (state) {
        case 3:
            paintMenuBackground(g);
            paintMainMenu(g);
            return;

        case 9:
            paintMenuBackground(g);
            paintOptions(g);
            break;

        case 12:
            paintMenuBackground(g);
            paintMessageList(g);
            return;

        case 13:
            paintMenuBackground(g);
            paintGameTypeMenu(g);
            return;

        case 20:
            paintIngameMenu(g);
            return;

        case 21:
            paintOptions(g);
            return;

        default:
            break;
        }
    }

    /**
     * Draws a framed label at the bottom of the screen.
     *
     * @param label  the banner text
     * @param onLeft true for the bottom left corner, false for the bottom right one
     */
    private void drawBanner(Graphics g, String label, boolean onLeft) {
        int barHeight = lineHeight + 2;

        g.setClip(0, 0, 208, 208);

        int cornerWidth = sprites[8].getWidth();
        int cornerHeight = sprites[8].getWidth();
        int edgeWidth = sprites[9].getWidth();
        int edgeHeight = sprites[10].getHeight();

        int bannerX = onLeft ? 0 : 126;

        g.setColor(0x4E7849);
        g.fillRect(bannerX - (onLeft ? 0 : cornerWidth), 208 - barHeight - cornerHeight, 82 + cornerWidth, barHeight + cornerHeight);

        if (onLeft) {
            sprites[8].setFrame(1);
            sprites[8].setPosition(bannerX + 82, 208 - barHeight - cornerHeight);
            sprites[8].paint(g);
        } else {
            sprites[8].setFrame(0);
            sprites[8].setPosition(bannerX - cornerWidth, 208 - barHeight - cornerHeight);
            sprites[8].paint(g);
        }

        // Draws the upper border
        int edgeX = bannerX;
        while (true) {
            if (edgeX > bannerX + 82 - edgeWidth) {
                edgeX = bannerX + 82 - edgeWidth;
            }

            sprites[9].setFrame(0);
            sprites[9].setPosition(edgeX, 208 - barHeight - cornerHeight);
            sprites[9].paint(g);

            if (edgeX == bannerX + 82 - edgeWidth) {
                // Draws the side border
                int edgeY = 208 - barHeight;
                while (true) {
                    if (edgeY > 208 - edgeHeight) {
                        edgeY = 208 - edgeHeight;
                    }

                    sprites[10].setFrame(onLeft ? 1 : 0);
                    sprites[10].setPosition(bannerX + (onLeft ? 82 : -cornerWidth), edgeY);
                    sprites[10].paint(g);

                    if (edgeY == 208 - edgeHeight) {
                        g.setClip(bannerX, 0, 82, 208);

                        g.setColor(0xFFFFFF);
                        drawCenteredText(label.toLowerCase(), 208 - barHeight + 1, g);

                        g.setClip(0, 0, 208, 208);
                        return;
                    }

                    edgeY += edgeHeight;
                }
            }

            edgeX += edgeWidth;
        }
    }

    /**
     * Draws the banner in the bottom left corner.
     *
     * @param g the graphics context to draw on
     */
    private void paintBanner(Graphics g) {
        drawBanner(g, getString("32"), true);
    }

    /**
     * Draws a framed one-line message in the middle of the screen, widening
     * the frame when the text does not fit.
     *
     * @param g the graphics context to draw on
     */
    private void drawDialog(Graphics g, String label) {
        int dialogX = panelX;
        int dialogWidth = 208 - panelInset;
        int barHeight = lineHeight + 2;

        g.setClip(0, 0, 208, 208);

        int cornerWidth = sprites[8].getWidth();
        int cornerHeight = sprites[8].getWidth();
        int edgeWidth = sprites[9].getWidth();
        int edgeHeight = sprites[10].getHeight();
        int textWidth = font.stringWidth(label) + 2 * cornerWidth;
        // Text wider than the panel widens the dialog and centers it on the 208 px screen.
        if (textWidth > dialogWidth) {
            dialogX = (208 - textWidth) / 2;
            dialogWidth = textWidth;
        }

        g.setColor(0x4E7849);
        g.fillRect(dialogX - cornerWidth, 104 - barHeight / 2 - cornerHeight, dialogWidth + 2 * cornerWidth, barHeight + 2 * cornerHeight);

        // Draws the corners
        sprites[8].setFrame(0);
        sprites[8].setPosition(dialogX - cornerWidth, 104 - barHeight / 2 - cornerHeight);
        sprites[8].paint(g);

        sprites[8].setFrame(1);
        sprites[8].setPosition(dialogX + dialogWidth, 104 - barHeight / 2 - cornerHeight);
        sprites[8].paint(g);

        sprites[8].setFrame(2);
        sprites[8].setPosition(dialogX - cornerWidth, 104 + barHeight / 2);
        sprites[8].paint(g);

        sprites[8].setFrame(3);
        sprites[8].setPosition(dialogX + dialogWidth, 104 + barHeight / 2);
        sprites[8].paint(g);

        // Draws the upper and lower borders
        int edgeX = dialogX;
        while (true) {
            if (edgeX > dialogX + dialogWidth - edgeWidth) {
                edgeX = dialogX + dialogWidth - edgeWidth;
            }

            sprites[9].setFrame(0);
            sprites[9].setPosition(edgeX, 104 - barHeight / 2 - cornerHeight);
            sprites[9].paint(g);

            sprites[9].setFrame(1);
            sprites[9].setPosition(edgeX, 104 + barHeight / 2);
            sprites[9].paint(g);

            if (edgeX == dialogX + dialogWidth - edgeWidth) {
                // Draws the left and right borders
                int edgeY = 104 - barHeight / 2;
                while (true) {
                    if (edgeY > 104 + barHeight / 2 - edgeHeight) {
                        edgeY = 104 + barHeight / 2 - edgeHeight;
                    }

                    sprites[10].setFrame(0);
                    sprites[10].setPosition(dialogX - cornerWidth, edgeY);
                    sprites[10].paint(g);

                    sprites[10].setFrame(1);
                    sprites[10].setPosition(dialogX + dialogWidth, edgeY);
                    sprites[10].paint(g);

                    if (edgeY == 104 + barHeight / 2 - edgeHeight) {
                        g.setColor(0xFFFFFF);
                        drawCenteredText(label, 104 - barHeight / 2, g);
                        return;
                    }
                    edgeY += edgeHeight;
                }
            }
            edgeX += edgeWidth;
        }
    }

    /**
     * Creates the high score screen and sets its layout.
     */
    private void createMenu() {
        // Rounds the list height down to whole lines: with a lineHeight of 14 it gives 126 / 14 *
        // 14 = 126.
        int listHeight = 126 / lineHeight * lineHeight;
        menu = new MenuScreen("BlackJack", this, font, -6, -7, 1, margin, (208 - listHeight) / 2, panelWidth, listHeight, getWidth(), getHeight());
        menu.setListLeft(margin + 2);
        menu.setListNameX(menu.listLeft + lineHeight + 3 + 1);
        menu.setEntryLeft(margin + 2);
        // getLineSpacing() is 3, so the entry names start 6 px plus a font height after entryLeft.
        menu.setEntryNameX(menu.entryLeft + (getLineSpacing() << 1) + font.getHeight() + 2);
        menu.textColor = 0xFFFFFF;
        menu.titleColor = 0xFFFFFF;
        menu.cursorX = margin + 10;
        menu.cursorY = 208 - listHeight + 3 * font.getHeight() + lineHeight + 3;
        menu.cursorWidth = panelWidth - 20;
        menu.cursorColor = 0x35C879;
    }

    /**
     * Paints the background and the panel of the high score screen.
     *
     * @param g the graphics context to draw on
     */
    public final void paintMenuFrame(Graphics g) {
        int listHeight = 126 / lineHeight * lineHeight;
        listHeight += 4;
        int panelHeight = listHeight + (4 + (lineHeight + 4 + images[12].getHeight()));
        int panelY = (208 - panelHeight - (lineHeight + 2)) / 2;
        paintMenuBackground(g);
        drawPanel(g, getString("35"), true, margin, panelY, panelWidth, panelHeight);
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, 208, 208);
    }

    /**
     * Paints a filled box with a white outline.
     *
     * @param g the graphics context to draw on
     */
    public final void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x35C879);
        g.fillRect(x + 1, y + 2, w - 16, h - 3);

        g.setColor(0xFFFFFF);
        g.drawRect(x, y + 1, w - 15, h - 2);

        g.setColor(0xFFFFFF);
    }

    /**
     * Draws the banner in the bottom left corner.
     */
    public final void drawMenuBanner(Graphics g, String label) {
        drawBanner(g, label, true);
    }

    /**
     * Draws the banner in the bottom right corner.
     */
    public final void drawPlainBanner(Graphics g, String label) {
        drawBanner(g, label, false);
    }

    /**
     * Draws the background of a list row: selected, focused or plain.
     */
    public final void drawHighlightBox(Graphics g, int x, int y, int width, int height, boolean focused, boolean selected) {
        if (selected) {
            g.setColor(0x35C879);
        } else if (focused) {
            g.setColor(0x2D6964);
        } else {
            g.setColor(0x4E7849);
        }

        g.fillRect(x + 2, y, width - 4, height - 4);

        if (selected) {
            g.fillRect(x, y, width, height);

            // Draws the decoration along the highlight edges
            int markWidth = images[11].getWidth();
            int markHeight = images[11].getHeight();
            int markX = x;
            while (true) {
                if (markX > x + width - markWidth) {
                    markX = x + width - markWidth;
                }

                g.drawImage(images[11], markX, y - markHeight / 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[11], markX, y + height - markHeight / 2 - 1, Graphics.TOP | Graphics.LEFT);

                if (markX == x + width - markWidth) {
                    break;
                }

                markX += markWidth;
            }
        }

        g.setColor(0xFFFFFF);
    }

    public final int getLineSpacing() {
        return 3;
    }

    public final int getBorderWidth() {
        return 3;
    }

    public final int getInset() {
        return 3;
    }

    /**
     * Returns the label with the given index for the high score screen.
     */
    public final String getMenuLabel(int id) {
        switch (id) {
        case 0:
            return getCachedString("17");
        case 1:
            return getCachedString("16");
        case 2:
            return getCachedString("15");
        case 3:
            return getCachedString("14");
        case 4:
            return getCachedString("13");
        case 5:
            return getCachedString("12");
        case 6:
            return getCachedString("11");
        case 7:
            return getCachedString("10");
        case 8:
            return getCachedString("9");
        case 9:
            return getCachedString("8");
        case 10:
            return getCachedString("32");
        case 11:
            return getCachedString("7");
        case 12:
            return getCachedString("6");
        default:
            return null;
        }
    }

    /**
     * Called when the high score screen closes: shows the main menu again.
     */
    public final void returnToCanvas() {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);

        menu = null;

        runGc();

        menuIndex = 4;
        showMainMenu();
    }

    /**
     * Shuffles the deck (with swapping).
     */
    private static void shuffleDeck() {
        for (int i = 0; i < 100; i++) {
            // Makes 100 random swaps of any two slots. randomInt uses Math.abs of nextInt() % 52,
            // so indexes stay within 0..51.
            swapInts(deck, randomInt(52), randomInt(52));
        }
    }

    private void addMoney(int dollars, int cents, boolean secondHand) {
        if (secondHand) {
            // The cents are normalised to 0..99 and the carry is added to the dollars. For
            // example, 80 cents plus 50 gives 1 dollar and 30 cents.
            bet2Dollars += dollars + (cents / 100);
            bet2Cents += cents % 100;

            bet2Dollars += bet2Cents / 100;
            bet2Cents = bet2Cents % 100;
        } else {
            bet1Dollars += dollars + (cents / 100);
            bet1Cents += cents % 100;

            bet1Dollars += bet1Cents / 100;
            bet1Cents = bet1Cents % 100;
        }

        playSound(1);
    }

    private static void clearBets() {
        bet1Dollars = 0;
        bet2Dollars = 0;

        bet1Cents = 0;
        bet2Cents = 0;
    }

    private static void clearBonuses() {
        bonus1Dollars = 0;
        bonus2Dollars = 0;

        bonus1Cents = 0;
        bonus2Cents = 0;
    }

    private static void halveBets() {
        // Splits the bet in two equal parts
        if (bet1Dollars / 2 * 2 != bet1Dollars) {
            // An odd dollar bet splits its spare dollar as 50 cents to each hand: $7 becomes $3,50
            // and $3,50. This sets the cents instead of adding to them.
            bet1Cents = 50;
            bet2Cents = 50;
        }
        bet1Dollars /= 2;
        bet2Dollars = bet1Dollars;
    }

    private static void setBet(int hand, int dollars, int cents) {
        switch (hand) {
        case 1:
            bet1Dollars = dollars + (cents / 100);
            bet1Cents = cents % 100;
            return;

        case 2:
            bet2Dollars = dollars + (cents / 100);
            bet2Cents = cents % 100;
            break;

        default:
            break;
        }
    }

    private static void setBonus(int hand, int dollars, int cents) {
        switch (hand) {
        case 1:
            bonus1Dollars = dollars + (cents / 100);
            bonus1Cents = cents % 100;
            return;

        case 2:
            bonus2Dollars = dollars + (cents / 100);
            bonus2Cents = cents % 100;
            break;

        default:
            break;
        }
    }

    /**
     * The flying card starts at the deck position, which differs for each game type. moveCard()
     * and paintBoard() use the same positions.
     */
    private static void resetCardPosition() {
        moveFrames = 0;

        // The flying card starts from the deck
        if (gameType == 0) {
            moveX = 51;
            moveY = 3;
            return;
        }
        moveX = 39;
        moveY = 30;
    }

    private static void resetAnimation() {
        animFrames = 0;

        // The chips rest at the dealer tray (100, 2). paintBoard() hides them while they are
        // there.
        animX = 100;
        animY = 2;
    }

    private static int chipValue(int type) {
        int value = 0;
        switch (type) {
        case 0:
            value = 1;
            break;
        case 1:
            value = 5;
            break;
        case 2:
            value = 10;
            break;
        case 3:
            value = 25;
            break;
        // The last bet played
        case 4:
            value = lastBet;
            break;
        default:
            break;
        }
        return value;
    }

    private void initDealer() {
        System.err.println("initDealer() - in");

        cardWidth = sprites[1].getWidth();
        cardHeight = sprites[1].getHeight();

        clearBets();

        clearBonuses();

        clearArray(dealerHand);
        clearArray(playerHand1);
        clearArray(playerHand2);

        resetCardPosition();

        resetAnimation();

        dealPhase = 0;

        System.err.println("initDealer() - out");
    }

    private void startRound() {
        shuffleDeck();

        // The deck is reshuffled every round, so deckIndex never goes past the cards of one round.
        deckIndex = 0;

        clearBets();

        clearBonuses();

        clearArray(dealerHand);
        dealerTotal = 0;

        clearArray(playerHand1);
        playerTotal1 = 0;

        clearArray(playerHand2);
        playerTotal2 = 0;

        dealerHoleRevealed = false;

        resetCardPosition();

        resetAnimation();

        activeHand = 1;
    }

    /**
     * Moves the flying card from the deck toward the given position.
     *
     * @return true when the card has arrived
     */
    private boolean moveCard(int x, int y) {
        if (moveFrames == 0) {
            playSound(0);
        }

        int deckX = 51;
        int deckY = 3;

        if (gameType == 1) {
            deckX = 39;
            deckY = 30;
        }

        // The longer axis gives the number of steps
        int dX = x - deckX;
        int dY = y - deckY;
        int d;
        if (Math.abs(dX) > Math.abs(dY)) {
            d = Math.abs(dX);
        } else {
            d = Math.abs(dY);
        }

        // Once the frame count reaches the longer distance the card has arrived. The caller must
        // call resetCardPosition() before the next card, or every later call reports arrival at
        // once.
        if (moveFrames >= d) {
            return true;
        }

        // Steps in 8.8 fixed point arithmetic
        int stepX = (dX << 8 << 8) / (d << 8);
        int stepY = (dY << 8 << 8) / (d << 8);

        int tx = deckX << 8;
        int ty = deckY << 8;
        // The position is rebuilt from the origin on every call, so moveFrames alone sets where
        // the card is. Adding 6 per call moves the card 6 px a tick along the longer axis.
        for (int i = 1; i <= moveFrames; i++) {
            tx += stepX;
            ty += stepY;
        }

        moveFrames += 6;

        moveX = (tx >> 8);
        moveY = (ty >> 8);

        return false;
    }

    /**
     * Moves the flying chips between the dealer and the bet of the active
     * hand.
     *
     * @return true when the chips have arrived
     */
    private static boolean stepAnimation(boolean playerWins) {
        int betX = 100;
        // -1979 marks an empty slot. A card in the second hand means the hand was split, and the
        // two bets sit at x 50 and 150.
        if (playerHand2[0] != -1979) {
            betX = 50;

            if (activeHand == 2) {
                betX += 100;
            }
        }

        // From the bet to the dealer, or the other way if the player won
        int x1 = betX;
        int y1 = 90;
        int x2 = 100;
        int y2 = 2;

        // Chips fly from the dealer to the bet for a win or a push, and from the bet to the dealer
        // for a loss.
        if (playerWins) {
            x1 = 100;
            y1 = 2;
            x2 = betX;
            y2 = 90;
        }

        int dX = x2 - x1;
        int dY = y2 - y1;
        int d;
        if (Math.abs(dX) > Math.abs(dY)) {
            d = Math.abs(dX);
        } else {
            d = Math.abs(dY);
        }

        // The chips travel 9 px a frame along the longer axis. Between hands the caller calls
        // resetAnimation() so each hand starts from frame 0.
        if (animFrames >= d) {
            return true;
        }

        // Steps in 8.8 fixed point arithmetic
        int stepX = (dX << 8 << 8) / (d << 8);
        int stepY = (dY << 8 << 8) / (d << 8);

        int tx = x1 << 8;
        int ty = y1 << 8;
        for (int i = 1; i <= animFrames; i++) {
            tx += stepX;
            ty += stepY;
        }

        animFrames += 9;

        animX = (tx >> 8);
        animY = (ty >> 8);

        return false;
    }

    /**
     * Calculates the total value of a hand: 0 when busted, 100 for a
     * blackjack.
     */
    private static int handValue(int[] hand) {
        // Cards are 0..51. The value of card % 13 is: 0..7 give 2..9, 8..11 give 10 and 12 is an
        // ace. Example: card 21 gives 21 % 13 = 8, worth 10.
        int value = 0;
        int numAces = 0;

        int length = hand.length;
        for (int i = 0; i < length; i++) {
            if (hand[i] != -1979) {
                // Aces count 11 first (corrected below)
                if (hand[i] % 13 == 12) {
                    numAces++;
                    value += 11;
                } else if (hand[i] % 13 > 7 && hand[i] % 13 < 12) {
                    // Tens and figures count 10
                    value += 10;
                } else {
                    value += hand[i] % 13 + 2;
                }
            }
        }

        // Counts aces as 1 while the total is above 21
        if (value > 21 && numAces > 0) {
            for (int k = 1; k <= numAces; k++) {
                value -= 10;
                if (value <= 21) {
                    break;
                }
            }
        }

        // Busted
        if (value > 21) {
            value = 0;
        }

        // Blackjack: 21 with two cards
        if (countCards(hand) == 2 && value == 21) {
            value = 100;
        }
        return value;
    }

    /**
     * The dealing sequence of a round.
     */
    private void updateGame() {
        // A timed pause of the dealing sequence
        if (state == 8) {
            // run() ticks every 40 ms, so a dealTimer of 1500 pauses for about 37 ticks.
            dealTimer -= 40;
            if (dealTimer <= 0) {
                state = 5;
            }
        }

        if (state != 5) {
            return;
        }

        switch (dealPhase) {
        // Starts a new round with the betting
        case 0:
            startRound();

            enterActionState(0);

            dealPhase = 1;
            return;

        // Deals two cards to the player and two to the dealer
        case 1:
            if (playerHand1[0] == -1979) {
                if (moveCard(93, 112)) {
                    playerHand1[0] = deck[deckIndex++];
                    resetCardPosition();
                    return;
                }
                break;
            }

            if (playerHand1[1] == -1979) {
                if (moveCard(93, 112)) {
                    playerHand1[1] = deck[deckIndex++];
                    resetCardPosition();
                    return;
                }
                break;
            }

            if (dealerHand[0] == -1979) {
                if (moveCard(93, 35)) {
                    dealerHand[0] = deck[deckIndex++];
                    resetCardPosition();
                    return;
                }
                break;
            }

            if (dealerHand[1] == -1979 && moveCard(93, 35)) {
                dealerHand[1] = deck[deckIndex++];
                resetCardPosition();

                playerTotal1 = handValue(playerHand1);
                dealerTotal = handValue(dealerHand);

                // Player got a blackjack
                if (playerTotal1 == 100) {
                    vibrate(100);

                    // A player blackjack skips the dealer check and goes straight to settlement
                    // after a 1.5 s pause.
                    dealPhase = 5;

                    dealTimer = 1500;
                    state = 8;
                    return;
                }

                // The dealer shows a ten or an ace: checks for a dealer blackjack
                if (dealerHand[0] % 13 > 7) {
                    dealPhase = 2;

                    dealTimer = 1500;
                    state = 8;
                    return;
                }

                dealPhase = 3;
                return;
            }
            break;

        // Reveals a dealer blackjack
        case 2:
            if (dealerTotal == 100) {
                dealPhase = 5;

                dealerHoleRevealed = true;

                dealTimer = 1500;
                state = 8;
                return;
            }
            dealPhase = 3;
            return;

        // Lets the player play the hand
        case 3:
            enterActionState(1);

            dealPhase = 4;
            return;

        // The dealer plays
        case 4:
            if (!dealerHoleRevealed) {
                dealerHoleRevealed = true;
            }

            // All the player hands are busted
            if (playerTotal1 == 0 && ((playerHand2[0] == -1979) || playerTotal2 == 0)) {
                dealTimer = 1500;
                state = 8;
                dealPhase = 5;
            }

            // The dealer draws below 17
            if (dealerTotal < 17 && dealerTotal != 0) {
                if (moveCard(93, 35)) {
                    int slot = findEmptySlot(dealerHand);
                    dealerHand[slot] = deck[deckIndex++];

                    resetCardPosition();

                    dealerTotal = handValue(dealerHand);
                    dealTimer = 750;
                    state = 8;
                    return;
                }
                break;
            }

            dealTimer = 1500;
            state = 8;
            dealPhase = 5;
            return;

        // Computes the winnings of each hand (a blackjack pays 3:2)
        case 5:
            if (playerTotal1 == 100) {
                // A blackjack pays 3:2. An odd dollar bet turns its spare dollar into 50 cents: a
                // $7 bet gives 7 + 3 = $10 and 0 + 0 + 1 * 100 / 2 = 50 cents, so $10,50.
                // setBonus() carries cents of 100 or more into the dollars.
                setBonus(1, bet1Dollars + bet1Dollars / 2, bet1Cents + bet1Cents / 2 + bet1Dollars % 2 * 100 / 2);
            } else if (dealerTotal != playerTotal1) {
                setBonus(1, bet1Dollars, bet1Cents);
            }

            if (playerHand2[0] != -1979) {
                if (playerTotal2 == 100) {
                    setBonus(2, bet2Dollars + bet2Dollars / 2, bet2Cents + bet2Cents / 2
                            + bet2Dollars % 2 * 100 / 2);
                } else if (dealerTotal != playerTotal2) {
                    setBonus(2, bet2Dollars, bet2Cents);
                }
            }

            activeHand = 1;

            dealPhase = 6;
            return;

        // Pays or collects each hand, then checks the goals
        case 6:
            if (activeHand == 1) {
                // A losing bet is taken. A busted hand (0) loses even when the dealer busts too.
                if ((dealerTotal > playerTotal1 || playerTotal1 == 0) && (bet1Dollars != 0 || bet1Cents != 0)) {
                    setBet(1, 0, 0);
                }

                // A push that is not a pair of blackjacks skips the chip animation. The bet is
                // returned unchanged because playerTotal1 >= dealerTotal and no bonus is added.
                if (playerTotal1 == dealerTotal && playerTotal1 != 100 || stepAnimation(playerTotal1 >= dealerTotal)) {
                    resetAnimation();

                    // A blackjack (100) is added here even when the dealer also has one, so two
                    // blackjacks still pay the 3:2 bonus.
                    if (playerTotal1 > dealerTotal || playerTotal1 == 100) {
                        setBet(1, bet1Dollars + bonus1Dollars, bet1Cents + bonus1Cents);
                    }

                    // For a loss the bet was already set to zero above, so only pushes and wins
                    // reach the wallet.
                    if (playerTotal1 >= dealerTotal) {
                        addPlayerChips(bet1Dollars, bet1Cents);
                    }

                    // With a split, the goals and the game over check wait until the second hand
                    // is settled.
                    if (playerHand2[0] != -1979) {
                        activeHand = 2;
                    } else if (chips <= 0) {
                        vibrate(200);
                        state = 18;
                    } else if (stage == 0 && chips >= 5000) {
                        vibrate(300);
                        awardGoalBonus();
                        state = 14;
                        stage = 1;
                    } else if (stage == 1 && chips >= 20000) {
                        vibrate(300);
                        awardGoalBonus();
                        state = 17;
                    } else {
                        dealPhase = 0;
                        dealTimer = 1500;
                        state = 8;
                    }
                }
            }

            if (activeHand == 2) {
                // A losing bet is taken. A busted hand (0) loses even when the dealer busts too.
                if ((dealerTotal > playerTotal2 || playerTotal2 == 0) && (bet2Dollars != 0 || bet2Cents != 0)) {
                    setBet(2, 0, 0);
                }

                if (playerTotal2 == dealerTotal && playerTotal2 != 100 || stepAnimation(playerTotal2 >= dealerTotal)) {
                    resetAnimation();

                    if (playerTotal2 > dealerTotal || playerTotal2 == 100) {
                        setBet(2, bet2Dollars + bonus2Dollars, bet2Cents + bonus2Cents);
                    }

                    if (playerTotal2 >= dealerTotal) {
                        addPlayerChips(bet2Dollars, bet2Cents);
                    }

                    if (chips <= 0) {
                        vibrate(200);
                        state = 18;
                        return;
                    }
                    if (stage == 0 && chips >= 5000) {
                        vibrate(300);
                        awardGoalBonus();
                        state = 14;
                        stage = 1;
                        return;
                    }
                    if (stage == 1 && chips >= 20000) {
                        vibrate(300);
                        awardGoalBonus();
                        state = 17;
                        return;
                    }
                    dealPhase = 0;
                    dealTimer = 1500;
                    state = 8;
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Draws a stack of chips for the given amount.
     *
     * @return the vertical position for the amount label above the stack
     */
    private int drawChips(Graphics g, int x, int y, int amount) {
        int[] chipCount = new int[4];
        clearArray(chipCount);

        // At least one small chip when there is no amount
        if (amount == 0) {
            chipCount[0] = 1;
        } else {
            // Uses the biggest chips first
            for (int i = 3; i >= 0; i--) {
                int value = chipValue(i);

                if (amount >= value) {
                    chipCount[i] = amount / value;
                    amount -= chipCount[i] * value;
                }
            }
        }

        // Starts 2 px low because each chip moves up 2 px before it is drawn, so the first chip
        // lands at the given y.
        y += 2;
        int drawn = 0;
        for (int type = 3; type >= 0; type--) {
            // At most 12 chips are drawn
            for (int j = 0; j < chipCount[type] && drawn++ < 12; j++) {
                y -= 2;

                // Slightly shifts the chips of the stack
                int z;
                if ((type * j) % 3 == 0) {
                    z = -1;
                } else if ((type * j) % 2 == 0) {
                    z = 1;
                } else {
                    z = 0;
                }
                sprites[5].setFrame(type);
                sprites[5].setPosition(x + z, y);
                sprites[5].paint(g);
            }
        }
        // Returns the y for the amount label: 1.5 digit heights above the top chip of the stack.
        return y - sprites[0].getHeight() * 3 / 2;
    }

    /**
     * Draws the bets of the player (chips and amounts).
     */
    private void paintBets(Graphics g) {
        int xB = 100;
        if (playerHand2[0] != -1979) {
            xB = 50;
        }

        if (bet1Dollars > 0 || bet1Cents > 0) {
            int yB = drawChips(g, xB, 90, bet1Dollars);

            textBuffer.setLength(0);

            textBuffer.append("$" + bet1Dollars);

            if (bet1Cents > 0) {
                textBuffer.append("," + bet1Cents);
            }

            drawDigits(textBuffer.toString(), xB, yB, g);
        }

        if (playerHand2[0] != -1979 && (bet2Dollars > 0 || bet2Cents > 0)) {
            int yB = drawChips(g, xB + 100, 90, bet2Dollars);

            textBuffer.setLength(0);

            textBuffer.append("$" + bet2Dollars);

            if (bet2Cents > 0) {
                textBuffer.append("," + bet2Cents);
            }

            drawDigits(textBuffer.toString(), xB + 100, yB, g);
        }
    }

    /**
     * Draws the dealer cards.
     *
     * @param g the graphics context to draw on
     */
    private static void paintDealerCards(Graphics g) {
        for (int i = 0; i < 12; i++) {
            if (dealerHand[i] != -1979) {
                // The hidden cards are drawn face down
                if (!dealerHoleRevealed && i != 0) {
                    // During the peek pause the hole card shows as the peek sprite for the last
                    // 1000 ms of the 1500 ms timer.
                    if (dealPhase == 2 && dealerHand[0] > 7 && dealTimer < 1000) {
                        sprites[3].setFrame(gameType);
                        sprites[3].setPosition(93 + i * 7, 35);
                        sprites[3].paint(g);
                    } else {
                        sprites[2].setFrame(gameType);
                        sprites[2].setPosition(93 + i * 7, 35);
                        sprites[2].paint(g);
                    }
                } else {
                    sprites[1].setFrame(dealerHand[i]);
                    sprites[1].setPosition(93 + i * 7, 35);
                    sprites[1].paint(g);
                }
            }
        }
    }

    /**
     * Draws the dealer total.
     *
     * @param g the graphics context to draw on
     */
    private void paintDealerTotal(Graphics g) {
        if (dealerTotal > 0) {
            textBuffer.setLength(0);

            if (dealerTotal == 100) {
                textBuffer.append("BJ");
            } else {
                textBuffer.append(dealerTotal);
            }

            // The dealer total sits one and a half card widths to the right of the first dealer
            // card.
            int xT = 93 + cardWidth + cardWidth / 2;
            int yT = 35 - cardHeight / 2;

            drawDigits(textBuffer.toString(), xT, yT, g);
        }
    }

    /**
     * Draws the cards of both player hands.
     *
     * @param g the graphics context to draw on
     */
    private static void paintHands(Graphics g) {
        int xH = 93;
        if (playerHand2[0] != -1979) {
            xH = 46;
        }

        for (int i = 0; i < 12; i++) {
            if (playerHand1[i] != -1979) {
                sprites[1].setFrame(playerHand1[i]);
                sprites[1].setPosition(xH + i * 7, 112);
                sprites[1].paint(g);
            }

            if (playerHand2[i] != -1979) {
                sprites[1].setFrame(playerHand2[i]);
                sprites[1].setPosition(xH + 93 + i * 7, 112);
                sprites[1].paint(g);
            }
        }
    }

    /**
    * Draws the totals of the player hands.
    */
    private void paintTotals(Graphics g) {
        int xT = 93;
        int yT = 112 - cardHeight / 2;

        if (playerHand2[0] != -1979) {
            xT = 46;
        }

        if (playerHand2[0] != -1979 && playerTotal2 > 0) {
            textBuffer.setLength(0);

            if (playerTotal2 == 100) {
                textBuffer.append("BJ");
            } else {
                textBuffer.append(playerTotal2);
            }

            // The second hand starts at x 139 (46 + 93), so its total uses that origin.
            drawDigits(textBuffer.toString(), 139 + cardWidth + cardWidth / 2, yT, g);
        }

        if (playerTotal1 > 0) {
            textBuffer.setLength(0);

            if (playerTotal1 == 100) {
                textBuffer.append("BJ");
            } else {
                textBuffer.append(playerTotal1);
            }

            drawDigits(textBuffer.toString(), xT + cardWidth + cardWidth / 2, yT, g);
        }
    }

    /**
     * Draws the dealer cards, the bets, the totals and the flying card and
     * chips.
     *
     * @param g the graphics context to draw on
     */
    private void paintBoard(Graphics g) {
        paintDealerCards(g);

        paintBets(g);

        if (dealPhase > 1) {
            paintTotals(g);

            if (dealerHoleRevealed) {
                paintDealerTotal(g);
            }
        }

        // The flying card is drawn when it has left the deck
        int deckX = 51;
        int deckY = 3;
        if (gameType == 1) {
            deckX = 39;
            deckY = 30;
        }
        // The flying card is hidden while it is at the deck, because resetCardPosition() puts it
        // back there.
        if (moveX != deckX || moveY != deckY) {
            sprites[2].setFrame(gameType);
            sprites[2].setPosition(moveX, moveY);
            sprites[2].paint(g);
        }

        // The flying chips are drawn when they have left the dealer
        if (animX != 100 || animY != 2) {
            drawChips(g, animX, animY, activeHand == 1 ? bonus1Dollars : bonus2Dollars);
        }
    }

    /**
     * Initializes the player wallet.
     */
    private static void initPlayer() {
        System.err.println("initPlayer() - in");

        chips = 200;
        chipCents = 0;

        lastBet = 1;

        gamesPlayed = 0;

        if (stage == 0) {
            maxChips = 0;
        }

        // Only hand 1 is marked empty here. The first round's startRound() clears all the hands.
        playerHand1[0] = -1979;

        System.err.println("initPlayer() - out");
    }

    /**
     * Adds money to the player wallet and updates the score.
     */
    private static void addPlayerChips(int dollars, int cents) {
        // Negative amounts subtract money. maxChips only rises, so it holds the highest wallet
        // reached, which is the score.
        chips += dollars + cents / 100;
        chipCents += cents % 100;

        chips += chipCents / 100;
        chipCents = chipCents % 100;

        if (maxChips < chips) {
            maxChips = chips;
        }
    }

    /**
     * Adds the goal bonus to the score: the fewer rounds played, the bigger.
     */
    private static void awardGoalBonus() {
        // The bonus shrinks by one for each round played: reaching 5000 after 40 rounds adds 4960
        // to the score. Nothing is added once the count reaches the goal.
        if (stage == 0 && gamesPlayed < 5000) {
            maxChips += 5000 - gamesPlayed;
            return;
        }
        if (stage == 1 && gamesPlayed < 20000) {
            maxChips += 20000 - gamesPlayed;
        }
    }

    /**
     * Handles the betting buttons: 0..3 add a chip, 4 deals, 5 takes the bet
     * back.
     */
    private void placeBet(int option) {
        // Deals if there is a bet
        if (option == 4 && bet1Dollars > 0) {
            // The deal button needs at least one dollar on hand 1. The amount is remembered as
            // chipValue(4).
            lastBet = bet1Dollars;

            gamesPlayed++;

            state = 5;
            return;
        }
        if (option == 5) {
            // Returns the bet to the wallet
            chips += bet1Dollars;

            clearBets();
            return;
        }
        if (chips > 0) {
            int value = chipValue(option);

            // The chip is capped at the wallet, so the wallet never goes below zero while betting.
            if (value > chips) {
                value = chips;
            }

            addMoney(value, 0, activeHand == 2);

            addPlayerChips(-value, 0);

            playSound(1);
        }
    }

    /**
     * Handles the play actions: 0 double, 1 stand, 2 hit, 3 split.
     */
    private void handleRoundAction(int action) {
        switch (action) {
        // Double: doubles the bet and draws one card
        case 0:
            addPlayerChips(activeHand == 1 ? -bet1Dollars : -bet2Dollars, activeHand == 1 ? -bet1Cents : -bet2Cents);

            addMoney(activeHand == 1 ? bet1Dollars : bet2Dollars, activeHand == 1 ? bet1Cents : bet2Cents, activeHand == 2);

            state = 7;
            return;

        // Stand
        case 1:
            if (playerHand2[0] != -1979 && activeHand == 1) {
                activeHand = 2;
                return;
            }
            state = 5;
            return;

        // Hit
        case 2:
            state = 7;
            return;

        // Split: moves the second card to the second hand
        case 3:
            playerHand2[0] = playerHand1[1];

            playerHand1[1] = -1979;

            playerTotal1 = handValue(playerHand1);
            playerTotal2 = handValue(playerHand2);

            halveBets();

            state = 7;
            break;

        default:
            break;
        }
    }

    /**
     * Waits for the player action (betting or playing).
     */
    private static void enterActionState(int kind) {
        state = 6;

        moveKind = kind;

        // Betting starts on the first chip button (0). Playing starts on hit (2), which is always
        // allowed.
        actionIndex = (moveKind == 0 ? 0 : 2);
    }

    /**
     * Selects the previous available play action.
     */
    private static void selectPrevPlayAction() {
        // The do/while wraps through 0..3. It skips double when the wallet cannot cover the active
        // bet or the hand has three cards, and skips split unless hand 1 is an unsplit pair. Stand
        // (1) and hit (2) are always allowed, so the loop always stops.
        do {
            actionIndex--;

            if (actionIndex < 0) {
                actionIndex = 3;
            }
        // Skips double without money or after the third card, and split without a pair
        } while ((actionIndex == 0 && chips < ((activeHand == 1) ? bet1Dollars : bet2Dollars))
                || (actionIndex == 0 && ((activeHand == 1 && playerHand1[2] != -1979) || (activeHand == 2
                        && playerHand2[2] != -1979)))
                || (actionIndex == 3 && (playerHand2[0] != -1979 || playerHand1[2] != -1979
                        || playerHand1[0] % 13 != playerHand1[1] % 13)));
    }

    /**
     * Selects the next available play action.
     */
    private static void selectNextPlayAction() {
        do {
            actionIndex++;

            if (actionIndex == 4) {
                actionIndex = 0;
            }
        // Skips double without money or after the third card, and split without a pair
        } while ((actionIndex == 0 && chips < ((activeHand == 1) ? bet1Dollars : bet2Dollars))
                || (actionIndex == 0 && ((activeHand == 1 && playerHand1[2] != -1979) || (activeHand == 2
                        && playerHand2[2] != -1979)))
                || (actionIndex == 3 && (playerHand2[0] != -1979 || playerHand1[2] != -1979
                        || playerHand1[0] % 13 != playerHand1[1] % 13)));
    }

    /**
     * Selects the previous betting button.
     */
    private static void selectPrevBetButton() {
        actionIndex--;

        if (actionIndex < 0) {
            actionIndex = 5;
        }
    }

    /**
     * Selects the next betting button.
     */
    private static void selectNextBetButton() {
        actionIndex++;

        if (actionIndex == 6) {
            actionIndex = 0;
        }
    }

    /**
     * Deals the drawn cards of the player and handles the action keys.
     */
    private void updateRoundAction() {
        // A card is being dealt to the player
        if (state == 7) {
            int xA = 93;
            if (playerHand2[0] != -1979) {
                xA = 46;

                if (activeHand == 2) {
                    xA = 139;
                }
            }

            if (moveCard(xA, 112)) {
                if (playerHand2[0] != -1979 && activeHand == 2) {
                    int i = findEmptySlot(playerHand2);
                    // A full hand (12 slots) stops the deal and leaves the state at 7.
                    if (i == -1) {
                        return;
                    }

                    playerHand2[i] = deck[deckIndex++];
                } else {
                    int i = findEmptySlot(playerHand1);
                    if (i == -1) {
                        return;
                    }

                    playerHand1[i] = deck[deckIndex++];
                }

                resetCardPosition();

                playerTotal1 = handValue(playerHand1);
                playerTotal2 = handValue(playerHand2);

                // actionIndex still holds the action that drew the card. 0 means double, so the
                // hand gets exactly one card.
                if (actionIndex == 0) {
                    // After a double the hand is over
                    if (playerHand2[0] == -1979 || activeHand != 1) {
                        state = 5;
                    } else {
                        activeHand = 2;
                        state = 6;
                    }
                } else if (actionIndex == 3) {
                    // After a split each hand gets its second card
                    if (activeHand == 1) {
                        activeHand = 2;
                    } else {
                        activeHand = 1;
                        actionIndex = 2;
                        state = 6;
                    }
                } else {
                    state = 6;
                }
            }
        }

        // A busted hand, a 21 or a blackjack ends the hand
        if (state == 6 && moveKind == 1) {
            if (activeHand == 1 && (playerTotal1 == 0 || playerTotal1 == 21 || playerTotal1 == 100)) {
                if (playerHand2[0] != -1979) {
                    activeHand = 2;
                    state = 6;
                } else {
                    state = 5;
                }
            } else if (playerHand2[0] != -1979 && activeHand == 2 && (playerTotal2 == 0 || playerTotal2 == 21 || playerTotal2 == 100)) {
                state = 5;
            }
        }

        if (state != 6) {
            return;
        }

        // Reads and clears the key mask
        leftFlag = ((keyMask & 0x004) != 0);
        rightFlag = ((keyMask & 0x020) != 0);
        upFlag = ((keyMask & 0x002) != 0);
        downFlag = ((keyMask & 0x040) != 0);
        actionFlag = ((keyMask & 0x100) != 0);

        // The mask is cleared after it is read, so each press acts once per tick even if it is
        // held down.
        keyMask = 0;

        if (leftFlag) {
            if (moveKind == 0) {
                selectPrevBetButton();
            } else {
                selectPrevPlayAction();
            }
        }

        if (rightFlag) {
            if (moveKind == 0) {
                selectNextBetButton();
            } else {
                selectNextPlayAction();
            }
        }

        // Moves between the chip row and the deal/take back row
        if (upFlag && moveKind == 0 && actionIndex >= 4) {
            actionIndex = 0;
        }

        if (downFlag && moveKind == 0 && actionIndex < 4) {
            actionIndex = 4;
        }

        if (actionFlag) {
            if (moveKind == 0) {
                placeBet(actionIndex);
                return;
            }
            handleRoundAction(actionIndex);
        }
    }

    /**
    * Draws the player wallet.
    */
    private void paintChipsLabel(Graphics g) {
        textBuffer.setLength(0);
        textBuffer.append("$" + chips);

        if (chipCents > 0) {
            textBuffer.append("," + chipCents);
        }

        int length = textBuffer.length();

        drawDigits(textBuffer.toString(), 208 - sprites[0].getWidth() * length - 10, (gameType == 0
            ? 165 : 160)
            - sprites[0].getHeight() * 2, g);

        g.setClip(0, 0, 208, 208);
    }

    private static void paintActionButtons(Graphics g) {
        // The deal button is greyed without a bet
        sprites[6].setFrame((bet1Dollars > 0 ? 0 : 2));
        sprites[6].setPosition(52 - sprites[6].getWidth() / 2,
            208 - sprites[6].getHeight() - 3);
        sprites[6].paint(g);

        sprites[6].setFrame(1);
        sprites[6].setPosition(156 - sprites[6].getWidth() / 2,
            208 - sprites[6].getHeight() - 3);
        sprites[6].paint(g);

        // The selection marker
        int xA = (actionIndex - 4) * 208 / 2 + 52;
        int yA = 200;

        if (actionIndex < 4) {
            // The four chip buttons each take a quarter of the width. Index 2 gives 2 * 52 + 26 =
            // 130.
            xA = (actionIndex * 208 / 4) + 26;
            yA = 175;
        }

        sprites[4].setFrame((actionIndex < 4 ? 0 : 1));
        sprites[4].setPosition(xA, yA - (actionIndex < 4 ? 0 : sprites[4].getHeight()));
        sprites[4].paint(g);
    }

    private static void paintActionHint(Graphics g) {
        int xA = (actionIndex * 208 / 4) + 26;
        int yA = gameType == 0 ? 165 : 160;

        g.drawImage(images[13], 0, yA, Graphics.TOP | Graphics.LEFT);

        sprites[4].setFrame(0);
        sprites[4].setPosition(xA, yA + images[13].getHeight() / 2);
        sprites[4].paint(g);

        // Greys the double action when it is not available
        if (chips < ((activeHand == 1) ? bet1Dollars : bet2Dollars)) {
            g.drawImage(images[14], 0, yA, Graphics.TOP | Graphics.LEFT);
        }

        if ((activeHand == 1 && playerHand1[2] != -1979) || (activeHand == 2 && playerHand2[2] != -1979)) {
            g.drawImage(images[14], 0, yA, Graphics.TOP | Graphics.LEFT);
        }

        // Greys the split action when it is not available
        if (playerHand2[0] != -1979 || (playerHand1[2] != -1979) || playerHand1[0] % 13 != playerHand1[1] % 13) {
            g.drawImage(images[15], 159, yA, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the blinking marker of the active hand.
     */
    private static void paintBlinker(Graphics g) {
        // The timer counts down in paint, so the blink speed follows the repaint rate.
        if (flashTimer > 0) {
            flashTimer -= 40;
        } else {
            flashTimer = 1200;
        }

        int xF = 46;

        if (activeHand == 2) {
            xF = 139;
        }

        // The 1200 ms cycle is counted down 40 ms per paint, so the marker switches frame every
        // 600 ms.
        sprites[7].setFrame(flashTimer > 600 ? 0 : 1);
        sprites[7].setPosition(xF - sprites[7].getWidth(), 112 - cardHeight / 2);
        sprites[7].paint(g);
    }

    /**
     * Draws the wallet, the player hands and the action buttons.
     *
     * @param g the graphics context to draw on
     */
    private void paintGameTable(Graphics g) {
        if (state == 6 && moveKind == 0) {
            paintChipsLabel(g);
        }

        if (playerHand2[1] != -1979 && state == 6) {
            paintBlinker(g);
        }

        paintHands(g);

        if (state == 6) {
            if (moveKind == 0) {
                paintActionButtons(g);
                return;
            }
            paintActionHint(g);
        }
    }

    /**
     * Resets the particles.
     */
    private static void resetParticles() {
        clearArray(particleX);
        clearReferences(particleImages);

        runGc();
    }

    /**
     * Updates the particle engine.
     */
    private static void updateParticles() {
        // -1979 in particleX marks a free slot. Live particles count down their life and move by a
        // tenth of their velocity each tick.
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] != -1979) {
                if (particleLife[i] <= 0) {
                    particleX[i] = -1979;
                } else {
                    particleLife[i]--;

                    particleX[i] += particleVx[i] / 10;

                    particleY[i] += particleVy[i] / 10;

                    particleVx[i] += particleAx[i];

                    particleVy[i] += particleAy[i];
                }
            }
        }
    }

    /**
     * Paints the particles.
     *
     * @param g the graphics context to draw on
     */
    private static void paintParticles(Graphics g) {
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] != -1979) {
                int halfSize = particleSize[i] / 2;

                if (particleImages[i] != null) {
                    g.drawImage(particleImages[i], particleX[i] + halfSize, particleY[i] + halfSize, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.setColor(particleColor[i]);
                    g.fillRect(particleX[i] - halfSize, particleY[i] - halfSize, particleSize[i], particleSize[i]);
                }
            }
        }
    }

    private static void resetEffects() {
        resetParticles();
    }

    /*
     * Allocates the sprite array.
     */
    private static void initSprites() {
        System.err.println("initSprites() - in");

        sprites = new Sprite[17];

        System.err.println("initSprites() - out");
    }

    /**
     * Loads the given images, repainting the progress bar before each one.
     * The total is kept in loadTotal, the current index in loadIndex.
     */
    private void loadImages(byte[] resources) {
        int count = resources.length;
        loadTotal = count;
        for (int i = 0; i < count; i++) {
            loadIndex = i;

            repaint();

            serviceRepaints();

            System.gc();

            // Slots 13..15 use named files. The other slots load "/<index>.png".
            if (resources[i] == 14) {
                images[resources[i]] = loadImage("/a1.png");
            } else if (resources[i] == 15) {
                images[resources[i]] = loadImage("/a2.png");
            } else if (resources[i] == 13) {
                images[resources[i]] = loadImage("/a.png");
            } else {
                images[resources[i]] = loadImage("/" + resources[i] + ".png");
            }
        }
    }

    private void loadInitialResources() {
        System.err.println("loadInitialResources() - in");

        playMainMusic();

        loadImages(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15});

        initSprites();

        // Slices the images into sprite frames (columns, rows)
        sprites[0] = createSprite(images[0], 14, 1);
        sprites[1] = createSprite(images[1], 13, 4);
        sprites[2] = createSprite(images[2], 2, 1);
        sprites[3] = createSprite(images[3], 2, 1);
        sprites[5] = createSprite(images[5], 4, 1);
        sprites[6] = createSprite(images[6], 3, 1);
        sprites[7] = createSprite(images[7], 2, 1);
        sprites[4] = createSprite(images[4], 2, 1);
        sprites[8] = createSprite(images[8], 2, 2);
        sprites[9] = createSprite(images[9], 1, 2);
        sprites[10] = createSprite(images[10], 2, 1);

        resourcesLoaded = true;

        System.err.println("loadInitialResources() - out");
    }

    /**
     * Loads the table image of the given game type.
     */
    private static void loadGameResources(int type) {
        System.err.println("loadGameResources() - in");

        // The load only happens when the slot is null. Callers must clear images[16] when the type
        // changes.
        if (images[16] == null) {
            // Game type 0 loads /b1.png and type 1 loads /b2.png.
            images[16] = loadImage("/b" + (type + 1) + ".png");
        }

        System.err.println("loadGameResources() - out");
    }

    /**
     * Loads a string from the string file.
     */
    private String getString(String index) {
        InputStream stream = null;

        try {
            // The string file is scanned from the start on each call. If it is missing, the
            // DataInputStream over null fails, the failure is caught and null is returned.
            if ((stream = getClass().getResourceAsStream("/s.b")) == null) {
                System.err.println("/s.b not found!");
            }

            DataInputStream in = new DataInputStream(stream);

            // The file holds a count followed by key/value pairs
            for (int x = in.readInt(); x > 0; x--) {
                String key = in.readUTF();
                String value = in.readUTF();
                if (key.equals(index)) {
                    return value.trim();
                }
            }
        } catch (Throwable t) {
            System.err.print("ERROR executing getString: ");
            System.err.println(t.toString());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable t) {
                }
            }
        }

        System.err.print("WARNING getString(");
        System.err.print(index);
        System.err.println(") returns null!");
        return null;
    }

    /**
     * Returns a string through the string cache.
     */
    private String getCachedString(String index) {
        // Missing strings are cached as null too, so they are not looked up again.
        if (stringCache.containsKey(index)) {
            return (String) stringCache.get(index);
        }

        String s = getString(index);

        stringCache.put(index, s);

        return s;
    }

    /**
     * Returns the tone data of the given sound effect.
     */
    private static byte[] getTone(int id) {
        if (id == 0) {
            return cardTone;
        }
        if (id == 1) {
            return chipTone;
        }
        return null;
    }

    /**
     * Stops the music and plays a sound as volume feedback.
     */
    private void playVolumeFeedback() {
        stopSong();

        playSound(0);
    }

    /**
     * Plays the menu music in a loop unless it is already playing.
     */
    private void playMainMusic() {
        if (!isSongPlaying()) {
            playSong("/mm.mid", -1);
        }
    }

    /**
     * Updates the line height from the font.
     */
    private static void updateLineHeight() {
        lineHeight = font.getHeight() + 1;
    }

    /**
     * Draws a text centered in the current clip area.
     */
    private static void drawCenteredText(String label, int y, Graphics g) {
        g.drawString(label, g.getClipX() + (g.getClipWidth() - font.stringWidth(label)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a text centered using the canvas width.
     */
    private static void drawCenteredTextOnCanvas(String label, int y, Graphics g, Canvas gameScreen) {
        g.drawString(label, (g.getClipX() + gameScreen.getWidth() - font.stringWidth(label)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a text at the left of the current clip area.
     */
    private static void drawLeftText(String label, int y, Graphics g) {
        g.drawString(label, g.getClipX() + 3, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a text at the right of the current clip area.
     */
    private static void drawRightText(String label, int y, Graphics g) {
        g.drawString(label, g.getClipX() + (g.getClipWidth() - font.stringWidth(label) - 3), y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a framed amount with the digit sprite.
     */
    private static void drawDigits(String text, int x, int y, Graphics g) {
        int digitWidth = sprites[0].getWidth();
        int digitHeight = sprites[0].getHeight();

        g.setColor(0x000000);
        g.fillRect(x - 1, y - 1, (digitWidth + 1) * text.length() + 2, digitHeight + 2);

        g.setColor(0xFFFFFF);
        g.drawRect(x - 2, y - 2, (digitWidth + 1) * text.length() + 3, digitHeight + 3);

        // Characters missing from the sprite are skipped
        for (int i = 0; i < text.length(); i++) {
            int frame = "1234567890$,BJ".indexOf(text.charAt(i));
            if (frame >= 0) {
                sprites[0].setFrame(frame);
                sprites[0].setPosition(x + i * (digitWidth + 1), y);
                sprites[0].paint(g);
            }
        }
    }

    /**
     * Decodes UTF-8 bytes, skipping the byte order mark.
     */
    private static String decodeUtf8(byte[] inputBytes) {
        int c;

        char[] outputChars = new char[inputBytes.length];

        int count = 0;

        for (int i = 0; i < outputChars.length; i++) {
            // The bytes decode as 1, 2 or 3 byte UTF-8 sequences. The U+FEFF byte order mark is
            // dropped. The output array is sized by byte count, which is always enough.
            c = inputBytes[i] & 0xFF;
            if (c < 0x80) {
                outputChars[count++] = (char) c;
                continue;
            }
            if (c < 0xE0) {
                // 110xxxxx 10xxxxxx
                c = ((c & 0x1F) << 6) | (inputBytes[++i] & 0x3F);
            } else {
                // 1110xxxx 10xxxxxx 10xxxxxx
                c = ((c & 0x0F) << 12) | ((inputBytes[++i] & 0x3F) << 6) | (inputBytes[++i] & 0x3F);
                if (c == 0xFEFF) {
                    continue;
                }
            }
            outputChars[count++] = (char) c;
        }

        return new String(outputChars, 0, count);
    }

    private static void setDefaultSettings() {
        System.err.println("Game.defaultSettings() - in");
        soundEnabled = true;
        soundVolume = 25;
        musicEnabled = true;
        musicVolume = 50;
        vibrationEnabled = true;
        System.err.println("Game.defaultSettings() - out");
    }

    /**
     * Creates the settings record store with the current settings.
     */
    private static void createSettings() {
        System.err.println("Game.createSettings() - in");
        try {
            settingsStore = RecordStore.openRecordStore("A", true);
            if (settingsStore.getNumRecords() == 0) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(stream);
                out.writeBoolean(soundEnabled);
                out.writeByte(soundVolume);
                out.writeBoolean(musicEnabled);
                out.writeByte(musicVolume);
                out.writeBoolean(vibrationEnabled);
                // Only the first open writes a record. It becomes record 1, which saveSettings()
                // overwrites.
                settingsStore.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
            }
            settingsStore.closeRecordStore();
        } catch (Exception e) {
        }
        System.err.println("Game.createSettings() - out");
    }

    /**
     * Loads the settings; creates the defaults when they cannot be read.
     */
    private void loadSettings() {
        System.err.println("Game.loadSettings() - in");
        boolean loaded = true;
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration enumeration = settingsStore.enumerateRecords(null, null, false);
            int recordId = enumeration.nextRecordId();
            byte[] record = settingsStore.getRecord(recordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            soundEnabled = in.readBoolean();
            // The fields are read in the same order createSettings() and saveSettings() write
            // them: boolean, byte, boolean, byte, boolean.
            soundVolume = in.readByte();
            musicEnabled = in.readBoolean();
            musicVolume = in.readByte();
            vibrationEnabled = in.readBoolean();
            settingsStore.closeRecordStore();
        } catch (Exception e) {
            loaded = false;
        }
        if (!loaded) {
            setDefaultSettings();
            createSettings();
        }
        System.err.println("Game.loadSettings() - out");
    }

    private static void saveSettings() {
        System.err.println("Game.saveSettings() - in");
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeBoolean(soundEnabled);
            out.writeByte(soundVolume);
            out.writeBoolean(musicEnabled);
            out.writeByte(musicVolume);
            out.writeBoolean(vibrationEnabled);
            // Record id 1 is assumed, matching the single record that createSettings() adds.
            settingsStore.setRecord(1, stream.toByteArray(), 0, stream.toByteArray().length);
            settingsStore.closeRecordStore();
        } catch (Exception e) {
        }
        System.err.println("Game.saveSettings() - out");
    }

    /**
     * Writes the game state; the order must match readGameData().
     */
    private static void writeGameData(DataOutputStream out) throws IOException {
        // lastState is stored as the state, so loading resumes in the state the in-game menu was
        // opened from.
        out.writeInt(lastState);
        out.writeInt(gameType);
        out.writeInt(stage);
        out.writeInt(bet1Dollars);
        out.writeInt(bet2Dollars);
        out.writeInt(bet1Cents);
        out.writeInt(bet2Cents);
        out.writeByte(dealPhase);
        out.writeInt(deckIndex);
        out.writeBoolean(dealerHoleRevealed);
        for (int i = 0; i < 52; i++) {
            out.writeInt(deck[i]);
        }
        for (int i = 0; i < 12; i++) {
            out.writeInt(dealerHand[i]);
        }
        out.writeInt(chips);
        for (int i = 0; i < 12; i++) {
            out.writeInt(playerHand1[i]);
        }
        for (int i = 0; i < 12; i++) {
            out.writeInt(playerHand2[i]);
        }
        out.writeInt(activeHand);
        out.writeInt(moveKind);
        out.writeInt(maxChips);
        out.writeInt(chipCents);
        out.writeInt(gamesPlayed);
        out.writeInt(lastBet);
        System.err.println("saveGame(data) - in");
    }

    /**
     * Replaces the saved game with the current one.
     */
    private void saveGame() {
        System.err.println("saveGame() - in");
        // The store is deleted first so it only ever holds one game record. The loader reads the
        // first record it finds.
        deleteSavedGame();
        try {
            gameStore = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            writeGameData(out);
            gameStore.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
            gameStore.closeRecordStore();
        } catch (Exception e) {
            deleteSavedGame();
        } finally {
            if (gameStore != null) {
                try {
                    gameStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        System.err.println("saveGame() - out");
    }

    private static void deleteSavedGame() {
        System.err.println("deleteSavedGame(boolean) - in");
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        System.err.println("deleteSavedGame(boolean) - out");
    }

    /**
     * Reads the game state written by writeGameData().
     */
    private void readGameData(DataInputStream in) throws IOException {
        System.err.println("loadGame(data) - in");
        // The totals are not saved. They are worked out again from the hands as each hand is read.
        state = in.readInt();
        gameType = in.readInt();
        stage = in.readInt();
        bet1Dollars = in.readInt();
        bet2Dollars = in.readInt();
        bet1Cents = in.readInt();
        bet2Cents = in.readInt();
        dealPhase = in.readByte();
        deckIndex = in.readInt();
        dealerHoleRevealed = in.readBoolean();
        for (int i = 0; i < 52; i++) {
            deck[i] = in.readInt();
        }
        for (int i = 0; i < 12; i++) {
            dealerHand[i] = in.readInt();
        }
        dealerTotal = handValue(dealerHand);
        chips = in.readInt();
        for (int i = 0; i < 12; i++) {
            playerHand1[i] = in.readInt();
        }
        playerTotal1 = handValue(playerHand1);
        for (int i = 0; i < 12; i++) {
            playerHand2[i] = in.readInt();
        }
        playerTotal2 = handValue(playerHand2);
        activeHand = in.readInt();
        moveKind = in.readInt();
        maxChips = in.readInt();
        chipCents = in.readInt();
        gamesPlayed = in.readInt();
        lastBet = in.readInt();
        System.err.println("loadGame(data) - in");
    }

    /**
     * Restarts the game and restores the saved state over it.
     */
    private void loadGame() {
        System.err.println("loadGame() - in");
        // The restart resets every field first. A missing or damaged record then leaves a fresh
        // game of the current type.
        restartGame();
        try {
            gameStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration enumeration = gameStore.enumerateRecords(null, null, false);
            int recordId = enumeration.nextRecordId();
            byte[] record = gameStore.getRecord(recordId);
            readGameData(new DataInputStream(new ByteArrayInputStream(record)));
            // The restart set up the table of the current type: the saved game's may differ
            loadTable();
            resetCardPosition();
            gameStore.closeRecordStore();
        } catch (Exception e) {
        } finally {
            if (gameStore != null) {
                try {
                    gameStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        System.err.println("loadGame() - out");
    }

    /**
     * Checks whether a saved game exists.
     */
    private static boolean canLoadGame() {
        System.err.println("canLoadGame() - in");
        boolean result;
        try {
            gameStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration enumeration = gameStore.enumerateRecords(null, null, false);
            // Store "C" exists only while a game is saved. It is deleted when a game ends and
            // before each save.
            result = enumeration.numRecords() > 0;
            gameStore.closeRecordStore();
            gameStore = null;
            System.gc();
        } catch (Exception e) {
            result = false;
        }
        if (gameStore != null) {
            try {
                gameStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        gameStore = null;
        System.gc();
        System.err.println("canLoadGame() - out");
        return result;
    }

    private void clearScores() {
        highScoreNames.removeAllElements();
        highScoreValues.removeAllElements();
    }

    /**
     * Fills the default high scores.
     */
    private void initScores() {
        clearScores();
        addScore("player", 1000);
        addScore("player", 5000);
        addScore("player", 10000);
        addScore("player", 15000);
        addScore("player", 20000);
        sortScores(highScoreValues, highScoreNames);
    }

    private void addScore(String name, int score) {
        highScoreNames.addElement(name);
        highScoreValues.addElement(new Integer(score));
    }

    private static void swapScores(Vector values, Vector names, int first, int second) {
        Integer firstValue = (Integer) values.elementAt(first);
        Integer secondValue = (Integer) values.elementAt(second);
        String firstName = (String) names.elementAt(first);
        String secondName = (String) names.elementAt(second);
        values.setElementAt(secondValue, first);
        names.setElementAt(secondName, first);
        values.setElementAt(firstValue, second);
        names.setElementAt(firstName, second);
        System.gc();
    }

    /**
     * Sorts the scores in descending order and keeps the best five.
     */
    private void sortScores(Vector values, Vector names) {
        for (int i = 0; i < values.size() - 1; i++) {
            for (int j = i + 1; j < values.size(); j++) {
                Integer current = (Integer) values.elementAt(i);
                Integer other = (Integer) values.elementAt(j);
                if (other.intValue() > current.intValue()) {
                    swapScores(values, names, i, j);
                }
            }
        }
        // Only the five best scores are kept. The sort swaps any later higher value forward, which
        // gives descending order.
        if (values.size() > 5) {
            do {
                values.removeElementAt(5);
                names.removeElementAt(5);
            } while (values.size() > 5);
        }
    }

    /**
     * Reads the saved high scores, if any.
     */
    private void readTopScores() {
        System.err.println("Game.readTopScore() - in");
        RecordStore store = null;
        ByteArrayInputStream stream = null;
        DataInputStream in = null;
        try {
            // With no high score store, the defaults from initScores() stay in place.
            if ((store = RecordStore.openRecordStore("B", false)).getNumRecords() > 0) {
                clearScores();
                try {
                    RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                    do {
                        byte[] record = store.getRecord(enumeration.nextRecordId());
                        stream = new ByteArrayInputStream(record);
                        (in = new DataInputStream(stream)).reset();
                        addScore(in.readUTF(), in.readInt());
                        stream = null;
                        in = null;
                    } while (enumeration.hasNextElement());
                    System.gc();
                    sortScores(highScoreValues, highScoreNames);
                } catch (RecordStoreNotOpenException e) {
                }
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        System.err.println("Game.readTopScore() - out");
    }

    private static void clearReferences(Object[] items) {
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
    }

    /**
     * Fills the array with the empty slot marker (-1979).
     */
    private static void clearArray(int[] values) {
        int length = values.length;
        for (int i = 0; i < length; i++) {
            values[i] = -1979;
        }
    }

    /**
     * Counts the used slots of a hand.
     */
    private static int countCards(int[] hand) {
        int count = 0;
        for (int card : hand) {
            if (card != -1979) {
                count++;
            }
        }
        return count;
    }

    private static void swapInts(int[] values, int first, int second) {
        int temp = values[first];
        values[first] = values[second];
        values[second] = temp;
    }

    /**
     * Returns the first empty slot of a hand, or -1.
     */
    private static int findEmptySlot(int[] hand) {
        int length = hand.length;
        for (int i = 0; i < length; i++) {
            if (hand[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

    private static void runGc() {
        System.gc();
    }

    /**
     * Loads an image, returning null on failure.
     */
    private static Image loadImage(String path) {
        System.err.println("  createImage(" + path + ")");
        Image image = null;
        runGc();
        try {
            image = Image.createImage(path);
        } catch (Throwable e) {
            System.err.println(e.toString());
        }
        runGc();
        System.err.println("  createImage(" + path + ") - DONE!");
        return image;
    }

    /**
     * Creates a sprite by slicing the image into the given columns and rows.
     */
    private static Sprite createSprite(Image image, int slicesX, int slicesY) {
        Sprite sprite;
        try {
            int frameWidth = image.getWidth() / slicesX;
            int frameHeight = image.getHeight() / slicesY;
            sprite = new Sprite(image, frameWidth, frameHeight);
        } catch (Exception e) {
            sprite = null;
            System.err.println("createSprite failed : " + e.toString());
            System.err.println("resImage : " + image);
            System.err.println("slicesX : " + slicesX);
            System.err.println("slicesY : " + slicesY);
        }
        return sprite;
    }

    /**
     * Splits a text into lines no wider than maxWidth; "\n" words force a
     * line break.
     */
    private static Vector wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        // The trailing space means the last word also ends in a space and is measured by the loop.
        String padded = text.concat(" ");
        int lineWidth = 0;
        int wordStart = 0;
        int lineStart = 0;
        int spaceIndex;
        // Words are separated by single spaces. Each word adds its width plus 7 px for the gap,
        // and a word that is exactly "\n" starts a new line.
        while ((spaceIndex = padded.indexOf(" ", wordStart)) != -1) {
            int wordWidth = font.stringWidth(padded.substring(wordStart, spaceIndex));
            if (lineWidth + wordWidth > maxWidth || padded.substring(wordStart, spaceIndex).equals("\n")) {
                if (!padded.substring(lineStart, wordStart).trim().equals("")) {
                    lines.addElement(padded.substring(lineStart, wordStart));
                }
                if (padded.substring(wordStart, spaceIndex).equals("\n")) {
                    lineStart = spaceIndex;
                } else {
                    lineStart = wordStart;
                }
                lineWidth = 0;
            }
            wordStart = spaceIndex + 1;
            lineWidth += wordWidth + 7;
        }
        if (!padded.substring(lineStart, wordStart).trim().equals("")) {
            lines.addElement(padded.substring(lineStart, wordStart));
        }
        return lines;
    }

    /**
     * Reads a UTF-8 text resource into the text buffer.
     */
    private boolean loadTextResource(String path) {
        System.err.println("loadTextResource() - in");
        boolean loaded = false;
        textBuffer.setLength(0);
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(resourceAsStream);
            for (int read = reader.read(); read != -1; read = reader.read()) {
                textBuffer.append((char) read);
            }
            reader.close();
            loaded = true;
            runGc();
        } catch (Exception e) {
        }
        // The text was read as chars using the platform encoding and is turned back to bytes, so
        // the UTF-8 is decoded by hand here.
        String decoded = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(decoded);
        runGc();
        System.err.println("loadTextResource() - out");
        return loaded;
    }

    private static int randomInt(int bound) {
        // Math.abs is applied to a remainder of magnitude under bound, so the result is always in
        // 0..bound-1.
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Plays the given sound effect.
     */
    private void playSound(int id) {
        if (!soundEnabled) {
            return;
        }
        System.err.println("playSound() - in");
        byte[] data = getTone(id);
        try {
            if (sound != null) {
                sound.stop();
                sound.release();
                sound = null;
            }
            sound = new Sound(data, 1);
            sound.init(data, 1);
            // The volume steps by 5 from 0 to 100. Dividing by 10 first truncates: 25 gives 2 * 25
            // = 50 and 95 gives 225.
            sound.setGain(soundVolume / 10 * 25);
            sound.play(1);
        } catch (Exception e) {
        }
        System.err.println("playSound() - out");
    }

    /**
     * Plays a MIDI resource.
     */
    private void playSong(String path, int loopCount) {
        if (!musicEnabled) {
            return;
        }
        System.err.println("playSong() - in");
        stopSong();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
            player.prefetch();
            setMusicVolume(musicVolume);
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        System.err.println("playSong() - out");
    }

    private void setMusicVolume(int level) {
        if (player != null) {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
        }
    }

    /**
     * True when the player is started.
     */
    private boolean isSongPlaying() {
        if (player == null) {
            return false;
        }
        if (player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    private static void vibrate(int duration) {
        if (vibrationEnabled) {
            try {
                DeviceControl.startVibra(100, duration);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Stops and releases the music player.
     */
    public final void stopSong() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                runGc();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

}
