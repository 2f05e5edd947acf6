import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/**
 * Boots MicroEmulator headless with MainMidlet once per JVM, and reads what its screen shows.
 */
final class Emulator {

    static MainMidlet midlet;

    static synchronized MainMidlet boot() {
        if (midlet == null) {
            Headless.main(new String[]{"--appclassloader", "system", "MainMidlet"});
            midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
            waitFor("the first paint", () -> display().getDisplayImage() != null, 10000);
        }

        return midlet;
    }

    /**
     * The game canvas once its loop has started.
     */
    static GameCanvas game() {
        boot();
        waitFor("the game canvas", () -> GameScene.canvas != null, 10000);
        return GameScene.canvas;
    }

    /**
     * The game canvas once the scene's label is on the screen, which only a tick's repaint draws.
     */
    static GameCanvas ticking() {
        GameCanvas game = game();
        waitFor("the label", () -> showsText(screen(), GameCanvas.boldFont, GameCanvas.labels[0]), 10000);
        return game;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * A copy of the phone's screen as MicroEmulator last painted it.
     */
    static BufferedImage screen() {
        BufferedImage shown = (BufferedImage) ((J2SEMutableImage) display().getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(shown, 0, 0, null);
        return copy;
    }

    /**
     * Width of what is drawn on the black rows of the screen (the canvas, not the emulator's white
     * border), against a string's width in a font: antialiasing may trim a few pixels off its sides.
     */
    static boolean showsText(BufferedImage screen, Font font, String text) {
        int left = screen.getWidth();
        int right = -1;

        for (int y = 0; y < screen.getHeight(); y++) {
            int rowLeft = screen.getWidth();
            int rowRight = -1;
            boolean black = false;

            for (int x = 0; x < screen.getWidth(); x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == 0) {
                    black = true;
                } else {
                    rowLeft = Math.min(rowLeft, x);
                    rowRight = Math.max(rowRight, x);
                }
            }

            if (black) {
                left = Math.min(left, rowLeft);
                right = Math.max(right, rowRight);
            }
        }

        return Math.abs(right - left + 1 - font.stringWidth(text)) <= 4;
    }

    static boolean hasColour(BufferedImage screen, int rgb) {
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }

        return false;
    }

    private static J2SEDeviceDisplay display() {
        return (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;

        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
