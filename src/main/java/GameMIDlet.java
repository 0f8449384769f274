import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
	Thread thread;
	static GameMIDlet instance;
	static short frameDelay = 100;
	static int frameCount = 0;
	GameScreen canvas = new GameScreen();

	public GameMIDlet() {
		instance = this;
		// The repaint thread starts here, before startApp runs.
		thread = new Thread(this);
		thread.start();
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		thread = null;
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	// Repaints the screen every frameDelay milliseconds and counts the frames, until destroyApp.
	public void run() {
		while (thread != null) {
			try {
				// Every exception is swallowed; at 100 ms that is about ten frames a second.
				Thread.sleep(frameDelay);
				canvas.repaint();
				frameCount++;
			} catch (Exception e) {
			}
		}
	}
}
