import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Font;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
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
        assertTrue(System.currentTimeMillis() - started >= 1900);
        assertEquals("Loading...", GameCanvas.getText(52));
        assertEquals("Exit", GameCanvas.getText(32));
        assertSame(GameCanvas.getText(32), GameCanvas.labels[0]);

        Emulator.ticking();
        BufferedImage screen = Emulator.screen();
        assertTrue(Emulator.hasColour(screen, 0xBCB939) && Emulator.hasColour(screen, 0xF8F262));
    }
}
