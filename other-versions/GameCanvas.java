/*
 * Full-screen canvas that passes painting, key presses and releases, and show/hide events to
 * Battle, and runs Battle.setup and then Battle.tick on one background thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
	public static Thread thread;
	public static boolean exitRequested;
	public static MIDlet midlet;
	public static GameCanvas instance;
	
	public GameCanvas(MIDlet midlet1)
	{
		instance = this;
		midlet = midlet1;
		
		setFullScreenMode(true);
		startThread();
	}

	public final void paint(Graphics g)
	{
		Battle.drawScreen(g);
	}
	
	
	public final void run()
	{
		exitRequested = false;
		Thread thisThread = Thread.currentThread();
		
		try {
			Battle.setup();
			
			// The loop stops once stopThread clears thread, or when exitRequested is set. After
			// that, or after any exception, the midlet is destroyed.
			while(thisThread == thread && !exitRequested)
				Battle.tick();
		}
		catch(Exception e) { e.printStackTrace(); 	}
		
		((EC)midlet).destroyApp(true);
	}
	
	private synchronized void startThread()
	{
		// While a thread is already set, calling this again starts nothing.
		if(thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}
	
	public static synchronized void stopThread()
	{
		thread = null;
	}
	
	public final void keyPressed(int i)
	{
		Battle.handleKey(i, true);
	}

	public final void keyReleased(int i)
	{
		Battle.handleKey(i, false);
	}
	
	public final void hideNotify()
	{
		Battle.onHide();
	}
	
	public final void showNotify()
	{
		Battle.onShow();
	}
}
