/*
 * Starts the app with a splash screen, then creates the game canvas once. On later starts the
 * existing game is shown again, and pauses are forwarded to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    public static boolean started;
    private static GameCanvas gameCanvas = null;

    public MainMidlet() {
    }

    public void startApp() {
        SplashCanvas splash = new SplashCanvas(this);
        splash.startThread();
    }

    public void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.pauseScene();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * After a resume the splash closes over a game that already exists, so it is shown again.
     */
    public void onSplashClosed() {
        if (gameCanvas != null) {
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
    }

    public void startGame() {
        // The static flag ensures at most one game canvas is created, even though startApp shows a
        // new splash on every resume.
        if (!started) {
            started = true;

            gameCanvas = new GameCanvas(this);
        }
    }
}
