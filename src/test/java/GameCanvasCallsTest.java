/*
 * Exercises GameCanvas's static helpers for texts, record stores, jar resources and drawing, then
 * SplashCanvas and the loop's error handling, each against the one MicroEmulator that Emulator
 * boots per JVM. Every test first waits for the game canvas, so GameCanvas's statics are loaded
 * before they are called. Tests that change shared statics put them back, because later tests in
 * the same JVM read them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * GameCanvas's and SplashCanvas's public calls, as the scene makes them in the running program.
 */
public class GameCanvasCallsTest {

    /**
     * A missing index comes back as a "No text" message rather than an exception. replaceToken
     * swaps only the first match, and leaves a string without the token as it is.
     */
    @Test
    public void textsComeByIndexWithTokensFilledLeftToRight() {
        Emulator.game();
        assertEquals("No text: 53", GameCanvas.getText(53));
        assertEquals("3 of %U", GameCanvas.replaceToken("%U of %U", "%U", "3"));
        assertEquals("none", GameCanvas.replaceToken("none", "%U", "3"));

        String[] texts = GameCanvas.texts;
        // Swaps in a known template so the formatting result does not depend on lang.dat, and
        // restores the array in finally because the running scene reads the same static texts.
        GameCanvas.texts = new String[]{"%U of %U"};
        try {
            // With two arguments each token takes the next one in turn, so "3" fills the first %U
            // and "5" the second. With a single argument the second %U stays.
            assertEquals("3 of 5", GameCanvas.formatTextArgs(0, new String[]{"3", "5"}));
            assertEquals("3 of %U", GameCanvas.formatTextArg(0, "3"));
        } finally {
            GameCanvas.texts = texts;
        }
    }

    @Test
    public void recordsKeepOneValuePerStore() throws Exception {
        Emulator.game();
        // Saving again under the same name replaces the bytes rather than adding a second record.
        GameCanvas.saveRecord("score", new byte[]{1});
        GameCanvas.saveRecord("score", new byte[]{2, 3});
        assertArrayEquals(new byte[]{2, 3}, GameCanvas.loadRecord("score"));

        // A store name that was never written raises RecordStoreNotFoundException instead of
        // returning null or an empty array.
        try {
            GameCanvas.loadRecord("never saved");
            fail("a store never saved loaded");
        } catch (RecordStoreNotFoundException expected) {
        }
    }

    @Test
    public void resourcesComeFromTheJarRoot() throws Exception {
        Emulator.game();
        byte[] data = GameCanvas.readResource("lang.dat");
        InputStream stream = GameCanvas.openResource("lang.dat");

        // Masks with 0xFF because stream.read gives 0 to 255 while Java bytes are signed. The
        // stream must end exactly where the array does.
        for (int i = 0; i < data.length; i++) {
            assertEquals(data[i] & 0xFF, stream.read());
        }
        assertEquals(-1, stream.read());
        assertEquals(53, new DataInputStream(new ByteArrayInputStream(data)).readInt());
        // A missing resource opens as null rather than throwing.
        assertNull(GameCanvas.openResource("missing.dat"));
    }

    @Test
    public void drawingHelpersUseTheColoursTheirCommentsGive() {
        Emulator.game();
        Image image = Image.createImage(GameCanvas.screenWidth, 20);
        Graphics g = image.getGraphics();
        int anchor = Graphics.TOP | Graphics.LEFT;

        // Half alpha (0x80) on pure red yields 0xFF7F7F, while full alpha 0xFF leaves 0x123456
        // unchanged.
        GameCanvas.setAlphaColor(g, 0x80FF0000);
        assertEquals(0xFF7F7F, g.getColor());
        GameCanvas.setAlphaColor(g, 0xFF123456);
        assertEquals(0x123456, g.getColor());
        GameCanvas.drawFadedString(g, "A", 0, 0, anchor, 1);
        assertEquals(0x7F7F7F, g.getColor());
        GameCanvas.drawFadingString(g, "A", 0, 0, anchor, 10, 5);
        assertEquals(0x7F7F7F, g.getColor());
        GameCanvas.drawShadowedString(g, "A", 0, 0, anchor);
        assertEquals(0xFFFFFF, g.getColor());

        g.setColor(0x0);
        g.fillRect(0, 0, image.getWidth(), 20);
        g.setFont(GameCanvas.boldFont);
        // Drawn on a black background so the two text tones can be told apart from it. Afterwards
        // the clip must again cover all 20 rows of the image.
        GameCanvas.drawTwoToneString(g, "Exit", 0, 0, anchor, 1);
        assertEquals(20, g.getClipHeight());

        int[] pixels = new int[image.getWidth() * 20];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), 20);
        boolean dark = false;
        boolean bright = false;
        for (int pixel : pixels) {
            dark |= (pixel & 0xFFFFFF) == 0x5E5C1C;
            bright |= (pixel & 0xFFFFFF) == 0x7C7931;
        }
        assertTrue(dark && bright);
    }

    @Test
    public void splashDrawsItsNewTextAndNamesOnlyForeignScreens() {
        Emulator.game();
        // Constructing the splash makes it the current screen. While it is current it reports no
        // foreign displayable.
        SplashCanvas splash = new SplashCanvas(Emulator.midlet);
        Emulator.waitFor("the splash", () -> Emulator.current() == splash, 2000);
        assertNull(SplashCanvas.getForeignDisplayable());

        splash.setText("Hello");
        splash.repaint();
        splash.serviceRepaints();
        // Font 0, 1, 16 is MIDP's system face, bold style, large size.
        assertTrue(Emulator.showsText(Emulator.screen(), Font.getFont(0, 1, 16), "Hello"));

        Form form = new Form("Form");
        Display.getDisplay(Emulator.midlet).setCurrent(form);
        // Once another displayable is current, the splash names that one.
        Emulator.waitFor("the form", () -> SplashCanvas.getForeignDisplayable() == form, 2000);
    }

    @Test
    public void anExceptionInTheLoopShowsTheFatalAlert() {
        GameCanvas game = Emulator.game();
        Emulator.waitFor("the scene", () -> game.scene != null, 10000);
        // Other tests in this class can leave the splash or a form current, so the game canvas is
        // brought back before the scene is cleared.
        Display.getDisplay(Emulator.midlet).setCurrent(game);
        game.scene = null;

        // With scene set to null, the loop's next call throws a NullPointerException. The canvas
        // then shows an Alert whose text starts with that exception's class name.
        Emulator.waitFor("the alert", () -> Emulator.current() instanceof Alert, 5000);
        assertEquals("Fatal error!", Emulator.current().getTitle());
        assertTrue(((Alert) Emulator.current()).getString().startsWith("java.lang.NullPointerException"));
    }
}
