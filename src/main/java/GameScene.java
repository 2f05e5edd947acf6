import javax.microedition.lcdui.Graphics;

/**
 * The scene GameCanvas builds and drives: it shows the one label, labels[0], which fire picks to end
 * the game, and plays the map track while it is not paused.
 */
public class GameScene {

    public static GameCanvas canvas;

    private boolean paused = false;

    /**
     * Runs on the loop thread while the loading text shows.
     */
    public void start() {
        GameCanvas.loadPlayers();
        GameCanvas.playTrack(0, 0);
    }

    /**
     * While paused, any held key unpauses the scene and brings the map track back.
     */
    public void tick() {
        if (!paused) {
            if (canvas.isActionHeld(16)) {
                canvas.stopRunning();
            }
        } else if (canvas.hasActions()) {
            paused = false;
            canvas.clearActions();
            GameCanvas.playTrack(0, 0);
        }

        canvas.requestRepaint();
    }

    public void render(Graphics g) {
        g.setColor(0x0);
        g.fillRect(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
        g.setFont(GameCanvas.boldFont);

        if (paused) {
            GameCanvas.drawFadedString(g, GameCanvas.labels[0], GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.TOP, 1);
        } else {
            GameCanvas.drawTwoToneString(g, GameCanvas.labels[0], GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.TOP, 0);
        }
    }

    public void resume() {
        if (!paused) {
            GameCanvas.playTrack(0, 0);
        }
    }

    /**
     * True when the system hid the canvas: the scene then waits for a key before it goes on.
     */
    public void setPaused(boolean value) {
        paused = value;
        GameCanvas.stopCurrentPlayer();
    }
}
