/*
 * Shared base for the game's screens: subclasses implement update and paint, App drives them every
 * frame, and keys reach onKey through onKeyPressed. Static helpers load images, draw sprite-sheet
 * cells and digit strings, test rectangle overlap, translate keys and split strings. The sound
 * flag and music player are static, so every screen shares them. saveGame and loadSavedData move
 * the chapter, the phase and MusicScreen's card flags to and from a single record.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Base of every screen: the screen size, image and text helpers, key translation, music, the
 * purchase and the saved game.
 */
public abstract class BaseScreen {
    // App sets both names to the canvas size before the first screen is made.
    public static int screenWidth, screenHeight;
    public static int SCREEN_WIDTH, SCREEN_HEIGHT;
    public static int charWidth = Font.getDefaultFont().charWidth('国');

    // purchases made so far; below 2 the game is a trial
    public static int phase;
    private static boolean sound = true;
    /**
     * One player serves the whole game: playMusic closes the previous one before it makes the
     * next.
     */
    public static Player player;

    private static final String SAVE_NAME = "save";

    public abstract void update();

    public abstract void paint(Graphics g);

    public void onKey(int keyCode) {
    }

    public void onKeyPressed(int keyCode) {
        onKey(keyCode);
    }

    public void releaseImages() {
    }

    public void release() {
        releaseImages();
    }

    public static Image loadImage(String name) {
        try {
            // The name is looked up at the root of the resources with .png added, so
            // loadFrame("role", 2) reads /role2.png. A missing file gives null, and callers get
            // that null back.
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            System.out.println("no image " + name);
            return null;
        }
    }

    public Image loadFrame(String name, int index) {
        return loadImage(name + index);
    }

    // draws the w x h cell at (column, row) of img with its top-left corner at x, y
    public static void drawFrame(Image img, int column, int x, int y, int w, int h, int row, Graphics g) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // clipRect narrows the current clip to the cell, and then the whole sheet is drawn shifted
        // so that the cell lands at x, y. For column 1 of 32 px cells, the sheet starts 32 px left
        // of x. The saved clip is put back so that later drawing is not cut off.
        g.clipRect(x, y, w, h);
        g.drawImage(img, x - column * w, y - row * h, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    public static void drawNumber(Graphics g, int value, int x, int y, int digitW, int digitH, Image digits) {
        String s = String.valueOf(value);
        for (int i = 0; i < s.length(); i++) {
            // Each decimal digit picks its own column of the strip, so 305 draws columns 3, 0 and
            // 5 at x, x + digitW and x + 2 * digitW.
            drawFrame(digits, s.charAt(i) - '0', x + i * digitW, y, digitW, digitH, 0, g);
        }
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges that only touch do not count: (0, 0, 10, 10) and (10, 0, 5, 5) give false, because
        // 10 < 10 fails.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // draws s n characters to a line
    public void drawText(Graphics g, String s, int x, int y, int n) {
        int lineHeight = g.getFont().getHeight() + 2;
        // Lines are cut by character count, not by pixel width: a 10-character string with n = 4
        // gives 0-4, 4-8 and 8-10. An empty string draws nothing, and n must be at least 1.
        for (int i = 0; i * n < s.length(); i++) {
            g.drawString(s.substring(i * n, Math.min(s.length(), (i + 1) * n)), x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    // number keys 2, 8, 4, 6 and 5 act as up, down, left, right and fire
    public static int translateKey(int keyCode) {
        switch (keyCode) {
            case 50:
                return -1;
            case 56:
                return -2;
            case 52:
                return -3;
            case 54:
                return -4;
            case 53:
                return -5;
        }
        // Any other code, including one already in the negative form, passes through unchanged.
        return keyCode;
    }

    public static void setSound(boolean on) {
        sound = on;
    }

    public static boolean getSound() {
        return sound;
    }

    // plays /SFX/<name>.mid; the player is made even with sound off, but only started with it on
    public void playMusic(String name) {
        stopMusic();
        try {
            if (player != null) {
                player.close();
            }
            player = Manager.createPlayer(getClass().getResourceAsStream("/SFX/" + name + ".mid"), "audio/midi");
            player.prefetch();
            if (sound) {
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopMusic() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int bytesToInt(byte[] b) {
        // The bytes are read big-endian, with b[0] as the most significant byte, so {0, 0, 1, 2}
        // gives 258. The mask keeps each byte unsigned, and b needs at least four entries.
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff;
    }

    public static String[] split(String text, String separator) {
        java.util.Vector parts = new java.util.Vector();
        int start = 0;
        int end;
        // Empty parts are kept: "a,,b" gives a, an empty part and b, and an empty text gives one
        // empty part. The separator must not be empty.
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // sends code as a text message to number; true when it went out
    public boolean verify(String number, String code) {
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
            try {
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(code);
                connection.send(message);
            } finally {
                // The connection is closed in the finally block even when send throws. Any
                // failure, including one while opening, ends in false.
                connection.close();
            }
            return true;
        } catch (Exception e) {
            System.out.println("send failed: " + e);
            return false;
        }
    }

    // saves the chapter, the purchases and the unlocked cards
    public void saveGame() {
        // The record holds the chapter in byte 0, the phase in byte 1, and then one byte per card
        // flag.
        byte[] data = new byte[2 + MusicScreen.unlocked.length];
        data[0] = (byte) GameScreen.chapter;
        data[1] = (byte) phase;
        System.arraycopy(MusicScreen.unlocked, 0, data, 2, MusicScreen.unlocked.length);
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
            // The first save adds the record, which takes id 1 because it is the store's first
            // record. Later saves overwrite that record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadSavedData() {
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
            // With no record yet, the static fields keep their current values.
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                GameScreen.chapter = data[0];
                phase = data[1];
                System.arraycopy(data, 2, MusicScreen.unlocked, 0, MusicScreen.unlocked.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
