/*
 * MIDlet entry point: the constructor starts a thread that builds and starts the AppController
 * once, and startApp shows the controller's current screen only if that thread has already created
 * it.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

	private Thread  thread;
	private AppController controller;
	
	private void startController() {
		if (thread == null) {
			return;
		}
		
		if (controller == null) {
			controller = new AppController(this);
			controller.start();
		}
	}

	public Main() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void run() {
		startController();
	}

	public void startApp() {
		if (controller != null) {
			controller.showCurrent();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
