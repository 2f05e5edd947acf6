/*
 * Shows a centred text splash for about two seconds on its own thread, counting time only while
 * the canvas is shown. It then hands control back to the MIDlet, which restores or creates the
 * game.
 */
import com.alcatelonetouchx.CanvasPlus;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends CanvasPlus implements Runnable {

    public int frameDelay = 50;
    public long duration = 2000;
    public long elapsed = 0;

    public static MIDlet midlet;

    private int textWidth;
    private int textHeight;
    private int width;
    private int height;
    private String text;

    private Font font = CanvasPlus.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    public SplashCanvas(MIDlet app) {
        midlet = app;

        initLayout();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void setText(String value) {
        text = value;
    }

    /**
     * Returns the current displayable, or null if there is none or if it is a splash canvas.
     */
    public static Displayable getForeignDisplayable() {
        return Display.getDisplay(midlet).getCurrent() != null
                ? (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas)
                ? null
                : Display.getDisplay(midlet).getCurrent()
                : null;
    }

    public void startThread() {
        new Thread(this).start();
    }

    public void run() {
        // The loop ends once elapsed passes duration, which with the defaults means after 2000 ms
        // of shown frames.
        while (elapsed <= duration) {
            if (isShown()) {
                long start = System.currentTimeMillis();

                update();
                repaint();
                serviceRepaints();

                // At frameDelay 50, a 12 ms frame sleeps 38 ms and adds 50 to elapsed; a slower
                // frame adds its own time.
                int frameTime = (int) (System.currentTimeMillis() - start);
                if (frameTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - frameTime);
                    } catch (Exception e) {
                    }

                    elapsed += frameDelay;
                } else {
                    elapsed += frameTime;
                }
            } else {
                // Waits a frame before looking again, so the loop sees the canvas once it is shown.
                try {
                    Thread.sleep(frameDelay);
                } catch (Exception e) {
                }
            }
        }

        onSplashEnd();

        try {
            // Any exception from the hand-off is swallowed, so the splash thread ends quietly.
            finishSplash();
        } catch (Exception e) {
        }
    }

    private void onSplashEnd() {
    }

    public void initLayout() {
        // The text is measured at construction, so a later setText keeps the old width and height
        // for centring.
        text = "marlowquinn";
        width = getWidth();
        height = getHeight();
        textWidth = font.stringWidth(text);
        textHeight = font.getHeight();
    }

    public void update() {
    }

    public void finishSplash() throws Exception {
        ((MainMidlet) midlet).onSplashClosed();
        ((MainMidlet) midlet).startGame();
    }

    protected void paint(Graphics g) {
        g.setColor(0x0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.setFont(font);
        // The top-left corner is offset by half the spare width and height, which centres the
        // text.
        g.drawString(text, (width - textWidth) / 2, (height - textHeight) / 2, Graphics.TOP | Graphics.LEFT);
    }
}
