/*
 * Full-screen game canvas that links the MIDlet to the GameEngine. It builds the engine and hands
 * it this canvas, forwards key presses and releases along with their game actions, and pauses the
 * engine when the canvas is hidden. The MIDlet's loop thread calls renderFrame, which has the
 * engine paint into the off-screen buffer and then flushes that buffer to the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas {

    public Graphics graphics;
    /**
     * The game engine.
     */
    public GameEngine engine = null;
    /**
     * An engine width.
     */
    public int engineWidth;
    /**
     * An engine height.
     */
    public int engineHeight;
    public long frameDelay;
    public TheMain midlet;

    public GameView(TheMain parent) {
        // Passing false keeps key events coming, so keyPressed and keyReleased below are called.
        super(false);
        setFullScreenMode(true);
        try {
            this.midlet = parent;
            this.engine = new GameEngine(this, false);
            setFullScreenMode(true);
            this.engine.setCanvas(this);
            this.engineWidth = this.engine.screenWidth;
            this.engineHeight = this.engine.screenHeight;
            // This is the GameCanvas off-screen buffer; renderFrame draws into it before
            // flushGraphics shows it.
            this.graphics = getGraphics();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sizeChanged(int width, int height) {
        // Re-attaches the view so the engine sees the new screen size, and takes a new buffer
        // graphics, whose clip covers the new size.
        this.engine.setCanvas(this);
        this.graphics = getGraphics();
    }

    public void hideNotify() {
        GameEngine.pause();
    }

    public void drawFrame(Graphics graphics) {
        try {
            // Paint errors are swallowed so that the loop thread keeps running after a bad frame.
            this.engine.paint(graphics);
        } catch (Exception ignored) {
        }
    }

    public void keyPressed(int keyCode) {
        // This marker is passed on when getGameAction throws, so the engine still gets the raw key
        // code.
        int gameAction = -666;
        try {
            gameAction = this.getGameAction(keyCode);
        } catch (Exception ignored) {
        }
        this.engine.setKeyState(keyCode, gameAction);
    }

    public void keyReleased(int keyCode) {
        int gameAction = -666;
        try {
            gameAction = this.getGameAction(keyCode);
        } catch (Exception ignored) {
        }
        this.engine.keyReleased(keyCode, gameAction);
    }

    public void renderFrame() {
        this.drawFrame(graphics);
        flushGraphics();
    }

    public String getAppProperty(String key) {
        return midlet.getAppProperty(key);
    }

    public void openPlatformUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }
}
