/*
 * MIDlet entry point: keeps a static self-reference and one lazily built BlackjackCanvas, shows
 * that canvas on each start, and stops its song on destroy or quitApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	public static MainMidlet instance;
	public static BlackjackCanvas screen = null;

	public MainMidlet() {
		System.err.println("MainMidlet.constructor - in");
		instance = this;
		try
		{
			BlackjackCanvas.backgroundImage = Image.createImage("/l.png");
		} catch(Throwable tr)
		{
			// the game runs without the background image
		}
		System.err.println("MainMidlet.constructor - out");
	}

	public void startApp() {				
		// startApp can run again after a pause, so the canvas is built once and reused.
		if (screen == null) {
			screen = new BlackjackCanvas();
		}
		
		Display.getDisplay(instance).setCurrent(screen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// screen is still null when the platform destroys the MIDlet before startApp has run
		if (screen != null) {
			screen.stopSong();
		}
	}
	
    public static void quitApp() {
    	System.err.println("quitApp() - in");
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // A second quitApp call would throw NullPointerException, since instance is now null.
        instance = null;
        System.err.println("quitApp() - out");        
    }		
}
