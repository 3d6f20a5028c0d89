/*
 * Bridges MIDlet lifecycle calls to one static GameCanvas: the first startApp creates, starts and
 * shows it, later starts and pauses only notify it, and destroyApp sets the shared quit flag,
 * stops audio and the thread, then reports destruction.
 */
import javax.microedition.lcdui.Display;

public class EC extends javax.microedition.midlet.MIDlet
{
    private static GameCanvas gameCanvas = null;

    public EC()
    {
    }

    public void startApp()
    {
        // Because the canvas is static, a restart after pauseApp takes the else branch and never
        // starts a second thread.
        if (gameCanvas == null)
        {
            gameCanvas = new GameCanvas(this);
            gameCanvas.startThread();
            gameCanvas.showNotify();
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
        else
        {
            gameCanvas.showNotify();
        }
    }

    public void pauseApp()
    {
        if (gameCanvas != null)
        {
            gameCanvas.hideNotify();
        }
    }

    public synchronized void destroyApp(boolean unconditional)
    {
        GameCanvas.quit = true;
        if (gameCanvas != null)
        {
            if (GameCanvas.audio != null)
            {
                GameCanvas.audio.stop();
            }
            GameCanvas.stopThread();
        }
        notifyDestroyed();
    }

    // Asks the game loop to end
    public static void requestExit()
    {
        // Only the flag is set here; audio is not stopped and notifyDestroyed is not called.
        GameCanvas.quit = true;
    }
}
