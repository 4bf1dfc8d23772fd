import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The high score screen: shows the five best scores and takes the name of a new one.
 */
public final class MenuScreen extends Canvas implements Runnable {

    /**
     * The time within which the same key again changes the last character (multi-tap).
     */
    private static final long MULTI_TAP_DELAY = 1000L;

    /**
     * The horizontal positions of the rank and of the name, in the list and in the entry row.
     */
    public int listLeft, listNameX, entryLeft, entryNameX;

    /**
     * The colours of the rows and of the name prompt.
     */
    public int textColor, titleColor;

    /**
     * The blinking cursor under the entry row.
     */
    public int cursorX, cursorY, cursorWidth, cursorColor;

    /**
     * The canvas that draws the frame and that the screen hands back to.
     */
    private BlackjackCanvas owner;

    private Font font;

    /**
     * The key codes of the left and right soft keys.
     */
    private int leftSoftKey, rightSoftKey;

    /**
     * The rank shown on the first row.
     */
    private int firstRank;

    /**
     * The list area and the screen size.
     */
    private int listX, listY, listWidth, listHeight, screenWidth, screenHeight;

    /**
     * True while a name is typed for entryScore, whose row is entryRank.
     */
    private boolean entering = false;
    private int entryScore, entryRank;
    private StringBuffer entryName = new StringBuffer();

    /**
     * The row shown as selected in the list, or -1.
     */
    private int selectedRank = -1;

    /**
     * The last typed digit key and when it was typed (multi-tap).
     */
    private int lastKey = -1;
    private long lastKeyTime = 0;

    /**
     * True while the screen thread runs.
     */
    private boolean running = false;

    /**
     * Creates the high score screen.
     */
    public MenuScreen(String title, BlackjackCanvas owner, Font font, int leftSoftKey, int rightSoftKey, int firstRank, int x, int y, int width, int height, int screenWidth, int screenHeight) {
        setTitle(title);
        setFullScreenMode(true);
        this.owner = owner;
        this.font = font;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.firstRank = firstRank;
        listX = x;
        listY = y;
        listWidth = width;
        listHeight = height;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * Sets the x of the rank in the list.
     */
    public void setListLeft(int x) {
        listLeft = x;
    }

    /**
     * Sets the x of the name in the list.
     */
    public void setListNameX(int x) {
        listNameX = x;
    }

    /**
     * Sets the x of the rank in the entry row.
     */
    public void setEntryLeft(int x) {
        entryLeft = x;
    }

    /**
     * Sets the x of the name in the entry row.
     */
    public void setEntryNameX(int x) {
        entryNameX = x;
    }

    /**
     * Returns the rank (0 based) that the score reaches: after the scores that are not lower.
     */
    private int rankOf(int score) {
        // Equal scores stay above a new one, so a tie ranks below. Example: with 20000, 15000,
        // 10000, 5000, 1000, a score of 12000 gets rank 2 and 10000 gets rank 3. An empty list
        // gives 0.
        int rank = 0;
        while (rank < owner.highScoreValues.size() && ((Integer) owner.highScoreValues.elementAt(rank)).intValue() >= score) {
            rank++;
        }
        return rank;
    }

    /**
     * True when the score would stand among the five kept.
     */
    public boolean isHighScore(int score) {
        // Ranks count from 0, so 0 to 4 are kept. While fewer than five scores are stored, every
        // score qualifies.
        return rankOf(score) < 5;
    }

    /**
     * Opens the name entry for the given score.
     */
    public void enterScore(int score) {
        entering = true;
        entryScore = score;
        // The rank is fixed here and used by saveScore, so the lists must not change while the
        // name is typed.
        entryRank = rankOf(score);
        entryName.setLength(0);
        // Clears the last key so that the first digit of a new name always appends and never
        // cycles a character left from the previous entry.
        lastKey = -1;
    }

    /**
     * Runs the screen until it hands back to the canvas.
     */
    public void start() {
        running = true;
        new Thread(this).start();
    }

    /**
     * Repaints for the cursor blink and the multi-tap pause.
     */
    public void run() {
        // Repaints every 100 ms, so each 500 ms cursor phase shows within a tenth of a second. The
        // loop ends within 100 ms after running is cleared.
        while (running) {
            repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Types, erases and saves the name, or leaves the list.
     */
    protected void keyPressed(int keyCode) {
        // Soft keys and digits are left out so that a digit mapped to the FIRE game action types a
        // letter instead of saving.
        boolean fire = keyCode != leftSoftKey && keyCode != rightSoftKey && (keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && getGameAction(keyCode) == FIRE;

        if (!entering) {
            if (keyCode == leftSoftKey || fire) {
                running = false;
                owner.returnToCanvas();
            }
            return;
        }

        long now = System.currentTimeMillis();
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            String keys = owner.getMenuLabel(keyCode - KEY_NUM0);
            // The last character cycles only when the same key comes back within the delay and the
            // name is not empty. indexOf gives -1 for a character outside the set, which restarts
            // at its first character. With three characters, the fourth quick press wraps back to
            // the first.
            if (keyCode == lastKey && now - lastKeyTime < MULTI_TAP_DELAY && entryName.length() > 0) {
                // The same key again soon after: the next character of its set
                int next = (keys.indexOf(entryName.charAt(entryName.length() - 1)) + 1) % keys.length();
                entryName.setCharAt(entryName.length() - 1, keys.charAt(next));
            } else if (font.stringWidth(entryName.toString() + keys.charAt(0)) <= entryFieldWidth() - 2 * owner.getInset()) {
                entryName.append(keys.charAt(0));
            }
            // The delay restarts with every digit, so a key keeps cycling as long as each press
            // follows the last within one second.
            lastKey = keyCode;
            lastKeyTime = now;
        } else if (keyCode == leftSoftKey) {
            if (entryName.length() > 0) {
                entryName.setLength(entryName.length() - 1);
            }
            // After an erase, the next digit always appends.
            lastKey = -1;
        } else if ((keyCode == rightSoftKey || fire) && entryName.length() > 0) {
            saveScore();
        }
        repaint();
    }

    /**
     * Puts the typed name and the score into the lists at their rank, keeps five and writes
     * them to the record store "B".
     */
    private void saveScore() {
        System.err.println("MenuScreen.saveScore() - in");
        // Names and values are kept parallel: same index, same length.
        owner.highScoreNames.insertElementAt(entryName.toString(), entryRank);
        owner.highScoreValues.insertElementAt(new Integer(entryScore), entryRank);
        while (owner.highScoreValues.size() > 5) {
            owner.highScoreNames.removeElementAt(5);
            owner.highScoreValues.removeElementAt(5);
        }
        try {
            // The store is dropped and rewritten so that record order follows rank order. The
            // exception thrown when the store does not exist yet is ignored.
            RecordStore.deleteRecordStore("B");
        } catch (Exception e) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("B", true);
            for (int i = 0; i < owner.highScoreValues.size(); i++) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(stream);
                out.writeUTF((String) owner.highScoreNames.elementAt(i));
                out.writeInt(((Integer) owner.highScoreValues.elementAt(i)).intValue());
                // One record per row, in rank order: the name as UTF, then the score as an int.
                store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
            }
        } catch (Exception e) {
            // A failed write is only logged. The lists in memory keep the new score, and the
            // screen still leaves the entry.
            System.err.println(e.toString());
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        entering = false;
        selectedRank = entryRank;
        System.err.println("MenuScreen.saveScore() - out");
    }

    /**
     * Returns the height of a list row.
     */
    private int rowHeight() {
        // Five rows share the list height. Integer division drops the rest, e.g. 103 / 5 = 20.
        return listHeight / 5;
    }

    /**
     * Returns the visible width of the name field: from entryNameX to the score column.
     */
    private int entryFieldWidth() {
        // Depends on entryScore, so it is only valid after enterScore has set the score.
        return listX + listWidth - entryNameX - font.stringWidth(String.valueOf(entryScore)) - owner.getInset();
    }

    /**
     * Draws the rank, the name and the right-aligned score of a row.
     */
    private void drawRow(Graphics g, int rank, String name, int score, int y, int rankX, int nameX, boolean focused, boolean selected) {
        owner.drawHighlightBox(g, listX, y, listWidth, rowHeight(), focused, selected);
        // Centres the text in a box 4 px lower than the row. Example: a 30 px row with a 16 px
        // font gives (30 - 4 - 16) / 2 = 5.
        int textY = y + (rowHeight() - 4 - font.getHeight()) / 2;
        g.setColor(textColor);
        // Shown ranks start at firstRank, e.g. 1 to 5 when firstRank is 1.
        g.drawString(String.valueOf(firstRank + rank), rankX, textY, Graphics.TOP | Graphics.LEFT);
        if (name != null) {
            g.drawString(name, nameX, textY, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(String.valueOf(score), listX + listWidth - owner.getInset(), textY, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Paints the frame, then the list or the name entry.
     */
    protected void paint(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        owner.paintMenuFrame(g);

        if (!entering) {
            for (int i = 0; i < owner.highScoreValues.size(); i++) {
                drawRow(g, i, (String) owner.highScoreNames.elementAt(i), ((Integer) owner.highScoreValues.elementAt(i)).intValue(), listY + i * rowHeight(), listLeft, listNameX, false, i == selectedRank);
            }
            owner.drawMenuBanner(g, owner.getMenuLabel(10));
            return;
        }

        // The entry row stands just above the cursor, under the name prompt
        int rowY = cursorY - rowHeight();
        g.setColor(titleColor);
        g.drawString(owner.getMenuLabel(12), entryLeft, rowY - font.getHeight() - owner.getLineSpacing(), Graphics.TOP | Graphics.LEFT);

        drawRow(g, entryRank, null, entryScore, rowY, entryLeft, entryNameX, true, false);
        // drawBox() draws the field 15 px narrower than the width it is given
        owner.drawBox(g, entryNameX - owner.getInset(), rowY, entryFieldWidth() + 15, rowHeight() - 4);
        g.setColor(textColor);
        g.drawString(entryName.toString(), entryNameX, rowY + (rowHeight() - 4 - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        // The cursor blinks twice a second
        if (System.currentTimeMillis() / 500 % 2 == 0) {
            g.setColor(cursorColor);
            g.fillRect(cursorX, cursorY, cursorWidth, owner.getBorderWidth());
        }

        owner.drawMenuBanner(g, owner.getMenuLabel(10));
        owner.drawPlainBanner(g, owner.getMenuLabel(11));
    }
}
