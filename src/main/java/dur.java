/*
 * Serves as the MIDlet entry point: it creates the shared TextStore instance before building the
 * BoardCanvas, starts the game in startApp, and on quit clears the store instance and ends the
 * app.
 */
import javax.microedition.midlet.MIDlet;

public final class dur extends MIDlet {

	static dur instance;
	static BoardCanvas game;

	public dur() {
		instance = this;
		TextStore.createInstance();
		game = new BoardCanvas();
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public final void pauseApp() {
		notifyPaused();
	}

	/**
	 * Must not be called twice, because the second call would use the instance field that the
	 * first call set to null.
	 */
	public static void quit() {
		TextStore.clearInstance();
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public final void startApp() {
		// The flag is set before start so that start sees it.
		BoardCanvas.inSubMenu = true;
		game.start();
	}
}
