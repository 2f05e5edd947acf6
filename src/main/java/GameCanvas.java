/*
 * Runs the game's main canvas: it sets up the screen layout and text table, shows a loading
 * message, and then drives a game scene on its own thread, ticking it about every 65 ms while the
 * canvas is shown. Key presses are turned into bit flags that are kept in one bitmask the scene
 * can query. Static helpers, shared by the whole game, handle colour blending, styled text,
 * record-store saves, resource and text loading, and MIDI playback. Every logical track plays
 * through a single current player, and a new track always stops the old one.
 */
import com.alcatelonetouchx.CanvasPlus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Texts must be loaded and the static midlet set before any helper that reads a resource or calls
 * getText is used; the constructor does both first.
 */
public class GameCanvas extends CanvasPlus implements Runnable {

    public static final Font smallFont = CanvasPlus.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = CanvasPlus.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final int smallBaseline = smallFont.getBaselinePosition();
    public static final int smallHeight = smallFont.getHeight();
    public static final int boldBaseline = boldFont.getBaselinePosition();
    public static final int boldHeight = boldFont.getHeight();

    public static int layoutWidth;
    public static int layoutHeight;
    public static int centerX;
    public static int centerY;

    public Display display;
    private boolean running = false;
    private boolean loading = true;

    public GameScene scene;
    public static int screenWidth;
    public static int screenHeight;
    public int keyState;

    private static Random random = new Random();
    /**
     * Held in a one-element array, so code holding the array sees any change; playSound reads
     * index 0 before starting music.
     */
    public static boolean[] soundEnabled = new boolean[]{true};
    public static String[] labels;
    public static MainMidlet midlet;

    public boolean alertShown = false;
    public boolean needsRepaint = false;

    public static final String[] trackNames = new String[]{
        "map",
        "gameover",
        "clear",
        "boss",
        "stage1a",
        "stage1s",
        "stage2a",
        "stage2s",
        "stage3a",
        "stage3s"
    };
    /**
     * A value of 1 marks a track that may be started, and also lets stopCurrentPlayer stop it.
     */
    public static final byte[] trackLoops = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Maps a logical track number to a player index. Example: tracks 4, 6 and 8 all map to player
     * 6, so they play the same file.
     */
    public static final byte[] trackMap = new byte[]{0, 1, 2, 3, 6, 5, 6, 5, 6, 5};
    public static Player[] players = new Player[trackNames.length];
    public static Player currentPlayer;
    private static boolean[] playerReady = new boolean[trackNames.length];
    public static int currentTrack = -1;
    public static byte[][] dataBlocks;
    public static String[] secondaryText;
    public static String pendingText;
    public static String[] texts;

    public GameCanvas(MainMidlet app) {
        setFullScreenMode(true);

        try {
            midlet = app;
            display = Display.getDisplay(app);

            screenWidth = getWidth();
            // The height is fixed at 204 and is not taken from getHeight, so the centre and all
            // layout values derive from it.
            screenHeight = 204;
            layoutWidth = screenWidth;
            layoutHeight = screenHeight;
            centerX = layoutWidth >> 1;
            centerY = layoutHeight >> 1;

            // Loading the texts has to come before getText(32) on the next line, and before the
            // first paint, which draws getText(52).
            loadTexts("/lang.dat");
            labels = new String[]{getText(32)};
            // The canvas becomes current before the thread starts, so the loading message can show
            // while the scene is being built.
            display.setCurrent(this);

            new Thread(this).start();
        } catch (Exception e) {
            e.printStackTrace();
            showFatalError(e.toString());
        }
    }

    public static int identity(int value) {
        return value;
    }

    public static void setAlphaColor(Graphics g, int color) {
        int max = 255;
        // Blends the colour toward white by its alpha. Example: 0x80FF0000 has alpha 128 and
        // inverseAlpha 127, so red stays 255 and green and blue become 255*127/255 = 127, giving
        // (255,127,127).
        int inverseAlpha = 255 - (color >> 24 & 0xFF);
        int red = color >> 16 & 0xFF;
        int green = color >> 8 & 0xFF;
        int blue = color & 0xFF;
        int mixedRed = ((max - red) * inverseAlpha / 255) + red;
        int mixedGreen = ((max - green) * inverseAlpha / 255) + green;
        int mixedBlue = ((max - blue) * inverseAlpha / 255) + blue;

        g.setColor(mixedRed, mixedGreen, mixedBlue);
    }

    public static void saveRecord(String name, byte[] value) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);

        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(value, 0, value.length);
            } else {
                rs.setRecord(1, value, 0, value.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    public static byte[] loadRecord(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);

        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    public static void drawShadowedString(Graphics g, String value, int x, int y, int anchor) {
        g.setColor(0x0);
        g.drawString(value, x + 1, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(value, x, y, anchor);
    }

    public static void drawTwoToneString(Graphics g, String value, int x, int y, int anchor, int shade) {
        // Each channel is shifted right by shade, so each step halves the brightness. Example:
        // with shade 1, 0xbc becomes 0x5e.
        int darkGold = 0xbc >> shade << 16 | 0xb9 >> shade << 8 | 0x39 >> shade;
        int brightGold = 0xf8 >> shade << 16 | 0xf2 >> shade << 8 | 0x62 >> shade;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        g.setColor(darkGold);
        g.drawString(value, x, y, anchor);

        // Narrows the clip to a band starting at y whose height is baseline minus half of the
        // baseline (baseline 13 gives 13-6 = 7 rows). The bright pass then covers only the top of
        // the glyphs. The clip is intersected with the current one, so the saved clip is restored
        // afterwards.
        g.clipRect(0, y, screenWidth, g.getFont().getBaselinePosition() - (g.getFont().getBaselinePosition() / 2));
        g.setColor(brightGold);
        g.drawString(value, x, y, anchor);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawFadedString(Graphics g, String value, int x, int y, int anchor, int shade) {
        g.setColor(255 >> shade << 16 | 255 >> shade << 8 | 255 >> shade);
        g.drawString(value, x, y, anchor);
    }

    public static void drawFadingString(Graphics g, String value, int x, int y, int anchor, int total, int elapsed) {
        // Draws grey at the level 255*elapsed/total. Example: elapsed 5 of total 10 gives 127,
        // which is 0x7F7F7F. total must be nonzero, and elapsed must stay within 0..total so the
        // value does not spill into the next channel.
        g.setColor(255 * elapsed / total | 255 * elapsed / total << 8 | 255 * elapsed / total << 16);
        g.drawString(value, x, y, anchor);
    }

    public void showScreen(Displayable screen) {
        // The flag is set before switching, so the hideNotify that follows passes false to
        // setPaused, not true.
        alertShown = true;
        display.setCurrent(screen);
    }

    public void showNotify() {
        alertShown = false;
        keyState = 0;

        if (scene != null) {
            scene.resume();
        }
    }

    public void hideNotify() {
        keyState = 0;

        // If another screen was shown through showScreen, setPaused gets false; if the canvas was
        // hidden for any other reason, it gets true. The flag is then reset either way.
        if (scene != null) {
            scene.setPaused(!alertShown);
        }

        alertShown = false;
    }

    public void pauseScene() {
        scene.setPaused(false);
    }

    /**
     * needsRepaint gates paint, and serviceRepaints blocks until the scene has rendered.
     */
    public void requestRepaint() {
        needsRepaint = true;

        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        if (loading) {
            g.setColor(0x0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setFont(smallFont);
            drawTwoToneString(g, getText(52), centerX, centerY, Graphics.HCENTER | Graphics.TOP, 0);
        } else if (running && needsRepaint) {
            needsRepaint = false;
            scene.render(g);
        }
    }

    public int getGameAction(int keyCode) {
        // Each action is a distinct power of two, so several held keys combine in keyState without
        // clashing. Number keys map directly. Other codes fall back to the platform game action,
        // and anything unmatched becomes 8192.
        switch (keyCode) {
            case KEY_NUM0:
                return 32;
            case KEY_NUM1:
                return 64;
            case KEY_NUM2:
                return 1;
            case KEY_NUM3:
                return 128;
            case KEY_NUM4:
                return 4;
            case KEY_NUM5:
                return 16;
            case KEY_NUM6:
                return 8;
            case KEY_NUM7:
                return 256;
            case KEY_NUM8:
                return 2;
            case KEY_NUM9:
                return 512;
            case KEY_STAR:
                return 4096;
            case 21:
                return 1024;
            case 22:
                return 2048;
            default:
                switch (super.getGameAction(keyCode)) {
                    case UP:
                        return 1;
                    case LEFT:
                        return 4;
                    case RIGHT:
                        return 8;
                    case DOWN:
                        return 2;
                    case FIRE:
                        return 16;
                    default:
                        return 8192;
                }
        }
    }

    public void keyPressed(int keyCode) {
        pressAction(getGameAction(keyCode));
    }

    public boolean isActionHeld(int action) {
        return (keyState & action) != 0;
    }

    public void keyReleased(int keyCode) {
        releaseAction(getGameAction(keyCode));
    }

    public void pressAction(int key) {
        // Pressing sets the action's bit and releasing clears only that bit, so other held keys
        // stay set.
        keyState |= key;
    }

    public void releaseAction(int key) {
        keyState &= ~key;
    }

    public void clearActions() {
        keyState = 0;
    }

    public boolean hasActions() {
        return keyState != 0;
    }

    public void stopRunning() {
        running = false;
    }

    public void showFatalError(String message) {
        stopRunning();

        Alert alert = new Alert("Fatal error!", message, null, AlertType.ERROR);

        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

    public void run() {
        try {
            // The static canvas reference is set before the scene is built and started.
            GameScene.canvas = this;
            scene = new GameScene();
            scene.start();

            // loading becomes false only after the scene has started, so paint shows the loading
            // text until then.
            running = true;
            loading = false;

            while (running) {
                long timeMillis = System.currentTimeMillis();

                // While the canvas is hidden the scene is not ticked, but the loop keeps pacing.
                if (isShown()) {
                    scene.tick();
                }

                // Aims at a 65 ms frame. Example: a 20 ms tick sleeps 45 ms, while a 70 ms tick
                // gives -5, which is raised to 5 ms.
                int remaining = 65 - (int) (System.currentTimeMillis() - timeMillis);

                if (remaining < 5) {
                    remaining = 5;
                }

                if (remaining > 0) {
                    try {
                        Thread.sleep(remaining);
                    } catch (Exception e) {
                    }
                }
            }

            // Leaving the loop, through stopRunning, ends the MIDlet; if the game stopped with an
            // exception, only the error alert is shown.
            if (midlet != null) {
                midlet.notifyDestroyed();
                midlet.destroyApp(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showFatalError(e.toString());
        }
    }

    public static void onIdle(int idle) {
    }

    public static void playTrack(int track, int count) {
        playSound(track, count);
    }

    public static void stopTrack(int track) {
        stopSound(track);
    }

    public static void stopCurrentPlayer() {
        try {
            // Stops only when the current track's loop flag is 1, and resets both the player and
            // the track index so later calls see nothing playing.
            if (currentPlayer != null && currentTrack != -1 && trackLoops[currentTrack] == 1) {
                currentPlayer.stop();
                currentPlayer.deallocate();
                currentPlayer = null;
                currentTrack = -1;
            }
        } catch (Exception e) {
        }
    }

    public static void loadPlayers() {
        for (int i = 0; i < trackNames.length; i++) {
            // A track whose file fails to load or realize keeps playerReady false, and playSound
            // and stopSound then ignore it without raising an error.
            playerReady[i] = false;

            try {
                InputStream stream = openResource(trackNames[i] + ".mid");
                players[i] = Manager.createPlayer(stream, "audio/midi");
                players[i].realize();
                playerReady[i] = true;
            } catch (Exception e) {
            }
        }
    }

    public static void playSound(int track, int count) {
        try {
            // Maps the logical track to its player index first; a track number past the map is
            // ignored.
            if (track >= trackMap.length) {
                return;
            }

            byte map = trackMap[track];

            if (!playerReady[map]) {
                return;
            }

            // Whatever is playing is stopped before anything new starts, even when sound is off.
            // With sound disabled, the call therefore only silences the music.
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer.deallocate();
                currentPlayer = null;
                currentTrack = -1;
            }

            if (trackLoops[map] == 1 && soundEnabled[0]) {
                currentPlayer = players[map];

                // A count of 0 becomes -1, which MMAPI's setLoopCount treats as looping without
                // end; other values are passed through.
                if (count == 0) {
                    count = -1;
                }

                currentPlayer.setLoopCount(count);
                currentPlayer.start();
                currentTrack = map;
            }
        } catch (Exception e) {
        }
    }

    public static void stopSound(int track) {
        try {
            if (track >= trackMap.length) {
                return;
            }

            byte map = trackMap[track];

            if (!playerReady[map]) {
                return;
            }

            // Stops only when the mapped player is the one playing. Example: stopSound(8) maps to
            // player 6, so it also stops music started by playTrack(4).
            if (currentPlayer != null && currentTrack == map) {
                currentPlayer.stop();
                currentPlayer.deallocate();
                currentPlayer = null;
                currentTrack = -1;
            }
        } catch (Exception e) {
        }
    }

    public static void preload(String name) throws Exception {
    }

    public static byte[] readResource(String name) throws Exception {
        // Reads the resource one byte at a time into a growing buffer until read returns -1. The
        // name gets a leading slash added.
        DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + name));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        int read;

        while ((read = stream.read()) != -1) {
            bos.write(read);
        }

        stream.close();

        return bos.toByteArray();
    }

    public static InputStream openResource(String name) throws Exception {
        return midlet.getClass().getResourceAsStream("/" + name);
    }

    public static void clearData() {
        pendingText = null;
        dataBlocks = null;
        secondaryText = null;
    }

    /**
     * The resource holds an int count followed by that many strings written with writeUTF. Returns
     * the count.
     */
    public static int loadTexts(String path) throws Exception {
        texts = null;
        DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
        texts = new String[stream.readInt()];

        for (int i = 0; i < texts.length; i++) {
            texts[i] = stream.readUTF();
        }

        stream.close();

        return texts.length;
    }

    public static String getText(int idx) {
        // An index past the table returns a "No text:" placeholder with the index appended, not an
        // exception.
        if (idx < texts.length) {
            return texts[idx];
        }

        return "No text: " + idx;
    }

    public static String formatTextArgs(int idx, String[] values) {
        String text = getText(idx);

        if (values.length == 1) {
            text = replaceToken(text, "%U", values[0]);
        } else {
            // Each value replaces the first %U still left, in order. Example: "%U of %U" with
            // {"3","5"} gives "3 of 5". A replacement that itself contains %U is matched again by
            // the next value.
            for (int i = 0; i < values.length; i++) {
                text = replaceToken(text, "%U", values[i]);
            }
        }

        return text;
    }

    public static String formatTextArg(int idx, String value) {
        return replaceToken(getText(idx), "%U", value);
    }

    public static String replaceToken(String text, String token, String replacement) {
        String result;
        // Replaces only the first occurrence; if the token is absent, the text is returned
        // unchanged.
        int idx = text.indexOf(token);

        if (idx >= 0) {
            result = text.substring(0, idx) + replacement + text.substring(idx + token.length());
        } else {
            result = text;
        }

        return result;
    }
}
