/*
 * Walks the MIDlet through its life in name order: splash, loading, key bits, music, pause and
 * resume, and finally exit. Steps build on the state earlier ones leave, so they share one
 * MicroEmulator run. The last step is named step9 so that it sorts after all others, since
 * destroying the MIDlet ends what later steps could use.
 */
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The program as a phone user meets it, step by step: MicroEmulator runs one MIDlet per JVM, and
 * the last step ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @Test
    public void step1StartShowsTheSplashThenLoadsAndTicksTheScene() {
        long started = System.currentTimeMillis();

        Emulator.boot();
        Emulator.waitFor("the splash text", () -> Emulator.current() instanceof SplashCanvas
                && Emulator.showsText(Emulator.screen(), Font.getFont(0, 1, 16), "marlowquinn"), 10000);
        Emulator.waitFor("the loading text", () -> Emulator.current() instanceof GameCanvas
                && Emulator.showsText(Emulator.screen(), GameCanvas.smallFont, GameCanvas.getText(52)), 10000);
        // Reaching the loading text takes at least about two seconds, the time the splash stays
        // up.
        assertTrue(System.currentTimeMillis() - started >= 1900);
        assertEquals("Loading...", GameCanvas.getText(52));
        assertEquals("Exit", GameCanvas.getText(32));
        // The label is the very same String object as text 32, not a copy.
        assertSame(GameCanvas.getText(32), GameCanvas.labels[0]);

        Emulator.ticking();
        BufferedImage screen = Emulator.screen();
        // Once ticking and not paused, the label is drawn in these two tones.
        assertTrue(Emulator.hasColour(screen, 0xBCB939) && Emulator.hasColour(screen, 0xF8F262));
    }

    @Test
    public void step2KeysSetAndClearTheirOwnBits() {
        GameCanvas game = Emulator.ticking();
        DisplayAccess keys = Emulator.keys();

        // Each key owns one bit of keyState: 2 sets 1, 6 sets 8, and both held give 9. Releasing
        // one key clears only its own bit.
        keys.keyPressed(Canvas.KEY_NUM2);
        keys.keyPressed(Canvas.KEY_NUM6);
        Emulator.waitFor("2 and 6 held", () -> game.keyState == (1 | 8), 2000);
        keys.keyReleased(Canvas.KEY_NUM2);
        Emulator.waitFor("6 held", () -> game.keyState == 8, 2000);
        keys.keyReleased(Canvas.KEY_NUM6);
        // The UP game action sets the same bit as key 2.
        keys.keyPressed(game.getKeyCode(Canvas.UP));
        Emulator.waitFor("up held as 2", () -> game.keyState == 1, 2000);
        keys.keyReleased(game.getKeyCode(Canvas.UP));
        keys.keyPressed(Canvas.KEY_POUND);
        // A key with no mapping still sets a bit of its own, 8192.
        Emulator.waitFor("a key with no mapping", () -> game.keyState == 8192, 2000);
        keys.keyReleased(Canvas.KEY_POUND);
        Emulator.waitFor("no key held", () -> game.keyState == 0, 2000);
    }

    @Test
    public void step3MusicPlaysOneTrackAtATime() {
        Emulator.ticking();
        // Longer than one pass of map.mid: only a looping player is still started.
        Emulator.sleep(1500);
        assertEquals(0, GameCanvas.currentTrack);
        assertSame(GameCanvas.players[0], GameCanvas.currentPlayer);
        assertEquals(Player.STARTED, GameCanvas.currentPlayer.getState());
        // The position moves only when the sequencer could open the sound device.
        Emulator.waitFor("map.mid sequenced", () -> GameCanvas.currentPlayer.getMediaTime() > 0, 2000);

        // Asking for track 4 with a second argument of 1 starts player 6 and leaves player 0 not
        // started, so only one player runs at a time.
        GameCanvas.playTrack(4, 1);
        assertEquals(6, GameCanvas.currentTrack);
        assertSame(GameCanvas.players[6], GameCanvas.currentPlayer);
        assertNotEquals(Player.STARTED, GameCanvas.players[0].getState());
        GameCanvas.stopTrack(8);
        assertNull(GameCanvas.currentPlayer);

        // With sound turned off for track 0, playTrack starts nothing. Sound is turned back on and
        // the map track restarted so later steps find it playing.
        GameCanvas.soundEnabled[0] = false;
        GameCanvas.playTrack(0, 0);
        assertNull(GameCanvas.currentPlayer);
        GameCanvas.soundEnabled[0] = true;
        GameCanvas.playTrack(0, 0);
    }

    @Test
    public void step4AfterAPauseTheSplashShowsThenThePausedGame() throws Exception {
        GameCanvas game = Emulator.ticking();
        MIDletAccess app = MIDletBridge.getMIDletAccess(Emulator.midlet);

        // Pausing the MIDlet stops the current player.
        app.pauseApp();
        assertNull(GameCanvas.currentPlayer);
        // On restart the splash shows first, then the game comes back paused with its label in
        // grey.
        app.startApp();
        Emulator.waitFor("the splash", () -> Emulator.current() instanceof SplashCanvas, 2000);
        Emulator.waitFor("the grey label", () -> Emulator.current() == game && Emulator.hasColour(Emulator.screen(), 0x7F7F7F)
                && Emulator.showsText(Emulator.screen(), GameCanvas.boldFont, GameCanvas.labels[0]), 10000);
        // Waits a little to check that nothing restarts the music while the scene stays paused.
        Emulator.sleep(200);
        assertNull(GameCanvas.currentPlayer);

        // Any key unpauses the scene and brings back track 0, and the label returns to its gold
        // tones.
        Emulator.keys().keyPressed(Canvas.KEY_NUM2);
        Emulator.waitFor("the map track", () -> GameCanvas.currentTrack == 0, 2000);
        Emulator.keys().keyReleased(Canvas.KEY_NUM2);
        Emulator.waitFor("the gold label", () -> Emulator.hasColour(Emulator.screen(), 0xF8F262), 2000);

        // Showing another screen stops the music. Making the canvas current again restarts the map
        // track without a key, since the scene is not paused.
        game.showScreen(new Form("Screen"));
        Emulator.waitFor("the music stopped", () -> GameCanvas.currentPlayer == null, 2000);
        Display.getDisplay(Emulator.midlet).setCurrent(game);
        Emulator.waitFor("the map track at once", () -> GameCanvas.currentTrack == 0, 2000);
    }

    @Test
    public void step9FireHeldOnTheSceneEndsTheGame() {
        Emulator.ticking();
        // Key 5 acts as fire. The scene reads it as action 16, stops running, and the MIDlet is
        // destroyed.
        Emulator.keys().keyPressed(Canvas.KEY_NUM5);
        Emulator.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet, 5000);
    }
}
