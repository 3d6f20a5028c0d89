import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//MIDlet entry point that creates and shows the game canvas

public class GameMidlet extends MIDlet
{
	
	static GameCanvas screen = null;

	public GameMidlet() {
		super();

	}
	
	public void startApp() {
		
	    // startApp runs again after every pause. The canvas is created and started only on the
	    // first call; later calls only resume it.
	    if (screen == null)
	    {

	    	screen = new GameCanvas(this);
	    	screen.start();
	    	screen.showNotify();
			Display.getDisplay(this).setCurrent(screen);   

	    } else {
	    	screen.showNotify();
	    }
		   
		
	}

	 public void pauseApp()
	    {
		    if (screen != null)
		    	screen.hideNotify();
	    }

	public synchronized void destroyApp(boolean unconditional) {
		
		// The stop flag is raised first, then sound and the canvas are stopped, and
		// notifyDestroyed comes last.
		requestExit();
		
		//Stop the sound playback and the game canvas before exiting
		if (screen != null) {
			if (GameCanvas.audio != null)
				GameCanvas.audio.stopClip();
			GameCanvas.stop();
		}
		
		notifyDestroyed();
	}
		
	 /**
	     * Requests running threads to stop execution
	     */
	    public static void requestExit()
	    {
	        GameCanvas.stopRequested = true;
	    }

}
