/*
 * MIDlet entry point that creates the GameView and its engine, shows the view, and starts a thread
 * running the game loop. Each pass updates the engine, renders, then records the timings in
 * frameTime, deltaTime and fps and in the canvas's frameDelay. It waits so that a frame takes at
 * least 100 ms. When update returns true, the loop ends, all sound players are closed, and the
 * MIDlet destroys itself. pauseApp and destroyApp call static engine methods directly.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TheMain extends MIDlet implements CommandListener, Runnable {

    private GameView canvas;

    public static String appVersion = null;

    public TheMain() {

        try {
            this.canvas = new GameView(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Display.getDisplay(this).setCurrent(this.canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The loop starts in the constructor, before startApp runs, so the first frames may
            // see appVersion still null.
            this.gameThread = new Thread(this);
            this.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startApp() throws MIDletStateChangeException {
        appVersion = getAppProperty("MIDlet-Version");
    }

    public void pauseApp() {
        GameEngine.pause();
    }

    

    public void destroyApp(boolean cond) throws MIDletStateChangeException {

        // Closes every sound player first, then clears the display.
        GameEngine.closePlayer(-1);
        Display.getDisplay(TheMain.this).setCurrent(null);
    }

    public void commandAction(Command c, Displayable s) {
    }

    private Thread gameThread;
    public long frameTime; // frame time in milliseconds
    public long fps = 0;
    public long deltaTime = 0;

    private boolean running = true;

    public void run() {
        try {
        
            GameEngine engine = this.canvas.engine;

            long frameStart = System.currentTimeMillis();

            long currentTime = frameStart;
            long lastTime = frameStart;

            while (true) {

                frameStart = System.currentTimeMillis();

                if (engine.update()) {
                    break;
                }

                canvas.renderFrame();
                frameTime = System.currentTimeMillis() - frameStart; // set the
                // frame time
                // in milliseconds
                currentTime = frameTime + frameStart;

                // This spans from the end of the previous render to the end of this one, including
                // the previous wait. For example, a 60 ms wait followed by 40 ms of work gives
                // 100.
                deltaTime = currentTime - lastTime;

                

                

                try {
                    // If deltaTime is 0, the division throws, and fps keeps its previous value.
                    fps = 1000 / deltaTime;
                } catch (Exception ignored) {
                }

                lastTime = currentTime;

                // For example, a 30 ms frame waits 70 ms. frameTime is then raised to 100 to count
                // the wait.
                if (frameTime < 100) // wait out the rest of the minimum
                // 100 ms frame interval
                {
                    synchronized (this) {
                        try {
                            this.wait(100 - frameTime);
                        } catch (Exception ignored) {
                        }
                    }
                    frameTime = 100;
                } else {
                    try {
                        Thread.yield();
                    } catch (Exception ignored) {
                    }
                }

                // frameDelay becomes the larger of the two. With deltaTime 100 and frameTime 100,
                // it is 100.
                if (deltaTime > frameTime) {
                    canvas.frameDelay = deltaTime;
                } else {
                    canvas.frameDelay = frameTime;
                }
            }

            GameEngine.closePlayer(-1);
            this.gameThread = null;
            notifyDestroyed();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
